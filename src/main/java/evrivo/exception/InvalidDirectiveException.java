/*
 * Error for a rejected directive that reports the directive text, its line and a reason.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class InvalidDirectiveException extends RuntimeException {
	private String directive = "";
        
	private int lineNumber = -1;
        
	private String reason = "";

	/**
	 * The line parameter comes last but is printed second, right after the directive.
	 */
	public InvalidDirectiveException(String directive, String reason,
			int line) {
		this.directive = directive;
		this.lineNumber = line;
		this.reason = reason;
	}

	/**
	 * The reason follows a literal " --- " separator placed after Messenger.INVALID_DIRECTIVE.
	 */
	public String getMessage() {
		return Messenger.DIRECTIVE + directive + Messenger.LINE_INFO 
                + lineNumber + Messenger.INVALID_DIRECTIVE + " --- " + reason;
	}
}
