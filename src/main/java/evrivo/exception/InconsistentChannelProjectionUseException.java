/*
 * Error naming a channel and a process; getMessage rebuilds the text on each call, placing the
 * channel and then the process after the two fixed parts.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class InconsistentChannelProjectionUseException extends RuntimeException {
	/**
	 * The constructor always overwrites this default, so a null argument prints as "null".
	 */
	private String channel = "";
        
	private String process = "";
        
	public InconsistentChannelProjectionUseException(String channel, 
			String process) {
		this.channel = channel;
		this.process = process;
	}

	public String getMessage() {
		return Messenger.INCONSISTENT_CHANNEL_PROJECTION_USE_1 + 
                channel + Messenger.INCONSISTENT_CHANNEL_PROJECTION_USE_2 + 
                process;
	}
}
