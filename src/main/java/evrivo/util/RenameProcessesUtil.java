/*
 * Rewrites a parsed CSP specification in place, so that each renamed branch of a parallel
 * composition uses its own process copies and channel variants. Only definitions whose name ends
 * in "_RN_" plus a number below the analyser's branch count, or that equal HandelC.MAINP, are
 * walked. Inside them a branch number is tracked: calls to processes flagged by the
 * forced-interleaving visitor get "_RN_" and that number appended, and every called definition is
 * then followed without renaming. Hiding and sharing-parallel sets are rewritten after their
 * operands are visited, and each listed channel is replaced by its "_BR_" or "_SYNC_" variants
 * found by AlphabetsVisitor. The walk keeps its position in shared fields and must start from
 * Start.
 */
package evrivo.util;

import evrivo.messages.HandelC;
import evrivo.visitors.AlphabetsVisitor;
import evrivo.visitors.ConstantsAndFunctionsVisitor;
import evrivo.visitors.DirectivesVisitor;
import evrivo.visitors.ForcedInterleavingVisitor;
import evrivo.visitors.ParallelismAnalyserVisitor;
import evrivo.visitors.ProcessesInfoVisitor;
import evrivo.visitors.SubstitutionVisitor;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAlphabetisedParallelProcess;
import lmf.formula.csp.node.ACspBaseCallExpr;
import lmf.formula.csp.node.ACspBaseChoiceProcess;
import lmf.formula.csp.node.ACspBaseDotExpr;
import lmf.formula.csp.node.ACspBaseEventList;
import lmf.formula.csp.node.ACspBaseExpr;
import lmf.formula.csp.node.ACspBaseExpression;
import lmf.formula.csp.node.ACspBaseGuardedProcess;
import lmf.formula.csp.node.ACspBaseHidingProcess;
import lmf.formula.csp.node.ACspBaseInterleaveProcess;
import lmf.formula.csp.node.ACspBaseInterruptProcess;
import lmf.formula.csp.node.ACspBaseLengthExpr;
import lmf.formula.csp.node.ACspBaseLogicalExpr;
import lmf.formula.csp.node.ACspBaseMath1Expr;
import lmf.formula.csp.node.ACspBaseMathExpr;
import lmf.formula.csp.node.ACspBaseMinusExpr;
import lmf.formula.csp.node.ACspBaseNotExpr;
import lmf.formula.csp.node.ACspBaseParallelProcess;
import lmf.formula.csp.node.ACspBasePrefixProcess;
import lmf.formula.csp.node.ACspBaseProcess;
import lmf.formula.csp.node.ACspBaseRelationalExpr;
import lmf.formula.csp.node.ACspBaseRenamingProcess;
import lmf.formula.csp.node.ACspBaseReplicatedProcess;
import lmf.formula.csp.node.ACspBaseSequenceExpr;
import lmf.formula.csp.node.ACspBaseSequentialProcess;
import lmf.formula.csp.node.ACspBaseTimeoutProcess;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspHidingProcess;
import lmf.formula.csp.node.ACspInterleaveProcess;
import lmf.formula.csp.node.ACspLinkedEventList;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.ACspProductionsSet;
import lmf.formula.csp.node.ACspRenamingProcess;
import lmf.formula.csp.node.ACspSetValue;
import lmf.formula.csp.node.ACspSharingParallelProcess;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PArguments;
import lmf.formula.csp.node.PCallExpr;
import lmf.formula.csp.node.PEventList;
import lmf.formula.csp.node.PExpr;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.Start;
import lmf.formula.csp.node.TComma;
import lmf.formula.csp.node.TLProds;
import lmf.formula.csp.node.TName;
import lmf.formula.csp.node.TRProds;

/**
 * This class was developed for Renaming purpose of processes. It renames all processes on the specification that was
 * the base Process of rename branches. It also renames the synchronization channel sets for parallel nodes and the
 * channel sets of hiding nodes.
 */
public class RenameProcessesUtil extends ExtendedDepthFirstAdapter {

	/**
	 * Gives the branch count; the old call handler also reads per-node branch ids from it.
	 */
	private ParallelismAnalyserVisitor parallelismAnalyser;
	private ForcedInterleavingVisitor forcedInterleaving;
	private ProcessesInfoVisitor procInfoVisitor;

