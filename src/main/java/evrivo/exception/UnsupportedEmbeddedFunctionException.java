package evrivo.exception;

import evrivo.messages.Messenger;

public class UnsupportedEmbeddedFunctionException extends RuntimeException{

	public UnsupportedEmbeddedFunctionException(String def) {
		// Only the definition is named, not the function itself.
		super(Messenger.UNSUPPORTED_EMBEDDED_FUNCTION_1 + def + 
				Messenger.UNSUPPORTED_EMBEDDED_FUNCTION_2);
	}
}
