/*
 * Error naming a channel and a definition, its text fixed at construction around the two
 * READER_AND_WRITE_PARALLEL_BRANCH parts.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

public class ReaderAndWriterParallelBranchException extends RuntimeException {

	public ReaderAndWriterParallelBranchException(String channel, String def) {
		super(Messenger.READER_AND_WRITE_PARALLEL_BRANCH_1 + channel + 
				Messenger.READER_AND_WRITE_PARALLEL_BRANCH_2 + 
				def);
	}

}