	/**
	 * Name of the definition being visited; it is set for every definition, including those that
	 * are skipped.
	 */
	private String currentDefinition;
	/**
	 * Definition whose body is being walked; it is saved and restored around each followed call.
	 */
	private String currentAnalysedProcess;
	/**
	 * Definitions entered while following calls; a name already here is not entered again, so
	 * recursion ends.
	 */
	private Stack<String> callChain = new Stack<String>();
	/**
	 * True while walking a called definition, which turns off call renaming.
	 */
	private boolean isGettingBranch;

	private int nBranches;
	/**
	 * Branch number for the current position; it is set per definition and only grows within it.
	 */
	private int currentBranch;

	private SubstitutionVisitor substitutions;

	private DirectivesVisitor directivesVisitor;
	private ConstantsAndFunctionsVisitor constantsVisitor;

	public RenameProcessesUtil(ParallelismAnalyserVisitor parallelismAnalyser, ForcedInterleaveInsertion forcIntInsertion,
			ProcessesInfoVisitor procInfo, BetterPreProcessing preProcessing, DirectivesVisitor directivesVisitor,
			ConstantsAndFunctionsVisitor constantsVisitor) {

		this.parallelismAnalyser = parallelismAnalyser;
		this.forcedInterleaving = preProcessing.getForcedInterleaving();
		this.substitutions = preProcessing.getSubstitutions();

		this.directivesVisitor = directivesVisitor;
		this.constantsVisitor = constantsVisitor;

		procInfoVisitor = procInfo;

		isGettingBranch = false;
		
		// The count is read once here, so later changes in the analyser are not seen by
		// isToBeRenamed.
		nBranches = this.parallelismAnalyser.getNumberOfBranches();
	}

	public void caseStart(Start node) {
		
		// Only the specification child is visited.
		node.getPSpecification().apply(this);
	}

	public void caseACspProcessDefinition(ACspProcessDefinition process) {
		String name = process.getName().toString().trim();
		// Assigned before the check, so caseACspProcessCallExpr always compares against the
		// definition now visited.
		currentDefinition = name;
		if (isToBeRenamed()) {
			// For example, "P_RN_3" starts at branch 3, and HandelC.MAINP starts at 0.
			currentBranch = extractProcessBranch(currentDefinition);
			currentAnalysedProcess = name;
			process.getExpression().apply(this);
		}
	}

	public void caseACspHidingProcess(ACspHidingProcess node) {
		// The operand is visited first, so renameHiddenSet computes its alphabet from the already
		// renamed calls.
		node.getProcess().apply(this);
		// rename hiding set
		renameHiddenSet(node);
	}

	public void caseACspSharingParallelProcess(ACspSharingParallelProcess node) {
		analyseConcurrency(node);
	}

	public void caseACspAlphabetisedParallelProcess(ACspAlphabetisedParallelProcess node) {
		analyseConcurrency(node);
	}

	public void caseACspInterleaveProcess(ACspInterleaveProcess node) {
		analyseConcurrency(node);
	}

	/**
	 * The three case methods above are the only callers, so one of the type tests always matches.
	 */
	private void analyseConcurrency(Node node) {
		Node left = null;
		Node right = null;
		if (node instanceof ACspSharingParallelProcess) {
			left = ((ACspSharingParallelProcess) node).getLeftProcess();
			right = ((ACspSharingParallelProcess) node).getRightProcess();
		} else if (node instanceof ACspAlphabetisedParallelProcess) {
			left = ((ACspAlphabetisedParallelProcess) node).getLeftProcess();
			right = ((ACspAlphabetisedParallelProcess) node).getRightProcess();
		} else if (node instanceof ACspInterleaveProcess) {
			left = ((ACspInterleaveProcess) node).getLeftProcess();
			right = ((ACspInterleaveProcess) node).getRightProcess();
		}
		left.apply(this);
		// The right operand gets the next branch, and the counter is not restored. For example, in
		// (A ||| B) ||| C inside P_RN_2, A is branch 2, B is 3 and C is 4.
		currentBranch++;
		right.apply(this);

		// Only sharing parallel has a synchronisation set to rewrite here.
		if (node instanceof ACspSharingParallelProcess) {
			renameSyncSet((ACspSharingParallelProcess) node);
		}

	}

