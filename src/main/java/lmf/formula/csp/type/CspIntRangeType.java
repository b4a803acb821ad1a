package lmf.formula.csp.type;

/**
 * The type of a range such as a..b. It prints "Int", because the Handel-C side reads a set of a
 * range as a set of Int.
 */
public class CspIntRangeType extends CspType {

	public CspIntRangeType() {
		super("Int");
	}
}
