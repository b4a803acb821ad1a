package lmf.formula.csp.semantic;

import java.util.LinkedHashMap;
import java.util.Map;

import lmf.formula.csp.node.ACspAbstractCallExpr;
import lmf.formula.csp.node.ACspAbstractDefinition;
import lmf.formula.csp.node.ACspConstantCallExpr;
import lmf.formula.csp.node.ACspConstantDefinition;
import lmf.formula.csp.node.ACspFunctionCallExpr;
import lmf.formula.csp.node.ACspFunctionDefinition;
import lmf.formula.csp.node.ACspNameCallExpr;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.type.CspType;

/**
 * Rewrites the parser's abstract nodes once every declaration has its final type: an equation
 * becomes a process, function or constant definition, and a call becomes a process, function or
 * constant call. Function and constant calls keep their type.
 */
class CspAstDecorator {
	/** The process type's name, as the type factory gives it. */
	private static final String PROCESS = "Proc";

	private Map<Node, CspType> nodes = new LinkedHashMap<Node, CspType>();

	/** Records a node and its type, or a link to the declaration whose type it takes. */
	void add(Node node, CspType cspType) {
		nodes.put(node, cspType);
	}

	void decorate() {
		for (Map.Entry<Node, CspType> entry : nodes.entrySet()) {
			Node node = entry.getKey();
			CspType type = resolve(entry.getValue());
			if (node.parent() == null)
				continue;
			boolean process = type != null && PROCESS.equals(type.getName());
			if (node instanceof ACspAbstractDefinition) {
				ACspAbstractDefinition def = (ACspAbstractDefinition)node;
				if (process)
					node.replaceBy(new ACspProcessDefinition(def.getName(), def.getParameters(), def.getEquals(), def.getExpression()));
				else if (def.getParameters() != null)
					node.replaceBy(new ACspFunctionDefinition(def.getName(), def.getParameters(), def.getEquals(), def.getExpression()));
				else
					node.replaceBy(new ACspConstantDefinition(def.getName(), def.getEquals(), def.getExpression()));
			} else if (node instanceof ACspNameCallExpr) {
				ACspNameCallExpr call = (ACspNameCallExpr)node;
				if (process)
					node.replaceBy(new ACspProcessCallExpr(call.getName(), null));
				else {
					ACspConstantCallExpr constant = new ACspConstantCallExpr(call.getName());
					constant.setCspType(type);
					node.replaceBy(constant);
				}
			} else if (node instanceof ACspAbstractCallExpr) {
				ACspAbstractCallExpr call = (ACspAbstractCallExpr)node;
				if (process)
					node.replaceBy(new ACspProcessCallExpr(call.getName(), call.getArguments()));
				else {
					ACspFunctionCallExpr function = new ACspFunctionCallExpr(call.getName(), call.getArguments());
					function.setCspType(type);
					node.replaceBy(function);
				}
			}
		}
		nodes.clear();
	}

	/**
	 * The concrete type behind links and evaluated calls. A definition's type is its body's, so a
	 * process with parameters is recognised by its return type.
	 */
	private static CspType resolve(CspType type) {
		for (int i = 0; i < 100; i++) {
			if (type instanceof CspDeclarationLink)
				type = ((CspDeclarationLink)type).getCspType();
			else if (type instanceof CspLazyEvaluation)
				type = ((CspLazyEvaluation)type).getEvaluatedType();
			else
				return type;
		}
		return type;
	}
}
