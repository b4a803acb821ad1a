/*
 * Error about how many writers a channel has, naming the channel, a count word and the definition.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class NumberOfWritersException extends RuntimeException {
	/**
	 * Values to pass as number; whatever is passed is printed as given, between
	 * NUMBER_OF_WRITERS_2 and NUMBER_OF_WRITERS_3.
	 */
	public static String MULTIPLE = "multiple";

	public static String NONE = "no";

	public NumberOfWritersException(String channel, String number,
			String definition) {
		super(Messenger.NUMBER_OF_WRITERS_1 + channel + Messenger.NUMBER_OF_WRITERS_2 + number + 
				Messenger.NUMBER_OF_WRITERS_3 + definition);
	}
}
