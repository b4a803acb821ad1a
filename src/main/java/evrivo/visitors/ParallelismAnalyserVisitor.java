package evrivo.visitors;

import evrivo.messages.HandelC;
import evrivo.util.Branch2BranchSetLUT;
import evrivo.util.BranchActionsOnChannel;
import evrivo.util.CspUtil;
import evrivo.util.ForcedInterleavingOnChannel;
import evrivo.util.MathUtil;
import evrivo.util.SetUtil;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAlphabetisedParallelProcess;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspExternalChoiceProcess;
import lmf.formula.csp.node.ACspInputComunication;
import lmf.formula.csp.node.ACspInterleaveProcess;
import lmf.formula.csp.node.ACspLetExpr;
import lmf.formula.csp.node.ACspOutputComunication;
import lmf.formula.csp.node.ACspPrefixProcess;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.ACspRenamingProcess;
import lmf.formula.csp.node.ACspSequentialProcess;
import lmf.formula.csp.node.ACspSharingParallelProcess;
import lmf.formula.csp.node.ACspSubstitution;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PDefinitionList;
import lmf.formula.csp.node.PEvent;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.PHelp;
import lmf.formula.csp.node.PProcess;
import lmf.formula.csp.node.PSubstitutionList;
import lmf.formula.csp.node.Start;

import mathCollection.HashMathSet;
import mathCollection.MathSet;
import mathCollection.SetOfSets;

/**
 * 
 * Classe que varre a AST colhendo informações de 
	1 - Que canais tem ações Read-Write simultâneas
	2 - Em que ramo ocorre cada processo
	3 - Visita prefix e obtém no evento o canal e a ação (INPUT/OUTPUT) de
   	uso do canal
	4 - Visita cada nó de interleaving/sharing parallel buscando quais
   	seus nós filhos (filhos imediatos em parallel, i.e. por subarvore, a ser
   	nominado branch - ramo).
   5 - Analisa cada filho/branch quais canais da interseção alfabética são
   	usados em escrita ou leitura.
 *
 */
public class ParallelismAnalyserVisitor extends ExtendedDepthFirstAdapter {

	private Stack<Integer> ctx;

	/** Table that associates {ctx+NodeId} to a branchId. */
	private Hashtable<Integer, Integer> ctxBranches;

	/**
	 * Dado um canal, que canais serão mapeados sobre ele. A chave do mapeamento
	 * eh um canal, sua imagem eh um conjunto de canais.
	 */
	private Map<String, Set<String>> substitutionChannels;

	private boolean isLetWithin;

	/**
	 * Para cada nome de processo, informa em que ramo (branch) ele aparece.
	 */
	private Hashtable<String, List<Integer>> processesInBranches;

	/**
	 * Mapeia cada nó de processo para o número do ramo que ele se refere.
	 */
	private Hashtable<Integer, Integer> processNodeBranch;

	/**
	 * Class that consults the AST and retrieves info about each actuation on a
	 * process.
	 */
	private ProcessesInfoVisitor procsInfo;

	/**
	 * Class that consults the AST and retrieves initialisation parameters.
	 */
	private DirectivesVisitor directives;

	/** Class that consults the AST and retrieves its whole alphabet. */
	private AlphabetsVisitor alphabets;

	/**
	 * Class that consults the AST and retrieves information about every
	 * constant and every function defined in it.
	 */
	private ConstantsAndFunctionsVisitor constants;

	/** Process currently being analysed by this visitor. */
	private String currentAnalysedProcess;

	/** Process definition currently being analysed by this visitor. */
	private String currentProcessDefinition;

	/**
	 * Is used to remember which processes have already been checked by this
	 * visitor, avoiding looping within itself.
	 */
	private Set<String> checkedProcesses;

	private boolean existsLeftProcess;

	// Hashtable<String (letName), PDefinitionList (List composing the
	// definitionList)>
	Hashtable<String, PDefinitionList> letDefinitions;

	// **********************************************************************************************
	// Branches related variables. A branch is a block executed in
	// parallel with its neighbour.
	// A ||| B

	/** Value that indicates the next available branch id */
	private int nextBranchId;

	/**
	 * Tabela que associa um cod de nó a um cod de ramo, informando onde a parte
	 * do nó esta implementada dentro do ramo.
	 */
	private Hashtable<Integer, Integer> nodeBranches;

	/**
	 * Pilha com o id de ramo válido para cada nó de paralelismo ou interleave
	 * que está sendo visitado.
	 */
	private Stack<Integer> maximumParallelIds;

	/**
	 * Segue o formato <tt> channel --> branch --> {set of branches that this
	 * one CAN NOT execute ||| } </tt>
	 */
	private ForcedInterleavingOnChannel forcedInterleavingLUT;

	private Stack<Set<String>> syncChannels;

	/** Segue o formato <tt> channel --> branch --> {set of branches that this
	 * one can synchronise /\ } </tt> */
	private ForcedInterleavingOnChannel initialSyncLUT;

	/** Segue o formato <tt> channel (synchronised) --> set of sets of branches
	 * that can synchronise with each other</tt> */
	private Hashtable<String, Set<Set<Integer>>> realSyncLUT;

