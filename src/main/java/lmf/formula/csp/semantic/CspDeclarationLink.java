package lmf.formula.csp.semantic;

import java.util.HashSet;
import java.util.Set;

import lmf.formula.csp.semantic.declaration.CspDeclaration;
import lmf.formula.csp.type.CspType;

/**
 * A live reference to the type of a declaration, printed "typeof(name) = T". Reading and writing
 * the type goes to the declaration, so one inference is seen at every use.
 */
class CspDeclarationLink extends CspType {

	/** Declarations being printed, so a type that refers to itself does not loop. */
	private static final ThreadLocal<Set<CspDeclaration>> PRINTING =
			ThreadLocal.withInitial(HashSet::new);

	private final CspDeclaration declaration;

	CspDeclarationLink(CspDeclaration declaration) {
		super(null);
		this.declaration = declaration;
	}

	CspDeclaration getLinkedDeclaration() {
		return declaration;
	}

	/** The declaration's current type. */
	CspType getCspType() {
		return declaration.getCspType();
	}

	/** Sets the declaration's type. */
	void setCspType(CspType cspType) {
		declaration.setCspType(cspType);
	}

	@Override
	public String getName() {
		String prefix = "typeof(" + declaration.getName() + ")";
		if (!PRINTING.get().add(declaration))
			return prefix;
		try {
			return prefix + " = " + getCspType();
		} finally {
			PRINTING.get().remove(declaration);
		}
	}
}
