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
import evrivo.util.ForcedInterleavingOnChannel;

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

/**
 * Check some csp restrictions.
 */
public class ForcedInterleavingVisitor_OLD extends ExtendedDepthFirstAdapter {

	private DatatypesVisitor types;
	private ProcessesInfoVisitor procsInfo;
	private ParallelismAnalyserVisitor parallelismAnalyser;
	private DirectivesVisitor directives;

	/**
	 * Used to get translation information
	 */
	private AlphabetsVisitor alphabets;
	private ChannelsVisitor channels;
	private ConstantsAndFunctionsVisitor constants;

	/**
	 * The name of the definition being checked, used in every error message and by isMain.
	 */
	String currentDefinition;
	String currentAnalysedProcess;

	/**
	 * Specify when there is a PRefixProcess and no comm's taken into account (only projections)
	 */
	boolean commPrefixFound;
	/**
	 * Keeps track of current prefix process
	 */
	ACspPrefixProcess currentPrefix;

	/**
	 * Maps each channel name to the number of inputs or outputs counted on the first prefix seen
	 * on it, which is 0 or 1.
	 */
	private Hashtable channelNonProjections;
	/**
	 * counts the number of comm's (input or output) of a prefix process
	 */
	private int nonProjectionCounter;
	
	/**
	 * Semi-dynamic values of tags parameters. Counts the tag parameters registered in a projection. 
	 * To be valid, when a parameter is accessed, the counter *must* have a value different to 0.
	 */
	private int tagsArgsLeft;

	/**
	 * Set while a synchronisation or hiding channel set is visited; communications, projections
	 * and buses are rejected in that state.
	 */
	private boolean checkingChannelSet;

	private Stack forcedInterleaving;

	/**
	 * Contains the processes being analysed(hidden channels usage, ...)
	 */
	private Set<String> checkedProcesses;

	/**
	 * Contains the hidden channels of the current branch
	 */
	private Stack<Set<String>> currentHiddenChannels;

	/**
	 * Counts the number of parallel compositions
	 */
	private int parallelismCounter;

	/**
	 * Set before each branch of an external choice and cleared by the first prefix reached in it.
	 */
	private boolean checkingExternalChoice;

	/**
	 * Set while a channel's type specifier is visited.
	 */
	private boolean checkingChannelType;

	/**
	 * Used for recursing Datatype definition branches
	 */
	private boolean checkingDatatype;

	/**
	 * Set while visiting a set expression, used to detect sets of sets
	 */
	private boolean checkingSet;
	/**
	 * The operator id associated to each branch 
	 */
	private int nextBranchId;
	/**
	 * Records the greatest branch id under each branch
	 */
	private Stack<Integer> maximumParallelIds;
	
	/**
	 * Stores the processes with channels that needs force interleaving
	 */
	private Hashtable<String, List<String>> renamingProcesses;

	/**
	 * Creates a new visitor that exchanges information with the given visitors.
	 */
	public ForcedInterleavingVisitor_OLD(DatatypesVisitor types, ChannelsVisitor channels, ProcessesInfoVisitor procsInfo,
			ParallelismAnalyserVisitor parallelismAnalyser, DirectivesVisitor directives, ConstantsAndFunctionsVisitor constants) {
		this.types = types;
		this.procsInfo = procsInfo;
		this.parallelismAnalyser = parallelismAnalyser;
		this.directives = directives;
		this.alphabets = new AlphabetsVisitor(this.procsInfo, this.directives, constants);
		this.channels = channels;
		this.constants = constants;
		commPrefixFound = false;
		channelNonProjections = new Hashtable<>();
		tagsArgsLeft = 0;
		checkingChannelSet = false;
		checkedProcesses = new HashSet<>();
		currentHiddenChannels = new Stack<>();
		parallelismCounter = 0;
		checkingExternalChoice = false;
		checkingChannelType = false;
		checkingDatatype = false;
		checkingSet = false;
	}
	
	/**
	 * The stack is seeded with 0 so it always has a top entry.
	 */
	private void initialiseForMain() {
		nextBranchId = 0;
		maximumParallelIds = new Stack<Integer>();
		maximumParallelIds.push(Integer.valueOf(0));
	}

	private void setCurrentDefinition(String def) {
		currentDefinition = def;
	}
	
	private void setCurrentAnalysedProcess(String processName) {
		currentAnalysedProcess = processName;
		setAlphabetsAnalysedProcess(processName);
	}
	
	private void setAlphabetsAnalysedProcess(String processName) {
		alphabets.setCurrentAnalysedProcess(processName);
	}
	
	@Override
	public void caseStart(Start node) {
		renamingProcesses = new Hashtable<String, List<String>>();
		
		// The table of processes that need forced interleaving is filled before the specification
		// is walked.
		createRenamingProcess(node);
		node.getPSpecification().apply(this);
	}

