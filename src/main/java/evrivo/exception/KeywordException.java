/*
 * Error whose message starts with who, followed by the keyword between KEYWORD_1 and KEYWORD_2.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class KeywordException extends RuntimeException {

	public KeywordException(String keyword, String who) {
		super(who + Messenger.KEYWORD_1 + keyword + Messenger.KEYWORD_2);
	}

}
