package lmf.formula.csp.semantic.declaration;

import lmf.formula.csp.node.Node;
import lmf.formula.csp.type.CspType;

/**
 * A name declared in a scope, with the node that declares it and its type. The type may change
 * while it is inferred.
 */
public abstract class CspDeclaration {

	private final String name;
	private Node node;
	private CspType cspType;

	/**
	 * @param node the declaring node, or null for a built-in or a declaration bound later.
	 */
	protected CspDeclaration(String name, Node node, CspType cspType) {
		this.name = name;
		this.node = node;
		this.cspType = cspType;
	}

	public String getName() {
		return name;
	}

	/** The declaring node, or null. */
	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public CspType getCspType() {
		return cspType;
	}

	public void setCspType(CspType cspType) {
		this.cspType = cspType;
	}
}
