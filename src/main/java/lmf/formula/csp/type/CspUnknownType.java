package lmf.formula.csp.type;

/**
 * A type that has not been inferred yet, "?".
 */
public class CspUnknownType extends CspType {

	public CspUnknownType() {
		super("?");
	}
}
