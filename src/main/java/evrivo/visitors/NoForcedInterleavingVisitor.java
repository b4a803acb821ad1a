package evrivo.visitors;

import evrivo.exception.AmbiguousBusUseException;
import evrivo.exception.BusUseInChannelSetException;
import evrivo.exception.BusUseInExternalChoiceException;
import evrivo.exception.CouldNotInferTypeException;
import evrivo.exception.NumberOfWritersException;
import evrivo.exception.ProjectionBusUseException;
import evrivo.exception.ReaderAndWriterParallelBranchException;
import evrivo.exception.UndefinedBusTypeException;
import evrivo.exception.UnsupportedConstructorException;
import evrivo.exception.UnsupportedEmbeddedFunctionException;
import evrivo.exception.UnusedBusException;
import evrivo.exception.WrongBusTypeException;
import evrivo.messages.HandelC;
import evrivo.messages.Messenger;
import evrivo.util.Branch2ActionSetLUT;
import evrivo.util.BranchActionsOnChannel;
import evrivo.util.CspUtil;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAbstractDefinition;
import lmf.formula.csp.node.ACspAlphabetisedParallelProcess;
import lmf.formula.csp.node.ACspAlphabetisedReplicatedProcess;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspCatSequenceExpr;
import lmf.formula.csp.node.ACspChannelDefinition;
import lmf.formula.csp.node.ACspClosedRange;
import lmf.formula.csp.node.ACspComprehensionSet;
import lmf.formula.csp.node.ACspConstantCallExpr;
import lmf.formula.csp.node.ACspConstantDefinition;
import lmf.formula.csp.node.ACspDatatypeDefinition;
import lmf.formula.csp.node.ACspDotExpr;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspExternalChoiceProcess;
import lmf.formula.csp.node.ACspExternalDefinition;
import lmf.formula.csp.node.ACspExternalReplicatedProcess;
import lmf.formula.csp.node.ACspFunctionCallExpr;
import lmf.formula.csp.node.ACspGuardedProcess;
import lmf.formula.csp.node.ACspHidingProcess;
import lmf.formula.csp.node.ACspInputComunication;
import lmf.formula.csp.node.ACspInterleaveProcess;
import lmf.formula.csp.node.ACspInterleaveReplicatedProcess;
import lmf.formula.csp.node.ACspInternalChoiceProcess;
import lmf.formula.csp.node.ACspInternalReplicatedProcess;
import lmf.formula.csp.node.ACspInterruptProcess;
import lmf.formula.csp.node.ACspLengthExpr;
import lmf.formula.csp.node.ACspLinkedParallelProcess;
import lmf.formula.csp.node.ACspLinkedReplicatedProcess;
import lmf.formula.csp.node.ACspNametypeDefinition;
import lmf.formula.csp.node.ACspOpenRange;
import lmf.formula.csp.node.ACspOutputComunication;
import lmf.formula.csp.node.ACspParameters;
import lmf.formula.csp.node.ACspPrefixProcess;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.ACspProjection;
import lmf.formula.csp.node.ACspRangeCollectionElement;
import lmf.formula.csp.node.ACspRenamingProcess;
import lmf.formula.csp.node.ACspSequenceValue;
import lmf.formula.csp.node.ACspSequentialProcess;
import lmf.formula.csp.node.ACspSequentialReplicatedProcess;
import lmf.formula.csp.node.ACspSet;
import lmf.formula.csp.node.ACspSetType;
import lmf.formula.csp.node.ACspSharingParallelProcess;
import lmf.formula.csp.node.ACspSharingReplicatedProcess;
import lmf.formula.csp.node.ACspSubtypeDefinition;
import lmf.formula.csp.node.ACspTransparentDefinition;
import lmf.formula.csp.node.ACspTupleType;
import lmf.formula.csp.node.ACspTupleValue;
import lmf.formula.csp.node.ACspType;
import lmf.formula.csp.node.ACspUntimedTimeoutProcess;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PArguments;
import lmf.formula.csp.node.PChannelList;
import lmf.formula.csp.node.PElementList;
import lmf.formula.csp.node.PEvent;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.PHelp;
import lmf.formula.csp.node.PProjection;
import lmf.formula.csp.node.PTypeSpecifier;
import lmf.formula.csp.node.Start;
import lmf.formula.csp.type.CspSetType;
import lmf.formula.csp.type.CspType;
import lmf.formula.csp.type.CspUnknownType;

import mathCollection.MathSet;

public class NoForcedInterleavingVisitor extends ExtendedDepthFirstAdapter {

	/** Reference to a DatatypesVisitor in order to be able to check the use of tags */
	private DatatypesVisitor types;
	
	/** Reference to a ProcessesInfoVisitor holding information on the analysed program */
	private ProcessesInfoVisitor procsInfo;
	
	/** Reference to a ParallelismAnalyserVisitor holding information on parallel compositions */
	private ParallelismAnalyserVisitor parallelismAnalyser;
	
	/** Reference to a DirectivesVisitor holding information on sizes and buses */
	private DirectivesVisitor directives;
	
	/** Reference to an AphabetsVisitor holding information on process alphabets */
	private AlphabetsVisitor alphabets;
	
	/** Reference to a ChannelsVisitor used to determine if a channel name corresponds to a channel 
	 * or a bus */
	private ChannelsVisitor channels;

	/** Reference to a ConstantsAndFunctionsVisitor to determine the expressions used in the 
	 * definition of constants/functions */
	private ConstantsAndFunctionsVisitor constants; 
	
	/** Name of the definition being analysed */
	String currentDefinition;

	/** Name of the process being analysed */
	String currentAnalysedProcess;
	
	/** Flag that states whether a communication prefix has been found while analysing the current 
	 * prefix process or not */
	boolean commPrefixFound;
	
