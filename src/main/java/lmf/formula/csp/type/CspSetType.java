/*
 * Holds one element type, fixed at construction, which may be the unknown type.
 */
package lmf.formula.csp.type;

/**
 * A set type, "Set(T)".
 */
public class CspSetType extends CspType {

	private final CspType elemType;

	public CspSetType(CspType elemType) {
		super(null);
		this.elemType = elemType;
	}

	public CspType getElemType() {
		return elemType;
	}

	@Override
	public String getName() {
		// Recomputed on each call, never cached.
		return "Set(" + elemType + ")";
	}
}