	private void checkParallelCompositionRestrictions() {
		/*
		 * Check channels being written and read by the same branch of a parallel operator
		 */
		BranchActionsOnChannel branches2Actions = parallelismAnalyser.getBranchActionsOnChannel();
		Enumeration<String> channels = branches2Actions.keys();
		/*
		 * for every channel used in parallel operator 
		 */
		while (channels.hasMoreElements()) {
			String channel = channels.nextElement();
			Branch2ActionSetLUT branch2Actions = branches2Actions.get(channel);
			Enumeration<Integer> branches = branch2Actions.keys();
			/*
			 * for every branch under the parallel operator
			 */
			boolean foundProblem = false;
			// A branch that both reads and writes the same channel is rejected at the first such
			// branch.
			while (branches.hasMoreElements() && !foundProblem) {
				Integer branch = branches.nextElement();
				Set<String> actions = branch2Actions.get(branch);
				if (actions.contains(HandelC.A_READ) && actions.contains(HandelC.A_WRITE)) {
					foundProblem = true;
					throw new ReaderAndWriterParallelBranchException(HandelC.getInstance().getChannel(channel), currentDefinition);
				}
			}
		}
		
		/*
		 * Checks number of writers of synchronising channels in a parallel operator:
		 * for every synchronising channel, one - and only one - branch writes on it
		 */
		Hashtable<String, Set<Set<Integer>>> realSync = parallelismAnalyser.getRealSyncLUT();
		Enumeration<String> rsChannels = realSync.keys();
		while (rsChannels.hasMoreElements()) {
			String channel = rsChannels.nextElement();
			Set<Set<Integer>> syncs = realSync.get(channel);
			Iterator<Set<Integer>> iterator = syncs.iterator();
			while (iterator.hasNext()) {
				Set<Integer> syncBranches = iterator.next();
				int readers = 0;
				int writers = 0;
				Iterator<Integer> branchIter = syncBranches.iterator();
				while (branchIter.hasNext()) {
					Integer branch = branchIter.next();
					Set<String> actions = parallelismAnalyser.getBranchActionOnChannel(channel, branch);
					// Because of the else-if, a branch holding both actions counts only as a
					// reader.
					if (actions.contains(HandelC.A_READ)) {
						readers++;
					} else if (actions.contains(HandelC.A_WRITE)) {
						writers++;
					}
				}
				// Each synchronising group needs exactly one writer. Two readers and no writer
				// give NONE; two writers give MULTIPLE.
				if (writers < 1) {
					throw new NumberOfWritersException(HandelC.getInstance().getChannel(channel), NumberOfWritersException.NONE,
							currentDefinition);
				} else if (writers > 1) {
					throw new NumberOfWritersException(HandelC.getInstance().getChannel(channel),
							NumberOfWritersException.MULTIPLE, currentDefinition);
				}
			}
		}
	}

	/**
	 * Any multi-synchronised channel at all is rejected, and the message lists them all.
	 */
	private void checkMultiSync() throws UnsupportedConstructorException {
		if (parallelismAnalyser.isMultiSync()) {
			Set<String> ms = parallelismAnalyser.getMultiSyncChannels();
			throw new UnsupportedConstructorException(Messenger.MULTI_SYNCHRONISATION + ms, currentDefinition);
		}
	}
	
	
	/**
	 * Runs a series of checks on the buses used by the CSP specification.
	 * This method assumes that:
	 * - <code>channels</code> contains the correct list of buses in the specification;
	 * - <code>directives</code> contains the declared buses.
	 */
	private void checkBuses() {
		// we don't support projections of buses on channel expressions
		if (channels.getProjectionBuses().size() > 0) {
			throw new ProjectionBusUseException(channels.getProjectionBuses().toString());
		}

		// input and output buses must be disjointed sets
		MathSet intersection = channels.getInputBuses().intersection(channels.getOutputBuses());
		if (!intersection.isEmpty()) {
			throw new AmbiguousBusUseException(intersection.toString());
		}

		// directives must match bus use in the specification
		MathSet busesUsed = channels.getBuses();
		MathSet busesDeclared = directives.getBuses();
		// The symmetric difference catches both buses declared but never used and buses used but
		// never declared.
		MathSet difference = busesDeclared.symmetricDifference(busesUsed);
		if (!difference.isEmpty()) {
			throw new UnusedBusException(difference.toString());
		}

		// bus types must be defined
		MathSet buses = channels.getBuses();
		Iterator iterator = buses.iterator();
		while (iterator.hasNext()) {
			String busStr = (String)iterator.next();
			if (!channels.containsChannelType(busStr)) {
				throw new UndefinedBusTypeException(busStr);
			}
			// buses of tuples are not allowed
			List types = channels.getChannelType(busStr);
			// A bus type must be a single type. A list longer than one means a tuple, and that is
			// rejected.
			if (types.size() != 1) {
				throw new WrongBusTypeException(busStr);
			}
		}
	}
	
	@Override
	public void caseACspSubtypeDefinition(ACspSubtypeDefinition node) {
		throw new UnsupportedConstructorException(Messenger.SUBTYPE, node.getName().toString());
	}
	
	@Override
	public void caseACspNametypeDefinition(ACspNametypeDefinition node) {
		throw new UnsupportedConstructorException(Messenger.NAMETYPE, node.getName().toString());
	}
	
	@Override
	public void caseACspExternalDefinition(ACspExternalDefinition node) {
		throw new UnsupportedConstructorException(Messenger.EXTERNAL, node.getNameList().toString());
	}
	
