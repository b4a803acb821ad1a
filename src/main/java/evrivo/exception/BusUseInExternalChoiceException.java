/*
 * Bus-use error that also names a definition; the message is the bus prefix, then
 * Messenger.CHOICE_BUS_USE, then the definition.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class BusUseInExternalChoiceException extends BusUseException {

	String definition;

	public BusUseInExternalChoiceException(String bus, String definition) {
		super(bus);
		this.definition = definition;
	}

	public String getMessage() {
		return super.getMessage(Messenger.CHOICE_BUS_USE + definition);
	}

}
