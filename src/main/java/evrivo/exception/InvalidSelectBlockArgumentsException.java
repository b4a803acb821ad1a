/*
 * Error with a fixed message, Messenger.INVALID_SELECT_BLOCK_ARGUMENTS, and no arguments.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class InvalidSelectBlockArgumentsException extends RuntimeException {

	public InvalidSelectBlockArgumentsException() {
		super(Messenger.INVALID_SELECT_BLOCK_ARGUMENTS);
	}
}
