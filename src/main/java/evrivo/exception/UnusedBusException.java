/*
 * Bus-use error whose message is the shared bus prefix followed by Messenger.UNUSED_BUS.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class UnusedBusException extends BusUseException {

	public UnusedBusException(String buses) {
		super(buses);
	}

	public String getMessage() {
		return super.getMessage(Messenger.UNUSED_BUS);
	}

}
