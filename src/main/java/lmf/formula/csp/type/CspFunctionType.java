package lmf.formula.csp.type;

/**
 * A function type, "\ P1,P2 @ R". Its return type may be completed later. Channels and datatype
 * tags are function types too.
 */
public class CspFunctionType extends CspType {

	private CspType returnType;
	private final CspType[] parametersTypes;
	/** Set while the name is built, so a function returning itself does not loop. */
	private boolean naming;

	public CspFunctionType(CspType returnType, CspType... parametersTypes) {
		super(null);
		this.returnType = returnType;
		this.parametersTypes = parametersTypes.clone();
	}

	public CspType getReturnType() {
		return returnType;
	}

	public void setReturnType(CspType returnType) {
		this.returnType = returnType;
	}

	public CspType[] getParametersTypes() {
		return parametersTypes.clone();
	}

	@Override
	public String getName() {
		if (naming)
			return "...";
		naming = true;
		try {
			return "\\ " + join(parametersTypes, ",") + " @ " + returnType;
		} finally {
			naming = false;
		}
	}
}
