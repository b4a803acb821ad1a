package evrivo.visitors;
import evrivo.messages.HandelC;
import evrivo.util.CspUtil;
import evrivo.util.ListUtil;
import evrivo.util.MathUtil;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspExternalChoiceProcess;
import lmf.formula.csp.node.ACspInputComunication;
import lmf.formula.csp.node.ACspOutputComunication;
import lmf.formula.csp.node.ACspProjection;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PEvent;

public class ProcessesTranslatorVisitor extends ExpressionsVisitor {
	private ChannelsVisitor channels;
	private ParallelismAnalyserVisitor parallelismAnalyser;
	private MultiSyncVisitor multisyncs;
	private String currentPrefixing;
	private List currentPrefixingTypes;
	private String currentType;

	/**
	 * One type stack per input variable name; only the top entry is read when a received value is
	 * cast back to that variable.
	 */
	private Hashtable<String,Stack<String>> inputVarTypes;
	
	private boolean isMultiSync = false;

	// denotes whether the PriAlt shall be used or the original CspExternalChoice
	private static boolean IS_PRI_ALT = true;

	private void translateOutputInMSync(List<String> msChannels,
			List<String> inChannels, List<String> outChannels,
			InitialsExtractorVisitor initials) {
		Hashtable<String, String> channelProj = new Hashtable<String, String>();
		String channelName;

		hcCode += "sMessageValue Local_M"
				+ (msChannels.size() > 1 ? "[" + msChannels.size() + "]; par {"
						: ";");

		List eventList = initials.keyList();
		// Multi-sync events are numbered by countMS in eventList order. The loops at 119, 187 and
		// 234 repeat the same order, so each index names the same channel in Local_M, withdraw and
		// chosenId.
		for (int i = 0, countMS = 0; i < eventList.size(); i++) {
			PEvent event = (PEvent) eventList.get(i);
			channelName = ((ACspEvent) event).getChannelName().getText().trim();

			if (!msChannels.contains(channelName))
				continue;

			// With more than one multi-sync channel, each Local_M element gets its own sub-block
			// inside the par opened above. The line after the projection closes it with "};".
			hcCode += (msChannels.size() > 1 ? ("{Local_M" + "[" + countMS
					+ "]") : "Local_M")
					+ ".M = " // set id of the mSyncChannel,
					+ "(integer_message)(0 @ " + "MULTI_SYNC_ID_LUT" + "["
					+ HandelC.getInstance().getChannelName(channelName) + "]["
					+ "BRANCH_ID" + "]" + ");" + "to_" + channelName;

			// Marks where the projection text starts, so the substring taken below holds only the
			// index code that the visitor emitted.
			int length = hcCode.length();

			// Initializes the control variables.
			currentPrefixing = channelName;
			currentPrefixingTypes = ListUtil.clone(channels
					.getChannelType(currentPrefixing));

			// Projection.
			LinkedList proj = initials.getProjection(event);
			for (ListIterator projIter = proj.listIterator(0); projIter
					.hasNext();) {
				Object next = projIter.next();

				((ACspProjection) next).apply(this);

				// The array access is closed only after the last projection. With no projections,
				// nothing is emitted and the channel is used without an index.
				if (!projIter.hasNext())
					closeArrayAccessChannelSync();
			}
			currentType = "";

			// The projection text is kept per channel because the from_, withdraw and to_sync
			// expressions later need the same index.
			channelProj.put(channelName, hcCode.substring(length));

			hcCode += "[" + "MULTI_SYNC_ID_LUT" + "["
					+ HandelC.getInstance().getChannelName(channelName) + "]["
					+ "BRANCH_ID" + "]]" + "!Local_M"
					+ (msChannels.size() > 1 ? "[" + countMS + "];};" : ";");
			countMS++;
		}
		hcCode += (msChannels.size() > 1 ? "};" : "");

		hcCode += "{"
				+ // begin of the choice block.
				"boolean KEEP_LOOPING;"
				+ // raised to false value to finish the while loop.
				"unsigned " + MathUtil.getUnsignedBitsForNumber(msChannels.size()) + " channelsInSync;"
				+ // number of channels in the multi-synchronisation.
				"sBoolValue boolean_value;"
				+ // boolean used to communicate internal state of the MS.
				"sMessageValue message_value;"
				+ // message used to communicate internal data.
				"boolean isMSyncChosen;"
				+ // flag to indicate that some of the channels in mSync are
				// chosen
				"unsigned "
				+ MathUtil.getNumberOfBitsUnsigned(eventList.size())
				+ " chosenId;"
				+ // id of the chosen event
				"sChannelOfMultiSync withdraw [" + msChannels.size() + "];"
				+ // vector to withdraw from multi-synchronizations.
				"channelsInSync = " + msChannels.size() + ";"
				+ // raise to maximum
				"KEEP_LOOPING = true;" + "while (KEEP_LOOPING){"
				+ // set to true to enter the loop for the first time.
				"KEEP_LOOPING = false;" + // end the loop.
				"isMSyncChosen = false;" + "prialt{";

		String withdraw = "";
		// Multi-sync events take chosenId 0..msChannels.size()-1. The other events follow from
		// msChannels.size(), e.g. two multi-sync channels and one other event give ids 0, 1 and 2.
		for (int i = 0, countMS = 0, countNotMS = 0; i < eventList.size(); i++) {
			PEvent event = (PEvent) eventList.get(i);

			channelName = ((ACspEvent) event).getChannelName().getText().trim();
			if (msChannels.contains(channelName)) {
				hcCode += "case "
						+ "from_"
						+ channelName
						+ channelProj.get(channelName)
						+ "[" + "MULTI_SYNC_ID_LUT" + "["
						+ HandelC.getInstance().getChannelName(channelName)
						+ "]["
						+ "BRANCH_ID" + "]]" + "?boolean_value :{"
						+ "isMSyncChosen = true;" + "chosenId = " + countMS
						+ HandelC.END_COMMAND + HandelC.BLOCK_END
						+ HandelC.END_COMMAND + "break;";

				// Entries used to withdraw from the multi-synchronisations.
				withdraw += "withdraw[" + countMS + "].to_sync = &to_"
						+ channelName
						+ channelProj.get(channelName) + "[0];" + "withdraw["
						+ countMS + "].from_sync = &from_"
						+ channelName
						+ channelProj.get(channelName) + "[0];" + "withdraw["
						+ countMS + "].id = " + "MULTI_SYNC_ID_LUT"
						+ "[chan_" + channelName + "][" + "BRANCH_ID" + "];";

				countMS++;

			} else {
				hcCode += HandelC.CASE + HandelC.SPACE;

				LinkedList comm = initials.getCommunication(event);
				LinkedList proj = initials.getProjection(event);

				// Non multi-sync prefixes go straight into the prialt as ordinary cases, and
				// IS_PRI_ALT tells translatePrefix about that form.
				translatePrefix(event, comm, proj, IS_PRI_ALT);

				hcCode += HandelC.SPACE + HandelC.CASE_SEP
						+ HandelC.BLOCK_BEGIN
						+ "chosenId = "
						+ (msChannels.size() + countNotMS) + ";"
						+ HandelC.BLOCK_END + HandelC.END_COMMAND + "break;";
				countNotMS++;
			}
		}

		// All withdraw entries are filled in parallel once the prialt has picked a branch, before
		// the chosen one is examined.
		hcCode += "}"
				+ // close prialt.
				"par {" + withdraw + "};";

		hcCode += "if (isMSyncChosen == true) {"
				+ "chan sMessageValue * to_sync;" + // pointer to the selected
													// message channel.
				"chan sBoolValue * from_sync;" + // pointer to the
													// synchronisation channel
													// of the MS.
				"SYNC value;" + // value transmitted when the mSync is chosen.
				"sBoolValue * synchronized;" + // pointer to the datatype to be
												// received from the fpga.
				"sMessageValue * myId;" + // pointer to the datatype to send my
											// Id to the fpga.
				"MSYNC_ID BR_mSyncId;" + // Id of the mSyncchosen (chosen
											// branch).
				"MSYNC_ID BR_writer;" + // Writer id of the mSync chosen (chosen
										// branch).
				"synchronized = &boolean_value;" + // initialized
				"myId = &message_value;"; // initialized

		for (int i = 0, countMS = 0; i < eventList.size(); i++) {
			PEvent event = (PEvent) eventList.get(i);

			channelName = ((ACspEvent) event).getChannelName().getText().trim();

			if (msChannels.contains(channelName)) {
				hcCode += "if (chosenId == " + countMS + ") {"
						+ "BR_mSyncId = " + "MULTI_SYNC_ID_LUT" + "["
						+ HandelC.getInstance().getChannelName(channelName)
						+ "][" + "BRANCH_ID" + "]" + ";" + "to_sync = "
						+ "& to_" + channelName
						+ channelProj.get(channelName) + "[0];" // pointer to
																// channel
																// according
																// to the chosen
																// id.
						+ "from_sync = " + "& from_" + channelName
						+ channelProj.get(channelName) + "[0];" + "BR_writer = "
						+ "MULTI_SYNC_WRITER" + ";" + "value = syncout;"
						+ "} ";
				countMS++;
			}
		}

		// Handshake: send my id, then read whether the multi-sync fired. If it fired, the writer
		// branch sends its value and the others receive it. Otherwise KEEP_LOOPING repeats the
		// whole choice.
		hcCode += "\t(*myId).M = (integer_message)(0 @ BR_mSyncId);"
				+ "\tto_sync[BR_mSyncId]!(*myId);"
				+ "\tfrom_sync[BR_mSyncId]?(*synchronized);"
				+ "\tif ((*synchronized).B == true) {"
				+ "\t\tif (BR_mSyncId == BR_writer) {"
				+ "\t\t\t(*myId).MV = value;"
				+ "\t\t\tto_sync[BR_mSyncId]!(*myId);" + "\t\t} else {"
				+ "\t\t\tsBoolValue * receivedValue;"
				+ "\t\t\treceivedValue = &boolean_value;"
				+ "\t\t\tfrom_sync[BR_mSyncId]?(*receivedValue);"
				+ "\t\t\tvalue = (*receivedValue).BV;"
				+ "\t\t}"
				+ (msChannels.size() > 1 ? "withdraw" + msChannels.size()
						+ "AfterSync(withdraw, chosenId);" : "")
				+ "\t} else{"
				+ "\t\tKEEP_LOOPING = true;"
				+ "\t};"
				+ "} else {"
				+ "\twithdraw"
				+ msChannels.size()
				+ "AfterNotSync(withdraw);"
				+ "};";

		// Must use the same numbering as the prialt loop, or a chosenId would run the process of
		// another event.
		for (int i = 0, countMS = 0, countNotMS = 0; i < eventList.size(); i++) {
			PEvent event = (PEvent) eventList.get(i);
			String currentPrefixingMultiSync = ((ACspEvent) event)
					.getChannelName().getText().trim();
			if (msChannels.contains(currentPrefixingMultiSync)) {
				hcCode += "if (chosenId == " + countMS + "){";
				countMS++;
			} else {
				hcCode += "if (chosenId == " + (msChannels.size() + countNotMS)
						+ "){";
				countNotMS++;
			}
			int lengthOfHcCode = hcCode.length();

			// Process.
			Node process = initials.getProcess(event);
			process.apply(this);

			// A process that emits no code still gets a delay, so the generated if-branch is never
			// empty.
			if (lengthOfHcCode == hcCode.length())
				hcCode += HandelC.DELAY;

			hcCode += HandelC.END_COMMAND + HandelC.BLOCK_END;
		}
		hcCode += HandelC.BLOCK_END + HandelC.END_COMMAND
				+ HandelC.BLOCK_END;
	}

