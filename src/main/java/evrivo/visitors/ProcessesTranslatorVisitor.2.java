package evrivo.visitors;
import evrivo.exception.UndefinedChannelInOutException;
import evrivo.messages.Directives;
import evrivo.messages.HandelC;
import evrivo.util.CspUtil;
import evrivo.util.ListUtil;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;
import lmf.formula.csp.node.ACspAlphabetisedParallelProcess;
import lmf.formula.csp.node.ACspDotExpr;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspExternalChoiceProcess;
import lmf.formula.csp.node.ACspInputComunication;
import lmf.formula.csp.node.ACspInterleaveProcess;
import lmf.formula.csp.node.ACspInternalChoiceProcess;
import lmf.formula.csp.node.ACspOutputComunication;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspProjection;
import lmf.formula.csp.node.ACspSharingParallelProcess;
import lmf.formula.csp.node.PEvent;
import lmf.formula.csp.node.PHelp;
import lmf.formula.csp.node.PProjection;

public class ProcessesTranslatorVisitor extends ExpressionsVisitor {
	/** Used to detect tail-recursive processes */
	private TailRecursionVisitor recursion;
	/** Used to detect the types of channels */
	private ChannelsVisitor channels;
	/** Used to detect the actions of a Sharing or Interleaving process */
	private ParallelismAnalyserVisitor parallelismAnalyser;

	/** Represents the channel we are translating at the moment */
	private String currentPrefixing;
	/** Represents the list of channel ascriptions we are dealing with */
	private List currentPrefixingTypes;
	/** Used to specify if a process is being translated and which is */
	private String currentType;

	/** Keeps track of the input variables defined in the process */
	private List inputVariables;

	/** Used in array access translation */
	private Stack tagsArgsLeftStack;
	/** Used in array access translation */
	private Stack tagsArgsTotalStack;

	/** Use helper variables in tail-recursive/mutually-recursive calls? */
	private Boolean useBranchIds;

	/** Are we translating the communications within a multisynchronisation? */
	private boolean isMultiSync = false;

