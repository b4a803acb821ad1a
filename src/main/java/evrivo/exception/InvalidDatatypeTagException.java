/*
 * Error for a tag rejected by a datatype; the message places the tag first, then the datatype,
 * around three fixed parts.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class InvalidDatatypeTagException extends RuntimeException {
	private String datatype = "";
        
	private String tag = "";
        
	/**
	 * The arguments come as datatype then tag, the reverse of their order in the message.
	 */
	public InvalidDatatypeTagException(String datatype, String tag) {
		this.datatype = datatype;
		this.tag = tag;
	}

	public String getMessage() {
		return Messenger.INVALID_DATATYPE_TAG_1 + tag 
                + Messenger.INVALID_DATATYPE_TAG_2 + datatype + 
                Messenger.INVALID_DATATYPE_TAG_3;
	}
}