	@Override
	public void caseACspTransparentDefinition(ACspTransparentDefinition node) {
		throw new UnsupportedConstructorException(Messenger.TRANSPARENT, node.getNameList().toString());
	}
	
	/**
	 * Computes the alphabet of the given process definition and queries its parallelism information
	 * @param process
	 */
	public void getRenamingChannels(Node process) {
		 ((ACspProcessDefinition) process).getName().getText().trim();
		 alphabets.resetChannels();
		 process.apply(alphabets);
		 Set<String> alphabet = new HashSet<String>();
		 alphabet.addAll(alphabets.getVisibleChannels());
		 alphabet.addAll(alphabets.getHiddenChannels());
		 parallelismAnalyser.getNodeBranchId(process);
		 parallelismAnalyser.getRealSyncLUT();
	}

	/**
	 * Records, for each process, its channels that need forced interleaving
	 * @param node
	 */
	public void createRenamingProcess(Node node) {
		ForcedInterleavingOnChannel forcedInterleavingLUT = parallelismAnalyser.getForcedInterleavingLUT();
		
		Set<String> renamingChannels = forcedInterleavingLUT.keySet();
		
		Set<String> processes = channels.getProcessChannels().keySet();
		
		for (String process : processes) {
			List<String> channelsOfProcess = channels.getProcessChannels().get(process);
			ListIterator<String> channelsIter = channelsOfProcess.listIterator();
			while (channelsIter.hasNext()) {
				String next = channelsIter.next();
				// The forced-interleaving table is keyed by channel name, so each entry of the
				// process channel list is converted before the lookup.
				if (renamingChannels.contains(HandelC.getInstance().getChannelName(next))) {
					
					List<String> chanList;
					// A process gets an entry only if at least one of its channels needs forced
					// interleaving.
					if (!renamingProcesses.containsKey(process)) {
						chanList = new Vector<String>();
					}
					else {
						chanList = renamingProcesses.get(process);
					}
					chanList.add(next);
					renamingProcesses.put(process, chanList);
				}
			}
		}
	}

	@Override
	public void caseACspProcessCallExpr(ACspProcessCallExpr node) {
		String pname = node.getName().toString().trim();
		// SKIP and STOP have no definition to look up, so they are not visited.
		if (pname.equals(CspUtil.getSkip()) || pname.equals(CspUtil.getStop())) return;// non-critical processes
		
		// The set holds only the processes on the current call chain, so a recursive call is not
		// walked again. The name is removed afterwards, so a call from another place is still
		// checked.
		if (!checkedProcesses.contains(pname)) {
			//we don't want to check processes more than once
			checkedProcesses.add(pname);
			setCurrentAnalysedProcess(pname);
			PExpression proc = procsInfo.getProcDefinition(pname);
			proc.apply(this); // apply process definition
			// Removal keeps the guard to recursion only. A process called from two sibling
			// branches is analysed in each of them.
			checkedProcesses.remove(pname);
		}
	}

	@Override
	public void caseACspProcessDefinition(ACspProcessDefinition definition) {
		String name = definition.getName().getText().trim();
		setCurrentDefinition(name);
		setCurrentAnalysedProcess(name);
		// Branch ids are reset for every process definition, but only the main definition's
		// expression is walked here. Other processes are reached through the process calls made
		// from main.
		initialiseForMain();
		if (isMain()) {
			PExpression expression = definition.getExpression();		
			expression.apply(this);
		}
	}

	@Override
	public void caseACspConstantCallExpr(ACspConstantCallExpr node) {
		String name = node.getName().getText().trim();
		// Outside a channel set the constant is not followed. Inside one, its definition is
		// visited so the set's real contents are checked.
		if (checkingChannelSet) {
			// either it is a constant
			constants.getConstantsDefinitions(name).apply(this);
		}
	}


	@Override
	public void caseACspFunctionCallExpr(ACspFunctionCallExpr node) {
		String fname = node.getName().getText().trim();
		// Inside a channel set only embedded functions are accepted.
		if (checkingChannelSet) {
			/*
			 * Only embedded functions are accepted in channel sets
			 */
			if (!HandelC.getInstance().isEmbeddedFunction(fname)) {
				throw new UnsupportedConstructorException(Messenger.SYNCHRONISATION_CHANNEL_SET_FUNCTION, currentDefinition);
			}
			node.getArguments().apply(this);
		}
		// Outside channel sets a call must name a known constant or an embedded function; anything
		// else is rejected.
		if (constants.containsConstant(fname) || HandelC.getInstance().isEmbeddedFunction(fname)) {
			node.getArguments().apply(this);
		}
		else {
			throw new UnsupportedEmbeddedFunctionException(fname);
		}
	}
	

	@Override
	public void caseACspChannelDefinition(ACspChannelDefinition node) {
		// just check this if the channel type specifier is given
		PChannelList channels = node.getChannelList();
		PTypeSpecifier type = node.getTypeSpecifier();
		// The channel list text becomes the definition name shown in error messages.
		setCurrentDefinition(channels.toString());
		if (type != null) {
			// The flag lets ranges and sets of sets nested one level deep pass inside channel
			// types.
			checkingChannelType = true;
			type.apply(this);
			checkingChannelType = false;
		}
	}

