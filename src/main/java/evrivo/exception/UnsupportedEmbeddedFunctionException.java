package evrivo.exception;

import evrivo.messages.Messenger;

public class UnsupportedEmbeddedFunctionException extends RuntimeException{

	public UnsupportedEmbeddedFunctionException(String function) {
		// Only the function is named, not the definition that uses it.
		super(Messenger.UNSUPPORTED_EMBEDDED_FUNCTION_1 + function + 
				Messenger.UNSUPPORTED_EMBEDDED_FUNCTION_2);
	}
}
