/*
 * Type inference error whose message is built once at construction and names the expression and,
 * when one is given, the definition.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class CouldNotInferTypeException extends RuntimeException {

	public CouldNotInferTypeException(String expression, String definition) {
		super(Messenger.TYPE_INFERENCE_ERROR_1 + expression
				+ Messenger.TYPE_INFERENCE_ERROR_2 + definition);
	}

	/**
	 * Leaves out TYPE_INFERENCE_ERROR_2 and the definition entirely.
	 */
	public CouldNotInferTypeException(String expression) {
		super(Messenger.TYPE_INFERENCE_ERROR_1 + expression);
	}

}
