package lmf.formula.csp.type;

/**
 * A datatype, printed as its name. The event type is one as well.
 */
public class CspDataType extends CspType {

	public CspDataType(String name) {
		super(name);
	}
}