	/** Segue o formato{ <tt>channel --> {set of braches}</tt> }. Indica quais
	 * ramos podem atuar sobre um canal. */
	private Hashtable<String, Set<Integer>> branchAlphabets;

	/** Keeps information about each actuation (read or write) on a channel in
	 * a branch. */
	private BranchActionsOnChannel branchActionsOnChannel;
	
	/**
	 * List of PDefinitionList objects that are related to a LetExpr.
	 */
	private List<PDefinitionList> definitionInLet;
	
	private boolean hasLetDefinition;
	
	public int getNumberOfBranches() {
		// Ids start at 0 and nextBranchId holds the last id handed out, hence the + 1. It is reset
		// for each process definition, so the result reflects the definition visited last.
		return this.nextBranchId + 1;
	}

	public ForcedInterleavingOnChannel getForcedInterleavingLUT() {
		return forcedInterleavingLUT;
	}

	public Hashtable<String, Set<Set<Integer>>> getRealSyncLUT() {
		return realSyncLUT;
	}

	public BranchActionsOnChannel getBranchActionsOnChannel() {
		return this.branchActionsOnChannel;
	}

	/**
	 * Informa se existe um processo à esquerda do nó que está sendo visitado.
	 * 
	 * @return
	 */
	private boolean getExistsLeftProcess() {
		return this.existsLeftProcess;
	}

	private void setExistsLeftProcess(boolean newv) {
		this.existsLeftProcess = newv;
	}


	/**
	 * This is true when any channel has a sync set of more than two branches.
	 */
	public boolean isMultiSync() {
		boolean retorno = false;
		Enumeration<String> channels = this.realSyncLUT.keys();

		while (channels.hasMoreElements() && !retorno) {
			String channel = channels.nextElement();
			Set<Set<Integer>> syncs = this.realSyncLUT.get(channel);
			Iterator<Set<Integer>> iter = syncs.iterator();
			while (iter.hasNext() && !retorno) {
				Set<Integer> sync = iter.next();
				if (sync.size() > 2)
					retorno = true;
			}
		}
		return retorno;
	}

	public Set<String> getMultiSyncChannels() {
		Set<String> retorno = new HashSet();
		Enumeration<String> channels = this.realSyncLUT.keys();
		while (channels.hasMoreElements()) {
			String channel = channels.nextElement();
			Set<Set<Integer>> syncs = this.realSyncLUT.get(channel);
			Iterator<Set<Integer>> iter = syncs.iterator();
			while (iter.hasNext()) {
				Set<Integer> sync = iter.next();
				if (sync.size() > 2) {
					// Names are returned in the getChannel form, so isMultiSyncChannel expects
					// that form too.
					retorno.add(HandelC.getInstance().getChannel(channel));
				}
			}
		}
		return retorno;
	}

	public boolean isMultiSyncChannel(String c) {
		return getMultiSyncChannels().contains(c);
	}

	/**
	 * This counts how many sync sets a channel has, not how many branches are in one set.
	 */
	public int getMaxMultiSyncSetCard() {
		int max = 0;
		Enumeration<String> channels = this.realSyncLUT.keys();
		while (channels.hasMoreElements()) {
			String channel = channels.nextElement();
			Set<Set<Integer>> syncs = this.realSyncLUT.get(channel);
			int card = syncs.size();
			if (card > max) {
				max = card;
			}
		}
		return max;
	}

	public List<Integer> getListOfControls() {
		Vector<Integer> controls = new Vector<Integer>();
		for (String channel : this.realSyncLUT.keySet()) {
			Set<Set<Integer>> syncs = this.realSyncLUT.get(channel);
			// Every set of every channel is inspected; a channel may have none. Sizes above 2 are
			// collected once each.
			for (Set<Integer> sync : syncs) {
				int card = sync.size();
				if ((card > 2) && !controls.contains(card)) {
					controls.add(card);
				}
			}
		}
		return controls;
	}

	/**
	 * Um novo analisador, partindo de informações pré-obtidas.
	 * 
	 * @param procsInfo
	 * @param directives
	 * @param constants
	 */
	public ParallelismAnalyserVisitor(ProcessesInfoVisitor procsInfo, DirectivesVisitor directives,
			ConstantsAndFunctionsVisitor constants) {
		this.procsInfo = procsInfo;
		this.directives = directives;
		this.constants = constants;
		this.alphabets = new AlphabetsVisitor(this.procsInfo, this.directives, this.constants);

		initialise();
	}

	private void initialise() {
		this.currentAnalysedProcess = "";
		this.currentProcessDefinition = "";
		this.checkedProcesses = new HashSet<String>();

		this.nodeBranches = new Hashtable<Integer, Integer>();

		initialiseForEachProcess();

		this.forcedInterleavingLUT = new ForcedInterleavingOnChannel();
		this.syncChannels = new Stack<Set<String>>();
		this.initialSyncLUT = new ForcedInterleavingOnChannel();
		this.realSyncLUT = new Hashtable<>();
		this.branchAlphabets = new Hashtable<String, Set<Integer>>();
		this.branchActionsOnChannel = new BranchActionsOnChannel();

		this.processesInBranches = new Hashtable<String, List<Integer>>();
		this.processNodeBranch = new Hashtable<Integer, Integer>();

		this.letDefinitions = new Hashtable<String, PDefinitionList>();

		this.ctx = new Stack<Integer>();
		this.ctxBranches = new Hashtable<Integer, Integer>();
		
		resetSubstitutionChannels();
	}

