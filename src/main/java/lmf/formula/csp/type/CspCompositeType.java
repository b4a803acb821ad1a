package lmf.formula.csp.type;

/**
 * A dotted type, "A.B.C". The factory keeps its components flat.
 */
public class CspCompositeType extends CspType {

	private final CspType[] types;

	public CspCompositeType(CspType... types) {
		super(null);
		this.types = types.clone();
	}

	public CspType[] getTypes() {
		return types.clone();
	}

	@Override
	public String getName() {
		return join(types, ".");
	}
}
