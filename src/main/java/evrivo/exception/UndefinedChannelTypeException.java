/*
 * Error naming a channel and a definition, its message opening with DIRECTIVE_MISSING and then the
 * three CHANNEL_TYPE_UNDEFINED parts.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class UndefinedChannelTypeException extends RuntimeException{
	public UndefinedChannelTypeException(String channelName, String def){
		super(Messenger.DIRECTIVE_MISSING + Messenger.CHANNEL_TYPE_UNDEFINED_1 +
				channelName + Messenger.CHANNEL_TYPE_UNDEFINED_2 + def + 
                Messenger.CHANNEL_TYPE_UNDEFINED_3);
	}
}
