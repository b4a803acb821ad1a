package evrivo.visitors;
import evrivo.exception.UndefinedChannelInOutException;
import evrivo.exception.UndefinedChannelTypeException;
import evrivo.exception.UnsupportedConstructorException;
import evrivo.messages.HandelC;
import evrivo.messages.Messenger;
import evrivo.util.CspUtil;
import evrivo.util.ListUtil;
import evrivo.util.MathUtil;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;
import lmf.formula.csp.node.ACspAlphabetisedParallelProcess;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspInputComunication;
import lmf.formula.csp.node.ACspInterleaveProcess;
import lmf.formula.csp.node.ACspOutputComunication;
import lmf.formula.csp.node.ACspParameters;
import lmf.formula.csp.node.ACspProjection;
import lmf.formula.csp.node.ACspSharingParallelProcess;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PEvent;

public class ProcessesTranslatorVisitor extends ExpressionsVisitor {
	
	private ProcessesInfoVisitor procsInfo;
	
	private DatatypesVisitor types;
	
	private ChannelsVisitor channels;
	
	private ParallelismAnalyserVisitor parallelismAnalyser;
	
	private String currentPrefixing; 
	
	private List currentPrefixingTypes;
	
	private String currentType;
	
	private List<String> processesIds;
	
	/**
	 * Holds lists of type names, consumed head first as constructor indexes are closed.
	 */
	private Stack tagsTypesStack;

	/**
	 * One set per nested parallel composition being translated.
	 */
	private Stack forcedInterleaving;
	
	private Boolean useBranchIds;

	private boolean isMultiSync = false;

	private static boolean IS_NOT_ARGUMENT = false;
	
	private static boolean IS_DECLARATION = true;
	
