/*
 * Error naming a definition, its message being DIRECTIVE_MISSING, then INT_BITS_UNDEFINED, then
 * the definition.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class UndefinedIntBitsException extends RuntimeException {
	public UndefinedIntBitsException(String def) {
		super(Messenger.DIRECTIVE_MISSING + Messenger.INT_BITS_UNDEFINED + def);
	}

}
