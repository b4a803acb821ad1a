package lmf.formula.csp.semantic;

import java.util.Queue;

import lmf.formula.csp.node.Node;
import lmf.formula.csp.type.CspFunctionType;
import lmf.formula.csp.type.CspType;

/**
 * A call whose return type is not known yet. It is checked once an expected type is known, and
 * then prints as the evaluated type, or "?" before that.
 */
class CspLazyEvaluation extends CspType {

	private final Node node;
	private final CspFunctionType funType;
	private final Queue<CspTypeResult> arguments;
	private CspType evaluatedType;

	CspLazyEvaluation(Node node, CspFunctionType funType, Queue<CspTypeResult> arguments) {
		super(null);
		this.node = node;
		this.funType = funType;
		this.arguments = arguments;
	}

	Node getNode() {
		return node;
	}

	CspFunctionType getFunType() {
		return funType;
	}

	Queue<CspTypeResult> getArguments() {
		return arguments;
	}

	CspType getEvaluatedType() {
		return evaluatedType;
	}

	void setEvaluatedType(CspType evaluatedType) {
		this.evaluatedType = evaluatedType;
	}

	@Override
	public String getName() {
		return (evaluatedType != null) ? evaluatedType.toString() : "?";
	}
}