	@Override
	public void caseACspConstantDefinition(ACspConstantDefinition node) {
		setCurrentDefinition(node.getName().toString().trim());
		node.getExpression().apply(this);
	}

	@Override
	public void caseACspDatatypeDefinition(ACspDatatypeDefinition node) {
		setCurrentDefinition(node.getName().toString().trim());
		// The flag lets ranges pass inside datatype branches; sets of sets are rejected there.
		checkingDatatype = true;
		node.getBranchList().apply(this);
		checkingDatatype = false;
	}


	@Override
	public void caseACspAbstractDefinition(ACspAbstractDefinition definition) {
		String name = definition.getName().toString().trim();
		setCurrentDefinition(name);
		setCurrentAnalysedProcess(name);
		ACspParameters parameters = (ACspParameters) definition.getParameters();
		PExpression expression = definition.getExpression();
		if (parameters == null) {
			parameters = new ACspParameters();
		}
		expression.apply(this);
	}
	
	
	@Override
	public void caseACspEvent(ACspEvent node) {
		String name = node.getChannelName().toString().trim();
		// these channels come in first arg of: input, output comm ops and projection ops
		
		LinkedList projections = node.getProjection();
		LinkedList comm = node.getComunication();

		// A bus name inside a synchronisation or hiding set is rejected.
		if (checkingChannelSet && channels.getBuses().contains(name)) {
			throw new BusUseInChannelSetException(name, currentDefinition);
		}
		else {
			
			// projections are applied sequentially
			Iterator iter = projections.iterator();
			while (iter.hasNext()) {
				PProjection element = (PProjection)iter.next();
				element.apply(this);
			}
			ListIterator iterator = comm.listIterator(0);
			while (iterator.hasNext()) {
				Object next = iterator.next();
				if (next instanceof ACspInputComunication) {
					((ACspInputComunication)next).apply(this);
				}
				else if (next instanceof ACspOutputComunication) {
					((ACspOutputComunication)next).apply(this);
				}
				else if (next instanceof ACspProjection) {
					((ACspProjection)next).apply(this);
				}
			}
		}
	}
		
	
	@Override
	public void caseACspPrefixProcess(ACspPrefixProcess node) {
		/*
		 * This visits a prefix process
		 */
		currentPrefix = node;
		// The channel name is taken before the event is visited; it keys the counts and the
		// hidden-channel check below.
		String channelName = ((ACspEvent)currentPrefix.getEvent()).getChannelName().toString().trim();
		// Reset per prefix so the count covers this prefix's event only.
		nonProjectionCounter = 0;
		/*
		 * note: the order is very important, it's the order of input/output applications
		 */
		
		PEvent event = node.getEvent();
		event.apply(this);
		// This is cleared after the whole event, so only the first input or output of each prefix
		// is counted and has its parameter visited. For c?x!y the counter ends at 1 and only x is
		// walked.
		commPrefixFound = false;
		
		// record the number of input/output communications of the first prefix on each channel
		if (channelNonProjections.containsKey(channelName)) {
			((Integer)channelNonProjections.get(channelName)).intValue();
		}
		else {
			channelNonProjections.put(channelName, new Integer(nonProjectionCounter));
		}
		
		if (!currentHiddenChannels.isEmpty()) {
			Set<String> hiddenChannels = currentHiddenChannels.peek();
			// A prefix on a channel hidden by an enclosing hiding is rejected unless it sits under
			// at least one parallel composition.
			if (parallelismCounter <= 0 && hiddenChannels.contains(channelName)) {
				throw new UnsupportedConstructorException(Messenger.HIDING_CHANNEL_WITH_NO_PARALLEL_COMPOSITION_1 + channelName + Messenger.HIDING_CHANNEL_WITH_NO_PARALLEL_COMPOSITION_2, currentDefinition);
			}
		}

		// A branch of an external choice must begin with a prefix. Reaching one clears the flag,
		// so parallels, hidings and choices are allowed again in its continuation.
		checkingExternalChoice = false;
		PHelp proc = node.getProcess();
		proc.apply(this);
	}

	@Override
	public void caseACspInputComunication(ACspInputComunication node) {
		if (checkingChannelSet) {
			throw new UnsupportedConstructorException(Messenger.SYNCHRONISATION_CHANNEL_SET_INPUT, currentDefinition);
		}
		if (!commPrefixFound) {
			nonProjectionCounter++;
			commPrefixFound = true;
			node.getParam().apply(this);
		}
	}

	@Override
	public void caseACspOutputComunication(ACspOutputComunication node) {
		if (checkingChannelSet) {
			throw new UnsupportedConstructorException(Messenger.SYNCHRONISATION_CHANNEL_SET_OUTPUT, currentDefinition);
		}
		if (!commPrefixFound) {
			nonProjectionCounter++;
			commPrefixFound = true;
			node.getExpression().apply(this);
		}
	}
	

