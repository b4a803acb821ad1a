package lmf.formula.csp.semantic.declaration;

import lmf.formula.csp.type.CspType;

/**
 * A variable bound by a pattern, an input or a generator. Its node is set when it is bound.
 */
public class CspVariableDeclaration extends CspDeclaration {

	public CspVariableDeclaration(String name, CspType cspType) {
		super(name, null, cspType);
	}
}
