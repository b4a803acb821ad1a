/*
 * Bus-use error that also names a definition; the message is the bus prefix, then
 * Messenger.CHANNELSET_BUS_USE, then the definition.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class BusUseInChannelSetException extends BusUseException {
	String definition;

	public BusUseInChannelSetException(String bus, String definition) {
		super(bus);
		this.definition = definition;
	}

	public String getMessage() {
		return super.getMessage(Messenger.CHANNELSET_BUS_USE + definition);
	}

}
