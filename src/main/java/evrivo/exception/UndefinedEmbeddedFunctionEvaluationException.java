package evrivo.exception;

import evrivo.messages.Messenger;

public class UndefinedEmbeddedFunctionEvaluationException extends RuntimeException{
	
	public UndefinedEmbeddedFunctionEvaluationException(String expression){
		// Only the expression is reported, with no DIRECTIVE_MISSING prefix.
		super(Messenger.EMBEDDED_FUNCTION_EVALUATION_UNDEFINED_IN_DEFINITION_1 + expression +
				Messenger.EMBEDDED_FUNCTION_EVALUATION_UNDEFINED_IN_DEFINITION_2);
	}
}
