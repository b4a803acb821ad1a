package lmf.formula.csp.type;

/**
 * The integer type, "Int".
 */
public class CspIntType extends CspType {

	public CspIntType() {
		super("Int");
	}
}