	/**
	 * Coloca em <em>currentAnalysedProcess</em> o processo que está sendo
	 * analisado.
	 * 
	 * @param s
	 */
	private void setCurrentAnalysedProcess(String s) {
		this.currentAnalysedProcess = s;
		this.alphabets.setCurrentAnalysedProcess(s);
	}

	private void setCurrentProcessDefinition(String s) {
		setCurrentAnalysedProcess(s);
		this.currentProcessDefinition = s;
	}

	/**
	 * Branch ids and the context stack restart for every definition. The per-node tables filled so
	 * far are kept.
	 */
	private void initialiseForEachProcess() {
		this.nextBranchId = 0;

		// Starts with the initial branch only
		this.maximumParallelIds = new Stack<Integer>();
		// The bottom entry 0 keeps peek() valid for prefixes outside any parallel node.
		this.maximumParallelIds.push(new Integer(0));

		this.ctx = new Stack<Integer>();
	}

	/**
	 * This never returns null. A channel or branch with no record yields an empty set.
	 */
	public Set<String> getBranchActionOnChannel(String channel, Integer branch) {
		Set<String> retorno = null;
		if (this.getBranchActionsOnChannel().containsKey(channel)
				&& this.getBranchActionsOnChannel().get(channel).containsKey(branch)) {
			retorno = this.getBranchActionsOnChannel().get(channel).get(branch);
		}
		if (retorno == null) {
			retorno = new HashSet();
		}
		return retorno;
	}

	/**
	 * Main method of this class. It must be called when one wants to start the
	 * analysis.
	 * 
	 * @param node
	 */
	@Override
	public void caseStart(Start node) {
		this.isLetWithin = false;
		node.getPSpecification().apply(this);

		// The order matters: both tables are first trimmed to branches that really use each
		// channel, and only then is realSyncLUT built from them.
		filterLUT(this.forcedInterleavingLUT);
		filterLUT(this.initialSyncLUT);

		buildRealSyncLUT();

		System.out.println("ParallelismAnalyserVisitor :: caseStart -> ForcedInterleavingLUT: "
				+ this.forcedInterleavingLUT);
		System.out.println("ParallelismAnalyserVisitor :: caseStart -> RealSyncLUT: " + this.realSyncLUT);
		System.out.println("ParallelismAnalyserVisitor :: caseStart -> Actions: " + this.branchActionsOnChannel);
	}

	@Override
	public void caseACspLetExpr(ACspLetExpr node) {
		System.out.print("");
	}
	
	
	@Override
	public void caseACspProcessDefinition(ACspProcessDefinition node) {
		String pname = node.getName().toString().trim();
		setCurrentProcessDefinition(pname);
		initialiseForEachProcess();

		// The definition's own hash forms the base of the call context.
		this.ctx.push(node.hashCode());

		PExpression expression = node.getExpression();
		expression.apply(this);
	}

	@Override
	public void caseACspProcessCallExpr(ACspProcessCallExpr node) {
		String pname = node.getName().toString().trim();
		// SKIP and STOP are not expanded. A name already in checkedProcesses is skipped, which
		// stops recursive definitions from looping.
		if (!(pname.equals(CspUtil.getSkip()))
				&& !(pname.equals(CspUtil.getStop()))
				&& !this.checkedProcesses.contains(pname)) {
			
			
			// *************************************************
			// Stacking process allocation for counting branches
			// *************************************************
			if (isMain()) {
				if (this.processesInBranches.containsKey(pname)) {
					List<Integer> branches = this.processesInBranches.get(pname);
					int branch = this.nextBranchId;
					if (!branches.contains(branch)) {
						branches.add(branch);
						this.processesInBranches.put(pname, branches);
					}
				} else {
					List<Integer> branches = new Vector<Integer>();
					branches.add(this.nextBranchId);
					this.processesInBranches.put(pname, branches);
				}

				// ---> Put called nodes in corresponding branch
				this.processNodeBranch.put(node.hashCode(), this.nextBranchId);
			}

			// Includes the current process in the checked ones, to avoid
			// loop when going into recursion and evaluating its definition.
			this.checkedProcesses.add(pname);
			// Block added to process calls to maintain history of calls
			// until a cycle is reached
			this.ctx.push(node.hashCode());

			// Call the definition of this process
			setCurrentAnalysedProcess(pname);
			PExpression proc = this.procsInfo.getProcDefinition(pname);
			proc.apply(this);

			// Removes it because recursion from now on works with a new
			// process
			this.checkedProcesses.remove(pname);
			this.ctx.pop();

			// Store the node's branch within the current context
			includeCtxNodeBranchId(node);

			// Store the node's branch
			includeNodeBranchId(node);
		}
	}

