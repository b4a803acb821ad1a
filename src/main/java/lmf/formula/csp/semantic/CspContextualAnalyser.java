/*
 * Checks the names and types of a parsed CSP specification by walking its syntax tree depth first.
 * It runs after an identification pass has filled the environment with declarations. caseStart
 * drives one whole run: it builds fresh collaborators, runs identification over the tree, visits
 * the specification with this visitor, applies the collected decorations, then closes everything.
 * Three pieces of state are shared across the visit methods: the environment's scope stack, the
 * binding flag, and the type checker's list and last-result state. Most checks follow one pattern:
 * startList, then moveToList once per child, then a check call. Errors are caught per paragraph
 * and reported to the listener.
 */
package lmf.formula.csp.semantic;

import lmf.formula.csp.analysis.DepthFirstAdapter;
import lmf.formula.csp.node.ACspAbstractCallExpr;
import lmf.formula.csp.node.ACspAbstractDefinition;
import lmf.formula.csp.node.ACspAbstractType;
import lmf.formula.csp.node.ACspAddMathExpr;
import lmf.formula.csp.node.ACspAlphabetisedParallelProcess;
import lmf.formula.csp.node.ACspAlphabetisedReplicatedProcess;
import lmf.formula.csp.node.ACspAndLogicalExpr;
import lmf.formula.csp.node.ACspArgument;
import lmf.formula.csp.node.ACspBaseChannelList;
import lmf.formula.csp.node.ACspBaseCompositeType;
import lmf.formula.csp.node.ACspBaseEventList;
import lmf.formula.csp.node.ACspBaseVariableList;
import lmf.formula.csp.node.ACspCallExpr;
import lmf.formula.csp.node.ACspCatSequenceExpr;
import lmf.formula.csp.node.ACspChannel;
import lmf.formula.csp.node.ACspChannelDefinition;
import lmf.formula.csp.node.ACspClosedRange;
import lmf.formula.csp.node.ACspCollectionElement;
import lmf.formula.csp.node.ACspComplexBranch;
import lmf.formula.csp.node.ACspCompositeType;
import lmf.formula.csp.node.ACspComprehensionSequence;
import lmf.formula.csp.node.ACspComprehensionSet;
import lmf.formula.csp.node.ACspConstrainedInputComunication;
import lmf.formula.csp.node.ACspConstraint;
import lmf.formula.csp.node.ACspConstraintVariable;
import lmf.formula.csp.node.ACspDatatypeDefinition;
import lmf.formula.csp.node.ACspDefinitionParagraph;
import lmf.formula.csp.node.ACspDiffMathExpr;
import lmf.formula.csp.node.ACspDivMath1Expr;
import lmf.formula.csp.node.ACspDotExpr;
import lmf.formula.csp.node.ACspEqualRelationalExpr;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspExternalChoiceProcess;
import lmf.formula.csp.node.ACspExternalReplicatedProcess;
import lmf.formula.csp.node.ACspGtRelationalExpr;
import lmf.formula.csp.node.ACspGteRelationalExpr;
import lmf.formula.csp.node.ACspGuardedProcess;
import lmf.formula.csp.node.ACspHidingProcess;
import lmf.formula.csp.node.ACspIfExpr;
import lmf.formula.csp.node.ACspIfProcess;
import lmf.formula.csp.node.ACspInputComunication;
import lmf.formula.csp.node.ACspInterleaveProcess;
import lmf.formula.csp.node.ACspInterleaveReplicatedProcess;
import lmf.formula.csp.node.ACspInternalChoiceProcess;
import lmf.formula.csp.node.ACspInternalReplicatedProcess;
import lmf.formula.csp.node.ACspInterruptProcess;
import lmf.formula.csp.node.ACspLambdaExpr;
import lmf.formula.csp.node.ACspLambdaProcess;
import lmf.formula.csp.node.ACspLengthExpr;
import lmf.formula.csp.node.ACspLetExpr;
import lmf.formula.csp.node.ACspLetProcess;
import lmf.formula.csp.node.ACspLink;
import lmf.formula.csp.node.ACspLinkedChannelList;
import lmf.formula.csp.node.ACspLinkedEventList;
import lmf.formula.csp.node.ACspLinkedParallelProcess;
import lmf.formula.csp.node.ACspLinkedReplicatedProcess;
import lmf.formula.csp.node.ACspLinkedVariableList;
import lmf.formula.csp.node.ACspLtRelationalExpr;
import lmf.formula.csp.node.ACspLteRelationalExpr;
import lmf.formula.csp.node.ACspMinusExpr;
import lmf.formula.csp.node.ACspMulMath1Expr;
import lmf.formula.csp.node.ACspNameCallExpr;
import lmf.formula.csp.node.ACspNametypeDefinition;
import lmf.formula.csp.node.ACspNotEqualRelationalExpr;
import lmf.formula.csp.node.ACspNotExpr;
import lmf.formula.csp.node.ACspNumberValue;
import lmf.formula.csp.node.ACspOpenRange;
import lmf.formula.csp.node.ACspOrLogicalExpr;
import lmf.formula.csp.node.ACspOutputComunication;
import lmf.formula.csp.node.ACspParam;
import lmf.formula.csp.node.ACspPrefixProcess;
import lmf.formula.csp.node.ACspProductionsSet;
import lmf.formula.csp.node.ACspProjection;
import lmf.formula.csp.node.ACspRangeCollectionElement;
import lmf.formula.csp.node.ACspRemainderMath1Expr;
import lmf.formula.csp.node.ACspRenamingProcess;
import lmf.formula.csp.node.ACspSequence;
import lmf.formula.csp.node.ACspSequentialProcess;
import lmf.formula.csp.node.ACspSequentialReplicatedProcess;
import lmf.formula.csp.node.ACspSet;
import lmf.formula.csp.node.ACspSetType;
import lmf.formula.csp.node.ACspSharingParallelProcess;
import lmf.formula.csp.node.ACspSharingReplicatedProcess;
import lmf.formula.csp.node.ACspSimpleBranch;
import lmf.formula.csp.node.ACspSourceConstraint;
import lmf.formula.csp.node.ACspSubstitution;
import lmf.formula.csp.node.ACspSubtypeDefinition;
import lmf.formula.csp.node.ACspTuple;
import lmf.formula.csp.node.ACspTupleType;
import lmf.formula.csp.node.ACspType;
import lmf.formula.csp.node.ACspUntimedTimeoutProcess;
import lmf.formula.csp.node.ACspVariable;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PComunication;
import lmf.formula.csp.node.PProjection;
import lmf.formula.csp.node.Start;
import lmf.formula.csp.node.TName;
import lmf.formula.csp.semantic.declaration.CspAbstractDeclaration;
import lmf.formula.csp.semantic.declaration.CspChannelDeclaration;
import lmf.formula.csp.semantic.declaration.CspDatatypeDeclaration;
import lmf.formula.csp.semantic.declaration.CspDeclaration;
import lmf.formula.csp.semantic.declaration.CspNametypeDeclaration;
import lmf.formula.csp.semantic.declaration.CspTagDeclaration;
import lmf.formula.csp.semantic.declaration.CspTypeDeclaration;
import lmf.formula.csp.semantic.declaration.CspValueDeclaration;
import lmf.formula.csp.semantic.declaration.CspVariableDeclaration;
import lmf.formula.csp.semantic.exception.CspAnalyserException;
import lmf.formula.csp.semantic.exception.CspUnboundNameException;
import lmf.formula.csp.type.CspFunctionType;
import lmf.formula.csp.type.CspSetType;
import lmf.formula.csp.type.CspType;

