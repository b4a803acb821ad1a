package lmf.formula.csp.semantic.declaration;

import java.util.HashMap;
import java.util.Map;

import lmf.formula.csp.node.Node;
import lmf.formula.csp.type.CspType;

/**
 * A name defined by one or more equations, such as a process or a function. The first equation is
 * the declaring node, and the types of the others are kept by node in the branches.
 */
public class CspAbstractDeclaration extends CspDeclaration {

	private final Map<Node, CspType> branches = new HashMap<Node, CspType>();

	public CspAbstractDeclaration(String name, Node node, CspType cspType) {
		super(name, node, cspType);
	}

	/** The types of the other equations, by their nodes. The map is live. */
	public Map<Node, CspType> getBranches() {
		return branches;
	}
}
