/*
 * Error naming a process, with the text fixed at construction between the two
 * UNDEFINED_PROCESS_DEFINITION parts.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class UndefinedProcessDefinitionException extends RuntimeException {

	public UndefinedProcessDefinitionException(String process) {
		super(Messenger.UNDEFINED_PROCESS_DEFINITION_1 + process
				+ Messenger.UNDEFINED_PROCESS_DEFINITION_2);
	}
}
