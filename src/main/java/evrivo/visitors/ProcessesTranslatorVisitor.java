package evrivo.visitors;
import evrivo.messages.HandelC;
import evrivo.messages.Messenger;
import evrivo.messages.Warning;
import evrivo.util.CspUtil;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspConstantCallExpr;
import lmf.formula.csp.node.ACspConstantDefinition;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspFunctionDefinition;
import lmf.formula.csp.node.ACspGuardedProcess;
import lmf.formula.csp.node.ACspIfProcess;
import lmf.formula.csp.node.ACspParameters;
import lmf.formula.csp.node.ACspPrefixProcess;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.PDefinitionList;
import lmf.formula.csp.node.PEvent;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.PHelp;
import lmf.formula.csp.node.Start;

public class ProcessesTranslatorVisitor extends ExpressionsVisitor {
	private ProcessesInfoVisitor procsInfo;
	private DatatypesVisitor types;
	private TailRecursionVisitor recursion;
	private ChannelsVisitor channels;
	private ParallelismAnalyserVisitor parallelismAnalyser;
	private ConstantsAndFunctionsVisitor constants;
	private MultiSyncVisitor multisyncs;
	private String currentPrefixing;
	private List currentPrefixingTypes;
	private String currentType;
	private List<String> processesIds;
	private List inputVariables;
	private Hashtable<String, Stack<String>> inputVarTypes;
	private Hashtable<String, Stack<String>> inputVarRenaming;
	private boolean isProjection;
	private Stack tagsArgsLeftStack;
	private Stack tagsArgsTotalStack;
	private Stack tagsTypesStack;
	private Stack forcedInterleaving;
	private Boolean useBranchIds;
	private List<Warning> warnings;
	private boolean isRenaming;
	private Hashtable<String, List<String>> currentSubstitutionList;
	private boolean hasLetDefinition;
	private boolean isMultiSync = false;
	
	//Direction of arguments
	private static boolean IS_ARGUMENT = true;
	private static boolean IS_NOT_ARGUMENT = false;	
	
	//Direction of declaration
	private static boolean IS_DECLARATION = true;
	private static boolean IS_NOT_DECLARATION = false;	
	
	//Inclusion of PRI ALT semantics
	private static boolean IS_PRI_ALT = true;
	private static boolean IS_NOT_PRI_ALT = false;

	//Use of the default ALT instruction
	private static boolean USE_DEFAULT = true;
	private static boolean DO_NOT_USE_DEFAULT = false;
	
