package lmf.formula.csp.semantic.exception;

import lmf.formula.csp.node.Node;

/**
 * An error found by the contextual analysis, at a node of the tree.
 */
public class CspAnalyserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient Node node;

	/**
	 * @param node the node in error, or null when it is not known.
	 */
	public CspAnalyserException(String message, Node node) {
		super(message);
		this.node = node;
	}

	/** The node in error, or null. */
	public Node getNode() {
		return node;
	}
}