	/**
	 * Translates a CSP prefix term
	 * 
	 * @param event - the CspEvent representing the prefixing half of the prefix term
	 * @param comm - a list of communications to use in tne translation
	 * @param proj - a list of projections to use in tne translation
	 * @param proc - the node representing the actions to occur after the prefixing
	 * @param isPriAlt - are we within a prialt block context?
	 * @return a String containing the name of the input variable used to receive
	 *         messages in the channel (if any)
	 */
	private String translatePrefix(PEvent event, LinkedList comm, LinkedList proj,
			PHelp proc, boolean isPriAlt) {
		String inputVar = null;

		String channel = ((ACspEvent) event).getChannelName().toString().trim();
		setIsExpression(true);

		if (!channels.getBuses().contains(channel)) {
			currentPrefixing = channel;
			ListIterator commIter = comm.listIterator(0);
			ListIterator projIter = proj.listIterator(0);
			String channel_name = HandelC.getInstance().getChannelName(
					currentPrefixing);

			parallelismAnalyser.getCommunicationAction(currentDefinition, channel_name, comm);
			currentPrefixingTypes = ListUtil.clone(channels
					.getChannelType(currentPrefixing));
			// vamos determinar as variaveis para este prefixo

			if (!isPriAlt)
				inputVar = declareInputVar(comm, channel);

			// The projections and communication are built in an empty hcCode so they can be reused
			// inside every case label. The saved code is restored before the prefix is appended.
			String backupHcCode = hcCode;
			hcCode = "";

			// first the projections
			while (projIter.hasNext()) {
				Object next = projIter.next();
				((ACspProjection) next).apply(this);
				// The channel-sync access opened by the first projection is closed once, after the
				// last one.
				if (!projIter.hasNext()) {
					closeArrayAccessChannelSync();
				}
			}
			// now the remaining communications
			if (!commIter.hasNext()) {
				if (!(directives.containsProcChannelInOut(currentDefinition))) {
					throw new UndefinedChannelInOutException(currentPrefixing,
							currentDefinition);
				} else {
					Hashtable channelInOut = directives
							.getProcChannelInOut(currentDefinition);
					if (!(channelInOut.containsKey(currentPrefixing))) {
						throw new UndefinedChannelInOutException(
								currentPrefixing, currentDefinition);
					}
					String inOut = (String) channelInOut.get(currentPrefixing);
					if (inOut.equals(HandelC.A_READ)) {
						hcCode += HandelC.INPUT_COMMUNICATION;
						hcCode += HandelC.SYNC_IN;
					} else if (inOut.equals(HandelC.A_WRITE)) {
						hcCode += HandelC.OUTPUT_COMMUNICATION;
						hcCode += HandelC.SYNC_OUT;
					}
				}
			} else {
				Object next = commIter.next();
				if (next instanceof ACspInputComunication) {
					((ACspInputComunication) next).apply(this);
				} else if (next instanceof ACspOutputComunication) {
					((ACspOutputComunication) next).apply(this);
				}
			}

			String translationOfProjAndComm = hcCode;
			hcCode = "";
			// The continuation is translated as statements; expression mode is restored for the
			// remaining prefix code.
			setIsExpression(false);
			proc.apply(this);
			setIsExpression(true);

			String translationOfProcess = hcCode;
			hcCode = backupHcCode;
			if (!isPriAlt) {
				// The sync groups come from the real-sync table under CHAN_DECL + "_" + channel,
				// and each set holds branch numbers that synchronise together. A branch gets one
				// prialt case per group containing it. For example, groups {0,1} and {1,2} with
				// three branches give branch 1 two cases and branches 0 and 2 one each. Branches
				// in no group emit nothing, and the emitted ifs are chained with else. The table
				// must hold an entry for the channel, since the loop iterates it directly.
				Set<Set<Integer>> setOfFriendsInMultiSync = (Set) parallelismAnalyser
						.getRealSyncLUT().get(
								HandelC.CHAN_DECL + HandelC.UNDERSCORE + channel);

				int numberOfBranches = parallelismAnalyser.getNumberOfBranches();
				String prefixTranslation = "";
				for (int branch = 0; branch < numberOfBranches; branch++) {
					String cases = "";
					for (Set<Integer> friends : setOfFriendsInMultiSync) {
						if (friends.contains(branch)) {
							cases += "case " + channel + HandelC.UNDERSCORE
									+ friends.hashCode() + translationOfProjAndComm;
							cases += " : { delay; } break; ";
						}
					}
					if (!cases.equals("")) {
						if (!prefixTranslation.equals(""))
							prefixTranslation += "else ";
						prefixTranslation += "if (BRANCH_ID == " + branch + ") { prialt { ";
						prefixTranslation += cases;
						prefixTranslation += "} } ";
					}
				}

				hcCode += prefixTranslation;

				hcCode += HandelC.END_COMMAND;
				if (!translationOfProcess.equals(""))
					hcCode += translationOfProcess + HandelC.END_COMMAND;
			} else {
				// Inside a prialt only the case head is produced and the continuation is not
				// appended here.
				hcCode += currentPrefixing;
				hcCode += translationOfProjAndComm;
			}

			currentType = "";
		} else if (channels.getOutputBuses().contains(channel)) {
			hcCode += HandelC.getInstance().getOutBusVarName(channel);
			hcCode += HandelC.ASSIGNMENT;
			ListIterator commIter = comm.listIterator(0);
			// An output bus needs at least one communication; an empty list makes next() throw
			// NoSuchElementException.
			Object next = commIter.next();
			if (next instanceof ACspOutputComunication) {
				((ACspOutputComunication) next).getExpression().apply(this);
			}
			hcCode += HandelC.END_COMMAND;
		} else if (channels.getInputBuses().contains(channel)) {
			String inputVarName = HandelC.getInstance().getInBusVarName(channel);
			String inputBusMethodName = HandelC.getInstance().getInBusMethodName(
					channel);
			String inputBusArgName = HandelC.getInstance().getBusArgName(channel);

			hcCode += inputVarName + HandelC.ASSIGNMENT + inputBusMethodName
					+ HandelC.DOT + inputBusArgName + HandelC.END_COMMAND;
			inputVar = checkInput(comm, channel);
		}
		setIsExpression(false);

		return inputVar;
	}

