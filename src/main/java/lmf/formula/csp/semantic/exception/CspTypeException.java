package lmf.formula.csp.semantic.exception;

import lmf.formula.csp.node.Node;
import lmf.formula.csp.type.CspType;

/**
 * A type mismatch. The message names the expected and found types.
 */
public class CspTypeException extends CspAnalyserException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param expected the expected type, or null when there is no single one.
	 */
	public CspTypeException(String message, CspType expected, Node node, CspType found) {
		super(message, node);
	}
}
