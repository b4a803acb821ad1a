/*
 * Holds one element type, fixed at construction.
 */
package lmf.formula.csp.type;

/**
 * A sequence type, "Seq(T)".
 */
public class CspSequenceType extends CspType {

	private final CspType elemType;

	public CspSequenceType(CspType elemType) {
		super(null);
		this.elemType = elemType;
	}

	public CspType getElemType() {
		return elemType;
	}

	@Override
	public String getName() {
		// Computed on each call, so it shows the element's current text.
		return "Seq(" + elemType + ")";
	}
}
