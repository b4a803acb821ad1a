package lmf.formula.csp.util;

import lmf.formula.csp.analysis.DepthFirstAdapter;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.Token;

/**
 * Finds where a node is in the source.
 */
public final class CspNodeLocator {

	private CspNodeLocator() {
	}

	/**
	 * The position of the leftmost token under node, or of node if it is a token. Tokens without
	 * a position (line 0, as made by code) are skipped. A null node, or one with no positioned
	 * token, gives -1,-1.
	 */
	public static Location getLocation(Node node) {
		FirstToken finder = new FirstToken();
		if (node != null)
			node.apply(finder);
		if (finder.token == null)
			return new Location(-1, -1);
		return new Location(finder.token.getLine(), finder.token.getPos());
	}

	/** Keeps the first positioned token of a depth-first walk. */
	private static final class FirstToken extends DepthFirstAdapter {

		private Token token;

		@Override
		public void defaultCase(Node node) {
			if (token == null && node instanceof Token && ((Token)node).getLine() > 0)
				token = (Token)node;
		}
	}
}