	public List<PDefinitionList> definitionInLet;
	
	
	public ProcessesTranslatorVisitor(ProcessesInfoVisitor procsInfo, DirectivesVisitor directives, DatatypesVisitor types, TailRecursionVisitor recursion,
			ChannelsVisitor channels, ConstantsAndFunctionsVisitor constants, MultiSyncVisitor multisyncs, ParallelismAnalyserVisitor parallelismAnalyser)
	{
		super(directives, false);
		this.procsInfo = procsInfo;
		this.types = types;
		this.recursion = recursion;
		this.channels = channels;
		this.constants = constants;
		this.multisyncs = multisyncs;
		this.parallelismAnalyser = parallelismAnalyser;
		currentPrefixing = new String();
		currentPrefixingTypes = new Vector();
		currentType = new String();
		processesIds = new Vector();
		// Snapshot of process names taken at construction; later additions to procsInfo are not
		// reflected.
		Enumeration<String> keys = this.procsInfo.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			processesIds.add(key);
		}
		inputVariables = new Vector();
		inputVarRenaming = new Hashtable();
		inputVarTypes = new Hashtable();
		isProjection = false;
		tagsArgsLeftStack = new Stack();
		tagsArgsTotalStack = new Stack();
		tagsTypesStack = new Stack();
		forcedInterleaving = new Stack();
		// Fixed at construction from the analyser's multi-sync result.
		useBranchIds = parallelismAnalyser.isMultiSync();
		warnings = new Vector();
	}
	
	private String getCurrentDefinition() {
		return currentDefinition;
	}

	public List<Warning> getWarnings() {
		return warnings;
	}

	@Override
	public void caseStart(Start node) {
		// Under mutual recursion the specification tree is not walked here, because the process
		// definitions are translated together by the dedicated method instead.
		if (!recursion.getMutualRecursion()) {
			node.getPSpecification().apply(this);
		}else {
			translateProcessesDefinitionsMutualRecursion();
		}
		if (recursion.getMutualRecursion()) {
			declareMutualRecConstants();
		}else {
			declareProcessesPrototypes();
		}
		if (parallelismAnalyser.isMultiSync()) {
			List<String> prototypes = new Vector();
			prototypes.addAll(declareMultiSyncControls());
			prototypes.addAll(declareMultiSyncClients(node));
			for (String prototype : prototypes) {
				// Each prototype is prepended on its own, so they end up in reverse list order,
				// ahead of all code translated so far.
				hcCode = (prototype) + hcCode;
			}
			// Added after the loop so this header sits above every multi-synchronization
			// prototype.
			hcCode = HandelC.getInstance().generateComment("Multi-Synchronization Prototypes") + hcCode;
			declareMultiSyncIdLUT();
		}
		if (channels.getInputBuses().isEmpty()) {
			warnings.add(new Warning(Messenger.WARNING_NO_INPUT_BUSES));
		}
		if (channels.getOutputBuses().isEmpty()) {
			warnings.add(new Warning(Messenger.WARNING_NO_OUTPUT_BUSES));
		}
		declareBuses();
		declareConstantsAndFunctions();
		declareChannels();
		if (parallelismAnalyser.isMultiSync()){
			declareAuxiliaryMultiSyncMacros();
			declareMultiSyncDatatypes();
			declareMultiSyncConstants();
			declareActionsOnChannelsConstants();
			declareBranches();
		}
		declareChannelsDatatypes();
		declareDatatypes();
		declareSyncConstants();
		declareClock();
	}
	
	@Override
	public void caseACspAssert(ACspAssert node) {
		//VOID
	}


	@Override
	public void caseACspProcessDefinition(ACspProcessDefinition node) {
		String name = node.getName().toString().trim();
		System.out.println("ProcessesTranslatorVisitor :: caseACspProcessDefinition -> Process " + name);
		setCurrentDefinition(name.toString().trim());	
		if (name.equals(HandelC.MAINP)) {
			PExpression expression = node.getExpression();			
			declareMainFunction(expression);
		}else {			
			// Under mutual recursion nothing is emitted for the process here, since caseStart
			// translates all definitions together.
			if (!recursion.getMutualRecursion()) {
				ACspParameters parameters = (ACspParameters)node.getParameters();
				node.getExpression();
				if (parameters == null) {
					parameters = new ACspParameters();
				}
				hcCode += HandelC.getInstance().generateComment(Messenger.PROCESS + HandelC.SPACE + name);
				hcCode += HandelC.INLINE + HandelC.SPACE;	
				hcCode += HandelC.VOID + HandelC.SPACE + name;
				hcCode += translateFormalArguments(parameters, currentDefinition);
				hcCode += HandelC.BLOCK_BEGIN;
				// Tail-recursive processes become a while loop over copies of their formal
				// arguments. The flag is cleared at the start of each pass, so the loop repeats
				// only when the body sets it back to true.
				if (recursion.getTailRecursiveProcesses().contains(currentDefinition)) {
					hcCode += HandelC.BOOLEAN + HandelC.SPACE;
					hcCode += HandelC.KEEP_LOOPING;
					hcCode += HandelC.END_COMMAND;
					// Declares the argument copies first, then the second call assigns them, so
					// the body reads the copies rather than the formal arguments.
					hcCode += translateFormalArgumentsCopies(parameters, currentDefinition, IS_DECLARATION, IS_NOT_ARGUMENT);
					hcCode += translateFormalArgumentsCopies(parameters, currentDefinition, IS_NOT_DECLARATION, IS_NOT_ARGUMENT);
					hcCode += keepLooping(HandelC.LOGICAL_TRUE);
					hcCode += HandelC.WHILE;
					hcCode += HandelC.PAR_BEGIN + HandelC.KEEP_LOOPING + HandelC.PAR_END;
					hcCode += HandelC.BLOCK_BEGIN;
						hcCode += keepLooping(HandelC.LOGICAL_FALSE);
						hcCode += HandelC.SEQUENCE + HandelC.BLOCK_BEGIN;
								procsInfo.getProcDefinition(name).apply(this);
						hcCode += HandelC.BLOCK_END;
					hcCode += HandelC.BLOCK_END;
				}else {		
					procsInfo.getProcDefinition(name).apply(this);
				}
				hcCode += HandelC.BLOCK_END;
			}
		}
		if (hasLetDefinition) {
			for (PDefinitionList letProcess : definitionInLet) {
				// The flag is cleared before each let process is applied, so it is reset before
				// that translation runs.
				hasLetDefinition = false;
				letProcess.apply(this);
			}
			// Cleared after the loop so the next process definition starts with no pending let
			// definitions.
			hasLetDefinition = false;
			definitionInLet.clear();
		}
	}

	
	@Override
	public void caseACspConstantDefinition(ACspConstantDefinition node) {
		//VOID
	}

	
	@Override
	public void caseACspFunctionDefinition(ACspFunctionDefinition node) {
		//VOID
	}

	
	@Override
	public void caseACspConstantCallExpr(ACspConstantCallExpr node) {
		String name = node.getName().getText();
		node.getCspType().getName();
		if (node.getCspType().toString().equals(CspUtil.getBoolType())) {
			hcCode += node.toString().trim();
		}else if (inputVariables.contains(name)) {			
			//The input variable may have been renamed
			if (inputVarRenaming.containsKey(name)) {
				// Peeks the top of the stack, which is the most recent renaming of this variable.
				name = inputVarRenaming.get(name).peek();
			}			
			hcCode += name;
		}else if (procsInfo.isArgumentOf(name,currentDefinition)) {
			// Tail-recursive and mutually recursive processes read the argument copies, because
			// the loop reassigns those copies on each iteration.
			if (recursion.getTailRecursiveProcesses().contains(currentDefinition) || recursion.getMutualRecursion()) {
				hcCode += copyName(currentDefinition,name,IS_NOT_DECLARATION);
			}else {
				hcCode += name;
			}
		}else if (types.isATypeBranch(name)){
			//Branch
			hcCode += name;
		}else if (types.isTag(name)) {
			String parent = types.getTagParent(name);
			String lookupTableName = HandelC.getInstance().getLookupTableName(parent,name);
			//How many tag parameters the tag has?
			Integer tagSize = new Integer(types.getTagValues(name).size());
			// The argument count is pushed twice, as a remaining count and as a total, together
			// with the argument types. These stack entries are left for later expression handling.
			tagsArgsLeftStack.push(tagSize);
			tagsArgsTotalStack.push(tagSize);
			tagsTypesStack.push(types.getTagTypes(name));
			hcCode += lookupTableName;
			openArrayAccessTypeConstructor();
		}else if (constants.containsConstant(name)){
			//Fixed value
			hcCode += name;
		}
	}

	
	@Override
	public void caseACspIfProcess(ACspIfProcess node) {
		hcCode += HandelC.IF + HandelC.PAR_BEGIN;
		// Expression mode covers only the condition, which is wrapped in a boolean cast.
		setIsExpression(true);
		hcCode += HandelC.PAR_BEGIN + HandelC.BOOLEAN + HandelC.PAR_END + HandelC.PAR_BEGIN;
		node.getCondition().apply(this);
		hcCode += HandelC.PAR_END;
		setIsExpression(false);
		hcCode += HandelC.PAR_END + HandelC.BLOCK_BEGIN + HandelC.SPACE;
		node.getThenProcess().apply(this);
		hcCode += HandelC.BLOCK_END + HandelC.ELSE + HandelC.BLOCK_BEGIN + HandelC.SPACE;
		node.getElseProcess().apply(this);
		hcCode += HandelC.BLOCK_END + HandelC.END_COMMAND;
	}

	
	@Override
	public void caseACspGuardedProcess(ACspGuardedProcess node) {
		hcCode += HandelC.IF + HandelC.PAR_BEGIN;
		setIsExpression(true);
		hcCode += HandelC.PAR_BEGIN + HandelC.BOOLEAN + HandelC.PAR_END;
		node.getGuardExpr().apply(this);
		setIsExpression(false);
		hcCode += HandelC.PAR_END + HandelC.BLOCK_BEGIN + HandelC.SPACE;
		node.getProcess().apply(this);
		hcCode += HandelC.BLOCK_END + HandelC.ELSE + HandelC.BLOCK_BEGIN + HandelC.SPACE;
		// A false guard behaves as STOP.
		hcCode += getStopImpl();
		hcCode += HandelC.BLOCK_END + HandelC.END_COMMAND;
	}

	
	@Override
	public void caseACspPrefixProcess(ACspPrefixProcess node) {
		hcCode += HandelC.SEQUENCE;		
		hcCode += HandelC.BLOCK_BEGIN;		
		
		PEvent event = node.getEvent();
		LinkedList comm = ((ACspEvent)node.getEvent()).getComunication();
		LinkedList proj = ((ACspEvent)node.getEvent()).getProjection();
		PHelp proc = node.getProcess();
		
		// Returns the input variable bound by the event, or null when the event binds none.
		String inputVar = translatePrefix(event, comm, proj, IS_NOT_PRI_ALT);
		hcCode += HandelC.END_COMMAND;		
		proc.apply(this);
		hcCode += HandelC.END_COMMAND;
		hcCode += HandelC.BLOCK_END;
		// The input binding is scoped to the continuation process. Removing it here keeps it from
		// leaking into sibling or later prefixes.
		if (inputVar != null) {
			inputVariables.remove(inputVar);
			removeInputVarRenaming(inputVar);
			removeInputVarType(inputVar);
		}
	}
	
	public void caseACspPrefixProcess_withRenaming(ACspPrefixProcess node) {
		hcCode += HandelC.SEQUENCE;		
		hcCode += HandelC.BLOCK_BEGIN;		
		
		PEvent event = node.getEvent();
		LinkedList comm = ((ACspEvent)node.getEvent()).getComunication();
		LinkedList proj = ((ACspEvent)node.getEvent()).getProjection();
		PHelp proc = node.getProcess();
		
		String channel = ((ACspEvent)event).getChannelName().toString().trim();
		boolean isForcedInterleaving = false;
		for (Object syncChannel : parallelismAnalyser.getForcedInterleavingLUT().keySet()) {
			String channelHC = HandelC.getInstance().getChannel((String) syncChannel); 
			if (channel.equals(channelHC)) {
				isForcedInterleaving = true;
			}
		}		
		String inputVar;
		// The continuation is passed to translatePrefix only when the channel is in the
		// forced-interleaving table and its real sync set has more than one member. In that case
		// no command terminators are added here.
		if (isForcedInterleaving && parallelismAnalyser.getRealSyncLUT().containsKey(HandelC.CHAN_DECL + HandelC.UNDERSCORE + channel) && ((Set) parallelismAnalyser.getRealSyncLUT().get(HandelC.CHAN_DECL + HandelC.UNDERSCORE + channel)).size() > 1) {
			inputVar = translatePrefix(event, comm, proj, proc, IS_NOT_PRI_ALT);						
		}else {
			inputVar = translatePrefix(event, comm, proj, IS_NOT_PRI_ALT);		
			hcCode += HandelC.END_COMMAND;		
			proc.apply(this);
			hcCode += HandelC.END_COMMAND;			
		}
		hcCode += HandelC.BLOCK_END; 
		if (inputVar != null) {
			inputVariables.remove(inputVar);
			removeInputVarRenaming(inputVar);
			removeInputVarType(inputVar);
		}
	}

}
