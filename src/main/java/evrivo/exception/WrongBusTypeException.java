/*
 * Bus-use error whose message is the shared bus prefix followed by Messenger.WRONG_BUS_TYPE.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class WrongBusTypeException extends BusUseException {

	public WrongBusTypeException(String bus) {
		super(bus);
	}

	public String getMessage() {
		return super.getMessage(Messenger.WRONG_BUS_TYPE);
	}

}
