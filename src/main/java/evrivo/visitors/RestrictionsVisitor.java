/*
 * Checks a CSP specification against the subset that can be translated: it throws an exception at
 * the first construct or usage outside that subset and otherwise finishes without effect.
 * caseStart walks the whole tree with this visitor, then runs two global checks over tables held
 * by the parallelism analyser and by the channel and directive visitors. While walking, process
 * calls are followed into their definitions. Parallel compositions and hiding run a shared
 * AlphabetsVisitor over their operands to learn which channels each side references, hides, reads
 * or writes. Boolean flags set around a subtree decide what the cases inside it accept, and a
 * stack of hidden-channel sets with a parallelism counter tracks the hiding scope around each
 * prefix.
 */
package evrivo.visitors;

import evrivo.exception.AbstractDefinitionException;
import evrivo.exception.AmbiguousBusUseException;
import evrivo.exception.BusUseInChannelSetException;
import evrivo.exception.BusUseInExternalChoiceException;
import evrivo.exception.CouldNotInferTypeException;
import evrivo.exception.InconsistentChannelProjectionUseException;
import evrivo.exception.NumberOfWritersException;
import evrivo.exception.ProjectionBusUseException;
import evrivo.exception.ReaderAndWriterParallelBranchException;
import evrivo.exception.UndefinedBusTypeException;
import evrivo.exception.UnsupportedConstructorException;
import evrivo.exception.UnsupportedEmbeddedFunctionException;
import evrivo.exception.UnsupportedSubstitutionException;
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
import lmf.formula.csp.node.ACspSubstitution;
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

/**
 * No case returns a result: a node is either rejected by throwing, or its children are visited
 * with the right flags set, so a successful check is simply a traversal that ends normally.
 */
public class RestrictionsVisitor extends ExtendedDepthFirstAdapter {

	/**
	 * Queried to tell datatype tags apart from other constants and to accept datatype names as
	 * types.
	 */
	private DatatypesVisitor types;
	/**
	 * Supplies the body of each named process, both for definitions and for calls that are
	 * followed into their callee.
	 */
	private ProcessesInfoVisitor procsInfo;
	/**
	 * Only read here (sync sets, branch action tables, real synchronisations), so its tables must
	 * already be filled when this visitor runs.
	 */
	private ParallelismAnalyserVisitor parallelismAnalyser;
	
	private DirectivesVisitor directives;
	/**
	 * Built once in the constructor and reused for every parallel and hiding node, so the channel
	 * sets it accumulates are reset between uses.
	 */
	private AlphabetsVisitor alphabets;

	private ChannelsVisitor channels;

	/**
	 * Name used in every exception message; after the traversal it still holds the last definition
	 * visited, which the global checks then report.
	 */
	String currentDefinition;
	/**
	 * Process whose body is being visited, which changes while a call is followed; it is mirrored
	 * into the alphabets visitor.
	 */
	String currentAnalysedProcess;
	private ConstantsAndFunctionsVisitor constants;

	/**
	 * Set by the first input or output of the current prefix's event, so that a second
	 * communication, or an extra projection after it, is rejected; the prefix clears it once its
	 * event is done.
	 */
	boolean commPrefixFound;
	/**
	 * Kept only so that the rejected prefix can be printed in the exception message.
	 */
	ACspPrefixProcess currentPrefix;
	/**
	 * Maps a channel name to the number of inputs and outputs counted on the first prefix that
	 * used it; every later prefix on that channel, in any definition, must show the same number.
	 */
	private Hashtable channelNonProjections;
	/**
	 * Inputs and outputs seen on the event of the prefix being checked; reset at the start of each
	 * prefix.
	 */
	private int nonProjectionCounter;
	/**
	 * Projections still allowed after a communication, because a tag met in a dot expression adds
	 * the size of its value list from types.
	 */
	private int tagsArgsLeft;
	/**
	 * True while a synchronisation or hidden channel-set expression is visited; there,
	 * communications, projections, buses and non-embedded functions are rejected, and constant
	 * names are followed into their definitions.
	 */
	private boolean checkingChannelSet;
	private Stack forcedInterleaving;
	
	private Set<String> checkedProcesses;
	
	// The following stack keeps a list of channels to hide, for each nested hiding process
	private Stack<Set<String>> currentHiddenChannels;
	// Parallelism branch surroundings counter
	private int parallelismCounter;
	/**
	 * Set before each operand of an external choice is visited: a prefix clears it, while a
	 * parallel, hiding, call, internal choice or sequential composition met first throws.
	 */
	private boolean checkingExternalChoice;
	/**
	 * True while a channel's type is visited; this lets ranges pass and allows one level of sets
	 * of sets.
	 */
	private boolean checkingChannelType;
	/**
	 * True while a datatype's branches are visited; ranges pass there, but any set of sets is
	 * rejected.
	 */
	private boolean checkingDatatype;
	/**
	 * True inside a set literal, so a literal nested within another is rejected.
	 */
	private boolean checkingSet;
	
	public RestrictionsVisitor(DatatypesVisitor types, ChannelsVisitor channels, ProcessesInfoVisitor procsInfo, ParallelismAnalyserVisitor parallelismAnalyser,
			DirectivesVisitor directives, ConstantsAndFunctionsVisitor constants)	{
		this.types = types;
		this.procsInfo = procsInfo;
		this.parallelismAnalyser = parallelismAnalyser;
		this.directives = directives;
		// The alphabets visitor shares this visitor's process, directive and constant information,
		// so both resolve names the same way.
		this.alphabets = new AlphabetsVisitor(this.procsInfo, this.directives, constants);
		this.channels = channels;
		this.constants = constants;
		commPrefixFound = false;
		channelNonProjections = new Hashtable();
		this.tagsArgsLeft = 0;
		this.checkingChannelSet = false;
		this.checkedProcesses = new HashSet<String>();
		this.currentHiddenChannels = new Stack<Set<String>>();
		this.parallelismCounter = 0;
		this.checkingExternalChoice = false;
		this.checkingChannelType = false;
		this.checkingDatatype = false;
		this.checkingSet = false;
	}