	/** Current prefix process being analysed */
	ACspPrefixProcess currentPrefix;
	
	/** Table that maps channels to the number of non-projection elements that are prefixed for each 
	 * channel in the current prefix process. */
	private Hashtable channelNonProjections;
	
	/** Number of non-projection elements that are prefixed for each channel in the current prefix 
	 * process. */
	private int nonProjectionCounter;
	
	/* Variables required to deal with tags */
	private int tagsArgsLeft;
	
	/* Variable used to check whether a process or expression describes a channel set */
	private boolean checkingChannelSet;
	
	private Stack forcedInterleaving;
	
	// processes currently being checked, so that recursive definitions are not traversed again
	private Set<String> checkedProcesses;
	
	/**
	 * The top of the stack holds every channel hidden by enclosing hiding operators that the
	 * hidden process references. The stack is empty outside any such hiding.
	 */
	private Stack<Set<String>> currentHiddenChannels; 
	
	// counts the number of parallel compositions entered within the innermost hiding
	// if the value is > 0, a channel can be hidden
	private int parallelismCounter;
	
	// checks whether the current expression represents the operands of an external choice or not
	private boolean checkingExternalChoice;
	
	// auxiliary flag to know when the channel types are being checked
	private boolean checkingChannelType;
	
	private boolean checkingDatatype;
	
	private boolean checkingSet;
	
	public NoForcedInterleavingVisitor(DatatypesVisitor types,
									   ChannelsVisitor channels, 
		                               ProcessesInfoVisitor procsInfo, 
		                               ParallelismAnalyserVisitor parallelismAnalyser, 
		                               DirectivesVisitor directives, 
		                               ConstantsAndFunctionsVisitor constants) {
		this.types = types;
		this.procsInfo = procsInfo;
		this.parallelismAnalyser = parallelismAnalyser;
		this.directives = directives;
		// This visitor owns its own alphabets visitor. setCurrentAnalysedProcess keeps that
		// visitor's current process in step with this one.
		this.alphabets = new AlphabetsVisitor(this.procsInfo, this.directives, constants);
		this.channels = channels;
		this.constants = constants;
		commPrefixFound = false;
		channelNonProjections = new Hashtable();
		tagsArgsLeft = 0;
		checkingChannelSet = false;
		checkedProcesses = new HashSet<String>();
		currentHiddenChannels = new Stack<Set<String>>();
		parallelismCounter = 0;
		checkingExternalChoice = false;
		checkingChannelType = false;
		checkingDatatype = false;
		checkingSet = false;
	}
	
	private void setCurrentDefinition(String name) {
		currentDefinition = name;
	}

	private void setCurrentAnalysedProcess(String name) {
		currentAnalysedProcess = name;
		setAlphabetsAnalysedProcess(name);
	}

	private void setAlphabetsAnalysedProcess(String name) {
		alphabets.setCurrentAnalysedProcess(name);
	}


	/**
	 * {@inheritDoc}
	 */
	 public void caseStart(Start node) {
		 // The specification is traversed first. The parallel and bus checks then work on the
		 // whole-program tables held by the other visitors.
		 node.getPSpecification().apply(this);
		 
		 // Parallel composition analysis must have already taken place
		 checkParallelCompositionRestrictions();

		 checkBuses();
	 }
	 
	/** Method that verifies that no parallel branch both reads and writes a channel, and that
	 * every real synchronisation has exactly one writer. */
	private void checkParallelCompositionRestrictions () {
		// First pass: every branch that both reads and writes the same channel in a parallel
		// composition is rejected.
		BranchActionsOnChannel branches2Actions = parallelismAnalyser.getBranchActionsOnChannel();
		Enumeration channels = branches2Actions.keys();
		while(channels.hasMoreElements()){
			String channel = (String) channels.nextElement();
			Branch2ActionSetLUT branch2Actions = branches2Actions.get(channel);
			Enumeration branches = branch2Actions.keys();
			boolean foundProblem = false;
			while (branches.hasMoreElements() && !foundProblem){
				Integer branch = (Integer) branches.nextElement();
				Set<String> actions = branch2Actions.get(branch);
				if (actions.contains(HandelC.A_READ) && actions.contains(HandelC.A_WRITE))
					throw new ReaderAndWriterParallelBranchException(
							HandelC.getInstance().getChannel(channel),this.currentDefinition);
			}
		}
		
		// OK, we have only read and written channels. 
		// Let's now check on a channel-by-channel basis that every synchronisation
		// has one, and only one, writer branch
		Hashtable<String,Set<Set<Integer>>> realSync = parallelismAnalyser.getRealSyncLUT();
		Enumeration<String> rsChannels = realSync.keys();
		while (rsChannels.hasMoreElements()){
			String channel = rsChannels.nextElement();
			Set<Set<Integer>> syncs = realSync.get(channel);
			Iterator<Set<Integer>> i = syncs.iterator();
			while (i.hasNext()){
				Set<Integer> syncBranches = i.next();
				int readers = 0;
				int writers = 0;
				Iterator<Integer> i2 = syncBranches.iterator();
				while (i2.hasNext()){
					Integer branch = i2.next();
					Set<String> actions = parallelismAnalyser.getBranchActionOnChannel(channel, branch);
					// A branch with both actions would count only as a reader. The first pass
					// rejects such branches for each channel in the branch-actions table.
					if (actions.contains(HandelC.A_READ))
						readers++;
					else if (actions.contains(HandelC.A_WRITE))
						writers++;
				}
				// Each real synchronisation set needs exactly one writer. For example, branches
				// {1,2,3} with writers 1 and 3 give MULTIPLE, and three readers give NONE.
				if (writers < 1)
					throw new NumberOfWritersException(HandelC.getInstance().getChannel(channel), 
							NumberOfWritersException.NONE,currentDefinition);
				else if (writers > 1)
					throw new NumberOfWritersException(HandelC.getInstance().getChannel(channel), 
							NumberOfWritersException.MULTIPLE,currentDefinition);
					
			}
		}
	}
	 
