package evrivo.visitors;

import evrivo.exception.UndefinedChannelInOutException;
import evrivo.messages.HandelC;
import evrivo.util.ForcedInterleavingOnChannel;
import evrivo.util.ListUtil;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspInputComunication;
import lmf.formula.csp.node.ACspOutputComunication;
import lmf.formula.csp.node.ACspProjection;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PEvent;

/**
 * Class ProcessesTranslatorVisitor
 * <p> This class traverses the CSPM syntactic tree as a visitor and
 * generates its equivalent Handel-C code for processes.
 */
public class ProcessesTranslatorVisitor extends ExpressionsVisitor {

	//--------------------
	// Class Members
	
	private ChannelsVisitor        channels;
	private ParallelismAnalyserVisitor parallelismAnalyser;

	/**
	 * Variables for tracking the channel name (prefix) of each operand of the
	 * current node.
	 * <p> currentPrefixing: Channel name of input and output communication.
	 * <p> currentPrefixingTypes: Types associated with the channel
	 *
	 * @see String
	 * @see List
	 */
	private String    currentPrefixing;
	private List      currentPrefixingTypes;
	

	//--------------------
	// Handling Methods
	
	/**
	 * Translate the Handel-C code for choice between processes for the case
	 * where it is necessary to rename the channel if it is slave of forced
	 * interleaving (multisync).
	 * <p> In this case the same channel name occurs in two or more branches of
	 * the choice operator, and then it makes necessary to rename the
	 * channel(s). The channel name is suffixed with the hash code of the set
	 * of branches synchronising on it.
	 *
	 * @param node Node representing the choice expression
	 * @param initials Set of branches of the choice
	 */
	@SuppressWarnings("unchecked")
	private void translateCases_withRenaming(Node node, InitialsExtractorVisitor initials)
    {
		// Get the table of interleaving on channels
		Hashtable<String, Set<Set<Integer>>> realSyncLUT = parallelismAnalyser.getRealSyncLUT();
		// Both tables are keyed by the declared channel name, CHAN_DECL + UNDERSCORE + channel,
		// not by the bare channel name used elsewhere in this method.
		ForcedInterleavingOnChannel forcedInterleavingLUT = parallelismAnalyser.getForcedInterleavingLUT();

		// Get the list of creator channels of real forced interleaving
		List<String> channelsWithRenaming = new Vector<String>();
		ListIterator<String> channelNames = initials.getKeyNames().listIterator();
		while (channelNames.hasNext()) {
			String nextChannel = channelNames.next();
			if (forcedInterleavingLUT.containsKey(HandelC.CHAN_DECL + HandelC.UNDERSCORE +nextChannel)) {
				if (realSyncLUT.containsKey(HandelC.CHAN_DECL + HandelC.UNDERSCORE +nextChannel)) {
					// A channel is renamed only if it is forced-interleaved and more than one
					// distinct set of branches synchronises on it; with a single set the plain
					// name is kept.
					if (realSyncLUT.get(HandelC.CHAN_DECL + HandelC.UNDERSCORE +nextChannel).size() > 1) {
						channelsWithRenaming.add(nextChannel);
					}
				}
			}
		}
		
		// Create array of branches
		int numberOfBranches = parallelismAnalyser.getNumberOfBranches();
		String[] branchesTranslation = new String[numberOfBranches];
		for (int branch=0; branch < numberOfBranches; branch++) {
			// Starting from "" keeps the later += from producing "null" text for branches that
			// receive no case.
			branchesTranslation[branch] = "";
		}

		// Traverse the list of events occurring as initials of the operands of
		// the choice.
		ListIterator events = initials.keyList().listIterator();
		while (events.hasNext()) {
			PEvent event  = (PEvent) events.next();
			LinkedList comm = initials.getCommunication(event);
			LinkedList proj = initials.getProjection(event);
			// Projections and communications are translated as expressions; the process body below
			// is not, so the flag is toggled around each part.
			setIsExpression(true);
			String channel = ((ACspEvent) event).getChannelName().toString().trim();
			currentPrefixing = channel;
			ListIterator commIter = comm.listIterator(0);
            ListIterator projIter = proj.listIterator(0);
			
			// Generate the synchronization for special channels including
	        // shared channels between processes and channel's array access.
            String channel_name = HandelC.getInstance().getChannelName(currentPrefixing);
	        parallelismAnalyser.getCommunicationAction(currentDefinition, channel_name, comm);
            
			// Get the type of channel
	        currentPrefixingTypes = ListUtil.clone(channels.getChannelType(currentPrefixing));

            // Backup the HandelC code, clear it to the generation of the 
            // channel/projection.
            String backupHcCode = hcCode; hcCode = "";
            
            // Traverse the list of projections for generating the Handel-C
            // code.
            while (projIter.hasNext()) {
                Object next = projIter.next();
                ((ACspProjection) next).apply(this);
				// If this is the last projection, close the array access
				if (! projIter.hasNext()) {
					// The array access is closed only after the last projection; an event with no
					// projections never calls this.
					closeArrayAccessChannelSync();
				}
            }
            
            // Without an explicit communication, the direction of the channel
            // is taken from the in/out directive of the current definition.
            if (!commIter.hasNext()) {
                // An in/out directive value that is neither A_READ nor A_WRITE adds no direction
                // or sync text, but the case is still emitted.
                if (directives.containsProcChannelInOut(currentDefinition)) {
            		Hashtable channelInOut = directives.getProcChannelInOut(currentDefinition);
            		if (channelInOut.containsKey(currentPrefixing)) {
            			String inOut = (String) channelInOut.get(currentPrefixing);
            			if (inOut.equals(HandelC.A_READ)) {
    						hcCode += HandelC.INPUT_COMMUNICATION;
    						hcCode += HandelC.SYNC_IN;
    					}
    					else if (inOut.equals(HandelC.A_WRITE)) {
    						hcCode += HandelC.OUTPUT_COMMUNICATION;
    						hcCode += HandelC.SYNC_OUT;
    					}
            		}
            		else { // Channel not defined, error
    					throw new UndefinedChannelInOutException(currentPrefixing,currentDefinition);
    				}
            	}
            	else { // Channel not defined, error
            		throw new UndefinedChannelInOutException(currentPrefixing,currentDefinition);
				}
            }
        	else {
        		// Only the first communication of the event is translated.
        		Object next = commIter.next();
        		if (next instanceof ACspInputComunication) {
                    ((ACspInputComunication) next).apply(this);
                }
                else if (next instanceof ACspOutputComunication) {
                    ((ACspOutputComunication)next).apply(this);
                }
            }
            
            // Backup the Handel-C code generated for the communication
            // action and clear the Handel-C code content to generate the
            // code for the process.
            String translationOfProjAndComm = hcCode;
            hcCode = "";
			setIsExpression(false);
            
			// Get the process related to this input from the table and apply
			// the visitor for converting it to Handel-C.
			Node process = initials.getProcess(event);
			process.apply(this);
			setIsExpression(true);
			// Backup the contents of the code for processes
			String translationOfProcess = hcCode;
			// Restore the content of the Handel-C code.
			hcCode = backupHcCode;
			// Add code translation of this branch in all the places where it
			// belongs (all the channels in possible sync).
		    if (channelsWithRenaming.contains(channel)) {
				Set<Set<Integer>> setOfFriendsInMultiSync = realSyncLUT.get(HandelC.CHAN_DECL + HandelC.UNDERSCORE +channel);
				for (int branch=0; branch < numberOfBranches; branch++) {
					Iterator<Set<Integer>> friendsIter = setOfFriendsInMultiSync.iterator();
					while (friendsIter.hasNext()){
						Set<Integer> friends = friendsIter.next();
						if (friends.contains(branch)) {
							// The suffix is the set's hashCode, which for a Set of Integers is the
							// sum of its members; friends {1,2} give "case ch_3", so every branch
							// in that set names the same renamed channel.
							branchesTranslation[branch] += "case " + channel + HandelC.UNDERSCORE + friends.hashCode() + translationOfProjAndComm;
							if (translationOfProcess.equals("")) {
								// An empty process still needs a statement inside the case, so a
								// single delay is used.
								branchesTranslation[branch] += " : { delay; } break; ";
							}
							else {
								branchesTranslation[branch] += " : { " + translationOfProcess + "; } break; ";
							}
						}
					}
				}		    	
			}
		    else {
				for (int branch=0; branch < numberOfBranches; branch++) {
					// Without renaming, every branch gets the same case for this channel.
					branchesTranslation[branch] += "case " + channel + translationOfProjAndComm;
					if (translationOfProcess.equals("")) {
						branchesTranslation[branch] += " : { delay; } break; ";
					}
					else {
						branchesTranslation[branch] += " : { " + translationOfProcess + "; } break; ";
					}
				}
			}
        }
		
		// Join all the code generated for each branches of the choice
		String choiceTranslation = "";
		for (int branch=0; branch < numberOfBranches; branch++) {
			// "else" goes before every branch test except the first, forming one if/else-if chain
			// over BRANCH_ID.
			if (! choiceTranslation.equals("")) {
				choiceTranslation += "else ";
			}
			choiceTranslation += "if (BRANCH_ID == " + branch + ") { prialt { ";
			choiceTranslation += branchesTranslation[branch];
			choiceTranslation += "} } ";
		}
		// Join the Handel-C of the choice with the Handel-C code generated
		// previously.
		hcCode += choiceTranslation;
    }
	
