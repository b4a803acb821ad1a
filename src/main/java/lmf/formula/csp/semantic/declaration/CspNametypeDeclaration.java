package lmf.formula.csp.semantic.declaration;

import lmf.formula.csp.node.Node;
import lmf.formula.csp.type.CspType;

/**
 * A nametype name. Its type is set once its type expression is checked.
 */
public class CspNametypeDeclaration extends CspTypeDeclaration {

	public CspNametypeDeclaration(String name, Node node, CspType cspType) {
		super(name, node, cspType);
	}
}
