/*
 * Error naming a construct, wrapped in literal double quotes, and a definition, which follows
 * UNSUPPORTED_CONSTRUCTOR_2.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class UnsupportedConstructorException extends RuntimeException{
	public UnsupportedConstructorException(String construct, String definition){
		super(Messenger.UNSUPPORTED_CONSTRUCTOR_1 + "\"" + construct + "\"" + 
				Messenger.UNSUPPORTED_CONSTRUCTOR_2 + definition);
	}
}
