/*
 * Bus-use error whose message is the shared bus prefix followed by Messenger.AMBIGUOUS_BUS_USE.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class AmbiguousBusUseException extends BusUseException {

	public AmbiguousBusUseException(String bus) {
		super(bus);
	}

	public String getMessage() {
		return super.getMessage(Messenger.AMBIGUOUS_BUS_USE);
	}

}