	/**
	 * Translate the guards of the Choice-Guarded process, the respective
	 * communications, the projections and the processes on the right-hand of
	 * the guarded events and generates the code for all the cases of this
	 * structure.
	 *
	 * @param node Node representing the choice expression
	 * @param initials Set of branches of the choice
	 * @param blockedEvents List of events that cannot be performed because the guard is false
	 * @param unblockedEvents List of events that can be performed in current case because the guard is true
	 */
	private void translateGuardedCases_NEW(Node node, 
							               InitialsExtractorVisitor initials,
									       List<PEvent> blockedEvents, 
									       List<PEvent> unblockedEvents) {
		// Every subset of the blocked events is one case in which exactly those guards are false;
		// for blocked [a,b] that is four cases.
		List<List> allCases_blockedEvents = ListUtil.powerSet_orderedByCard(blockedEvents);
		boolean firstIF = true;
		for (List<PEvent> blockedList : allCases_blockedEvents) {
			if (! firstIF) {
				hcCode += HandelC.ELSE + HandelC.SPACE;
			}
			// Create the if-then-guard to be translated to guarded cases
			if (! blockedList.isEmpty()) {
				hcCode += HandelC.IF + HandelC.PAR_BEGIN;
				ListIterator<PEvent> blockedIter = blockedList.listIterator();
				while (blockedIter.hasNext()) {
					hcCode += HandelC.LOGICAL_NOT;
					hcCode += HandelC.PAR_BEGIN;
					initials.getGuard(blockedIter.next()).apply(this);
					hcCode += HandelC.PAR_END;
					if (blockedIter.hasNext()) {
						hcCode += HandelC.SPACE + HandelC.LOGICAL_AND + HandelC.SPACE;
					}
				}
				hcCode += HandelC.PAR_END;
			}
			hcCode += HandelC.BLOCK_BEGIN;
			// Create the list of unblocked events in this particular case
			List<PEvent> newUnblockedEvents = new Vector<PEvent>();
			// The events that are blocked here but outside this subset come first, followed by
			// those that were unblocked from the start.
			for (PEvent event : blockedEvents) {
				if (! blockedList.contains(event)) {
					newUnblockedEvents.add(event);
				}
			}
			newUnblockedEvents.addAll(unblockedEvents);
			// Translate the unblocked events with the guards containing those in 
			// the unblocked list
			if (! newUnblockedEvents.isEmpty()) {
                translateCases(node, initials, newUnblockedEvents);
			}
			// Translate all the blocked events to STOP
			else {
				// When every event is blocked, the case behaves as STOP.
				hcCode += getStopImpl();
			}
			hcCode += HandelC.BLOCK_END;
			firstIF = false;
		}
	}
	