	private void translateExternalChoiceWithMultiSync(
			ACspExternalChoiceProcess node, InitialsExtractorVisitor initialsExtractor) {
		boolean choiceWithMultiSync = false;
		Set<String> multiSyncChannels = parallelismAnalyser.getMultiSyncChannels();

		List<String> syncInChoice = new Vector<String>();
		for (Object event : initialsExtractor.keyList()) {
			String eventName = ((ACspEvent) event).getChannelName().toString().trim();
			if (multiSyncChannels.contains(eventName)) {
				syncInChoice.add(eventName);
				choiceWithMultiSync = true;
			}
		}
		// With no multi-sync channel among the initial events, the choice is translated as plain
		// cases.
		if (syncInChoice.isEmpty() || !choiceWithMultiSync) {
			translateCases(node, initialsExtractor, initialsExtractor.keyList());
			return;
		}
		
		
		List<String> msChannels = multisyncs.getMSChannels(currentDefinition,
				node.hashCode());
		List<String> inChannels = multisyncs.getInputChannels(currentDefinition,
				node.hashCode());
		List<String> outChannels = multisyncs.getOutputChannels(
				currentDefinition, node.hashCode()); 

		String hcMSChannels = "";
		String hcInputChannels = "";
		String hcOutputChannels = "";
		int countSync = 0, countInput = 0, countOutput = 0;

		List procMSEvent = new Vector();
		List procInputEvent = new Vector();
		List procOutputEvent = new Vector();

		Hashtable<Integer, String> varMSEvent = new Hashtable<Integer, String>();
		Hashtable<Integer, String> varIntrEvent = new Hashtable<Integer, String>();

		for (Object event : initialsExtractor.keyList()) {
			String eventName = ((ACspEvent) event).getChannelName().toString().trim();
			LinkedList comm = initialsExtractor.getCommunication((PEvent) event);
			LinkedList proj = initialsExtractor.getProjection((PEvent) event);
			Node process = initialsExtractor.getProcess((PEvent) event);

			// Initializes the control variables.
			currentPrefixing = eventName;
			currentPrefixingTypes = ListUtil.clone(channels
					.getChannelType(currentPrefixing));

			// Projection.
			String hcCodeBackup = hcCode;
			hcCode = "";
			for (ListIterator projIter = proj.listIterator(0); projIter.hasNext();) {
				Object next = projIter.next();

				((ACspProjection) next).apply(this);

				if (!projIter.hasNext())
					closeArrayAccessChannelSync();
			}
			String channelProj = hcCode;
			currentType = "";

			boolean isInput = false;

			// Communication (just one allowed).
			hcCode = "";
			String commMS = "";
			// Runs at most once, since only one communication is allowed. With no communication
			// the value is the literal "0".
			for (ListIterator commIter = comm.listIterator(0);;) {
				if (!commIter.hasNext()) {
					commMS = "0";
					break;
				}

				// The flag is raised only while the communication itself is translated and is
				// cleared right after.
				isMultiSync = true;
				Object next = commIter.next();

				if (next instanceof ACspInputComunication) {
					isInput = true;
					((ACspInputComunication) next).apply(this);
				} else if (next instanceof ACspOutputComunication) {
					((ACspOutputComunication) next).apply(this);
				}

				isMultiSync = false;

				commMS = hcCode;
				break;
			}
			hcCode = hcCodeBackup;

			if (msChannels.contains(eventName)) {
				String hcPrefix = "seqOfSync"
						+ (msChannels.size() > 1 ? "[" + countSync + "]" : "");

				hcMSChannels += hcPrefix + ".to_sync = "
						+ "&to_" + eventName + channelProj + "[0]; " + hcPrefix
						+ ".from_sync = " + "&from_" + eventName + channelProj
						+ "[0]; " + hcPrefix + ".id = " + "MULTI_SYNC_ID_LUT"
						+ "[chan_" + eventName + "][" + "BRANCH_ID" + "]; "
						+ hcPrefix + ".channel = chan_" + eventName + "; ";
				countSync++;

				// An output value is known now and is set during preparation. An input only
				// records its variable name, keyed by this event's index in procMSEvent before it
				// is added.
				if (!isInput) { // If output, it is put (set) now!
					hcMSChannels += hcPrefix + ".value = (MSYNC_VALUE) "
							+ commMS + "; ";
				} else {
					// Store var name to be filled later in the selective
					// multisync with the received value.
					varMSEvent.put(procMSEvent.size(), commMS);
				}

				procMSEvent.add(process);

			} else if (inChannels.contains(eventName)) {
				String hcPrefix = "seqOfInputNotSync"
						+ (inChannels.size() > 1 ? "[" + countInput + "]" : "");
				hcInputChannels += hcPrefix + ".interrupt = " + "&"
						+ eventName + channelProj + "; ";

				countInput++;

				// Store var name to be filled later in the selective multisync.
				varIntrEvent.put(procInputEvent.size(), commMS);

				procInputEvent.add(process);

			} else if (outChannels.contains(eventName)) {
				String hcPrefix = "seqOfOutputNotSync"
						+ (outChannels.size() > 1 ? "[" + countOutput + "]"
								: "");
				hcOutputChannels += hcPrefix + ".interrupt = " + "&"
						+ eventName + channelProj + "; " + hcPrefix
						+ ".value = (MSYNC_INTR_VALUE) " + commMS + "; ";
				countOutput++;

				procOutputEvent.add(process);
			}
		}

		// Declares the sChannelOfMultiSync and the sInterruptOfMultiSync.
		String hcDeclaration = "";
		// seqOfSync is always declared. A single element is a scalar, which is why the client call
		// passes it with "&" and passes arrays bare.
		hcDeclaration += "sChannelOfMultiSync seqOfSync "
				+ (msChannels.size() > 1 ? "[" + msChannels.size() + "]" : "")
				+ "; ";
		if (inChannels.size() > 0)
			hcDeclaration += "sInterruptOfMultiSync seqOfInputNotSync "
					+ (inChannels.size() > 1 ? "[" + inChannels.size() + "]"
							: "") + "; ";
		if (outChannels.size() > 0)
			hcDeclaration += "sInterruptOfMultiSync seqOfOutputNotSync "
					+ (outChannels.size() > 1 ? "[" + outChannels.size() + "]"
							: "") + "; ";

		// Declaration-----------------------------------------------
		hcCode += hcDeclaration
				+ "integer_MS_CLIENT idMultSync;"
				// Preparation
				+ "par {" + hcMSChannels + hcInputChannels + hcOutputChannels
				+ "}";

		// Executes the extChoiceMultiSync.-------------------------------------
		hcCode += "idMultSync = "
				+ "MultiSyncClient_"
				+ msChannels.size()
				+ "x"
				+ inChannels.size()
				+ "x"
				+ outChannels.size()
				+ "("
				+ (msChannels.size() > 1 ? "" : "&")
				+ "seqOfSync"
				+ (inChannels.size() == 1 ? ", &seqOfInputNotSync" : "")
				+ (inChannels.size() > 1 ? ", seqOfInputNotSync" : "")
				+ (outChannels.size() == 1 ? ", &seqOfOutputNotSync" : "")
				+ (outChannels.size() > 1 ? ", seqOfOutputNotSync" : "") + ");";

		// NOW THE CORRESPONDING PROCESS CODE HAVE TO BE PLACED FOLLOWING THE
		// IDs.

		// Concatenates the 3 processes of the events.
		// Have to be coincident with the concatenation of inputs:
		// mSyncCs, inputs, outputs.
		int sizeProcMSEvent = procMSEvent.size();
		// Both sizes are taken before the lists are joined, because the joined list no longer
		// shows where each group ends.
		int sizeProcInputEvent = procInputEvent.size();

		// The order multi-sync, inputs, outputs has to match the idMultSync numbering returned by
		// the client, so the joins must stay in this order.
		procInputEvent.addAll(procOutputEvent);
		procMSEvent.addAll(procInputEvent);

		// Translates the processes to HandelC code procMSEvent
		for (int i = 0; i < initialsExtractor.keyList().size(); i++) {

			// Checks if it is neccesary to place else.
			if (i != 0) {
				hcCode += "else ";
			}

			hcCode += "if (idMultSync == " + i + ") {";

			// Generates the concrete code for the process.
			Node process = (Node) procMSEvent.get(i);

			// Skip is translated as a delay.
			if (process.toString().trim().equals(CspUtil.getSkip()))
				hcCode += HandelC.DELAY;
			else {
				// Fills local input variables.-----------------------------------------------------------------
				if (varMSEvent.containsKey(i)) {
					String var = varMSEvent.get(i);

					String varType = null;
					// The cast is added only when a type has been recorded for the variable.
					// Otherwise the value is assigned as is.
					if (inputVarTypes.containsKey(var)) {
						varType = inputVarTypes.get(var).peek();
					}

					// Assigns the correspondent value.
					hcCode += var
							+ " = "
							+ (varType != null ? ("(" + varType + ")") : "")
							+ "seqOfSync"
							+ (sizeProcMSEvent > 1 ? "[" + i + "]" : "")
							+ ".value;";
				} else if (varIntrEvent.containsKey(i - sizeProcMSEvent)) {
					String var = varIntrEvent.get(i - sizeProcMSEvent);

					String varType = null;
					if (inputVarTypes.containsKey(var)) {
						varType = inputVarTypes.get(var).peek();
					}

					// Assigns the correspondent value
					hcCode += var
							+ " = "
							+ (varType != null ? ("(" + varType + ")") : "")
							+ "seqOfInputNotSync"
							+ (sizeProcInputEvent > 1 ? "[" + (i - sizeProcMSEvent) + "]" : "")
							+ ".value;";
				}

				// Processes.------------------------------------------------------------------------------
				process.apply(this);
			}

			// End sequential.
			hcCode += HandelC.END_COMMAND;

			hcCode += "} ";
		}

	}

	public void caseACspExternalChoiceProcess_withRenaming(ACspExternalChoiceProcess node) {
		hcCode += HandelC.BLOCK_BEGIN;
		
		// Performs the comms of all cases.
		InitialsExtractorVisitor initialsExtractor = new InitialsExtractorVisitor();
		// Collects the initial events of every branch so their input variables can be declared
		// first, inside the block opened above, ahead of the translated cases.
		node.apply(initialsExtractor);
		List keys = initialsExtractor.keyList();

		for (int i = 0; i < keys.size(); i++) {
			PEvent event = (PEvent) keys.get(i);
			LinkedList comm = initialsExtractor.getCommunication(event);

			// Initialize the variable prefixing.
			currentPrefixing = ((ACspEvent) event).getChannelName().toString().trim();

			// Declare the input var
			declareInputVar(comm, currentPrefixing);
		}
		
		translateCases_withRenaming(node, initialsExtractor);
		
		hcCode += HandelC.BLOCK_END;
	}
}
