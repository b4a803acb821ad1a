/*
 * Walks a parsed CSPM specification and builds the equivalent Handel-C program as text in the
 * hcCode buffer inherited from ExpressionsVisitor. caseStart drives the run: process bodies are
 * appended first, then each declare method prepends its block, so the declaration called last ends
 * up at the top of the output. The case methods share cursor state: currentPrefixing and
 * currentPrefixingTypes for the channel being prefixed, stacks that count tag arguments inside
 * array indices, and per-variable stacks of input-variable renamings and types. Each prefix or
 * choice pushes this state before translating its continuation and pops it afterwards. When the
 * parallelism analyser reports multi-synchronisation, prefixes and choices on multi-sync channels
 * become calls to generated MultiSyncClient functions, served by generated control, invite and
 * commit functions.
 */
package evrivo.visitors;
import static evrivo.messages.HandelC.*;
import static evrivo.messages.Messenger.MACRO_JOIN_SEMAPHOR;
import static evrivo.messages.Messenger.MACRO_LOCK_VARIABLE;
import static evrivo.messages.Messenger.MACRO_MAY_JOIN;
import static evrivo.messages.Messenger.MACRO_TRY_JOIN_SEMAPHOR;
import static evrivo.messages.Messenger.MACRO_TRY_LEAVE_SEMAPHOR;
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
import evrivo.exception.UndefinedChannelInOutException;
import evrivo.messages.Directives;
import evrivo.util.ListUtil;
import java.util.Iterator;
import java.util.ListIterator;
import lmf.formula.csp.node.ACspAlphabetisedParallelProcess;
import lmf.formula.csp.node.ACspDotExpr;
import lmf.formula.csp.node.ACspExternalChoiceProcess;
import lmf.formula.csp.node.ACspInputComunication;
import lmf.formula.csp.node.ACspInterleaveProcess;
import lmf.formula.csp.node.ACspInternalChoiceProcess;
import lmf.formula.csp.node.ACspOutputComunication;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspProjection;
import lmf.formula.csp.node.ACspSharingParallelProcess;
import lmf.formula.csp.node.PProjection;
import evrivo.util.MathUtil;
import lmf.formula.csp.node.Node;
import evrivo.util.ForcedInterleavingOnChannel;
import evrivo.util.SetUtil;
import evrivo.exception.UndefinedArgumentSetTypeException;
import evrivo.exception.UndefinedArgumentTypeException;
import lmf.formula.csp.node.ACspSequentialProcess;
import lmf.formula.csp.node.PParam;
import lmf.formula.csp.type.CspBoolType;
import lmf.formula.csp.type.CspDataType;
import lmf.formula.csp.type.CspIntType;
import lmf.formula.csp.type.CspSetType;
import lmf.formula.csp.type.CspType;
import mathCollection.MathSet;
import evrivo.util.Branch2BranchSetLUT;
import java.util.HashSet;
import evrivo.util.Config;
import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspType;
import lmf.formula.csp.node.PType;
import evrivo.exception.UndefinedProcessArgumentsException;
import evrivo.exception.WrongNumberOfArgumentsException;
import evrivo.util.BranchActionsOnChannel;
import lmf.formula.csp.node.ACspArguments;
import lmf.formula.csp.node.ACspBaseArgumentList;
import lmf.formula.csp.node.ACspBaseParamList;
import lmf.formula.csp.node.ACspLinkedArgumentList;
import lmf.formula.csp.node.ACspLinkedParamList;
import lmf.formula.csp.node.PArgument;
import lmf.formula.csp.node.PArgumentList;
import lmf.formula.csp.node.PParamList;
import evrivo.exception.UndefinedChannelTypeException;
import evrivo.exception.UnsupportedConstructorException;
import evrivo.exception.CouldNotInferTypeException;
import java.io.PushbackReader;
import java.io.StringReader;
import lmf.formula.csp.lexer.Lexer;
import lmf.formula.csp.node.ACspBaseReplicatedHelp;
import lmf.formula.csp.node.ACspCollectionElement;
import lmf.formula.csp.node.ACspLetExpr;
import lmf.formula.csp.node.ACspProductionsSet;
import lmf.formula.csp.node.ACspRenamingProcess;
import lmf.formula.csp.node.ACspSubstitution;
import lmf.formula.csp.node.PReplicatedProcess;
import lmf.formula.csp.parser.Parser;
import lmf.formula.csp.type.CspUnknownType;

/**
 * Class ProcessesTranslatorVisitor
 * <p> This class traverses the CSPM syntactic tree as a visitor and
 * generates its equivalent Handel-C code for processes.
 *
 * The declare methods build Handel-C text by prepending to hcCode, so whatever is prepended last
 * appears first in the output.
 *
 * Emits the Handel-C helper functions that coordinate channel synchronisation between parallel
 * branches. Each declare method prepends its text to hcCode, so the last one called ends up first
 * in the output.
 *
 * Emits the Handel-C helpers that let a branch join or leave a channel's synchronisation. Each
 * declare method prepends its text to hcCode, so the method called last ends up at the top of the
 * output.
 *
 * It translates the processes' section of the CSP file.
 *
 * Class responsible for translating CSP processes to Handel-C
 *
 *
 * Translates CSP processes into Handel-C text accumulated in hcCode; the multi-sync helpers below
 * prepend library code, so the order in which they run decides the order of the generated
 * declarations.
 *
 * Translates CSP process definitions and calls into Handel-C text appended to hcCode, tracking
 * input variables, their renamings and types, and forced-interleaving channel sets.
 */
public class ProcessesTranslatorVisitor extends ExpressionsVisitor {
	/**
	 * Table of process definitions keyed by process name. It supplies each body, each parameter
	 * list and the argument checks, and its key order fixes the numeric ids used under mutual
	 * recursion.
	 */
	private ProcessesInfoVisitor procsInfo;
	/**
	 * Datatype information: tags, the branches of types, and the parameter types of each tag. Its
	 * own getHcCode text is prepended by declareDatatypes, and getTypeBranches feeds the per-index
	 * controls in declareControlsManager.
	 */
	private DatatypesVisitor types;
	/** Used to detect tail-recursive processes */
	private TailRecursionVisitor recursion;
	/** Used to detect the types of channels */
	private ChannelsVisitor channels;
	/** Used to detect the actions of a Sharing or Interleaving process */
	private ParallelismAnalyserVisitor parallelismAnalyser;
	/**
	 * Macro for functions and constants.
	 */
	private ConstantsAndFunctionsVisitor constants;
	/**
	 * Supplies, for each external choice, the lists of multi-sync, input-interrupt and
	 * output-interrupt channels, keyed by definition name and node hashCode. It also supplies the
	 * client shapes and the bit widths for the multi-sync defines.
	 */
	private MultiSyncVisitor multisyncs;
	/** Represents the channel we are translating at the moment */
	/**
	 * Variables for tracking the channel name (prefix) of each operand of the
	 * current node.
	 * <p> currentPrefixing: Channel name of input and output communication.
	 * <p> currentPrefixingTypes: Types associated with the channel
	 *
	 * @see String
	 * @see List
	 */
	private String currentPrefixing;
	/** Represents the list of channel ascriptions we are dealing with */
	private List currentPrefixingTypes; // List of CspType for the actual channel
	/** Used to specify if a process is being translated and which is */
	private String currentType;
	/**
	 * Snapshot of procsInfo's keys taken once in the constructor. declareMutualRecConstants
	 * defines each process name as its index here, and
	 * translateProcessesDefinitionsMutualRecursion walks the same list, so both must see this one
	 * fixed order.
	 */
	private List<String> processesIds;
	/** Keeps track of the input variables defined in the process */
	private List inputVariables;
	/**
	 * For each input variable, a stack of the Handel-C type it was declared with; the top is the
	 * binding in scope. Multi-sync translation reads it to cast values copied out of seqOfSync or
	 * seqOfInputNotSync into the variable.
	 */
	private Hashtable<String, Stack<String>> inputVarTypes;
	/**
	 * For each input variable, a stack of the name to emit for it. The name is the variable
	 * itself, or the bus variable when it was read from an input bus, so later references read the
	 * bus variable. caseACspConstantCallExpr emits the top entry.
	 */
	private Hashtable<String, Stack<String>> inputVarRenaming;
	private boolean isProjection;
	/** Used in array access translation */
	private Stack tagsArgsLeftStack;
	/** Used in array access translation */
	private Stack tagsArgsTotalStack;
	/**
	 * Runs in step with tagsArgsLeftStack: each entry is the list of parameter types still to
	 * index for an open tag. Its head decides whether the current index gets an unsigned cast and
	 * a closing parenthesis.
	 */
	private Stack tagsTypesStack;
	/**
	 * One set of forced-interleaving channels per enclosing parallel composition.
	 * translateConcurrency pushes a set before translating both operands and pops it afterwards;
	 * translateForcedSyncSet reads the top.
	 */
	private Stack forcedInterleaving;
	/** Use helper variables in tail-recursive/mutually-recursive calls? */
	private Boolean useBranchIds;
	/**
	 * Collected during caseStart when the specification declares no input buses or no output
	 * buses. These are warnings only; translation continues either way.
	 */
	private List<Warning> warnings;
	/**
	 * True only while caseACspRenamingProcess translates the process under a renaming.
	 */
	private boolean isRenaming; //Indicará si estamos actualmente en un renaming
	/**
	 * Maps the source text of an old event to the list of texts it is renamed to. The list is
	 * rebuilt for each renaming process by caseACspSubstitution.
	 */
	private Hashtable<String, List<String>> currentSubstitutions;
	//Parámetros para manejar el método caseACspLetExpr
	private boolean hasLetDefinition;
	/** Are we translating the communications within a multisynchronisation? */
	//for multi-sync cases
	private boolean isMultiSync = false;
	
	//Direction of arguments
	private static boolean IS_ARGUMENT = true;
	/**
	 * Value for the isArgument flag of translateFormalArgumentsCopies: false makes each copy a
	 * standalone statement ended by END_COMMAND, whereas true would emit it as a comma-led
	 * parameter.
	 */
	private static boolean IS_NOT_ARGUMENT = false;	
	
	//Direction of declaration
	private static boolean IS_DECLARATION = true;
	/**
	 * Value for the isDeclaration flag. Declarations emit "type copy", while IS_NOT_DECLARATION
	 * emits the assignment "copy = parameter;".
	 */
	private static boolean IS_NOT_DECLARATION = false;	
	
	//Inclusion of PRI ALT semantics
	// denotes whether the PriAlt shall be used or the original CspExternalChoice
	private static boolean IS_PRI_ALT = true;
	/**
	 * Passed as isPriAlt to translatePrefix. Inside a prialt the prefix yields only the guard
	 * text: no input variable is declared, and the caller supplies the case and the continuation.
	 */
	private static boolean IS_NOT_PRI_ALT = false;

	//Use of the default ALT instruction
	private static boolean USE_DEFAULT = true;
	private static boolean DO_NOT_USE_DEFAULT = false;
	
