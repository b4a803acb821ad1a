/*
 * Error for an argument whose set type is missing in a definition; the message opens with
 * DIRECTIVE_MISSING and names the argument and the definition twice across five parts.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class UndefinedArgumentSetTypeException extends RuntimeException {

	public UndefinedArgumentSetTypeException(String argument, String def) {
		// Parts 1 to 3 match UndefinedArgumentTypeException; parts 4 and 5 add the second naming.
		super(Messenger.DIRECTIVE_MISSING + Messenger.ARGUMENT_UNDEFINED_IN_PROCESS_1 +
				argument + Messenger.ARGUMENT_UNDEFINED_IN_PROCESS_2 + def + 
				Messenger.ARGUMENT_UNDEFINED_IN_PROCESS_3 + Messenger.ARGUMENT_UNDEFINED_IN_PROCESS_4 +
				argument + Messenger.ARGUMENT_UNDEFINED_IN_PROCESS_5 + def);
	}
	
}