	@Override
	public void caseACspProjection(ACspProjection node) {
		if (checkingChannelSet) {
			throw new UnsupportedConstructorException(Messenger.SYNCHRONISATION_CHANNEL_SET_PROJECTION, currentDefinition);
		}
		// The counter never goes below zero; each projection consumes one pending tag argument.
		if (tagsArgsLeft > 0) {
			tagsArgsLeft--;
		}
		node.getCallExpr().apply(this);
	}
	
	@Override
	public void caseACspDotExpr(ACspDotExpr node) {
		// increase tagsArgsLeft by the number of tag values
		if (node.getCallExpr() instanceof ACspConstantCallExpr){
			ACspConstantCallExpr consCall = (ACspConstantCallExpr) node.getCallExpr();
			String name = consCall.getName().toString().trim();
			if (types.isTag(name)) {
				tagsArgsLeft += types.getTagValues(name).size();
			}
			else {
				consCall.apply(this);
			}
		}
		// projections are applied sequentially
		List projections = node.getProjection();
		Iterator iter = projections.iterator();
		while (iter.hasNext()) {
			PProjection element = (PProjection)iter.next();
			element.apply(this);
		}
	}
	
	@Override
	public void caseACspSharingParallelProcess(ACspSharingParallelProcess node) {
		// run checks for specific concurrency type
		checkConcurrency(node);
	}

	
	@Override
	public void caseACspAlphabetisedParallelProcess(ACspAlphabetisedParallelProcess node) {
		// run checks for specific concurrency type
		checkConcurrency(node);
	}

	@Override
	public void caseACspInterleaveProcess(ACspInterleaveProcess node) {
		// run checks for specific concurrency type
		checkConcurrency(node);
	}

	/**
	 * Keep track of hidden channels
	 */
	@Override
	public void caseACspHidingProcess(ACspHidingProcess node) {
		// A hiding reached as a branch of an external choice before any prefix is rejected.
		if (checkingExternalChoice) {
			throw new UnsupportedConstructorException(Messenger.EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES, currentDefinition);
		}
		checkingChannelSet = true;
		Node hiddenChanExp = node.getHidenEvents();
		System.out.println("RestrictionsVisitor :: caseACspHidingProcess -> Verifying " + hiddenChanExp);
		hiddenChanExp.apply(this);
		checkingChannelSet = false;
		System.out.println("RestrictionsVisitor :: caseACspHidingProcess -> Getting used, hidden channels in process " + hiddenChanExp);
		Node process = node.getProcess();
		
		/*
		 * Extract channels actually used on this process and check that hidden channels are actually used
		 */
		process.apply(alphabets);
		Set processReferencedChannels = alphabets.getReferencedChannels();
		alphabets.getWrittenChannels();
		alphabets.getReadChannels();
		alphabets.getHiddenChannels();
		alphabets.getVisibleChannels();
		alphabets.resetChannels();
		Set<String> hiddenChannels = alphabets.analyseChannelSet(hiddenChanExp);
		// Only hidden channels that the hidden process really references open a new scope.
		hiddenChannels.retainAll(processReferencedChannels);
		if (!hiddenChannels.isEmpty()) {
			if (!currentHiddenChannels.isEmpty()) {
				// Nested hidings accumulate, so the top of the stack always holds every hidden
				// channel in scope. For example, an outer {a} and an inner {b} push {a, b}.
				hiddenChannels.addAll(currentHiddenChannels.peek());
			}
			currentHiddenChannels.push(hiddenChannels);
			process.apply(this);
			// The pop comes after the body walk, so sibling processes never see this hiding's
			// channels.
			currentHiddenChannels.pop();
		}
		else {
			// it's ok, this hiding operator doesn't precede a comm op
			process.apply(this);
		}
	}
	
