/*
 * Error naming a process and two sets. The text is assembled only when getMessage runs, so each
 * set is rendered through its own toString at that moment. Four fixed message parts separate the
 * process, the first set and the second set, in that order.
 */
package evrivo.exception;

import evrivo.messages.Messenger;

import java.util.Set;

public class InconsistentParallelCompositionException extends RuntimeException {
	private String process = "";
        
	private Set forcedInterleaving1;
        
	private Set forcedInterleaving2;
        
	public InconsistentParallelCompositionException(Set forcedInterleaving1, 
			Set forcedInterleaving2, String process) {
		// The sets are stored, not copied, so later changes to them show in the message.
		this.forcedInterleaving1 = forcedInterleaving1;
		this.forcedInterleaving2 = forcedInterleaving2;
		this.process = process;
	}

	public String getMessage() {
		return Messenger.PARALLEL_COMPOSITION_FORCED_INTERLEAVING_1 + 
                process + Messenger.PARALLEL_COMPOSITION_FORCED_INTERLEAVING_2 + 
                forcedInterleaving1 + Messenger.PARALLEL_COMPOSITION_FORCED_INTERLEAVING_3 + 
                forcedInterleaving2 + Messenger.PARALLEL_COMPOSITION_FORCED_INTERLEAVING_4;
	}
}