	@Override
	public void caseACspProjection(ACspProjection node) {

		// The two stacks run in step: each frame holds the arguments still expected and the total
		// arguments of one nested type constructor. With no frame open, this is the first
		// projection, which opens the channel-sync array access.
		if (tagsArgsLeftStack.isEmpty()) {
			nextArrayAccessChannelSync();
			node.getCallExpr().apply(this);

		} else {

			int argsLeft = ((Integer) tagsArgsLeftStack.pop()).intValue();
			int argsTotal = ((Integer) tagsArgsTotalStack.pop()).intValue();
			// A frame at zero is finished and closes one constructor. Closing continues down the
			// stack until a frame with arguments left is found, which is pushed back decremented.
			if (argsLeft == 0) {
				while (argsLeft == 0) {
					closeArrayAccessTypeConstructor();
					if (!tagsArgsLeftStack.isEmpty()) {
						argsLeft = ((Integer) tagsArgsLeftStack.pop()).intValue();
						tagsArgsTotalStack.pop();
					}
				}
				if (argsLeft > 0) {
					tagsArgsLeftStack.push(new Integer(argsLeft - 1));
					tagsArgsTotalStack.push(new Integer(argsTotal));
				} else {
					tagsArgsLeftStack.pop();
					tagsArgsTotalStack.pop();
				}
			} else {
				tagsArgsLeftStack.push(new Integer(argsLeft - 1));
				tagsArgsTotalStack.push(new Integer(argsTotal));
			}
			// A separator is emitted before every argument except a constructor's first.
			if (argsLeft < argsTotal) {
				nextArrayAccessTypeConstructor();
			}
			if (tagsArgsLeftStack.isEmpty()) {
				nextArrayAccessChannelSync();

			}

			node.getCallExpr().apply(this);
			// Frames completed by the call expression are closed here, innermost first.
			if (!tagsArgsLeftStack.isEmpty())
				while (!tagsArgsLeftStack.isEmpty()
						&& ((Integer) tagsArgsLeftStack.peek()).intValue() == 0) {
					tagsArgsLeftStack.pop();
					tagsArgsTotalStack.pop();
					closeArrayAccessTypeConstructor();
				}
		}
	}

	@Override
	public void caseACspInputComunication(ACspInputComunication node) {
		// Within a multisynchronisation only the parameter is written, without the direction
		// symbol or space.
		if (!isMultiSync)
			hcCode += HandelC.INPUT_COMMUNICATION;
		if (!isMultiSync)
			hcCode += HandelC.SPACE;
		node.getParam().apply(this);
		directives
				.putProcChannelInOut(currentDefinition, currentPrefixing, HandelC.A_WRITE);
	}

	@Override
	public void caseACspOutputComunication(ACspOutputComunication node) {
		if (!isMultiSync)
			hcCode += HandelC.OUTPUT_COMMUNICATION;

		if (!isMultiSync)
			hcCode += HandelC.SPACE;
		node.getExpression().apply(this);
		directives
				.putProcChannelInOut(currentDefinition, currentPrefixing, HandelC.A_WRITE);
	}

	private String getStopImpl() {
		return HandelC.INEXISTENT_CHANNEL + HandelC.INPUT_COMMUNICATION
				+ HandelC.SYNC_IN + HandelC.END_COMMAND;
	}

	@Override
	public void caseACspProcessCallExpr(ACspProcessCallExpr node) {
		String name = node.getName().getText();
		setIsExpression(true);

		// SKIP emits no code.
		if (name.equals(CspUtil.getSkip())) {

		} else if (name.equals(CspUtil.getStop())) {
			hcCode += getStopImpl();
		} else if (!recursion.getMutualRecursion()) {
			// Calls other than a tail-recursive self call become name(arguments);. The arguments
			// are built first in a cleared buffer, then prefixed with the name.
			if (!name.equals(currentDefinition)
					|| !recursion.getTailRecursiveProcesses().contains(
							currentDefinition)) {
				String hcCodeBackup = hcCode;
				hcCode = "";
				translateRealArguments(node, currentDefinition);
				hcCode += HandelC.END_COMMAND;
				hcCode = hcCodeBackup + name + hcCode;
			} else {
				// A tail-recursive self call assigns argument copies and sets the keep-looping
				// flag instead of calling.
				translateRealArgumentsCopies(node, currentDefinition);
				hcCode += keepLooping(HandelC.LOGICAL_TRUE);
			}
		} else {
			translateRealArgumentsCopies(node, currentDefinition);
			if (isTranslatingMain()) {
				hcCode += HandelC.MUTUAL_RECURSION;
				hcCode += HandelC.PAR_BEGIN;
				// useBranchIds is unboxed here, so it must be set before mutually recursive calls
				// are translated.
				if (useBranchIds) {
					hcCode += HandelC.BRANCH_ID + HandelC.MATH_SUM
							+ parallelismAnalyser.getNodeBranchId(node);
					hcCode += HandelC.SEP_ARGUMENTS;
				}
				hcCode += name + HandelC.PAR_END + HandelC.END_COMMAND;
			} else {
				// Outside main, a mutually recursive call sets the program counter to the target
				// and keeps looping.
				hcCode += HandelC.PROGRAM_COUNTER;
				hcCode += HandelC.SPACE;
				hcCode += HandelC.ASSIGNMENT + HandelC.SPACE;
				hcCode += name + HandelC.END_COMMAND;
				hcCode += keepLooping(HandelC.LOGICAL_TRUE);
			}
		}

		setIsExpression(false);
	}