	/**
	 * Keeps the concurrency checks
	 */
	private void checkConcurrency(Node node) {
		// A parallel composition reached as a branch of an external choice before any prefix is
		// rejected.
		if (checkingExternalChoice) {
			throw new UnsupportedConstructorException(Messenger.EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES, currentDefinition);
		}
		
		Set<String> syncSet = null;
		PExpression leftExp = null;
		PExpression rightExp = null;
		Node left = null, right = null;
		
		
		/* get sync channels depending on whether this was a node for shared, alphabetised or interleaving concurrency */
		if (node instanceof ACspSharingParallelProcess) {
			syncSet = parallelismAnalyser.getSyncSet((ACspSharingParallelProcess)node);
			left = ((ACspSharingParallelProcess)node).getLeftProcess();
			right = ((ACspSharingParallelProcess)node).getRightProcess();
		}
		else if (node instanceof ACspAlphabetisedParallelProcess) {
			syncSet = parallelismAnalyser.getSyncSet((ACspAlphabetisedParallelProcess)node);
			left = ((ACspAlphabetisedParallelProcess)node).getLeftProcess();
			right = ((ACspAlphabetisedParallelProcess)node).getRightProcess();
		}
		else if (node instanceof ACspInterleaveProcess) {
			syncSet = parallelismAnalyser.getSyncSet((ACspInterleaveProcess)node);
			left = ((ACspInterleaveProcess)node).getLeftProcess();
			right = ((ACspInterleaveProcess)node).getRightProcess();
		}
		else {
			// Only sharing, alphabetised and interleaving compositions are handled here; any other
			// node is rejected.
			throw new UnsupportedConstructorException(Messenger.UNKNOWN_PARALLEL_COMPOSITION, currentDefinition);
		}

		/* check left and right expressions are valid channel set expressions */
		checkingChannelSet = true;
		
		if (node instanceof ACspSharingParallelProcess) {
			leftExp = ((ACspSharingParallelProcess)node).getExpression();
			leftExp.apply(this);
		}
		else if (node instanceof ACspAlphabetisedParallelProcess) {	
			leftExp = ((ACspAlphabetisedParallelProcess)node).getLeftExpr();
			leftExp.apply(this);
			rightExp = ((ACspAlphabetisedParallelProcess)node).getRightExpr();
			rightExp.apply(this);
		}
		checkingChannelSet = false;
		
		/* Extract channels actually used on each of the parallel branches */
		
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
		
		/* check for forbidden parallel communications over points that are previously, lexically hidden */
		leftHiddenChannels.retainAll(syncSet);
		leftHiddenChannels.retainAll(rightReferencedChannels);
		if (!leftHiddenChannels.isEmpty()) {
			// TODO improve error message to specify which channels, which hidings and under which parameters
			throw new UnsupportedConstructorException(Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_1 + leftHiddenChannels + Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_2 + syncSet + Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_3, currentDefinition);
		}
		rightHiddenChannels.retainAll(syncSet);
		rightHiddenChannels.retainAll(leftReferencedChannels);
		if (!rightHiddenChannels.isEmpty()) {
			throw new UnsupportedConstructorException(Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_1 + rightHiddenChannels + Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_2 + syncSet + Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_3, currentDefinition);
		}
		
		// visible, synchronised channels written in one branch and read in the other
		leftWrittenChannels.retainAll(leftVisibleChannels);
		leftWrittenChannels.retainAll(syncSet);
		leftWrittenChannels.retainAll(rightVisibleChannels);
		leftWrittenChannels.retainAll(rightReadChannels);
		rightWrittenChannels.retainAll(rightVisibleChannels);
		rightWrittenChannels.retainAll(syncSet);
		rightWrittenChannels.retainAll(leftVisibleChannels);
		rightWrittenChannels.retainAll(leftReadChannels);

		// check forbidden hides that hide channels that are never written in both branches
		// step 1, collect the channels hidden by enclosing hiding operators
		Set<String> hiddenChannels = new HashSet<String>();
		if (!currentHiddenChannels.isEmpty()) {
			hiddenChannels.addAll(currentHiddenChannels.peek());
		}
		// This mutates the left referenced set into the union of both branches. That set is not
		// read as left-only after this point.
		leftReferencedChannels.addAll(rightReferencedChannels);
		// step 2, keep only those referenced in the left or right branch of the parallel operator
		hiddenChannels.retainAll(leftReferencedChannels);
		// step 3, check if they are written in either branch and remove those that are written
		leftWrittenChannels.addAll(rightWrittenChannels);
		// Every enclosing hidden channel that either branch references must be written by one
		// branch and read by the other. Those that are not are reported.
		if (!leftWrittenChannels.containsAll(hiddenChannels)) {
			hiddenChannels.removeAll(leftWrittenChannels);
			// TODO improve error message to specify which channels, which hidings and under which parameters
			throw new UnsupportedConstructorException(
					Messenger.HIDING_CHANNEL_WITH_NO_COMMUNICATION_1 + hiddenChannels + Messenger.HIDING_CHANNEL_WITH_NO_COMMUNICATION_2, currentDefinition);
		}
		
		// The enclosing hidden channels are checked here, so an empty scope is pushed over them
		// while the branches are analysed. Nested parallels and prefixes inside then no longer see
		// them. It is taken off again for the siblings that follow.
		if (!currentHiddenChannels.isEmpty()) {
			currentHiddenChannels.push(new HashSet<String>());
			analyseBothBranches(left, right);
			currentHiddenChannels.pop();
		}
		else {
			analyseBothBranches(left, right);
		}
	}

	/**
	 * The counter tells caseACspPrefixProcess how many parallel compositions enclose the current
	 * prefix.
	 */
	private void analyseBothBranches(Node left, Node right) {
		parallelismCounter++;
		left.apply(this);
		right.apply(this);
		parallelismCounter--;
	}
	