	/**
	 * Definition lists met in let expressions while a process body is translated.
	 * caseACspProcessDefinition translates them after the enclosing function is closed and then
	 * clears the list. The field stays null until the first let is seen.
	 */
	public List<PDefinitionList> definitionInLet;
	
	
	/**
	 * Receives the analysis visitors that have already walked the specification; this visitor only
	 * reads their results while it emits Handel-C.
	 */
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
		// Copies the process names once, so every later loop over processesIds sees the same order
		// even though Hashtable enumeration order is unspecified.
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
		// With multi-sync, every process function takes a leading BRANCH BRANCH_ID parameter.
		// Every call then passes BRANCH_ID plus the node's branch offset, so code inside can index
		// MULTI_SYNC_ID_LUT by branch.
		useBranchIds = parallelismAnalyser.isMultiSync();
		warnings = new Vector();
	}
	
	private String getCurrentDefinition() {
		return currentDefinition;
	}

	public List<Warning> getWarnings() {
		return warnings;
	}

	/**
	 * Order matters here: the process bodies are appended first, and everything after them is
	 * prepended. The resulting file therefore reads in reverse call order: clock, sync constants,
	 * datatypes, channel datatypes, the multi-sync blocks, channels, constants and functions,
	 * buses, the multi-sync id table and library, the process prototypes, and finally the bodies.
	 */
	@Override
	public void caseStart(Start node) {
		// Without mutual recursion, each definition is visited and becomes its own inline
		// function. With mutual recursion the specification is not visited at all; every body is
		// emitted into one switch-based function instead.
		if (!recursion.getMutualRecursion()) {
			node.getPSpecification().apply(this);
		}else {
			translateProcessesDefinitionsMutualRecursion();
		}
		// Processes are then referred to either by a #define id, which the mutual-recursion switch
		// dispatches on, or by an inline prototype placed above the bodies.
		if (recursion.getMutualRecursion()) {
			declareMutualRecConstants();
		}else {
			declareProcessesPrototypes();
		}
		// The control and client generators prepend their own function bodies as they run and
		// return prototypes. Prepending the prototypes afterwards puts each declaration above
		// every body that uses it, with the comment and the id table above those.
		if (parallelismAnalyser.isMultiSync()) {
			List<String> prototypes = new Vector();
			prototypes.addAll(declareMultiSyncControls());
			prototypes.addAll(declareMultiSyncClients(node));
			for (String prototype : prototypes) {
				// Each prototype is prepended in turn, so the list ends up in reverse order in the
				// output, which is harmless for declarations.
				hcCode = (prototype) + hcCode;
			}
			hcCode = HandelC.getInstance().generateComment("Multi-Synchronization Prototypes") + hcCode;
			declareMultiSyncIdLUT();
		}
		// A specification without input or output buses still translates; the caller can read
		// these warnings through getWarnings.
		if (channels.getInputBuses().isEmpty()) {
			warnings.add(new Warning(Messenger.WARNING_NO_INPUT_BUSES));
		}
		if (channels.getOutputBuses().isEmpty()) {
			warnings.add(new Warning(Messenger.WARNING_NO_OUTPUT_BUSES));
		}
		// From here on each call prepends, so the first declared block ends up lowest. For
		// example, declareClock runs last and its clock definition becomes the first line of the
		// file.
		declareBuses();
		declareConstantsAndFunctions();
		declareChannels();
		// The multi-sync helpers are prepended after the channels, so in the output they appear
		// above the channel declarations, which may use their types.
		if (parallelismAnalyser.isMultiSync()){
			declareAuxiliaryMultiSyncMacros();
			declareMultiSyncDatatypes();
			declareMultiSyncConstants();
			declareActionsOnChannelsConstants();
			declareBranches();
		}
		// The channel enumeration comes after the multi-sync blocks in call order and therefore
		// above them in the output, where MULTI_SYNC_ID_LUT and the structures can index by
		// CHANNEL.
		declareChannelsDatatypes();
		declareDatatypes();
		declareSyncConstants();
		declareClock();
	}
	
	/**
	 * Assertions are checks on the specification and produce no Handel-C.
	 */
	@Override
	public void caseACspAssert(ACspAssert node) {
		//VOID
	}


	/**
	 * Emits one inline function per non-main process, or main for MAINP. Let definitions found
	 * while translating the body are then emitted as further functions after this one.
	 */
	@Override
	public void caseACspProcessDefinition(ACspProcessDefinition node) {
		String name = node.getName().toString().trim();
		// Reports progress on standard output for each definition visited.
		System.out.println("ProcessesTranslatorVisitor :: caseACspProcessDefinition -> Process " + name);
		setCurrentDefinition(name);	
		// MAINP becomes the Handel-C main function; any parameters it has are not translated.
		if (name.equals(HandelC.MAINP)) {
			PExpression expression = node.getExpression();			
			declareMainFunction(expression);
		}else {			
			// Under mutual recursion this branch adds nothing: the bodies were already placed
			// inside the switch by translateProcessesDefinitionsMutualRecursion.
			if (!recursion.getMutualRecursion()) {
				ACspParameters parameters = (ACspParameters)node.getParameters();
				node.getExpression();
				// An absent parameter node is replaced by an empty one, so
				// translateFormalArguments yields just the parentheses, or only BRANCH_ID when
				// branch ids are in use.
				if (parameters == null) {
					parameters = new ACspParameters();
				}
				hcCode += HandelC.getInstance().generateComment(Messenger.PROCESS + HandelC.SPACE + name);
				hcCode += HandelC.INLINE + HandelC.SPACE;	
				hcCode += HandelC.VOID + HandelC.SPACE + name;
				hcCode += translateFormalArguments(parameters, currentDefinition);
				hcCode += HandelC.BLOCK_BEGIN;
				// For a tail-recursive process the body runs inside while(KEEP_LOOPING). A
				// self-call in tail position assigns the parameter copies and sets KEEP_LOOPING
				// true instead of calling, and parameter references read the copies.
				if (recursion.getTailRecursiveProcesses().contains(currentDefinition)) {
					hcCode += HandelC.BOOLEAN + HandelC.SPACE;
					hcCode += HandelC.KEEP_LOOPING;
					hcCode += HandelC.END_COMMAND;
					// First the copies are declared, then each is assigned from its parameter.
					// Both must come before the loop, so the first iteration sees the caller's
					// arguments.
					hcCode += translateFormalArgumentsCopies(parameters, currentDefinition, IS_DECLARATION, IS_NOT_ARGUMENT);
					hcCode += translateFormalArgumentsCopies(parameters, currentDefinition, IS_NOT_DECLARATION, IS_NOT_ARGUMENT);
					hcCode += keepLooping(HandelC.LOGICAL_TRUE);
					hcCode += HandelC.WHILE;
					hcCode += HandelC.PAR_BEGIN + HandelC.KEEP_LOOPING + HandelC.PAR_END;
					hcCode += HandelC.BLOCK_BEGIN;
						// KEEP_LOOPING is cleared at the start of each pass, so the loop ends
						// unless the body reaches a tail call that sets it again.
						hcCode += keepLooping(HandelC.LOGICAL_FALSE);
						hcCode += HandelC.SEQUENCE + HandelC.BLOCK_BEGIN;
								// The body comes from procsInfo rather than from this node; the
								// same lookup is used under mutual recursion.
								procsInfo.getProcDefinition(name).apply(this);
						hcCode += HandelC.BLOCK_END;
					hcCode += HandelC.BLOCK_END;
				}else {		
					procsInfo.getProcDefinition(name).apply(this);
				}
				hcCode += HandelC.BLOCK_END;
			}
		}
		// Let definitions collected by caseACspLetExpr become top-level functions after this one.
		// The flag is cleared before each one is applied, and the list is emptied afterwards, so
		// the next definition starts clean.
		if (hasLetDefinition) {
			for (PDefinitionList letProcess : definitionInLet) {
				hasLetDefinition = false;
				letProcess.apply(this);
			}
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

	
	/**
	 * Resolves an identifier inside an expression, and the order of the tests decides what it
	 * becomes. Boolean-typed names are printed as written; then come input variables, possibly
	 * renamed; then process parameters; then type branches; then tags, which become a lookup-table
	 * access; then constants. A name matching none of these emits nothing.
	 */
	@Override
	public void caseACspConstantCallExpr(ACspConstantCallExpr node) {
		String name = node.getName().getText();
		node.getCspType().getName();
		// The comparison is on the type's string form against CspUtil's name for the boolean type,
		// so the literal text of the node is emitted unchanged.
		if (node.getCspType().toString().equals(CspUtil.getBoolType())) {
			hcCode += node.toString().trim();
		}else if (inputVariables.contains(name)) {			
			//The input variable may have been renamed
			if (inputVarRenaming.containsKey(name)) {
				// peek gives the innermost binding. For example, a variable last read from an
				// input bus resolves to that bus's variable name.
				name = inputVarRenaming.get(name).peek();
			}			
			hcCode += name;
		}else if (procsInfo.isArgumentOf(name,currentDefinition)) {
			// Inside a tail-recursive or mutually recursive body the loop updates the copies, not
			// the parameter, so the copy name is emitted: the process name, then LOCAL_COPY, then
			// the variable name.
			if (recursion.getTailRecursiveProcesses().contains(currentDefinition) || recursion.getMutualRecursion()) {
				hcCode += copyName(currentDefinition,name,IS_NOT_DECLARATION);
			}else {
				hcCode += name;
			}
		}else if (types.isATypeBranch(name)){
			//Branch
			hcCode += name;
		}else if (types.isTag(name)) {
			// A tag call emits its lookup table name and opens an index. The parameter count is
			// pushed twice: once as a countdown and once as the total. For a tag with two
			// parameters, 2 and 2 are pushed together with its two types, and the following
			// projections consume them.
			String parent = types.getTagParent(name);
			String lookupTableName = HandelC.getInstance().getLookupTableName(parent,name);
			//How many tag parameters the tag has?
			Integer tagSize = new Integer(types.getTagValues(name).size());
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

	
	/**
	 * Emits if ((BOOLEAN)(condition)) { then } else { else }; with the condition cast through
	 * BOOLEAN.
	 */
	@Override
	public void caseACspIfProcess(ACspIfProcess node) {
		hcCode += HandelC.IF + HandelC.PAR_BEGIN;
		// Expression mode is on only while the condition is translated and off again before either
		// branch, since the branches are processes.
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

	
	/**
	 * Same shape as the if process, but the else branch is STOP, so a false guard leaves the
	 * process waiting on INEXISTENT_CHANNEL instead of continuing.
	 */
	@Override
	public void caseACspGuardedProcess(ACspGuardedProcess node) {
		hcCode += HandelC.IF + HandelC.PAR_BEGIN;
		setIsExpression(true);
		hcCode += HandelC.PAR_BEGIN + HandelC.BOOLEAN + HandelC.PAR_END + HandelC.PAR_BEGIN;
		node.getGuardExpr().apply(this);
		hcCode += HandelC.PAR_END;
		setIsExpression(false);
		hcCode += HandelC.PAR_END + HandelC.BLOCK_BEGIN + HandelC.SPACE;
		node.getProcess().apply(this);
		hcCode += HandelC.BLOCK_END + HandelC.ELSE + HandelC.BLOCK_BEGIN + HandelC.SPACE;
		// STOP is rendered as an input from INEXISTENT_CHANNEL, which declareChannels declares as
		// a SYNC_TYPE channel; no code in this class outputs to it.
		hcCode += getStopImpl();
		hcCode += HandelC.BLOCK_END + HandelC.END_COMMAND;
	}

	
	/**
	 * Emits seq { prefix; continuation; } and then ends the scope of any input variable the prefix
	 * introduced.
	 */
	@Override
	public void caseACspPrefixProcess(ACspPrefixProcess node) {
		hcCode += HandelC.SEQUENCE;		
		hcCode += HandelC.BLOCK_BEGIN;		
		
		PEvent event = node.getEvent();
		LinkedList comm = ((ACspEvent)node.getEvent()).getComunication();
		LinkedList proj = ((ACspEvent)node.getEvent()).getProjection();
		PHelp proc = node.getProcess();
		
		// The four-argument overload returns the name of the input variable newly bound by this
		// prefix, or null when there is none or the name was already bound.
		String inputVar = translatePrefix(event, comm, proj, IS_NOT_PRI_ALT);
		hcCode += HandelC.END_COMMAND;		
		proc.apply(this);
		hcCode += HandelC.END_COMMAND;
		hcCode += HandelC.BLOCK_END;
		// Leaving the scope removes the variable and pops its renaming and type stacks, so an
		// outer binding of the same name becomes visible again. A prefix that reused an existing
		// name got null back and removes nothing.
		if (inputVar != null) {
			inputVariables.remove(inputVar);
			removeInputVarRenaming(inputVar);
			removeInputVarType(inputVar);
		}
	}
	
	/**
	 * Variant of the prefix translation for channels that are both forced-interleaving channels
	 * and synchronised by more than one set of branches. Those channels are renamed per branch set
	 * by the five-argument translatePrefix, which also emits the continuation itself.
	 */
	public void caseACspPrefixProcess_withRenaming(ACspPrefixProcess node) {
		hcCode += HandelC.SEQUENCE;		
		hcCode += HandelC.BLOCK_BEGIN;		
		
		PEvent event = node.getEvent();
		LinkedList comm = ((ACspEvent)node.getEvent()).getComunication();
		LinkedList proj = ((ACspEvent)node.getEvent()).getProjection();
		PHelp proc = node.getProcess();
		
		String channel = ((ACspEvent)event).getChannelName().toString().trim();
		boolean isForcedInterleaving = false;
		// Compares the channel against the channel part of every forced-interleaving key; any
		// match sets the flag, and the loop keeps scanning.
		for (String syncChannel : parallelismAnalyser.getForcedInterleavingLUT().keySet()) {
			String forcedChannel = HandelC.getInstance().getChannel(syncChannel); 
			if (channel.equals(forcedChannel)) {
				isForcedInterleaving = true;
			}
		}		
		String inputVar;
		// The realSyncLUT key has the form CHAN_DECL + "_" + channel. With only one
		// synchronisation set there is nothing to rename, so the ordinary path is taken.
		if (isForcedInterleaving && parallelismAnalyser.getRealSyncLUT().containsKey(HandelC.CHAN_DECL + HandelC.UNDERSCORE + channel) && parallelismAnalyser.getRealSyncLUT().get(HandelC.CHAN_DECL + HandelC.UNDERSCORE + channel).size() > 1) {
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
		// Stays null unless this prefix introduces a new input variable, in the non-prialt case or
		// on an input bus.
		String inputVar = null;

		String channel = ((ACspEvent) event).getChannelName().toString().trim();
		setIsExpression(true);

		// Three cases: an ordinary channel, an output bus (a variable assignment), or an input bus
		// (a read into the bus variable).
		if (!channels.getBuses().contains(channel)) {
			currentPrefixing = channel;
			ListIterator commIter = comm.listIterator(0);
			ListIterator projIter = proj.listIterator(0);
			String channel_name = HandelC.getInstance().getChannelName(
					currentPrefixing);

			parallelismAnalyser.getCommunicationAction(currentDefinition, channel_name, comm);
			// The type list is cloned because opening array indices removes types from it one by
			// one; working on a copy leaves the channel's stored signature intact for the next
			// prefix.
			currentPrefixingTypes = ListUtil.clone(channels
					.getChannelType(currentPrefixing));
			// vamos determinar as variaveis para este prefixo

			if (!isPriAlt)
				inputVar = declareInputVar(comm, channel);

			// hcCode is borrowed as scratch space. The projection and communication text and the
			// continuation text are captured separately; then the original buffer is restored and
			// the pieces are joined.
			String backupHcCode = hcCode;
			hcCode = "";

			// first the projections
			while (projIter.hasNext()) {
				Object next = projIter.next();
				((ACspProjection) next).apply(this);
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
				// Only the first communication is translated; its case method records the read or
				// write direction as a side effect.
				Object next = commIter.next();
				if (next instanceof ACspInputComunication) {
					((ACspInputComunication) next).apply(this);
				} else if (next instanceof ACspOutputComunication) {
					((ACspOutputComunication) next).apply(this);
				}
			}

			// The communication text is kept apart so it can be repeated once per branch set in
			// the dispatch below.
			String translationOfProjAndComm = hcCode;
			hcCode = "";
			setIsExpression(false);
			// The continuation is translated as statements, so expression mode is off for it and
			// restored afterwards for the rest of the prefix.
			proc.apply(this);
			setIsExpression(true);

			String translationOfProcess = hcCode;
			hcCode = backupHcCode;
			// Outside prialt the prefix becomes a dispatch on BRANCH_ID. For each branch, every
			// synchronisation set containing it adds a case on the channel suffixed with the set's
			// names. With sets {0,1} and {2}, branches 0 and 1 both offer the _0_1 variant, and
			// branch 2 offers the _2 variant.
			if (!isPriAlt) {
				Set<Set<Integer>> setOfFriendsInMultiSync = parallelismAnalyser
						.getRealSyncLUT().get(
								HandelC.CHAN_DECL + HandelC.UNDERSCORE + channel);

				int numberOfBranches = parallelismAnalyser.getNumberOfBranches();
				String prefixTranslation = "";
				// Branches belonging to no set get no arm, so they are left out of the if/else
				// chain entirely.
				for (int branch = 0; branch < numberOfBranches; branch++) {
					String cases = "";
					for (Set<Integer> friends : setOfFriendsInMultiSync) {
						if (friends.contains(branch)) {
							cases += "case " + channel + HandelC.UNDERSCORE
									+ SetUtil.branchesName(friends) + translationOfProjAndComm;
							cases += " : { delay; } break; ";
						}
					}
					// Arms after the first are joined with else, forming one if/else-if chain over
					// BRANCH_ID.
					if (!cases.equals("")) {
						if (!prefixTranslation.equals(""))
							prefixTranslation += "else ";
						prefixTranslation += "if (BRANCH_ID == " + branch + ") { prialt { ";
						prefixTranslation += cases;
						prefixTranslation += "} } ";
					}
				}

				// Each case body is only a delay; the continuation follows the whole dispatch and
				// runs once, whichever case fired.
				hcCode += prefixTranslation;

				hcCode += HandelC.END_COMMAND;
				if (!translationOfProcess.equals(""))
					hcCode += translationOfProcess + HandelC.END_COMMAND;
			} else {
				// Inside prialt only the channel name and the projection and communication text
				// are produced; the caller wraps them in case and adds the continuation.
				hcCode += currentPrefixing;
				hcCode += translationOfProjAndComm;
			}

			// Clearing currentType means a later closeArrayAccessChannelSync outside this prefix
			// emits nothing.
			currentType = "";
		} else if (channels.getOutputBuses().contains(channel)) {
			// Output bus: emits busVar = expression; using the expression of the first
			// communication.
			hcCode += HandelC.getInstance().getOutBusVarName(channel);
			hcCode += HandelC.ASSIGNMENT;
			ListIterator commIter = comm.listIterator(0);
			Object next = commIter.next();
			if (next instanceof ACspOutputComunication) {
				((ACspOutputComunication) next).getExpression().apply(this);
			}
			hcCode += HandelC.END_COMMAND;
		} else if (channels.getInputBuses().contains(channel)) {
			// Input bus: reads the bus through its method into the bus variable. checkInput then
			// binds the input variable and renames it to that bus variable, so later references
			// read the value just stored.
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

	/**
	 * Translates one ".expr" projection. With no tag pending, each projection is a new index of
	 * the channel array. While a tag is open, projections fill that tag's parameters instead. For
	 * c.t.1.2 with a two-parameter tag t, projection 1 pops 2 and pushes 1; projection 2 pops 1,
	 * emits "][" because 1 is less than 2, and pushes 0; then the zero entry is popped and "]"
	 * closes the tag.
	 */
	@Override
	public void caseACspProjection(ACspProjection node) {

		// No open tag: close the previous channel index if one is open, open the next one, and
		// emit the index expression.
		if (tagsArgsLeftStack.isEmpty()) {
			nextArrayAccessChannelSync();
			node.getCallExpr().apply(this);

		} else {

			// Pops the remaining and total argument counts of the innermost open tag.
			int argsLeft = ((Integer) tagsArgsLeftStack.pop()).intValue();
			int argsTotal = ((Integer) tagsArgsTotalStack.pop()).intValue();
			// A finished tag still on the stack is closed first, and so is each enclosing finished
			// tag, until an entry with arguments left is found.
			if (argsLeft == 0) {
				while (argsLeft == 0) {
					closeArrayAccessTypeConstructor();
					if (!tagsArgsLeftStack.isEmpty()) {
						argsLeft = ((Integer) tagsArgsLeftStack.pop()).intValue();
						argsTotal = ((Integer) tagsArgsTotalStack.pop()).intValue();
					}
				}
				// The popped entry is pushed back with one argument fewer, or dropped entirely
				// when nothing is left.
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
			// A count below the total means this is not the tag's first argument, so the previous
			// index is closed and the next one opened.
			if (argsLeft < argsTotal) {
				nextArrayAccessTypeConstructor();
			}
			// Once every tag is closed, this projection belongs to the channel again and opens a
			// new channel index.
			if (tagsArgsLeftStack.isEmpty()) {
				nextArrayAccessChannelSync();

			}

			// The expression itself may be another tag call, which pushes a new entry, opens its
			// own lookup-table index, and nests.
			node.getCallExpr().apply(this);
			// Tags whose arguments are all consumed are popped and closed right away, innermost
			// first.
			if (!tagsArgsLeftStack.isEmpty())
				while (!tagsArgsLeftStack.isEmpty()
						&& ((Integer) tagsArgsLeftStack.peek()).intValue() == 0) {
					tagsArgsLeftStack.pop();
					tagsArgsTotalStack.pop();
					closeArrayAccessTypeConstructor();
				}
		}
	}

	/**
	 * In multi-sync mode only the variable text is emitted, because the caller uses it as a name
	 * to assign; otherwise the output is "?" followed by the parameter. Either way the
	 * definition's channel direction is recorded as A_READ, which bare events on this channel
	 * consult later.
	 */
	@Override
	public void caseACspInputComunication(ACspInputComunication node) {
		if (!isMultiSync)
			hcCode += HandelC.INPUT_COMMUNICATION;
		if (!isMultiSync)
			hcCode += HandelC.SPACE;
		node.getParam().apply(this);
		// Records the direction under the current definition and channel, so later bare events on
		// the same channel pick up A_READ.
		directives
				.putProcChannelInOut(currentDefinition, currentPrefixing, HandelC.A_READ);
	}

	/**
	 * Mirror of the input case: the output is "!" followed by the expression, or the bare
	 * expression in multi-sync mode, and the direction is recorded as A_WRITE.
	 */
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

	/**
	 * STOP: an input of SYNC_IN from INEXISTENT_CHANNEL, terminated by END_COMMAND.
	 */
	private String getStopImpl() {
		return HandelC.INEXISTENT_CHANNEL + HandelC.INPUT_COMMUNICATION
				+ HandelC.SYNC_IN + HandelC.END_COMMAND;
	}

	/**
	 * Translates a process reference. SKIP emits nothing and STOP emits the stop input. Otherwise,
	 * without mutual recursion, it emits either a plain call or, for a tail self-call, copy
	 * assignments that loop back. With mutual recursion it emits copy assignments followed either
	 * by entering the recursion function from main or by setting its program counter.
	 */
	@Override
	public void caseACspProcessCallExpr(ACspProcessCallExpr node) {
		String name = node.getName().getText();
		setIsExpression(true);

		// SKIP leaves no statement at all.
		if (name.equals(CspUtil.getSkip())) {

		} else if (name.equals(CspUtil.getStop())) {
			hcCode += getStopImpl();
		} else if (!recursion.getMutualRecursion()) {
			// An ordinary call is any call that is not a self-call inside a tail-recursive
			// process.
			if (!name.equals(currentDefinition)
					|| !recursion.getTailRecursiveProcesses().contains(
							currentDefinition)) {
				// translateRealArguments appends to hcCode, so the buffer is emptied first to
				// capture "(args);" and then spliced after the process name.
				String hcCodeBackup = hcCode;
				hcCode = "";
				translateRealArguments(node, currentDefinition);
				hcCode += HandelC.END_COMMAND;
				hcCode = hcCodeBackup + name + hcCode;
			} else {
				// Tail self-call: the arguments go into the copies and KEEP_LOOPING is set true,
				// so the enclosing while loop runs the body again instead of nesting a call.
				translateRealArgumentsCopies(node, currentDefinition);
				hcCode += keepLooping(HandelC.LOGICAL_TRUE);
			}
		} else {
			// Under mutual recursion every call, including the first one from main, passes
			// arguments by assigning the callee's copies, because the shared switch function has
			// no per-process parameters.
			translateRealArgumentsCopies(node, currentDefinition);
			// Only main calls the recursion function. From inside it, a call sets PROGRAM_COUNTER
			// to the callee's id and keeps looping, so the switch dispatches to the callee on the
			// next pass.
			if (isTranslatingMain()) {
				hcCode += HandelC.MUTUAL_RECURSION;
				hcCode += HandelC.PAR_BEGIN;
				if (useBranchIds) {
					hcCode += HandelC.BRANCH_ID + HandelC.MATH_SUM
							+ parallelismAnalyser.getNodeBranchId(node);
					hcCode += HandelC.SEP_ARGUMENTS;
				}
				hcCode += name + HandelC.PAR_END + HandelC.END_COMMAND;
			} else {
				// PROGRAM_COUNTER = name; relies on the #define from declareMutualRecConstants to
				// turn the process name into its numeric id.
				hcCode += HandelC.PROGRAM_COUNTER;
				hcCode += HandelC.SPACE;
				hcCode += HandelC.ASSIGNMENT + HandelC.SPACE;
				hcCode += name + HandelC.END_COMMAND;
				hcCode += keepLooping(HandelC.LOGICAL_TRUE);
			}
		}

		setIsExpression(false);
	}

	/**
	 * A dotted expression: the call expression is emitted first, then each projection through
	 * caseACspProjection, which opens, fills and closes the array indices.
	 */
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

	/**
	 * All three parallel operators produce the same par block through translateConcurrency; they
	 * differ only in how the analyser computes the forced-interleaving channel set.
	 */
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

	/**
	 * Internal choice follows the directive. At compile time the left operand is always taken. At
	 * run time a random value picks between the two operands. Any other directive value emits
	 * nothing.
	 */
	@Override
	public void caseACspInternalChoiceProcess(ACspInternalChoiceProcess node) {
		if (directives.getIntChoice().equals(Directives.COMPILE_TIME)) {
			/*
			 * At compile time the choice is resolved by translating only the
			 * left process
			 */
			node.getLeftProcess().apply(this);
		} else if (directives.getIntChoice().equals(Directives.RUN_TIME)) {
			// Run-time choice: RANDOM(RANDOM_VAR) updates the variable first, then the remainder
			// of RANDOM_VAR by 2 compared with MATH_ZERO selects the left operand, and any other
			// value selects the right one. The RANDOM macro and RANDOM_VAR are generated by
			// declareAuxiliarySetMacros under the same directive.
			hcCode += HandelC.SEQ;
			hcCode += HandelC.BLOCK_BEGIN;
			hcCode += updateRandomVar();
			hcCode += HandelC.END_COMMAND;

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

	/**
	 * Emits RANDOM(RANDOM_VAR), the statement that advances the random variable before it is
	 * tested.
	 */
	private String updateRandomVar() {
		return HandelC.RANDOM + HandelC.PAR_BEGIN + HandelC.RANDOM_VAR
				+ HandelC.PAR_END;
	}

	/**
	 * External choice. Input variables for every initial are declared at the top of one block, so
	 * each case can assign them and each continuation can read them. The cases are then emitted,
	 * guarded or plain, and finally the variables are taken out of scope.
	 */
	@Override
	public void caseACspExternalChoiceProcess(ACspExternalChoiceProcess node) {
		hcCode += HandelC.BLOCK_BEGIN;

		// Get channels on which each process will communicate
		InitialsExtractorVisitor initialsExtractor = new InitialsExtractorVisitor();
		// A fresh extractor walks this choice once and collects its initial events, together with
		// each one's communications, projections, guard and continuation.
		node.apply(initialsExtractor); // traverses the tree once to find the
		// initials
		// for each process
		List keys = initialsExtractor.keyList();

		// Declaration of variables for each branch to wait patiently for
		// communication
		for (int i = 0; i < keys.size(); i++) {

			// Each declareInputVar call sets currentPrefixing first, because the declaration looks
			// up the type of the channel currently being prefixed.
			PEvent event = (PEvent) keys.get(i);
			LinkedList comm = initialsExtractor.getCommunication(event);

			this.currentPrefixing = ((ACspEvent) event).getChannelName().toString()
					.trim();

			// Declared here, ahead of any case, so that a variable bound by one case is in scope
			// in that case's continuation.
			this.declareInputVar(comm, currentPrefixing);
		}

		List guardedList = initialsExtractor.getGuardedKeyList();

		// If any initial carries a guard, every combination of false guards gets its own
		// selection; otherwise a single selection covers all initials.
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
			// extractVarName yields the last input parameter of the event, and the same three
			// removals as for a prefix end its scope.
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


	


	/**
	 * Emits an external choice mixing multi-sync channels with ordinary prefixes. First an offer
	 * is sent on every multi-sync channel. Then a loop uses prialt to wait on the multi-sync
	 * replies and the ordinary prefixes, completes the handshake of the chosen multi-sync, and
	 * withdraws from the others. Finally it dispatches to the continuation of the chosen event:
	 * multi-sync events are numbered 0 to m-1, ordinary ones from m upward.
	 */
	private void translateOutputInMSync(List<String> msChannels,
			List<String> inChannels, List<String> outChannels,
			InitialsExtractorVisitor initials) {
		Hashtable<String, String> channelProj = new Hashtable<String, String>();
		String channelName;

		// With several multi-sync channels Local_M is an array and the offers are sent in
		// parallel; with one it is a plain variable, without the par or an index.
		hcCode += "sMessageValue Local_M"
				+ (msChannels.size() > 1 ? "[" + msChannels.size() + "]; par {"
						: ";");

		List eventList = initials.keyList();
		// Multi-sync events are numbered by countMS in eventList order. The three loops below
		// repeat the same order, so each index names the same channel in Local_M, withdraw and
		// chosenId.
		for (int i = 0, countMS = 0; i < eventList.size(); i++) {
			PEvent event = (PEvent) eventList.get(i);
			channelName = ((ACspEvent) event).getChannelName().getText().trim();

			if (!msChannels.contains(channelName))
				continue;

			// The offer's M field is the branch's id on this channel from MULTI_SYNC_ID_LUT,
			// prefixed with "0 @" and cast to integer_message, and it is sent on the to_ channel.
			hcCode += (msChannels.size() > 1 ? ("{Local_M" + "[" + countMS
					+ "]") : "Local_M")
					+ ".M = " // set id of the mSyncChannel,
					+ "(integer_message)(0 @ " + "MULTI_SYNC_ID_LUT" + "["
					+ HandelC.getInstance().getChannelName(channelName) + "]["
					+ "BRANCH_ID" + "]" + ");" + "to_" + channelName;

			// Records where the projection text starts, so that substring can capture just the
			// index text and reuse it for the from_ channel and the withdraw entries.
			int length = hcCode.length();

			// Initializes the control variables.
			currentPrefixing = channelName;
			// The channel's type list is cloned again for each channel, since opening projections
			// consumes it.
			currentPrefixingTypes = ListUtil.clone(channels
					.getChannelType(currentPrefixing));

			// Projection.
			LinkedList proj = initials.getProjection(event);
			for (ListIterator projIter = proj.listIterator(0); projIter
					.hasNext();) {
				Object next = projIter.next();

				((ACspProjection) next).apply(this);

				if (!projIter.hasNext())
					closeArrayAccessChannelSync();
			}
			currentType = "";

			// Keyed by channel name. A channel appearing twice in the initials therefore keeps
			// only its last projection text.
			channelProj.put(channelName, hcCode.substring(length));

			// Completes the send: to_chan[proj][id]!Local_M, with the channel's id indexing the
			// last dimension.
			hcCode += "[" + "MULTI_SYNC_ID_LUT" + "["
					+ HandelC.getInstance().getChannelName(channelName) + "]["
					+ "BRANCH_ID" + "]]" + "!Local_M"
					+ (msChannels.size() > 1 ? "[" + countMS + "];};" : ";");
			countMS++;
		}
		// Closes the par opened for the array case; a single offer needs no closing brace.
		hcCode += (msChannels.size() > 1 ? "};" : "");

		// Declares the loop state. channelsInSync and chosenId get widths from MathUtil, sized for
		// the multi-sync count and the total count of initials. withdraw holds one descriptor per
		// multi-sync channel.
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

		// Builds the prialt cases and, for each multi-sync channel, a withdraw descriptor holding
		// pointers to its to_ and from_ channels and its id.
		String withdraw = "";
		// The two counters give multi-sync events ids 0 to m-1 and other events ids m, m+1, and so
		// on, matching the dispatch at the end.
		for (int i = 0, countMS = 0, countNotMS = 0; i < eventList.size(); i++) {
			PEvent event = (PEvent) eventList.get(i);

			channelName = ((ACspEvent) event).getChannelName().getText().trim();
			if (msChannels.contains(channelName)) {
				// A multi-sync case waits for the controller's reply on from_, then marks the
				// multi-sync as chosen and records its index.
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
				// An ordinary initial is translated as a prialt guard through translatePrefix,
				// followed by its offset id. Its continuation is not emitted here but in the final
				// dispatch.
				hcCode += HandelC.CASE + HandelC.SPACE;

				LinkedList comm = initials.getCommunication(event);
				LinkedList proj = initials.getProjection(event);

				translatePrefix(event, comm, proj, IS_PRI_ALT);

				hcCode += HandelC.SPACE + HandelC.CASE_SEP
						+ HandelC.BLOCK_BEGIN
						+ "chosenId = "
						+ (msChannels.size() + countNotMS) + ";"
						+ HandelC.BLOCK_END + HandelC.END_COMMAND + "break;";
				countNotMS++;
			}
		}

		// After the prialt, every withdraw descriptor is filled in parallel, so all of them are
		// ready before any withdraw call.
		hcCode += "}"
				+ // close prialt.
				"par {" + withdraw + "};";

		// Only a multi-sync choice needs the handshake. It uses pointers to the chosen channel
		// pair, the branch's id, and the writer id MULTI_SYNC_WRITER, which declareMultiSyncIdLUT
		// gives to writers as 0.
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

		// Selects the pointers and id of the chosen multi-sync channel by comparing chosenId with
		// each multi-sync index in the same order as before.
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

		// Handshake: the branch sends its id and reads the controller's verdict. On true, the
		// writer sends its value, while the others read the value; with several channels the
		// branch then withdraws from the rest. On false it loops and offers again. If an ordinary
		// event won instead, the branch withdraws from every multi-sync.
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
		// The while loop ends here, so the chosen event's process runs only once the choice is settled.
		hcCode += HandelC.BLOCK_END + HandelC.END_COMMAND;

		// Final dispatch: each initial's continuation runs under the chosenId it was given,
		// computed with the same two counters as the prialt cases.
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
			// Records the buffer length so that an empty continuation, such as SKIP, can be
			// detected and replaced with a delay.
			int lengthOfHcCode = hcCode.length();

			// Process.
			Node process = initials.getProcess(event);
			process.apply(this);

			// An empty if body would not be a statement, so DELAY fills it.
			if (lengthOfHcCode == hcCode.length())
				hcCode += HandelC.DELAY;

			hcCode += HandelC.END_COMMAND + HandelC.BLOCK_END;
		}
		hcCode += HandelC.BLOCK_END;
	}

	/**
	 * Translates an external choice in which some initials are multi-sync channels, through one
	 * MultiSyncClient_MxIxO call. If no initial is a multi-sync channel, it falls back to the
	 * ordinary translateCases.
	 */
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
		// Both conditions mean the same thing here: no initial of this choice uses a multi-sync
		// channel.
		if (syncInChoice.isEmpty() || !choiceWithMultiSync) {
			translateCases(node, initialsExtractor, initialsExtractor.keyList());
			return;
		}
		
		
		// The three channel lists are looked up by definition and node hashCode, the same key
		// MultiSyncVisitor recorded them under.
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
			// Projection text is captured on its own and reused inside the field assignments
			// below.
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
			// This loop body runs at most once: it translates only the first communication, or
			// yields "0" for a bare event.
			for (ListIterator commIter = comm.listIterator(0);;) {
				if (!commIter.hasNext()) {
					commMS = "0";
					break;
				}

				// In multi-sync mode the communication cases emit only the variable or expression
				// text, which becomes the value field or the variable to fill.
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
			// The buffer is restored; the captured pieces are placed into the descriptor
			// assignment strings instead.
			hcCode = hcCodeBackup;

			// Multi-sync channel: the seqOfSync entry gets pointers to the to_ and from_ arrays at
			// this projection, the branch's id, and the channel constant. It is indexed only when
			// there are several.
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
				// Input interrupt: the entry points at the channel so the client can read from it.
				// The variable to fill is remembered by its position among the inputs.
				String hcPrefix = "seqOfInputNotSync"
						+ (inChannels.size() > 1 ? "[" + countInput + "]" : "");
				hcInputChannels += hcPrefix + ".interrupt = " + "&"
						+ eventName + channelProj + "; ";

				countInput++;

				// Store var name to be filled later in the selective multisync.
				varIntrEvent.put(procInputEvent.size(), commMS);

				procInputEvent.add(process);

			} else if (outChannels.contains(eventName)) {
				// Output interrupt: the entry points at the channel and carries the value to send.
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
		// The seqOfSync structure is always declared; the interrupt structures only when this
		// choice has channels of that kind. Each becomes an array when there is more than one.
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
		// Recorded before the lists are merged; they are needed to map a result index back to a
		// seqOfSync or seqOfInputNotSync position.
		int sizeProcInputEvent = procInputEvent.size();

		// The merge order, multi-sync then inputs then outputs, matches the client's return
		// numbering. With two multi-syncs, one input and one output, the results are 0 and 1 for
		// the multi-syncs, 2 for the input and 3 for the output.
		procInputEvent.addAll(procOutputEvent);
		procMSEvent.addAll(procInputEvent);

		// Translates the processes to HandelC code procMSEvent
		for (int i = 0; i < initialsExtractor.keyList().size(); i++) {

			// Checks if it is neccesary to place else.
			if (i != 0) {
				// The result ids form one if/else-if chain, so exactly one continuation runs.
				hcCode += "else ";
			}

			// One arm per result value, from 0 up to the count of initials minus one.
			hcCode += "if (idMultSync == " + i + ") {";

			// Generates the concrete code for the process.
			Node process = (Node) procMSEvent.get(i);

			// Skip is translated as a delay.
			if (process.toString().trim().equals(CspUtil.getSkip()))
				hcCode += HandelC.DELAY;
			else {
				// Fills local input variables.-----------------------------------------------------------------
				if (varMSEvent.containsKey(i)) {
					// A multi-sync read: the variable is assigned the value received through
					// seqOfSync, cast to the type it was declared with when that is known.
					String var = varMSEvent.get(i);

					String varType = null;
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
					// An input interrupt: i minus the multi-sync count gives its position in
					// seqOfInputNotSync. For example, result 2 with two multi-syncs is input 0.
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

	/**
	 * External choice variant for renamed forced-interleaving channels: input variables for every
	 * initial are declared first, then each branch gets its own prialt through
	 * translateCases_withRenaming.
	 */
	public void caseACspExternalChoiceProcess_withRenaming(ACspExternalChoiceProcess node) {
		hcCode += HandelC.BLOCK_BEGIN;
		
		// Performs the comms of all cases.
		InitialsExtractorVisitor initialsExtractor = new InitialsExtractorVisitor();
		// The extractor collects the initials of the choice's operands, together with their
		// communications, projections and continuations.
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
		
		// All prialt text, per-branch dispatch included, is appended inside the block opened
		// above.
		translateCases_withRenaming(node, initialsExtractor);
		
		hcCode += HandelC.BLOCK_END;
	}

	//--------------------
	// Class Members
	

	

	//--------------------
	// Handling Methods
	
	/**
	 * Translate the Handel-C code for choice between processes for the case
	 * where it is necessary to rename the channel if it is slave of forced
	 * interleaving (multisync).
	 * <p> In this case the same channel name occurs in two or more branches of
	 * the choice operator, and then it makes necessary to rename the
	 * channel(s). The channel name is suffixed with the members of the set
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
		// Only channels found in both tables and synchronised by more than one set are renamed;
		// all others keep their name in every branch.
		ForcedInterleavingOnChannel forcedInterleavingLUT = parallelismAnalyser.getForcedInterleavingLUT();

		// Get the list of creator channels of real forced interleaving
		List<String> channelsWithRenaming = new Vector<String>();
		// getKeyNames gives the channel name of each initial; each is checked against both tables
		// with the CHAN_DECL + "_" prefix.
		ListIterator<String> channelNames = initials.getKeyNames().listIterator();
		while (channelNames.hasNext()) {
			String nextChannel = channelNames.next();
			if (forcedInterleavingLUT.containsKey(HandelC.CHAN_DECL + HandelC.UNDERSCORE +nextChannel)) {
				if (realSyncLUT.containsKey(HandelC.CHAN_DECL + HandelC.UNDERSCORE +nextChannel)) {
					if (realSyncLUT.get(HandelC.CHAN_DECL + HandelC.UNDERSCORE +nextChannel).size() > 1) {
						channelsWithRenaming.add(nextChannel);
					}
				}
			}
		}
		
		// Create array of branches
		int numberOfBranches = parallelismAnalyser.getNumberOfBranches();
		// One string per branch accumulates that branch's prialt cases. Each is initialised empty,
		// so appending never meets null.
		String[] branchesTranslation = new String[numberOfBranches];
		for (int branch=0; branch < numberOfBranches; branch++) {
			branchesTranslation[branch] = "";
		}

		// Traverse the list of events occurring as initials of the operands of
		// the choice.
		ListIterator events = initials.keyList().listIterator();
		// For each initial, the guard text and the continuation text are produced once and then
		// copied into every branch that offers it.
		while (events.hasNext()) {
			PEvent event  = (PEvent) events.next();
			LinkedList comm = initials.getCommunication(event);
			LinkedList proj = initials.getProjection(event);
			setIsExpression(true);
			String channel = ((ACspEvent) event).getChannelName().toString().trim();
			currentPrefixing = channel;
			ListIterator commIter = comm.listIterator(0);
            ListIterator projIter = proj.listIterator(0);
			
			// Generate the synchronization for special channels including
	        // shared channels between processes and channel's array access.
            String channel_name = HandelC.getInstance().getChannelName(currentPrefixing);
	        // The returned action is not needed here.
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
					closeArrayAccessChannelSync();
				}
            }
            
            // Without an explicit communication, the direction of the channel
            // is taken from the in/out directive of the current definition.
            if (!commIter.hasNext()) {
                // A bare event takes its direction from the in/out directive; an absent definition
                // or channel entry raises UndefinedChannelInOutException.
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
            // The continuation is captured separately, so it can be placed inside every copy of
            // the case.
            hcCode = "";
			setIsExpression(false);
            
			// Get the process related to this input from the table and apply
			// the visitor for converting it to Handel-C.
			Node process = initials.getProcess(event);
			// The continuation is translated as statements, with expression mode off.
			process.apply(this);
			setIsExpression(true);
			// Backup the contents of the code for processes
			String translationOfProcess = hcCode;
			// Restore the content of the Handel-C code.
			hcCode = backupHcCode;
			// Add code translation of this branch in all the places where it
			// belongs (all the channels in possible sync).
		    if (channelsWithRenaming.contains(channel)) {
				// Renamed channel: each branch gets one case per synchronisation set that contains
				// it, and branches in no set get none for this channel.
				Set<Set<Integer>> setOfFriendsInMultiSync = realSyncLUT.get(HandelC.CHAN_DECL + HandelC.UNDERSCORE +channel);
				for (int branch=0; branch < numberOfBranches; branch++) {
					Iterator<Set<Integer>> friendsIter = setOfFriendsInMultiSync.iterator();
					while (friendsIter.hasNext()){
						Set<Integer> friends = friendsIter.next();
						if (friends.contains(branch)) {
							// The suffix is the set's members in ascending order joined by "_";
							// friends {1,2} give "case ch_1_2", so every branch in that set names
							// the same renamed channel.
							branchesTranslation[branch] += "case " + channel + HandelC.UNDERSCORE + SetUtil.branchesName(friends) + translationOfProjAndComm;
							if (translationOfProcess.equals("")) {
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
				// Channel without renaming: the same case is added to every branch's prialt.
				for (int branch=0; branch < numberOfBranches; branch++) {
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
		// Joins the branches as if (BRANCH_ID == 0) { prialt {...} } else if (BRANCH_ID == 1) ...
		// Every branch gets an arm, even one whose prialt is empty.
		for (int branch=0; branch < numberOfBranches; branch++) {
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
		// ListUtil.powerSet_orderedByCard supplies the subsets of guarded events to try; each
		// subset becomes one arm of an if/else chain.
		List<List> allCases_blockedEvents = ListUtil.powerSet_orderedByCard(blockedEvents);
		boolean firstIF = true;
		for (List<PEvent> blockedList : allCases_blockedEvents) {
			// Arms after the first are joined with else, so the first subset whose guards are all
			// false decides the selection.
			if (! firstIF) {
				hcCode += HandelC.ELSE + HandelC.SPACE;
			}
			// Create the if-then-guard to be translated to guarded cases
			if (! blockedList.isEmpty()) {
				// The condition is !(g1) && !(g2) ... over the guards of the subset, meaning all
				// of those events are disabled. An empty subset gets no condition: its block runs
				// whenever the earlier tests fail, or unconditionally if it comes first.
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
			// The events offered are the guarded ones outside this subset plus every unguarded
			// one. For guarded a and b with unguarded c, the subset {a} offers b and c.
			for (PEvent event : blockedEvents) {
				if (! blockedList.contains(event)) {
					newUnblockedEvents.add(event);
				}
			}
			newUnblockedEvents.addAll(unblockedEvents);
			// Translate the unblocked events with the guards containing those in 
			// the unblocked list
			if (! newUnblockedEvents.isEmpty()) {
                // The choice node is passed along so translateCases can look up this choice's
                // multi-sync channel lists.
                translateCases(node, initials, newUnblockedEvents);
			}
			// Translate all the blocked events to STOP
			else {
				// When every event is blocked, the arm becomes STOP.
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
			// The guard's source text is used as it stands in the condition, without being
			// translated.
			String guard = initials.getGuard(event).toString().trim();
			List<String> guards = ListUtil.clone(guardsExp);
			guards.add(guard);
			List<PEvent> blockeds = ListUtil.clone(blockedEvents);
			blockeds.remove(event);
			List<PEvent> unblockeds = ListUtil.clone(unblockedEvents);
			// First the head is explored as blocked, with its guard added to the negated list,
			// over the rest of the events.
			translateGuardedCases(initials, blockeds, unblockeds, guards, isFirst);
			// Translate case in which the head of blocked events is unblocked
			blockeds = ListUtil.clone(blockedEvents);
			event = (PEvent) ListUtil.head(blockeds);
			blockeds.remove(event);
			unblockeds = ListUtil.clone(unblockedEvents);
			unblockeds.add(event);
			// Then the head is explored as unblocked. isFirst is false from here on, so every
			// later leaf starts with else. For a with g1 and b with g2 the leaves come out as: if
			// (!(g1) && !(g2)) {STOP} else if (!(g1)) {b} else if (!(g2)) {a} else {a, b}.
			translateGuardedCases(initials, blockeds, unblockeds, ListUtil.clone(guardsExp), false);
		}
		else {
			// A leaf: every event has been placed as blocked or unblocked, so the arm is emitted.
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
                // This path passes no choice node to translateCases.
                translateCases(null, initials, unblockedEvents);
			}
		// Translate all the blocked events to STOP
			else {
				hcCode += getStopImpl();
			}
			hcCode += HandelC.BLOCK_END;
		}
	}








	/**
	 * Emits one selection over the unblocked events. If any of them is a multi-sync channel, it
	 * emits a MultiSyncClient call and an if/else chain on its result. Otherwise it emits a
	 * prioritised alternation. Events whose channel is in none of the three multi-sync lists are
	 * not counted, and a multi-sync selection rejects them, as they have no direction.
	 */
	private void translateCases(Node node, InitialsExtractorVisitor initials, List unblockedEvents){
		// Counts of the unblocked events in each multi-sync category; they size the structures and
		// name the client function.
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
		// At least one multi-sync event means the whole selection goes through a MultiSyncClient
		// call; otherwise it is a plain prialt.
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
	
					// Cursor state for projection translation; the type list is cloned because
					// opening indices consumes it.
					currentPrefixing = eventName;
					currentPrefixingTypes = ListUtil.clone(channels.getChannelType(currentPrefixing));
					
					// prefix projection code
					String hcCodeBackup = hcCode;
					// The buffer is emptied so the projection text can be captured alone.
					hcCode = "";
					ListIterator projIter = proj.listIterator(0);
					while(projIter.hasNext()){
						Object next = projIter.next();
						((ACspProjection)next).apply(this);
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
	
					// A bare event yields "0": it is the value sent and also a marker, so no
					// variable assignment is emitted for it later.
					if(!commIter.hasNext()){
						commMS = "0"; 
					}
					else{
						//This tells the system that the code of the communication is needed for a multi-synchronization on CSP code
						isMultiSync = true;
						// The first communication, in multi-sync mode, gives just the variable or
						// expression text.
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
					// The buffer is restored before the descriptor text is built.
					hcCode = hcCodeBackup;
				
					if(msChannels.contains(eventName)){//translate multi-sync event
						// With one multi-sync event, seqOfSync is a plain structure and is passed
						// with &; with several, it is an array indexed by countSync.
						String hcPrefix = "seqOfSync" + (unblockedMultiSyncCard > 1 ? "[" + countSync + "]" : "");
						hcMSChannels += hcPrefix +".to_sync = &to_" + eventName + channelProj + "[0]; ";						
						hcMSChannels += hcPrefix +".from_sync = &from_" + eventName + channelProj + "[0]; ";	
						hcMSChannels += hcPrefix + ".id = MULTI_SYNC_ID_LUT[chan_"+ eventName+"][BRANCH_ID]; ";
						hcMSChannels += hcPrefix + ".channel = chan_"+ eventName + "; ";
						
						countSync ++;
						// An output's value is stored in the descriptor before the call. An
						// input's variable is remembered by position and assigned from the
						// descriptor after the client returns.
						if(!isInput){
							hcMSChannels += hcPrefix + ".value = (MSYNC_VALUE) " + commMS +"; ";
						}
						else 
							varMSEvent.put(procMSEvent.size(), commMS);
						procMSEvent.add(process);
					}
					else if(inChannels.contains(eventName)){//translate multi-sync input event (interrupt for events not in the synchronized comunication)
						// Input interrupt: only the channel pointer is set; the client reads the
						// value into the descriptor's value field.
						String hcPrefix = "seqOfInputNotSync" + (unblockedInterruptInCard > 1 ? "[" + countInput + "]" : "");
						hcInputChannels += hcPrefix + ".interrupt = &" + eventName + channelProj +"; " ;
						countInput ++;
						varIntrEvent.put(procInputEvent.size(), commMS);
						procInputEvent.add(process);
					}
					else if(outChannels.contains(eventName)){//translate multi-sync output event (interrupt for events not in the synchronized comunication)
						// Output interrupt: the channel pointer and the value to send are set
						// before the call.
						String hcPrefix = "seqOfOutputNotSync" + (unblockedInterruptOutCard > 1 ? "[" + countOutput + "]" : "");
						hcOutputChannels += hcPrefix + ".interrupt = &" + eventName + channelProj + "; " ;
						hcOutputChannels += hcPrefix + ".value = (MSYNC_INTR_VALUE) " + commMS + "; ";
						countOutput ++;
						procOutputEvent.add(process);
					}
					else // neither read nor write: a bare event whose channel has no directive here
						throw new UndefinedChannelInOutException(eventName, currentDefinition);
			}
			// Declare Multi-Synchronisation types
			String hcDeclaration = "";
			
			// The arrays are sized by unblocked counts. The interrupt structures are declared
			// whenever the choice's lists are non-empty, even if none of that kind is unblocked in
			// this guard case.
			hcDeclaration += "sChannelOfMultiSync seqOfSync " + (unblockedMultiSyncCard > 1 ? "[" + unblockedMultiSyncCard + "]" : "") + "; ";
			if(inChannels.size() > 0)
				hcDeclaration += "sInterruptOfMultiSync seqOfInputNotSync " + (unblockedInterruptInCard > 1 ? "[" + unblockedInterruptInCard + "]" : "") + "; ";
			if(outChannels.size() > 0)
				hcDeclaration += "sInterruptOfMultiSync seqOfOutputNotSync " + (unblockedInterruptOutCard > 1 ? "[" + unblockedInterruptOutCard + "]" : "") + "; ";
			// Every descriptor field is assigned in one par block before the call.
			hcCode += hcDeclaration + "integer_MS_CLIENT idMultSync;" + "par {" + hcMSChannels + hcInputChannels + hcOutputChannels + "}";
			
	
			// generate code to call the function from the library which selects the client
			
			hcCode += "idMultSync = MultiSyncClient_"+ unblockedMultiSyncCard + "x" +unblockedInterruptInCard + "x" +unblockedInterruptOutCard +
				"(" + (unblockedMultiSyncCard > 1 ? "" : "&") + "seqOfSync" +(unblockedInterruptInCard == 1 ? ", &seqOfInputNotSync" : "")  + (unblockedInterruptInCard > 1 ? ", seqOfInputNotSync" : "") +
				(unblockedInterruptOutCard == 1 ? ", &seqOfOutputNotSync" : "") + (unblockedInterruptOutCard > 1 ? ", seqOfOutputNotSync" : "") + ");" ;
	
			// generate HC alternation
			int sizeProcMSEvent = procMSEvent.size();
			// The client's result numbering is: multi-syncs first, then input interrupts, then
			// output interrupts; the merged list follows the same order.
			int sizeProcInputEvent = procInputEvent.size();
			procInputEvent.addAll(procOutputEvent);
			procMSEvent.addAll(procInputEvent);
			// One arm per unblocked event, chained with else so exactly one continuation runs.
			for(int i=0; i<unblockedEvents.size();i++){
				if(i!=0)
					hcCode += "else ";
				hcCode += "if (idMultSync == " +i +") {";
	
				Node process = (Node)procMSEvent.get(i);
	
				// SKIP is compared by source text and becomes a single delay.
				if (process.toString().trim().equals(CspUtil.getSkip())){
					hcCode += HandelC.DELAY;
				} else{
					if(varMSEvent.containsKey(i)){ //syncronized channel value must be assign to existing variable
						String var = varMSEvent.get(i);
						// "0" marks a bare event, which has no value to assign.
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
			// Without multi-sync, each unblocked event becomes case guard : { continuation; };
			// break; inside one prialt.
			hcCode += HandelC.ALTERNATION;
			hcCode += HandelC.BLOCK_BEGIN;
			for (int i=0; i<unblockedEvents.size();i++) {

				hcCode += HandelC.CASE + HandelC.SPACE;
				PEvent event = (PEvent) unblockedEvents.get(i);
				LinkedList comm = initials.getCommunication(event);
				LinkedList proj = initials.getProjection(event);

				// Prialt mode yields only the guard text, with no input variable declared; the
				// variables were declared by the caller ahead of the selection.
				translatePrefix(event, comm, proj, IS_PRI_ALT);
				hcCode +=   HandelC.SPACE + HandelC.CASE_SEP +  HandelC.BLOCK_BEGIN;

				Node process = initials.getProcess(event);

				// A SKIP continuation becomes delay, so the case body is never empty.
				if (!process.toString().trim().equals(CspUtil.getSkip())){
					process.apply(this);
				} else{
					hcCode += HandelC.DELAY + HandelC.END_COMMAND;
				}
				hcCode +=  HandelC.BLOCK_END +
				HandelC.END_COMMAND + HandelC.BREAK + HandelC.END_COMMAND;
			}
			hcCode +=  HandelC.BLOCK_END;
		}
	}


	/**
	 * Sequential composition: seq { left; right }. The separator after the left operand ends its
	 * last statement.
	 */
	@Override
	public void caseACspSequentialProcess(ACspSequentialProcess node)
	{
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
		return type + HandelC.SPACE + argument;
	}


	/**
	 * Integer, boolean and datatype parameters map straight to a Handel-C type. Any other type,
	 * such as a set or one that cannot be inferred, must come from the process's argument
	 * directive. Otherwise UndefinedArgumentSetTypeException is thrown for sets and
	 * UndefinedArgumentTypeException for everything else.
	 */
	private String getArgumentType(PParam parameter, String process) {
		String argument = parameter.toString().trim();
		MaximalTypesInferenceVisitor inference = new MaximalTypesInferenceVisitor();
		parameter.apply(inference);
		CspType csptype = inference.getType();
		String type = "";
		// The inferred type is converted through its string form to the Handel-C type name.
		if (csptype instanceof CspIntType || csptype instanceof CspBoolType || csptype instanceof CspDataType) {
			type = HandelC.getInstance().getHandelCTypeName(csptype.toString());
		} else {
			// The directive is looked up by process name and then by argument name; the stored
			// string is used as the type verbatim.
			if (directives.containsProcArguments(process) && directives.getProcArguments(process).containsKey(argument)) 				
				type = (String) directives.getProcArguments(process).get(argument);
			else {
				if (csptype instanceof CspSetType) 
					throw new UndefinedArgumentSetTypeException(argument, process);
				else
					throw new UndefinedArgumentTypeException(argument, process);
			}
		}
		return type;
	}


	/**
	 * Produces one of three shapes for a parameter copy. As a declaration in an argument list: ",
	 * type P<LOCAL_COPY>x". As a declaration statement: "type P<LOCAL_COPY>x;". As an assignment:
	 * "P<LOCAL_COPY>x = x;", which copies the parameter into its copy.
	 */
	private String getArgumentCopyDeclaration(PParam parameter, String process, boolean isDeclaration, boolean isArgument) {
		String argument = parameter.toString().trim();
		String type = getArgumentType(parameter, process);
		String code = "";
		String copy = copyName(process, argument, isDeclaration);
		// The type is inferred the same way as for the parameter itself, so the copy has exactly
		// the parameter's type.
		if (isDeclaration) {
			String decl = type + HandelC.SPACE + copy;
			if (isArgument) 
				code += HandelC.SEP_ARGUMENTS + HandelC.SPACE + decl;
			else
				code += decl + HandelC.END_COMMAND;
		} else {
			// An assignment reads the parameter by its own name; this is how the copies are seeded
			// before the tail-recursion loop.
			code += copy + HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE;
			code += argument + HandelC.END_COMMAND;
		}
		return code;
	}


	/**
	 * The process name is part of the copy name, so two processes that both have a parameter x get
	 * distinct copies. This matters under mutual recursion, where all copies are global.
	 */
	private String copyName(String procName, String varName, boolean isDeclaration) {
		return procName + HandelC.LOCAL_COPY + varName;
	}


	/**
	 * Declares the CHANNEL enumeration from the channel names, with a fresh DatatypesVisitor, so
	 * the tables indexed by CHANNEL have a type to refer to.
	 */
	private void declareChannelsDatatypes() {
		List<String> names = channels.getChannelNames();
		DatatypesVisitor typesVisitor = new DatatypesVisitor(directives, constants);
		typesVisitor.declareType(HandelC.CHANNEL, names);
		hcCode = typesVisitor.getHcCode() + hcCode;
	}

	/**
	 * Ordinary channels use their stored declaration; multi-sync channels use MultiSyncVisitor's
	 * declaration. Because each one is prepended, they appear in reverse iteration order, with
	 * endSystem, INEXISTENT_CHANNEL and the comment above them.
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
		// endSystem is declared only with multi-sync; the process manager sends on it and the
		// controllers manager waits on it.
		if(parallelismAnalyser.isMultiSync()){
			String endSystem = HandelC.CHAN_DECL + HandelC.SPACE + HandelC.SYNC_TYPE + HandelC.SPACE + "endSystem" + HandelC.END_COMMAND;
			hcCode = endSystem + hcCode;
		}
		// The channel that STOP reads from is always declared, since guards and blocked choices
		// may refer to it.
		String inexistent = HandelC.CHAN_DECL + HandelC.SPACE + HandelC.SYNC_TYPE + HandelC.SPACE + HandelC.INEXISTENT_CHANNEL + HandelC.END_COMMAND;
		hcCode =  inexistent + hcCode;
		hcCode = HandelC.getInstance().generateComment(Messenger.CHANNELS_DECL) + hcCode;

	}


	/**
	 * For each bus, the variable declaration and the interface declaration are emitted as a pair.
	 * Prepending into external_interface reverses the bus order. The heading comment is written
	 * even when there are no buses.
	 */
	private void declareBuses() {
		MathSet buses = channels.getBuses();
		if (!buses.isEmpty()) {
			String external_interface = "";
			String simulate_interface = "";
			// Each bus also produces simulate_interface text; only external_interface is placed
			// into hcCode.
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

	/**
	 * Declares the BRANCH enumeration with one name per branch counted by the parallelism
	 * analyser.
	 */
	private void declareBranches() {
		int numberOfBranches = parallelismAnalyser.getNumberOfBranches();

		List<String> newnames = new Vector<String>();
		// The names are listed from the last branch down to branch 0 before being passed to
		// declareType.
		for (int i=numberOfBranches-1; i>=0; i--) {
			newnames.add(HandelC.getInstance().getBranchName(i));
		}
		DatatypesVisitor typesVisitor = new DatatypesVisitor(directives, constants);
		typesVisitor.declareType(HandelC.BRANCH, newnames);
		hcCode = typesVisitor.getHcCode() + hcCode;
	}


	/**
	 * Emits an inline void prototype for every process except MAINP. The argument list is
	 * translated only when procsInfo records arguments, using the same formal-argument code as the
	 * definitions.
	 */
	private void declareProcessesPrototypes() {
		Enumeration keys = procsInfo.keys();
		while (keys.hasMoreElements()) {
			String process = ((String)keys.nextElement()).trim();
			if (!process.equals(HandelC.MAINP)){
				String declaration = HandelC.INLINE + HandelC.SPACE + HandelC.VOID + HandelC.SPACE + process;
				// A process with no recorded arguments gets a prototype without parentheses from
				// this step.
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


	/**
	 * The datatype declarations built earlier by DatatypesVisitor are placed above everything
	 * prepended so far.
	 */
	private void declareDatatypes() {
		hcCode = types.getHcCode() + hcCode;
	}


	/**
	 * The clock definition goes on top of the file, under its own comment.
	 */
	private void declareClock() {
		String declaration = HandelC.getInstance().generateComment(Messenger.CLOCK_DECLARATION);
		declaration += HandelC.CLOCK_DEF + HandelC.COMMENT_LINE_BREAK;
		hcCode = declaration + hcCode;
	}



  /**
   * Prepends to hcCode: a comment, the semaphors of CURRENT_SYNC_STATUS_LUT and HAS_WRITER_LUT,
   * and the signal array WITHDRAW_SIGNALS[card CHANNEL] initialised with one LOGICAL_FALSE per
   * channel (each preceded by a comment with the channel name, separated by SEP_ARGUMENTS SPACE).
   */
  private void declareSynchronisationSemaphors() {
    /* Declare Synchronisation Semaphors statuses */
    String declaration = HandelC.getInstance().generateComment(
        Messenger.SYNCHRONISATION_SEMAPHORS_SIGNALS);
    declaration += HandelC.SEMAPHOR + HandelC.SPACE +
        HandelC.getInstance().getSemaVarOf(HandelC.CURRENT_SYNC_STATUS_LUT) +
        HandelC.END_COMMAND;
    declaration += HandelC.SEMAPHOR + HandelC.SPACE +
        HandelC.getInstance().getSemaVarOf(HandelC.HAS_WRITER_LUT) +
        HandelC.END_COMMAND;
    declaration += HandelC.SIGNAL +
        HandelC.SPACE +
        "<" +
        HandelC.BOOLEAN +
        ">" +
        HandelC.SPACE +
        HandelC.WITHDRAW_SIGNALS +
        HandelC.ARRAY_BEGIN +
        HandelC.getInstance().getCardVarOf(HandelC.CHANNEL) +
        HandelC.ARRAY_END +
        HandelC.SPACE +
        HandelC.ASSIGNMENT +
        HandelC.SPACE +
        HandelC.BLOCK_BEGIN;
    // Every per-channel table here walks the reversed channel name list, so all tables list their
    // entries in the same order.
    List<String> channelNames = ListUtil.reverse(channels.getChannelNames());
    for (int c = 0; c < channelNames.size(); c++) {
      String channelName = channelNames.get(c);
      declaration += HandelC.getInstance().generateComment(channelName);
      declaration += HandelC.LOGICAL_FALSE;
      if (c < channelNames.size() - 1) {
        declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
      }
    }
    declaration += HandelC.BLOCK_END + HandelC.END_COMMAND;
    hcCode = declaration + hcCode;
  }

  /**
   * Prepends to hcCode the static table FORCED_SYNC_LUT[card CHANNEL][card BRANCH]: for each
   * channel and each branch, the union of the sets of the branches that the forced interleaving
   * LUT excludes for that branch on that channel. A comment heads the declaration.
   */
  private void declareForcedSyncLUT() {
    String declaration = HandelC.STATIC +
        HandelC.SPACE +
        HandelC.getInstance().getSetVarOf(HandelC.BRANCH) +
        HandelC.SPACE +
        HandelC.FORCED_SYNC_LUT +
        HandelC.ARRAY_BEGIN + HandelC.getInstance().getCardVarOf(HandelC.CHANNEL) + HandelC.ARRAY_END +
        HandelC.ARRAY_BEGIN + HandelC.getInstance().getCardVarOf(HandelC.BRANCH) + HandelC.ARRAY_END +
        HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE +
        HandelC.BLOCK_BEGIN;
    List<String> channelNames = ListUtil.reverse(channels.getChannelNames());
    for (int c = 0; c < channelNames.size(); c++) {
      String channelName = channelNames.get(c);
      declaration += HandelC.getInstance().generateComment(channelName);
      declaration += HandelC.BLOCK_BEGIN + HandelC.SPACE;
      // Each channel has its own branch-to-excluded-set map, and each branch's entry is written as
      // the union of the singleton set variables of the excluded branches.
      Branch2BranchSetLUT branchesLUT = parallelismAnalyser.
          getForcedInterleavingLUT().get(channelName);
      for (int branch = 0; branch < parallelismAnalyser.getNumberOfBranches(); branch++) {
        declaration += HandelC.getInstance().generateComment(
            HandelC.getInstance().getBranchName(branch));
        // The result is read for every branch number up to the branch count.
        Set<Integer> excludedBranches = branchesLUT.get(new Integer(branch));
        List excludedSetNames = new Vector();
        for (Integer excluded : excludedBranches) {
          excludedSetNames.add(HandelC.getInstance().getSetVarOf(
              HandelC.getInstance().getBranchName(excluded)));
        }
        declaration += HandelC.getInstance().getSetUnionCode(excludedSetNames,
            HandelC.BRANCH);
        if (branch < parallelismAnalyser.getNumberOfBranches() - 1) {
          declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
        }
      }
      declaration += HandelC.SPACE + HandelC.BLOCK_END;
      if (c < channelNames.size() - 1) {
        declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
      }
    }
    declaration += HandelC.BLOCK_END + HandelC.END_COMMAND;
    hcCode = declaration + hcCode;
    hcCode = HandelC.getInstance().generateComment(Messenger.FORCED_INTERLEAVING_LUT) +
        hcCode;

  }

  /**
   * Prepends to hcCode the static table MULTI_SYNC_LUT[card CHANNEL][card MAX_MULTI_SYNC_SET]:
   * for each channel, the union of the branch sets of each real synchronisation on it, padded
   * with empty branch sets up to the maximal multi-sync set cardinality. A comment heads the
   * declaration.
   */
  private void declareMultiSyncLUT() {
    String declaration = HandelC.STATIC +
        HandelC.SPACE +
        HandelC.getInstance().getSetVarOf(HandelC.BRANCH) +
        HandelC.SPACE +
        HandelC.MULTI_SYNC_LUT +
        HandelC.ARRAY_BEGIN + HandelC.getInstance().getCardVarOf(HandelC.CHANNEL) + HandelC.ARRAY_END +
        HandelC.ARRAY_BEGIN +
        HandelC.getInstance().getCardVarOf(HandelC.MAX_MULTI_SYNC_SET) +
        HandelC.ARRAY_END +
        HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE +
        HandelC.BLOCK_BEGIN;
    List<String> channelNames = ListUtil.reverse(channels.getChannelNames());
    for (int c = 0; c < channelNames.size(); c++) {
      String channelName = channelNames.get(c);
      declaration += HandelC.getInstance().generateComment(channelName);
      declaration += HandelC.BLOCK_BEGIN + HandelC.SPACE;
      Set<Set<Integer>> realSyncOnChannel = new HashSet<Set<Integer>> ();
      if (parallelismAnalyser.getRealSyncLUT().containsKey(channelName)) {
        realSyncOnChannel = parallelismAnalyser.getRealSyncLUT().get(
            channelName);
      }
      Iterator<Set<Integer>> allSyncs = realSyncOnChannel.iterator();
      // card counts the synchronisation sets written so far; the row is padded with empty sets up
      // to the maximum. For example, with a maximum of 3 and one real set on the channel, the row
      // holds one union followed by two empty sets.
      int card = 0;
      while (allSyncs.hasNext()) {
        card++;
        Set<Integer> sync = allSyncs.next();
        List<String> branches = new Vector<String> ();
        for (Integer branch : sync) {
          branches.add(HandelC.getInstance().getSetVarOf(
              HandelC.getInstance().getBranchName(branch)));
        }
        declaration += HandelC.getInstance().getSetUnionCode(branches,
            HandelC.BRANCH);
        // A separator follows every entry except the last of the padded row.
        if (card < parallelismAnalyser.getMaxMultiSyncSetCard()) {
          declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE +
              HandelC.COMMENT_LINE_BREAK + HandelC.SPACE;
        }
      }
      // Channels with no real synchronisation get only empty sets, so every row has the same
      // width.
      while (card < parallelismAnalyser.getMaxMultiSyncSetCard()) {
        card++;
        declaration += HandelC.getInstance().getEmptySetVarOf(HandelC.BRANCH);
        if (card < parallelismAnalyser.getMaxMultiSyncSetCard()) {
          declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE +
              HandelC.COMMENT_LINE_BREAK + HandelC.SPACE;
        }

      }
      declaration += HandelC.SPACE + HandelC.BLOCK_END;
      if (c < channelNames.size() - 1) {
        declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
      }

    }
    declaration += HandelC.BLOCK_END + HandelC.END_COMMAND;
    hcCode = declaration + hcCode;
    hcCode = HandelC.getInstance().generateComment(Messenger.MULTI_SYNC_LUT) +
        hcCode;
  }

  /**
   * Prepends to hcCode the table CURRENT_SYNC_STATUS_LUT[card CHANNEL], initialised with an
   * empty branch set per channel. A comment heads the declaration.
   */
  private void declareCurrentSyncStatusLUT() {
    String declaration = HandelC.getInstance().getSetVarOf(HandelC.BRANCH) +
        HandelC.SPACE +
        HandelC.CURRENT_SYNC_STATUS_LUT +
        HandelC.ARRAY_BEGIN + HandelC.getInstance().getCardVarOf(HandelC.CHANNEL) + HandelC.ARRAY_END +
        HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE +
        HandelC.BLOCK_BEGIN;
    List<String> channelNames = ListUtil.reverse(channels.getChannelNames());
    for (int c = 0; c < channelNames.size(); c++) {
      String channelName = channelNames.get(c);
      declaration += HandelC.getInstance().generateComment(channelName);
      // Every channel starts with an empty set of participating branches.
      declaration += HandelC.getInstance().getEmptySetVarOf(HandelC.BRANCH);
      if (c < channelNames.size() - 1) {
        declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
      }
    }
    declaration += HandelC.BLOCK_END + HandelC.END_COMMAND;
    hcCode = declaration + hcCode;
    hcCode = HandelC.getInstance().generateComment(Messenger.CURRENT_SYNC_LUT) +
        hcCode;
  }

  /**
   * Prepends to hcCode the table HAS_WRITER_LUT[card CHANNEL], initialised with LOGICAL_FALSE
   * per channel. A comment heads the declaration.
   */
  private void declareHasWriterLUT() {
    String declaration = HandelC.BOOLEAN +
        HandelC.SPACE +
        HandelC.HAS_WRITER_LUT +
        HandelC.ARRAY_BEGIN +
        HandelC.getInstance().getCardVarOf(HandelC.CHANNEL) +
        HandelC.ARRAY_END +
        HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE +
        HandelC.BLOCK_BEGIN;
    List<String> channelNames = ListUtil.reverse(channels.getChannelNames());
    for (int c = 0; c < channelNames.size(); c++) {
      String channelName = channelNames.get(c);
      declaration += HandelC.getInstance().generateComment(channelName);
      declaration += HandelC.LOGICAL_FALSE;
      if (c < channelNames.size() - 1) {
        declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
      }
    }
    declaration += HandelC.BLOCK_END + HandelC.END_COMMAND;
    hcCode = declaration + hcCode;
    hcCode = HandelC.getInstance().generateComment(Messenger.HAS_WRITER_LUT) +
        hcCode;
  }

  /**
   * Prepends to hcCode a comment followed by SYNC_DEF SYNC_OUT_DEF SYNC_IN_DEF.
   */
  private void declareSyncConstants() {
    // synchronisation constants
    hcCode = HandelC.SYNC_DEF + HandelC.SYNC_OUT_DEF +
        HandelC.SYNC_IN_DEF + hcCode;
    hcCode = HandelC.getInstance().generateComment(Messenger.SYNC_VALUE_DECL) +
        hcCode;
  }

  /**
   * Prepends to hcCode a comment followed by the defines of ACTION (unsigned int 1), A_READ (0),
   * A_WRITE (1) and the card of MAX_MULTI_SYNC_SET (the maximal multi-sync set cardinality).
   */
  private void declareActionsOnChannelsConstants() {
    // actions on channels constants
    String nextLine = HandelC.getInstance().generateDefine(
        HandelC.getInstance().getCardVarOf(HandelC.MAX_MULTI_SYNC_SET) +
        HandelC.SPACE +
        parallelismAnalyser.getMaxMultiSyncSetCard());
    // The defines are prepended one after another, so they appear in reverse order under the
    // ACTION_ON_CHANNELS comment: ACTION, A_READ, A_WRITE, and then the MAX_MULTI_SYNC_SET card.
    hcCode = nextLine + hcCode;
    nextLine = HandelC.getInstance().generateDefine(
        HandelC.A_WRITE + HandelC.SPACE + HandelC.MATH_ONE);
    hcCode = nextLine + hcCode;
    nextLine = HandelC.getInstance().generateDefine(HandelC.A_READ +
        HandelC.SPACE + HandelC.MATH_ZERO);
    hcCode = nextLine + hcCode;
    nextLine = HandelC.getInstance().generateDefine(HandelC.ACTION + HandelC.SPACE +
        HandelC.UNSIGNED + HandelC.SPACE +
        HandelC.INT + HandelC.SPACE +
        HandelC.MATH_ONE);
    hcCode = nextLine + hcCode;
    hcCode = HandelC.getInstance().generateComment(Messenger.ACTION_ON_CHANNELS) +
        hcCode;
  }

  /**
   * Prepends to hcCode the set macro expressions SET_INTER (s &amp; t), SET_DIFF (s &amp; (~t)),
   * SET_UNION (s | t) and IS_EMPTY_SET (s == 0); with run-time choice directives also the
   * RANDOM macro procedure and the RANDOM_VAR variable. A comment heads them.
   */
  private void declareAuxiliarySetMacros() {
    String setInter = HandelC.MACRO_EXP + HandelC.SPACE +
        HandelC.SET_INTER + HandelC.PAR_BEGIN +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_S) + HandelC.SEP_ARGUMENTS +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_T) + HandelC.PAR_END +
        HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE +
        HandelC.PAR_BEGIN +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_S) + HandelC.SPACE +
        HandelC.LOGICAL_BITWISE_AND + HandelC.SPACE +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_T) + HandelC.PAR_END +
        HandelC.END_COMMAND;
    hcCode = setInter + hcCode;

    String setDiff = HandelC.MACRO_EXP + HandelC.SPACE +
        HandelC.SET_DIFF + HandelC.PAR_BEGIN +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_S) + HandelC.SEP_ARGUMENTS +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_T) + HandelC.PAR_END +
        HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE +
        HandelC.PAR_BEGIN +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_S) + HandelC.SPACE +
        HandelC.LOGICAL_BITWISE_AND + HandelC.SPACE + HandelC.PAR_BEGIN +
        HandelC.LOGICAL_BITWISE_NOT + HandelC.getInstance().getArgName(HandelC.SET,
            HandelC.SET_ARG_T) +
        HandelC.PAR_END + HandelC.PAR_END +
        HandelC.END_COMMAND;
    hcCode = setDiff + hcCode;

    String setUnion = HandelC.MACRO_EXP + HandelC.SPACE +
        HandelC.SET_UNION + HandelC.PAR_BEGIN +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_S) + HandelC.SEP_ARGUMENTS +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_T) + HandelC.PAR_END +
        HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE +
        HandelC.PAR_BEGIN +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_S) + HandelC.SPACE +
        HandelC.LOGICAL_BITWISE_OR + HandelC.SPACE +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_T) + HandelC.PAR_END +
        HandelC.END_COMMAND;
    hcCode = setUnion + hcCode;

    String isEmptySet = HandelC.MACRO_EXP + HandelC.SPACE +
        HandelC.IS_EMPTY_SET + HandelC.PAR_BEGIN +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_S) + HandelC.PAR_END +
        HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE +
        HandelC.PAR_BEGIN +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_S) + HandelC.SPACE +
        HandelC.REL_EQUALS + HandelC.SPACE + HandelC.MATH_ZERO +
        HandelC.PAR_END +
        HandelC.END_COMMAND;
    hcCode = isEmptySet + hcCode;

    // macro procedure for generating random number
    if (directives.getIntChoice().equals(Directives.RUN_TIME)) {
      // The RANDOM macro procedure and the 32-bit RANDOM_VAR starting at MATH_ONE are emitted only
      // when internal choice is resolved at run time, which is the only case that calls them.
      String arg = HandelC.getInstance().getArgName(HandelC.INTEGERL, HandelC.INT_ARG_I);
      String random = HandelC.MACRO_PROC + HandelC.SPACE + HandelC.RANDOM +
        HandelC.PAR_BEGIN +
        arg +
        HandelC.PAR_END + HandelC.SPACE +
        HandelC.BLOCK_BEGIN +
        arg + HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE + HandelC.PAR_BEGIN +
        arg + HandelC.TAKE_LSB + "21" + HandelC.PAR_END + HandelC.CONCAT +
        HandelC.PAR_BEGIN + arg + HandelC.ARRAY_BEGIN + "12" + HandelC.ARRAY_END +
        HandelC.LOGICAL_BITWISE_XOR + arg + HandelC.ARRAY_BEGIN +
        "30" + HandelC.ARRAY_END + HandelC.PAR_END + HandelC.CONCAT +
        HandelC.PAR_BEGIN + arg + HandelC.ARRAY_BEGIN + "10" + HandelC.BIT_RANGE +
        "1" + HandelC.ARRAY_END + HandelC.LOGICAL_BITWISE_XOR + arg +
        HandelC.ARRAY_BEGIN + "29" + HandelC.BIT_RANGE + "20" +
        HandelC.ARRAY_END + HandelC.PAR_END + HandelC.END_COMMAND +
        HandelC.BLOCK_END;
      hcCode = random + hcCode;

      // variable for generating random number
      String declaration = HandelC.UNSIGNED +
          HandelC.SPACE +
          "32" +
          HandelC.SPACE +
          HandelC.RANDOM_VAR +
          HandelC.SPACE +
          HandelC.ASSIGNMENT +
          HandelC.MATH_ONE +
          HandelC.END_COMMAND;
      hcCode = declaration + hcCode;
    }
    hcCode = HandelC.getInstance().generateComment(Messenger.AUX_SET_MACROS) +
        hcCode;
  }


	/**
	 * Declaração das macros e funções auxiliares para controle e execução paralela dos canais.
	 */
	private void declareAuxiliarySemaphorMacrosAndFunctions() {
		// Because each declare method called here prepends, the output order is the reverse of this call
		// order. A helper called by another must be declared later in this list so that it appears
		// above its caller. For example, confirmReaders uses tryConfirmReaders and sleep, and
		// tryConfirmReaders uses the lock and multi-sync helpers.
		declareConfirmReaders();
		declareTryConfirmReaders();
		declareSleep();
		declareLeaveSemaphor();
		declareJoinSemaphor();
		declareTryJoinSemaphor();
		declareLockVariable();
		declareMayJoin();
		declareIsAlready();
		declareBranchMember();
		declareIsSyncReady();
		declareReadersReady();
		declareMultiSyncReady();
		declareNoWriter();
		declareIsAvailable();
		
		// Coloca um comentário de cabeçalho antes de todos os códigos declarados.
		hcCode = HandelC.getInstance().generateComment(Messenger.AUX_SEMA_MACROS) + hcCode;
	}
	
	/**
	 * <p>Declarar uma função INLINE que confirma se todos os<br>
     * leitores de um canal estão prontos para sincronizar.</p>
     */
	private void declareConfirmReaders() {
		// The configured time is parsed as an int; a non-numeric value makes Integer.parseInt
		// throw NumberFormatException.
		String timeForReaderReadyStr = Config.getInstance()
				.getConfig("TIME_FOR_READER_READY");
		int timeForReaderReady = Integer.parseInt(timeForReaderReadyStr);
		// The generated function loops until confirmed. In parallel, one half polls
		// TRY_CONFIRM_READERS with a delay until it succeeds, sleeps for the configured cycles,
		// then sends WITHDRAW_SIGNALS[c] on CONFIRMED_END. The other half loops on a prialt: it
		// receives that value and finishes, or by default notes a raised withdraw signal. After
		// the par, confirmed holds only if none of the withdraw flags and not WITHDRAW_SIGNALS[c]
		// were seen, otherwise the loop runs again.
		String confirmReaders = HandelC.INLINE + HandelC.SPACE + HandelC.VOID
				+ HandelC.SPACE 
				+ HandelC.CONFIRM_READERS + HandelC.PAR_BEGIN 
				+ HandelC.BRANCH + HandelC.SPACE
				+ HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B)
				+ HandelC.SEP_ARGUMENTS 
				+ HandelC.CHANNEL + HandelC.SPACE
				+ HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
				+ HandelC.PAR_END + HandelC.SPACE + HandelC.BLOCK_BEGIN 
				+ HandelC.BOOLEAN + HandelC.SPACE + HandelC.CONFIRMED + HandelC.END_COMMAND 
				+ HandelC.CHAN_DECL + HandelC.SPACE + HandelC.BOOLEAN + HandelC.SPACE 
				+ HandelC.CONFIRMED_END + HandelC.END_COMMAND
				+ HandelC.BOOLEAN + HandelC.SPACE + HandelC.CONFIRM_FINISHED + HandelC.END_COMMAND
				+ HandelC.BOOLEAN + HandelC.SPACE + HandelC.WITHDRAW_IN_CONF + HandelC.END_COMMAND
				+ HandelC.BOOLEAN + HandelC.SPACE + HandelC.WITHDRAW_IN_COMM + HandelC.END_COMMAND
				+ HandelC.BOOLEAN + HandelC.SPACE + HandelC.WITHDRAW_IN_FINISHED + HandelC.END_COMMAND
				+ HandelC.CONFIRMED + HandelC.SPACE + HandelC.ASSIGNMENT
				+ HandelC.SPACE + HandelC.LOGICAL_FALSE + HandelC.END_COMMAND
				+ HandelC.WHILE + HandelC.PAR_BEGIN + HandelC.LOGICAL_NOT + HandelC.CONFIRMED
				+ HandelC.PAR_END + HandelC.BLOCK_BEGIN 
				+ HandelC.CONFIRM_FINISHED + HandelC.SPACE + HandelC.ASSIGNMENT 
				+ HandelC.SPACE + HandelC.LOGICAL_FALSE + HandelC.END_COMMAND
				+ HandelC.WITHDRAW_IN_CONF + HandelC.SPACE + HandelC.ASSIGNMENT 
				+ HandelC.SPACE + HandelC.LOGICAL_FALSE + HandelC.END_COMMAND
				+ HandelC.WITHDRAW_IN_COMM + HandelC.SPACE + HandelC.ASSIGNMENT 
				+ HandelC.SPACE + HandelC.LOGICAL_FALSE + HandelC.END_COMMAND
				+ HandelC.WITHDRAW_IN_FINISHED + HandelC.SPACE + HandelC.ASSIGNMENT
				+ HandelC.SPACE + HandelC.LOGICAL_FALSE + HandelC.END_COMMAND
				+ HandelC.PARALLEL + HandelC.BLOCK_BEGIN + HandelC.BLOCK_BEGIN 
				+ HandelC.CONFIRMED + HandelC.SPACE + HandelC.ASSIGNMENT 
				+ HandelC.SPACE + HandelC.TRY_CONFIRM_READERS + HandelC.PAR_BEGIN
				+ HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) 
				+ HandelC.SEP_ARGUMENTS
                + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) 
                + HandelC.PAR_END + HandelC.END_COMMAND + HandelC.WHILE + HandelC.PAR_BEGIN 
                + HandelC.LOGICAL_NOT + HandelC.CONFIRMED + HandelC.PAR_END 
                + HandelC.BLOCK_BEGIN + HandelC.CONFIRMED + HandelC.SPACE + HandelC.ASSIGNMENT
                + HandelC.SPACE  + HandelC.TRY_CONFIRM_READERS + HandelC.PAR_BEGIN
                + HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) + HandelC.SEP_ARGUMENTS
                + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) + HandelC.PAR_END
                + HandelC.END_COMMAND + HandelC.DELAY+ HandelC.END_COMMAND + HandelC.BLOCK_END
                + HandelC.END_COMMAND
                
                + HandelC.SLEEP + HandelC.PAR_BEGIN + timeForReaderReady
                + HandelC.PAR_END + HandelC.END_COMMAND
                + HandelC.CONFIRMED_END + HandelC.OUTPUT_COMMUNICATION
                + HandelC.WITHDRAW_SIGNALS + HandelC.ARRAY_BEGIN
                + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
                + HandelC.ARRAY_END + HandelC.END_COMMAND + HandelC.BLOCK_END + HandelC.END_COMMAND
                + HandelC.BLOCK_BEGIN + HandelC.WHILE + HandelC.PAR_BEGIN + HandelC.LOGICAL_NOT
                + HandelC.CONFIRM_FINISHED + HandelC.PAR_END + HandelC.BLOCK_BEGIN 
                + HandelC.ALTERNATION + HandelC.BLOCK_BEGIN
                + HandelC.CASE + HandelC.SPACE + HandelC.CONFIRMED_END 
                + HandelC.INPUT_COMMUNICATION + HandelC.WITHDRAW_IN_COMM 
                + HandelC.CASE_SEP + HandelC.BLOCK_BEGIN + HandelC.PARALLEL 
                + HandelC.BLOCK_BEGIN + HandelC.CONFIRM_FINISHED + HandelC.SPACE + HandelC.ASSIGNMENT
                + HandelC.SPACE + HandelC.LOGICAL_TRUE + HandelC.END_COMMAND
                + HandelC.WITHDRAW_IN_FINISHED + HandelC.SPACE + HandelC.ASSIGNMENT 
                + HandelC.SPACE + HandelC.WITHDRAW_SIGNALS + HandelC.ARRAY_BEGIN
                + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
                + HandelC.ARRAY_END + HandelC.END_COMMAND + HandelC.BLOCK_END 
                + HandelC.BLOCK_END + HandelC.END_COMMAND + HandelC.BREAK 
                + HandelC.END_COMMAND + HandelC.DEFAULT + HandelC.CASE_SEP + HandelC.SPACE 
                + HandelC.BLOCK_BEGIN + HandelC.IF + HandelC.PAR_BEGIN
                + HandelC.WITHDRAW_SIGNALS + HandelC.ARRAY_BEGIN
                + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
                + HandelC.ARRAY_END + HandelC.PAR_END + HandelC.BLOCK_BEGIN 
                + HandelC.WITHDRAW_IN_CONF + HandelC.SPACE + HandelC.ASSIGNMENT
                + HandelC.SPACE + HandelC.LOGICAL_TRUE + HandelC.END_COMMAND
                + HandelC.BLOCK_END + HandelC.END_COMMAND
                + HandelC.DELAY + HandelC.END_COMMAND + HandelC.BLOCK_END 
                + HandelC.END_COMMAND + HandelC.BREAK + HandelC.END_COMMAND 
                + HandelC.BLOCK_END + HandelC.BLOCK_END + HandelC.BLOCK_END 
                + HandelC.END_COMMAND + HandelC.BLOCK_END + HandelC.END_COMMAND
                
                + HandelC.CONFIRMED + HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE 
                + HandelC.LOGICAL_NOT + HandelC.WITHDRAW_IN_CONF + HandelC.SPACE 
                + HandelC.LOGICAL_AND + HandelC.SPACE +  HandelC.LOGICAL_NOT 
                + HandelC.WITHDRAW_IN_COMM + HandelC.SPACE
                + HandelC.LOGICAL_AND + HandelC.SPACE +  HandelC.LOGICAL_NOT 
                + HandelC.WITHDRAW_IN_FINISHED 
                + HandelC.SPACE + HandelC.LOGICAL_AND + HandelC.SPACE + HandelC.LOGICAL_NOT 
                + HandelC.WITHDRAW_SIGNALS + HandelC.ARRAY_BEGIN 
                + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
                + HandelC.ARRAY_END + HandelC.END_COMMAND + HandelC.BLOCK_END + HandelC.BLOCK_END;
		hcCode = confirmReaders + hcCode;
		
		// Adiciona um comentário explicativo ao bloco
		hcCode = HandelC.getInstance().generateComment(Messenger.MACRO_CONFIRM_READERS) + hcCode;
	}
	
	/**
	 * <p>Declaração de uma função INLINE que tenta confirmar se todos<br>
	 * os leitores de um canal estão prontos para sincronizar.</p>
	 */
	private void declareTryConfirmReaders() {
		// The generated function locks the status semaphore, evaluates MULTI_SYNC_READY_WITH_ME(b,
		// c) under the lock, releases the semaphore, and returns the result.
		String tryConfirmReaders = HandelC.INLINE + HandelC.SPACE + HandelC.BOOLEAN 
				+ HandelC.SPACE + HandelC.TRY_CONFIRM_READERS 
				+ HandelC.PAR_BEGIN + HandelC.BRANCH + HandelC.SPACE
				+ HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B)
				+ HandelC.SEP_ARGUMENTS + HandelC.CHANNEL + HandelC.SPACE
				+ HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
				+ HandelC.PAR_END + HandelC.SPACE + HandelC.BLOCK_BEGIN + HandelC.BOOLEAN + HandelC.SPACE 
				+ HandelC.ARE_READERS_READY + HandelC.END_COMMAND + HandelC.LOCK_VAR 
				+ HandelC.PAR_BEGIN + HandelC.ADDRESS 
				+ HandelC.getInstance().getSemaVarOf(HandelC.CURRENT_SYNC_STATUS_LUT)
				+ HandelC.PAR_END + HandelC.END_COMMAND
				+ HandelC.ARE_READERS_READY + HandelC.SPACE  + HandelC.ASSIGNMENT + HandelC.SPACE 
				+ HandelC.MULTI_SYNC_READY_WITH_ME + HandelC.PAR_BEGIN
				+ HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) + HandelC.SEP_ARGUMENTS
				+ HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) + HandelC.PAR_END
				+ HandelC.END_COMMAND + HandelC.RELEASE_SEMAPHOR + HandelC.PAR_BEGIN 
				+ HandelC.getInstance().getSemaVarOf(HandelC.CURRENT_SYNC_STATUS_LUT)
				+ HandelC.PAR_END 
				+ HandelC.END_COMMAND + HandelC.RETURN + HandelC.SPACE + HandelC.ARE_READERS_READY
				+ HandelC.END_COMMAND + HandelC.BLOCK_END;
		hcCode = tryConfirmReaders + hcCode;
		
		// Adiciona um comentário explicativo ao bloco
		hcCode = HandelC.getInstance().generateComment(Messenger.MACRO_TRY_CONFIRM_READERS) + hcCode;
	}
	
	/**
	 * Uma função que simula uma pausa, esperando o número de ciclos indicado.
	 */
	private void declareSleep() {
		// MAXIMUM_SLEEP_TIME is read as an int and sets the width of the sleep parameter, so any
		// time up to that value fits.
		String maxSleepStr = Config.getInstance().getConfig("MAXIMUM_SLEEP_TIME");
		int maxSleep = Integer.parseInt(maxSleepStr);
		// The width comes from MathUtil.getUnsignedBitsForNumber applied to the configured
		// maximum.
		int length = MathUtil.getUnsignedBitsForNumber(maxSleep);
		
		// The generated sleep(t) repeats delay and decrements t while it is above zero, so it
		// takes t cycles, and none when t is 0.
		String sleep = 	
					HandelC.INLINE + HandelC.SPACE + HandelC.VOID 
					+ HandelC.SPACE + HandelC.SLEEP + HandelC.PAR_BEGIN 
					+ HandelC.UNSIGNED + HandelC.SPACE + HandelC.INT + HandelC.SPACE + length 
					+ HandelC.SPACE + HandelC.SLEEP_TIME + HandelC.PAR_END 
					+ HandelC.BLOCK_BEGIN + HandelC.WHILE + HandelC.PAR_BEGIN
					+ HandelC.SLEEP_TIME + HandelC.SPACE + HandelC.REL_GREATER 
					+ HandelC.SPACE + HandelC.MATH_ZERO + HandelC.PAR_END
					+ HandelC.BLOCK_BEGIN + HandelC.DELAY + HandelC.END_COMMAND
					+ HandelC.SLEEP_TIME + HandelC.MATH_DEC + HandelC.END_COMMAND
					+ HandelC.BLOCK_END + HandelC.BLOCK_END;
		hcCode = sleep + hcCode;
		
		// Adiciona um comentário explicativo ao bloco
		hcCode = HandelC.getInstance().generateComment(Messenger.MACRO_SLEEP) + hcCode;
	}
	
	/**
	 * <p>Declaração de uma função INLINE que libera um semáforo para sincronia.</p>
	 */
	private void declareLeaveSemaphor() {
		// The generated function locks the status semaphore and then the writer semaphore, in the
		// same order as the join helpers. It removes b from CURRENT_SYNC_STATUS_LUT[c], clears
		// HAS_WRITER_LUT[c] when the action is A_WRITE, and releases both.
		String leaveSema = HandelC.INLINE + HandelC.SPACE + HandelC.VOID + HandelC.SPACE
						 + HandelC.LEAVE_SEMAPHOR + HandelC.PAR_BEGIN 
						 + HandelC.BRANCH + HandelC.SPACE 
						 + HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B)
						 + HandelC.SEP_ARGUMENTS
						 + HandelC.CHANNEL + HandelC.SPACE 
						 + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) 
						 + HandelC.SEP_ARGUMENTS
						 + HandelC.ACTION + HandelC.SPACE 
						 + HandelC.getInstance().getArgName(HandelC.ACTION, HandelC.ACTION_ARG_A)
						 + HandelC.PAR_END
						 + HandelC.BLOCK_BEGIN + HandelC.LOCK_VAR + HandelC.PAR_BEGIN 
						 + HandelC.ADDRESS 
						 + HandelC.getInstance().getSemaVarOf(HandelC.CURRENT_SYNC_STATUS_LUT)
						 + HandelC.PAR_END + HandelC.END_COMMAND
						 + HandelC.LOCK_VAR + HandelC.PAR_BEGIN 
						 + HandelC.ADDRESS 
						 + HandelC.getInstance().getSemaVarOf(HandelC.HAS_WRITER_LUT)
						 + HandelC.PAR_END + HandelC.END_COMMAND
						 + HandelC.CURRENT_SYNC_STATUS_LUT + HandelC.ARRAY_BEGIN
						 + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
						 + HandelC.ARRAY_END + HandelC.SPACE + HandelC.ASSIGNMENT
						 + HandelC.SPACE
						 + HandelC.SET_DIFF + HandelC.PAR_BEGIN 
						 + HandelC.CURRENT_SYNC_STATUS_LUT + HandelC.ARRAY_BEGIN
						 + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
						 + HandelC.ARRAY_END + HandelC.SEP_ARGUMENTS 
						 + HandelC.getInstance().getSingletonSetsLookupTableName(HandelC.BRANCH)
						 + HandelC.ARRAY_BEGIN 
						 + HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B)
						 + HandelC.ARRAY_END + HandelC.PAR_END
						 + HandelC.END_COMMAND + HandelC.IF + HandelC.PAR_BEGIN
						 + HandelC.getInstance().getArgName(HandelC.ACTION, HandelC.ACTION_ARG_A)
						 + HandelC.REL_EQUALS + HandelC.A_WRITE + HandelC.PAR_END
						 + HandelC.BLOCK_BEGIN + HandelC.HAS_WRITER_LUT
						 + HandelC.ARRAY_BEGIN 
						 + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
						 + HandelC.ARRAY_END + HandelC.SPACE 
						 + HandelC.ASSIGNMENT + HandelC.SPACE + HandelC.LOGICAL_FALSE + HandelC.END_COMMAND 
						 + HandelC.BLOCK_END
						 + HandelC.RELEASE_SEMAPHOR + HandelC.PAR_BEGIN 
						 + HandelC.getInstance().getSemaVarOf(HandelC.CURRENT_SYNC_STATUS_LUT)
						 + HandelC.PAR_END + HandelC.END_COMMAND
						 + HandelC.RELEASE_SEMAPHOR + HandelC.PAR_BEGIN 
						 + HandelC.getInstance().getSemaVarOf(HandelC.HAS_WRITER_LUT)
						 + HandelC.PAR_END + HandelC.END_COMMAND 
						 + HandelC.BLOCK_END;
		hcCode = leaveSema + hcCode;
		
		// Adiciona um comentário explicativo ao bloco
		hcCode = HandelC.getInstance().generateComment(Messenger.MACRO_LEAVE_SEMAPHOR) + hcCode;
	}
	


	private void declareJoinSemaphor() 
	{
		// The generated function calls TRY_JOIN_SEMAPHOR once, then retries it with a delay
		// between attempts until it reports the branch has joined.
		String joinSema = INLINE + SPACE + VOID + SPACE + JOIN_SEMAPHOR + 
				PAR_BEGIN +
				BRANCH + SPACE + HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) +
				SEP_ARGUMENTS +
				CHANNEL + SPACE + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) +
				SEP_ARGUMENTS +
				ACTION + SPACE + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) +
				PAR_END +
				BLOCK_BEGIN +
					BOOLEAN + SPACE + HAS_JOINED + END_COMMAND +
					HAS_JOINED + SPACE + ASSIGNMENT + SPACE + TRY_JOIN_SEMAPHOR +
					PAR_BEGIN + HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + SEP_ARGUMENTS 
					+ HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + SEP_ARGUMENTS 
					+ HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + PAR_END + END_COMMAND +
					WHILE + PAR_BEGIN + LOGICAL_NOT + HAS_JOINED + PAR_END + 
					BLOCK_BEGIN +
						HAS_JOINED + SPACE + ASSIGNMENT + SPACE + TRY_JOIN_SEMAPHOR + PAR_BEGIN 
						+ HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + SEP_ARGUMENTS 
						+ HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + SEP_ARGUMENTS 
						+ HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + PAR_END + END_COMMAND +
						DELAY + END_COMMAND + 
					BLOCK_END +
				BLOCK_END
		;
		
		// the macro is prepended first so that its comment ends up above it
		hcCode = joinSema + hcCode;
		
		hcCode = HandelC.getInstance().generateComment(MACRO_JOIN_SEMAPHOR) + hcCode;
	}
	
	private void declareTryJoinSemaphor()
	{
		// The generated function checks MAY_JOIN without locks first, and again under both locks,
		// so a state change between the checks is caught. Joining adds b to the status set, marks
		// a writer if the action is A_WRITE, and returns true; any failed check returns false.
		String tryJoinSema = INLINE + SPACE + BOOLEAN + SPACE + TRY_JOIN_SEMAPHOR + 
				PAR_BEGIN + 
				BRANCH + SPACE + HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) +
				SEP_ARGUMENTS +
				CHANNEL + SPACE + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) +
				SEP_ARGUMENTS +
				ACTION + SPACE + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) +
				PAR_END + SPACE + 
				BLOCK_BEGIN +
					BOOLEAN + SPACE + HAS_JOINED + END_COMMAND +
					IF + PAR_BEGIN + MAY_JOIN + 
					PAR_BEGIN + HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) +
					SEP_ARGUMENTS + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + 
					SEP_ARGUMENTS + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + 
					PAR_END + 
					PAR_END + 
					BLOCK_BEGIN +
					LOCK_VAR + PAR_BEGIN + ADDRESS + HandelC.getInstance().getSemaVarOf(CURRENT_SYNC_STATUS_LUT) + 
					PAR_END + END_COMMAND + LOCK_VAR + PAR_BEGIN + ADDRESS +
					HandelC.getInstance().getSemaVarOf(HAS_WRITER_LUT) + PAR_END + END_COMMAND +
						IF + PAR_BEGIN + MAY_JOIN + PAR_BEGIN + 
						HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + SEP_ARGUMENTS + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + 
						SEP_ARGUMENTS + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + PAR_END + PAR_END + 
				
						BLOCK_BEGIN +
							CURRENT_SYNC_STATUS_LUT + ARRAY_BEGIN + HandelC.getInstance().getArgName(
							CHANNEL, CHANNEL_ARG_C) + ARRAY_END + SPACE + ASSIGNMENT + SPACE + 
							SET_UNION + PAR_BEGIN + CURRENT_SYNC_STATUS_LUT + ARRAY_BEGIN +
							HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + ARRAY_END + SEP_ARGUMENTS +
							HandelC.getInstance().getSingletonSetsLookupTableName(BRANCH) +  ARRAY_BEGIN +
							HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + ARRAY_END + PAR_END + END_COMMAND + 
							IF + PAR_BEGIN + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + REL_EQUALS + A_WRITE+ 
							PAR_END + 
							BLOCK_BEGIN +
								HAS_WRITER_LUT + ARRAY_BEGIN + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C)+
								ARRAY_END + SPACE + ASSIGNMENT + SPACE + LOGICAL_TRUE + END_COMMAND +
							BLOCK_END +
							
							HAS_JOINED + SPACE + ASSIGNMENT + SPACE + LOGICAL_TRUE + END_COMMAND +
						BLOCK_END +
					ELSE + 
					BLOCK_BEGIN +
						HAS_JOINED + SPACE + ASSIGNMENT + SPACE + LOGICAL_FALSE + END_COMMAND +
					BLOCK_END +
				RELEASE_SEMAPHOR + PAR_BEGIN +
				HandelC.getInstance().getSemaVarOf(CURRENT_SYNC_STATUS_LUT) + PAR_END + END_COMMAND +
				RELEASE_SEMAPHOR + PAR_BEGIN + HandelC.getInstance().getSemaVarOf(HAS_WRITER_LUT) + 
				PAR_END + END_COMMAND +
			BLOCK_END + 
			ELSE + 
			BLOCK_BEGIN +
				HAS_JOINED + SPACE + ASSIGNMENT + SPACE + LOGICAL_FALSE + END_COMMAND +
			BLOCK_END + RETURN + SPACE + HAS_JOINED + END_COMMAND +
			BLOCK_END
		;
	
		hcCode = tryJoinSema + hcCode;
		
		hcCode = HandelC.getInstance().generateComment(MACRO_TRY_JOIN_SEMAPHOR) + hcCode;
	}
	
	
	private void declareTryLeaveSemaphor()
	{
		// Same double-checked structure as the join helper, using MAY_LEAVE and SET_DIFF: leaving
		// removes b from the status set and clears the writer flag for a writer.
		String tryLeaveSema = INLINE + SPACE + BOOLEAN + SPACE + TRY_LEAVE_SEMAPHOR + 
				PAR_BEGIN + 
				BRANCH + SPACE + HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) +
				SEP_ARGUMENTS +
				CHANNEL + SPACE + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) +
				SEP_ARGUMENTS +
				ACTION + SPACE + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) +
				PAR_END + SPACE +
				BLOCK_BEGIN +
					BOOLEAN + SPACE + HAS_LEFT + END_COMMAND +
					IF + PAR_BEGIN + MAY_LEAVE + 
					PAR_BEGIN + HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + 
					SEP_ARGUMENTS +
					HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + SEP_ARGUMENTS + 
					HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + PAR_END +
					PAR_END +
					BLOCK_BEGIN +
						LOCK_VAR + PAR_BEGIN + ADDRESS + HandelC.getInstance().getSemaVarOf(CURRENT_SYNC_STATUS_LUT)
						+ PAR_END + END_COMMAND + 
						LOCK_VAR  + PAR_BEGIN + ADDRESS + HandelC.getInstance().getSemaVarOf(HAS_WRITER_LUT) 
						+ PAR_END + END_COMMAND + 
						
						IF + PAR_BEGIN + MAY_LEAVE + PAR_BEGIN +
						HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + 
						SEP_ARGUMENTS + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + 
						SEP_ARGUMENTS + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + PAR_END + PAR_END +
					
						BLOCK_BEGIN +
							CURRENT_SYNC_STATUS_LUT + ARRAY_BEGIN + HandelC.getInstance().getArgName(
							CHANNEL, CHANNEL_ARG_C) + ARRAY_END + SPACE + ASSIGNMENT + SPACE + 
							SET_DIFF + PAR_BEGIN + CURRENT_SYNC_STATUS_LUT + ARRAY_BEGIN +
							HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + ARRAY_END + SEP_ARGUMENTS +
							HandelC.getInstance().getSingletonSetsLookupTableName(BRANCH) +  ARRAY_BEGIN +
							HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + ARRAY_END + PAR_END + END_COMMAND + 
							IF + PAR_BEGIN + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + REL_EQUALS + A_WRITE+ 
							PAR_END + 
							BLOCK_BEGIN +
								HAS_WRITER_LUT + ARRAY_BEGIN + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C)+
								ARRAY_END + SPACE + ASSIGNMENT + SPACE + LOGICAL_FALSE + END_COMMAND +
							BLOCK_END +
							HAS_LEFT + SPACE + ASSIGNMENT + SPACE + LOGICAL_TRUE + END_COMMAND + 
						BLOCK_END + 
					ELSE + 
					BLOCK_BEGIN +
						HAS_LEFT + SPACE + ASSIGNMENT + SPACE + LOGICAL_FALSE + END_COMMAND +
					BLOCK_END + 
					RELEASE_SEMAPHOR + PAR_BEGIN +
					HandelC.getInstance().getSemaVarOf(CURRENT_SYNC_STATUS_LUT) + PAR_END + END_COMMAND + 
					RELEASE_SEMAPHOR + PAR_BEGIN + 
					HandelC.getInstance().getSemaVarOf(HAS_WRITER_LUT) + PAR_END + END_COMMAND + 
				BLOCK_END + 
				ELSE + 
				BLOCK_BEGIN +
					HAS_LEFT + SPACE + ASSIGNMENT + SPACE + LOGICAL_FALSE + END_COMMAND +
				BLOCK_END +
				RETURN + SPACE + HAS_LEFT + END_COMMAND +
			BLOCK_END
		;
		
		hcCode = tryLeaveSema + hcCode;
		
		hcCode = HandelC.getInstance().generateComment(MACRO_TRY_LEAVE_SEMAPHOR) + hcCode;
	}
	
	private void declareLockVariable() {		
		// The generated LOCK_VAR(s) spins with a delay while TRY_SEMAPHOR(s) returns 0.
		String lockVariable = INLINE + SPACE + VOID + SPACE + LOCK_VAR +  
					PAR_BEGIN  + SEMAPHOR + SPACE + REFERENCE + 
					HandelC.getInstance().getArgName(SEMAPHOR, SET_ARG_S) + PAR_END + 
					BLOCK_BEGIN + 
						WHILE + PAR_BEGIN + TRY_SEMAPHOR + PAR_BEGIN + REFERENCE + 
						HandelC.getInstance().getArgName(SEMAPHOR, SET_ARG_S) + PAR_END + 
						REL_EQUALS + MATH_ZERO + PAR_END + SPACE + DELAY +  END_COMMAND +
					BLOCK_END
		;
		
		hcCode = lockVariable + hcCode;
		
		hcCode = HandelC.getInstance().generateComment(MACRO_LOCK_VARIABLE) + hcCode;
	}
	
	private void declareMayJoin() {
		
		// MAY_JOIN(b, c, a) = IS_ALREADY(b, c) || (IS_AVAILABLE(b, c) && IS_SYNC_READY(b, c, a)).
		// A branch already in the sync may join again; otherwise it must be allowed and its action
		// must be ready.
		String mayJoin = MACRO_EXP + SPACE + MAY_JOIN + PAR_BEGIN +
				HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + SEP_ARGUMENTS 
				+ HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + SEP_ARGUMENTS 
				+ HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + PAR_END + SPACE + 
				ASSIGNMENT + SPACE + PAR_BEGIN + PAR_BEGIN + IS_ALREADY + PAR_BEGIN +
				HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + 
				SEP_ARGUMENTS + HandelC.getInstance().getArgName(CHANNEL,CHANNEL_ARG_C) + PAR_END + PAR_END + 
				SPACE + LOGICAL_OR + SPACE + PAR_BEGIN + IS_AVAILABLE + PAR_BEGIN +
				HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + 
				SEP_ARGUMENTS + HandelC.getInstance().getArgName(CHANNEL,CHANNEL_ARG_C) + PAR_END + SPACE + 
				LOGICAL_AND + SPACE + IS_SYNC_READY + PAR_BEGIN + HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + 
				SEP_ARGUMENTS + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + 
				SEP_ARGUMENTS + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + PAR_END + PAR_END + 
				PAR_END+ END_COMMAND; 
	
		hcCode = mayJoin + hcCode;
		
		hcCode = HandelC.getInstance().generateComment(MACRO_MAY_JOIN) + hcCode; 
	}
	
	
	
	
	
	/**
	 * Declare {@link HandelC.IS_ALREADY}.
	 * 
	 * @see HandelC.IS_ALREADY 
	 */
	private void declareIsAlready() {
		// IS_ALREADY(b, c) asks whether b is already in the status set of channel c.
		String space = HandelC.SPACE;
				
		// Macro definition line
		String macroline = HandelC.MACRO_EXP + space + HandelC.IS_ALREADY + 
						   HandelC.PAR_BEGIN +
						   HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
						   HandelC.SEP_ARGUMENTS + 
						   HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
						   HandelC.PAR_END + 
						   space + HandelC.ASSIGNMENT + space + 
						   HandelC.PAR_BEGIN;
		
		// The test is delegated to BRANCH_MEMBER against CURRENT_SYNC_STATUS_LUT[c].
		macroline += HandelC.BRANCH_MEMBER + HandelC.PAR_BEGIN +
				     HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
				     HandelC.SEP_ARGUMENTS + 
				     HandelC.CURRENT_SYNC_STATUS_LUT + HandelC.ARRAY_BEGIN +
				     HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
				     HandelC.ARRAY_END +
				     HandelC.PAR_END +
				     HandelC.PAR_END + HandelC.END_COMMAND;
		
		// Add next line to HC program
		hcCode = macroline + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.MACRO_IS_ALREADY);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Declare {@link HandelC.BRANCH_MEMBER}.
	 * 
	 * @see HandelC.BRANCH_MEMBER
	 */
	private void declareBranchMember() {
		String space = HandelC.SPACE;
		
		// Macro definition line
		String macroline = HandelC.MACRO_EXP + space + HandelC.BRANCH_MEMBER + 
						   HandelC.PAR_BEGIN +
						   HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
						   HandelC.SEP_ARGUMENTS + 
						   HandelC.getInstance().getArgName(HandelC.BRANCH_SET, HandelC.SET_ARG_S) +
						   HandelC.PAR_END + 
						   space + HandelC.ASSIGNMENT + space + 
						   HandelC.PAR_BEGIN;
		
		// BRANCH_MEMBER(b, s) is SET_UNION(singleton[b], s) == s, which holds exactly when b is in
		// s. With s = {0, 2}: b = 2 leaves s unchanged, so true; b = 1 gives {0, 1, 2}, so false.
		macroline += HandelC.SET_UNION +
					 HandelC.PAR_BEGIN + 
					 HandelC.getInstance().getSingletonSetsLookupTableName(HandelC.BRANCH) +
					 HandelC.ARRAY_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
					 HandelC.ARRAY_END + 
					 HandelC.SEP_ARGUMENTS + 
					 HandelC.getInstance().getArgName(HandelC.BRANCH_SET, HandelC.SET_ARG_S) +
					 HandelC.PAR_END + 
					 HandelC.REL_EQUALS + 
					 HandelC.getInstance().getArgName(HandelC.BRANCH_SET, HandelC.SET_ARG_S) +
					 HandelC.PAR_END + 
				     HandelC.END_COMMAND;
		
		// Add next line to HC program
		hcCode = macroline + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.MACRO_BRANCH_MEMBER);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Declare {@link HandelC.IS_SYNC_READY}.
	 * 
	 * @see HandelC.IS_SYNC_READY
	 */
	private void declareIsSyncReady() {
		String space = HandelC.SPACE;
		
		// Macro definition line
		String macroline = HandelC.MACRO_EXP + space + HandelC.IS_SYNC_READY + 
						   HandelC.PAR_BEGIN +
						   HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
						   HandelC.SEP_ARGUMENTS + 
						   HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
						   HandelC.SEP_ARGUMENTS + 
						   HandelC.getInstance().getArgName(HandelC.ACTION, HandelC.ACTION_ARG_A) +
						   HandelC.PAR_END + 
						   space + HandelC.ASSIGNMENT + space + 
						   HandelC.PAR_BEGIN;
		
		// IS_SYNC_READY: a reader may always join. A writer may join only if the current status
		// plus itself equals one of the allowed synchronisation sets.
		macroline += HandelC.PAR_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.ACTION, HandelC.ACTION_ARG_A) +
					 HandelC.REL_EQUALS + 
					 HandelC.A_READ +
					 HandelC.PAR_END +
					 HandelC.LOGICAL_OR +
					 HandelC.PAR_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.ACTION, HandelC.ACTION_ARG_A) +
					 HandelC.REL_EQUALS + 
					 HandelC.A_WRITE +
					 HandelC.SPACE + HandelC.LOGICAL_AND + HandelC.SPACE +
					 HandelC.MULTI_SYNC_READY_WITH_ME + 
					 HandelC.PAR_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
					 HandelC.SEP_ARGUMENTS + 
					 HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
					 HandelC.PAR_END +
					 HandelC.PAR_END +
				     HandelC.PAR_END + 
				     HandelC.END_COMMAND;
		
		// Add next line to HC program
		hcCode = macroline + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.MACRO_IS_SYNC_READY);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Declare {@link HandelC.MULTI_SYNC_READY_WITH_ME}.
	 * 
	 * @see HandelC.MULTI_SYNC_READY_WITH_ME
	 */
	private void declareReadersReady() {
		String space = HandelC.SPACE;
		
		// Macro definition line
		String macroline = HandelC.MACRO_EXP + space + HandelC.MULTI_SYNC_READY_WITH_ME + 
						   HandelC.PAR_BEGIN +
						   HandelC.getInstance().getArgName(HandelC.WRITER_BRANCH, HandelC.BRANCH_ARG_B) +
						   HandelC.SEP_ARGUMENTS +
						   HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
						   HandelC.PAR_END +
						   space + HandelC.ASSIGNMENT + space +
						   HandelC.MULTI_SYNC_READY;
		
		// MULTI_SYNC_READY_WITH_ME(b, c) tests the status set of c with b added against the
		// allowed sets.
		macroline += HandelC.PAR_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
					 HandelC.SEP_ARGUMENTS +
					 HandelC.SET_UNION +
					 HandelC.PAR_BEGIN +
					 HandelC.CURRENT_SYNC_STATUS_LUT + 
					 HandelC.ARRAY_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
					 HandelC.ARRAY_END +
					 HandelC.SEP_ARGUMENTS +
					 HandelC.getInstance().getSingletonSetsLookupTableName(HandelC.BRANCH) +
					 HandelC.ARRAY_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.WRITER_BRANCH, HandelC.BRANCH_ARG_B) +
					 HandelC.ARRAY_END +
					 HandelC.PAR_END +
					 HandelC.PAR_END +
				     HandelC.END_COMMAND;
		
		// Add next line to HC program
		hcCode = macroline + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.MACRO_READERS_READY);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Declare {@link HandelC.MULTI_SYNC_READY}.
	 * 
	 * @see HandelC.MULTI_SYNC_READY
	 */
	private void declareMultiSyncReady() {
		String space = HandelC.SPACE;
		
		// Declaration of result
		String macroline = HandelC.MACRO_EXP + space + HandelC.MULTI_SYNC_READY + 
						   HandelC.PAR_BEGIN +
						   HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
						   HandelC.SEP_ARGUMENTS +
						   HandelC.getInstance().getArgName(HandelC.BRANCH_SET, HandelC.SET_ARG_S) +
						   HandelC.PAR_END +
						   space + HandelC.ASSIGNMENT +
						   HandelC.COMMENT_LINE_BREAK;
		
		// Complete depending on maximal cardinality
		for (int i=0; i<this.parallelismAnalyser.getMaxMultiSyncSetCard(); i++) {
			// MULTI_SYNC_READY(c, s) ORs one equality per allowed slot: with a maximum of 2 it
			// reads (MULTI_SYNC_LUT[c][0] == s) || (MULTI_SYNC_LUT[c][1] == s). With a maximum of
			// 0 the macro body is empty.
			macroline += space + HandelC.PAR_BEGIN +
						 HandelC.MULTI_SYNC_LUT + 
						 HandelC.ARRAY_BEGIN +
						 HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
						 HandelC.ARRAY_END +
						 HandelC.ARRAY_BEGIN + i + HandelC.ARRAY_END +
						 HandelC.REL_EQUALS +
						 HandelC.getInstance().getArgName(HandelC.BRANCH_SET, HandelC.SET_ARG_S) +
						 HandelC.PAR_END;
			
			// The separator goes between terms only, never after the last one.
			if (i != this.parallelismAnalyser.getMaxMultiSyncSetCard()-1)
				macroline += space + HandelC.COMMENT_LINE_BREAK + Messenger.TAB + HandelC.LOGICAL_OR + space + HandelC.COMMENT_LINE_BREAK + space;
		}
		
		macroline += HandelC.END_COMMAND;
		
		// Add next line to HC program
		hcCode = macroline + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.MACRO_MULTI_SYNC_READY);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Declare {@link HandelC.NO_WRITER}.
	 * 
	 * @see HandelC.NO_WRITER
	 */
	private void declareNoWriter() {
		String space = HandelC.SPACE;
		
		// Macro definition line
		String macroline = HandelC.MACRO_EXP + space + HandelC.NO_WRITER + 
						   HandelC.PAR_BEGIN +
						   HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
						   HandelC.PAR_END + 
						   space + HandelC.ASSIGNMENT + space + 
						   HandelC.PAR_BEGIN;
		
		// The generated macro negates HAS_WRITER_LUT[c].
		macroline += HandelC.LOGICAL_NOT +
					 HandelC.HAS_WRITER_LUT +
					 HandelC.ARRAY_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
					 HandelC.ARRAY_END +
					 HandelC.PAR_END + 
				     HandelC.END_COMMAND;
		
		// Add next line to HC program
		hcCode = macroline + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.MACRO_HAS_WRITER);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Declare {@link HandelC.IS_AVAILABLE}.
	 * 
	 * @see HandelC.IS_AVAILABLE
	 */
	private void declareIsAvailable() {
		String space = HandelC.SPACE;
		
		// Macro definition line
		String macroline = HandelC.MACRO_EXP + space + HandelC.IS_AVAILABLE + 
						   HandelC.PAR_BEGIN +
						   HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
						   HandelC.SEP_ARGUMENTS +
						   HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
						   HandelC.PAR_END + 
						   space + HandelC.ASSIGNMENT + space + 
						   HandelC.PAR_BEGIN;
		
		// IS_AVAILABLE(b, c) holds when none of the branches that FORCED_SYNC_LUT excludes for b
		// on c are currently in the sync. In set terms, their intersection with the status set is
		// empty.
		macroline += HandelC.IS_EMPTY_SET + 
				     HandelC.PAR_BEGIN +
				     HandelC.SET_INTER +
				     HandelC.PAR_BEGIN +
				     HandelC.FORCED_SYNC_LUT +
				     HandelC.ARRAY_BEGIN +
				     HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
				     HandelC.ARRAY_END +
				     HandelC.ARRAY_BEGIN +
				     HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
				     HandelC.ARRAY_END +
				     HandelC.SEP_ARGUMENTS +
				     HandelC.CURRENT_SYNC_STATUS_LUT + 
				     HandelC.ARRAY_BEGIN +
				     HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
				     HandelC.ARRAY_END +
				     HandelC.PAR_END +
				     HandelC.PAR_END + 
				     HandelC.PAR_END +
				     HandelC.END_COMMAND;
		
		// Add next line to HC program
		hcCode = macroline + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.MACRO_IS_AVAILABLE);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Declare macros (already generated by {@link ConstantsAndFunctionsVisitor})
	 * for functions and constants.
	 */
	private void declareConstantsAndFunctions() {
		// The constants' macro text is placed first, with its comment above it; the prototypes are
		// prepended afterwards, so they end up above the definitions.
		hcCode = constants.getHcCode() + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.CONSTANTS_AND_FUNCTIONS);
		// Add line with comment
		hcCode = description + hcCode;
		
		// Function prototypes
		declareConstantsAndFunctionsPrototypes();
	}
	
	/**
	 * Prototypes of functions and constants.
	 */
	private void declareConstantsAndFunctionsPrototypes() {
		String macro, name;
		
		List args;
		// For each constant or function a prototype is emitted: "macro expr name(args);", or
		// "macro expr name;" when it takes no arguments. Because each one is prepended, the output
		// order is reversed.
		Enumeration keys = constants.getConstantsNames();
		// Iterate over each macro for constants
		while (keys.hasMoreElements()) {
			name = (String) keys.nextElement();
			// Arguments
			args = constants.getArguments(name);
			// Macro definition line
			macro = HandelC.MACRO_EXP + HandelC.SPACE + name;
			// The argument names are joined with SEP_ARGUMENTS only between entries.
			if (args.size()>0) {
				macro += HandelC.PAR_BEGIN;
				for (int i=0; i<args.size(); i++) {
					macro += args.get(i);
					
					if (i < args.size()-1)
						macro += HandelC.SEP_ARGUMENTS;
				}
				macro += HandelC.PAR_END;
			}
			macro += HandelC.END_COMMAND;
			// Add next line to HC program
			hcCode = macro + hcCode;
		}
		
		String description = HandelC.getInstance().generateComment(Messenger.CONSTANTS_AND_FUNCTIONS_PROTOTYPES);
		hcCode = description + hcCode;	
	}
	
	/**
	 * Every process except {@link HandelC.MAINP} is given as identifier
	 * its index in the list of processes.
	 * The colision-free property for these identifers 
	 * will allow us to use them to define the state of the mutual recursion.
	 */
	private void declareMutualRecConstants() {
		int i;
		String pname, nextLine;
		// MAINP is skipped but keeps its index, so every other process's define equals its
		// position in processesIds. That is exactly the value PROGRAM_COUNTER is compared with in
		// the switch.
		for (i=0; i<processesIds.size(); i++) {
			pname = processesIds.get(i);
			
			// Does not matter if the process is MAINP...
			if (!pname.equals(HandelC.MAINP)) {
				/**
				 * PROCESS_NAME id, where id = i
				 */
				nextLine = HandelC.getInstance().generateDefine(processesIds.get(i) + HandelC.SPACE + i);
				// generateDefine receives "name i". For example, a process at position 3 is
				// defined as 3.
				hcCode = nextLine + hcCode;
			}
		}		
		
		// Show a comment explaining the colision-free property
		String description = HandelC.getInstance().generateComment(Messenger.MUTUAL_REC_STATE_DECL);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Some macros related to the Multi-sync, see {@link MultiSyncVisitor}, using the handshake protocol.
	 */
	private void declareAuxiliaryMultiSyncMacros() {
		/**
		 * FLIP(x) = -(x + 1)
		 */
		String flipFunction = 
			HandelC.MACRO_EXP + HandelC.SPACE + "FLIP" + HandelC.PAR_BEGIN + "x" + HandelC.PAR_END + HandelC.SPACE + 
			HandelC.ASSIGNMENT + HandelC.SPACE + 
			HandelC.MATH_NEG + HandelC.PAR_BEGIN + "x" + HandelC.SPACE + HandelC.MATH_SUM + HandelC.SPACE + HandelC.MATH_ONE + HandelC.PAR_END +
			HandelC.END_COMMAND;
		// FLIP marks a withdrawal: the ids 0, 1, 2 become -1, -2, -3. FLIP is its own inverse,
		// since FLIP(-3) = -(-3 + 1) = 2, so the control can recover the id of a withdrawing
		// client.
		hcCode = flipFunction + hcCode;
		String description = HandelC.getInstance().generateComment("Auxiliary macros on Multi-sync");
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * For every client shape (multi-syncs, input interrupts, output interrupts) generates a
	 * MultiSyncClient and its sync function. It then generates the withdraw helpers those clients
	 * call, each size once.
	 */
	private List<String> declareMultiSyncClients(Node node) {
		List<String> prototypes = new Vector<String>();
		List<Integer> withdrawAfterMS = new Vector<Integer>();
		List<Integer> withdrawAfterNotMS = new Vector<Integer>();
		
		int msChannels, inputInterrupts, outputInterrupts;
		
		// Only entries with exactly three counts describe a client; others are skipped.
		for (List<Integer> client : this.multisyncs.getClients()) {
			if (client.size() == 3) {
				msChannels = client.get(0);
				inputInterrupts = client.get(1);
				outputInterrupts = client.get(2);
				prototypes.addAll(this.declareMultiSyncClient(msChannels, inputInterrupts, outputInterrupts));
				
				// withdrawNAfterSync is needed only when a client has more than one multi-sync
				// channel, because only then are there other offers to cancel after one succeeds.
				if (!withdrawAfterMS.contains(msChannels) && msChannels>1)
					withdrawAfterMS.add(msChannels);
				
				// withdrawNAfterNotSync is needed for any client with interrupts, which must
				// cancel all of its multi-sync offers when an interrupt wins.
				if ((outputInterrupts>0 || inputInterrupts>0) && !withdrawAfterNotMS.contains(msChannels))
					withdrawAfterNotMS.add(msChannels);
			}
		}
		
		// Each size is generated once; the lists never hold a duplicate.
		for (int length : withdrawAfterMS)
			prototypes.add(this.declareMultiSyncWithdraw(length, true));
		
		for (int length : withdrawAfterNotMS)
			prototypes.add(this.declareMultiSyncWithdraw(length, false));

		return prototypes;
	}
	
	/**
	 * Declares the inline function <code>withdraw&lt;length&gt;After[Not]Sync</code>,
	 * which, for each multi-sync channel (but the excluded one, after a multi-sync),
	 * sends the flipped channel id and then reads the answer, reading a second one
	 * when the first answer is true.
	 * 
	 * @return the prototype of the function, or an empty string when length is not positive
	 */
	private String declareMultiSyncWithdraw(int length, boolean isAfterMS) {	
		String prototype = "";

		// A length of 0 or less yields an empty prototype and no code.
		if (length > 0) {
			prototype = 
				"inline void withdraw" + length + "After" + (isAfterMS ? "" : "Not") + "Sync" + " (psChannelOfMultiSync channels" + 
				(isAfterMS ? ", integer_MS_CLIENT excluded)" : ")");
			
			// Withdrawing from one channel means, in parallel: send FLIP(id) on to_sync, and read
			// the controller's answer on from_sync. If the answer is true, a second message
			// follows on from_sync and is read too, so the controller is not left waiting.
			String decl = 
				"par{ {sMessageValue message_value;message_value.M = FLIP(((integer_message)(0 @ (channels" + (length > 1 ? "+index" : "") + ")->id)));" +
				(length > 1 ? "(channels+index)->to_sync[(channels+index)->id]" : "(channels)->to_sync[(channels)->id]") + "!message_value; } " + 
				"{" + "sBoolValue boolean_value;" + (length > 1 ? "(channels+index)->from_sync[(channels+index)->id]" : "(channels)->from_sync[(channels)->id]") + "?boolean_value;" +
				"if (boolean_value.B == true) {" + (length > 1 ? "(channels+index)->from_sync[(channels+index)->id]" : "(channels)->from_sync[(channels)->id]") + 
				"?boolean_value; } } }";
				
			// With several channels the body runs in a par loop over index. In the AfterSync form,
			// the index equal to excluded, which is the channel that just synchronised, only
			// delays.
			if (length > 1) {
				hcCode = 
					prototype + HandelC.BLOCK_BEGIN + "integer_MS_CLIENT index;" + "par (index = 0; index < " + length + "; index++){" + (isAfterMS ? "if (index == excluded) { delay; } else {" + decl + "}" : decl) + "} }" + hcCode;
			}
			else {
				// A single channel uses the structure pointer directly, without an index.
				hcCode = prototype +	HandelC.BLOCK_BEGIN + decl + HandelC.BLOCK_END + hcCode;
			}	
			
			// The body is prepended to hcCode; the caller gets back just the prototype,
			// terminated.
			prototype += HandelC.END_COMMAND;
		}
	
		return prototype;
	}

    private List<String> declareMultiSyncClient(int cardMSync , int cardMSInterruptIn , int cardMSInterruptOut) {
        List<String> prototypes = new Vector<String>(); //Vector holding the new function prototypes
        // The suffix spells the three counts, for example "2x1x0" for two multi-syncs and one
        // input interrupt.
        String syncCard =           Integer.toString(cardMSync) + 'x' + cardMSInterruptIn + 'x' + cardMSInterruptOut ;
        String client = ""; //Holds the new function implementation

        // Several offers are sent together in a par loop; each carries the branch's id on that
        // channel, prefixed with "0 @".
        if (cardMSync > 1) {
            client += "sMessageValue Local_M[" +           cardMSync + "];" +
                      "unsigned " +                        MathUtil.getUnsignedBitsForNumber(cardMSync) + 
                                                           " i; "         + 
                      "par (i=0; i" +                      HandelC.REL_LESS + cardMSync + HandelC.END_COMMAND + " i++) {" +
                                                           "{"            +
                                                           "Local_M[i].M = (integer_message)(0 @ (seqOfSync+i)->id);" +
                                                           "(seqOfSync+i)->to_sync[(seqOfSync+i)->id]!Local_M[i];"       +
                                                           "};"           +
                                                           "}"                                             +
                       "return "  +                        "sync"         + HandelC.UNDERSCORE + syncCard  +
                       "(" +                               "seqOfSync"    + 
                                ((cardMSInterruptIn  > 0)  ? ", seqOfInputNotSync"     : "") +
                                ((cardMSInterruptOut > 0)  ? ", seqOfOutputNotSync"     : "") +
                       ");"                                                                 +
                       "}\n";
        } else{ //Only ONE channel
            // A single offer is sent directly through the structure pointer.
            client += "sMessageValue Local_M;" +
                      "Local_M.M = (integer_message)(0 @ (seqOfSync)->id);" +
                      "(seqOfSync)->to_sync[(seqOfSync)->id]!Local_M;" +
                       "return "  +                        "sync"         + HandelC.UNDERSCORE + syncCard  +
                       "(" +                               "seqOfSync"    + 
                                ((cardMSInterruptIn  > 0)  ? ", seqOfInputNotSync"     : "") +
                                ((cardMSInterruptOut > 0)  ? ", seqOfOutputNotSync"     : "") +
                       ");"                                                                 +
                       "}\n";
        } // if (cardMSync > 1) {

        // The client takes the seqOfSync pointer and, when those kinds exist, pointers to the
        // interrupt arrays, matching the calls built in translateCases.
        String prototype = "inline "                           +
                           "integer_MS_CLIENT "           + "MultiSyncClient"         + HandelC.UNDERSCORE + syncCard  +
                           "("                                                  +
                           "psChannelOfMultiSync "        + "seqOfSync"   + 
                                ((cardMSInterruptIn  > 0)  ? ", psInterruptOfMultiSync seqOfInputNotSync"     : "") +
                                ((cardMSInterruptOut > 0)  ? ", psInterruptOfMultiSync seqOfOutputNotSync"     : "") +
                           ")"
                           ;

        // The client's own body was built first; the prototype is put in front of it here.
        client = prototype + HandelC.BLOCK_BEGIN   +
                             client;
                             
        prototypes.add(prototype + HandelC.END_COMMAND);

        // The sync function has the same parameters as the client; it is generated next and
        // prepended below the client.
        prototype = "inline "                           + "integer_MS_CLIENT "           + "sync"         + HandelC.UNDERSCORE + syncCard  + "("         +
                              "psChannelOfMultiSync "        + "seqOfSync"   + 
                                ((cardMSInterruptIn  > 0)  ? ", psInterruptOfMultiSync seqOfInputNotSync"     : "") +
                                ((cardMSInterruptOut > 0)  ? ", psInterruptOfMultiSync seqOfOutputNotSync"     : "") +
                              ")"
                              ;

        // The loop state: KEEP_LOOPING restarts the wait after a refusal, and the chosen flags
        // record which kind of guard won.
        String sync = prototype                   +
                     "{"               +
                     "boolean KEEP_LOOPING;"             +
                     "integer_MS_CLIENT channelsInSync;"+
                     "sBoolValue boolean_value;"   +
                     "sMessageValue message_value;" +
                     "boolean chosenInSeqOfSync"    +
                     ((cardMSInterruptIn  > 0)  ? ", chosenInputNotSync"     : "") +
                     ((cardMSInterruptOut > 0)  ? ", chosenOutputNotSync"     : "") +
                     ";"  +
                     "integer_MS_CLIENT" + " chosenId;"    +
                     "channelsInSync = " +       cardMSync     + ';' +
                     "KEEP_LOOPING = true;"    +
                     "while (KEEP_LOOPING){"    +
                     "KEEP_LOOPING = false;"  ;

        //List of guards for the sync.
        String syncPrialt = "";
        //With more than one guard, a prialt over all the guards is generated
        if (cardMSync + cardMSInterruptIn + cardMSInterruptOut > 1) {
            //Channels guards
            for (int i = 0; i < cardMSync; i++) {
                // Each multi-sync guard waits for the controller's boolean reply on its
                // from_sync[id], then records that a multi-sync won and which one.
                syncPrialt +=    "case "                  +
                                 "(seqOfSync + " + i + ')'                 + "->from_sync" +
                                 '[' + "(seqOfSync + " + i + ')'                 + "->id]?boolean_value :{" +
                                 "chosenInSeqOfSync = true;"   + 
                                 "chosenId = "                 + i       + HandelC.END_COMMAND     +
                                 HandelC.BLOCK_END + HandelC.END_COMMAND +
                                 "break;"                                   ;
            }

            //Interrupts for InputChannels
            for (int i = 0; i < cardMSInterruptIn; i++) {
                // An input interrupt guard reads the channel straight into the value field of its
                // descriptor.
                syncPrialt +=  "case " +
                                 "*((seqOfInputNotSync + " + i + ")->interrupt)?" +
                                 "(" + "  (seqOfInputNotSync + " + i + ')'   + "-> " + "value" + ")" +
                                 " :{" +
                                 "chosenInputNotSync = true;"   +
                                 "chosenId = "                  + i     + ';'    + 
                                 HandelC.BLOCK_END + HandelC.END_COMMAND +
                                 "break;"                                   ;
            }

            //Interrupts for OutputChannels
            for (int i = 0; i < cardMSInterruptOut; i++) {
                // An output interrupt guard writes the value field of its descriptor to the
                // channel.
                syncPrialt +=  "case " +
                                 "*((seqOfOutputNotSync + " + i + ")->interrupt)! " +
                                 "(" + " (seqOfOutputNotSync + " + i + ')'   + "-> " + "value" + ")" +
                                 " :{" +
                                 "chosenOutputNotSync = true;"   +
                                 "chosenId = "                  + i            + ';'    + 
                                 HandelC.BLOCK_END + HandelC.END_COMMAND +
                                 "break;"                                   ;
            }

            // The flags are cleared before each prialt, so the outcome of an earlier pass cannot
            // leak into this one.
            syncPrialt =  "chosenInSeqOfSync = false;" +
                              ((cardMSInterruptIn  > 0)  ? "chosenInputNotSync = false;" : "") +
                              ((cardMSInterruptOut  > 0) ? "chosenOutputNotSync = false;" : "") +
                              "prialt{"  +
                              syncPrialt +
                              "\t};"        ;
        }
        else { //if (cardMSync + cardMSInterruptIn + cardMSInterruptOut > 1) {
            // With exactly one guard, which must then be the single multi-sync, no prialt is
            // needed: the client waits for the reply directly.
            syncPrialt  = "seqOfSync->from_sync[seqOfSync->id]?boolean_value;"                 +
                            "chosenInSeqOfSync = true;" +
                            "chosenId = 0"  + HandelC.END_COMMAND;
        } // if (cardMSync + cardMSInterruptIn + cardMSInterruptOut > 1) {
        
        // After a multi-sync reply: the client sends its id again and reads the verdict. On true,
        // the writer (id equal to MULTI_SYNC_WRITER) sends its value, while readers read the value
        // into the descriptor; the client then withdraws from the other offers when there are
        // several. On false it loops and waits again.
        sync += syncPrialt +
                "if (chosenInSeqOfSync == true) {"                                                                                                                             +
                  "unsigned " +                        MathUtil.getUnsignedBitsForNumber(cardMSync) +        " iOfWithdraw;" +
                  "sBoolValue * synchronized;"    +
                  "sMessageValue * myId;"                                                                         +
                  "synchronized = &boolean_value;"                         +
                  "myId = &message_value;"                                                          +
                  "(*myId).M = (integer_message)(0 @ (seqOfSync+chosenId)->id);"                    +
                  "(seqOfSync+chosenId)->to_sync[(seqOfSync+chosenId)->id]!(*myId);"                +
                  "(seqOfSync+chosenId)->from_sync[(seqOfSync+chosenId)->id]?(*synchronized);"      +
                   "if ((*synchronized).B == true) {"                                               +
                   "\t\t\tseq {" +
                   "\t\t\t\t\tif ((seqOfSync+chosenId)->id == MULTI_SYNC_WRITER) {" +
                                                            "\t\t\t\t\t\t(*myId).MV = ((seqOfSync+chosenId)->value);" +
                                                            "\t\t\t\t\t\t(seqOfSync+chosenId)->to_sync[(seqOfSync+chosenId)->id]!(*myId);" +
                                                            "\t\t\t\t\t} else {" +
                                                            "\t\t\t\t\t\tsBoolValue * receivedValue;" +
                                                            "\t\t\t\t\t\treceivedValue = &boolean_value;" +
                                                            "\t\t\t\t\t\t(seqOfSync+chosenId)->from_sync[(seqOfSync+chosenId)->id]?(*receivedValue);" +
                                                            "\t\t\t\t\t\t(seqOfSync+chosenId)->value = (*receivedValue).BV;" +
                                                            "\t\t\t\t\t};" + 
                                (cardMSync > 1
                                  ? "withdraw" + cardMSync + "AfterSync(seqOfSync, chosenId);"   
                                  : "" ) +

                   "\t\t\t}"        +                         
                   "} else{"                                                                        +
                   "KEEP_LOOPING = true;"                                                       +
                   "};"+
                   "}" +
                   ""       ;
        // If an interrupt won instead, every multi-sync offer is withdrawn before returning, so
        // the controllers do not count this client.
        if ((cardMSInterruptIn > 0) || (cardMSInterruptOut > 0)) {
            //Need to Withdraw syncs after receiving an interrupt
            sync += " else if (" + ((cardMSInterruptIn  > 0)  ? "chosenInputNotSync == true" : "") +
                      ((cardMSInterruptIn > 0) && (cardMSInterruptOut > 0) ? " || " : "") + 
                      ((cardMSInterruptOut  > 0) ? "chosenOutputNotSync == true" : "")      +     ") {" +
                             "\t\twithdraw" + cardMSync + "AfterNotSync(seqOfSync);"                                                   +
                             "\t};";
            MathUtil.getUnsignedBitsForNumber(multisyncs.getLargerClient());
            // The return offsets follow the order multi-syncs, input interrupts, output
            // interrupts, which is the order translateCases merges the continuations in.
            sync += "}; if (chosenInSeqOfSync == true){return "        + "(chosenId)"
                                        + "; }"                                                   +
                      ((cardMSInterruptIn  > 0) 
                        ?    " else if (chosenInputNotSync == true){ return "          +  
                            "(chosenId + channelsInSync)" 
                                        + ";}"                  
                        : ""  )                                                               + 
                      ((cardMSInterruptOut > 0)
                        ?  " else { return " +
                                                    "(chosenId + channelsInSync + " + cardMSInterruptIn + ")" +
                           "; }"
                        : "" )                      +
                      " }";
                

        } else {
            MathUtil.getUnsignedBitsForNumber(multisyncs.getLargerClient());
            // Without interrupts only a multi-sync can win, so chosenId is returned unchanged.
            sync += "}; return (chosenId); }";
        }

        prototypes.add(prototype + HandelC.END_COMMAND);
    
        // The client and the sync body are both prepended, so they sit above the process bodies
        // that call them.
        hcCode = "\n" + client + "\n" + sync + "\n" + hcCode;

        return prototypes;
    }

    /**
     * Two-count form of the client generator: a multi-sync count and a not-synchronised count,
     * with the value passed by pointer. The bit widths are computed as floor(log2(n) + 1); for
     * example n = 4 gives floor(3) = 3 bits.
     */
    private List<String> declareMultiSyncClient_OLD(int cardSeqSync , int cardSeqNotSync) {
        List<String> prototypes = new Vector<String>(); //Vector holding the new function prototypes
        String syncCard =           Integer.toString(cardSeqSync) + 'x' + cardSeqNotSync;
        String client = ""; //Holds the new function implementation

        // Offers are sent the same way as in the three-count client.
        if (cardSeqSync > 1) {
            client += "sMessageValue Local_M[" +           cardSeqSync + "];" +
                      "unsigned " +                        MathUtil.getUnsignedBitsForNumber(cardSeqSync) + 
                                                           " i; "         + 
                      "par (i=0; i" +                      HandelC.REL_LESS + cardSeqSync + HandelC.END_COMMAND + " i++) {" +
                                                           "{"            +
                                                           "Local_M[i].M = (integer_message)(0 @ (seqOfSync+i)->id);" +
                                                           "(seqOfSync+i)->to_sync[(seqOfSync+i)->id]!Local_M[i];"       +
                                                           "};"           +
                                                           "}"                                             +
                       "return "  +                        "sync"         + HandelC.UNDERSCORE + syncCard  +
                       "(" + 
                              "seqOfSync," +  
                              ((cardSeqNotSync > 0) ? "seqOfNotSync," : "")  +
                               "value"  + 
                       ");"                                                                              +
                       "}\n";
        } else{ //Only ONE channel
            client += "sMessageValue Local_M;" +
                      "Local_M.M = (integer_message)(0 @ (seqOfSync)->id);" +
                      "(seqOfSync)->to_sync[(seqOfSync)->id]!Local_M;" +
                       "return "  +                        "sync"         + HandelC.UNDERSCORE + syncCard  +
                       "(" + 
                               "seqOfSync,"                                 + 
                               ((cardSeqNotSync > 0) ? "seqOfNotSync," : "") +
                               "value"                            + 
                       ");"                                                                              +
                       "}\n";

        } // if (cardSeqSync > 1) {

        // The value pointer is the client's last parameter; after a successful sync the received
        // value is written through it.
        String prototype = "inline "                           +
                           "integer_MS_CLIENT "           + "MultiSyncClient"         + HandelC.UNDERSCORE + syncCard  + "("         +
                           "psChannelOfMultiSync "        + "seqOfSync," +
                           ((cardSeqNotSync > 0) ? "psInterruptOfMultiSync seqOfNotSync," : "") +
                           "MSYNC_VALUE * value"  +
                           ")"
                           ;

        client = prototype + HandelC.BLOCK_BEGIN   +
                             client;
                             
        prototypes.add(prototype + HandelC.END_COMMAND);


        prototype = "inline "                           +
                           "integer_MS_CLIENT "           + "sync"         + HandelC.UNDERSCORE + syncCard  + "("         +
                           "psChannelOfMultiSync "        + "seqOfSync," +
                           ((cardSeqNotSync > 0) ? "psInterruptOfMultiSync seqOfNotSync," : "") +
                           "MSYNC_VALUE * value"  +
                           ")"
                           ;


        // chosenId is given the bit width of the larger of the two counts.
        String sync = prototype                   +
                     "{"               +
                     "boolean KEEP_LOOPING;"             +
                     "unsigned "                   +    
                     (int) Math.floor(Math.log(cardSeqSync) / Math.log(2) + 1)   +
                     " " + "channelsInSync;"  +
                     "sBoolValue boolean_value;"   +
                     "sMessageValue message_value;" +
                     "boolean chosenInSeqOfSync"    + ((cardSeqNotSync > 0) ? ",chosenInSeqOfNotSync;" : ";")  +
                     "unsigned "  +
                     ((cardSeqSync > cardSeqNotSync) ? (int) Math.floor(Math.log(cardSeqSync) / Math.log(2) + 1) : (int) Math.floor(Math.log(cardSeqNotSync) / Math.log(2) + 1)) +
                     " chosenId;" +
                     "channelsInSync = "+ cardSeqSync + ';' + 
                     "KEEP_LOOPING = true;"    +
                     "while (KEEP_LOOPING){"    +
                     "KEEP_LOOPING = false;"  ;

        //List of guards for the sync.
        String syncPrialt = "";
        //With more than one guard, a prialt over all the guards is generated
        if (cardSeqSync + cardSeqNotSync > 1) {
            //Channels guards
            for (int i = 0; i < cardSeqSync; i++) {
                syncPrialt +=    "case "                  +
                                 "(seqOfSync + " + i + ')'                 + "->from_sync" +
                                 '[' + "(seqOfSync + " + i + ')'                 + "->id]?boolean_value :{" +
                                 "chosenInSeqOfSync = true;"   + 
                                 "chosenId = "                 + i       + HandelC.END_COMMAND     +
                                 HandelC.BLOCK_END + HandelC.END_COMMAND +
                                 "break;"                                   ;
            }

            //Interrupts for the not synchronised channels
            for (int i = 0; i < cardSeqNotSync; i++) {
                syncPrialt +=  "case " +
                                 "*((seqOfNotSync + " + i + ")->interrupt)?" +   "syncin"                   + 
                                 " :{" +
                                 "chosenInSeqOfNotSync = true;"   +
                                 "chosenId = "                  + i     + ';'    + 
                                 HandelC.BLOCK_END + HandelC.END_COMMAND +
                                 "break;"                                   ;
            }

            syncPrialt =  "chosenInSeqOfSync = false;" +
                              ((cardSeqNotSync > 0) ? "chosenInSeqOfNotSync = false;" : "") +
                              "prialt{"  +
                              syncPrialt +
                              "\t};"        ;
        }
        else { //if (cardSeqSync + cardSeqNotSync > 1) {
            syncPrialt  = "seqOfSync->from_sync[seqOfSync->id]?boolean_value;"                 +
                            "chosenInSeqOfSync = true;" +
                            "chosenId = 0"  + HandelC.END_COMMAND;
        } // if (cardSeqSync + cardSeqNotSync > 1) {
        
        // Withdrawal is done inline: a while loop over iOfWithdraw sends FLIP(id) to every channel
        // except the chosen one, and reads a second reply whenever the first is true.
        sync += syncPrialt +
                "if (chosenInSeqOfSync == true) {"                                                   +
                  "unsigned " +  
                          (int) Math.floor(Math.log(cardSeqSync) / Math.log(2) + 1)            + 
                          " iOfWithdraw;" +
                  "sBoolValue * synchronized;"    +
                  "sMessageValue * myId;"                                                                         +
                  "synchronized = &boolean_value;"                         +
                  "myId = &message_value;"                                                          +
                  "(*myId).M = (integer_message)(0 @ (seqOfSync+chosenId)->id);"                    +
                  "(seqOfSync+chosenId)->to_sync[(seqOfSync+chosenId)->id]!(*myId);"                +
                  "(seqOfSync+chosenId)->from_sync[(seqOfSync+chosenId)->id]?(*synchronized);"      +
                   "if ((*synchronized).B == true) {"                                               +
                   "\t\t\tseq {"                                                                +
                   "\t\t\t\t{"                                                            +
                   "\t\t\t\t\tif (BRANCH__set_LUT[(seqOfSync+chosenId)->id] == MULTI_SYNC_WRITER) {" +
                                                            "\t\t\t\t\t\t(*myId).MV = (*value);" +
                                                            "\t\t\t\t\t\t(seqOfSync+chosenId)->to_sync[(seqOfSync+chosenId)->id]!(*myId);" +
                                                            "\t\t\t\t\t} else {" +
                                                            "\t\t\t\t\t\tsBoolValue * receivedValue;" +
                                                            "\t\t\t\t\t\treceivedValue = &boolean_value;" +
                                                            "\t\t\t\t\t\t(seqOfSync+chosenId)->from_sync[(seqOfSync+chosenId)->id]?(*receivedValue);" +
                                                            "\t\t\t\t\t\t(*value) = (*receivedValue).BV;" +
                                                            "\t\t\t\t\t}" + 
                   "\t\t\t\t};"            +
                   "\t\t\t\t{"                                                            +
                   "\t\t\t\t\tiOfWithdraw = 0;"                                      +
                   "\t\t\t\t\twhile (iOfWithdraw < channelsInSync){" +
                   "\t\t\t\t\t\tif (iOfWithdraw != chosenId) {" +
                   "\t\t\t\t\t\t\tpar{"+
                                                                 "\t\t\t\t\t\t\t\t{"+
                                                                        "\t\t\t\t\t\t\t\t\tsMessageValue * myId;" +
                                                                        "\t\t\t\t\t\t\t\t\tmyId = &message_value;" +
                                                                        "\t\t\t\t\t\t\t\t\t(*myId).M = FLIP(((integer_message)(0 @ (seqOfSync+iOfWithdraw)->id)));"+
                                                                        "\t\t\t\t\t\t\t\t\t(seqOfSync+iOfWithdraw)->to_sync[(seqOfSync+iOfWithdraw)->id]!(*myId);" +
                                                                 "\t\t\t\t\t\t\t\t};"+
                                                                 "\t\t\t\t\t\t\t\t{"+
                                                                        "\t\t\t\t\t\t\t\t\tsBoolValue * invite;" +
                                                                        "\t\t\t\t\t\t\t\t\tinvite = &boolean_value;" +
                                                                        "\t\t\t\t\t\t\t\t\t(seqOfSync+iOfWithdraw)->from_sync[(seqOfSync+iOfWithdraw)->id]?(*invite);" +
                                                                        "\t\t\t\t\t\t\t\t\tif ((*invite).B == true) {" +
                                                                               "\t\t\t\t\t\t\t\t\t\t(seqOfSync+iOfWithdraw)->from_sync[(seqOfSync+iOfWithdraw)->id]?(*invite);" +
                                                                        "\t\t\t\t\t\t\t\t\t}"+
                                                                  "\t\t\t\t\t\t\t\t}"+
                                                         "\t\t\t\t\t\t\t};"+
                                                  "\t\t\t\t\t\t};"+
                                                  "\t\t\t\t\t\tiOfWithdraw++;"                                                                   +
                             "\t\t\t\t\t};\t\t\t\t\t" +
                               "\t\t\t\t};" +
                               "\t\t\t}" +
                          
                          "} else{" +
                              "KEEP_LOOPING = true;"                                                       +
                          "};" +
                   "}" +
                   ""       ;

        // When a not-synchronised channel wins, every multi-sync offer is withdrawn by the same
        // inline loop.
        if (cardSeqNotSync > 0) {
            sync += " else if (chosenInSeqOfNotSync == true) {"+
                      "\t\tunsigned " +                    (int) Math.floor(Math.log(cardSeqSync) / Math.log(2) + 1) +  " iOfWithdraw;" +
                      "\t\tiOfWithdraw = 0;"                                      +
                      "\t\twhile (iOfWithdraw < channelsInSync){" +
                      "\t\t\tpar{"+
                                          "\t\t\t\t{"+
                                                 "\t\t\t\t\tsMessageValue * myId;" +
                                                 "\t\t\t\t\tmyId = &message_value;" +
                                                 "\t\t\t\t\t(*myId).M = FLIP(((integer_message)(0 @ (seqOfSync+iOfWithdraw)->id)));"+
                                                 "\t\t\t\t\t(seqOfSync+iOfWithdraw)->to_sync[(seqOfSync+iOfWithdraw)->id]!(*myId);" +
                                          "\t\t\t\t};"+
                                          "\t\t\t\t{"+
                                                 "\t\t\t\t\tsBoolValue * invite;" +
                                                 "\t\t\t\t\tinvite = &boolean_value;" +
                                                 "\t\t\t\t\t(seqOfSync+iOfWithdraw)->from_sync[(seqOfSync+iOfWithdraw)->id]?(*invite);" +
                                                 "\t\t\t\t\tif ((*invite).B == true) {" +
                                                        "\t\t\t\t\t\t(seqOfSync+iOfWithdraw)->from_sync[(seqOfSync+iOfWithdraw)->id]?(*invite);" +
                                                 "\t\t\t\t\t}"+
                                           "\t\t\t\t}"+
                                  "\t\t\t};"+
                           "\t\t\tiOfWithdraw++;"                  +         
                      "\t\t};\t" +                  
                      "\t};";
        }
               
        // When the largest client needs more bits than this one, the result is widened by
        // prefixing "0 @" so it fits integer_MS_CLIENT.
        int differenceInSize = 
            ( MathUtil.getUnsignedBitsForNumber(multisyncs.getLargerClient()) -
              MathUtil.getUnsignedBitsForNumber(Math.max(cardSeqSync, cardSeqNotSync) ) );

        // Multi-sync results are returned as chosenId; others as chosenId + channelsInSync.
        sync += "}; if (chosenInSeqOfSync == true){return "        +
                                        (differenceInSize > 0 
                                          ?  "(integer_MS_CLIENT)(0 @ (chosenId))"      
                                          :  "(chosenId)"
                                        )                                                   + ";" +
                      "} else return "                                               + 
                                        ( (differenceInSize > 0)
                                            ?  "(integer_MS_CLIENT)(0 @ (chosenId + channelsInSync))" 
                                            : "(chosenId + channelsInSync)" 
                                         ) + ";" +
                      " }"                      ;

        prototypes.add(prototype + HandelC.END_COMMAND);
    
        hcCode = "\n" + client + "\n" + sync + "\n" + hcCode;

        return prototypes;
    }

    /**
     * First generates the three shared control helpers, then one control family for each client
     * count the analyser lists. All the bodies are prepended; the returned prototypes are
     * collected for caseStart.
     */
    private List<String> declareMultiSyncControls() {
        List<String> prototypes = new Vector<String>();

        // The shared helpers are generated first, so in the output they sit below every family's
        // functions that call them.
        prototypes.addAll(declareMultiSyncControl_Aux());

        //One control declaration for every entry in the list of controls
        List<Integer> controls = parallelismAnalyser.getListOfControls();
        ListIterator<Integer> controlsIter = controls.listIterator();
        while (controlsIter.hasNext()) {
            int control = controlsIter.next().intValue();

            // A count appearing twice in the list would generate its functions twice.
            prototypes.addAll(declareMultiSyncControl(control));
        } //while (controlsIter.hasNext()) {

        //Prepend a comment heading the MultiSyncControl code
        hcCode = HandelC.getInstance().generateComment("Processes MultiSyncControl") + hcCode ;
        return prototypes;
    }

    /**
     * Searches for the versions (numbers of interruptions and
     * multi-syncs) found in the clients of a multi-sync. This information
     * is kept in a hashtable: with keys as the number of multi-sync events and
     * values as vectors of numbers of interruptions. Example: 0 -> [0 1]
     *                                                          1 -> [1 2 3]
     */
    private Hashtable<Integer, java.util.List<Integer>> versionsOfMultiSyncClient(final Node node)
    {
        // An anonymous depth-first adapter carries the counting state. getClients resets the
        // table, walks the node, and returns the table.
        return new ExtendedDepthFirstAdapter() {

            Hashtable<Integer, java.util.List<Integer>> clients;
            int countChanInMultiSync;
            int countChanInterrupt = 0;
            boolean isExternalChoice = false;
            boolean checkedPrefix = false;
            ParallelismAnalyserVisitor parallelAnalyser;

            public Hashtable<Integer, java.util.List<Integer>> getClients (Node node, ParallelismAnalyserVisitor parallelAnalyser)
            {
                this.parallelAnalyser = parallelAnalyser;
                clients = new Hashtable<Integer, java.util.List<Integer>>();
                node.apply(this);
                return clients;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void caseACspPrefixProcess(ACspPrefixProcess node)
            {
                // A prefix on a multi-sync channel is recorded as one multi-sync with no
                // interrupts; the walk then continues into the continuation.
                PEvent event = node.getEvent();
                String channelName = ((ACspEvent)event).getChannelName().toString().trim();
                // Checks if event is a synchronisation in a multi-sync
                if (parallelAnalyser.isMultiSyncChannel(channelName) == true) {
                    // Create a new vector of clients numbers
                    // of interruptions (if this is not created yet)
                    if (clients.containsKey(1)) {
                        java.util.List<Integer> client = clients.get(1);
                        // Add the number of interruption of the multi-sync
                        // (if this number is not added before)
                        if (client.contains(0) == false) {
                            client.add(0);
                            clients.put(1,client);
                        }
                    }
                    else {
                        java.util.List<Integer> client = new Vector<Integer>();
                        client.add(0);
                        clients.put(1,client);
                    }
                }
                // checkedPrefix is reset before descending.
                checkedPrefix = false;
                node.getProcess().apply(this);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void caseACspExternalChoiceProcess(ACspExternalChoiceProcess node)
            {
                // Get initials in external choice
                InitialsExtractorVisitor initialsExtractor = new InitialsExtractorVisitor();
                node.apply(initialsExtractor);
                List keys = initialsExtractor.keyList();
                // The counters are reset for each choice: initials on multi-sync channels count as
                // multi-syncs, and all other initials as interrupts.
                countChanInMultiSync = 0;
                countChanInterrupt = 0;
                for(int i=0; i<keys.size(); i++) {
                    PEvent event = (PEvent) keys.get(i);
                    String channelName = ((ACspEvent)event).getChannelName().toString().trim();
                    // count how many events are
                    // interruptions and multi-sync
                    // in initials
                    if(parallelAnalyser.isMultiSyncChannel(channelName) == true)
                        countChanInMultiSync++;
                    else countChanInterrupt++;
                }
                // Only choices with at least one multi-sync are recorded; the interrupt counts
                // seen for each multi-sync count are kept without duplicates.
                if(countChanInMultiSync > 0) {
                    // Create a new vector of clients numbers
                    // of interruptions (if this is not created yet)
                    if(clients.containsKey(countChanInMultiSync)) {
                        java.util.List<Integer> client = clients.get(countChanInMultiSync);
                        // Add the number of interruption of the multi-sync
                        // (if this number is not added before)
                        if(client.contains(countChanInterrupt) == false) {
                            client.add(countChanInterrupt);
                            clients.put(countChanInMultiSync,client);
                        }
                    }
                    else {
                        java.util.List<Integer> client = new Vector<Integer>();
                        client.add(countChanInterrupt);
                        clients.put(countChanInMultiSync,client);
                    }
                }
                // for every branch after an initial events
                // searches more initials in it
                for(int i=0; i<keys.size(); i++) {
                    PEvent event = (PEvent) keys.get(i);
                    Node process = initialsExtractor.getProcess(event);
                    // The continuation of every initial is searched for further choices and
                    // prefixes.
                    process.apply(this);
                }
            }
        }.getClients(node, parallelismAnalyser);
    };

    // Auxiliary attributes


    /**
     * Generates the Handel-C code for a control, invite and commit processes
     * for a multi-sync.
     * @param numberOfClients Number of clients of the multi-sync control
     * @return <code>List</code> of the prototypes for the declarations
     */
    private java.util.List<String> declareMultiSyncControl (int numberOfClients)
    {
        java.util.List<String> prototypes = new Vector<String>();
        // Declare the multi-sync controller process
        String control = "MSYNC_ID numberOfClients;" +
                "boolean KEEP_LOOPING;" +
                "MSYNC_ID Local_countdown;" +
                "numberOfClients = " + numberOfClients + ";" +
                "Local_countdown = numberOfClients;" +
                "KEEP_LOOPING = true;" +
                "while(KEEP_LOOPING){" +
                    // 0 < countdown <= n | if there is writers waiting
                    "if (Local_countdown > 0 && Local_countdown <= numberOfClients) {" +
                        "sMessageValue nextoffer;" +
                        "prialt {";
                        // prialt of readers, writers and the END signal
                        for (int i = 0; i < numberOfClients; i++) {
                            // One prialt case per client, indexed 0 to numberOfClients-1; the
                            // to_sync array passed in must have at least that many channels.
                            control += "case to_sync[" + i + "]?nextoffer :{" +
                                "delay;" +
                                "};" +
                                "break;";
                        }
                        // The end signal is offered last in the prialt. When it arrives, the loop
                        // ends without counting an offer.
                        control +=
                                "case *endController?syncin :{KEEP_LOOPING = false;delay;};" + // accepts a END signal
                                "break;" +
                        "};" +
                        "if (KEEP_LOOPING) {" +
                            "if (nextoffer.M >= 0) {" +
                                "Local_countdown = Local_countdown - 1;" +
                            "} else {" +
                                "sBoolValue response;" +
                                "MSYNC_ID nextflipped;" +
                                "nextflipped = (MSYNC_ID)(FLIP(nextoffer.M) <- bits_of_MSYNC_ID);" + // flips the end of writer number
                                "response.B = false;" + // sending 'false' signaling NOT the last
                                "from_sync[nextflipped]!response;" + // send the flipped writer
                                "Local_countdown = Local_countdown + 1;" +
                            "}" +
                        "}" +
                    "} else {" + // countdown == 0
                        "Local_countdown = inviteMultiSyncControl" + numberOfClients + "(0, to_sync, from_sync);" +
                    "}" +
                "}" +
            "}";
            // Control loop: countdown starts at n. Each offer with M >= 0 decrements it. A
            // negative offer is a FLIP-encoded withdrawal: it is answered false on from_sync at
            // the decoded id, truncated to bits_of_MSYNC_ID, and the countdown is incremented.
            // With n = 3, offers from clients 0 and 2 leave 1; if client 2 then withdraws with M =
            // -3, it gets false and the countdown returns to 2.
            String prototype = "inline void MultiSyncControl" + numberOfClients + "(";
            prototype += "chan sMessageValue * to_sync,";
            prototype += "chan sBoolValue * from_sync,";
            prototype += "chan SYNC * endController)";
            control = prototype + HandelC.BLOCK_BEGIN + control;
            prototypes.add(prototype + HandelC.END_COMMAND);
            // Declare the multi-sync invite process
            String invite = "MSYNC_ID numberOfClients;" +
                "boolean KEEP_LOOPING;" +
                "numberOfClients = " + numberOfClients + ";" +
                "KEEP_LOOPING = true;" +
                "while(KEEP_LOOPING){" +
                    "KEEP_LOOPING = false;" +
                    "if (Local_i < numberOfClients){" +
                        "sBoolValue confirm_var;" +
                        "confirm_var.B = true;" +
                        "from_sync[Local_i]!confirm_var;" + // Sending 'Go! Go!'
                        "Local_i = Local_i + 1;" +
                        "KEEP_LOOPING = true;" +
                    "} else {" +
                        "KEEP_LOOPING = false;" +
                       "}" +
                "}" +
                "return invitePrimeMultiSyncControl" + numberOfClients + "(0,to_sync,from_sync);" +
            "}";
            // When the countdown hits 0, the invite function sends true on from_sync to each
            // client from Local_i up to n-1, then hands over to the commit phase.
            prototype = "inline MSYNC_ID inviteMultiSyncControl" + numberOfClients + "(";
            prototype += "MSYNC_ID Local_i,";
            prototype += "chan sMessageValue * to_sync, ";
            prototype += "chan sBoolValue * from_sync)";
            invite = prototype + HandelC.BLOCK_BEGIN + invite;
            prototypes.add(prototype + HandelC.END_COMMAND);
            // Declare the multi-sync commit process
            String invitePrime = "MSYNC_ID numberOfClients;" +
                "boolean KEEP_LOOPING;" +
                "MSYNC_ID Local_countdown;" +
                "numberOfClients = " + numberOfClients + ";" +
                "Local_countdown = numberOfClients;" +
                "KEEP_LOOPING = true;" +
                "while(KEEP_LOOPING){" +
                    "KEEP_LOOPING = false;" +
                    "if (Local_i >= 0 && Local_i < numberOfClients){" +
                    "sMessageValue nextcommit;" +
                        "prialt {";
                        // The commit phase reads one message per client: a non-negative commit
                        // lowers the fresh countdown, and a withdrawal only advances the index.
                        for (int i = 0; i < numberOfClients; i++) {
                            invitePrime += "case to_sync[" + i + "]?nextcommit :{" +
                                    "delay;" +
                                    "};" +
                                    "break;";
                        }
                        // After n messages, syncMultiSyncControl is called from client 0 with the
                        // remaining countdown. A countdown of 0 means every client committed.
                        invitePrime += "};" +
                        "if (nextcommit.M >= 0) {" +
                            "Local_i = Local_i + 1;" +
                            "Local_countdown = Local_countdown - 1;" +
                        "} else {" +
                            "Local_i = Local_i + 1;" +
                        "}" +
                        "KEEP_LOOPING = true;" +
                    "} else {" +
                        "KEEP_LOOPING = false;" +
                    "}" +
                "}" +
                "return syncMultiSyncControl(0,Local_countdown,numberOfClients,to_sync,from_sync);" +
            "}";
            // Like the invite function, it takes the starting index and the two channel arrays.
            prototype = "inline MSYNC_ID invitePrimeMultiSyncControl" + numberOfClients + "(";
            prototype += "MSYNC_ID Local_i,";
            prototype += "chan sMessageValue * to_sync, ";
            prototype += "chan sBoolValue * from_sync)";
            invitePrime = prototype + HandelC.BLOCK_BEGIN + invitePrime;
            prototypes.add(prototype + HandelC.END_COMMAND);
            // Control, invite and commit are prepended together, below the shared helpers
            // generated earlier.
            hcCode = control + invite + invitePrime + hcCode;
            return prototypes;
    }

    /**
     * Generates three auxiliary methods for library.
     * @return <code>List</code> of the prototypes for the declarations
     */
    private java.util.List<String> declareMultiSyncControl_Aux ()
    {
        java.util.List<String> prototypes = new Vector<String>();
        // syncMultiSyncControl sends each client the verdict countdown == 0. On success it reads
        // the value from the client at Local_i, which is client 0, the writer id in
        // MULTI_SYNC_ID_LUT, and passes it to syncVMultiSyncControl for the remaining clients. On
        // failure it moves on to the next client and finally calls syncPrimeMultiSyncControl.
        String sync = "boolean KEEP_LOOPING;" +
            "MSYNC_ID result;" +
            "KEEP_LOOPING = true;" +
            "while(KEEP_LOOPING){" +
                "KEEP_LOOPING = false;" +
                "if (Local_i < numberOfClients){" +
                    "sBoolValue confirm_var;" +
                    "confirm_var.B = (countdown==0);" +
                    "from_sync[Local_i]!confirm_var;" +
                       "if (countdown==0) {" +
                            "sMessageValue value;" +
                            "to_sync[Local_i]?value;" +
                            "result = syncVMultiSyncControl(Local_i + 1,countdown,value.MV,numberOfClients,from_sync);" +
                            "KEEP_LOOPING = false;" +
                        "} else {" +
                            "Local_i = Local_i + 1;" +
                            "KEEP_LOOPING = true;" +
                     "}" +
                 "} else {" +
                     "result = syncPrimeMultiSyncControl(countdown,numberOfClients);" +
                     "KEEP_LOOPING = false;" +
                 "}" +
            "}" +
            "return result;" +
        "}";
        // The prototype lists the loop index, the countdown, the client count and both channel
        // arrays.
        String prototype = "inline MSYNC_ID syncMultiSyncControl(";
        prototype += "MSYNC_ID Local_i,";
        prototype += "MSYNC_ID countdown,";
        prototype += "MSYNC_ID numberOfClients,";
        prototype += "chan sMessageValue * to_sync,";
        prototype += "chan sBoolValue * from_sync)";
        sync = prototype + HandelC.BLOCK_BEGIN + sync;
        prototypes.add(prototype + HandelC.END_COMMAND);
        // Each reader gets the verdict and then the value, as two messages; that matches the
        // reader side of the client, which reads synchronized and then receivedValue.
        String syncV = "boolean KEEP_LOOPING;" +
            "KEEP_LOOPING = true;" +
            "while(KEEP_LOOPING){" +
                "KEEP_LOOPING = false;" +
                "if (Local_i < numberOfClients){" +
                    "sBoolValue pack_var;" +
                    "pack_var.B = (countdown==0);" +
                    "pack_var.BV = value;" +
                    "from_sync[Local_i]!pack_var;" +
                    "from_sync[Local_i]!pack_var;" +
                    "Local_i = Local_i + 1;" +
                    "KEEP_LOOPING = true;" +
                "} else {" +
                    "KEEP_LOOPING = false;" +
                "}" +
            "}" +
            "return syncPrimeMultiSyncControl(countdown,numberOfClients);" +
        "}";
        prototype = "inline MSYNC_ID syncVMultiSyncControl(";
        prototype += "MSYNC_ID Local_i,";
        prototype += "MSYNC_ID countdown,";
        prototype += "MSYNC_VALUE value,";
        prototype += "MSYNC_ID numberOfClients, ";
        prototype += "chan sBoolValue * from_sync)";
        syncV = prototype + HandelC.BLOCK_BEGIN + syncV;
        prototypes.add(prototype + HandelC.END_COMMAND);
        // The next countdown is returned: a countdown above 0 is kept, and 0 is reset to n for the
        // next round. For example, syncPrime(0, 3) returns 3, so the control starts counting
        // offers afresh.
        String syncPrime = "MSYNC_ID result;" +
            "if (countdown > 0){" +
                "result = countdown;" +
            "} else {" +
                "result = numberOfClients;" +
            "}" +
            "return result;" +
        "}";
        prototype = "inline MSYNC_ID syncPrimeMultiSyncControl(MSYNC_ID countdown, MSYNC_ID numberOfClients)";
        syncPrime = prototype + HandelC.BLOCK_BEGIN + syncPrime;
        prototypes.add(prototype + HandelC.END_COMMAND);
        // The three shared helpers are prepended as one block.
        hcCode = sync + syncV + syncPrime + hcCode;
        return prototypes;
    }

    /**
     * Generates code for channels manager and processes manager, using only
     * multi-synchronisation in Handel-C, (prototypes, types,
     * declarations and processes).
     * @param expression Node of the expression in CSP
     */
    private void declareMultiSyncManagers(PExpression expression)
    {
        // Declaring the channels manager for multi-sync
        hcCode += HandelC.getInstance().generateComment("Declaration of the controllers manager in Multi-sync");
        // Both managers are appended rather than prepended, because this runs while the bodies are
        // being built, before main is emitted.
        declareControlsManager();
        // Declaring the processes manager process for multi-sync
        hcCode += HandelC.getInstance().generateComment("Declaration of the processes manager in Multi-sync");
        // The process manager wraps the translated main expression, so it must follow the
        // controllers manager and precede main.
        declareProcessManager(expression);
    }

    /**
     * Generates the Handel-C process for the manager of Processes in a
     * multi-synchroniser.
     * @param expression Node of the expression in CSP
     */
    private void declareProcessManager(PExpression expression)
    {
        // Create process declaration
        hcCode += HandelC.INLINE + HandelC.SPACE + HandelC.VOID + HandelC.SPACE;
        // processManagerMultiSync takes no arguments. It runs the whole system with BRANCH_ID
        // starting at 0 and then signals the end.
        hcCode += "processManagerMultiSync";
        hcCode += HandelC.PAR_BEGIN + HandelC.PAR_END + HandelC.BLOCK_BEGIN;
        // Branch 0 is the root; nested parallel compositions add their offsets to it through
        // getBranchReference.
        if (useBranchIds == true) {
            // Declare branch ID for current branch
            hcCode += HandelC.BRANCH + HandelC.SPACE + HandelC.BRANCH_ID + HandelC.END_COMMAND;
            hcCode += HandelC.BRANCH_ID + HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE +
                    HandelC.MATH_ZERO + HandelC.END_COMMAND;
        }
        // The main expression is translated here, in place of a body inside main.
        expression.apply(this);
        // The end signal on endSystem releases the controllers manager, which then stops every
        // control.
        hcCode += "endSystem!syncout" + HandelC.END_COMMAND;
        hcCode += HandelC.BLOCK_END;
    }

    /**
     * Generates the Handel-C process for the manager of controllers in a
     * multi-synchronisation.
     */
    private void declareControlsManager()
    {
        final String HANDELC_CHANNELMANAGER = "channelManager";
        final String HANDELC_TO = "to";
        final String HANDELC_FROM = "from";

        // For each multi-sync channel, an end_ channel and one control per index combination are
        // generated, along with the statement that ends them.
        java.util.Set<String> multiSyncChannels = parallelismAnalyser.getMultiSyncChannels();
        Iterator<String> channelIter = multiSyncChannels.iterator();
        String hcChannelDeclaration = "",
                hcMultiSyncControl = "",
                hcChannelAccess = "";
        int countDecl = 0;
        while(channelIter.hasNext()) {
            String channelName = channelIter.next();
            java.util.List channelType = null;
            int sizeChannelType = 0;
            String hcChannelType = "";
            // The dimension list drops the communicated type for channels that carry a value; only
            // projection channels get array dimensions on end_.
            if (this.channels.containsChannelType(channelName)) {
                channelType = ListUtil.clone(this.channels.getChannelType(channelName));
                sizeChannelType = channelType.size();
                // Discard the communication type of the channel
                if (sizeChannelType > 0 && this.channels.isCommChannel(channelName))
                    sizeChannelType = sizeChannelType - 1;
                // Each index dimension is sized by the cardinality of its type.
                if (this.channels.isProjChannel(channelName)) {
                    for(int j=0; j<sizeChannelType; j++) {
                        PType type = (PType) channelType.get(j);
                        String nodeTypeName = ((ACspType)type).getName().getText().trim();
                        String hcType = HandelC.getInstance().getHandelCTypeName(nodeTypeName);
                        String typeCard = HandelC.getInstance().getCardVarOf(hcType);
                        hcChannelType += HandelC.ARRAY_BEGIN;
                        hcChannelType += typeCard;
                        hcChannelType += HandelC.ARRAY_END;
                    }
                }
            }
            // An end_ channel is declared with the same index dimensions as the multi-sync
            // channel, one per control.
            hcChannelDeclaration += HandelC.CHAN_DECL + HandelC.SPACE + HandelC.SYNC_TYPE + HandelC.SPACE +
                    "end" + HandelC.UNDERSCORE + channelName + hcChannelType + HandelC.END_COMMAND;

            // The control's client count is the size of the first synchronisation set returned for
            // the channel.
            Set<Set<Integer>> syncs = parallelismAnalyser.getRealSyncLUT().get(HandelC.CHAN_DECL + HandelC.UNDERSCORE + channelName);
            // Get cardinality of multi-synchronisation for this channel
            int card = syncs.iterator().next().size();
            // The branches of every index type are collected; their cartesian product lists every
            // concrete index.
            List<List<String>> typeBranches = new Vector<List<String>>();
            for(int j=0; j<sizeChannelType; j++) {
                PType type = (PType) channelType.get(j);
                String nodeTypeName = ((ACspType)type).getName().getText().trim();
                String hcType = HandelC.getInstance().getHandelCTypeName(nodeTypeName);
                HandelC.getInstance().getCardVarOf(hcType);
                typeBranches.add(types.getTypeBranches(nodeTypeName));
            }
            // For example, a channel indexed by a type with branches A and B gets controls on [A]
            // and [B], each with its own end channel.
            List<List<String>> typeBranchesDecl = ListUtil.cartesianProduct(typeBranches);
            if (typeBranchesDecl.isEmpty() == false) {
                for (List<String> decl : typeBranchesDecl) {
                   String arrayDecl = "";
                   for(String brnc : decl)
                       arrayDecl += HandelC.ARRAY_BEGIN + brnc + HandelC.ARRAY_END;
                   // Each control receives pointers to the to_ and from_ arrays at that index and
                   // to its end channel.
                   hcMultiSyncControl += "MultiSyncControl" + card + HandelC.PAR_BEGIN +
                              HandelC.ADDRESS + HANDELC_TO + HandelC.UNDERSCORE + channelName + arrayDecl + "[0]" + HandelC.SEP_ARGUMENTS +
                              HandelC.ADDRESS + HANDELC_FROM + HandelC.UNDERSCORE + channelName + arrayDecl + "[0]" + HandelC.SEP_ARGUMENTS +
                              HandelC.ADDRESS + HandelC.SPACE + "end" + HandelC.UNDERSCORE + channelName + arrayDecl +
                           HandelC.PAR_END + HandelC.END_COMMAND;
                    // One end signal per control, sent in parallel once the system finishes.
                    hcChannelAccess += "end" + HandelC.UNDERSCORE + channelName + arrayDecl + HandelC.OUTPUT_COMMUNICATION +
                            HandelC.SYNC_OUT + HandelC.END_COMMAND;
                    countDecl++;
                }
            }
            else {
                // A channel without indices gets a single control and a single end signal.
                hcMultiSyncControl += "MultiSyncControl" + card + HandelC.PAR_BEGIN +
                              HandelC.ADDRESS + HANDELC_TO + HandelC.UNDERSCORE + channelName + "[0]" + HandelC.SEP_ARGUMENTS +
                              HandelC.ADDRESS + HANDELC_FROM + HandelC.UNDERSCORE + channelName + "[0]" + HandelC.SEP_ARGUMENTS +
                              HandelC.ADDRESS + HandelC.SPACE + "end" + HandelC.UNDERSCORE + channelName +
                           HandelC.PAR_END + HandelC.END_COMMAND;
                    hcChannelAccess += "end" + HandelC.UNDERSCORE + channelName + HandelC.OUTPUT_COMMUNICATION +
                            HandelC.SYNC_OUT + HandelC.END_COMMAND;
                    countDecl++;
            }
        }
        // Structure: par { seq { endSystem?syncin; par { end signals } }; controls... }. The
        // controls run until their end signal arrives, which happens after the process manager
        // finishes.
        String controlsManager = "inline void controllersManager () {" +
                hcChannelDeclaration +
                HandelC.PARALLEL + HandelC.BLOCK_BEGIN +
                    HandelC.SEQ + HandelC.BLOCK_BEGIN +
                        "endSystem" + HandelC.INPUT_COMMUNICATION + HandelC.SYNC_IN + HandelC.END_COMMAND +
                            HandelC.PARALLEL + HandelC.BLOCK_BEGIN +
                                hcChannelAccess + HandelC.BLOCK_END + HandelC.END_COMMAND +
                    HandelC.BLOCK_END + HandelC.END_COMMAND +
                    hcMultiSyncControl +
                HandelC.BLOCK_END + HandelC.END_COMMAND +
            HandelC.BLOCK_END;
            // Appended after the managers' comment; main later calls controllersManager in
            // parallel with processManagerMultiSync.
            hcCode += controlsManager;
    }

    /**
     * Generates Handel-C define instructions for numbers needed by Multi-sync
     * types and variables functions (defined in the language itself).
     */
    private void declareMultiSyncConstants()
    {
        // Writers have id 0, matching the writer entries of MULTI_SYNC_ID_LUT.
        String nextline = HandelC.getInstance().generateDefine(
                "MULTI_SYNC_WRITER 0 ");
        hcCode = nextline + hcCode;
        // integer_MS_CLIENT is wide enough for the largest client's result index.
        nextline = HandelC.getInstance().generateDefine(
                "integer_MS_CLIENT unsigned " + MathUtil.getUnsignedBitsForNumber(multisyncs.getLargerClient()));
        hcCode = nextline + hcCode;
        nextline = HandelC.getInstance().generateDefine(
                "MSYNC_INTR_VALUE unsigned " + multisyncs.getLargerCommInterrupt() + " // Value transfered in an interrupt of Multi-sync");
        hcCode = nextline + hcCode;
        nextline = HandelC.getInstance().generateDefine(
                "MSYNC_VALUE unsigned " + multisyncs.getLargerCommInMultiSync() + " // Value transfered in Multi-sync");
        hcCode = nextline + hcCode;
        // Add defines for Multi-sync type
        nextline = HandelC.getInstance().generateDefine("integer_value SYNC");
        hcCode = nextline + hcCode;
        // integer_message is signed and one bit wider than MSYNC_ID, so FLIP of any id fits. With
        // 2 id bits the ids are 0 to 3, and their flips, -1 to -4, fit in 3 signed bits.
        nextline = HandelC.getInstance().generateDefine("integer_message int (bits_of_MSYNC_ID+1)");
        hcCode = nextline + hcCode;
        // Add defines for MSYNC number
        nextline = HandelC.getInstance().generateDefine("MSYNC_ID unsigned bits_of_MSYNC_ID");
        hcCode = nextline + hcCode;
        int branchesInMSync = multisyncs.getLargerMultiSyncSet();
        nextline = HandelC.getInstance().generateDefine(
            "bits_of_MSYNC_ID " + MathUtil.getNumberOfBitsUnsigned(branchesInMSync+1));
        // bits_of_MSYNC_ID is computed by MathUtil from the largest multi-sync set size plus one.
        // The defines are prepended, so they appear above the ones that use them.
        hcCode = nextline +  hcCode;
        hcCode = HandelC.getInstance().generateComment("Declaration of constants for Multi-sync") + hcCode;
    }










    private void declareMultiSyncDatatypes() {
        // MessageValue carries an id or a flipped id in M, plus the value in MV. BoolValue carries
        // the verdict in B and a value in BV. ChannelOfMultiSync describes one client channel,
        // with its to and from arrays, id, channel constant and value. InterruptOfMultiSync pairs
        // a plain channel with its value.
        final String MultiSyncDatatypes =
            "\tstruct MessageValue {\t\tinteger_message M;\t\tMSYNC_VALUE MV;\t};"
                    + "struct BoolValue {\tboolean B;\tMSYNC_VALUE BV;};"
                    + "typedef struct MessageValue sMessageValue;"
                    + "typedef struct BoolValue sBoolValue;"
                    + "struct ChannelOfMultiSync {\tchan sMessageValue * to_sync;\tchan sBoolValue * from_sync;\tMSYNC_ID id; "
                    + "\tCHANNEL channel; \tMSYNC_VALUE value; };"
                    + "typedef struct ChannelOfMultiSync sChannelOfMultiSync;"
                    + "typedef struct ChannelOfMultiSync * psChannelOfMultiSync;"
                    + "struct InterruptOfMultiSync {\tchan MSYNC_INTR_VALUE * interrupt; \tMSYNC_INTR_VALUE value; };"
                    + "typedef struct InterruptOfMultiSync sInterruptOfMultiSync;"
                    + "typedef struct InterruptOfMultiSync * psInterruptOfMultiSync;";
        // The structures are prepended, so they appear above the client functions that use them.
        hcCode = "\n" + MultiSyncDatatypes + "\n" + hcCode;
        hcCode =
            HandelC.getInstance()
                    .generateComment("Declaration of datatypes for Multi-sync")
                    + hcCode;
    }

    private void declareMultiSyncIdLUT() {
        // MULTI_SYNC_ID_LUT[channel][branch] gives each branch its id on a channel: 0 for writers
        // and for branches not on the channel, and 1, 2, 3 and so on for readers in branch order.
        // For example, if branch 0 writes and branches 1 and 2 read, the row is {0, 1, 2}.
        String declaration =
            HandelC.STATIC + HandelC.SPACE + "MSYNC_ID" + HandelC.SPACE + "MULTI_SYNC_ID_LUT"
                    + HandelC.ARRAY_BEGIN + HandelC.getInstance().getCardVarOf(HandelC.CHANNEL)
                    + HandelC.ARRAY_END + HandelC.ARRAY_BEGIN
                    + HandelC.getInstance().getCardVarOf(HandelC.BRANCH) + HandelC.ARRAY_END
                    + HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE + HandelC.BLOCK_BEGIN;
        // The same reversed channel order is used as in the other per-channel tables.
        List<String> channelNames =
            ListUtil.reverse(channels.getChannelNames());
        // Maps each channel to the actions each branch performs on it; only the first action in a
        // branch's set is checked.
        BranchActionsOnChannel branchActionsOnChannel =
            parallelismAnalyser.getBranchActionsOnChannel();
        for (int c = 0; c < channelNames.size(); c++) {
            String channelName = channelNames.get(c);
            declaration += HandelC.getInstance().generateComment(channelName);
            declaration += HandelC.BLOCK_BEGIN + HandelC.SPACE;

            // writers get id 0, readers of a multi-sync channel get consecutive ids from 1
            int index_multi_sync = 1;
            for (int branch = 0; branch < parallelismAnalyser.getNumberOfBranches(); branch++) {
                declaration +=
                    HandelC.getInstance().generateComment(
                        HandelC.getInstance().getBranchName(branch));
                // Only multi-sync channels number their readers; every other entry is 0.
                if (parallelismAnalyser.isMultiSyncChannel(HandelC.getInstance().getChannel(
                    channelName))
                        && branchActionsOnChannel.get(channelName).containsKey(branch)) {
                    // A writer keeps id 0; each reader takes the next number, so reader ids stay
                    // consecutive in branch order.
                    if (branchActionsOnChannel.get(channelName).get(branch).iterator()
                            .next().equals(HandelC.A_WRITE)) {
                        declaration += 0;
                    } else {
                        declaration += index_multi_sync;
                        index_multi_sync++;
                    }
                } else {
                    declaration += 0;
                }
                if (branch < parallelismAnalyser.getNumberOfBranches() - 1) {
                    declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
                }
            }
            declaration += HandelC.SPACE + HandelC.BLOCK_END;
            if (c < channelNames.size() - 1) {
                declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
            }
        }
        declaration += HandelC.BLOCK_END + HandelC.END_COMMAND;
        hcCode = declaration + hcCode;
        hcCode =
            HandelC.getInstance().generateComment("ID for Multi-sync") + hcCode;
    }

    @Deprecated
    private void declareMultiSyncWriterLUT() {
        // Emits 0 for every channel, whether or not it is a multi-sync channel.
        String declaration =
            HandelC.STATIC + HandelC.SPACE + "MSYNC_ID" + HandelC.SPACE + "MULTI_SYNC_WRITER_LUT"
                    + HandelC.ARRAY_BEGIN + HandelC.getInstance().getCardVarOf(HandelC.CHANNEL)
                    + HandelC.ARRAY_END + HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE
                    + HandelC.BLOCK_BEGIN;
        List<String> channelNames =
            ListUtil.reverse(channels.getChannelNames());
        for (int c = 0; c < channelNames.size(); c++) {
            String channelName = channelNames.get(c);
            declaration += HandelC.getInstance().generateComment(channelName);

            if (parallelismAnalyser.isMultiSyncChannel(HandelC.getInstance().getChannel(
                channelName))) {
                declaration += 0;
            } else {
                declaration += 0;
            }

            if (c < channelNames.size() - 1) {
                declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
            }
        }
        declaration += HandelC.BLOCK_END + HandelC.END_COMMAND;
        hcCode = declaration + hcCode;
        hcCode =
            HandelC.getInstance().generateComment("WRITER in Multi-sync")
                    + hcCode;
    }

    private String getForcedSyncDecl() {
        // The leading formal parameter added to every process when branch ids are in use.
        return HandelC.BRANCH + HandelC.SPACE + HandelC.BRANCH_ID;
    }

    private String translateFormalArguments(ACspParameters parameters,
        String process) {
        // Builds "(BRANCH BRANCH_ID, type a, type b)". A parameter list is either one base node or
        // a chain of linked nodes ending in a base node.
        String code = HandelC.PAR_BEGIN;
        // The separator after BRANCH_ID is added only when there are parameters to follow.
        if (useBranchIds) {
            code += getForcedSyncDecl();
            if (parameters.getParamList() != null) {
                code += HandelC.SEP_ARGUMENTS;
            }
        }
        // The first parameter, then each middle linked parameter, then the base node that ends the
        // chain.
        if (parameters.getParamList() != null) {
            Node paramsList = parameters.getParamList();
            if (paramsList instanceof ACspBaseParamList) {
                PParam parameter = ((ACspBaseParamList) paramsList).getParam();
                code += getArgumentDeclaration(parameter, process);
            } else if (paramsList instanceof ACspLinkedParamList) {
                PParam parameter = ((ACspLinkedParamList) paramsList).getParam();
                code += getArgumentDeclaration(parameter, process);
                code += HandelC.SEP_ARGUMENTS;
                // Each linked node's parameter is followed by a separator, since another parameter
                // always comes after it.
                while (((ACspLinkedParamList) paramsList).getNext() instanceof ACspLinkedParamList) {
                    paramsList =
                        ((ACspLinkedParamList) paramsList).getNext();
                    parameter =
                        ((ACspLinkedParamList) paramsList).getParam();
                    code += getArgumentDeclaration(parameter, process);
                    code += HandelC.SEP_ARGUMENTS;
                }
                // The last node of a chain is always a base node.
                paramsList = ((ACspLinkedParamList) paramsList).getNext();
                parameter = ((ACspBaseParamList) paramsList).getParam();
                code += getArgumentDeclaration(parameter, process);
            }
        }
        code += HandelC.PAR_END;
        return code;
    }

    private String translateFormalArgumentsCopies(ACspParameters parameters,
        String process, boolean isDeclaration, boolean isArgument) {
        String code = "";
        // Same walk as translateFormalArguments, but each parameter yields its copy declaration or
        // assignment, with no separators between them.
        if (parameters.getParamList() != null) {
            Node paramsList = parameters.getParamList();
            if (paramsList instanceof ACspBaseParamList) {
                PParam parameter = ((ACspBaseParamList) paramsList).getParam();
                code =
                    getArgumentCopyDeclaration(parameter, process, isDeclaration,
                        isArgument);
            } else if (paramsList instanceof ACspLinkedParamList) {
                PParam parameter = ((ACspLinkedParamList) paramsList).getParam();
                code =
                    getArgumentCopyDeclaration(parameter, process, isDeclaration,
                        isArgument);
                // The middle parameters of the chain are appended in order.
                while (((ACspLinkedParamList) paramsList).getNext() instanceof ACspLinkedParamList) {
                    paramsList =
                        ((ACspLinkedParamList) paramsList).getNext();
                    parameter =
                        ((ACspLinkedParamList) paramsList).getParam();
                    code +=
                        getArgumentCopyDeclaration(parameter, process,
                            isDeclaration, isArgument);
                }
                paramsList = ((ACspLinkedParamList) paramsList).getNext();
                parameter = ((ACspBaseParamList) paramsList).getParam();
                code +=
                    getArgumentCopyDeclaration(parameter, process, isDeclaration,
                        isArgument);
            }
        }
        return code;
    }

    private void translateRealArguments(ACspProcessCallExpr node, String current) {
        // Builds "(BRANCH_ID + k, arg1, arg2)" for a call, after checking that the argument count
        // matches the callee's parameters.
        ACspArguments arguments =
            (ACspArguments) node.getArguments();
        String name = node.getName().getText();
        // A mismatch throws WrongNumberOfArgumentsException before any text is emitted.
        check(name, arguments, current);
        hcCode += HandelC.PAR_BEGIN;
        // The callee receives the caller's BRANCH_ID plus this call's branch offset from the
        // analyser.
        if (useBranchIds) {
            hcCode += getBranchReference(node);
            if (arguments != null && arguments.getArgumentList() != null) {
                hcCode += HandelC.SEP_ARGUMENTS;
            }
        }
        // Arguments are translated by applying this visitor, so identifiers resolve through
        // caseACspConstantCallExpr.
        if (arguments != null && arguments.getArgumentList() != null) {
            Node argsList = arguments.getArgumentList();
            if (argsList instanceof ACspBaseArgumentList) {
                ((ACspBaseArgumentList) argsList).getArgument().apply(this);
            } else if (argsList instanceof ACspLinkedArgumentList) {
                ((ACspLinkedArgumentList) argsList).getArgument().apply(this);
                hcCode += HandelC.SEP_ARGUMENTS;
                // The chain walk mirrors the one for parameters, with separators after each linked
                // argument.
                while (((ACspLinkedArgumentList) argsList).getNext() instanceof ACspLinkedArgumentList) {
                    argsList =
                        ((ACspLinkedArgumentList) argsList).getNext();
                    ((ACspLinkedArgumentList) argsList).getArgument().apply(this);
                    hcCode += HandelC.SEP_ARGUMENTS;
                }
                argsList = ((ACspLinkedArgumentList) argsList).getNext();
                ((ACspBaseArgumentList) argsList).getArgument().apply(this);
            }
        }
        hcCode += HandelC.PAR_END;
    }

    private void translateRealArgumentsCopies(ACspProcessCallExpr node,
        String current) {
        // Pairs each argument with the callee's parameter in order and assigns it to that
        // parameter's copy.
        ACspArguments arguments =
            (ACspArguments) node.getArguments();
        String name = node.getName().getText();
        check(name, arguments, current);
        // A callee given arguments but with no recorded parameters throws
        // UndefinedProcessArgumentsException.
        if (arguments != null && arguments.getArgumentList() != null) {
            if (!procsInfo.containsProcArguments(name)) {
                throw new UndefinedProcessArgumentsException(name);
            }
            ACspParameters parameters =
                procsInfo.getProcArguments(name);
            PArgumentList argsList = arguments.getArgumentList();
            PParamList paramsList = parameters.getParamList();
            // A single argument is one assignment with no block.
            if (argsList instanceof ACspBaseArgumentList) {
                translateRealArgumentCopy(name,
                    ((ACspBaseArgumentList) argsList).getArgument(),
                    ((ACspBaseParamList) paramsList).getParam());
            } else if (argsList instanceof ACspLinkedArgumentList) {
                // Several assignments go in one par block, so every copy is updated in the same
                // step. A call such as P(y, x) can then swap two copies without one overwriting
                // the other first.
                hcCode += HandelC.PARALLEL + HandelC.BLOCK_BEGIN;
                translateRealArgumentCopy(name,
                    ((ACspLinkedArgumentList) argsList).getArgument(),
                    ((ACspLinkedParamList) paramsList).getParam());
                // The argument chain and the parameter chain are walked in lockstep; check has
                // already confirmed they have the same length.
                while (((ACspLinkedArgumentList) argsList).getNext() instanceof ACspLinkedArgumentList) {
                    argsList =
                        ((ACspLinkedArgumentList) argsList).getNext();
                    paramsList =
                        ((ACspLinkedParamList) paramsList).getNext();
                    translateRealArgumentCopy(name,
                        ((ACspLinkedArgumentList) argsList).getArgument(),
                        ((ACspLinkedParamList) paramsList).getParam());
                }
                argsList =
                    ((ACspLinkedArgumentList) argsList).getNext();
                paramsList = ((ACspLinkedParamList) paramsList).getNext();
                translateRealArgumentCopy(name,
                    ((ACspBaseArgumentList) argsList).getArgument(),
                    ((ACspBaseParamList) paramsList).getParam());
                hcCode += HandelC.BLOCK_END;
            }
        }
    }

    /**
     * Emits "P<LOCAL_COPY>param = argument;", naming the copy after the callee.
     */
    private void translateRealArgumentCopy(String procName, PArgument arg,
        PParam param) {
        hcCode +=
            copyName(procName, param.toString().trim(),
                IS_NOT_DECLARATION) + HandelC.SPACE;
        hcCode += HandelC.ASSIGNMENT + HandelC.SPACE;
        arg.apply(this);
        hcCode += HandelC.END_COMMAND;
    }

    private String translateForcedSyncSet() {
        // Uses the set of the innermost parallel composition. peek on an empty Stack throws
        // EmptyStackException.
        Set<String> forcedChannels =
            (Set<String>) forcedInterleaving.peek();
        List<String> setNames = new Vector<String>();
        for (String c : forcedChannels) {
            String singletonSet =
                HandelC.getInstance().getSetVarOf(
                    HandelC.getInstance().getChannelName(c));
            setNames.add(singletonSet);
        }
        // The union of the channels' set variables, built by HandelC.getSetUnionCode over CHANNEL.
        return HandelC.getInstance().getSetUnionCode(setNames, HandelC.CHANNEL);
    }

    private void check(String name, ACspArguments arguments, String current) {
        // A callee with recorded parameters must match the argument shape. A callee without them
        // may not be given any arguments.
        if (procsInfo.containsProcArguments(name)) {
            ACspParameters parameters =
                procsInfo.getProcArguments(name);
            if (!check(parameters, arguments)) {
                throw new WrongNumberOfArgumentsException(current, name);
            }
        } else if (arguments != null && arguments.getArgumentList() != null) {
            throw new WrongNumberOfArgumentsException(current, name);
        }
    }

    /**
     * Two lists match when both are absent, both single, or linked chains of the same length. For
     * example, three parameters against two arguments: the walk stops at once, parameters still
     * have more and arguments do not, so false.
     */
    private boolean check(ACspParameters parameters, ACspArguments arguments) {
        boolean answer = true;
        // Both sides present: the chain shapes are compared.
        if ((arguments != null && arguments.getArgumentList() != null)
                && (parameters != null && parameters.getParamList() != null)) {
            PArgumentList argsList = arguments.getArgumentList();
            PParamList paramsList = parameters.getParamList();
            // One parameter and one argument always match.
            if (paramsList instanceof ACspBaseParamList
                    && argsList instanceof ACspBaseArgumentList) {
                answer = true;
            } else if (paramsList instanceof ACspLinkedParamList
                    && argsList instanceof ACspLinkedArgumentList) {
                // The two chains are advanced together until either next node is no longer a
                // linked one.
                while (((ACspLinkedParamList) paramsList).getNext() instanceof ACspLinkedParamList
                        && ((ACspLinkedArgumentList) argsList).getNext() instanceof ACspLinkedArgumentList) {
                    paramsList =
                        ((ACspLinkedParamList) paramsList).getNext();
                    argsList =
                        ((ACspLinkedArgumentList) argsList).getNext();
                }
                // After the joint walk, exactly one side having more nodes means the counts
                // differ.
                boolean moreParams =
                    ((ACspLinkedParamList) paramsList).getNext() instanceof ACspLinkedParamList;
                boolean moreArgs =
                    ((ACspLinkedArgumentList) argsList).getNext() instanceof ACspLinkedArgumentList;
                if (moreParams != moreArgs) {
                    answer = false;
                }
            } else {
                answer = false;
            }
        } else {
            // When at least one side is absent, the two match only if both are absent.
            boolean anyParams =
                parameters != null && parameters.getParamList() != null;
            boolean anyArguments =
                arguments != null && arguments.getArgumentList() != null;
            if (anyParams != anyArguments) {
                answer = false;
            }
        }
        return answer;
    }

    private String extractVarName(LinkedList comms, String channel) {
        // Returns the parameter of the last input communication in the list, or null when there is
        // none; the list is not changed.
        String var = null;
        ListIterator iterator = comms.listIterator(0);
        while (iterator.hasNext()) {
            Object next = iterator.next();
            // A later input overwrites an earlier one, so the last one wins.
            if (next instanceof ACspInputComunication) {
                var =
                    ((ACspInputComunication) next).getParam().toString().trim();
            }
        }
        return var;
    }

    private String checkInput(LinkedList comms, String channel) {
        // Binds each new input parameter and returns it. A name already bound returns null, so the
        // caller neither redeclares it nor removes the outer binding.
        String var = null;
        ListIterator iterator = comms.listIterator(0);
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof ACspInputComunication) {
                var =
                    ((ACspInputComunication) next).getParam().toString().trim();
                // A new name is added to the scope and pushes a renaming.
                if (!inputVariables.contains(var)) {
                    inputVariables.add(var);
                    includeInputVarRenaming(var, channel);
                } else {
                    var = null;
                }
            }
        }
        return var;
    }

    private void includeInputVarRenaming(String var, String channel) {
        // A bus read is renamed to the bus variable, because the value lands there; an ordinary
        // channel keeps the variable's own name.
        String renaming = var;
        if (channels.getBuses().contains(channel)) {
            renaming = HandelC.getInstance().getInBusVarName(channel);
        }
        // The stack is removed and put back, so a variable without one starts a fresh stack.
        Stack renamingStack = inputVarRenaming.remove(var);
        if (renamingStack == null) {
            renamingStack = new Stack<String>();
        }
        // The new renaming shadows any outer one until removeInputVarRenaming pops it.
        renamingStack.push(renaming);
        inputVarRenaming.put(var, renamingStack);
    }

    private void removeInputVarRenaming(String var) {
        // Popping the top restores the outer renaming. An emptied stack is dropped, so containsKey
        // turns false again.
        Stack renamingStack = inputVarRenaming.remove(var);
        if (renamingStack != null) {
            // A variable with no stack is ignored.
            renamingStack.pop();
            if (!renamingStack.isEmpty()) {
                inputVarRenaming.put(var, renamingStack);
            }
        }
    }

    private void includeInputVarType(String var, String type) {
        // Same push discipline as for renamings: the type of the innermost binding is on top.
        Stack typeStack = inputVarTypes.remove(var);
        if (typeStack == null) {
            typeStack = new Stack<String>();
        }
        typeStack.push(type);
        inputVarTypes.put(var, typeStack);
    }

    private void removeInputVarType(String var) {
        // Pops the type of the binding leaving scope, and drops the key when none remain.
        Stack typeStack = inputVarTypes.remove(var);
        if (typeStack != null) {
            typeStack.pop();
            if (!typeStack.isEmpty()) {
                inputVarTypes.put(var, typeStack);
            }
        }
    }

    /**
     * Builds TRY_JOIN_SEMAPHOR(BRANCH_ID + k, channel name, action) for the node's branch.
     */
    private String getTryJoinSema(Node node, String c, String action) {
        return HandelC.TRY_JOIN_SEMAPHOR + HandelC.PAR_BEGIN
                + getBranchReference(node) + HandelC.SEP_ARGUMENTS
                + HandelC.getInstance().getChannelName(c)
                + HandelC.SEP_ARGUMENTS + action + HandelC.PAR_END;
    }

    /**
     * Builds JOIN_SEMAPHOR(BRANCH_ID + k, channel name, action).
     */
    private String getJoinSema(Node node, String c, String action) {
        return HandelC.JOIN_SEMAPHOR + HandelC.PAR_BEGIN
                + getBranchReference(node) + HandelC.SEP_ARGUMENTS
                + HandelC.getInstance().getChannelName(c)
                + HandelC.SEP_ARGUMENTS + action + HandelC.PAR_END;
    }

    /**
     * Builds LEAVE_SEMAPHOR(BRANCH_ID + k, channel name, action).
     */
    private String getLeaveSema(Node node, String c, String action) {
        return HandelC.LEAVE_SEMAPHOR + HandelC.PAR_BEGIN
                + getBranchReference(node) + HandelC.SEP_ARGUMENTS
                + HandelC.getInstance().getChannelName(c)
                + HandelC.SEP_ARGUMENTS + action + HandelC.PAR_END;
    }

    /**
     * Builds CONFIRM_READERS(BRANCH_ID + k, channel name); the action argument is not part of the
     * text.
     */
    private String getConfirmReaders(Node node, String c, String action) {
        return HandelC.CONFIRM_READERS + HandelC.PAR_BEGIN
                + getBranchReference(node) + HandelC.SEP_ARGUMENTS
                + HandelC.getInstance().getChannelName(c) + HandelC.PAR_END;
    }

    /**
     * Builds WITHDRAW_SIGNALS[channel] = LOGICAL_TRUE.
     */
    private String getSendWithdrawSignal(String c) {
        return HandelC.WITHDRAW_SIGNALS + HandelC.ARRAY_BEGIN
                + HandelC.getInstance().getChannelName(c) + HandelC.ARRAY_END
                + HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE
                + HandelC.LOGICAL_TRUE;
    }

    /**
     * The set variable name HandelC derives for a channel.
     */
    private String getChannelSemaphor(String chan) {
        return HandelC.getInstance().getSetVarOf(chan);
    }
	
	
	
	
	
	
	
	
	

	


	
	
	/**
	 * Translates one prefix guard or statement. A multi-sync channel becomes a single-channel
	 * MultiSyncClient_1x0x0 call, or, inside prialt, just the descriptor fields. An ordinary
	 * channel becomes channel[indices]?x or !e. A bus becomes a variable assignment. The method
	 * returns the input variable it newly bound, or null.
	 */
	private String translatePrefix(PEvent e, LinkedList c, LinkedList p, boolean isPriAlt) {		
		String inputVar = null;
		String channel = ( ((ACspEvent)e).getChannelName() ).toString().trim();
		setIsExpression(true);

		if(!channels.getBuses().contains(channel)) {
			// Multi-sync channels do not use ?/! on a channel directly; they go through a
			// seqOfSync descriptor.
			if(parallelismAnalyser.isMultiSyncChannel(channel)) {
				this.currentPrefixing = channel;
				this.currentPrefixingTypes = ListUtil.clone(channels.getChannelType(this.currentPrefixing));
				String channel_name = HandelC.getInstance().getChannelName(this.currentPrefixing);
				parallelismAnalyser.getCommunicationAction(currentDefinition, channel_name, c);
				// The channel's communication type is used to cast the received value back into
				// the input variable.
				String commType = channels.getChannelCommType(this.currentPrefixing);
				// Outside prialt the input variable is declared here, before the descriptor code
				// that fills it.
				if(!isPriAlt) {
					inputVar = declareInputVar(c, channel);
				}
				
				// The buffer is emptied twice to capture the projection text and the communication
				// text separately, then restored.
				String hcCodeBackup = hcCode;
				
				hcCode = "";
				String clientProj = "";
				String commBeg = "";
				String commMS = "";
				String commEnd = "";
				
				// The projections yield the index text that follows to_ and from_ in the
				// descriptor pointers.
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
				// A bare event sends "0" as its value.
				if(!commIter.hasNext()) {
					commMS = "0";
				} else {
					// In multi-sync mode the communication yields just the variable or expression,
					// which is used as the value or as the assignment target.
					isMultiSync = true;
					Object next = commIter.next();
					if(next instanceof ACspInputComunication) {
						isInput = true;
						( (ACspInputComunication)next ).apply(this);
					} else if(next instanceof ACspOutputComunication) {
						( (ACspOutputComunication)next ).apply(this);
					}
					isMultiSync = false;
					commMS = hcCode;
				}
				hcCode = hcCodeBackup;
				
				// Outside prialt the descriptor is declared and its fields are filled in a par
				// block.
				if(!isPriAlt) {					
					commBeg = "sChannelOfMultiSync seqOfSync;par {";					
				}

				// The pointers select the channel arrays at the projected index; the id comes from
				// MULTI_SYNC_ID_LUT for this branch.
				commBeg += "	seqOfSync.to_sync = &to_" + channel + clientProj + "[0];";
				commBeg += "	seqOfSync.from_sync = &from_" + channel + clientProj + "[0];";
				commBeg += "	seqOfSync.id = MULTI_SYNC_ID_LUT[chan_" + channel + "][BRANCH_ID]; ";
				commBeg += "	seqOfSync.channel = chan_" + channel + "; ";
				
				// Inside a prioritised choice only the sync descriptor is filled in
				if(!isPriAlt) {
					commBeg += "	seqOfSync.value = (MSYNC_VALUE) " + commMS + "; ";
					commBeg += "}";
					commBeg += "MultiSyncClient_1x0x0(&seqOfSync);";
					// For an input, the result is copied back with a cast, for example x = (type)
					// seqOfSync.value;. An output needs nothing after the call.
					commEnd = isInput ? commMS + " = (" + commType + ") seqOfSync.value;" : "";
				}
				
				// The descriptor code and the copy-back are placed where the prefix appears.
				hcCode += commBeg + commEnd;
				this.currentType = "";
			} else {
				// Ordinary channel: the text is built straight into hcCode as channel, indices,
				// then the communication.
				this.currentPrefixing = channel;
				ListIterator commIter = c.listIterator(0);
				ListIterator projIter = p.listIterator(0);				 
				String channel_name = HandelC.getInstance().getChannelName(this.currentPrefixing);
				parallelismAnalyser.getCommunicationAction(currentDefinition, channel_name, c);
				
				this.currentPrefixingTypes = ListUtil.clone(channels.getChannelType(this.currentPrefixing));
				if(!isPriAlt) {
					inputVar = declareInputVar(c, channel);
				}
				
				// The channel name comes first; projections then append their [ ] indices after
				// it.
				hcCode += this.currentPrefixing;
				
				while(projIter.hasNext()) {
					( (ACspProjection)projIter.next() ).apply(this);
					if(!projIter.hasNext()) {
						closeArrayAccessChannelSync();
					}
				}
				
				// A bare event takes its direction from the in/out directive, as in the other
				// prefix translators.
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
					Object next = commIter.next();
					if(next instanceof ACspInputComunication) {
						( (ACspInputComunication)next ).apply(this);
					} else if(next instanceof ACspOutputComunication) {
						( (ACspOutputComunication)next ).apply(this);
					}
				}
				
				// With branch ids in use outside prialt, a statement end is added here as well.
				if (!isPriAlt && useBranchIds) hcCode += HandelC.END_COMMAND;
				this.currentType = "";
			}
		} else {
			// Output bus: the expression is captured first and then emitted as busVar =
			// expression;.
			if(channels.getOutputBuses().contains(channel)) {
				String hcBackup = hcCode;
				hcCode = "";
				ListIterator commIter = c.listIterator(0);
				Object next = commIter.next();
				if(next instanceof ACspOutputComunication) {
					( (ACspOutputComunication)next ).getExpression().apply(this);
				}
				// The communication text is taken before the buffer is restored, so it can follow
				// the assignment operator.
				String communication = hcCode;
				hcCode = hcBackup;

				hcCode += HandelC.getInstance().getOutBusVarName(channel);
				hcCode += HandelC.ASSIGNMENT;
				hcCode += communication;										
				hcCode += HandelC.END_COMMAND;							
			} else if(channels.getInputBuses().contains(channel)) {
				// Input bus: the bus method result is stored in the bus variable, and checkInput
				// binds the input variable to read from it.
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
	 * Declares a new input variable in place as "type var;", using the communication type of the
	 * current channel, and pushes that type. A name already bound is left alone and null is
	 * returned.
	 */
	private String declareInputVar(LinkedList c, String channel) {
		String inputVar = checkInput(c, channel);
		
		if(inputVar != null) {
			// A new variable on a channel with no recorded type throws
			// UndefinedChannelTypeException.
			if(!this.channels.containsChannelType(currentPrefixing)) {
				throw new UndefinedChannelTypeException(currentPrefixing, currentDefinition);
			}			
			String type = this.channels.getChannelCommType(currentPrefixing);
			// The declaration is appended where the prefix or choice is being emitted, so it opens
			// the enclosing block.
			hcCode += type + HandelC.SPACE;
			hcCode += inputVar;
			hcCode += HandelC.END_COMMAND;
			
			// The pushed type lets multi-sync assignments cast into this variable later.
			includeInputVarType(inputVar, type);
		}
		
		return inputVar;
	}

	/**
	 * Mutual recursion puts every process into one function. Global copies of all parameters are
	 * declared first. Then MUTUAL_RECURSION(BRANCH_ID, PROGRAM_COUNTER) loops over a switch on the
	 * counter, with one case per process; a call sets the counter and keeps looping. main is
	 * emitted last.
	 */
	private void translateProcessesDefinitionsMutualRecursion() {
		int numberOfProcesses = this.procsInfo.size();
		// The counter is a signed int wide enough, per MathUtil, for the process count, so it can
		// hold every id from declareMutualRecConstants.
		int numberOfBits = MathUtil.getNumberOfBitsSigned(numberOfProcesses);
		this.hcCode += (HandelC.getInstance().generateComment(Messenger.MUTUAL_REC_LOCAL_VARS));
		
		String name;
		ACspParameters parameters;
		// The copies are global because the parameters of every process share the one recursion
		// function.
		for (int i = 0; i < processesIds.size(); i++) {
			name = processesIds.get(i);
			if (this.procsInfo.containsProcArguments(name)) {
				parameters = this.procsInfo.getProcArguments(name);
				if (parameters == null) {
					parameters = new ACspParameters(); 
				}				
				// Emits "type P<LOCAL_COPY>x;" for every parameter of every process.
				this.hcCode += translateFormalArgumentsCopies(parameters, name, IS_DECLARATION, IS_NOT_ARGUMENT);
			}
		}
		
		this.hcCode += (HandelC.getInstance().generateComment(Messenger.MUTUAL_REC_METHOD));
		this.hcCode += HandelC.INLINE + HandelC.SPACE;
		this.hcCode += HandelC.VOID + HandelC.SPACE;
		// The counter parameter chooses the process to run first.
		this.hcCode += HandelC.MUTUAL_RECURSION + HandelC.PAR_BEGIN;
		// With branch ids, BRANCH_ID comes before the counter, matching the call emitted from
		// main.
		if (useBranchIds) {
			this.hcCode += getForcedSyncDecl() + HandelC.SEP_ARGUMENTS;
		}
		this.hcCode += HandelC.INT + HandelC.SPACE;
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
		// Each pass clears KEEP_LOOPING; only a call inside a case sets it again, so reaching the
		// end of a body ends the function.
		this.hcCode += keepLooping(HandelC.LOGICAL_FALSE);
		this.hcCode += HandelC.SWITCH + HandelC.PAR_BEGIN;
		this.hcCode += HandelC.PROGRAM_COUNTER;
		this.hcCode += HandelC.PAR_END;
		this.hcCode += HandelC.BLOCK_BEGIN;
		// One case per non-main process, labelled by its name, which the defines turn into its id.
		for (int i = 0; i < processesIds.size(); i++) {
			String pname = processesIds.get(i).trim();
			if (!pname.equals(HandelC.MAINP)) {
				setCurrentDefinition(pname);
				this.hcCode += HandelC.getInstance().generateComment(Messenger.PROCESS + HandelC.SPACE + currentDefinition);
				this.hcCode += HandelC.CASE + HandelC.SPACE;
				this.hcCode += currentDefinition + HandelC.SPACE + HandelC.CASE_SEP;
				this.hcCode += HandelC.BLOCK_BEGIN;
				// A process without a stored body gets a case that only breaks.
				if (procsInfo.containsProcDefinition(currentDefinition)) {
					procsInfo.getProcDefinition(currentDefinition).apply(this);
				}
				this.hcCode += HandelC.BREAK + HandelC.END_COMMAND;
				this.hcCode += HandelC.BLOCK_END;
			}
		}
		// An unknown counter value stops the loop.
		this.hcCode += HandelC.DEFAULT + HandelC.CASE_SEP + HandelC.SPACE;
		this.hcCode += keepLooping(HandelC.LOGICAL_FALSE);
		this.hcCode += HandelC.BLOCK_END;
		this.hcCode += HandelC.BLOCK_END;
		this.hcCode += HandelC.BLOCK_END;
		
		// main is emitted after the recursion function, so its first call can enter the function.
		declareMainFunction(procsInfo.getProcDefinition(HandelC.MAINP));		
	}

	private boolean isTranslatingMain() {
		return currentDefinition.equals(HandelC.MAINP);
	}
	
	/**
	 * Emits par { { left; }; { right; } } for the three parallel operators. The
	 * forced-interleaving set of this composition is on top of the stack while both operands are
	 * translated. Any other node type throws UnsupportedConstructorException.
	 */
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
			// Pushed before both operands and popped after, so nested compositions see their own
			// set on top.
			forcedInterleaving.push(newForcedInterleaving);
			// Each operand gets its own inner block inside the par.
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
			
			// The set is popped only on this path; the exception path pushes nothing.
			forcedInterleaving.pop();
		} else {
			throw new UnsupportedConstructorException(Messenger.UNKNOWN_PARALLEL_COMPOSITION, currentDefinition);
		}
			
	}

	
	/**
	 * Closes the current channel index, if one is open, and opens the next.
	 */
	private void nextArrayAccessChannelSync() {
		closeArrayAccessChannelSync();
		openArrayAccessChannelSync();
	}

	/**
	 * An empty currentType means no index is open, so nothing is closed. An integer index also
	 * closes the parenthesis of its unsigned cast.
	 */
	private void closeArrayAccessChannelSync() {
		if(!this.currentType.equals("")) {
			if(this.currentType.equals(CspUtil.getIntType())) {
				this.hcCode += HandelC.PAR_END;
			}
			this.hcCode += HandelC.ARRAY_END;
		}
	}

	/**
	 * Opens "[" and adds the unsigned cast for an integer index, then consumes one type from the
	 * cloned signature.
	 */
	private void openArrayAccessChannelSync() {
		this.hcCode += HandelC.ARRAY_BEGIN;
		if(this.intArrayAccessChannelSync()) {
			this.hcCode += getUnsignedCastForInteger();
		}
		removeCurrentPrefixingTypes();
	}
	
	/**
	 * The next dimension needs a cast when its type is integer and it is an index. For a channel
	 * that carries a value, the last remaining type is the value, not an index. For example, with
	 * d : Int.Bool and no value, the first index gets the cast and the second does not.
	 */
	private boolean intArrayAccessChannelSync() {
		boolean answer = false;
		boolean empty = this.currentPrefixingTypes.isEmpty();
		boolean lastType = this.currentPrefixingTypes.size() == 1;
		boolean isComm = channels.isCommChannel(currentPrefixing);
		// Only the head of the remaining types matters.
		boolean isInt = !empty && this.currentPrefixingTypes.get(0).toString().trim().equals(CspUtil.getIntType()); 
		if(!empty) {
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

	/**
	 * Moves the head type into currentType, so the matching close knows whether a cast parenthesis
	 * is open.
	 */
	private void removeCurrentPrefixingTypes() {
		if(!this.currentPrefixingTypes.isEmpty()) {
			this.currentType = this.currentPrefixingTypes.get(0).toString().trim();
			this.currentPrefixingTypes.remove(0);
		}
	}
	
	/**
	 * A tag's index opens "[" and casts to unsigned when the tag's next parameter type is
	 * INTEGERL.
	 */
	private void openArrayAccessTypeConstructor() {
		this.hcCode += HandelC.ARRAY_BEGIN;
		if(!this.tagsTypesStack.isEmpty()) {
			// The head of the innermost tag's type list is the type of the parameter being
			// indexed.
			String type = (String) ListUtil.head((List)tagsTypesStack.peek());
			if(type.equals(HandelC.INTEGERL)) {
				this.hcCode += getUnsignedCastForInteger();
			}
		}		
	}
	
	/**
	 * Closes a tag index. It pops the head type, adds ")" when that type was INTEGERL, and pushes
	 * back the remaining types when there are any. The "]" is always written.
	 */
	private void closeArrayAccessTypeConstructor() {
		if(!this.tagsTypesStack.isEmpty()) {
			if(((List)this.tagsTypesStack.peek()).size() != 0) {
				List types = (List)this.tagsTypesStack.pop();
				String type = (String) ListUtil.head(types);				
				if(type.equals(HandelC.INTEGERL)) {
					this.hcCode += HandelC.PAR_END;
				}
				// A tag with one parameter left is dropped from the stack after this close.
				if (types.size() > 1) this.tagsTypesStack.push(ListUtil.tail(types));
			}
		}
		this.hcCode += HandelC.ARRAY_END;
	}
	
	/**
	 * Moves to the tag's next parameter index: close the current one, then open the next.
	 */
	private void nextArrayAccessTypeConstructor() {		
		closeArrayAccessTypeConstructor();
		openArrayAccessTypeConstructor();
	}

	/**
	 * Builds hasJoined[chan] = TRY_JOIN_SEMAPHOR(...); for the node's branch.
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
	 * Emits the update only for a channel neither taken nor tried yet, and returns whether it
	 * emitted anything, so callers can track which channels were attempted.
	 */
	private boolean insertHasJoinedUpdate(Node node, List<String> semaphorsTaken, List<String> semaphorsTried, String hasJoined, String channel, String action) {
		boolean retorno = false;
		if (!semaphorsTaken.contains(channel) && !semaphorsTried.contains(channel)) {
			hcCode += getHasJoinedUpdate(node, hasJoined, channel, action);
			retorno = true;
		}
		return retorno;
	}
	/**
	 * Builds hasJoined[chan], naming the channel through HandelC.getChannelName.
	 */
	private String getHasJoinedElement(String hasJoined, String chan) {
		String element = hasJoined;
		element += HandelC.ARRAY_BEGIN;
		element += HandelC.getInstance().getChannelName(chan);
		element += HandelC.ARRAY_END;
		return element;
	}
	

	
	//Parametros para manejar el método caseACspRenamingProcess
	
	
	// CREACIÓN DE LA FUNCIÓN PRINCIPAL
	private void declareMainFunction(PExpression expression){
		//SI SE TRATA DE UNA DECLARACIÓN MULTISINC
		if (parallelismAnalyser.isMultiSync()){
			//Declaro los Managers
			declareMultiSyncManagers(expression);
			
			//Declaro la función principal
			hcCode += HandelC.getInstance().generateComment(Messenger.MAIN_DECLARATION);
			// Multi-sync main: it runs the process manager and the controllers manager in
			// parallel, so the controls stay alive while the system runs.
			hcCode += HandelC.VOID + HandelC.SPACE + HandelC.MAIN + HandelC.PAR_BEGIN + HandelC.PAR_END + HandelC.BLOCK_BEGIN;
			hcCode += HandelC.PARALLEL + HandelC.BLOCK_BEGIN;
			hcCode+="processManagerMultiSync"+ HandelC.PAR_BEGIN + HandelC.PAR_END + HandelC.END_COMMAND;
			hcCode+="controllersManager"+HandelC.PAR_BEGIN + HandelC.PAR_END + HandelC.END_COMMAND; 
			hcCode+= HandelC.BLOCK_END;
			hcCode+=HandelC.BLOCK_END;
		}
		//SI NO SE TRATA DE UNA DECLARACIÓN MULTISINC
		else {
			//declaro la función principal
			hcCode += HandelC.getInstance().generateComment(Messenger.MAIN_DECLARATION);
			// Plain main: BRANCH_ID is declared and zeroed when branch ids are in use, then the
			// main expression is translated inline.
			hcCode += HandelC.VOID + HandelC.SPACE + HandelC.MAIN + HandelC.PAR_BEGIN + HandelC.PAR_END + HandelC.BLOCK_BEGIN;
			
			//defino el nombre del proceso que asumo es main 
			setCurrentDefinition(HandelC.MAINP); 
			
			//Inicializo un puntero a las sucursales con "branch_id:=0"
			if (this.useBranchIds){
				 // Branch 0 is the root from which getBranchReference offsets are added.
				 hcCode += HandelC.BRANCH + HandelC.SPACE + HandelC.BRANCH_ID+HandelC.END_COMMAND;
				 hcCode += HandelC.BRANCH_ID+ HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE + HandelC.MATH_ZERO + HandelC.END_COMMAND;
			}
					
			//transformo el resto del código
			expression.apply(this);
			// Closes main.
			hcCode += HandelC.BLOCK_END;
		}
	}

	/**
	 * 	
	 *  HELPERS METHODS
	 * 
	 * */ 
	
	//Este método se usa para conseguir broadcast, input, output de un canal
	private String getChannelAction(InitialsExtractorVisitor initials, String channel, String definition){
		
		// Looks up the channel's communications among the initials and asks the analyser which
		// action the definition performs on it.
		LinkedList comm = initials.getCommunication(channel);
		String channel_name = HandelC.getInstance().getChannelName(channel);
		
		return parallelismAnalyser.getCommunicationAction(definition, channel_name, comm);
	}
	

	/**
	 * Returns the reference to BranchID in the correct branch
	 * */
	private String getBranchReference(Node node) {
		// Produces the text "BRANCH_ID + k", where k is the node's branch offset from the
		// analyser. The offset is added to the caller's BRANCH_ID at run time, so nested
		// compositions accumulate.
		return 	HandelC.BRANCH_ID+HandelC.MATH_SUM+parallelismAnalyser.getNodeBranchId(node);
	}
	

	/**
	 * CSP SYSTEM
	 */
	@Override
	public void caseACspProductionsSet(ACspProductionsSet node){
	}
	
	/**
	 * CSP SET COLLECTION ELEMENT
	 */
	@Override
	public void caseACspCollectionElement(ACspCollectionElement node){
		// Infers the element's type. If inference gives CspUnknownType, the type comes from the
		// input variable's declared type, or else from the process's argument directive; failing
		// both, CouldNotInferTypeException is thrown. The Handel-C type and whether it is integer
		// are passed to the superclass.
		MaximalTypesInferenceVisitor inference = new MaximalTypesInferenceVisitor();
		
		node.apply(inference);
		
		CspType type = inference.getType();
		boolean isInteger = false;
		String hcType = "";
		String name = node.toString().trim();
		
		if (type instanceof CspUnknownType){
			// An input variable uses the type on top of its stack, which is its innermost binding.
			if (inputVarTypes.containsKey(name)){
				hcType = inputVarTypes.get(name).peek();
				isInteger = hcType.equals(HandelC.INTEGERL);
			}
			else if (directives.containsProcArguments(this.currentDefinition) &&
					directives.getProcArguments(this.currentDefinition).containsKey(name)){
				
				hcType = ((String) directives.getProcArguments(this.currentDefinition).get(name)).trim();
				isInteger = hcType.equals(HandelC.INTEGERL);
			}
			else {
				// An element with no inferable type and no recorded type cannot be translated.
				throw new CouldNotInferTypeException(name,this.currentDefinition);
			}
		}
		else {
			// A known type is mapped through its string form, and integer-ness is decided by
			// CspIntType.
			isInteger = (type instanceof CspIntType);
			hcType = HandelC.getInstance().getHandelCTypeName(type.toString());
		}
				
		// translateCollectionElement in ExpressionsVisitor emits the element with this type
		// information.
		super.translateCollectionElement(hcType,isInteger,node);
	}


	
	/**
	 * Procesos Clonados
	 */
	private PHelp createProcessClone(PHelp process) {
		// Produces a fresh copy of a process subtree by printing it and parsing it back as the
		// continuation of a dummy prefix.
		PHelp newProcess = new ACspBaseReplicatedHelp();
		// The text "Help = p -> " plus the process is parsed as a definition; the prefix's
		// continuation is then the re-parsed process.
		String processClone = "Help = p -> " + process.toString().trim();
		Lexer l = new Lexer(new PushbackReader(new StringReader(processClone), 1024)); 
		Parser p = new Parser(l);
		try {
			Start t = p.parse();
			// The adapter stops at the first prefix it meets and keeps its continuation. A parse
			// without any prefix would return null.
			newProcess = (new ExtendedDepthFirstAdapter() {
				
				PHelp proc; 
		        PReplicatedProcess choiceWithParenthesis;
		        public PHelp getProcess(Start s) {
		            s.apply(this);
		            return proc;
		        }
		        
		        public void caseACspPrefixProcess(ACspPrefixProcess node) {
		                 proc = node.getProcess();            
		        }
			}).getProcess(t);	
			
		} catch (Throwable e) {
			// A parse failure prints the stack trace and returns the empty ACspBaseReplicatedHelp
			// made at the start.
			e.printStackTrace();
		}
		return newProcess;
	}
	
	/**
	 * Procesos Renaming
	 */
	public void caseACspRenamingProcess(ACspRenamingProcess node){
		//inicializo el almacen de substituciones
		currentSubstitutions = new Hashtable<String, List<String>>();
		
		//extraigo los elementos a los que se renombraran los eventos
		node.getSubstitutionList().apply(this);
		
		// The substitution table is rebuilt from this node's list before the flag is set, and the
		// renamed process is then translated with isRenaming true. The flag is cleared afterwards;
		// the table is kept until the next renaming.
		isRenaming = true;
		
		//verifico los eventos y los renombro si corresponde
		node.getProcess().apply(this);
		
		//limpio la bandera de renombramiento
		isRenaming = false;
		
	}
	
	/**
	 * Método que guarda las sustituciones
	 * */
	public void caseACspSubstitution(ACspSubstitution node){
		//(oldEvent + newEvent)
		
		//Si aun no existe el almacen de sustituciones lo creo
		if (currentSubstitutions == null){ 
			// Created lazily in case a substitution is visited outside a renaming process.
			currentSubstitutions = new Hashtable<String, List<String>>(10,10);
		}
		
		//extraigo los elementos de la substitución 
		PEvent oldE = node.getOldEvent();
		PEvent newE = node.getNewEvent();
		
		//generamos la lista de sustituciones
		List<String> newsE;
		// Keys are the old event's source text, so events that print the same share one entry.
		if (currentSubstitutions.containsKey(oldE.toString().trim())){
			newsE = currentSubstitutions.get(oldE.toString().trim()); 
		}else {
			
			newsE = new Vector<String>();
		}
		
		// Repeated substitutions of one event accumulate: a -> b followed by a -> c gives a: [b,
		// c].
		newsE.add(newE.toString().trim());
		currentSubstitutions.put(oldE.toString().trim(), newsE);
	}
	
	/**
	 * Procesos Let
	 */
	public void caseACspLetExpr(ACspLetExpr node){
		// The let body is translated in place. Its definitions cannot be emitted inside the
		// enclosing function, so they are kept for caseACspProcessDefinition to emit afterwards.
		node.getExpression().apply(this);
		
		//Una vez creado el proceso guardo su definición para hacerlo estar disponible 
		//al momento de declararlo
		if (definitionInLet != null){
			// Definitions accumulate when a body holds several lets.
			definitionInLet.add(node.getDefinitionList());
		}
		else {
			// The list is created on first use, since definitionInLet starts null.
			definitionInLet = new Vector<PDefinitionList>();
			definitionInLet.add(node.getDefinitionList());
		}
		
		//Marco que tuve una definición en Let
		hasLetDefinition = true;
	}
}