	/**
	 * Returns the input variable name for an input prefix, or null otherwise. Buses, multi-sync
	 * channels and ordinary channels are each translated differently.
	 */
	private String translatePrefix(PEvent e, LinkedList c, LinkedList p, boolean isPriAlt) {		
		String inputVar = null;
		String channel = ( ((ACspEvent)e).getChannelName() ).toString().trim();
		setIsExpression(true);

		if(!channels.getBuses().contains(channel)) {
			if(parallelismAnalyser.isMultiSyncChannel(channel)) {
				this.currentPrefixing = channel;
				String channel_name = HandelC.getInstance().getChannelName(this.currentPrefixing);
				parallelismAnalyser.getCommunicationAction(currentDefinition, channel_name, c);
				String commType = channels.getChannelCommType(this.currentPrefixing);
				if(!isPriAlt) {
					inputVar = declareInputVar(c, channel);
				}
				
				// The projections and the communication are rendered into hcCode so they can be
				// captured as text, so the caller's code is saved here and restored once both are
				// captured.
				String hcCodeBackup = hcCode;
				
				hcCode = "";
				String clientProj = "";
				String client = "";
				String commBeg = "";
				String commMS = "";
				String commEnd = "";
				
				ListIterator projIter = p.listIterator(0);
				while(projIter.hasNext()) {
					( (ACspProjection)projIter.next() ).apply(this);
					if(!projIter.hasNext()) {
						closeArrayAccessChannelSync();
					}
				}
				clientProj = hcCode;
				
				boolean isInput = false;
				hcCode = "";
				ListIterator commIter = c.listIterator(0);
				// A multi-sync event with no communication still sends the value 0.
				if(!commIter.hasNext()) {
					commMS = "0";
				} else {
					// The flag is set only while the single communication is rendered and is
					// cleared straight after. Only the first element of c is ever used.
					isMultiSync = true;
					Object proc = commIter.next();
					if(proc instanceof ACspInputComunication) {
						isInput = true;
						( (ACspInputComunication)proc ).apply(this);
					} else if(proc instanceof ACspOutputComunication) {
						( (ACspOutputComunication)proc ).apply(this);
					}
					isMultiSync = false;
					commMS = hcCode;
				}
				hcCode = hcCodeBackup;
				
				// Inside a prioritised choice the seqOfSync declaration, the par block, the value
				// and the client call are all left out.
				if(!isPriAlt) {					
					commBeg = "sChannelOfMultiSync seqOfSync;par {";					
				}

				commBeg += "	seqOfSync.to_sync = &to_" + channel + clientProj + "[0];";
				commBeg += "	seqOfSync.from_sync = &from_" + channel + clientProj + "[0];";
				commBeg += "	seqOfSync.id = MULTI_SYNC_ID_LUT[chan_" + channel + "][BRANCH_ID]; ";
				commBeg += "	seqOfSync.channel = chan_" + channel + "; ";
				
				// Inside a prioritised choice only the sync descriptor is filled in
				if(!isPriAlt) {
					commBeg += "	seqOfSync.value = (MSYNC_VALUE) " + commMS + "; ";
					commBeg += "}";
					commBeg += "MultiSyncClient_1x0x0(&seqOfSync);";
					// For an input, the value returned by the client is copied back into the input
					// variable, cast to the channel's communication type.
					commEnd = isInput ? commMS + " = (" + commType + ") seqOfSync.value;" : "";
				}
				
				client = commBeg + commEnd;
				
				hcCode += client;
				// An empty currentType makes the next closeArrayAccessChannelSync emit nothing.
				this.currentType = "";
			} else {
				this.currentPrefixing = channel;
				ListIterator commIter = c.listIterator(0);
				ListIterator projIter = p.listIterator(0);				 
				String channel_name = HandelC.getInstance().getChannelName(this.currentPrefixing);
				parallelismAnalyser.getCommunicationAction(currentDefinition, channel_name, c);
				
				// removeCurrentPrefixingTypes consumes this list one head at a time as array
				// indexes are opened, so it is refilled from the channel type on every prefix.
				this.currentPrefixingTypes = ListUtil.clone(channels.getChannelType(this.currentPrefixing));
				if(!isPriAlt) {
					inputVar = declareInputVar(c, channel);
				}
				
				hcCode += this.currentPrefixing;
				
				while(projIter.hasNext()) {
					( (ACspProjection)projIter.next() ).apply(this);
					if(!projIter.hasNext()) {
						closeArrayAccessChannelSync();
					}
				}
				
				// A bare event needs a read or write directive for this channel in the current
				// definition. If the directive is missing, an exception is thrown. If the
				// directive is neither read nor write, only the channel name and projections are
				// emitted.
				if(!commIter.hasNext()) {
					if(!directives.containsProcChannelInOut(currentDefinition)) {
						throw new UndefinedChannelInOutException(this.currentPrefixing, currentDefinition);
					} else {				
						Hashtable channelInOut = directives.getProcChannelInOut(currentDefinition);
						
						if(!channelInOut.containsKey(this.currentPrefixing)) {
							throw new UndefinedChannelInOutException(this.currentPrefixing, currentDefinition);
						} else {
							String inOut = (String) channelInOut.get(this.currentPrefixing);
							
							if(inOut.equals(HandelC.A_READ)) {				
								hcCode += HandelC.INPUT_COMMUNICATION;
								hcCode += HandelC.SYNC_IN;
							} else if(inOut.equals(HandelC.A_WRITE)) {
								hcCode += HandelC.OUTPUT_COMMUNICATION;
								hcCode += HandelC.SYNC_OUT;
							}
						}
					}
				} else {
					Object proc = commIter.next();
					if(proc instanceof ACspInputComunication) {
						( (ACspInputComunication)proc ).apply(this);
					} else if(proc instanceof ACspOutputComunication) {
						( (ACspOutputComunication)proc ).apply(this);
					}
				}
				
				// useBranchIds is a Boolean, so it must be set before translation, or unboxing it
				// throws.
				if (!isPriAlt && useBranchIds) hcCode += HandelC.END_COMMAND;
				this.currentType = "";
			}
		} else {
			if(channels.getOutputBuses().contains(channel)) {
				String hcBackup = hcCode;
				hcCode = "";
				ListIterator commIter = c.listIterator(0);
				// An output bus prefix must carry at least one communication, or next() throws. If
				// the first one is not an output, an empty value is assigned.
				Object proc = commIter.next();
				if(proc instanceof ACspOutputComunication) {
					( (ACspOutputComunication)proc ).getExpression().apply(this);
				}
				String communication = hcCode;
				hcCode = hcBackup;

				hcCode += HandelC.getInstance().getOutBusVarName(channel);
				hcCode += HandelC.ASSIGNMENT;
				hcCode += communication;										
				hcCode += HandelC.END_COMMAND;							
			} else if(channels.getInputBuses().contains(channel)) {
				String inputVarName = HandelC.getInstance().getInBusVarName(channel);
				String inputBusMethodName = HandelC.getInstance().getInBusMethodName(channel);
				String inputBusArgName = HandelC.getInstance().getBusArgName(channel);
				
				hcCode += inputVarName;
				hcCode += HandelC.ASSIGNMENT;
				hcCode += inputBusMethodName;
				hcCode += HandelC.DOT;
				hcCode += inputBusArgName;
				hcCode += HandelC.END_COMMAND;
				
				inputVar = checkInput(c, channel);
			}
		}
		setIsExpression(false);
		return inputVar;
	}
	