	@Override
	public void caseACspRenamingProcess(ACspRenamingProcess node) {
		// Save the current substitutions and start with an empty set
		Map currentSubstitutionChannels = getSubstitutionChannels();
		resetSubstitutionChannels();

		// visit the events' substitutions (mapping)
		PSubstitutionList substitutions = node.getSubstitutionList();
		substitutions.apply(this);

		// visit the process that receive the substitution(s)
		PProcess process = node.getProcess();
		process.apply(this);

		// Retrieve the historic substitution channels
		setSubstitutionChannels(currentSubstitutionChannels);

		// Store the node's branch
		includeCtxNodeBranchId(node);
		includeNodeBranchId(node);
	}

	@Override
	public void caseACspSubstitution(ACspSubstitution node) {
		/* Perform the event's substitution */
		String oldE = node.getOldEvent().toString().trim();
		String newE = node.getNewEvent().toString().trim();

		// One old event may map to several new ones. A repeated pair collapses in the set.
		if (getSubstitutionChannels().containsKey(oldE)) {
			Set<String> subs = getSubstitutionChannels().get(oldE);
			subs.add(newE);
			getSubstitutionChannels().put(oldE, subs);
		} else {
			Set<String> subs = new HashSet<>();
			subs.add(newE);
			getSubstitutionChannels().put(oldE, subs);
		}
	}

	/**
	 * With Sequential CAN contain recursive processes.
	 * 
	 * @param node
	 */
	@Override
	public void caseACspSequentialProcess(ACspSequentialProcess node) {
		// The flag tells a parallel node on the right that something ran before it in this branch.
		node.getLeftProcess().apply(this);
		setExistsLeftProcess(true);
		node.getRightProcess().apply(this);
		setExistsLeftProcess(false);
	}

	/**
	 * Registra o canal e a ação do evento no ramo atual e visita o processo
	 * seguinte.
	 * 
	 * @param node
	 */
	@Override
	public void caseACspPrefixProcess(ACspPrefixProcess node) {
		PEvent event = node.getEvent();
		LinkedList comm = ((ACspEvent) node.getEvent()).getComunication();
		PHelp proc = node.getProcess();

		String channel = HandelC.getInstance().getChannelName(((ACspEvent) event).getChannelName().toString().trim());
		// The branch of a prefix is the id of the innermost parallel side being visited.
		Integer branch = this.maximumParallelIds.peek();
		// Verify the direction of the communication event (input, output)
		String action = getCommunicationAction(this.currentAnalysedProcess, channel, comm);

		// Put the nodes in corresponding branch
		includeNodeBranchId(event);

		// Registers a read or write on the channel <code>channel</code> by the branch
		// <code>branch</code>.
		if (isMain()) {
			// If the channel is renamed, register the renamed channels instead
			if (getSubstitutionChannels().containsKey(HandelC.getInstance().getChannel(channel))) {
				// A channel can be mapped to two or more other channels.
				Set<String> renamedChannels = getSubstitutionChannels().get(HandelC.getInstance().getChannel(channel));
				for (String renChanName : renamedChannels) {
					String renChan = HandelC.getInstance().getChannelName(renChanName);
					includeBranchInChannel(renChan, branch);
					// Once action is set for the first renamed channel, it is no longer empty. The
					// remaining channels of the same renaming reuse that action.
					if (action.equals("")) {
						// Without a known direction, the first use writes and the others read
						if (branchActionsOnChannel.containsKey(renChan)) {
							action = HandelC.A_READ;
						} else {
							action = HandelC.A_WRITE;
						}
					}
					branchActionsOnChannel.update(renChan, branch, action);
				}
			} else {
				includeBranchInChannel(channel, branch);
				if (action.equals("")) {
					// Without a known direction, the first use writes and the others read
					if (branchActionsOnChannel.containsKey(channel)) {
						action = HandelC.A_READ;
					} else {
						action = HandelC.A_WRITE;
					}
				}
				branchActionsOnChannel.update(channel, branch, action);
			}
		}

		// Marks that a prefix precedes the following process
		setExistsLeftProcess(true);
		proc.apply(this);
		setExistsLeftProcess(false);
	}

	/**
	 * Evaluates the prefix' action from the direction of its first
	 * communication or, when there is none, from the process' channel
	 * directives.
	 * 
	 * @param process
	 * @param channel_name
	 * @param comms
	 * @return
	 */
	public String getCommunicationAction(String process, String channel_name, LinkedList comms) {
		// The channel directives are keyed by the getChannel form of the name. An empty string
		// means the direction is unknown.
		String channel = HandelC.getInstance().getChannel(channel_name);
		String action = "";
		ListIterator commIter = comms.listIterator(0);

		if (!commIter.hasNext()) {
			// Without communication, the direction comes from the directives
			if (this.directives.containsProcChannelInOut(process)) {
				Hashtable channelInOut = this.directives.getProcChannelInOut(process);
				if (channelInOut.containsKey(channel)) {
					action = (String) channelInOut.get(channel);
				}
			}
		} else {
			// Only the first communication determines the direction
			Object next = commIter.next();
			if (next instanceof ACspInputComunication) {
				action = HandelC.A_READ;
			} else if (next instanceof ACspOutputComunication) {
				action = HandelC.A_WRITE;
			}
		}
		return action;
	}

