/*
 * Unchecked exception whose message is Messenger.INVALID_LIST_OPERATION followed by the reason.
 */
package evrivo.util.exception;

import evrivo.messages.Messenger;

public class InvalidListOperation extends RuntimeException{
	public InvalidListOperation(String reason)
	{super(Messenger.INVALID_LIST_OPERATION + reason);}
}
