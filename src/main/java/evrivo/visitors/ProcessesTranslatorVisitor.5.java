package evrivo.visitors;
import evrivo.exception.UndefinedArgumentSetTypeException;
import evrivo.exception.UndefinedArgumentTypeException;
import evrivo.messages.HandelC;
import evrivo.messages.Messenger;
import evrivo.util.CspUtil;
import evrivo.util.ListUtil;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;
import java.util.Vector;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspInputComunication;
import lmf.formula.csp.node.ACspOutputComunication;
import lmf.formula.csp.node.ACspParameters;
import lmf.formula.csp.node.ACspProjection;
import lmf.formula.csp.node.ACspSequentialProcess;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PEvent;
import lmf.formula.csp.node.PParam;
import lmf.formula.csp.type.CspBoolType;
import lmf.formula.csp.type.CspDataType;
import lmf.formula.csp.type.CspIntType;
import lmf.formula.csp.type.CspSetType;
import lmf.formula.csp.type.CspType;

import mathCollection.MathSet;

public class ProcessesTranslatorVisitor extends ExpressionsVisitor {

	private ProcessesInfoVisitor procsInfo;
	private DatatypesVisitor types;
	private ChannelsVisitor channels;
	private ParallelismAnalyserVisitor parallelismAnalyser;
	private ConstantsAndFunctionsVisitor constants;
	private MultiSyncVisitor multisyncs;

	private String currentPrefixing;

	private List currentPrefixingTypes; // List of CspType for the actual channel
	private String currentType;

	private Hashtable<String, Stack<String>> inputVarTypes;

	//for multi-sync cases
	private boolean isMultiSync = false;

	private static boolean IS_PRI_ALT = true;