	/**
	 * Possível paralelismo de ramos iguais, ramos comuns.
	 * 
	 * @param node
	 */
	@Override
	public void caseACspSharingParallelProcess(ACspSharingParallelProcess node) {
		analyseConcurrency(node);
	}

	/**
	 * Possível paralelismo de ramos iguais, ramos comuns.
	 * 
	 * @param node
	 */
	@Override
	public void caseACspAlphabetisedParallelProcess(ACspAlphabetisedParallelProcess node) {
		analyseConcurrency(node);
	}

	/**
	 * Interessa a cada INTERLEAVE qual o número de cada um de seus ramos
	 * 
	 * @param node
	 */
	@Override
	public void caseACspInterleaveProcess(ACspInterleaveProcess node) {
		analyseConcurrency(node);
	}

	public boolean needsForcedInterleaving() {
		return !this.forcedInterleavingLUT.isEmpty();
	}

	/**
	 * This must be invoked when a Parallel or Interleaving is found and must be
	 * prepared. It may be invoked from the processes as well as in recursion (by
	 * <code>caseACspProcessCallExpr</code>).
	 * 
	 * @param node
	 */
	private void analyseConcurrency(Node node) {
		Node left = null;
		Node right = null;

		// Bloco necessário para verificar os canais de Synchronism
		Set<String> syncChannels = null;
		// For interleaving the sync set is empty, so every channel shared by both sides lands in
		// forcedInterleaving and none in syncChannels.
		Set forcedInterleaving = null;

		if (node instanceof ACspSharingParallelProcess) {
			left = ((ACspSharingParallelProcess) node).getLeftProcess();
			right = ((ACspSharingParallelProcess) node).getRightProcess();

			forcedInterleaving = getForcedInterleavingChannels((ACspSharingParallelProcess) node);
			syncChannels = getSyncChannels((ACspSharingParallelProcess) node);
		} else if (node instanceof ACspAlphabetisedParallelProcess) {
			left = ((ACspAlphabetisedParallelProcess) node).getLeftProcess();
			right = ((ACspAlphabetisedParallelProcess) node).getRightProcess();

			forcedInterleaving = getForcedInterleavingChannels((ACspAlphabetisedParallelProcess) node);
			syncChannels = getSyncChannels((ACspAlphabetisedParallelProcess) node);
		} else if (node instanceof ACspInterleaveProcess) {
			left = ((ACspInterleaveProcess) node).getLeftProcess();
			right = ((ACspInterleaveProcess) node).getRightProcess();

			forcedInterleaving = getForcedInterleavingChannels((ACspInterleaveProcess) node);
			syncChannels = getSyncChannels((ACspInterleaveProcess) node);
		}

		/*
		 * nextBranchId is updated to a next available id to be assigned to
		 * each branch.
		 */
		if (getExistsLeftProcess()) {
			this.nextBranchId++;
			setExistsLeftProcess(false);
		}

		// Prefixes inside the left side read their branch from the top of this stack, so the top
		// must be the left id while it is visited.
		this.maximumParallelIds.push(new Integer(this.nextBranchId));
		int initialLeftId = this.nextBranchId;
		left.apply(this);
		int finalLeftId = this.nextBranchId;
		this.maximumParallelIds.pop();

		/*
		 * As the nextBranchId may have been incremented while visiting the left
		 * branch, it needs to be updated once again before landing on the
		 * right branch.
		 */
		this.nextBranchId++;

		this.maximumParallelIds.push(new Integer(this.nextBranchId));
		int initialRightId = this.nextBranchId;
		right.apply(this);
		int finalRightId = this.nextBranchId;
		this.maximumParallelIds.pop();

		// leftIds and rightIds cover the ids each side used, including ids from nested parallel
		// nodes inside it.
		Set leftIds = MathUtil.getInterval(initialLeftId, finalLeftId);
		Set rightIds = MathUtil.getInterval(initialRightId, finalRightId);
		// Update of the Forced Interleaving table
		updateLUT(forcedInterleavingLUT, leftIds, rightIds, forcedInterleaving);
		// Update of the Synchronisation table
		updateLUT(this.initialSyncLUT, leftIds, rightIds, syncChannels);
	}

	/**
	 * Atualiza a tabela com os ramos da esquerda e da direita para os canais
	 * dados, apenas quando se analisa o processo principal.
	 * 
	 * @param lut
	 * @param leftIds
	 * @param rightIds
	 * @param channels
	 */
	private void updateLUT(ForcedInterleavingOnChannel lut, Set leftIds,
			Set rightIds, Set channels) {

		// Only the main definition feeds the forced-interleaving and sync tables.
		if (isMain()) {
			lut.update(leftIds, rightIds, channels);
		}
	}

	

