package lmf.formula.csp.semantic.declaration;

import lmf.formula.csp.node.Node;
import lmf.formula.csp.type.CspType;

/**
 * A name of a value with a known type, such as SKIP or true.
 */
public class CspValueDeclaration extends CspDeclaration {

	public CspValueDeclaration(String name, Node node, CspType cspType) {
		super(name, node, cspType);
	}
}
