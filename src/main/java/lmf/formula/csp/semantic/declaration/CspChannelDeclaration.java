package lmf.formula.csp.semantic.declaration;

import lmf.formula.csp.node.Node;
import lmf.formula.csp.type.CspType;

/**
 * A channel. Its type is inferred from its definition.
 */
public class CspChannelDeclaration extends CspDeclaration {

	public CspChannelDeclaration(String name, Node node, CspType cspType) {
		super(name, node, cspType);
	}
}