	/**
	 * Removes from the table each branch that doesn't actually have the
	 * correspondent channel included in its alphabet.
	 * 
	 */
	private void filterLUT(ForcedInterleavingOnChannel channelLUT) {
		Set<String> lutKeys = channelLUT.keySet();
		Iterator iter = lutKeys.iterator();
		while (iter.hasNext()) {
			String channel = (String) iter.next();

			// The alphabet is reduced basically to the set of numbers of
			// branches in which its included
			Set<Integer> branchAlphabet = branchAlphabets.get(channel);
			Branch2BranchSetLUT branchLUT = channelLUT.get(channel);

			Set<Integer> bKeys = branchLUT.keySet();
			Iterator iterB = bKeys.iterator();
			while (iterB.hasNext()) {
				Integer branch = (Integer) iterB.next();
				Set<Integer> branches = branchLUT.get(branch);
				if (branchAlphabet.contains(branch)) {
					// Partners that do not use the channel are dropped. A branch that does not use
					// the channel itself ends with no partners at all.
					branches.retainAll(branchAlphabet);
				} else {
					branches.retainAll(new HashSet<Integer>());
				}
			}
		}

		/*
		 * Removing the buses' channels from the table.
		 */

		for (Object bus : this.directives.getBuses()) {
			channelLUT.remove(HandelC.getInstance().getChannelName((String) bus));
		}
	}

	/**
	 * Returns the branch corresponding to a node (an identifier of a branch) by
	 * a node and its identifier of its process call.
	 * 
	 * @param node
	 * @param ctxId
	 * @return
	 */
	public int getCtxNodeBranchId(Node node, Integer ctxId) {
		int id = -1;
		// The lookup uses the same sum as includeCtxNodeBranchId: node hash plus context hash.
		if (this.ctxBranches.containsKey(node.hashCode() + ctxId)) {
			id = this.ctxBranches.get(node.hashCode() + ctxId);
		}
		return id;
	}

	/**
	 * Returns the branch corresponding to a context identifier.
	 * 
	 * @param ctxId
	 * @return
	 */
	public int getCtxNodeBranchId(Integer ctxId) {
		int id = -1;
		if (this.ctxBranches.containsKey(ctxId)) {
			id = this.ctxBranches.get(ctxId);
		}
		return id;
	}

	private void includeCtxNodeBranchId(Node node) {
		// The key is the node's hash plus the hash of the current ctx stack, so the same node
		// reached through different call chains gets different entries. A caller of
		// getCtxNodeBranchId(node, ctxId) must pass the ctx stack's hashCode as it was when the
		// node was visited.
		Integer nodeId = new Integer(node.hashCode() + this.ctx.hashCode());
		Integer branchId = this.maximumParallelIds.peek();
		this.ctxBranches.put(nodeId, branchId);
	}

	/**
	 * Only nodes reached outside any expanded call are recorded. This gives each node one branch
	 * id even when a definition is expanded many times.
	 */
	private void includeNodeBranchId(Node node) {
		if (this.checkedProcesses.isEmpty()) {
			Integer nodeId = new Integer(node.hashCode());
			Integer branchId = this.maximumParallelIds.peek();
			this.nodeBranches.put(nodeId, branchId);
		}
	}

	/**
	 * The content of this Hashtable is used to evaluate which branches are in
	 * use by a channel "prefix".
	 * 
	 * @param name
	 * @param branchId
	 */
	private void includeBranchInChannel(String name, Integer branchId) {
		Set<Integer> current;
		if (this.branchAlphabets.containsKey(name)) {
			current = this.branchAlphabets.get(name);
			current.add(branchId);
			this.branchAlphabets.put(name, current);
		} else {
			current = new HashSet<Integer>();
			current.add(branchId);
			this.branchAlphabets.put(name, current);
		}
	}

	public int getNodeBranchId(Node node) {
		int id = -1;
		if (this.nodeBranches.containsKey(node.hashCode())) {
			id = this.nodeBranches.get(node.hashCode());
		}
		return id;
	}

	/**
	 * Retorna o id do ramo de um nó a partir do seu código.
	 * 
	 * @param nodeId
	 * @return
	 */
	public int getNodeBranchId(int nodeId) {
		int id = -1;
		if (this.nodeBranches.containsKey(nodeId)) {
			id = this.nodeBranches.get(nodeId);
		}
		return id;
	}

	/**
	 * Calcula a forced interleaving intersection for the labelled-
	 * parallelism nodes. The set given will eventually contain the channels
	 * that are common in each branch of the tree, which together cause
	 * contraint of that model.
	 * 
	 * @param node
	 * @return
	 */
	public Set<String> getForcedInterleavingChannels(ACspSharingParallelProcess node, String pname) {
		// This also leaves currentAnalysedProcess set to pname after the call returns.
		setCurrentAnalysedProcess(pname);
		return getForcedInterleavingChannels(node);
	}

	/**
	 * Calcula a forced interleaving intersection for the labelled-
	 * parallelism nodes. The set given will eventually contain the channels
	 * that are common in each branch of the tree, which together cause
	 * contraint of that model.
	 * 
	 * @param node
	 * @return
	 */
	public Set<String> getForcedInterleavingChannels(ACspSharingParallelProcess node) {
		Node left = node.getLeftProcess();
		Node right = node.getRightProcess();
		return getForcedInterleavingChannels(left, right, this.getSyncSet(node));
	}