	/**
	 * Translate the guards of the Choice-Guarded process, the respective
	 * communications, the projections and the processes on the right-hand of
	 * the guarded events and the code for all the cases of this structure.
	 *
	 * @param initials Set of branches of the choice
	 * @param blockedEvents List of events that cannot be performed because the guard is false
	 * @param unblockedEvents List of events that can be performed in current case because the guard is true
	 * @param guardsExp List of expressions of the guards of the blocked events
	 * @param isFirst Whether this is the first case generated (no leading else)
	 */
	private void translateGuardedCases(InitialsExtractorVisitor initials, 
								      List<PEvent> blockedEvents, 
								      List<PEvent> unblockedEvents,
								      List<String> guardsExp,
								      boolean isFirst) {
		// There are blocked events to be tested for setting in the guard list
		if (! blockedEvents.isEmpty()) {
			// Translate case in which the head of blocked events is blocked
			// and the guard is added to the list
			PEvent event = (PEvent) ListUtil.head(blockedEvents);
			// The guard is inserted as its printed text rather than being translated by this
			// visitor.
			String guard = initials.getGuard(event).toString().trim();
			// Fresh copies are made so that the second recursive call below still sees the
			// caller's unchanged lists.
			List<String> guards = ListUtil.clone(guardsExp);
			guards.add(guard);
			List<PEvent> blockeds = ListUtil.clone(blockedEvents);
			blockeds.remove(event);
			List<PEvent> unblockeds = ListUtil.clone(unblockedEvents);
			// The blocked branch is explored first, so the first leaf has every guard false and is
			// the only one that keeps isFirst.
			translateGuardedCases(initials, blockeds, unblockeds, guards, isFirst);
			// Translate case in which the head of blocked events is unblocked
			blockeds = ListUtil.clone(blockedEvents);
			// The head is taken again from a fresh copy, so it is the same event that was blocked
			// above, now moved to the unblocked list.
			event = (PEvent) ListUtil.head(blockeds);
			blockeds.remove(event);
			unblockeds = ListUtil.clone(unblockedEvents);
			unblockeds.add(event);
			translateGuardedCases(initials, blockeds, unblockeds, ListUtil.clone(guardsExp), false);
		}
		else {
			// For blocked [a,b] the leaves come in this order: guards [a,b], then [a] with b
			// unblocked, then [b] with a unblocked, and finally no guards with both unblocked.
			if (! isFirst) {
				hcCode += HandelC.ELSE + HandelC.SPACE;
			}
			// Create the if-then-guard to be translated to guarded cases
			if (! guardsExp.isEmpty()) {
				hcCode += HandelC.IF + HandelC.PAR_BEGIN;
				ListIterator<String> guardsIter = guardsExp.listIterator();
				while (guardsIter.hasNext()) {
					hcCode += HandelC.LOGICAL_NOT;
					hcCode += HandelC.PAR_BEGIN + guardsIter.next() + HandelC.PAR_END;
					if (guardsIter.hasNext()) {
						hcCode += HandelC.SPACE + HandelC.LOGICAL_AND + HandelC.SPACE;
					}
				}
				hcCode += HandelC.PAR_END;
			}
			hcCode += HandelC.BLOCK_BEGIN;
			// Translate the unblocked events with the guards containing those in 
			// the unblocked list
			if (! unblockedEvents.isEmpty()) {
                // The node argument is null here; only the initials and the unblocked events drive
                // this translation.
                translateCases(null, initials, unblockedEvents);
			}
		// Translate all the blocked events to STOP
			else {
				hcCode += getStopImpl();
			}
			hcCode += HandelC.BLOCK_END;
		}
	}

}