/**
 * Contextual analyser.
 */
public final class CspContextualAnalyser extends DepthFirstAdapter  {
	/**
	 * Holds the stack of scopes. Constructs that bind names open a sub-scope here and close it
	 * afterwards, and the paragraph handler reads its depth to unwind after an error.
	 */
	private CspEnvironment environment;
	/**
	 * Runs over the whole tree before this visitor does, and again over each let definition list;
	 * checkName also uses it to bind names that appear for the first time in a pattern.
	 */
	private CspIdentification identification;
	/**
	 * While true, checkName turns an undeclared name into a new variable declaration instead of
	 * throwing CspUnboundNameException. It is set only around parameter patterns, input patterns
	 * and the name of a replication variable.
	 */
	private boolean binding;
	/**
	 * The same factory instance is shared with the type checker and identification, so all three
	 * build their types from one source.
	 */
	private CspTypeFactory typeFactory;
	private CspTypeChecker typeChecker;
	private CspAstDecorator decorator;
	
	/**
	 * Must be set; caseStart throws a RuntimeException without it and reports every paragraph to
	 * it.
	 */
	private CspAnalyserListener listener;
	/**
	 * Created by start only when debugging is on, and closed by finish under the same flag.
	 */
	private Logging logging;
	
	/**
	 * Constructs a Contextual Analyser wich receives events over a listener.
	 * @param listener listens events from this analyser.
	 */
	public CspContextualAnalyser(CspAnalyserListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Writes a static field of CspAnalyserConfig, so the setting applies to every analyser
	 * instance; start and finish read it.
	 */
	public void setDebugging(boolean debugging) {
		CspAnalyserConfig.debugging = debugging;
	}
	
	/**
	 * Also static; it is read in the paragraph error handler to decide whether one error ends the
	 * whole run.
	 */
	public void setStopOnError(boolean stopOnError) {
		CspAnalyserConfig.stopOnError = stopOnError;
	}
	
	/**
	 * Called on every caseStart, so a reused analyser starts each run with an empty environment
	 * and no leftover type-checker state.
	 */
	private void initialize() {
		this.typeFactory = new CspTypeFactory();
		this.typeChecker = new CspTypeChecker(typeFactory);
		this.environment = new CspEnvironment();
		this.identification = new CspIdentification(environment, typeFactory);
		this.decorator = new CspAstDecorator();
	}
	
	/**
	 * Must run after initialize and before the root scope is opened in caseStart, because it
	 * resets the environment and type checker that initialize created.
	 */
	private void start() {
		environment.start();
		typeChecker.start();
		if(CspAnalyserConfig.debugging)
			this.logging = new Logging("info.log", "error.log");
	}
	
	/**
	 * The order of steps matters. checkName only finds names already in the environment, so the
	 * identification pass over the whole tree must finish before the specification is visited.
	 * decorate runs last because decorator.add calls pile up during the visit.
	 */
	@Override
	public void caseStart(Start node) {
		// With no listener nothing is initialized and the method falls through to the
		// RuntimeException below.
		if(listener!=null) {
			listener.started();
			//initialize
			initialize();
			//id analysis
			try {	
				start();
				// The root scope is keyed by the Start node; paragraph-level sub-scopes are opened
				// inside it.
				environment.openScope(node);
				node.apply(identification);
				//visit node
				node.getPSpecification().apply(this);
				//visit references (node, declaration)
				decorator.decorate();
				//close/finish
				environment.closeScope();
				finish();
			} catch(Error e) {
				// Only an Error wrapping a CspAnalyserException is absorbed, because that is how a
				// stop-on-error abort is signalled from a paragraph. Any other Error is rethrown.
				// After an abort finish() still drops the scopes and closes the log files, and
				// listener.finished() is still called.
				if(!(e.getCause() instanceof CspAnalyserException))
					throw e;
				finish();
			}
			// Reached on a normal finish and after an absorbed stop-on-error abort. A rethrown
			// Error skips it.
			listener.finished();
			return;
		}
		throw new RuntimeException("Unspecified listener.");
	}
	
	/**
	 * The depth is recorded before the definition is visited because many constructs close their
	 * scope only on the normal path. After a CspAnalyserException the loop below closes exactly
	 * the scopes opened since then. listener.analysed is still called for a failed paragraph
	 * unless stopOnError turns the exception into an Error.
	 */
	@Override
	public void caseACspDefinitionParagraph(ACspDefinitionParagraph node) {
		listener.analysing(node);
		int depth = environment.depth();
		try {
			node.getDefinition().apply(this);
		} catch(CspAnalyserException e) {
			// The scopes that the failed definition left open are closed and binding mode ends, so
			// the next paragraphs see none of its parameters or variables.
			while(environment.depth() > depth)
				environment.closeScope();
			binding = false;
			listener.catchException(e);
			if(CspAnalyserConfig.stopOnError)
				throw new Error(e);
		}
		listener.analysed(node);
    }
	
	/**
	 * The branches are visited first, so every tag of the datatype has its type set before the
	 * datatype's own type is logged. The declaration, made by identification, is expected to be a
	 * CspDatatypeDeclaration.
	 */
	@Override
	public void caseACspDatatypeDefinition(ACspDatatypeDefinition node) {
		node.getBranchList().apply(this);
		//log node type
		CspDatatypeDeclaration decl = (CspDatatypeDeclaration)environment.getDeclaration(node.getName().getText());
		log(node, decl.getCspType());
	}
	
	/**
	 * Handled like a datatype definition: the branches are typed first, and the declaration is
	 * read as a CspDatatypeDeclaration.
	 */
	@Override
	public void caseACspSubtypeDefinition(ACspSubtypeDefinition node) {
		node.getBranchList().apply(this);
		//log node type
		CspDatatypeDeclaration decl = (CspDatatypeDeclaration)environment.getDeclaration(node.getName().getText());
		log(node, decl.getCspType());
	}
	
	/**
	 * The type expression leaves its result in the type checker; popLastResultType takes it off so
	 * it is not mistaken for the input of a later check.
	 */
	@Override
	public void caseACspNametypeDefinition(ACspNametypeDefinition node) {
		//log node type
		CspNametypeDeclaration decl = (CspNametypeDeclaration)environment.getDeclaration(node.getName().getText());
		node.getCspType().apply(this);
		decl.setCspType(typeChecker.popLastResultType());
		log(node, decl.getCspType());
	}
	
	/**
	 * The branch's type expression must leave a CspSetType as its result, or the cast throws
	 * ClassCastException. Only the set's element type is kept. The tag's type is then built from
	 * the tag name, its owning datatype and that element type.
	 */
	@Override
	public void caseACspComplexBranch(ACspComplexBranch node) {
		String tagName = node.getTagName().getText();
		CspTagDeclaration decl = (CspTagDeclaration)environment.getDeclaration(tagName);
		node.getCspType().apply(this);
		CspType cspType = typeChecker.popLastResultType();
		decl.setCspType(typeFactory.getTag(tagName,decl.getDatatype(),((CspSetType)cspType).getElemType()));
		log(node, decl.getCspType());
	}
	
	/**
	 * A tag without fields is given the owning datatype itself as its type.
	 */
	@Override
	public void caseACspSimpleBranch(ACspSimpleBranch node) {
		String tagName = node.getTagName().getText();
		CspTagDeclaration decl = (CspTagDeclaration)environment.getDeclaration(tagName);
		decl.setCspType(decl.getDatatype());
		log(node, decl.getCspType());
	}
	
	/**
	 * With no channel list nothing is checked. Otherwise one list collects the types of all
	 * channels, the optional type specifier is visited after them, and checkChannelDefinition sees
	 * both.
	 */
	@Override
	public void caseACspChannelDefinition(ACspChannelDefinition node) {
		if(node.getChannelList()!=null) {
			typeChecker.startList(node.getChannelList());
			node.getChannelList().apply(this);
			if(node.getTypeSpecifier()!=null)
				node.getTypeSpecifier().apply(this);
			typeChecker.checkChannelDefinition(node);
		}
	}
	
	/**
	 * The head is moved into the list before the tail is visited, so entries keep the order in
	 * which the channels are written.
	 */
	@Override
	public void caseACspLinkedChannelList(ACspLinkedChannelList node) {
		node.getChannel().apply(this);
		typeChecker.moveToList();
		node.getNext().apply(this);
	}
	
	@Override
	public void caseACspBaseChannelList(ACspBaseChannelList node) {
		node.getChannel().apply(this);
		typeChecker.moveToList();
	}
	
	/**
	 * A link to the declaration is recorded rather than its current type, because the type
	 * specifier of the definition is visited only after the channels.
	 */
	@Override
	public void caseACspChannel(ACspChannel node) {
		CspDeclaration decl = environment.getDeclaration(node.getName().getText());
		typeChecker.setTypeOf(node, new CspDeclarationLink(decl));
	}
	
	/**
	 * Several definitions with one name share a single declaration. The node the declaration
	 * records sets the declaration's own type, and every other definition stores its type in
	 * getBranches under its node. With parameters, a function type is built with an unknown return
	 * type, and the body's type is filled in later. For example, f(x) = x + 1 first gets a
	 * function type with one parameter, then Int as its return type.
	 */
	@Override
	public void caseACspAbstractDefinition(ACspAbstractDefinition node) {
		//accessing AbstractDeclaration for grouping branches
		String name = node.getName().getText();
		CspAbstractDeclaration decl = (CspAbstractDeclaration)environment.getDeclaration(name);
		//parameters and return type
		environment.openSubScope(node);
		if(node.getParameters()!=null) {
			typeChecker.startList(node);
			node.getParameters().apply(this);
			
			CspType type = typeFactory.getFunctionType(name,
					typeFactory.getUnknownType(),typeChecker.checkParameters());
			//for to grouping
			if(decl.getNode() == node)
				decl.setCspType(type);
			else
				decl.getBranches().put(node, type);
		}
		// Without parameters the declaration or branch simply takes the type of the body
		// expression.
		if(node.getExpression()!=null) {
			node.getExpression().apply(this);
			CspType cspType = typeChecker.popLastResultType();
			//for to grouping
			if(decl.getNode() == node) {
				if(decl.getCspType() instanceof CspFunctionType)
					((CspFunctionType)decl.getCspType()).setReturnType(cspType);
				else
					decl.setCspType(cspType);
			}
			else if(decl.getBranches().get(node) instanceof CspFunctionType) {
				((CspFunctionType)decl.getBranches().get(node)).setReturnType(cspType);
			} else
				decl.getBranches().put(node, cspType);
			decorator.add(node, cspType);
		}
		// Not in a finally block; when the body throws, the paragraph handler closes this scope by
		// depth.
		environment.closeScope();
		//log declaration type
		if(decl.getNode() == node)
			log(node, decl.getCspType());
		else
			log(node, decl.getBranches().get(node));
		// The calls that came before this definition are checked now that its type is known.
		if(decl.getNode() == node)
			typeChecker.checkDeferredCalls(decl);
	}
	
	/**
	 * The pattern is visited with binding on, so a new name in it, such as x in f(x), is declared
	 * as a fresh variable in the current sub-scope rather than reported as unbound. Its type is
	 * then appended to the parameter list that the definition started.
	 */
	@Override
	public void caseACspParam(ACspParam node) {
		if(node.getExpression()!=null) {
			binding = true;
			node.getExpression().apply(this);
			typeChecker.moveToList();
			binding = false;
		}
	}

	/**
	 * Unlike a parameter, an argument is visited with binding off, so every name in it must
	 * already be declared.
	 */
	@Override
	public void caseACspArgument(ACspArgument node) {
		if(node.getExpression()!=null) {
			node.getExpression().apply(this);
			typeChecker.moveToList();
		}
	}
	
	/**
	 * Both parts are visited before checkCompositeType runs, so it sees the results of both.
	 */
	@Override
	public void caseACspCompositeType(ACspCompositeType node) {
		node.getCspType().apply(this);
		node.getNext().apply(this);
		typeChecker.checkCompositeType(node);
	}
	
	/**
	 * The last component's result is passed to AssertOnly together with the set type from the
	 * factory.
	 */
	@Override
	public void caseACspBaseCompositeType(ACspBaseCompositeType node) {
		node.getCspType().apply(this);
		typeChecker.AssertOnly(typeFactory.getSetType());
	}
	
	/**
	 * checkName records the type or a declaration link for the name; an undeclared name throws,
	 * because binding is off here.
	 */
	@Override
	public void caseACspType(ACspType node) {
		checkName(node.getName());
	}
	
	/**
	 * Handled like a call: with arguments, checkCall gives the type for those arguments; without
	 * them, the declaration's current type is logged as it is.
	 */
	@Override
	public void caseACspAbstractType(ACspAbstractType node) {
		CspDeclaration decl = checkName(node.getName());
		CspType cspType = decl.getCspType();
		if(node.getArguments()!=null) {
			typeChecker.startList(node.getArguments());
			node.getArguments().apply(this);
			cspType = typeChecker.checkCall(node);
		}
		typeChecker.log(node, cspType);
	}
	
	/**
	 * With no set child there is nothing to visit and no type is produced here.
	 */
	@Override
	public void caseACspSetType(ACspSetType node) {
		if(node.getSet()!=null)
			node.getSet().apply(this);
	}
	
	@Override
	public void caseACspTupleType(ACspTupleType node) {
		if(node.getTuple()!=null) {
			node.getTuple().apply(this);
			typeChecker.checkTupleType(node);
		}
	}
	
	/**
	 * The in-hook opens the sub-scope before the default traversal visits both processes, and the
	 * out-hook closes it after the check.
	 */
	@Override
	public void inACspInterleaveProcess(ACspInterleaveProcess node) {
		environment.openSubScope(node);
	}
	
	@Override
	public void outACspInterleaveProcess(ACspInterleaveProcess node) {
		typeChecker.checkBinaryProcess(node, node.getInterleave());
		environment.closeScope();
	}
	
	/**
	 * The synchronisation expression is visited and asserted against the set-of-events type before
	 * the processes. If either process is missing, neither is visited and the check is skipped.
	 */
	@Override
	public void caseACspSharingParallelProcess(ACspSharingParallelProcess node) {
		if(node.getExpression()!=null) {	
			node.getExpression().apply(this);
			typeChecker.Assert(typeFactory.getSetOfEvent());
		}
		if(node.getLeftProcess()!=null && node.getRightProcess()!=null) {
			node.getLeftProcess().apply(this);
			node.getRightProcess().apply(this);
			typeChecker.checkBinaryProcess(node, node.getLParallel());
		}
	}
	
	/**
	 * The default traversal has already visited the links through caseACspLink before this
	 * out-hook runs.
	 */
	@Override
	public void outACspLinkedParallelProcess(ACspLinkedParallelProcess node) {
		typeChecker.checkBinaryProcess(node, node.getLBracket());
	}
	
	/**
	 * Each side of a link is checked as an event as soon as it is visited, before the other side
	 * is visited.
	 */
	@Override
	public void caseACspLink(ACspLink node) {
		node.getLeftChannel().apply(this);
		typeChecker.checkEvent();
		node.getRightChannel().apply(this);
		typeChecker.checkEvent();
	}
	
	/**
	 * Each alphabet is asserted against the set-of-events type straight after its visit. The
	 * processes are not null-checked and are visited unconditionally.
	 */
	@Override
	public void caseACspAlphabetisedParallelProcess(ACspAlphabetisedParallelProcess node) {
		if(node.getLeftExpr()!=null) {	
			node.getLeftExpr().apply(this);
			typeChecker.Assert(typeFactory.getSetOfEvent());
		}
		if(node.getRightExpr()!=null) {
			node.getRightExpr().apply(this);
			typeChecker.Assert(typeFactory.getSetOfEvent());
		}
		node.getLeftProcess().apply(this);
		node.getRightProcess().apply(this);
		typeChecker.checkBinaryProcess(node, node.getParallel());
	}
	
	@Override
	public void outACspInternalChoiceProcess(ACspInternalChoiceProcess node) {
		typeChecker.checkBinaryProcess(node, node.getInternalChoice());
	}
	
	@Override
	public void outACspExternalChoiceProcess(ACspExternalChoiceProcess node) {
		typeChecker.checkBinaryProcess(node, node.getExternalChoice());
	}
	
	@Override
	public void outACspUntimedTimeoutProcess(ACspUntimedTimeoutProcess node) {
		typeChecker.checkBinaryProcess(node, node.getUntimedTimeout());
	}
	
	@Override
	public void outACspInterruptProcess(ACspInterruptProcess node) {
		typeChecker.checkBinaryProcess(node, node.getInterrupt());
	}
	
	@Override
	public void outACspSequentialProcess(ACspSequentialProcess node) {
		typeChecker.checkBinaryProcess(node, node.getSemicolon());
	}
	
	/**
	 * The sub-scope holds the replication variables, which stay visible while the replicated
	 * process is visited.
	 */
	@Override
	public void inACspInterleaveReplicatedProcess(ACspInterleaveReplicatedProcess node) {
		environment.openSubScope(node);
	}
	
	@Override
	public void outACspInterleaveReplicatedProcess(ACspInterleaveReplicatedProcess node) {
		typeChecker.checkUnary(node, node.getInterleave(), typeFactory.getProcessType(),typeFactory.getProcessType());
		environment.closeScope();
	}
	
	/**
	 * The sharing set is visited outside the sub-scope, so it cannot see the replication
	 * variables. The scope is closed in a finally block, so it is dropped on failure as well.
	 */
	@Override
	public void caseACspSharingReplicatedProcess(ACspSharingReplicatedProcess node) {
		if(node.getExpression()!=null)
			node.getExpression().apply(this);
		typeChecker.Assert(typeFactory.getSetOfEvent());
		try {	
			environment.openSubScope(node);

			node.getVariableList().apply(this);
			node.getProcess().apply(this);
			typeChecker.checkUnary(node, node.getLParallel(), typeFactory.getProcessType(),typeFactory.getProcessType());
		} finally {
			environment.closeScope();
		}
	}
	
	/**
	 * Passes the process type as both the operand type and the result type, as the other
	 * replicated forms below do.
	 */
	@Override
	public void outACspLinkedReplicatedProcess(ACspLinkedReplicatedProcess node) {
		typeChecker.checkUnary(node, node.getLBracket(), typeFactory.getProcessType(),typeFactory.getProcessType());
	}
	
	@Override
	public void outACspAlphabetisedReplicatedProcess(ACspAlphabetisedReplicatedProcess node) {
		typeChecker.checkUnary(node, node.getParallel(), typeFactory.getProcessType(),typeFactory.getProcessType());
	}
	
	@Override
	public void outACspExternalReplicatedProcess(ACspExternalReplicatedProcess node) {
		typeChecker.checkUnary(node, node.getExternalChoice(), typeFactory.getProcessType(),typeFactory.getProcessType());
	}
	
	@Override
	public void outACspInternalReplicatedProcess(ACspInternalReplicatedProcess node) {
		typeChecker.checkUnary(node, node.getInternalChoice(), typeFactory.getProcessType(),typeFactory.getProcessType());
	}
	
	/**
	 * Overriding the case replaces the default walk, so the in-hook is called by hand; no out-hook
	 * is called. The variable list is tagged as ordered before it is visited. For two variables,
	 * setIn(list, true) reaches the linked list, which copies true to its first variable and to
	 * the base list, and the base list copies it to the second variable.
	 */
	@Override
	public void caseACspSequentialReplicatedProcess(ACspSequentialReplicatedProcess node) {
		inACspSequentialReplicatedProcess(node);
		if(node.getVariableList()!=null) {
			boolean ordered = true;
			setIn(node.getVariableList(), ordered);
			node.getVariableList().apply(this);
		}
		if(node.getProcess()!=null) {
			node.getProcess().apply(this);
			typeChecker.checkUnary(node, node.getSemicolon(), typeFactory.getProcessType(),typeFactory.getProcessType());
		}
	}

	/**
	 * Copies the flag to the variable and to the rest of the list before the default traversal
	 * visits them; an untagged list passes nothing down.
	 */
	@Override
	public void caseACspLinkedVariableList(ACspLinkedVariableList node) {
		Object isOrdered = getIn(node);
		if(isOrdered!=null) {
			setIn(node.getVariable(), isOrdered);
			setIn(node.getNext(), isOrdered);
		}
		super.caseACspLinkedVariableList(node);
	}
	
	/**
	 * The last element of a list gets the flag from the base list.
	 */
	@Override
	public void caseACspBaseVariableList(ACspBaseVariableList node) {
		Object isOrdered = getIn(node);
		if(isOrdered!=null) {
			setIn(node.getVariable(), isOrdered);
		}
		super.caseACspBaseVariableList(node);
	}
	
	/**
	 * The name is looked up with binding on, so it is declared as a fresh variable. The source
	 * expression is visited with binding off, so its names must exist. The flag is missing for
	 * variables outside a sequential replication, which makes ordered false.
	 */
	@Override
	public void caseACspVariable(ACspVariable node) {
		binding = true;
		checkName(node.getName());
		binding = false;
		node.getExpression().apply(this);
		//ordered flag set by the enclosing variable list
		Object isOrdered = getIn(node);
		boolean  ordered = (isOrdered!=null && (Boolean)isOrdered);
		typeChecker.checkVariable(node, ordered);
	}
	
	/**
	 * After the default traversal, the constraint's result is asserted to be Bool.
	 */
	@Override
	public void caseACspConstraintVariable(ACspConstraintVariable node) {
		super.caseACspConstraintVariable(node);
		typeChecker.Assert(typeFactory.getBoolType());
	}
	
	/**
	 * The sub-scope is opened before the event, so names bound by its input patterns are visible
	 * in the following process and dropped after it. The arguments are Event, Process, Process:
	 * the prefix, the continuation and the result.
	 */
	@Override
	public void caseACspPrefixProcess(ACspPrefixProcess node) {
		environment.openSubScope(node);
		node.getEvent().apply(this);
		node.getProcess().apply(this);
		typeChecker.checkBinary(node, node.getArrow(), typeFactory.getEventType(), typeFactory.getProcessType(),
				typeFactory.getProcessType());
		environment.closeScope();
	}
	
	/**
	 * The nested check brackets the channel name, projections and communications, so their results
	 * are kept apart from an enclosing list. Each list is copied to an array before the loop, so a
	 * change to the node's list during a visit does not disturb the iteration.
	 */
	@Override
	public void caseACspEvent(ACspEvent node) {
		typeChecker.startNestedCheck(node);
		//channel name or value defined with an abstract process
		checkName(node.getChannelName());
		//projection
		if(node.getProjection().size()>0) {
			Object[] os = node.getProjection().toArray();
			PProjection[] temp = new PProjection[os.length];
			System.arraycopy(os, 0, temp, 0, os.length);
			for(int i = 0; i<temp.length; i++)
				temp[i].apply(this);
		}
		//listContent (comunications)
		if(node.getComunication().size()>0) {
			// The communication list is started only when there are communications; each
			// communication appends its own type through moveToList.
			typeChecker.startList(node);
			Object[] os = node.getComunication().toArray();
			PComunication[] temp = new PComunication[os.length];
			System.arraycopy(os, 0, temp, 0, os.length);
			for(int i = 0; i<temp.length; i++)
				temp[i].apply(this);
			typeChecker.checkCommunications(node);

		}
		typeChecker.endNestedCheck(node);
	}
	
	@Override
	public void caseACspProjection(ACspProjection node) {
		node.getCallExpr().apply(this);	
		typeChecker.checkProjection(node);
	}
	
	@Override
	public void caseACspInputComunication(ACspInputComunication node) {
		if(node.getParam()!=null) {
			// The input pattern binds its unknown names, as a parameter pattern does, and joins the
			// event's communications as an output value does.
			binding = true;
			node.getParam().apply(this);
			typeChecker.moveToList();
			binding = false;
		}
	}
	
	/**
	 * The pattern and source get a list of their own, which checkTypedVar closes. Its result then
	 * moves into the event's communication list.
	 */
	@Override
	public void caseACspConstrainedInputComunication(ACspConstrainedInputComunication node) {
		if(node.getParam()!=null && node.getSource()!=null) {
			typeChecker.startList(node.getParam());
			node.getParam().apply(this);
			node.getSource().apply(this);
			typeChecker.checkTypedVar(node);
			typeChecker.moveToList();
		}
	}
	
	/**
	 * The value's type joins the event's communication list; its names must already be declared.
	 */
	@Override
	public void caseACspOutputComunication(ACspOutputComunication node) {
		if(node.getExpression()!=null) {
			node.getExpression().apply(this);
			typeChecker.moveToList();
		}
	}
	
	/**
	 * Guard, process and result are checked as Bool, Process and Process.
	 */
	@Override
	public void outACspGuardedProcess(ACspGuardedProcess node) {
		typeChecker.checkBinary(node, node.getGuard(), typeFactory.getBoolType(), 
				typeFactory.getProcessType(), typeFactory.getProcessType());
	}
	
	/**
	 * The definitions are declared by identification inside the new sub-scope, then checked by
	 * this visitor, so both they and the body can refer to one another. The names are dropped when
	 * the scope closes.
	 */
	@Override
	public void caseACspLetProcess(ACspLetProcess node) {
		environment.openSubScope(node);
		if(node.getDefinitionList()!=null) {
			node.getDefinitionList().apply(identification);
			node.getDefinitionList().apply(this);
		}
		if(node.getProcess()!=null) {
			node.getProcess().apply(this);
			typeChecker.Assert(typeFactory.getProcessType());
		}
		environment.closeScope();
	}
	
	/**
	 * checkLambdaExpression leaves a function type, which is popped here so that its return type
	 * can be asserted to be Process. The cast assumes the result is a CspFunctionType.
	 */
	@Override
	public void caseACspLambdaProcess(ACspLambdaProcess node) {
		environment.openSubScope(node);
		typeChecker.startList(node.getParamList());
		node.getParamList().apply(this);
		node.getProcess().apply(this);
		typeChecker.checkLambdaExpression(node);
		CspFunctionType funType = (CspFunctionType)typeChecker.popLastResultType();
		typeChecker.Assert(typeFactory.getProcessType(), node, funType.getReturnType());
		environment.closeScope();
	}
	
	@Override
	public void caseACspIfProcess(ACspIfProcess node) {
		if(node.getCondition()!=null) {
			node.getCondition().apply(this);
			typeChecker.Assert(typeFactory.getBoolType());
		}
		node.getThenProcess().apply(this);
		node.getElseProcess().apply(this);
		typeChecker.checkBinaryProcess(node, node.getIf());
	}
	
	@Override
	public void outACspHidingProcess(ACspHidingProcess node) {
		typeChecker.checkBinary(node, node.getBackslash(), typeFactory.getProcessType(), typeFactory.getSetOfEvent(), 
				typeFactory.getProcessType());
	}
	
	@Override
	public void outACspRenamingProcess(ACspRenamingProcess node) {
		typeChecker.checkUnary(node, node.getLSubst(), typeFactory.getProcessType(), typeFactory.getProcessType());
	}
	
	@Override
	public void caseACspSubstitution(ACspSubstitution node) {
		node.getOldEvent().apply(this);
		typeChecker.checkEvent();
		node.getNewEvent().apply(this);
		typeChecker.checkEvent();
	}
	
	/**
	 * Scoped like a let process, but the body's type is not asserted and is left for the enclosing
	 * construct.
	 */
	@Override
	public void caseACspLetExpr(ACspLetExpr node) {
		environment.openSubScope(node);
		if(node.getDefinitionList()!=null) {
			node.getDefinitionList().apply(identification);
			node.getDefinitionList().apply(this);
		}
		if(node.getExpression()!=null)
			node.getExpression().apply(this);
		environment.closeScope();
	}
	
	/**
	 * Unlike the lambda process, the function type from checkLambdaExpression is not popped here.
	 */
	@Override
	public void caseACspLambdaExpr(ACspLambdaExpr node) {
		environment.openSubScope(node);
		typeChecker.startList(node.getParamList());
		node.getParamList().apply(this);
		node.getExpression().apply(this);
		typeChecker.checkLambdaExpression(node);
		environment.closeScope();
	}
	
	/**
	 * The condition is asserted to be Bool. checkSameType is then given the node and its if token,
	 * after both branches are visited.
	 */
	@Override
	public void caseACspIfExpr(ACspIfExpr node) {
		if(node.getCondition()!=null) {
			node.getCondition().apply(this);
			typeChecker.Assert(typeFactory.getBoolType());
		}
		node.getThenExpr().apply(this);
		node.getElseExpr().apply(this);
		typeChecker.checkSameType(node, node.getIf());
	}
	
	/**
	 * Each binary operator below passes two operand types and then a result type: Bool, Bool, Bool
	 * for logic; Int, Int, Bool for comparisons; Int, Int, Int for arithmetic.
	 */
	@Override
	public void outACspAndLogicalExpr(ACspAndLogicalExpr node) {
		typeChecker.checkBinary(node, node.getAnd(), typeFactory.getBoolType(), typeFactory.getBoolType(), typeFactory.getBoolType());
	}
	
	@Override
	public void outACspOrLogicalExpr(ACspOrLogicalExpr node) {
		typeChecker.checkBinary(node, node.getOr(), typeFactory.getBoolType(), typeFactory.getBoolType(), typeFactory.getBoolType());
	}
	
	@Override
	public void outACspNotExpr(ACspNotExpr node) {
		typeChecker.checkUnary(node, node.getNot(), typeFactory.getBoolType(), typeFactory.getBoolType());
	}
	
	/**
	 * Equality takes operands of any type through checkSameType, with Bool as the result type.
	 */
	@Override
	public void outACspEqualRelationalExpr(ACspEqualRelationalExpr node) {
		typeChecker.checkSameType(node, node.getEqual(), typeFactory.getBoolType());
	}

	@Override
	public void outACspNotEqualRelationalExpr(ACspNotEqualRelationalExpr node) {
		typeChecker.checkSameType(node, node.getNEqual(), typeFactory.getBoolType());
	}
	
	@Override
	public void outACspGtRelationalExpr(ACspGtRelationalExpr node) {
		typeChecker.checkBinary(node, node.getGt(), typeFactory.getIntType(), typeFactory.getIntType(), typeFactory.getBoolType());
	}
	
	@Override
	public void outACspGteRelationalExpr(ACspGteRelationalExpr node) {
		typeChecker.checkBinary(node, node.getGeq(), typeFactory.getIntType(), typeFactory.getIntType(), typeFactory.getBoolType());
	}
	
	@Override
	public void outACspLtRelationalExpr(ACspLtRelationalExpr node) {
		typeChecker.checkBinary(node, node.getLt(), typeFactory.getIntType(), typeFactory.getIntType(), typeFactory.getBoolType());
	}
	
	@Override
	public void outACspLteRelationalExpr(ACspLteRelationalExpr node) {
		typeChecker.checkBinary(node, node.getLeq(), typeFactory.getIntType(), typeFactory.getIntType(), typeFactory.getBoolType());
	}
	
	@Override
	public void outACspAddMathExpr(ACspAddMathExpr node) {
		typeChecker.checkBinary(node, node.getPlus(), typeFactory.getIntType(), typeFactory.getIntType(), typeFactory.getIntType());
	}
	
	@Override
	public void outACspDiffMathExpr(ACspDiffMathExpr node) {
		typeChecker.checkBinary(node, node.getMinus(), typeFactory.getIntType(), typeFactory.getIntType(), typeFactory.getIntType());
	}
	
	@Override
	public void outACspMulMath1Expr(ACspMulMath1Expr node) {
		typeChecker.checkBinary(node, node.getMult(), typeFactory.getIntType(), typeFactory.getIntType(), typeFactory.getIntType());
	}
	
	@Override
	public void outACspDivMath1Expr(ACspDivMath1Expr node) {
		typeChecker.checkBinary(node, node.getDiv(), typeFactory.getIntType(), typeFactory.getIntType(), typeFactory.getIntType());
	}
	
	@Override
	public void outACspRemainderMath1Expr(ACspRemainderMath1Expr node) {
		typeChecker.checkBinary(node, node.getRemainder(), typeFactory.getIntType(), typeFactory.getIntType(), typeFactory.getIntType());
	}
	
	/**
	 * Unary minus maps Int to Int.
	 */
	@Override
	public void outACspMinusExpr(ACspMinusExpr node) {
		typeChecker.checkUnary(node, node.getMinus(), typeFactory.getIntType(), typeFactory.getIntType());
	}
	
	@Override
	public void outACspCatSequenceExpr(ACspCatSequenceExpr node) {
		typeChecker.checkSequenceCat(node);	
	}
	
	@Override
	public void outACspLengthExpr(ACspLengthExpr node) {
		typeChecker.checkSequenceLength(node);		
	}
	
	/**
	 * The nested check keeps the call's result and the projections applied to it, in order, apart
	 * from any enclosing list.
	 */
	@Override
	public void caseACspDotExpr(ACspDotExpr node) {
		typeChecker.startNestedCheck(node);
		node.getCallExpr().apply(this);
		for(PProjection p : node.getProjection())
			p.apply(this);
		typeChecker.endNestedCheck(node);
	}
	
	/**
	 * The link is stored in the decorator and attached to the node only by decorate, after the
	 * whole tree is visited.
	 */
	@Override
	public void caseACspNameCallExpr(ACspNameCallExpr node) {
		CspDeclaration decl = checkName(node.getName());
		decorator.add(node, new CspDeclarationLink(decl));
	}
	
	/**
	 * Without arguments the type is the declaration's current type, which may not be final yet if
	 * the definition comes later. With arguments, checkCall gives a function type specific to this
	 * call, and that type is recorded for decoration.
	 */
	@Override
	public void caseACspAbstractCallExpr(ACspAbstractCallExpr node) {
		CspDeclaration decl = checkName(node.getName());
		CspType cspType = decl.getCspType();
		if(node.getArguments()!=null) {
			typeChecker.startList(node.getArguments());
			node.getArguments().apply(this);
			cspType = typeChecker.checkCall(node);
			//registers call with customized function type
			decorator.add(node, cspType);
		}
		typeChecker.log(node, cspType);
	}
	
	/**
	 * The type that checkCall returns is not used here, unlike in caseACspAbstractCallExpr.
	 */
	@Override
	public void caseACspCallExpr(ACspCallExpr node) {
		if(node.getValue()!=null)
			node.getValue().apply(this);
		if(node.getArguments()!=null) {
			typeChecker.startList(node.getArguments());
			node.getArguments().apply(this);
			typeChecker.checkCall(node);
		}
	}
	
	/**
	 * An open range takes one Int and gives the integer-range type; a closed range takes two.
	 */
	@Override
	public void outACspOpenRange(ACspOpenRange node) {
		typeChecker.checkUnary(node, node.getDdot(), typeFactory.getIntType(), 
				typeFactory.getIntRangeType());
	}
	
	@Override
	public void outACspClosedRange(ACspClosedRange node) {
		typeChecker.checkBinary(node, node.getDdot(), typeFactory.getIntType(), typeFactory.getIntType(), 
				typeFactory.getIntRangeType());
	}
	
	@Override
	public void caseACspNumberValue(ACspNumberValue node) {
		typeChecker.setTypeOf(node, typeFactory.getIntType());
	}
	
	@Override
	public void caseACspTuple(ACspTuple node) {
		if(node.getTupleElements()!=null) {
			typeChecker.startList(node);
			node.getTupleElements().apply(this);
			typeChecker.checkTuple(node);
		}
	}

	/**
	 * checkSet is called even without elements and receives a null list in that case; the list is
	 * started only when elements exist.
	 */
	@Override
	public void caseACspSet(ACspSet node) {
		if(node.getElementList()!=null) {
			typeChecker.startList(node);
			node.getElementList().apply(this);
		}
		typeChecker.checkSet(node, node.getElementList());
	}
	
	
	/**
	 * The constraints are visited before the elements, so the variables they bind are declared by
	 * the time the element expressions look them up.
	 */
	@Override
	public void caseACspComprehensionSet(ACspComprehensionSet node) {
		if(node.getElementList()!=null) {
			typeChecker.startList(node);
			node.getConstraintList().apply(this);
			node.getElementList().apply(this);
		}
		typeChecker.checkSet(node, node.getElementList());
	}
	
	/**
	 * Each source constraint uses a list of its own for the pattern and source, which
	 * checkTypedVar consumes.
	 */
	@Override
	public void caseACspSourceConstraint(ACspSourceConstraint node) {
		if(node.getParam()!=null && node.getSource()!=null) {		
			typeChecker.startList(node.getParam());
			node.getParam().apply(this);
			node.getSource().apply(this);
			typeChecker.checkTypedVar(node);
		}
	}
	
	@Override
	public void caseACspConstraint(ACspConstraint node) {
		node.getExpression().apply(this);
		typeChecker.Assert(typeFactory.getBoolType());
	}
	
	@Override
	public void caseACspProductionsSet(ACspProductionsSet node) {
		if(node.getEventList()!=null) {
			typeChecker.startList(node);
			node.getEventList().apply(this);
			typeChecker.checkProductions(node);
		}
	}
	
	/**
	 * Each event list node appends after its subtree is visited, so every event joins the
	 * productions list once.
	 */
	@Override
	public void outACspLinkedEventList(ACspLinkedEventList node) {
		typeChecker.moveToList();
	}
	
	@Override
	public void outACspBaseEventList(ACspBaseEventList node) {
		typeChecker.moveToList();
	}
	
	@Override
	public void caseACspSequence(ACspSequence node) {
		if(node.getElementList()!=null) {
			typeChecker.startList(node);
			node.getElementList().apply(this);
		}
		typeChecker.checkSequence(node, node.getElementList());
	}
	
	/**
	 * Uses the same order as the set comprehension: the constraints bind their variables before
	 * the elements are visited.
	 */
	@Override
	public void caseACspComprehensionSequence(ACspComprehensionSequence node) {
		if(node.getElementList()!=null) {
			typeChecker.startList(node);
			node.getConstraintList().apply(this);
			node.getElementList().apply(this);
		}
		typeChecker.checkSequence(node, node.getElementList());
	}
	
	/**
	 * Both kinds of element append their result to whichever list the enclosing set or sequence
	 * started.
	 */
	@Override
	public void outACspCollectionElement(ACspCollectionElement node) {
		typeChecker.moveToList();
	}
	
	@Override
	public void outACspRangeCollectionElement(ACspRangeCollectionElement node) {
		typeChecker.moveToList();
	}
	
	/**
	 * Type, value and channel declarations give their concrete type at once. Tag, abstract and
	 * variable declarations give a link, because their types are set or finished later by the
	 * branch and definition cases. Anything else, including a name the environment does not hold,
	 * is an error unless binding is on. In that case a variable with an unknown type is bound to
	 * the token, and callers receive that new declaration.
	 */
	private CspDeclaration checkName(TName tName) {
		String name = tName.getText();
		CspDeclaration decl = environment.getDeclaration(name);
		if(decl instanceof CspTypeDeclaration || decl instanceof CspValueDeclaration || decl instanceof CspChannelDeclaration)
			typeChecker.setTypeOf(tName, decl.getCspType());
		//Does not define a concrete type.
		else if(decl instanceof CspTagDeclaration || decl instanceof CspAbstractDeclaration 
				|| decl instanceof CspVariableDeclaration)
			typeChecker.setTypeOf(tName, new CspDeclarationLink(decl));
		else {
			if(!binding)
				throw new CspUnboundNameException(tName, 
					String.format("The identifier '%s' was not declared.", name), name);
			//variable declared in typed var/binding
			decl = new CspVariableDeclaration(name, typeFactory.getUnknownType());
			identification.bind(tName, decl);
			typeChecker.setTypeOf(tName, new CspDeclarationLink(decl));
		}
		return decl;
	}
	
	private void log(Node node, CspType cspType) {
		typeChecker.log(node, cspType);
	}
	
	/**
	 * The logging field is closed only when debugging is on, which matches the condition under
	 * which start created it.
	 */
	private void finish() {
		environment.finish();
		typeChecker.finish();
		if(CspAnalyserConfig.debugging)
			logging.close();
	}
}