	/**
	 * Calcula a forced interleaving intersection for the labelled-
	 * parallelism nodes. The set given will eventually contain the channels
	 * that are common in each branch of the tree, which together cause
	 * contraint of that model.
	 * 
	 * @param node
	 * @return
	 */
	public Set<String> getForcedInterleavingChannels(ACspAlphabetisedParallelProcess node, String pname) {
		setCurrentAnalysedProcess(pname);
		return getForcedInterleavingChannels(node);
	}

	/**
	 * Calcula a forced interleaving intersection for the labelled-
	 * parallelism nodes. The set given will eventually contain the channels
	 * that are common in each branch of the tree, which together cause
	 * contraint of that model.
	 * 
	 * @param node
	 * @return
	 */
	public Set<String> getForcedInterleavingChannels(ACspAlphabetisedParallelProcess node) {
		Node left = node.getLeftProcess();
		Node right = node.getRightProcess();
		return getForcedInterleavingChannels(left, right, this.getSyncSet(node));
	}

	/**
	 * Calcula a forced interleaving intersection for the unlabelled-
	 * parallelism nodes. The set given will eventually contain the channels
	 * that are common in each branch of the tree, which together cause
	 * contraint of that model.
	 * 
	 * @param node
	 * @return
	 */
	public Set<String> getForcedInterleavingChannels(ACspInterleaveProcess node, String pname) {
		setCurrentAnalysedProcess(pname);
		return getForcedInterleavingChannels(node);
	}

	public Set<String> getForcedInterleavingChannels(ACspInterleaveProcess node) {
		Node left = node.getLeftProcess();
		Node right = node.getRightProcess();
		return getForcedInterleavingChannels(left, right, this.getSyncSet(node));
	}

	/**
	 * Calcula a forced interleaving intersection for the labelled-
	 * parallelism nodes. The set given will eventually contain the channels
	 * that are common in each branch of the tree, which together cause
	 * contraint of that model.
	 * 
	 * @param left
	 * @param right
	 * @return
	 */
	private Set<String> getForcedInterleavingChannels(Node left, Node right, Set sync) {
		// The shared alphabets visitor accumulates channels, so it is reset after each side.
		// Otherwise the left side's channels would leak into the right side's set.
		left.apply(this.alphabets);
		Set leftChannels = this.alphabets.getVisibleChannels();
		this.alphabets.resetChannels();
		right.apply(this.alphabets);
		Set rightChannels = this.alphabets.getVisibleChannels();
		this.alphabets.resetChannels();

		// Pegando a interseção de canais dos ramos (galhos)
		rightChannels.retainAll(leftChannels);
		// Removendo da interseção os canais que estão no conjunto de
		// sincronismo
		rightChannels.removeAll(sync);

		return rightChannels;
	}

	public Set<String> getSyncChannels(ACspSharingParallelProcess node) {
		Node left = node.getLeftProcess();
		Node right = node.getRightProcess();
		return getSyncChannels(left, right, this.getSyncSet(node));
	}

	public Set<String> getSyncChannels(ACspAlphabetisedParallelProcess node) {
		Node left = node.getLeftProcess();
		Node right = node.getRightProcess();
		return getSyncChannels(left, right, this.getSyncSet(node));
	}

	public Set<String> getSyncChannels(ACspInterleaveProcess node) {
		Node left = node.getLeftProcess();
		Node right = node.getRightProcess();
		return getSyncChannels(left, right, this.getSyncSet(node));
	}

	public Set<String> getSyncSet(ACspSharingParallelProcess node) {
		// Necessário buscar os canais sincronizados
		PExpression syncExp = node.getExpression();
		// Um visitante de alfabetos próprio para analisar o conjunto de
		// sincronismo
		AlphabetsVisitor alphabets = new AlphabetsVisitor(this.procsInfo, this.directives, this.constants);
		alphabets.setCurrentAnalysedProcess(this.currentAnalysedProcess);
		return alphabets.analyseChannelSet(syncExp);
	}

	public Set<String> getSyncSet(ACspAlphabetisedParallelProcess node) {
		AlphabetsVisitor alphabets = new AlphabetsVisitor(this.procsInfo, this.directives, this.constants);
		alphabets.setCurrentAnalysedProcess(this.currentAnalysedProcess);
		PExpression syncExpLeft = node.getLeftExpr();
		PExpression syncExpRight = node.getRightExpr();
		Set<String> channelsLeft = alphabets.analyseChannelSet(syncExpLeft);
		Set<String> channelsRight = alphabets.analyseChannelSet(syncExpRight);
		// Interseção dos dois lados será o Sync Set
		channelsLeft.retainAll(channelsRight);
		return channelsLeft;
	}

	/**
	 * Método usado para obter os canais de sincronismo para interleaving |||.
	 * Como interleaving não sincroniza, simplesmente retornamos um
	 * HashSet<String> vazio.
	 * 
	 * @param node
	 * @return
	 */
	public Set<String> getSyncSet(ACspInterleaveProcess node) {
		return new HashSet<String>();
	}

	private Set<String> getSyncChannels(Node left, Node right, Set sync) {
		left.apply(this.alphabets);
		Set leftChannels = this.alphabets.getVisibleChannels();
		this.alphabets.resetChannels();
		right.apply(this.alphabets);
		Set rightChannels = this.alphabets.getVisibleChannels();
		this.alphabets.resetChannels();

		// Pegando a interseção de canais dos ramos (galhos)
		rightChannels.retainAll(leftChannels);
		// Mantendo na interseção apenas os canais que estão no conjunto de
		// sincronismo
		rightChannels.retainAll(sync);
		return rightChannels;
	}

