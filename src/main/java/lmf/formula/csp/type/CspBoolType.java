package lmf.formula.csp.type;

/**
 * The boolean type, "Bool".
 */
public class CspBoolType extends CspType {

	public CspBoolType() {
		super("Bool");
	}
}