	/** Method that throws an exception in case multi-synchronised events are found */
	private void checkMultiSync () throws UnsupportedConstructorException {
		if (parallelismAnalyser.isMultiSync()){
			Set<String> ms =  parallelismAnalyser.getMultiSyncChannels();
			throw new UnsupportedConstructorException(Messenger.MULTI_SYNCHRONISATION + ms
					                                  ,currentDefinition);
		}

	}

	/** Method that throws an exception in case someone decided to use a bus as a plain channel */
	private void checkBuses() {
		// Buses are to be used as channels (ProjectionBuses are not supported)
		// Is there any bus index used in a projection?
		if (channels.getProjectionBuses().size() > 0){
			// Any bus indexed through a projection is rejected.
			throw new ProjectionBusUseException (channels.getProjectionBuses().toString());
		}
		// Buses should either be used as input or output buses within the scope of the spec, but not
		// both at the same time
		MathSet intersection = channels.getInputBuses().intersection(channels.getOutputBuses());
		// A bus must be used only as an input or only as an output across the whole specification.
		if (!intersection.isEmpty()){
			throw new AmbiguousBusUseException (intersection.toString());
		}
		// Buses used should be the ones declared in the directives
		MathSet busesUsed = channels.getBuses();
		MathSet busesDeclared = directives.getBuses();
		// The symmetric difference catches both directions: buses declared but never used and
		// buses used but not declared.
		MathSet difference = busesDeclared.symmetricDifference(busesUsed);
		if (!difference.isEmpty()){
			throw new UnusedBusException (difference.toString());
		}
		// Buses should be of the proper type
		MathSet buses = channels.getBuses();
		Iterator i = buses.iterator();
		while (i.hasNext()){
			String bus = (String) i.next();
			if (!channels.containsChannelType(bus)) throw new UndefinedBusTypeException(bus);
			List types = channels.getChannelType(bus);
			// A bus needs a declared channel type with exactly one type entry.
			if (types.size() != 1) throw new WrongBusTypeException (bus);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	 
    public void caseACspSubtypeDefinition(ACspSubtypeDefinition node) {
    	throw new UnsupportedConstructorException(Messenger.SUBTYPE, node.getName().toString());
    }
    
    public void caseACspNametypeDefinition(ACspNametypeDefinition node)
    {
    	throw new UnsupportedConstructorException(Messenger.NAMETYPE, node.getName().toString());
    }

    public void caseACspExternalDefinition(ACspExternalDefinition node)
    {
    	throw new UnsupportedConstructorException(Messenger.EXTERNAL, node.getNameList().toString());
    }

    public void caseACspTransparentDefinition(ACspTransparentDefinition node)
    {
    	throw new UnsupportedConstructorException(Messenger.TRANSPARENT, node.getNameList().toString());
    }
    
    public void caseACspProcessCallExpr(ACspProcessCallExpr node) {
    	// A call reached while the external-choice flag is still set means an operand does not
    	// start with a prefix.
    	if (checkingExternalChoice){
    		// no prefix process found, it is another call to another process
    		throw new UnsupportedConstructorException
    			(Messenger.EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES, currentDefinition);
    	}

    	PArguments arguments = node.getArguments();
    	if(arguments != null){
    		arguments.apply(this);
    	}
     	
    	String pname = node.getName().toString().trim();
    	// SKIP and STOP have no definitions to look up.
    	if (!pname.equals(CspUtil.getSkip()) && !pname.equals(CspUtil.getStop())){
    		// Recursion guard: a process already on the current call path is not traversed again.
    		// The name is removed afterwards, so other call sites still check it in their own
    		// context.
    		if (!checkedProcesses.contains(pname)){
    			checkedProcesses.add(pname);
    			PExpression proc = procsInfo.getProcDefinition(pname);
    			String previousAnalysedProcess = this.currentAnalysedProcess;
    			this.setCurrentAnalysedProcess(pname);
    			proc.apply(this);
    			// The caller's process name is restored, so messages and the alphabets visitor
    			// refer to it again after the callee has been traversed.
    			this.setCurrentAnalysedProcess(previousAnalysedProcess);
    			checkedProcesses.remove(pname);
    		} 
    	} 
    	
    }
    
    public void caseACspProcessDefinition(ACspProcessDefinition definition){
    	// Name of the process that is being analysed
        String name = definition.getName().toString().trim();
        // currentDefinition names the definition reported in errors, while the analysed process
        // follows process calls.
        setCurrentDefinition(name);
        setCurrentAnalysedProcess(name);
        // Process parameters
        ACspParameters parameters = (ACspParameters) definition.getParameters();
        // Process expression
        PExpression expression = definition.getExpression();
        // Parameters are optional; if none were specified, use an empty list
        if (parameters == null) parameters = new ACspParameters();
        expression.apply(this);
    }
    
    public void caseACspConstantCallExpr(ACspConstantCallExpr node) {
    	String name = node.getName().getText().trim();
    	
    	// A constant is expanded only inside a channel set, so channels named in its definition
    	// get the same channel-set checks.
    	if (checkingChannelSet)
    		// verify the expression of the constant
    		constants.getConstantsDefinitions(name).apply(this); 
    	
    }

    public void caseACspFunctionCallExpr(ACspFunctionCallExpr node) {
    	String fname = node.getName().getText().trim();
    	
    	// In a channel set, only embedded functions are accepted, and their arguments are visited
    	// for channels.
    	if (checkingChannelSet){
    		if (!HandelC.getInstance().isEmbeddedFunction(fname)){
				// a user function is being used in a plain channel synchronisation set
				throw new UnsupportedConstructorException
					(Messenger.SYNCHRONISATION_CHANNEL_SET_FUNCTION,currentDefinition);
    		} else {
    			// it's still possible that there is a channel used as a parameter
    			node.getArguments().apply(this);
    		}
    	}
    	
    	// Outside that case, the name must be a user constant or an embedded function. Its
    	// arguments are always visited.
    	if (!constants.containsConstant(fname) &&
			!HandelC.getInstance().isEmbeddedFunction(fname)){
			// neither an embedded function nor a user-defined constant
			throw new UnsupportedEmbeddedFunctionException(fname);
    	} else {
    		// it's still possible that there is a channel being used as a parameter
			node.getArguments().apply(this);
    	}
    }
    
    public void caseACspChannelDefinition(ACspChannelDefinition node){
		PChannelList channels = node.getChannelList();
		PTypeSpecifier type = node.getTypeSpecifier();
		
		// The text of the whole channel list serves as the definition name in messages.
		this.setCurrentDefinition(channels.toString());

		// Are there any Sets in the channel type?
		if (type != null){
			// This flag lets ranges and one extra level of set nesting through while the channel
			// type is checked.
			checkingChannelType = true;
			type.apply(this);
			checkingChannelType = false;
		}

    }
    
    public void caseACspConstantDefinition(ACspConstantDefinition node){
    	this.setCurrentDefinition(node.getName().toString().trim());
    	// verify the expression of the constant
    	node.getExpression().apply(this);
    }
    
    public void caseACspDatatypeDefinition(ACspDatatypeDefinition node) {
    	this.setCurrentDefinition(node.getName().toString().trim());
		// Are there any Sets in the datatype branches?
		checkingDatatype = true;
		node.getBranchList().apply(this);
		checkingDatatype = false;
    }
    
    public void caseACspAbstractDefinition(ACspAbstractDefinition definition){
    	// Name of the process that is being analysed
        String name = definition.getName().toString().trim();
        setCurrentDefinition(name);
        setCurrentAnalysedProcess(name);
        
        // Process parameters
        ACspParameters parameters = (ACspParameters) definition.getParameters();
        // Process expression
        PExpression expression = definition.getExpression();
        // Parameters are optional; if none were specified, use an empty list
        if (parameters == null) parameters = new ACspParameters();
        expression.apply(this);
    }

    public void caseACspEvent(ACspEvent node){
		String name = node.getChannelName().toString().trim();
		LinkedList projections = node.getProjection();
		LinkedList comm = node.getComunication(); 

		// A bus is rejected in any channel set, whether a hiding set or a synchronisation set.
		if (checkingChannelSet && channels.getBuses().contains(name)){
			// a bus is being used in a channel set
			throw new BusUseInChannelSetException(name,currentDefinition);
		}
		
		// Checking channel indexes
		Iterator iter = projections.iterator();
		while(iter.hasNext()){
			PProjection element = (PProjection) iter.next();
			element.apply(this);
		}

		// Checking input or output "communications"
		ListIterator iterator = comm.listIterator(0);
		while(iterator.hasNext()){
			Object next = iterator.next();
			if (next instanceof ACspInputComunication){
				((ACspInputComunication)next).apply(this);
			} else if (next instanceof ACspOutputComunication){
				((ACspOutputComunication)next).apply(this);
			} else if (next instanceof ACspProjection){
				((ACspProjection)next).apply(this);
			}
		}

    }

    public void caseACspPrefixProcess(ACspPrefixProcess node){
    	currentPrefix = node;
    	String channelName = 
    		((ACspEvent)currentPrefix.getEvent()).getChannelName().toString().trim();
    	
    	// Within one event, only the first input or output is counted and has its parameter
    	// visited. The input and output cases skip later ones while commPrefixFound is true.
    	nonProjectionCounter = 0;
		PEvent event = node.getEvent();
		event.apply(this); 

		// The flag is cleared after the event, so the next prefix counts its own first input or
		// output.
		this.commPrefixFound = false;
		if (channelNonProjections.containsKey(channelName)){
			int counter = 
				((Integer)channelNonProjections.
						  get(channelName)).intValue();
		} else {
			// The count is stored only the first time a channel is seen. Later prefixes on the
			// same channel leave it unchanged.
			channelNonProjections.put(channelName,new Integer(nonProjectionCounter)); 
		}
		
		if (!currentHiddenChannels.isEmpty()){
			Set<String> hiddenChannels = currentHiddenChannels.peek();
			// A prefix on a hidden channel is accepted only inside a parallel composition that
			// lies within the hiding. Otherwise, nothing could synchronise on that channel.
			if (parallelismCounter <= 0 && hiddenChannels.contains(channelName)){
				// a channel is being used in a prefix that is also being hidden
				// only supported when there is a parallel composition within
				// the hiding expression
				throw new UnsupportedConstructorException(
						Messenger.HIDING_CHANNEL_WITH_NO_PARALLEL_COMPOSITION_1 + channelName +
						Messenger.HIDING_CHANNEL_WITH_NO_PARALLEL_COMPOSITION_2,currentDefinition);
			}
		}
		
		// Once a prefix has been reached, the external-choice requirement is met, so the
		// continuation may use any construct.
		checkingExternalChoice = false;
		PHelp proc = node.getProcess();
		proc.apply(this);

    }

    public void caseACspInputComunication(ACspInputComunication node){
    	if (checkingChannelSet)
			// an input is being used in a plain channel synchronisation set
			throw new UnsupportedConstructorException
				(Messenger.SYNCHRONISATION_CHANNEL_SET_INPUT,currentDefinition);
    	
		if (!commPrefixFound){
			nonProjectionCounter++;  // just added a non-projection
			this.commPrefixFound = true;
			node.getParam().apply(this);
			
		}
    }

    public void caseACspOutputComunication(ACspOutputComunication node){
    	if (checkingChannelSet)
			// an output is being used in a plain channel synchronisation set
			throw new UnsupportedConstructorException
				(Messenger.SYNCHRONISATION_CHANNEL_SET_OUTPUT,currentDefinition);
    	
		if (!commPrefixFound){  
			nonProjectionCounter++;  // just added a non-projection
			this.commPrefixFound = true;
			node.getExpression().apply(this);
		}

    }

    public void caseACspProjection(ACspProjection node){
    	if (checkingChannelSet)
			// a projection is being used in a plain channel synchronisation set
			throw new UnsupportedConstructorException
				(Messenger.SYNCHRONISATION_CHANNEL_SET_PROJECTION,currentDefinition);
    	
    	// The counter never goes below zero. Projections beyond the tag's arguments leave it at
    	// zero.
    	if (this.tagsArgsLeft > 0) this.tagsArgsLeft--; // we are projecting an argument
    	node.getCallExpr().apply(this);
    }

    public void caseACspDotExpr(ACspDotExpr node){
    	// If the call expression is a tag, the number of values associated to
		// the tag is added to the arguments still to be projected; any other
		// constant call is checked as usual.
		if (node.getCallExpr() instanceof ACspConstantCallExpr)
		{
			ACspConstantCallExpr consCall = (ACspConstantCallExpr)(node.getCallExpr());
			String name = consCall.getName().toString().trim();
			// A tag adds the number of its values to tagsArgsLeft. Each following projection
			// consumes one of them in caseACspProjection.
			if (types.isTag(name))
			{
				this.tagsArgsLeft = this.tagsArgsLeft + types.getTagValues(name).size();
			} else consCall.apply(this);
		}

		
    	List projections = node.getProjection();
		//Verifying projections
		Iterator iter = projections.iterator();
		while(iter.hasNext()){
			PProjection element = (PProjection) iter.next();
			element.apply(this);
		}
		
    }

    //---- Parallel compositions
    public void caseACspSharingParallelProcess(ACspSharingParallelProcess node){
    	checkConcurrency(node);
    }

    public void caseACspAlphabetisedParallelProcess(ACspAlphabetisedParallelProcess node){
    	checkConcurrency(node);
    }

    public void caseACspInterleaveProcess(ACspInterleaveProcess node){
    	checkConcurrency(node);
    }

    public void caseACspHidingProcess(ACspHidingProcess node){
		if (checkingExternalChoice){
    		// no prefix process found, it is another call to another process
    		throw new UnsupportedConstructorException
    			(Messenger.EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES,currentDefinition);
    	}
		
		// Hidden-event expressions are checked in channel-set mode, so buses, inputs, outputs,
		// projections and user functions in them throw.
		this.checkingChannelSet = true;
		Node hiddenChanExp = node.getHidenEvents();
		System.out.println("RestrictionsVisitor :: caseACspHidingProcess -> Verifying "
							+hiddenChanExp);
		hiddenChanExp.apply(this);
		this.checkingChannelSet = false;
		System.out.println("RestrictionsVisitor :: caseACspHidingProcess -> Getting used, hidden channels in process "
				+hiddenChanExp);
		
		Node process = node.getProcess();
		process.apply(alphabets);
		Set processReferencedChannels = alphabets.getReferencedChannels();

		Set processWrittenChannels = alphabets.getWrittenChannels();

		Set processReadChannels = alphabets.getReadChannels();

		Set processHiddenChannels = alphabets.getHiddenChannels();

		Set processVisibleChannels = alphabets.getVisibleChannels();
		
 		// The alphabets visitor is reset before analyseChannelSet, so the hidden-set analysis
 		// starts from empty channel sets.
 		alphabets.resetChannels();
		
 		
		Set<String> hiddenChannels = alphabets.analyseChannelSet(hiddenChanExp);
		
		// Only hidden channels that the process actually references are kept. If none remain, the
		// process is traversed without pushing a new hidden level.
		hiddenChannels.retainAll(processReferencedChannels);
		if (hiddenChannels.isEmpty()){
			// nothing should be hidden at first sight; anyway, we will still
			// need to pass any hidden channels visible in a lower level to a parallel composition
			process.apply(this);
		} else {
			if (!currentHiddenChannels.isEmpty()){
				// Merging the enclosing level makes the top of the stack the union of all hidden
				// channels in scope.
				hiddenChannels.addAll(currentHiddenChannels.peek());
			}
			// Only parallel compositions inside this hiding are counted for its channels.
			int enclosingParallelism = parallelismCounter;
			parallelismCounter = 0;
			currentHiddenChannels.push(hiddenChannels);
			process.apply(this);
			currentHiddenChannels.pop();
			parallelismCounter = enclosingParallelism;
		}
    }

    /**
     * Checks one binary parallel composition or interleaving. It infers the sync set and branches,
     * checks the channel-set expressions, compares the branch alphabets against the hiding rules,
     * and then traverses both branches with this visitor.
     */
    private void checkConcurrency(Node node){
    	if (checkingExternalChoice){
    		// no prefix process found, it is another call to another process
    		throw new UnsupportedConstructorException
    			(Messenger.EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES,currentDefinition);
    	}
	
		Set<String> syncSet = null;
		Node left = null;
		Node right = null;
		
		// first some inference
		if (node instanceof ACspSharingParallelProcess) {
    		syncSet =  parallelismAnalyser.getSyncSet((ACspSharingParallelProcess)node);
    		left = ((ACspSharingParallelProcess)node).getLeftProcess();
    		right = ((ACspSharingParallelProcess)node).getRightProcess();
		}
		else if (node instanceof ACspAlphabetisedParallelProcess) {
			syncSet =  parallelismAnalyser.getSyncSet((ACspAlphabetisedParallelProcess)node);
			left = ((ACspAlphabetisedParallelProcess)node).getLeftProcess();
    		right = ((ACspAlphabetisedParallelProcess)node).getRightProcess();
		} 
		else if (node instanceof ACspInterleaveProcess) {
    		syncSet =  parallelismAnalyser.getSyncSet((ACspInterleaveProcess)node);
    		left = ((ACspInterleaveProcess)node).getLeftProcess();
    		right = ((ACspInterleaveProcess)node).getRightProcess();
		} else
    		throw new UnsupportedConstructorException
    			(Messenger.UNKNOWN_PARALLEL_COMPOSITION,currentDefinition);

		// second verifying the expressions inside the parallel composition, if any
		this.checkingChannelSet = true;
		if (node instanceof ACspSharingParallelProcess) {
    		PExpression leftExp = ((ACspSharingParallelProcess)node).getExpression();
    		leftExp.apply(this);
		}
		else if (node instanceof ACspAlphabetisedParallelProcess) {
			PExpression leftExp = ((ACspAlphabetisedParallelProcess)node).getLeftExpr();
			leftExp.apply(this);
			PExpression rightExp = ((ACspAlphabetisedParallelProcess)node).getRightExpr();
			rightExp.apply(this);
		}
		this.checkingChannelSet = false;
		
		// now we can proceed with the checking process per se
		alphabets.resetChannels();
		left.apply(alphabets);
		Set leftReferencedChannels = alphabets.getReferencedChannels();
 
		Set leftHiddenChannels = alphabets.getHiddenChannels();
		
		Set leftVisibleChannels = alphabets.getVisibleChannels();
		
		Set leftWrittenChannels = alphabets.getWrittenChannels();
		
		Set leftReadChannels = alphabets.getReadChannels();
		
 		alphabets.resetChannels();

		right.apply(alphabets);
		Set rightReferencedChannels = alphabets.getReferencedChannels();
 
		Set rightHiddenChannels = alphabets.getHiddenChannels();
		
		Set rightVisibleChannels = alphabets.getVisibleChannels();
		
		Set rightWrittenChannels = alphabets.getWrittenChannels();

		Set rightReadChannels = alphabets.getReadChannels();
		
 		alphabets.resetChannels();

		// 1. a channel hidden in one branch cannot be synchronised with the other branch
		//    if that branch references it
 		leftHiddenChannels.retainAll(syncSet);
 		leftHiddenChannels.retainAll(rightReferencedChannels);
		if (!leftHiddenChannels.isEmpty()){
			// a hidden channel is used to communicate with the other branch
			throw new UnsupportedConstructorException
				(Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_1 + leftHiddenChannels +
				 Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_2 + syncSet + 
				 Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_3,currentDefinition);
		}
 		rightHiddenChannels.retainAll(syncSet);
 		rightHiddenChannels.retainAll(leftReferencedChannels);
		if (!rightHiddenChannels.isEmpty()){
			// a hidden channel is used to communicate with the other branch
			throw new UnsupportedConstructorException
				(Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_1 + rightHiddenChannels +
				 Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_2 + syncSet + 
				 Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_3,currentDefinition);
		}
		// 2. keep only the visible synchronised channels written on one branch and read on the other
 		leftWrittenChannels.retainAll(leftVisibleChannels);
 		leftWrittenChannels.retainAll(syncSet);
 		leftWrittenChannels.retainAll(rightVisibleChannels);
 		leftWrittenChannels.retainAll(rightReadChannels);
 		rightWrittenChannels.retainAll(rightVisibleChannels);
 		rightWrittenChannels.retainAll(syncSet);
 		rightWrittenChannels.retainAll(leftVisibleChannels);
 		rightWrittenChannels.retainAll(leftReadChannels);
 		
 		// count only those hidden channels referenced by this composition
 		Set<String> hiddenChannels = new HashSet<String>();
 		if (!currentHiddenChannels.isEmpty())
 			hiddenChannels.addAll(currentHiddenChannels.peek());
 		// This union changes leftReferencedChannels, so it has to stay after rule 1, which still
 		// needs the left branch's own references.
 		leftReferencedChannels.addAll(rightReferencedChannels);
 		hiddenChannels.retainAll(leftReferencedChannels);
 		
 		// 3. no channel can be hidden if no process is writing on it
 		leftWrittenChannels.addAll(rightWrittenChannels);
 		// Every hidden channel that this composition references must be written by one branch and
 		// read by the other. For example, hidden {a,b} with only a communicated makes the error
 		// list b.
 		if (!leftWrittenChannels.containsAll(hiddenChannels)){
 			hiddenChannels.removeAll(leftWrittenChannels);
 			throw new UnsupportedConstructorException
 				(Messenger.HIDING_CHANNEL_WITH_NO_COMMUNICATION_1 + hiddenChannels +
 				 Messenger.HIDING_CHANNEL_WITH_NO_COMMUNICATION_2,currentDefinition);
			
 		}

 		// The enclosing hidden channels have just been validated at this level, so they are taken
 		// off the stack while the branches are traversed. Prefixes inside the branches then see
 		// only channels hidden further in, or the outer levels below this one.
 		if (!currentHiddenChannels.isEmpty()){
 			// do not count hidden channels at this level 
 			// those are treated later on, in case they are used within the same level
 			Set<String> oldHiddenChannels = currentHiddenChannels.pop();
 			analyseBothBranches(left,right);
 			// Pushing the set back keeps the stack balanced for the pop done by the enclosing
 			// hiding case after its process has been traversed.
 			currentHiddenChannels.push(oldHiddenChannels);
 		} else {
 			analyseBothBranches(left,right);
 		}
    }
    
    /**
     * While this counter is positive, a prefix may use a channel that is on the hidden stack. The
     * counter is restored even though the branches are traversed in the middle.
     */
    private void analyseBothBranches(Node left, Node right){
    	parallelismCounter++;
 		left.apply(this);
 		right.apply(this);
 		parallelismCounter--;
    }

    public void caseACspExternalChoiceProcess(ACspExternalChoiceProcess node){
		// Rule #1: No repeated input variable is allowed in any of the initial events
		// Rule #2: No multi-synchronised channel is used as an output in the initial events
		// Rule #3: No bus is used in the initial events
		
		InitialsExtractorVisitor initialsExtractor = new InitialsExtractorVisitor();
		node.apply(initialsExtractor);
		List keys = initialsExtractor.keyList();
		Vector inputVars = new Vector();
		Vector commProc = new Vector();

		int i = 0;
		while(i < keys.size()){
			PEvent event = (PEvent) keys.get(i);
			String channelName = ((ACspEvent)event).getChannelName().toString().trim();
			if (channels.getBuses().contains(channelName)){
				// cannot use a bus in an external choice as an input or an output
				throw new BusUseInExternalChoiceException(channelName,currentDefinition);
			}

			LinkedList comm = initialsExtractor.getCommunication(event);
			ListIterator iterator = comm.listIterator(0);
			Object next = null;
			
			while(iterator.hasNext()){
				next = iterator.next();
				if (next instanceof ACspInputComunication){
					// Checking that each input variable is not used by more than one prefix
					// Otherwise, passing the communications between processes would be difficult 
					// to handle.
					String var = ((ACspInputComunication)next).getParam().toString();
					// Input variables are compared by their text across all initial events of this
					// choice, so the same name on two branches is rejected.
					if (inputVars.contains(var)){
						throw new UnsupportedConstructorException(
								Messenger.INPUT_PREFIX_SAME_VAR_NAME + var, currentDefinition);
					}
					inputVars.add(var);
				} else if (next instanceof ACspOutputComunication){
					// Checking that a multi-synchronised channel is not used as an output in an
					// external choice.
					if (parallelismAnalyser.isMultiSyncChannel(channelName)){
						throw new UnsupportedConstructorException(
								Messenger.EXTERNAL_CHOICE_WITH_OUTPUT_ON_MULTISYNC + channelName, 
								currentDefinition);

					}
				}
			}
			
			i++;
		}

		// Each operand must start with a prefix. caseACspPrefixProcess clears this flag, so any
		// call, parallel, hiding, sequential or internal-choice node reached first throws. Guarded
		// processes and nested external choices pass through without clearing it.
		checkingExternalChoice = true;
		node.getLeftProcess().apply(this);
 		
 		// The flag is set again because a prefix in the left operand clears it. Without this, the
 		// right operand would not be checked for starting with a prefix.
 		checkingExternalChoice = true;
		node.getRightProcess().apply(this);
    }
    
    public void caseACspGuardedProcess(ACspGuardedProcess node){
    	node.getProcess().apply(this);
    }

    public void caseACspRenamingProcess(ACspRenamingProcess node){
    	throw new UnsupportedConstructorException(Messenger.RENAMING, currentDefinition);
    }
    
    public void caseACspRangeCollectionElement(ACspRangeCollectionElement node){
    	// Ranges are allowed only inside a channel type or datatype branch. The flags for those
    	// contexts are set around their traversal.
    	if (!this.checkingChannelType && !this.checkingDatatype)
    		throw new UnsupportedConstructorException(Messenger.RANGE, currentDefinition);
    }
    
    public void caseACspLinkedParallelProcess(ACspLinkedParallelProcess node){
    	throw new UnsupportedConstructorException(Messenger.LINKED_PARALLEL, currentDefinition);
    }
    
    public void caseACspInterruptProcess(ACspInterruptProcess node){
    	throw new UnsupportedConstructorException(Messenger.INTERRUPT, currentDefinition);
    }
    
    public void caseACspInternalChoiceProcess(ACspInternalChoiceProcess node){
    	if (checkingExternalChoice){
    		// no prefix process found, it is another call to another process
    		throw new UnsupportedConstructorException
    			(Messenger.EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES,currentDefinition);
    	}
    	node.getLeftProcess().apply(this);
    	node.getRightProcess().apply(this);
    }
    
    public void caseACspUntimedTimeoutProcess(ACspUntimedTimeoutProcess node){
    	throw new UnsupportedConstructorException(Messenger.UNTIMED_TIMEOUT, currentDefinition);
    }
    
    public void caseACspSequentialProcess(ACspSequentialProcess node){
    	if (checkingExternalChoice){
    		// no prefix process found, it is another call to another process
    		throw new UnsupportedConstructorException
    			(Messenger.EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES,currentDefinition);
    	}
    	node.getLeftProcess().apply(this);
    	node.getRightProcess().apply(this);
    }
    
    public void caseACspSequentialReplicatedProcess(ACspSequentialReplicatedProcess node){
    	throw new UnsupportedConstructorException
			(Messenger.REPLICATED_SEQUENTIAL_COMPOSITION, currentDefinition);
    }
    
    public void caseACspExternalReplicatedProcess(ACspExternalReplicatedProcess node){
    	throw new UnsupportedConstructorException
			(Messenger.REPLICATED_EXTERNAL_CHOICE, currentDefinition);
    }

    public void caseACspInternalReplicatedProcess(ACspInternalReplicatedProcess node){
    	throw new UnsupportedConstructorException
			(Messenger.REPLICATED_INTERNAL_CHOICE, currentDefinition);
    }
   
    public void caseACspInterleaveReplicatedProcess(ACspInterleaveReplicatedProcess node){
    	throw new UnsupportedConstructorException
			(Messenger.REPLICATED_INTERLEAVE, currentDefinition);
    }
   
    public void caseACspSharingReplicatedProcess(ACspSharingReplicatedProcess node){
    	throw new UnsupportedConstructorException
			(Messenger.REPLICATED_SHARING, currentDefinition);
    }
    
    public void caseACspAlphabetisedReplicatedProcess(ACspAlphabetisedReplicatedProcess node){
    	throw new UnsupportedConstructorException
			(Messenger.REPLICATED_ALPHABETISED_PARALLEL, currentDefinition);
    }
    
    public void caseACspLinkedReplicatedProcess(ACspLinkedReplicatedProcess node){
    	throw new UnsupportedConstructorException
			(Messenger.REPLICATED_LINKED_PARALLEL, currentDefinition);
    }
 
    public void caseACspTupleValue(ACspTupleValue node){
    	throw new UnsupportedConstructorException(Messenger.TUPLE_VALUE,currentDefinition);
    }

    public void caseACspTupleType(ACspTupleType node){
    	throw new UnsupportedConstructorException(Messenger.TUPLE_TYPE,currentDefinition);
    }

 
    public void caseACspComprehensionSet(ACspComprehensionSet node){
    	throw new UnsupportedConstructorException(Messenger.SET_COMPREHENSION,currentDefinition);
    }
 
    public void caseACspClosedRange(ACspClosedRange node){
    	throw new UnsupportedConstructorException(Messenger.CLOSED_RANGE,currentDefinition);
    }
 
    public void caseACspOpenRange(ACspOpenRange node){
    	throw new UnsupportedConstructorException(Messenger.OPEN_RANGE,currentDefinition);
    }

    public void caseACspSetType(ACspSetType node){
		// Infers the maximal type. If it happens to be a set of sets, then it is not supported
		// translation-wise 
		MaximalTypesInferenceVisitor inference = new MaximalTypesInferenceVisitor();
		node.getSet().apply(inference);
		CspType type = inference.getType();
		// An element type that cannot be inferred, at any level examined, is reported as a
		// type-inference error rather than accepted.
		if (type instanceof CspUnknownType){
			throw new CouldNotInferTypeException(node.toString(), currentDefinition.toString());
		} else if (type instanceof CspSetType) {
			CspType elementsType = ((CspSetType)type).getElemType();
			if (elementsType instanceof CspUnknownType){
				throw new CouldNotInferTypeException(node.toString(), currentDefinition.toString());
			} else if (elementsType instanceof CspSetType){
				// a set is being used inside the definition of a channel or datatype
				if (checkingChannelType){
					// in a channel type only sets of sets of sets are rejected
					elementsType = ((CspSetType)elementsType).getElemType();
					if (elementsType instanceof CspUnknownType){
						throw new CouldNotInferTypeException(node.toString(), currentDefinition.toString());
					} else if (elementsType instanceof CspSetType){
						throw new UnsupportedConstructorException(
								Messenger.TYPE_SETS_OF_SETS_CHANNELS,
								currentDefinition);
					}
				} else if (this.checkingDatatype){
					throw new UnsupportedConstructorException(
							Messenger.TYPE_SETS_OF_SETS_DATATYPES,
							currentDefinition);
				}
			} else {
				node.getSet().apply(this);
			}
		}
		MaximalTypesInferenceVisitor.applyToMaximalType(this, node);
    }
 
    public void caseACspSet(ACspSet node){
    	// Any set literal found while the elements of another set are being visited is a set of
    	// sets and is rejected.
    	if (this.checkingSet){
    		throw new UnsupportedConstructorException(
    				Messenger.EXPRESSION_SETS_OF_SETS, currentDefinition);
    	} else {
    		this.checkingSet = true;
        	PElementList elements = node.getElementList();
            if(elements != null){
                elements.apply(this);
            }
            this.checkingSet = false;
    	}
    }
    
    
    public void caseACspType(ACspType node){
    	String typeName = node.getName().getText();
    	checkType(typeName);
    }
    
    private void checkType(String typeName) {
		// A set-type name is first mapped to its base type. The result must be Bool, Int, a
		// datatype or a user constant.
		if (HandelC.getInstance().isSetType(typeName)) 
			typeName = HandelC.getInstance().getSetType(typeName);
		if (!typeName.equals(CspUtil.getBoolType()) && !typeName.equals(CspUtil.getIntType()) &&
			!types.isDatatype(typeName) && !constants.containsConstant(typeName)){
			throw new UnsupportedConstructorException(
					Messenger.INVALID_TYPE_REFERENCE,currentDefinition.toString());
		}
    }
    
    public void caseACspSequenceValue(ACspSequenceValue node) {
    	throw new UnsupportedConstructorException
    		(Messenger.SEQUENCE_VALUE,this.currentDefinition);
    }
    
    public void caseACspCatSequenceExpr(ACspCatSequenceExpr node) {
    	throw new UnsupportedConstructorException
			(Messenger.SEQUENCE_CONCATENATION,this.currentDefinition);
    }
  
    public void caseACspLengthExpr(ACspLengthExpr node) {
        throw new UnsupportedConstructorException
            (Messenger.SEQUENCE_LENGTH,this.currentDefinition);
    }

    public void caseACspAssert(ACspAssert node){
    	// assertions are not checked
    }

}
