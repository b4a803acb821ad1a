/*
 * Bus-use error whose message is the shared bus prefix followed by Messenger.PROJECTION_BUS_USE.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class ProjectionBusUseException extends BusUseException {

	public ProjectionBusUseException(String bus) {
		super(bus);
	}

	@Override
	public String getMessage() {
		return super.getMessage(Messenger.PROJECTION_BUS_USE);
	}

}
