/*
 * Base of the bus errors: stores one bus name and prefixes every message with
 * Messenger.WRONG_BUS_USE and that name.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class BusUseException extends RuntimeException {

	String bus;

	public BusUseException(String bus) {
		this.bus = bus;
	}

	public String getMessage() {
		return Messenger.WRONG_BUS_USE + bus + ".";
	}

	/**
	 * Subclass hook: appends the details directly after the bus, with no period added.
	 */
	public String getMessage(String details) {
		return Messenger.WRONG_BUS_USE + bus + details;
	}
}