	/**
	 * Replaces each hidden channel by the suffixed variants of it that the hidden process can
	 * perform, and leaves other hidden channels as they are.
	 */
	public void renameHiddenSet(ACspHidingProcess node) {
		PExpr hidExp = node.getHidenEvents();
		AlphabetsVisitor alphabets = new AlphabetsVisitor(procInfoVisitor, directivesVisitor, constantsVisitor);
		alphabets.setCurrentAnalysedProcess("");
		Set<String> hiddenChannels = alphabets.analyseChannelSet(hidExp);
		// The same visitor is reused for the set and for the process, so it is reset between the
		// two analyses.
		alphabets.resetChannels();
		node.getProcess().apply(alphabets);
		Set<String> visibleChannels = alphabets.getVisibleChannels();
		alphabets.resetChannels();

		Map<String, List<String>> hiddenVariants = new Hashtable<String, List<String>>();

		for (String c : visibleChannels) {
			int pos = c.indexOf("_BR_");
			// A "_BR_" at position 0 gives no prefix, so "_SYNC_" is searched for as well.
			if (pos <= 0) {
				pos = c.indexOf("_SYNC_");
			}
			// A "_SYNC_" match at position 0 yields an empty base name, which matches only if the
			// set contains one.
			if (pos >= 0) {
				String chan = c.substring(0, pos);
				if (hiddenChannels.contains(chan)) {
					if (hiddenVariants.containsKey(chan)) {
						List<String> list = hiddenVariants.get(chan);
						list.add(c);
						hiddenVariants.put(chan, list);
					} else {
						List<String> list = new Vector<String>();
						list.add(c);
						hiddenVariants.put(chan, list);
					}
				}
			}
		}
		// For example, hidden {a, b} with visible a_BR_1 gives {b, a_BR_1}. When no variant is
		// found, the node is left untouched.
		if (!hiddenVariants.isEmpty()) {
			hiddenChannels.removeAll(hiddenVariants.keySet());
			for (String chan : hiddenVariants.keySet())
				hiddenChannels.addAll(hiddenVariants.get(chan));
			node.setHidenEvents(createACspBaseExpr(createPEventList(hiddenChannels)));
		}

	}

	/**
	 * Works like renameHiddenSet, but it only takes variants that are visible on both operands.
	 */
	public void renameSyncSet(ACspSharingParallelProcess node) {
		PExpression syncExp = node.getExpression();
		AlphabetsVisitor alphabets = new AlphabetsVisitor(procInfoVisitor, directivesVisitor, constantsVisitor);
		alphabets.setCurrentAnalysedProcess("");
		Set<String> channels = alphabets.analyseChannelSet(syncExp);

		Node left = node.getLeftProcess();
		Node right = node.getRightProcess();
		alphabets.resetChannels();
		left.apply(alphabets);
		Set<String> leftChannels = alphabets.getVisibleChannels();
		alphabets.resetChannels();
		right.apply(alphabets);
		Set<String> rightChannels = alphabets.getVisibleChannels();
		alphabets.resetChannels();

		// Keeps channels seen on both sides. For example, left {c_BR_0, d}, right {c_BR_0, c_BR_1}
		// and sync {c} give the new set {c_BR_0}.
		rightChannels.retainAll(leftChannels);
		Map<String, List<String>> syncVariants = new Hashtable<String, List<String>>();
		for (String c : rightChannels) {
			int pos = c.indexOf("_BR_");
			if (pos <= 0) {
				pos = c.indexOf("_SYNC_");
			}
			if (pos >= 0) {
				String chan = c.substring(0, pos);
				if (channels.contains(chan)) {
					if (syncVariants.containsKey(chan)) {
						List<String> list = syncVariants.get(chan);
						list.add(c);
						syncVariants.put(chan, list);
					} else {
						List<String> list = new Vector<String>();
						list.add(c);
						syncVariants.put(chan, list);
					}
				}
			}
		}
		if (!syncVariants.isEmpty()) {
			channels.removeAll(syncVariants.keySet());
			for (String chan : syncVariants.keySet())
				channels.addAll(syncVariants.get(chan));
			node.setExpression(createACspBaseExpression(createPEventList(channels)));
		}
	}

	/*
	 * Replaces a renaming process by its renamed process call when the substitution is a real one for the current
	 * branch.
	 */
	public void caseACspRenamingProcess(ACspRenamingProcess process) {
		// This is the last call found in the renaming process, and it is used only to decide
		// whether to replace the node.
		ACspProcessCallExpr procCallExpr = getRenamedProc(process);
		String pname = procCallExpr.getName().getText().trim();
		if (substitutions.isRealSubstitution(pname, currentBranch)) {
			// The node is replaced without visiting its children, so calls inside it are neither
			// renamed nor followed.
			process.replaceBy(procCallToRenaming(procCallExpr));
		}
	}