	private void setCurrentDefinition(String definition) {
		this.currentDefinition = definition;
	}
	
	/**
	 * Keeping the alphabets visitor's analysed process in step means channel sets it collects are
	 * resolved in the same process context as this traversal.
	 */
	private void setCurrentAnalysedProcess(String processName) {
		currentAnalysedProcess = processName;
		setAlphabetsAnalysedProcess(processName);
	}
	
	private void setAlphabetsAnalysedProcess(String processName) {
		alphabets.setCurrentAnalysedProcess(processName);
		return;
	}

	/**
	 * The global checks run only after the whole tree has been visited, so any construct error is
	 * reported before the composition and bus rules are looked at.
	 */
	public void caseStart(Start node)	{
		node.getPSpecification().apply(this);
		checkParallelCompositionRestrictions();
		checkBuses();
	}
	
	/**
	 * First pass: for each channel, any parallel branch whose action set holds both a read and a
	 * write is rejected. Second pass: for each real synchronisation on a channel (a set of branch
	 * ids), exactly one branch must be a writer.
	 */
	private void checkParallelCompositionRestrictions() {
		BranchActionsOnChannel branches2Actions = parallelismAnalyser.getBranchActionsOnChannel();
		Enumeration<String> channels = branches2Actions.keys();
		while (channels.hasMoreElements()) {
			String channel = channels.nextElement();
			Branch2ActionSetLUT branch2Actions = branches2Actions.get(channel);
			Enumeration<Integer> branches = branch2Actions.keys();
			boolean foundProblem = false;
			while (!foundProblem && branches.hasMoreElements()) {
				// Requirement 2. Check if any branch of the parallel composition has both synchronous read and write
				Integer branch = branches.nextElement();
				Set<String> actions = branch2Actions.get(branch);
				if (actions.contains(HandelC.A_READ) && actions.contains(HandelC.A_WRITE)) {
					// The first offending channel aborts the whole check, with the channel turned
					// into its HandelC form for the message.
					throw new ReaderAndWriterParallelBranchException(HandelC.getInstance().getChannel(channel), this.currentDefinition);
				}
			}
		}
		Hashtable<String, Set<Set<Integer>>> realSync = parallelismAnalyser.getRealSyncLUT();
		Enumeration rsChannels = realSync.keys();
		while (rsChannels.hasMoreElements()) {
			// Requirement 3. Check if any synchronisations have less than 1 or more than 1 writers
			String channel = (String) rsChannels.nextElement();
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
					// A branch counts as a reader when its actions include a read, and as a writer
					// only otherwise; readers are tallied but not bounded. Example: sync {1,2,3}
					// with 1 writing and 2, 3 reading gives writers = 1 and passes; if all three
					// only read, writers = 0 and NONE is thrown.
					if (actions.contains(HandelC.A_READ)) {
						readers++;
					} else if (actions.contains(HandelC.A_WRITE)) {
						writers++;
					}
				}
				if (writers < 1) {
					throw new NumberOfWritersException(HandelC.getInstance().getChannel(channel), NumberOfWritersException.NONE, this.currentDefinition);
				} else if (writers > 1) {
					throw new NumberOfWritersException(HandelC.getInstance().getChannel(channel), NumberOfWritersException.MULTIPLE, this.currentDefinition);
				}
			}
		}
	}
		
	private void checkMultiSync() throws UnsupportedConstructorException {
		if (parallelismAnalyser.isMultiSync()) {
			Set<String> ms = parallelismAnalyser.getMultiSyncChannels();
			throw new UnsupportedConstructorException(Messenger.MULTI_SYNCHRONISATION + ms, this.currentDefinition);
		}
	}

	/**
	 * Applies four bus rules in order and throws at the first one that fails: no bus may be used
	 * with a projection, none may be both input and output, the declared and used buses must
	 * coincide, and each bus must have a type of exactly one component.
	 */
	private void checkBuses() {
		if (channels.getProjectionBuses().size() > 0) {
			throw new ProjectionBusUseException(channels.getProjectionBuses().toString());
		}
		MathSet intersection = channels.getInputBuses().intersection(channels.getOutputBuses());
		if (!intersection.isEmpty()) {
			throw new AmbiguousBusUseException(intersection.toString());
		}
		MathSet used = channels.getBuses();
		MathSet declared = directives.getBuses();
		// The symmetric difference catches both sides at once. Example: declared {a, b} and used
		// {b, c} give {a, c}, naming the declared-but-unused bus a and the used-but-undeclared bus
		// c.
		MathSet difference = declared.symmetricDifference(used);
		if (!difference.isEmpty()) {
			throw new UnusedBusException(difference.toString());
		}

		MathSet buses = channels.getBuses();
		Iterator iterator = buses.iterator();
		while (iterator.hasNext()) {
			String busStr = (String) iterator.next();
			if (!channels.containsChannelType(busStr)) {
				throw new UndefinedBusTypeException(busStr);
			}
			List types = channels.getChannelType(busStr);
			// A bus needs a declared type list with exactly one entry; for example a channel typed
			// by two components, or one with an empty type list, is rejected.
			if (types.size() != 1) {
				throw new WrongBusTypeException(busStr);
			}
		}
	}
		
	/**
	 * These definition kinds are rejected outright, and the message names the node itself, because
	 * currentDefinition has not been set to it.
	 */
	public void caseACspSubtypeDefinition(ACspSubtypeDefinition node) {
		throw new UnsupportedConstructorException(Messenger.SUBTYPE, node.getName().toString());
	}

	public void caseACspNametypeDefinition(ACspNametypeDefinition node) {
		throw new UnsupportedConstructorException(Messenger.NAMETYPE, node.getName().toString());
	}

	public void caseACspExternalDefinition(ACspExternalDefinition node) {
		throw new UnsupportedConstructorException(Messenger.EXTERNAL, node.getNameList().toString());
	}

	public void caseACspTransparentDefinition(ACspTransparentDefinition node) {
		throw new UnsupportedConstructorException(Messenger.TRANSPARENT, node.getNameList().toString());
	}
	
	/**
	 * A call met directly under an external choice is rejected before anything else, including
	 * calls to SKIP or STOP. Arguments are checked first, then the callee's body is visited.
	 */
	public void caseACspProcessCallExpr(ACspProcessCallExpr node)	{
		if (checkingExternalChoice) {
			System.out.println("Node: \n" + node);
			throw new UnsupportedConstructorException(Messenger.EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES, this.currentDefinition);
		}
		PArguments arguments = node.getArguments();
		if (arguments != null) {
			arguments.apply(this);
		}
		String pname = node.getName().toString().trim();
		
		// SKIP and STOP have no body to follow, and a name already on the current call chain is
		// skipped so recursive definitions do not loop forever.
		if (!pname.equals(CspUtil.getSkip()) && !pname.equals(CspUtil.getStop()) && !checkedProcesses.contains(pname)) {
			checkedProcesses.add(pname);
			PExpression proc = procsInfo.getProcDefinition(pname);
			String previousAnalysedProcess = currentAnalysedProcess;
			setCurrentAnalysedProcess(pname);
			proc.apply(this);
			setCurrentAnalysedProcess(previousAnalysedProcess);
			// Removing the name after the visit limits the guard to the active chain, so a process
			// called from two places is checked at each call.
			checkedProcesses.remove(pname);
		}
	}


	/**
	 * Resets both the reported definition and the analysed process, since a previous definition
	 * may have left them pointing at a callee.
	 */
	public void caseACspProcessDefinition(ACspProcessDefinition defA)	{
		String name = defA.getName().toString().trim();
		setCurrentDefinition(name);
		setCurrentAnalysedProcess(name);
		ACspParameters parameters = (ACspParameters)defA.getParameters();

		PExpression cspExp = defA.getExpression();
		
		if (parameters == null) {
			parameters = new ACspParameters ();
		}

		// The body checked is the one procsInfo holds for this name; a name it does not hold is
		// passed over without error.
		if (procsInfo.containsProcDefinition(name))	{
			procsInfo.getProcDefinition(name).apply(this);
		}
	}

	
	/**
	 * Only inside a channel set is a constant followed into its definition, so a set given by name
	 * gets the same checks as a literal one, such as rejecting a bus in it.
	 */
	public void caseACspConstantCallExpr(ACspConstantCallExpr node) {
		String name = node.getName().getText().trim();
		if (checkingChannelSet) {
			constants.getConstantsDefinitions(name).apply(this);
		}
	}

	
	/**
	 * Inside a channel set only embedded functions are allowed. Everywhere, the name must be a
	 * constant or an embedded function, and in both cases its arguments are checked; any other
	 * name throws UnsupportedEmbeddedFunctionException.
	 */
	public void caseACspFunctionCallExpr(ACspFunctionCallExpr node) {
		String fname = node.getName().getText().trim();
		
		if (checkingChannelSet) {
			if (HandelC.getInstance().isEmbeddedFunction(fname)) {
				node.getArguments().apply(this);
			}
			else {
				throw new UnsupportedConstructorException(Messenger.SYNCHRONISATION_CHANNEL_SET_FUNCTION, this.currentDefinition);
			}
		}
		
		if (constants.containsConstant(fname)) {
			node.getArguments().apply(this);
		}
		else if (HandelC.getInstance().isEmbeddedFunction(fname)) {
			node.getArguments().apply(this);
		}
		else {
			throw new UnsupportedEmbeddedFunctionException(fname);
		}
	}
	

	/**
	 * The channel list's text serves as the definition name in messages. An untyped channel has
	 * nothing to check; a typed one is visited with checkingChannelType, which relaxes the range
	 * and set-of-sets rules.
	 */
	public void caseACspChannelDefinition(ACspChannelDefinition node) {
		PChannelList channels = node.getChannelList();
		PTypeSpecifier type = node.getTypeSpecifier();

		setCurrentDefinition(channels.toString());
		if (type != null) {
			checkingChannelType = true;
			type.apply(this);
			checkingChannelType = false;
		}
		return;
	}
		
	/**
	 * The constant's expression is checked with no flag set, so ranges and nested set literals in
	 * it are rejected.
	 */
	public void caseACspConstantDefinition(ACspConstantDefinition node) {
		setCurrentDefinition(node.getName().toString().trim());
		node.getExpression().apply(this);
		return;
	}

		
	/**
	 * The flag is cleared right after, so the relaxed range rule applies only within the branch
	 * list.
	 */
	public void caseACspDatatypeDefinition(ACspDatatypeDefinition node) {
		setCurrentDefinition(node.getName().toString().trim());
		checkingDatatype = true;
		node.getBranchList().apply(this);
		checkingDatatype = false;
		return;
	}
	
	/**
	 * Abstract definitions are always rejected; the node is printed before the throw.
	 */
	public void caseACspAbstractDefinition(ACspAbstractDefinition node) {
		System.out.println("RestrictionsVisitor :: caseACspAbstractDefinition -> node: " + node);
		throw new AbstractDefinitionException();
	}
	
	/**
	 * A bus named inside a channel set is rejected. Projections are visited before the
	 * communication list, so they are counted before commPrefixFound can be set; entries of the
	 * communication list of any other kind are ignored.
	 */
	public void caseACspEvent(ACspEvent node) {
		String name = node.getChannelName().toString().trim();
		LinkedList projections = node.getProjection();
		LinkedList comm = node.getComunication();
		
		if (checkingChannelSet && channels.getBuses().contains(name)) {
			throw new BusUseInChannelSetException(name, this.currentDefinition);
		}
		Iterator iter = projections.iterator();
		while (iter.hasNext()) {
			PProjection element = (PProjection) iter.next();
			element.apply(this);
		}
		ListIterator iterator = comm.listIterator(0);
		while (iterator.hasNext()) {
			Object next = iterator.next();
			if (next instanceof ACspInputComunication) {
				((ACspInputComunication) next).apply(this);
			} else if (next instanceof ACspOutputComunication) {
				((ACspOutputComunication) next).apply(this);
			} else if (next instanceof ACspProjection) {
				((ACspProjection) next).apply(this);
			}
		}
	}
	
	/**
	 * The event is checked first so that nonProjectionCounter holds this prefix's count; then the
	 * channel-consistency and hiding rules are applied, and only then the continuation.
	 */
	public void caseACspPrefixProcess(ACspPrefixProcess node)	{
		currentPrefix = node;
		String channelName = ((ACspEvent)currentPrefix.getEvent()).getChannelName().toString().trim();
		nonProjectionCounter = 0;
		PEvent event = node.getEvent();
		event.apply(this);
		
		// check whether this prefix complies with the requirements
		
		commPrefixFound = false;
		
		// Example: if c!x is the first prefix on c, 1 is stored; a later plain c gives 0 and
		// throws, while a later c?y gives 1 and passes.
		if (channelNonProjections.containsKey(channelName)) {
			int counter = ((Integer)channelNonProjections.get(channelName)).intValue();
			if (nonProjectionCounter != counter) {
				throw new InconsistentChannelProjectionUseException(channelName, this.currentDefinition);
			}
		}
		else {
			channelNonProjections.put(channelName, new Integer(nonProjectionCounter));
		}
		
		// a hidden channel used outside of any parallel composition is not supported
		
		if (!currentHiddenChannels.isEmpty()) {
			Set<String> hiddenChannels = currentHiddenChannels.peek(); 
			// parallelismCounter is reset to 0 when a hiding scope is pushed, so this throws when
			// no parallel composition lies between the innermost hiding and a prefix on one of its
			// channels.
			if (parallelismCounter <= 0 && hiddenChannels.contains(channelName)) {
				throw new UnsupportedConstructorException(Messenger.HIDING_CHANNEL_WITH_NO_PARALLEL_COMPOSITION_1 +
						channelName +
						Messenger.HIDING_CHANNEL_WITH_NO_PARALLEL_COMPOSITION_2,
						this.currentDefinition);

			}
		}
		
		// Once a prefix has been passed, its continuation is no longer the start of an external
		// choice operand, so constructs after it are allowed.
		checkingExternalChoice = false;
		PHelp proc = node.getProcess();
		proc.apply(this);
	}
	
	/**
	 * Inside a channel set no input is allowed. Each input counts towards the channel's
	 * consistency number, and a second communication on the same prefix throws.
	 */
	public void caseACspInputComunication(ACspInputComunication node) {
		if (checkingChannelSet) {
			throw new UnsupportedConstructorException(Messenger.SYNCHRONISATION_CHANNEL_SET_INPUT, this.currentDefinition);
		}

		if (commPrefixFound) {
			throw new UnsupportedConstructorException(currentPrefix.toString(), this.currentDefinition);
		}
		nonProjectionCounter++;
		commPrefixFound = true;
		node.getParam().apply(this);
	}
	
	/**
	 * Output follows the same rules as input: rejected in a channel set, counted once, and at most
	 * one per prefix.
	 */
	public void caseACspOutputComunication(ACspOutputComunication node) {
		if (checkingChannelSet) {
			throw new UnsupportedConstructorException(Messenger.SYNCHRONISATION_CHANNEL_SET_OUTPUT, this.currentDefinition);
		}
		if (commPrefixFound) {
			throw new UnsupportedConstructorException(currentPrefix.toString(), this.currentDefinition);
		}
		nonProjectionCounter++;
		commPrefixFound = true;
		node.getExpression().apply(this);
	}
	
	/**
	 * A projection that uses up the tag budget passes and lowers it, whether or not a
	 * communication came first. Outside that budget a projection after a communication throws.
	 * Example: a tag whose value list has two entries lets the next two projections pass even
	 * after c!x.
	 */
	public void caseACspProjection(ACspProjection node) {
		if (checkingChannelSet) {
			throw new UnsupportedConstructorException(Messenger.SYNCHRONISATION_CHANNEL_SET_PROJECTION, this.currentDefinition);
		}
		if (this.tagsArgsLeft > 0) {
			tagsArgsLeft--;
		}
		else {
			if (commPrefixFound) {
				throw new UnsupportedConstructorException(currentPrefix.toString(), this.currentDefinition);
			}
		}
		node.getCallExpr().apply(this);
	}
	
	/**
	 * A tag adds its value count to the budget instead of being visited; any other constant call
	 * is visited, which follows its definition only in a channel set. Call expressions of other
	 * kinds are not visited here, only the trailing projections.
	 */
	public void caseACspDotExpr(ACspDotExpr node) {
		if (node.getCallExpr() instanceof ACspConstantCallExpr) {
			ACspConstantCallExpr consCall = (ACspConstantCallExpr) node.getCallExpr();
			String name = consCall.getName().toString().trim();
			if (types.isTag(name)) {
				tagsArgsLeft += types.getTagValues(name).size();
			}
			else {
				consCall.apply(this);
			}
		}
		List projections = node.getProjection();
		Iterator iter = projections.iterator();
		while (iter.hasNext()) {
			PProjection element = (PProjection) iter.next();
			element.apply(this);
		}
	}
	
	/**
	 * All three parallel forms share one checker, which reads the node's sync set from the
	 * parallelism analyser.
	 */
	public void caseACspSharingParallelProcess(ACspSharingParallelProcess node) {
		checkConcurrency(node);
	}
	
	public void caseACspAlphabetisedParallelProcess(ACspAlphabetisedParallelProcess node) {
		checkConcurrency(node);
	}
	

	public void caseACspInterleaveProcess(ACspInterleaveProcess node) {
		checkConcurrency(node);
	}
	
	/**
	 * Rejected as an external choice operand. The hidden set is checked with channel-set rules,
	 * then narrowed to the channels the body actually uses, and the body is visited inside a new
	 * hiding scope only when something remains.
	 */
	public void caseACspHidingProcess(ACspHidingProcess node) {
		if (checkingExternalChoice) {
			throw new UnsupportedConstructorException(Messenger.EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES, this.currentDefinition);
		}
		
		checkingChannelSet = true;
		Node hiddenChanExp = node.getHidenEvents();
		System.out.println("RestrictionsVisitor :: caseACspHidingProcess -> Verifying " + hiddenChanExp);
		hiddenChanExp.apply(this);
		checkingChannelSet = false;
		
		System.out.println("RestrictionsVisitor :: caseACspHidingProcess -> Getting used, hidden channels in process " + hiddenChanExp);
		Node process = node.getProcess();
		process.apply(alphabets);
		
		Set processReferencedChannels = alphabets.getReferencedChannels();
		Set processWrittenChannels = alphabets.getWrittenChannels();
		Set processReadChannels = alphabets.getReadChannels();
		Set processHiddenChannels = alphabets.getHiddenChannels();
		Set processVisibleChannels = alphabets.getVisibleChannels();

        alphabets.resetChannels(); 
		
		Set<String> hiddenChannels = alphabets.analyseChannelSet(hiddenChanExp);

		// Example: hiding {a, b} over a body that references a and c leaves {a}; if that is empty,
		// the hiding has no effect on the checks.
		hiddenChannels.retainAll(processReferencedChannels);

		// Processes which don't use any of the hidden events are analysed without a new hiding scope.
		if (hiddenChannels.isEmpty()) {
			process.apply(this);
		} else {
			if (!currentHiddenChannels.isEmpty() ) {
				// Needed to add any previous hiding set to this one.
				hiddenChannels.addAll(currentHiddenChannels.peek());
			}
			// Every push is matched by a pop after the body is visited, so the stack depth follows
			// the nesting of hiding. Only parallel compositions inside this hiding are counted for
			// its channels.
			int enclosingParallelism = parallelismCounter;
			// The saved counter is restored after the pop, so the enclosing scope continues with
			// its own count of parallel compositions.
			parallelismCounter = 0;
			currentHiddenChannels.push(hiddenChannels);
			process.apply(this);
			currentHiddenChannels.pop();
			parallelismCounter = enclosingParallelism;
		}
	}

	/**
	 * Throws if the composition is an external choice operand. Otherwise it checks the sync-set
	 * expressions, collects each branch's channels with the alphabets visitor, applies the hiding
	 * rules, and visits both branches.
	 */
	private void checkConcurrency(Node node) {
		
		if (checkingExternalChoice) {
			throw new UnsupportedConstructorException(Messenger.EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES, this.currentDefinition);
		}
		
		Set<String> syncSet = null;
		Node left = null;
		Node right = null;
		
		if (node instanceof ACspSharingParallelProcess) {
			syncSet = parallelismAnalyser.getSyncSet((ACspSharingParallelProcess)node);
			left = ((ACspSharingParallelProcess)node).getLeftProcess();
			right = ((ACspSharingParallelProcess)node).getRightProcess();
		} else if (node instanceof ACspAlphabetisedParallelProcess) {
			syncSet = parallelismAnalyser.getSyncSet((ACspAlphabetisedParallelProcess)node);
			left = ((ACspAlphabetisedParallelProcess)node).getLeftProcess();
			right = ((ACspAlphabetisedParallelProcess)node).getRightProcess();
		} else if (node instanceof ACspInterleaveProcess) {
			syncSet = parallelismAnalyser.getSyncSet((ACspInterleaveProcess)node);
			left = ((ACspInterleaveProcess)node).getLeftProcess();
			right = ((ACspInterleaveProcess)node).getRightProcess();
		} else {
			throw new UnsupportedConstructorException(Messenger.UNKNOWN_PARALLEL_COMPOSITION, this.currentDefinition);
		}
		
		// Sharing parallel has one sync expression and alphabetised parallel has two; interleave
		// has none, so for it nothing is checked under the channel-set flag.
		checkingChannelSet = true;
		PExpression leftExp;
		PExpression rightExp;
		if (node instanceof ACspSharingParallelProcess) {
			leftExp = ((ACspSharingParallelProcess)node).getExpression();
			leftExp.apply(this);
		} else if (node instanceof ACspAlphabetisedParallelProcess) {
			leftExp = ((ACspAlphabetisedParallelProcess)node).getLeftExpr();
			leftExp.apply(this);
			rightExp = ((ACspAlphabetisedParallelProcess)node).getRightExpr();
			rightExp.apply(this);
		}
		checkingChannelSet = false;
		
		// Resetting before each branch keeps one branch's channels out of the other's sets, and
		// the reset after leaves the visitor empty for its next user.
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
		
		// 1. check if the sync set includes any channel hidden in one branch and referenced by the other.

		leftHiddenChannels.retainAll(syncSet);
		// Example: if the left branch hides a, a is in the sync set, and the right branch
		// references a, the right side would wait on an event the left never offers visibly, so it
		// is rejected.
		leftHiddenChannels.retainAll(rightReferencedChannels);
		if (!leftHiddenChannels.isEmpty()) {
			throw new UnsupportedConstructorException(Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_1 +
					leftHiddenChannels +
					Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_2 + syncSet + 
					Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_3, this.currentDefinition);
		}

		rightHiddenChannels.retainAll(syncSet);
		rightHiddenChannels.retainAll(leftReferencedChannels);
		if (!rightHiddenChannels.isEmpty()) {
			throw new UnsupportedConstructorException(Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_1 +
					rightHiddenChannels +
					Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_2 + syncSet +
					Messenger.HIDING_CHANNEL_WITH_COMMUNICATION_3, this.currentDefinition);

		}

		// 2. Collect the visible channels in the sync set that are written by one branch
		// and read by the other.
		
		leftWrittenChannels.retainAll(leftVisibleChannels);
		leftWrittenChannels.retainAll(syncSet);
		leftWrittenChannels.retainAll(rightVisibleChannels);
		leftWrittenChannels.retainAll(rightReadChannels);
		
		rightWrittenChannels.retainAll(rightVisibleChannels);
		rightWrittenChannels.retainAll(syncSet);
		rightWrittenChannels.retainAll(leftVisibleChannels);
		rightWrittenChannels.retainAll(leftReadChannels);
		
		Set<String> hiddenChannels = new HashSet<String>();
		
		if (!currentHiddenChannels.isEmpty()) {
			hiddenChannels.addAll(currentHiddenChannels.peek());
		}

		leftReferencedChannels.addAll(rightReferencedChannels);
		// Only channels of the innermost hiding that these branches reference are required to be
		// communicated between them.
		hiddenChannels.retainAll(leftReferencedChannels);
		
		leftWrittenChannels.addAll(rightWrittenChannels);
		
		// Every hidden channel referenced by the branches must be communicated between them.
		if (!leftWrittenChannels.containsAll(hiddenChannels)) {
			hiddenChannels.removeAll(leftWrittenChannels);
			throw new UnsupportedConstructorException(Messenger.HIDING_CHANNEL_WITH_NO_COMMUNICATION_1 +
					hiddenChannels + 
					Messenger.HIDING_CHANNEL_WITH_NO_COMMUNICATION_2, this.currentDefinition);
		}

		// verify branches
		
		if (!currentHiddenChannels.isEmpty()) {
			
			// The branches are analysed without the innermost hiding scope
			
			Set<String> oldHiddenChannels = currentHiddenChannels.pop();
			// The popped scope's channels have just been shown to pass between these branches, so
			// prefixes inside them are checked against the outer scopes only; the set is pushed
			// back afterwards.
			analyseBothBranches(left, right);				
			currentHiddenChannels.push(oldHiddenChannels);
			
		} else {
			analyseBothBranches(left, right);				
		}
	}
	
	/**
	 * The count is raised around both branches so that a prefix anywhere inside them counts as
	 * under a parallel composition, and lowered afterwards so that the siblings of this node are
	 * not.
	 */
	private void analyseBothBranches(Node left, Node right) {
		parallelismCounter++;

		left.apply(this);
		right.apply(this);

		parallelismCounter--;
	}

							
	/**
	 * The initial events of every branch are extracted first, and any initial on a bus throws.
	 * Each operand is then visited with checkingExternalChoice set, so it must begin with a prefix
	 * or a construct that does not check the flag.
	 */
	public void caseACspExternalChoiceProcess(ACspExternalChoiceProcess node) {
		InitialsExtractorVisitor initialsExtractor = new InitialsExtractorVisitor();
		node.apply(initialsExtractor);
		
		List keys = initialsExtractor.keyList();
		
		Vector inputVars = new Vector();
		Vector outputVars = new Vector();
		Vector outputExps = new Vector();
		for (int i = 0; i < keys.size(); i++) {
			PEvent event = (PEvent) keys.get(i);
			String channelName = ((ACspEvent)event).getChannelName().toString().trim();

			if (channels.getBuses().contains(channelName)) {
				throw new BusUseInExternalChoiceException(channelName, this.currentDefinition);
			}
			LinkedList comm = initialsExtractor.getCommunication(event);
			
			ListIterator iterator = comm.listIterator(0);
			while (iterator.hasNext()) {
				Object next = iterator.next();
				if (next instanceof ACspInputComunication) {
					String var = ((ACspInputComunication) next).getParam().toString();
					if (!inputVars.contains(var)) {
						inputVars.add(var);
					}
				}
				if (next instanceof ACspOutputComunication) {
					parallelismAnalyser.isMultiSyncChannel(channelName);
				}
			}
		}

		checkingExternalChoice = true;
		node.getLeftProcess().apply(this);
		// The flag is set again because the left operand's first prefix clears it.
		checkingExternalChoice = true;
		node.getRightProcess().apply(this);
	}
							
	
	/**
	 * Renaming is accepted; the renamed process and the renaming pairs are checked.
	 */
	public void caseACspRenamingProcess(ACspRenamingProcess node) {
		// The body is checked before the pairs, so an error in the body is reported first.
		node.getProcess().apply(this);
		node.getSubstitutionList().apply(this);
	}
	
	/**
	 * Ranges are allowed only in channel types and datatypes, where they give value sets;
	 * returning without visiting the children also keeps the closed and open range cases below
	 * from being reached there.
	 */
	public void caseACspRangeCollectionElement(ACspRangeCollectionElement node) {
		if (checkingChannelType || checkingDatatype) {
			return;
		}
		
		throw new UnsupportedConstructorException(Messenger.RANGE, this.currentDefinition);
	}
	
	public void caseACspLinkedParallelProcess(ACspLinkedParallelProcess node) {
		throw new UnsupportedConstructorException(Messenger.LINKED_PARALLEL, this.currentDefinition);
	}
							
	public void caseACspInterruptProcess(ACspInterruptProcess node) {
		throw new UnsupportedConstructorException(Messenger.INTERRUPT, this.currentDefinition);
	}
            
	/**
	 * Internal choice is accepted except as the first process of an external choice branch. Its
	 * operands are checked.
	 */
	public void caseACspInternalChoiceProcess(ACspInternalChoiceProcess node) {
		if (checkingExternalChoice) {
			throw new UnsupportedConstructorException(Messenger.EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES, this.currentDefinition);
		} else {
			node.getLeftProcess().apply(this);
			node.getRightProcess().apply(this);
		}
	}
                   
	public void caseACspUntimedTimeoutProcess(ACspUntimedTimeoutProcess node) {
		throw new UnsupportedConstructorException(Messenger.UNTIMED_TIMEOUT, this.currentDefinition);
	}
                          
	/**
	 * Sequential composition follows the same rule as internal choice, and its operands are
	 * checked.
	 */
	public void caseACspSequentialProcess(ACspSequentialProcess node) {
		if (checkingExternalChoice) {
			throw new UnsupportedConstructorException(Messenger.EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES, this.currentDefinition);
		} else {
			node.getLeftProcess().apply(this);
			node.getRightProcess().apply(this);
		}
	}
	
	/**
	 * Every replicated operator is rejected, whichever process operator it replicates.
	 */
	public void caseACspSequentialReplicatedProcess(ACspSequentialReplicatedProcess node) {
		throw new UnsupportedConstructorException(Messenger.REPLICATED_SEQUENTIAL_COMPOSITION, this.currentDefinition);
	}
	
	public void caseACspExternalReplicatedProcess(ACspExternalReplicatedProcess node) {
		throw new UnsupportedConstructorException(Messenger.REPLICATED_EXTERNAL_CHOICE, this.currentDefinition);
	}
	
	public void caseACspInternalReplicatedProcess(ACspInternalReplicatedProcess node) {
		throw new UnsupportedConstructorException(Messenger.REPLICATED_INTERNAL_CHOICE, this.currentDefinition);
	}
	
	public void caseACspInterleaveReplicatedProcess(ACspInterleaveReplicatedProcess node) {
		throw new UnsupportedConstructorException(Messenger.REPLICATED_INTERLEAVE, this.currentDefinition);
	}
	
	public void caseACspSharingReplicatedProcess(ACspSharingReplicatedProcess node) {
		throw new UnsupportedConstructorException(Messenger.REPLICATED_SHARING, this.currentDefinition);
	}
	
	public void caseACspAlphabetisedReplicatedProcess(ACspAlphabetisedReplicatedProcess node) {
		throw new UnsupportedConstructorException(Messenger.REPLICATED_ALPHABETISED_PARALLEL, this.currentDefinition);
	}
	
	public void caseACspLinkedReplicatedProcess(ACspLinkedReplicatedProcess node) {
		throw new UnsupportedConstructorException(Messenger.REPLICATED_LINKED_PARALLEL, this.currentDefinition);
	}
	
	/**
	 * Tuples are rejected both as values and as types.
	 */
	public void caseACspTupleValue(ACspTupleValue node) {
		throw new UnsupportedConstructorException(Messenger.TUPLE_VALUE, this.currentDefinition);
	}
	
	public void caseACspTupleType(ACspTupleType node) {
		throw new UnsupportedConstructorException(Messenger.TUPLE_TYPE, this.currentDefinition);
	}
	
	public void caseACspComprehensionSet(ACspComprehensionSet node) {
		throw new UnsupportedConstructorException(Messenger.SET_COMPREHENSION, this.currentDefinition);
	}

	/**
	 * Unlike a range collection element, closed and open ranges throw in any context that reaches
	 * them.
	 */
	public void caseACspClosedRange(ACspClosedRange node) {
		throw new UnsupportedConstructorException(Messenger.CLOSED_RANGE, this.currentDefinition);
	}

	public void caseACspOpenRange(ACspOpenRange node) {
		throw new UnsupportedConstructorException(Messenger.OPEN_RANGE, this.currentDefinition);
	}
	
	
	/**
	 * Infers the type of the set expression and throws if it cannot. Sets of sets are allowed only
	 * in channel types, and there only to one level: a third level throws. A flat set is visited
	 * for its contents, but a nested one is not; every case that does not throw then reaches
	 * applyToMaximalType.
	 */
	public void caseACspSetType(ACspSetType node) {
		
		MaximalTypesInferenceVisitor inference = new MaximalTypesInferenceVisitor();
		(node.getSet()).apply(inference);
		CspType type = inference.getType();
		if (type instanceof CspUnknownType) {
			throw new CouldNotInferTypeException(node.toString(), this.currentDefinition.toString());
		}
		else if (type instanceof CspSetType) {
			CspType elementsType = ((CspSetType)type).getElemType();
			if (elementsType instanceof CspUnknownType) {
				throw new CouldNotInferTypeException(node.toString(), this.currentDefinition.toString());
			}
			else if (elementsType instanceof CspSetType) {
				// Example: an inferred type of sets of sets of values passes for a channel type,
				// while sets of sets of sets throw TYPE_SETS_OF_SETS_CHANNELS.
				if (checkingChannelType) {
					CspType elementsType2 = ((CspSetType)elementsType).getElemType();
					if (elementsType2 instanceof CspUnknownType) {
						throw new CouldNotInferTypeException(node.toString(), this.currentDefinition.toString());
					}
					else if (elementsType2 instanceof CspSetType) {
						throw new UnsupportedConstructorException(Messenger.TYPE_SETS_OF_SETS_CHANNELS, this.currentDefinition);
					}
				}
				else if (checkingDatatype) {
					throw new UnsupportedConstructorException(Messenger.TYPE_SETS_OF_SETS_DATATYPES, this.currentDefinition);
				}
			}
			else {
				node.getSet().apply(this);
			}
		}
		MaximalTypesInferenceVisitor.applyToMaximalType(this, node);
	}	
	
	public void caseACspSet(ACspSet node) {
		// Example: {1, 2} passes, while {{1}, {2}} throws at the inner literal because the flag is
		// still set. An empty literal has no element list and passes.
		if (checkingSet) {
			throw new UnsupportedConstructorException(Messenger.EXPRESSION_SETS_OF_SETS, this.currentDefinition);
		}
		else {
			checkingSet = true;
			
			PElementList elements = node.getElementList();
			if (elements != null) {
				elements.apply(this);
			}
			
			checkingSet = false;
		}
	}
	
	public void caseACspType(ACspType node) {
		String typeName = node.getName().getText();
		checkType(typeName);
	}
	
	/**
	 * A set-type name is first mapped to the type HandelC gives for it; the result must then be
	 * bool, int, a datatype or a constant, or the reference is rejected.
	 */
	private void checkType(String typeName) {
		if (HandelC.getInstance().isSetType(typeName)) {
			typeName = HandelC.getInstance().getSetType(typeName);
		}
		if (!typeName.equals(CspUtil.getBoolType()) &&
				!typeName.equals(CspUtil.getIntType()) &&
				!types.isDatatype(typeName) &&
				!constants.containsConstant(typeName)) {
			throw new UnsupportedConstructorException(Messenger.INVALID_TYPE_REFERENCE, this.currentDefinition.toString());
		}
	}
	
	/**
	 * Sequence values, concatenation and length are all rejected.
	 */
	public void caseACspSequenceValue(ACspSequenceValue node) {
		throw new UnsupportedConstructorException(Messenger.SEQUENCE_VALUE, this.currentDefinition);
	}
	
	public void caseACspCatSequenceExpr(ACspCatSequenceExpr node) {
		throw new UnsupportedConstructorException(Messenger.SEQUENCE_CONCATENATION, this.currentDefinition);
	}
	
	public void caseACspLengthExpr(ACspLengthExpr node) {
		throw new UnsupportedConstructorException(Messenger.SEQUENCE_LENGTH, this.currentDefinition);
	}
	
	/**
	 * Both sides of a renaming pair must be plain events with no projection or communication, so
	 * only channel names are renamed. The old event is checked before the new one, and a pair that
	 * is not two ACspEvent nodes raises a plain RuntimeException.
	 */
	public void caseACspSubstitution(ACspSubstitution node) {
		PEvent oldE = node.getOldEvent();
		PEvent newE = node.getNewEvent();
		
		if (oldE instanceof ACspEvent && newE instanceof ACspEvent) {
			
			if (!((ACspEvent)oldE).getProjection().isEmpty()) {
				throw new UnsupportedSubstitutionException("projection", this.currentDefinition);
			}
			
			if (!((ACspEvent)oldE).getComunication().isEmpty()) {
				throw new UnsupportedSubstitutionException("communication", this.currentDefinition);
			}
			
			if (!((ACspEvent)newE).getProjection().isEmpty()) {
				throw new UnsupportedSubstitutionException("projection", this.currentDefinition);
			}
			
			if (!((ACspEvent)newE).getComunication().isEmpty()) {
				throw new UnsupportedSubstitutionException("communication", this.currentDefinition);
			}
		} else {
			throw new RuntimeException("Substitution channels are not CspEvents in " + this.currentDefinition);
		}
	}
	
	/**
	 * Assertions are skipped entirely, so nothing inside them is held to these restrictions.
	 */
	public void caseACspAssert(ACspAssert node) {
		return;
	}
}
