/*
 * Tuple type whose name is rebuilt from its element types on every call, as "(Int,Bool)"; the
 * element array is copied in and out.
 */
package lmf.formula.csp.type;

/**
 * A tuple type, "(A,B)".
 */
public class CspTupleType extends CspType {

	private final CspType[] types;

	public CspTupleType(CspType... types) {
		super(null);
		this.types = types.clone();
	}

	public CspType[] getTypes() {
		return types.clone();
	}

	@Override
	public String getName() {
		return "(" + join(types, ",") + ")";
	}
}