	/*
	 * Renames the process calls (other than skip and stop) found on a rename branch with the current branch number,
	 * and follows the called process definitions.
	 */
	public void caseACspProcessCallExpr(ACspProcessCallExpr node) {
		String name = node.getName().getText().trim();
		if (!name.equals(CspUtil.getSkip()) && !name.equals(CspUtil.getStop())) {
			// In branch-following mode, calls are walked but not renamed, so the hiding and
			// sharing parallel sets they contain are still rewritten. A call to a process
			// already being walked on the current call chain is not entered again.
			if (isGettingBranch) {
				// A definition calling itself, or any name already on the chain, is skipped.
				if (!currentAnalysedProcess.equals(name) && !callChain.contains(name)) {
					String callerProcess = currentAnalysedProcess;
					currentAnalysedProcess = name;
					callChain.push(name);
					procInfoVisitor.getProcDefinition(name).apply(this);
					callChain.pop();
					currentAnalysedProcess = callerProcess;
				}
			} else {
				// A call naming the definition being visited keeps its name. For example, inside
				// P_RN_1 a flagged call Q(x) becomes Q_RN_1(x).
				if (currentBranch >= 0 && !currentDefinition.equals(node.getName().getText().trim())) {
					if (forcedInterleaving.isProcessToBeRenamed(name)) {
						if (node.getArguments() != null) {
							// The arguments are cloned so the new call gets its own copy, and the
							// old call node is discarded.
							ACspProcessCallExpr renamedNode = new ACspProcessCallExpr(new TName(name
									+ "_RN_" + currentBranch, node.getName().getLine(), node.getName().getPos()),
									(PArguments) node.getArguments().clone());
							node.replaceBy(renamedNode);
						} else {
							ACspProcessCallExpr renamedNode = new ACspProcessCallExpr(new TName(name
									+ "_RN_" + currentBranch, node.getName().getLine(), node.getName().getPos()), null);
							node.replaceBy(renamedNode);
						}
					}
				}
				// The definition is looked up under the original name, even after the call was
				// renamed. The mode flag is cleared on return, because only top-level calls of a
				// renamed definition may be renamed.
				String callerProcess = currentAnalysedProcess;
				currentAnalysedProcess = name;
				isGettingBranch = true;
				callChain.push(name);
				procInfoVisitor.getProcDefinition(name).apply(this);
				callChain.pop();
				isGettingBranch = false;
				currentAnalysedProcess = callerProcess;
			}
		}
	}

	/**
	 * Takes the branch from the parallelism analyser's id for the call, where -1 means none,
	 * instead of from currentBranch. It does not follow the called definition.
	 */
	public void caseACspProcessCallExpr_OLD(ACspProcessCallExpr node) {
		int branchId = parallelismAnalyser.getNodeBranchId(node);
		if (branchId != -1 && !currentDefinition.equals(node.getName().getText().trim())) {
			String name = node.getName().getText().trim();
			if (forcedInterleaving.isProcessToBeRenamed(name)) {
				if (node.getArguments() != null) {
					ACspProcessCallExpr renamedNode = new ACspProcessCallExpr(new TName(name + "_RN_" + branchId,
							node.getName().getLine(), node.getName().getPos()),
							(PArguments) node.getArguments().clone());
					node.replaceBy(renamedNode);
				} else {
					ACspProcessCallExpr renamedNode = new ACspProcessCallExpr(new TName(name + "_RN_" + branchId,
							node.getName().getLine(), node.getName().getPos()), null);
					node.replaceBy(renamedNode);
				}
			}
		}
	}

	/**
	 * Verifies if the current definition corresponds to a process branch or to the main process (as in this way it
	 * should be renamed).
	 * 
	 * @return true if the process is a branch name or the main process; false otherwise
	 */
	private boolean isToBeRenamed() {
		for (int i = 0; i < nBranches; i++) {
			// The underscore in the suffix prevents false matches. For example, "P_RN_12" does not
			// match "_RN_2".
			if (currentDefinition.endsWith("_RN_" + i)) {
				return true;
			}
		}
		HandelC.getInstance();
		if (HandelC.MAINP.equals(currentDefinition)) {
			return true;
		}
		return false;
	}

