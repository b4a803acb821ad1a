package evrivo.exception;

import evrivo.messages.Messenger;

public class UndefinedEmbeddedFunctionTypeException extends RuntimeException {
	public UndefinedEmbeddedFunctionTypeException(String function) {
		// Reports the function only, placed between two fixed message parts.
		super(Messenger.EMBEDDED_FUNCTION_TYPE_UNDEFINED_IN_DEFINITION_1 
		+ function + Messenger.EMBEDDED_FUNCTION_TYPE_UNDEFINED_IN_DEFINITION_2);
	}

}