	/**
	 * currentPrefixing must already name the channel. A variable is declared only when checkInput
	 * yields a name, and the channel must have a type.
	 */
	private String declareInputVar(LinkedList c, String channel) {
		String inputVar = checkInput(c, channel);
		
		if(inputVar != null) {
			if(!this.channels.containsChannelType(currentPrefixing)) {
				throw new UndefinedChannelTypeException(currentPrefixing, currentDefinition);
			}			
			String type = this.channels.getChannelCommType(currentPrefixing);
			hcCode += type + HandelC.SPACE;
			hcCode += inputVar;
			hcCode += HandelC.END_COMMAND;
			
			includeInputVarType(inputVar, type);
		}
		
		return inputVar;
	}

	private void translateProcessesDefinitionsMutualRecursion() {
		int numberOfProcesses = this.procsInfo.size();
		int numberOfBits = MathUtil.getNumberOfBitsSigned(numberOfProcesses);
		this.hcCode += (HandelC.getInstance().generateComment(Messenger.MUTUAL_REC_LOCAL_VARS));
		
		String name;
		ACspParameters parameters;
		// Every process with arguments gets local copies of its formal parameters; a null
		// parameter list is treated as empty.
		for (int i = 0; i < processesIds.size(); i++) {
			name = processesIds.get(i);
			if (this.procsInfo.containsProcArguments(name)) {
				parameters = this.procsInfo.getProcArguments(name);
				if (parameters == null) {
					parameters = new ACspParameters(); 
				}				
				this.hcCode += translateFormalArgumentsCopies(parameters, name, IS_DECLARATION, IS_NOT_ARGUMENT);
			}
		}
		
		this.hcCode += (HandelC.getInstance().generateComment(Messenger.MUTUAL_REC_METHOD));
		this.hcCode += HandelC.INLINE + HandelC.SPACE;
		this.hcCode += HandelC.VOID + HandelC.SPACE;
		this.hcCode += HandelC.MUTUAL_RECURSION + HandelC.PAR_BEGIN;
		if (useBranchIds) {
			this.hcCode += getForcedSyncDecl() + HandelC.SEP_ARGUMENTS;
		}
		this.hcCode += HandelC.INT + HandelC.SPACE;
		// The program counter is wide enough, as signed, to hold one value per process in
		// procsInfo.
		this.hcCode += numberOfBits + HandelC.SPACE;
		this.hcCode += HandelC.PROGRAM_COUNTER;
		this.hcCode += HandelC.PAR_END + HandelC.BLOCK_BEGIN;
		this.hcCode += HandelC.BOOLEAN + HandelC.SPACE;
		this.hcCode += HandelC.KEEP_LOOPING;
		this.hcCode += HandelC.END_COMMAND;
		this.hcCode += keepLooping(HandelC.LOGICAL_TRUE);
		this.hcCode += HandelC.WHILE;
		this.hcCode += HandelC.PAR_BEGIN;
		this.hcCode += HandelC.KEEP_LOOPING;
		this.hcCode += HandelC.PAR_END;
		this.hcCode += HandelC.BLOCK_BEGIN;
		// keepLooping is cleared at the top of every iteration, so a case has to set it back to
		// true or the loop ends after that case.
		this.hcCode += keepLooping(HandelC.LOGICAL_FALSE);
		this.hcCode += HandelC.SWITCH + HandelC.PAR_BEGIN;
		this.hcCode += HandelC.PROGRAM_COUNTER;
		this.hcCode += HandelC.PAR_END;
		this.hcCode += HandelC.BLOCK_BEGIN;
		for (int i = 0; i < processesIds.size(); i++) {
			String pname = ((String) processesIds.get(i)).trim();
			// The main process gets no case and is emitted separately after the switch.
			if (!pname.equals(HandelC.MAINP)) {
				setCurrentDefinition(pname);
				this.hcCode += HandelC.getInstance().generateComment(Messenger.PROCESS + HandelC.SPACE + currentDefinition);
				this.hcCode += HandelC.CASE + HandelC.SPACE;
				this.hcCode += currentDefinition + HandelC.SPACE + HandelC.CASE_SEP;
				this.hcCode += HandelC.BLOCK_BEGIN;
				if (procsInfo.containsProcDefinition(currentDefinition)) {
					procsInfo.getProcDefinition(currentDefinition).apply(this);
				}
				this.hcCode += HandelC.BREAK + HandelC.END_COMMAND;
				this.hcCode += HandelC.BLOCK_END;
			}
		}
		// An unknown program counter value stops the loop.
		this.hcCode += HandelC.DEFAULT + HandelC.CASE_SEP + HandelC.SPACE;
		this.hcCode += keepLooping(HandelC.LOGICAL_FALSE);
		// These close the switch, the while loop and the function, in that order.
		this.hcCode += HandelC.BLOCK_END;
		this.hcCode += HandelC.BLOCK_END;
		this.hcCode += HandelC.BLOCK_END;
		
		declareMainFunction(procsInfo.getProcDefinition(HandelC.MAINP));		
	}

