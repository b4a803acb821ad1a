/*
 * Error naming an invocation and a definition; getMessage prints the invocation first, even though
 * the constructor takes the definition first.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class WrongNumberOfArgumentsException extends RuntimeException {
	String definition;

	String invoke;

	public WrongNumberOfArgumentsException(String definition, String invoke) {
		this.definition = definition;
		this.invoke = invoke;
	}

	public String getMessage() {
		return Messenger.WRONG_NUMBER_OF_ARGUMENT_1 + invoke + Messenger.WRONG_NUMBER_OF_ARGUMENT_2 + definition;
	}

}