	/**
	 * Emits one selection over the unblocked events. If any of them is a multi-sync channel, it
	 * emits a MultiSyncClient call and an if/else chain on its result. Otherwise it emits a
	 * prioritised alternation. Events whose channel is in none of the three multi-sync lists are
	 * not counted.
	 */
	private void translateCases(Node node, InitialsExtractorVisitor initials, List unblockedEvents){
		int unblockedMultiSyncCard = 0;
		int unblockedInterruptInCard = 0;
		int unblockedInterruptOutCard = 0;

		//translate the alternation typical of command-selection
		List<String> msChannels = multisyncs.getMSChannels(currentDefinition, node.hashCode());
		List<String> inChannels = multisyncs.getInputChannels(currentDefinition, node.hashCode());
		List<String> outChannels = multisyncs.getOutputChannels(currentDefinition, node.hashCode());
		for(Object event : unblockedEvents){
			String eventName = ((ACspEvent)event).getChannelName().toString().trim();
			if(msChannels.contains(eventName))
				unblockedMultiSyncCard ++;
			else if(inChannels.contains(eventName))
				unblockedInterruptInCard ++;
			else if(outChannels.contains(eventName))
				unblockedInterruptOutCard ++;

		}
		if(unblockedMultiSyncCard > 0){

			String hcMSChannels = "";
			String hcInputChannels = "";
			String hcOutputChannels = "";
			int countSync = 0;
			int countInput = 0;
			int countOutput = 0;

			List procMSEvent = new Vector(); // Received/Sent values in sync
			List procInputEvent = new Vector(); // Received value
			List procOutputEvent = new Vector(); // Not to be send

			Hashtable<Integer,String> varMSEvent = new Hashtable<Integer,String>();
			Hashtable<Integer,String> varIntrEvent = new Hashtable<Integer,String>();

			for (Object event : unblockedEvents) {
				
					String eventName = ((ACspEvent)event).getChannelName().toString().trim();
					LinkedList comm = initials.getCommunication((PEvent)event);
					LinkedList proj = initials.getProjection((PEvent)event);
					Node process = initials.getProcess((PEvent)event);
	
					currentPrefixing = eventName;
					// Uses a copy of the channel's type list rather than the list held by the
					// channels visitor.
					currentPrefixingTypes = ListUtil.clone(channels.getChannelType(currentPrefixing));
					
					// prefix projection code
					String hcCodeBackup = hcCode;
					hcCode = "";
					ListIterator projIter = proj.listIterator(0);
					while(projIter.hasNext()){
						Object next = projIter.next();
						((ACspProjection)next).apply(this);
						// The array access is closed only once, after the last projection.
						if (!projIter.hasNext())
							closeArrayAccessChannelSync();
					}
					String channelProj = hcCode;
	
					// prefix communication code
					currentType = "";
					boolean isInput = false;
					hcCode = "";
					String commMS = "";
					
					ListIterator commIter = comm.listIterator(0);
	
					if(!commIter.hasNext()){
						// Events without communication get "0". The value-assignment step later
						// treats "0" as "no variable to assign".
						commMS = "0"; 
					}
					else{
						//This tells the system that the code of the communication is needed for a multi-synchronization on CSP code
						isMultiSync = true;
						Object next = commIter.next();
						if (next instanceof ACspInputComunication){
							isInput = true;
							((ACspInputComunication) next).apply(this);
						}else if (next instanceof ACspOutputComunication){						
							((ACspOutputComunication) next).apply(this);
						}					
						isMultiSync = false;
					
						commMS = hcCode;
					}
					hcCode = hcCodeBackup;
				
					if(msChannels.contains(eventName)){//translate multi-sync event
						// The index suffix is added only when more than one entry exists, matching
						// the scalar or array declaration emitted below.
						String hcPrefix = "seqOfSync" + (unblockedMultiSyncCard > 1 ? "[" + countSync + "]" : "");
						hcMSChannels += hcPrefix +".to_sync = &to_" + eventName + channelProj + "[0]; ";						
						hcMSChannels += hcPrefix +".from_sync = &from_" + eventName + channelProj + "[0]; ";	
						hcMSChannels += hcPrefix + ".id = MULTI_SYNC_ID_LUT[chan_"+ eventName+"][BRANCH_ID]; ";
						hcMSChannels += hcPrefix + ".channel = chan_"+ eventName + "; ";
						
						countSync ++;
						if(!isInput){
							hcMSChannels += hcPrefix + ".value = (MSYNC_VALUE) " + commMS +"; ";
						}
						else 
							varMSEvent.put(procMSEvent.size(), commMS);
						procMSEvent.add(process);
					}
					else if(inChannels.contains(eventName)){//translate multi-sync input event (interrupt for events not in the synchronized comunication)
						String hcPrefix = "seqOfInputNotSync" + (unblockedInterruptInCard > 1 ? "[" + countInput + "]" : "");
						hcInputChannels += hcPrefix + ".interrupt = &" + eventName + channelProj +"; " ;
						countInput ++;
						varIntrEvent.put(procInputEvent.size(), commMS);
						procInputEvent.add(process);
					}
					else if(outChannels.contains(eventName)){//translate multi-sync output event (interrupt for events not in the synchronized comunication)
						String hcPrefix = "seqOfOutputNotSync" + (unblockedInterruptOutCard > 1 ? "[" + countOutput + "]" : "");
						hcOutputChannels += hcPrefix + ".interrupt = &" + eventName + channelProj + "; " ;
						hcOutputChannels += hcPrefix + ".value = (MSYNC_INTR_VALUE) " + commMS + "; ";
						countOutput ++;
						procOutputEvent.add(process);
					}
			}
			// Declare Multi-Synchronisation types
			String hcDeclaration = "";
			
			hcDeclaration += "sChannelOfMultiSync seqOfSync " + (unblockedMultiSyncCard > 1 ? "[" + unblockedMultiSyncCard + "]" : "") + "; ";
			// Declared whenever the node has any input-interrupt channel, even if none of them is
			// unblocked here.
			if(inChannels.size() > 0)
				hcDeclaration += "sInterruptOfMultiSync seqOfInputNotSync " + (unblockedInterruptInCard > 1 ? "[" + unblockedInterruptInCard + "]" : "") + "; ";
			if(outChannels.size() > 0)
				hcDeclaration += "sInterruptOfMultiSync seqOfOutputNotSync " + (unblockedInterruptOutCard > 1 ? "[" + unblockedInterruptOutCard + "]" : "") + "; ";
			hcCode += hcDeclaration + "integer_MS_CLIENT idMultSync;" + "par {" + hcMSChannels + hcInputChannels + hcOutputChannels + "}";
			
	
			// generate code to call the function from the library which selects the client
			
			hcCode += "idMultSync = MultiSyncClient_"+ unblockedMultiSyncCard + "x" +unblockedInterruptInCard + "x" +unblockedInterruptOutCard +
				"(" + (unblockedMultiSyncCard > 1 ? "" : "&") + "seqOfSync" +(unblockedInterruptInCard == 1 ? ", &seqOfInputNotSync" : "")  + (unblockedInterruptInCard > 1 ? ", seqOfInputNotSync" : "") +
				(unblockedInterruptOutCard == 1 ? ", &seqOfOutputNotSync" : "") + (unblockedInterruptOutCard > 1 ? ", seqOfOutputNotSync" : "") + ");" ;
	
			// generate HC alternation
			int sizeProcMSEvent = procMSEvent.size();
			int sizeProcInputEvent = procInputEvent.size();
			procInputEvent.addAll(procOutputEvent);
			// Branch ids follow this concatenated order: sync events, then input interrupts, then
			// output interrupts. With 2 sync, 1 input and 1 output event, ids 0-1 are sync, 2 is
			// input and 3 is output.
			procMSEvent.addAll(procInputEvent);
			for(int i=0; i<unblockedEvents.size();i++){
				if(i!=0)
					hcCode += "else ";
				hcCode += "if (idMultSync == " +i +") {";
	
				Node process = (Node)procMSEvent.get(i);
	
				// A SKIP continuation becomes a delay, and any received value is not assigned.
				if (process.toString().trim().equals(CspUtil.getSkip())){
					hcCode += HandelC.DELAY;
				} else{
					if(varMSEvent.containsKey(i)){ //syncronized channel value must be assign to existing variable
						String var = varMSEvent.get(i);
						if(!var.equals("0")){ //skip events without any value
							String varType = null;
							//input variables with a known type get an explicit cast
							if(inputVarTypes.containsKey(var))
								varType = inputVarTypes.get(var).peek();
							hcCode += var + " = " + (varType != null ? ("(" + varType + ")") : "") +"seqOfSync" + (sizeProcMSEvent > 1 ? "[" + i + "]" : "") + ".value;";
						}
					}
					else if(varIntrEvent.containsKey(i-sizeProcMSEvent)){//interrupt channel value must be assign to existing variable
						String var = varIntrEvent.get(i-sizeProcMSEvent);
						if(!var.equals("0")){ //skip events without any value
							String varType = null;
							//input variables with a known type get an explicit cast
							if(inputVarTypes.containsKey(var))
								varType = inputVarTypes.get(var).peek();
							hcCode +=  var + " = " +(varType != null ? ("(" + varType + ")") : "") + "seqOfInputNotSync" + (sizeProcInputEvent > 1 ? "[" + (i-sizeProcMSEvent) + "]" : "") + ".value;";
						}
					}
					//add the continuation process after the synchronization
					process.apply(this);
					
				}
				hcCode +=  HandelC.END_COMMAND  + "} ";
			}
		}
		else{
			// No multi-sync event is unblocked, so a plain prioritised alternation is emitted with
			// one case per event.
			hcCode += HandelC.ALTERNATION;
			hcCode += HandelC.BLOCK_BEGIN;
			for (int i=0; i<unblockedEvents.size();i++) {

				hcCode += HandelC.CASE + HandelC.SPACE;
				PEvent event = (PEvent) unblockedEvents.get(i);
				LinkedList comm = initials.getCommunication(event);
				LinkedList proj = initials.getProjection(event);

				translatePrefix(event, comm, proj, IS_PRI_ALT);
				hcCode +=   HandelC.SPACE + HandelC.CASE_SEP +  HandelC.BLOCK_BEGIN;

				Node process = initials.getProcess(event);

				if (!process.toString().trim().equals(CspUtil.getSkip())){
					process.apply(this);
				} else{
					// A SKIP continuation becomes a delay, so the case still holds a statement.
					hcCode += HandelC.DELAY + HandelC.END_COMMAND;
				}
				hcCode +=  HandelC.BLOCK_END +
				HandelC.END_COMMAND + HandelC.BREAK + HandelC.END_COMMAND;
			}
			hcCode +=  HandelC.BLOCK_END;
		}
	}


