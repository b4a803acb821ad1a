package lmf.formula.csp.semantic.declaration;

import lmf.formula.csp.node.Node;
import lmf.formula.csp.type.CspType;

/**
 * A name of a type, such as Int, whose type is the set of its values.
 */
public class CspTypeDeclaration extends CspDeclaration {

	public CspTypeDeclaration(String name, Node node, CspType cspType) {
		super(name, node, cspType);
	}
}
