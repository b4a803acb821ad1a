/*
 * Error naming a process, with the text fixed at construction between the two
 * UNDEFINED_PROCESS_ARGUMENTS parts.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class UndefinedProcessArgumentsException extends RuntimeException {

	public UndefinedProcessArgumentsException(String process) {
		super(Messenger.UNDEFINED_PROCESS_ARGUMENTS_1 + process + Messenger.UNDEFINED_PROCESS_ARGUMENTS_2);
	}
}
