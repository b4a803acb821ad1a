package lmf.formula.csp.semantic;

import lmf.formula.csp.node.Node;
import lmf.formula.csp.type.CspFunctionType;

/**
 * A result whose type is a function still waiting for arguments or a projection.
 */
class CspFunctorObject extends CspTypeResult {

	CspFunctorObject(Node node, CspFunctionType funType) {
		super(node, funType);
	}
}
