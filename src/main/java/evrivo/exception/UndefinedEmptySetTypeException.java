/*
 * Error naming only a definition, its message opening with DIRECTIVE_MISSING and then the two
 * SET_TYPE_UNDEFINED_IN_DEFINITION parts.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class UndefinedEmptySetTypeException extends RuntimeException{
	public UndefinedEmptySetTypeException(String def){
		super(Messenger.DIRECTIVE_MISSING + Messenger.SET_TYPE_UNDEFINED_IN_DEFINITION_1 
		+ def + Messenger.SET_TYPE_UNDEFINED_IN_DEFINITION_2);
	}
}
