/*
 * Bus-use error whose message is the shared bus prefix followed by Messenger.UNDEFINED_BUS_TYPE.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class UndefinedBusTypeException extends BusUseException {

	public UndefinedBusTypeException(String bus) {
		super(bus);
	}

	public String getMessage() {
		return super.getMessage(Messenger.UNDEFINED_BUS_TYPE);
	}

}