	/**
	 * Basic checks on repeated input channel parameters and on writing in channels
	 */
	@Override
	public void caseACspExternalChoiceProcess(ACspExternalChoiceProcess node) {
		// run checks for specific choice type
		InitialsExtractorVisitor initialsExtractor = new InitialsExtractorVisitor();
		// The initials of both branches are gathered before either branch is visited, so clashes
		// between branches are found.
		node.apply(initialsExtractor);
		List keys = initialsExtractor.keyList();
		Vector inputVars = new Vector();
		for (int i = 0; i < keys.size(); i++) {
			PEvent event = (PEvent)keys.get(i);
			String channelName = ((ACspEvent)event).getChannelName().toString().trim();
			// No initial event of an external choice may be on a bus.
			if (channels.getBuses().contains(channelName)) {
				throw new BusUseInExternalChoiceException(channelName, currentDefinition);
			}
			LinkedList comm = initialsExtractor.getCommunication(event);
			ListIterator iterator = comm.listIterator(0);
			while (iterator.hasNext()) {
				Object next = iterator.next();
				if (next instanceof ACspInputComunication) {
					String var = ((ACspInputComunication)next).getParam().toString();
					// Two initial inputs binding the same variable name are rejected, for example
					// a?x [] b?x.
					if (inputVars.contains(var)) {
						throw new UnsupportedConstructorException(Messenger.INPUT_PREFIX_SAME_VAR_NAME + var, currentDefinition);
					}
					inputVars.add(var);

				}
				else if (next instanceof ACspOutputComunication) {
					// output on a multisync channel is not allowed in an external choice
					if (parallelismAnalyser.isMultiSyncChannel(channelName)) {
						throw new UnsupportedConstructorException(Messenger.EXTERNAL_CHOICE_WITH_OUTPUT_ON_MULTISYNC + channelName, currentDefinition);
					}
				}
			}
		}
		checkingExternalChoice = true;
		Node leftChoice = node.getLeftProcess();
		leftChoice.apply(this);

		// The flag is set again because the first prefix reached in the left branch cleared it.
		checkingExternalChoice = true;
		Node rightChoice = node.getRightProcess();
		rightChoice.apply(this);
		// A branch with no prefix, such as SKIP, leaves the flag set, so it is cleared here.
		checkingExternalChoice = false;
	}

	@Override
	public void caseACspGuardedProcess(ACspGuardedProcess node) {
		// TODO check restrictions on generators
		node.getProcess().apply(this);
	}

	@Override
	public void caseACspRenamingProcess(ACspRenamingProcess node) {
		throw new UnsupportedConstructorException(Messenger.RENAMING, currentDefinition);
	}

	@Override
	public void caseACspRangeCollectionElement(ACspRangeCollectionElement node) {
		// ranges are only allowed in channel type definitions and datatype definitions
		if (!checkingChannelType && !checkingDatatype) {
			throw new UnsupportedConstructorException(Messenger.RANGE, currentDefinition);
		}
	}

	@Override
	public void caseACspLinkedParallelProcess(ACspLinkedParallelProcess node) {
		throw new UnsupportedConstructorException(Messenger.LINKED_PARALLEL, currentDefinition);
	}

	@Override
	public void caseACspInterruptProcess(ACspInterruptProcess node) {
		throw new UnsupportedConstructorException(Messenger.INTERRUPT, currentDefinition);
	}

	@Override
	public void caseACspInternalChoiceProcess(ACspInternalChoiceProcess node) {
		// An internal choice reached as a branch of an external choice before any prefix is
		// rejected.
		if (checkingExternalChoice) {
			throw new UnsupportedConstructorException(Messenger.EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES, currentDefinition);
		}
		node.getLeftProcess().apply(this);
		node.getRightProcess().apply(this);
	}

	@Override
	public void caseACspUntimedTimeoutProcess(ACspUntimedTimeoutProcess node) {
		throw new UnsupportedConstructorException(Messenger.UNTIMED_TIMEOUT, currentDefinition);
	}

	@Override
	public void caseACspSequentialProcess(ACspSequentialProcess node) {
		// A sequential composition reached as a branch of an external choice before any prefix is
		// rejected.
		if (checkingExternalChoice) {
			throw new UnsupportedConstructorException(Messenger.EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES, currentDefinition);
		}
		node.getLeftProcess().apply(this);
		node.getRightProcess().apply(this);
	}

	@Override
	public void caseACspSequentialReplicatedProcess(ACspSequentialReplicatedProcess node) {
		throw new UnsupportedConstructorException(Messenger.REPLICATED_SEQUENTIAL_COMPOSITION, currentDefinition);
	}

	@Override
	public void caseACspExternalReplicatedProcess(ACspExternalReplicatedProcess node) {
		throw new UnsupportedConstructorException(Messenger.REPLICATED_EXTERNAL_CHOICE, currentDefinition);
	}

	@Override
	public void caseACspInternalReplicatedProcess(ACspInternalReplicatedProcess node) {
		throw new UnsupportedConstructorException(Messenger.REPLICATED_INTERNAL_CHOICE, currentDefinition);
	}

	@Override
	public void caseACspInterleaveReplicatedProcess(ACspInterleaveReplicatedProcess node) {
		throw new UnsupportedConstructorException(Messenger.REPLICATED_INTERLEAVE, currentDefinition);
	}

	@Override
	public void caseACspSharingReplicatedProcess(ACspSharingReplicatedProcess node) {
		throw new UnsupportedConstructorException(Messenger.REPLICATED_SHARING, currentDefinition);
	}

	@Override
	public void caseACspAlphabetisedReplicatedProcess(ACspAlphabetisedReplicatedProcess node) {
		throw new UnsupportedConstructorException(Messenger.REPLICATED_ALPHABETISED_PARALLEL, currentDefinition);
	}
	
