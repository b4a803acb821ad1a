package lmf.formula.csp.semantic.exception;

import lmf.formula.csp.node.TName;

/**
 * A name used but not declared. The node is the name's token.
 */
public class CspUnboundNameException extends CspAnalyserException {

	private static final long serialVersionUID = 1L;

	public CspUnboundNameException(TName token, String message, String name) {
		super(message, token);
	}
}