	private boolean isTranslatingMain() {
		return currentDefinition.equals(HandelC.MAINP);
	}
	
	private void translateConcurrency(Node node) {
		Set newForcedInterleaving = null;
		Node left = null, right = null;
		if (node instanceof ACspSharingParallelProcess) {
			newForcedInterleaving = parallelismAnalyser.getForcedInterleavingChannels((ACspSharingParallelProcess) node, currentDefinition);
			left = ((ACspSharingParallelProcess) node).getLeftProcess();
			right = ((ACspSharingParallelProcess) node).getRightProcess();
		} else if (node instanceof ACspAlphabetisedParallelProcess) {
			newForcedInterleaving = parallelismAnalyser.getForcedInterleavingChannels((ACspAlphabetisedParallelProcess) node, currentDefinition);
			left = ((ACspAlphabetisedParallelProcess) node).getLeftProcess();
			right = ((ACspAlphabetisedParallelProcess) node).getRightProcess();
		} else if (node instanceof ACspInterleaveProcess) {
			newForcedInterleaving = parallelismAnalyser.getForcedInterleavingChannels((ACspInterleaveProcess) node, currentDefinition);
			left = ((ACspInterleaveProcess) node).getLeftProcess();
			right = ((ACspInterleaveProcess) node).getRightProcess();
		} 
		if (newForcedInterleaving != null && left != null && right != null) {
			Set oldChannels = new HashSet(channels.getChannels());
			// The forced-interleaving set applies only while both branches are translated, and is
			// popped afterwards.
			forcedInterleaving.push(newForcedInterleaving);
			this.hcCode += HandelC.PARALLEL;
			this.hcCode += HandelC.BLOCK_BEGIN;
			this.hcCode += HandelC.BLOCK_BEGIN;
			left.apply(this);
			this.hcCode += HandelC.END_COMMAND;
			this.hcCode += HandelC.BLOCK_END;
			this.hcCode += HandelC.END_COMMAND;
			
			this.hcCode += HandelC.BLOCK_BEGIN;
			right.apply(this);
			this.hcCode += HandelC.END_COMMAND;
			this.hcCode += HandelC.BLOCK_END;
			this.hcCode += HandelC.BLOCK_END;
			
			forcedInterleaving.pop();
		} else {
			// Any other node, or a null set from the analyser, or a missing side, is rejected.
			throw new UnsupportedConstructorException(Messenger.UNKNOWN_PARALLEL_COMPOSITION, currentDefinition);
		}
			
	}

	
	private void nextArrayAccessChannelSync() {
		closeArrayAccessChannelSync();
		openArrayAccessChannelSync();
	}