	@Override
	public void caseACspLinkedReplicatedProcess(ACspLinkedReplicatedProcess node) {
		throw new UnsupportedConstructorException(Messenger.REPLICATED_LINKED_PARALLEL, currentDefinition);
	}

	@Override
	public void caseACspTupleValue(ACspTupleValue node) {
		throw new UnsupportedConstructorException(Messenger.TUPLE_VALUE, currentDefinition);
	}

	@Override
	public void caseACspTupleType(ACspTupleType node) {
		throw new UnsupportedConstructorException(Messenger.TUPLE_TYPE, currentDefinition);
	}

	@Override
	public void caseACspComprehensionSet(ACspComprehensionSet node) {
		throw new UnsupportedConstructorException(Messenger.SET_COMPREHENSION, currentDefinition);
	}
	
	@Override
	public void caseACspClosedRange(ACspClosedRange node) {
		throw new UnsupportedConstructorException(Messenger.CLOSED_RANGE, currentDefinition);
	}
	
	@Override
	public void caseACspOpenRange(ACspOpenRange node) {
		throw new UnsupportedConstructorException(Messenger.OPEN_RANGE, currentDefinition);
	}

	@Override
	public void caseACspSetType(ACspSetType node) {
		MaximalTypesInferenceVisitor inference = new MaximalTypesInferenceVisitor();
		node.getSet().apply(inference);
		CspType type = inference.getType();
		
		// The set type must be inferable, and so must its element type.
		if (type instanceof CspUnknownType) {
			throw new CouldNotInferTypeException(node.toString(),currentDefinition.toString());
		}
		if (type instanceof CspSetType) {
			CspType elementsType = ((CspSetType) type).getElemType();
			if (elementsType instanceof CspUnknownType) {
				throw new CouldNotInferTypeException(node.toString(),currentDefinition.toString());
			}
			// A set of sets is accepted only in a channel type, and there only one level deep. A
			// set of sets of sets is rejected. In a datatype, any set of sets is rejected.
			if (elementsType instanceof CspSetType) {
				if (checkingChannelType) {
					CspType elementsType2 = ((CspSetType) elementsType).getElemType();
					if (elementsType2 instanceof CspUnknownType) {
						throw new CouldNotInferTypeException(node.toString(),currentDefinition.toString());
					}
					if (elementsType2 instanceof CspSetType) {
						throw new UnsupportedConstructorException(Messenger.TYPE_SETS_OF_SETS_CHANNELS, currentDefinition);
					}
				}
				else if (checkingDatatype) {
					throw new UnsupportedConstructorException(Messenger.TYPE_SETS_OF_SETS_DATATYPES, currentDefinition);
				}
			}
			else {
				// This visitor walks only the elements of sets whose elements are not sets
				// themselves.
				node.getSet().apply(this);
			}
		}
		
		// verify if it is type that was inferred (possible referenced datatype, etc.)
		MaximalTypesInferenceVisitor.applyToMaximalType(this, node);
	}
	
	/**
	 * Rejects sets nested inside set expressions
	 */
	@Override
	public void caseACspSet(ACspSet node) {
		// The flag detects a set literal nested in another, such as {{a}}, and rejects it.
		if (checkingSet) {
			throw new UnsupportedConstructorException(Messenger.EXPRESSION_SETS_OF_SETS, currentDefinition);
		}
		checkingSet = true;
		PElementList elements = node.getElementList();
		if (elements != null) {
			elements.apply(this);
		}
		// The flag is cleared on the way out so a later, sibling set is accepted.
		checkingSet = false;
	}
	
	@Override
	public void caseACspType(ACspType node) {
		String typeName = node.getName().getText();
		checkType(typeName);
	}
	
	private void checkType(String typeName) {
		// A set type name is replaced by its underlying type name before the check.
		if (HandelC.getInstance().isSetType(typeName)) {
			typeName = HandelC.getInstance().getSetType(typeName);
		}
		
		// if it isn't a bool or int, then it must be a datatype or a constant
		if (!typeName.equals(CspUtil.getBoolType()) && !typeName.equals(CspUtil.getIntType())) {
			if (!types.isDatatype(typeName) && !constants.containsConstant(typeName)) {
				throw new UnsupportedConstructorException(Messenger.INVALID_TYPE_REFERENCE, currentDefinition.toString());
			}
		}
	}

	@Override
	public void caseACspSequenceValue(ACspSequenceValue node) {
		throw new UnsupportedConstructorException(Messenger.SEQUENCE_VALUE, currentDefinition);
	}

	@Override
	public void caseACspCatSequenceExpr(ACspCatSequenceExpr node) {
		throw new UnsupportedConstructorException(Messenger.SEQUENCE_CONCATENATION, currentDefinition);
	}

	@Override
	public void caseACspLengthExpr(ACspLengthExpr node) {
		throw new UnsupportedConstructorException(Messenger.SEQUENCE_LENGTH, currentDefinition);
	}
	
	@Override
	public void caseACspAssert(ACspAssert node) {
		// assertions are not checked
	}

	public boolean isMain() {
		// This holds only while the most recently entered definition is the main process.
		return HandelC.MAINP.equals(currentDefinition);
	}
	
}