	/**
	 * Builds, for each synchronised channel, the maximal sets of branches that
	 * can synchronise on it without any two of them being forced to interleave.
	 */
	private void buildRealSyncLUT() {
		// For each synchronised channel and each branch that has partners, this takes the branch
		// plus its partners, tries every subset of them, and keeps a subset only if no member is
		// forced to interleave with another member on that channel. Only the maximal valid subsets
		// are kept. Example: branch 0 syncs with {1, 2} and forced[1] = {2}. Then {0, 1, 2} is
		// rejected, and the maximal sets are {0, 1} and {0, 2}. The power set grows as 2^n in the
		// number of partners.
		Enumeration<String> channels = this.initialSyncLUT.keys();
		while (channels.hasMoreElements()) {
			String channel = channels.nextElement();
			Set<Set<Integer>> sync = new HashSet();
			Branch2BranchSetLUT initialSync = this.initialSyncLUT.get(channel);
			Enumeration<Integer> branchesDomain = initialSync.keys();

			while (branchesDomain.hasMoreElements()) {
				Integer branch = branchesDomain.nextElement();
				Set<Integer> branchesSyncBranch = initialSync.get(branch);
				if (!branchesSyncBranch.isEmpty()) {
					MathSet maximalSet = new HashMathSet();
					/*
					 * The maximal set is composed by branch and the branches
					 * it can synchronise with
					 */
					maximalSet.add(branch);
					maximalSet.addAll(branchesSyncBranch);
					//Evaluates each possible way of combining the branches 
					// that can synchronise on this channel
					SetOfSets powerset = maximalSet.powerSet();

					Set<Set<Integer>> validSync = new HashSet();
					Branch2BranchSetLUT forcedInterleaving = this.forcedInterleavingLUT
							.get(channel);
					// check each set to each value with its corresponding set on
					// forcedInterleaving
					for (Iterator iterSyncSet = powerset.iterator(); iterSyncSet
							.hasNext();) {
						Set<Integer> syncSet = (Set<Integer>) iterSyncSet.next();
						boolean isValid = true;
						for (Iterator iterBranch = syncSet.iterator(); iterBranch
								.hasNext();) {
							Integer b = (Integer) iterBranch.next();
							Set<Integer> forced = forcedInterleaving.get(b);
							Set<Integer> syncSetCopy = new HashSet();
							syncSetCopy.addAll(syncSet);
							syncSetCopy.remove(b);
							syncSetCopy.retainAll(forced);
							if (!syncSetCopy.isEmpty()) {
								isValid = false;
							}
						}
						if (isValid)
							validSync.add(syncSet);
					}
					// Select maximal sets on powerset
					Set<Set<Integer>> maximalValidSync = SetUtil.maximalSets(validSync);
					sync.addAll(maximalValidSync);
				}
			}
			// Putting only the maximal sync set on LUT
			this.realSyncLUT.put(channel, sync);
		}
	}

	@Override
	public void caseACspAssert(ACspAssert node) {}

	@Override
	public void caseACspExternalChoiceProcess(ACspExternalChoiceProcess node) {
		// Store the node's branch
		includeNodeBranchId(node);

		// External choice opens no new branch, so both alternatives share the current branch id.
		node.getLeftProcess().apply(this);
		node.getRightProcess().apply(this);
	}

	/**
	 * Verifies whether the process definition being analysed is the MAIN one.
	 * 
	 * @return
	 */
	private boolean isMain() {
		// currentProcessDefinition changes only in caseACspProcessDefinition. Processes expanded
		// from calls inside the main definition therefore still count as main.
		return this.currentProcessDefinition.equals(HandelC.MAINP);
	}

	/**
	 * Retrieves from the <code>processesInBranches</code> hashtable the branch
	 * numbers in which an occurrence of process with name
	 * <code>process</code> is related.
	 * 
	 * @param process
	 * @return
	 */
	public List<Integer> getBranchesOfProcess(String process) {
		// This returns null for a process that never appeared in the main definition.
		return this.processesInBranches.get(process);
	}

	/**
	 * Gets the branch number of this <code>node</code> based on the
	 * processNodeBranch hashtable.
	 * 
	 * @param node
	 * @return
	 */
	public int getAbsoluteNodeBranchId(Node node) {
		// Only process-call nodes in the main definition are recorded. Any other node yields -1.
		int id = -1;
		if (this.processNodeBranch.containsKey(node.hashCode())) {
			id = this.processNodeBranch.get(node.hashCode());
		}
		return id;
	}
	
	public Map<String, Set<String>> getSubstitutionChannels() {
		return substitutionChannels;
	}

	public void setSubstitutionChannels(Map<String, Set<String>> substitutionChannels) {
		this.substitutionChannels = substitutionChannels;
	}
	
	public void resetSubstitutionChannels() {
		setSubstitutionChannels(new Hashtable<>());
	}
}
