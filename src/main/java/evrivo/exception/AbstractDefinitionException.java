/*
 * Unchecked error whose message is always the constant Messenger.ABSTRACT_DEFINITION, whatever the
 * context.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class AbstractDefinitionException extends RuntimeException {

	public String getMessage() {
		return Messenger.ABSTRACT_DEFINITION;
	}

}