	@Override
	public void caseACspSequentialProcess(ACspSequentialProcess node)
	{
		// The left process is separated from the right by a command terminator inside one
		// sequential block.
		hcCode += HandelC.SEQUENCE;
		hcCode +=  HandelC.BLOCK_BEGIN;

		node.getLeftProcess().apply(this);
		hcCode += HandelC.END_COMMAND;
		node.getRightProcess().apply(this);

		hcCode +=  HandelC.BLOCK_END;
	}


	/**
	 * Translate a parameter.
	 * @param parameter Node representing the parameter
	 * @param process Name of the process
	 * @return HandelC code
	 */
	private String getArgumentDeclaration(PParam parameter, String process) {
		String argument = parameter.toString().trim();
		String type = getArgumentType(parameter, process);
		String code = type + HandelC.SPACE + argument;
		return code;
	}


	private String getArgumentType(PParam parameter, String process) {
		String argument = parameter.toString().trim();
		MaximalTypesInferenceVisitor inference = new MaximalTypesInferenceVisitor();
		parameter.apply(inference);
		CspType csptype = inference.getType();
		String type = "";
		// Int, bool and datatype parameters map straight to a Handel-C type. Any other type must
		// be given by a directive for this process and argument, otherwise an exception is thrown.
		if (csptype instanceof CspIntType || csptype instanceof CspBoolType || csptype instanceof CspDataType) {
			type = HandelC.getInstance().getHandelCTypeName(csptype.toString());
		} else {
			if (directives.containsProcArguments(process) && directives.getProcArguments(process).containsKey(argument)) 				
				type = (String) directives.getProcArguments(process).get(argument);
			else {
				// Set-typed arguments get their own exception type.
				if (csptype instanceof CspSetType) 
					throw new UndefinedArgumentSetTypeException(argument, process);
				else
					throw new UndefinedArgumentTypeException(argument, process);
			}
		}
		return type;
	}