	private void closeArrayAccessChannelSync() {
		// The parenthesis is closed only when the index just opened was int, which matches the
		// cast added by openArrayAccessChannelSync for that same head type.
		if(!this.currentType.equals("")) {
			if(this.currentType.equals(CspUtil.getIntType())) {
				this.hcCode += HandelC.PAR_END;
			}
			this.hcCode += HandelC.ARRAY_END;
		}
	}

	private void openArrayAccessChannelSync() {
		this.hcCode += HandelC.ARRAY_BEGIN;
		// The cast is chosen from the head type before it is removed, and that head becomes
		// currentType.
		if(this.intArrayAccessChannelSync()) {
			this.hcCode += getUnsignedCastForInteger();
		}
		removeCurrentPrefixingTypes();
	}
	
	private boolean intArrayAccessChannelSync() {
		boolean answer = false;
		boolean empty = this.currentPrefixingTypes.isEmpty();
		boolean lastType = this.currentPrefixingTypes.size() == 1;
		boolean isComm = channels.isCommChannel(currentPrefixing);
		boolean isInt = !empty && this.currentPrefixingTypes.get(0).toString().trim().equals(CspUtil.getIntType()); 
		if(!empty) {
			// On a communication channel, the last remaining type gets no unsigned cast even when
			// it is int.
			if(lastType) {
				if(!isComm && isInt) {
					answer = true;
				}
			} else {
				if(isInt) answer = true;
			}
		}
		return answer;
	}

	private void removeCurrentPrefixingTypes() {
		if(!this.currentPrefixingTypes.isEmpty()) {
			this.currentType = this.currentPrefixingTypes.get(0).toString().trim();
			this.currentPrefixingTypes.remove(0);
		}
	}
	
	private void openArrayAccessTypeConstructor() {
		this.hcCode += HandelC.ARRAY_BEGIN;
		if(!this.tagsTypesStack.isEmpty()) {
			String type = (String) ListUtil.head((List)tagsTypesStack.peek());
			if(type.equals(HandelC.INTEGERL)) {
				this.hcCode += getUnsignedCastForInteger();
			}
		}		
	}
	
	private void closeArrayAccessTypeConstructor() {
		if(!this.tagsTypesStack.isEmpty()) {
			// Each close consumes one type: the top list is popped and its tail pushed back while
			// more than one type remains. An empty top list is left in place.
			if(((List)this.tagsTypesStack.peek()).size() != 0) {
				List types = (List)this.tagsTypesStack.pop();
				String type = (String) ListUtil.head(types);				
				if(type.equals(HandelC.INTEGERL)) {
					this.hcCode += HandelC.PAR_END;
				}
				if (types.size() > 1) this.tagsTypesStack.push(ListUtil.tail(types));
			}
		}
		this.hcCode += HandelC.ARRAY_END;
	}
	
	private void nextArrayAccessTypeConstructor() {		
		closeArrayAccessTypeConstructor();
		openArrayAccessTypeConstructor();
	}

	/**
	 * Builds "hasJoined[chan] = <try-join>;" using the channel's generated name.
	 */
	private String getHasJoinedUpdate(Node node, String hasJoined, String chan, String action) {
		String upd = hasJoined;
		upd += HandelC.ARRAY_BEGIN;
		upd += HandelC.getInstance().getChannelName(chan);
		upd += HandelC.ARRAY_END;
		upd += HandelC.SPACE;
		upd += HandelC.ASSIGNMENT;
		upd += HandelC.SPACE;
		upd += getTryJoinSema(node, chan, action);
		upd += HandelC.END_COMMAND;
		return upd;
	}
	/**
	 * Emits the update only for a channel that is in neither list, and returns whether it did. The
	 * channel is not added to either list here.
	 */
	private boolean insertHasJoinedUpdate(Node node, List<String> semaphorsTaken, List<String> semaphorsTried, String hasJoined, String channel, String action) {
		boolean retorno = false;
		if (!semaphorsTaken.contains(channel) && !semaphorsTried.contains(channel)) {
			hcCode += getHasJoinedUpdate(node, hasJoined, channel, action);
			retorno = true;
		}
		return retorno;
	}
	private String getHasJoinedElement(String hasJoined, String chan) {
		String upd = hasJoined;
		upd += HandelC.ARRAY_BEGIN;
		upd += HandelC.getInstance().getChannelName(chan);
		upd += HandelC.ARRAY_END;
		return upd;
	}
}