	@Override
	public void caseACspDotExpr(ACspDotExpr node) {
		node.getCallExpr().apply(this);
		List projections = node.getProjection();

		Iterator iter = projections.iterator();
		while (iter.hasNext()) {
			PProjection element = (PProjection) iter.next();
			element.apply(this);
		}
	}

	// Helper method that generates the assignment of the given value to the keep-looping variable
	private String keepLooping(String value) {
		String answer = HandelC.KEEP_LOOPING + HandelC.SPACE;
		answer += HandelC.ASSIGNMENT + HandelC.SPACE;
		answer += value;
		answer += HandelC.END_COMMAND;
		return answer;
	}

	@Override
	public void caseACspSharingParallelProcess(ACspSharingParallelProcess node) {
		translateConcurrency(node);
	}

	@Override
	public void caseACspAlphabetisedParallelProcess(
			ACspAlphabetisedParallelProcess node) {
		translateConcurrency(node);
	}

	@Override
	public void caseACspInterleaveProcess(ACspInterleaveProcess node) {
		translateConcurrency(node);
	}

	@Override
	public void caseACspInternalChoiceProcess(ACspInternalChoiceProcess node) {
		// An internal choice setting other than COMPILE_TIME or RUN_TIME emits nothing.
		if (directives.getIntChoice().equals(Directives.COMPILE_TIME)) {
			/*
			 * At compile time the choice is resolved by translating only the
			 * left process
			 */
			node.getLeftProcess().apply(this);
		} else if (directives.getIntChoice().equals(Directives.RUN_TIME)) {
			hcCode += HandelC.SEQ;
			hcCode += HandelC.BLOCK_BEGIN;
			hcCode += updateRandomVar();
			hcCode += HandelC.END_COMMAND;

			// The choice picks the left process when RANDOM_VAR % 2 == 0 after updating the random
			// variable, otherwise the right.
			hcCode += HandelC.IF;
			hcCode += HandelC.PAR_BEGIN;
			hcCode += HandelC.PAR_BEGIN;
			hcCode += HandelC.RANDOM_VAR;
			hcCode += HandelC.MATH_REMAINDER;
			hcCode += "2";
			hcCode += HandelC.PAR_END;
			hcCode += HandelC.REL_EQUALS;
			hcCode += HandelC.MATH_ZERO;
			hcCode += HandelC.PAR_END;
			hcCode += HandelC.BLOCK_BEGIN;

			// Translate left process
			node.getLeftProcess().apply(this);

			hcCode += HandelC.BLOCK_END;
			hcCode += HandelC.ELSE;
			hcCode += HandelC.BLOCK_BEGIN;

			// Translate right process
			node.getRightProcess().apply(this);

			hcCode += HandelC.BLOCK_END;
			hcCode += HandelC.BLOCK_END;
		}
	}

	private String updateRandomVar() {
		return HandelC.RANDOM + HandelC.PAR_BEGIN + HandelC.RANDOM_VAR
				+ HandelC.PAR_END;
	}

	@Override
	public void caseACspExternalChoiceProcess(ACspExternalChoiceProcess node) {
		hcCode += HandelC.BLOCK_BEGIN;

		// Get channels on which each process will communicate
		InitialsExtractorVisitor initialsExtractor = new InitialsExtractorVisitor();
		// Input variables for every initial event are declared before the cases are translated, so
		// each branch can receive into them.
		node.apply(initialsExtractor); // traverses the tree once to find the
		// initials
		// for each process
		List keys = initialsExtractor.keyList();

		// Declaration of variables for each branch to wait patiently for
		// communication
		for (int i = 0; i < keys.size(); i++) {

			PEvent event = (PEvent) keys.get(i);
			LinkedList comm = initialsExtractor.getCommunication(event);

			this.currentPrefixing = ((ACspEvent) event).getChannelName().toString()
					.trim();

			this.declareInputVar(comm, currentPrefixing);
		}

		List guardedList = initialsExtractor.getGuardedKeyList();

		if (!guardedList.isEmpty()) {

			List notGuardedList = initialsExtractor.getNotGuardedKeyList();

			translateGuardedCases_NEW(node, initialsExtractor, guardedList,
					notGuardedList);

		} else {
			translateCases(node, initialsExtractor, initialsExtractor.keyList());
		}
		hcCode += HandelC.BLOCK_END;

		// remove input var membership
		for (int i = 0; i < keys.size(); i++) {
			PEvent event = (PEvent) keys.get(i);
			LinkedList comm = initialsExtractor.getCommunication(event);
			String channel = ((ACspEvent) event).getChannelName().toString().trim();
			String inputVar = extractVarName(comm, channel);
			if (inputVar != null) {
				inputVariables.remove(inputVar);
				removeInputVarRenaming(inputVar);
				removeInputVarType(inputVar);
			}
		}
	}

}