	/**
	 * Extracts the branch number from a renamed process name (0 for the main process).
	 * 
	 * @param pname
	 * @return the branch number
	 */
	private Integer extractProcessBranch(String pname) {
		HandelC.getInstance();
		if (HandelC.MAINP.equals(currentDefinition)) {
			return 0;
		}
		// Skips the four characters of "_RN_". For example, "P_RN_3" parses "3". The callers only
		// pass names that isToBeRenamed accepted, so the suffix is a decimal number.
		int index = pname.lastIndexOf("_RN_") + 4;
		return Integer.parseInt(pname.substring(index));
	}

	/**
	 * Returns the last process call met in depth-first order, or null if there is none. Calls
	 * nested inside a call's arguments are not reached, because the override does not descend.
	 */
	private ACspProcessCallExpr getRenamedProc(Node proc) {

		return new ExtendedDepthFirstAdapter() {
			private ACspProcessCallExpr pcall;

			public ACspProcessCallExpr getRenamedProc(Node p) {
				p.apply(this);
				return pcall;
			}

			public void caseACspProcessCallExpr(ACspProcessCallExpr node) {
				pcall = node;
			}

		}.getRenamedProc(proc);
	}

	private ACspBaseRenamingProcess procCallToRenaming(ACspProcessCallExpr pcall) {

		// Wraps a copy of the call in one node per grammar level down to a dot expression, so the
		// original call stays where it is.
		return new ACspBaseRenamingProcess(new ACspBaseProcess(new ACspBaseExpr(new ACspBaseLogicalExpr(
				new ACspBaseRelationalExpr(new ACspBaseMathExpr(new ACspBaseMath1Expr(new ACspBaseSequenceExpr(
						new ACspBaseNotExpr(new ACspBaseMinusExpr(new ACspBaseLengthExpr(new ACspBaseDotExpr(
								(PCallExpr) pcall.clone()))))))))))));

	}

	private ACspEvent createACspEvent(String name) {
		return new ACspEvent(new TName(name), new Vector(), new Vector());
	}

	private ACspBaseEventList createACspBaseEventList(String name) {
		return new ACspBaseEventList(createACspEvent(name));
	}

	private PEventList createPEventList(Set<String> channels) {
		// An empty set yields an empty base list.
		PEventList evList = new ACspBaseEventList();
		if (!channels.isEmpty()) {
			Iterator<String> it = channels.iterator();
			evList = createACspBaseEventList(it.next());
			while (it.hasNext()) {
				// Each later channel is put in front of the list, so the written order is the
				// reverse of the set's iteration order. For example, x, y, z becomes z, y, x.
				evList = new ACspLinkedEventList(createACspEvent(it.next()), new TComma(), evList);
			}
			return evList;
		}
		return evList;
	}

	private ACspBaseExpression createACspBaseExpression(PEventList evList) {
		// Nests one wrapper per grammar level, from a sharing set expression down to a productions
		// set with TLProds and TRProds brackets.
		return new ACspBaseExpression(new ACspBaseInterleaveProcess(new ACspBaseParallelProcess(new ACspBaseChoiceProcess(
				new ACspBaseTimeoutProcess(new ACspBaseInterruptProcess(new ACspBaseSequentialProcess(
						new ACspBaseReplicatedProcess(new ACspBasePrefixProcess(new ACspBaseGuardedProcess(
								new ACspBaseHidingProcess(new ACspBaseRenamingProcess(new ACspBaseProcess(
										new ACspBaseExpr(new ACspBaseLogicalExpr(new ACspBaseRelationalExpr(
												new ACspBaseMathExpr(new ACspBaseMath1Expr(new ACspBaseSequenceExpr(
														new ACspBaseNotExpr(new ACspBaseMinusExpr(new ACspBaseLengthExpr(
																new ACspBaseDotExpr(new ACspBaseCallExpr(
																		new ACspSetValue(new ACspProductionsSet(
																				new TLProds(), evList, new TRProds()))))))))))))))))))))))))));
			
	}

	private ACspBaseExpr createACspBaseExpr(PEventList evList) {
		// Same nesting as createACspBaseExpression but starting at the expression level, which is
		// the type the hiding node holds.
		return new ACspBaseExpr(new ACspBaseLogicalExpr(
				new ACspBaseRelationalExpr(new ACspBaseMathExpr(new ACspBaseMath1Expr(new ACspBaseSequenceExpr(
						new ACspBaseNotExpr(new ACspBaseMinusExpr(new ACspBaseLengthExpr(
								new ACspBaseDotExpr(new ACspBaseCallExpr(new ACspSetValue(new ACspProductionsSet(
										new TLProds(), evList, new TRProds())))))))))))));
	}

}