	private String getArgumentCopyDeclaration(PParam parameter, String process, boolean declaration, boolean isArgument) {
		String argument = parameter.toString().trim();
		String type = getArgumentType(parameter, process);
		String code = "";
		String copy = copyName(process, argument, declaration);
		// A declaration is either appended to an argument list (prefixed by the separator) or
		// emitted as a standalone statement. Otherwise an assignment copy = argument; is emitted.
		if (declaration) {
			String decl = type + HandelC.SPACE + copy;
			if (isArgument) 
				code += HandelC.SEP_ARGUMENTS + HandelC.SPACE + decl;
			else
				code += decl + HandelC.END_COMMAND;
		} else {
			code += copy + HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE;
			code += argument + HandelC.END_COMMAND;
		}
		return code;
	}


	private String copyName(String procName, String varName, boolean declaration) {
		// The name is the process name, the local-copy marker and the variable name. The
		// declaration flag does not affect it.
		String copyName = procName + HandelC.LOCAL_COPY + varName;
		return copyName;
	}


	/**
	 * The channel names are declared as a type and prepended to the output.
	 */
	private void declareChannelsDatatypes() {
		List<String> names = channels.getChannelNames();
		DatatypesVisitor typesVisitor = new DatatypesVisitor(directives, constants);
		typesVisitor.declareType(HandelC.CHANNEL, names);
		hcCode = typesVisitor.getHcCode() + hcCode;
	}

