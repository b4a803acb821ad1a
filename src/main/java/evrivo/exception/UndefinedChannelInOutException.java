/*
 * Error naming a channel and a definition, its message opening with DIRECTIVE_MISSING and then the
 * two CHANNEL_UNDEFINED_IN_PROCESS parts.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class UndefinedChannelInOutException extends RuntimeException {
	public UndefinedChannelInOutException(String channelName, String def) {
		super(Messenger.DIRECTIVE_MISSING + 
                Messenger.CHANNEL_UNDEFINED_IN_PROCESS_1 + channelName + 
                Messenger.CHANNEL_UNDEFINED_IN_PROCESS_2 + def);
	}
}
