/*
 * Error naming a constant; getMessage appends the constant name to
 * Messenger.REPEATED_CONSTANT_DEFINITION.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class RepeatedConstantException extends RuntimeException {

	private String constant = "";

	public RepeatedConstantException(String constant) {
		this.constant = constant;
	}

	public String getMessage() {
		return Messenger.REPEATED_CONSTANT_DEFINITION + constant;
	}

}