	/**
	 * Every declaration is prepended, so channels appear in reverse iteration order, below the
	 * header comment added last. Multi-sync channels take their declaration from the multi-sync
	 * visitor.
	 */
	private void declareChannels() {
		Iterator keys = channels.getChannels().iterator();
		while (keys.hasNext()) {
			String chan = (String) keys.next();
			if(!parallelismAnalyser.isMultiSyncChannel(chan)){
				String decl = channels.getChannelDeclaration(chan);
				hcCode = decl + HandelC.END_COMMAND + hcCode;
			}
			else{
				hcCode = multisyncs.getChannelDeclaration(chan) + hcCode;
			}

		}
		// The endSystem channel is declared only when the analysis found multi-synchronisation.
		if(parallelismAnalyser.isMultiSync()){
			String endSystem = HandelC.CHAN_DECL + HandelC.SPACE + HandelC.SYNC_TYPE + HandelC.SPACE + "endSystem" + HandelC.END_COMMAND;
			hcCode = endSystem + hcCode;
		}
		// The inexistent channel is always declared.
		String inexistent = HandelC.CHAN_DECL + HandelC.SPACE + HandelC.SYNC_TYPE + HandelC.SPACE + HandelC.INEXISTENT_CHANNEL + HandelC.END_COMMAND;
		hcCode =  inexistent + hcCode;
		hcCode = HandelC.getInstance().generateComment(Messenger.CHANNELS_DECL) + hcCode;

	}


	private void declareBuses() {
		MathSet buses = channels.getBuses();
		// The header comment is emitted even when there are no buses.
		if (!buses.isEmpty()) {
			String external_interface = "";
			String simulate_interface = "";
			for (Object bus : buses) {
				String decl_var = channels.getBusVarDeclaration((String)bus);
				String decl_interface = channels.getBusInterfaceDeclaration((String)bus);
				external_interface = decl_var + HandelC.END_COMMAND + decl_interface + HandelC.END_COMMAND + external_interface;
				simulate_interface = channels.getBusSimulationDeclaration((String)bus) + HandelC.END_COMMAND + simulate_interface;
			}
			hcCode =  external_interface + hcCode;
		}
		hcCode =  HandelC.getInstance().generateComment(Messenger.BUSES_DECL) + hcCode ;
	}

	private void declareBranches() {
		int numberOfBranches = parallelismAnalyser.getNumberOfBranches();

		List<String> newnames = new Vector<String>();
		// Branch names are collected from the highest index down to 0.
		for (int i=numberOfBranches-1; i>=0; i--) {
			newnames.add(HandelC.getInstance().getBranchName(i));
		}
		DatatypesVisitor typesVisitor = new DatatypesVisitor(directives, constants);
		typesVisitor.declareType(HandelC.BRANCH, newnames);
		hcCode = typesVisitor.getHcCode() + hcCode;
	}


	private void declareProcessesPrototypes() {
		Enumeration keys = procsInfo.keys();
		while (keys.hasMoreElements()) {
			String process = ((String)keys.nextElement()).trim();
			// The main process gets no prototype. Every other process is declared inline void,
			// with formal arguments when it has any.
			if (!process.equals(HandelC.MAINP)){
				String declaration = HandelC.INLINE + HandelC.SPACE + HandelC.VOID + HandelC.SPACE + process;
				if (procsInfo.containsProcArguments(process)) {
					ACspParameters parameters = procsInfo.getProcArguments(process);
					declaration += translateFormalArguments(parameters, process);
				}
				declaration += HandelC.END_COMMAND;
				hcCode = declaration + hcCode;
			}
		}
		hcCode = HandelC.getInstance().generateComment(Messenger.PROCESSES_PROTOTYPES) + hcCode;

	}


	private void declareDatatypes() {
		hcCode = types.getHcCode() + hcCode;
	}


	private void declareClock() {
		String declaration = HandelC.getInstance().generateComment(Messenger.CLOCK_DECLARATION);
		// The clock definition is prepended, so it precedes everything emitted before this call.
		declaration += HandelC.CLOCK_DEF + HandelC.COMMENT_LINE_BREAK;
		hcCode = declaration + hcCode;
	}

}
