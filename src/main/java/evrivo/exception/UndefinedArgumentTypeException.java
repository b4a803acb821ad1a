/*
 * Error naming an argument and a definition, built once from DIRECTIVE_MISSING and the first three
 * ARGUMENT_UNDEFINED_IN_PROCESS parts only.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class UndefinedArgumentTypeException extends RuntimeException {
	public UndefinedArgumentTypeException(String argument, String def) {
		super(Messenger.DIRECTIVE_MISSING + 
				Messenger.ARGUMENT_UNDEFINED_IN_PROCESS_1 
				+ argument + Messenger.ARGUMENT_UNDEFINED_IN_PROCESS_2 + def + 
                Messenger.ARGUMENT_UNDEFINED_IN_PROCESS_3
                );
	}
}
