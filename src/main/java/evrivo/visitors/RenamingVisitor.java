/*
 * Expands CSP renaming processes in the syntax tree in place. For a renaming inside a definition
 * Q, it first captures the renamed process name from the operand. It then takes the channel map
 * either from preprocessing, keyed by process and branch, or by visiting the substitution list,
 * which also checks types and copies directives. Next it clones that process's definition and
 * rewrites the prefix events in the clone, points the clone's self-references at Q, and splices
 * the parenthesised body where the renaming stood. The flags isGettingRenProcName, unnamedRenaming
 * and expanding switch what the shared case methods do in each phase. renameSyncSet separately
 * swaps base channels in a sharing set for variants seen on both sides.
 */
package evrivo.visitors;

import evrivo.exception.CouldNotInferTypeException;
import evrivo.exception.UnsupportedConstructorException;
import evrivo.exception.UnsupportedSubstitutionException;
import evrivo.messages.HandelC;
import evrivo.util.BetterPreProcessing;
import evrivo.util.BranchUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAlphabetisedParallelProcess;
import lmf.formula.csp.node.ACspArguments;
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
import lmf.formula.csp.node.ACspBaseReplicatedHelp;
import lmf.formula.csp.node.ACspBaseReplicatedProcess;
import lmf.formula.csp.node.ACspBaseSequenceExpr;
import lmf.formula.csp.node.ACspBaseSequentialProcess;
import lmf.formula.csp.node.ACspBaseTimeoutProcess;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspExternalChoiceProcess;
import lmf.formula.csp.node.ACspIfProcess;
import lmf.formula.csp.node.ACspInterleaveProcess;
import lmf.formula.csp.node.ACspLinkedEventList;
import lmf.formula.csp.node.ACspParenthesedValue;
import lmf.formula.csp.node.ACspPrefixProcess;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.ACspProductionsSet;
import lmf.formula.csp.node.ACspRenamingProcess;
import lmf.formula.csp.node.ACspSetValue;
import lmf.formula.csp.node.ACspSharingParallelProcess;
import lmf.formula.csp.node.ACspSubstitution;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PArguments;
import lmf.formula.csp.node.PChoiceProcess;
import lmf.formula.csp.node.PDefinition;
import lmf.formula.csp.node.PEvent;
import lmf.formula.csp.node.PEventList;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.PHelp;
import lmf.formula.csp.node.PProcess;
import lmf.formula.csp.node.Start;
import lmf.formula.csp.node.TArrow;
import lmf.formula.csp.node.TComma;
import lmf.formula.csp.node.TExternalChoice;
import lmf.formula.csp.node.TLPar;
import lmf.formula.csp.node.TLProds;
import lmf.formula.csp.node.TName;
import lmf.formula.csp.node.TRPar;
import lmf.formula.csp.node.TRProds;

public class RenamingVisitor extends ExtendedDepthFirstAdapter {
	/**
	 * Looks up the definition of the renamed process by name, searching from start.
	 */
	private ProcessFinder finder = new ProcessFinder();
	/**
	 * Root of the tree, kept by caseStart so later renamings can locate any definition.
	 */
	private Start start;
	/**
	 * Old channel name to the new channel names for the renaming being expanded; more than one
	 * entry means the prefix fans out into a choice.
	 */
	private Hashtable<String, List<String>> renamings;
	/**
	 * True only while a cloned definition body is being visited: prefixes are renamed then, and
	 * substitution nodes are ignored.
	 */
	private boolean expanding = false;
	/**
	 * Trimmed name of the enclosing definition; it becomes the name of the expanded clone and the
	 * target of copied directives.
	 */
	private String currentDefinition;
	private String processToBeRenamed;
	/**
	 * Arguments of the captured process call, or null if none were captured.
	 */
	private PArguments arguments;
	/**
	 * Set only while the operand of a renaming is visited, so that a process call there records
	 * its name.
	 */
	private boolean isGettingRenProcName;
	private ACspBaseCallExpr baseProcessToBeRenamed;
	private boolean unnamedRenaming;
	private DirectivesVisitor directives;
	private ChannelsVisitor channels;
	/**
	 * Branch index of the current definition, -1 when unknown; paired with processToBeRenamed to
	 * look up preprocessed substitutions.
	 */
	private int currentBranch;
	private ConstantsAndFunctionsVisitor constants;
	private ProcessesInfoVisitor procInfo;
	private BetterPreProcessing preProcessing;

	public RenamingVisitor(		DirectivesVisitor directives, ConstantsAndFunctionsVisitor constants,
						ProcessesInfoVisitor procInfo, ChannelsVisitor channels, ForcedInterleavingVisitor forcInterleaving
						, BetterPreProcessing preProcessing
						)
	{
		// The directives and channels tables are read and also updated by this visitor, so other
		// holders of these objects see the added entries.
		this.directives = directives;
		this.constants = constants;
		this.procInfo = procInfo;
		this.channels = channels;
		this.preProcessing = preProcessing;
 		currentDefinition="";
		isGettingRenProcName = false;
		baseProcessToBeRenamed = null;
		unnamedRenaming=false;
	}

	@Override
	public void caseStart(Start node) {
		// Kept before descending so caseACspRenamingProcess can search the full tree for renamed
		// definitions.
		this.start = node;
		node.getPSpecification().apply(this);
	}

	@Override
	public void caseACspProcessDefinition(ACspProcessDefinition node) {
		// Trimmed so it compares equal to names taken elsewhere with getText().trim() or
		// toString().trim().
		currentDefinition = node.getName().toString().trim();
		currentBranch = extractProcessBranch(currentDefinition);
 		node.getExpression().apply(this);
	}

	@Override
	public void caseACspProcessCallExpr(ACspProcessCallExpr node) {
		// Outside the capture phases, calls are ignored and their arguments are not visited.
		if(this.isGettingRenProcName||unnamedRenaming){
			processToBeRenamed = node.getName().toString().trim();
			this.arguments = node.getArguments();
		}
	}

	@Override
	public void caseACspIfProcess(ACspIfProcess node) {
		// Only the then and else branches are visited; the condition is not.
		if(unnamedRenaming)
			throw new UnsupportedConstructorException("Renaming with a unnamed process",this.currentDefinition);
		node.getThenProcess().apply(this);
		node.getElseProcess().apply(this);
	}

	@Override
	public void caseACspBaseCallExpr(ACspBaseCallExpr node) {
		// While capturing the renamed operand, reaching this wrapper means the operand is not a
		// bare process call, so the renaming is rejected.
		if(this.isGettingRenProcName)
			throw new UnsupportedConstructorException("Renaming with a unnamed process or nested renaming",
			this.currentDefinition);
		node.getValue().apply(this);
	}
	@Override
	public void caseACspRenamingProcess(ACspRenamingProcess node) {
		if(unnamedRenaming)
			throw new UnsupportedConstructorException("Nested Renaming",this.currentDefinition);
		// Phase one: the flag makes caseACspProcessCallExpr record the operand's name and
		// arguments.
		isGettingRenProcName = true;
		node.getProcess().apply(this);
		isGettingRenProcName = false;
		if(this.baseProcessToBeRenamed!=null){
			this.unnamedRenaming = true;
			this.baseProcessToBeRenamed.getValue().apply(this);
			this.unnamedRenaming = false;
		}
		// When preprocessing already holds a list for this process and branch, that list is used
		// as is, and the node's own substitutions are neither visited nor type-checked.
		if(preProcessing.getSubstitutions().isChangedSubst(this.processToBeRenamed, this.currentBranch))
			this.renamings = (Hashtable<String,List<String>>)preProcessing.getSubstitutions().getSubstitutionList(this.processToBeRenamed, this.currentBranch);
		else{
			// A fresh map is filled by caseACspSubstitution while the substitution list is
			// visited.
			this.renamings = new Hashtable<String, List<String>>(10,10);
			node.getSubstitutionList().apply(this);
		}
		PDefinition process = finder.findProcess(processToBeRenamed, this.start);
		this.expanding = true;
				// A clone is rewritten so the original definition stays intact for its own use and
				// for other renamings of the same process.
				ACspProcessDefinition cloneDefOfProcessToBeRenamed = (ACspProcessDefinition)process.clone();
				String currentDefinitionAux = this.currentDefinition;
				// With expanding set, caseACspPrefixProcess renames events in the clone using
				// renamings.
				cloneDefOfProcessToBeRenamed.getExpression().apply(this);
				this.currentDefinition = currentDefinitionAux;
				TName processTName = cloneDefOfProcessToBeRenamed.getName();
				String srcProcessName = processTName.getText().trim();
				// The clone takes the enclosing definition's name: inside Q = P[[a <- b]], a body
				// P = a -> P becomes b -> Q, so recursion stays in the renamed copy.
				String newProcessName = this.currentDefinition;
				RenameProcessRefactoring renameProcessRefactoring = new RenameProcessRefactoring(srcProcessName,newProcessName);
				cloneDefOfProcessToBeRenamed.apply(renameProcessRefactoring);
				PArguments arguments;
				if(this.arguments!=null)
					arguments = (PArguments) this.arguments.clone();
				else
					arguments = new ACspArguments();
				PProcess pProcess = embedInPProcess(cloneDefOfProcessToBeRenamed,arguments);
				// The renaming node is replaced by a base renaming wrapper around the
				// parenthesised clone body.
				node.replaceBy(new ACspBaseRenamingProcess(pProcess));
				this.expanding = false;
		// The enclosing definition inherits the renamed process's argument and channel direction
		// directives, keyed by the same names.
		if(this.directives.containsProcArguments(srcProcessName)){
			Hashtable<String,String> args = directives.getProcArguments(srcProcessName);
			for(String arg:args.keySet()){
				directives.putProcArguments(this.currentDefinition, arg, args.get(arg));
			}
		}
		if(this.directives.containsProcChannelInOut(srcProcessName)){
			Hashtable<String,String> chans = directives.getProcChannelInOut(srcProcessName);
			for(String chan:chans.keySet()){
				directives.putProcChannelInOut(this.currentDefinition, chan, chans.get(chan));
			}
		}
	}
	
	private PProcess embedInPProcess(ACspProcessDefinition cloneDefOfProcessToBeRenamed,
					PArguments arguments)
	{
		// The clone body is wrapped in parentheses and lifted through one single-child node per
		// grammar level, from call value up to process, so it fits where a PProcess is expected.
		PExpression expression = cloneDefOfProcessToBeRenamed.getExpression();
		return new ACspBaseProcess(
			new ACspBaseExpr(
				new ACspBaseLogicalExpr(
					new ACspBaseRelationalExpr(
						new ACspBaseMathExpr(
							new ACspBaseMath1Expr(
								new ACspBaseSequenceExpr(
									new ACspBaseNotExpr(
										new ACspBaseMinusExpr(
											new ACspBaseLengthExpr(
												new ACspBaseDotExpr(
													new ACspBaseCallExpr(
														new ACspParenthesedValue(
														new TLPar()
														,expression
														,new TRPar()
														)
													)
												)
											)
										)
									)
								)
							)
						)
					)
				)
			)
		);
	}
	/**
	 * Walks a subtree and rewrites, in place, every name token whose text exactly equals oldName;
	 * applied to the whole cloned definition, including its own name token.
	 */
	private final class RenameProcessRefactoring extends
				ExtendedDepthFirstAdapter {
			private String oldName;
			private String newName;
			
			public RenameProcessRefactoring(String oldName,String newName){
				this.oldName = oldName;
				this.newName = newName;
			}

			@Override
			public void caseTName(TName node) {
				if(node.getText().equals(oldName))
					node.setText(newName);
			}
		}

	@Override
	public void caseACspSubstitution(ACspSubstitution node) {
		// Substitutions are collected only outside expansion; inside a clone being rewritten they
		// are skipped.
		if(!this.expanding){
			PEvent oldE = node.getOldEvent();
			PEvent newE = node.getNewEvent();
			String oldName = ((ACspEvent)oldE).getChannelName().getText().trim();
			String newName = ((ACspEvent)newE).getChannelName().getText().trim();
			
			// The compatibility check runs only when both channels have a known type; unknown
			// types are caught further down.
			if(channels.containsChannelType(oldName) && channels.containsChannelType(newName)){
				// A projection or communication classification of the old channel is copied to the
				// new one when it lacks it.
				if(channels.isProjChannel(oldName) && (!channels.isProjChannel(newName)))
					channels.insertProjChannel(newName);
				if(channels.isCommChannel(oldName) && (!channels.isCommChannel(newName)))
					channels.insertCommChannel(newName);
				
				List oldEType = this.channels.getChannelType(oldName);
				List newEType = this.channels.getChannelType(newName);
				boolean eq = true;
				// Types match when both are null, or when they have equal size and equal trimmed
				// elements in order; for example [Int, Bool] against [Int] differs in size and
				// throws.
				if(oldEType==null || newEType==null){
					if(oldEType!=newEType)
						eq = false;
				}else{
					if(oldEType.size()==newEType.size()){
						for(int i =0; i<oldEType.size(); i++){
							String elemOld = oldEType.get(i).toString().trim();
							String elemNew = newEType.get(i).toString().trim();
							if(!elemOld.equals(elemNew))
								eq = false; 
						}
					}else{
						eq = false;
					}
				}
				if(!eq) 
					throw new RuntimeException("The "+oldE.toString().trim()+" and "+newE.toString().trim()+" renaming channels shouldn't have differents types"
					+ " in "+this.currentDefinition
					);
			}
			// Both events must be bare channel names, since the expansion renames whole channels.
			if(!((ACspEvent)oldE).getProjection().isEmpty())
				throw new UnsupportedSubstitutionException("projection",this.currentDefinition);
			if(!((ACspEvent)oldE).getComunication().isEmpty())
				throw new UnsupportedSubstitutionException("communication",this.currentDefinition);
			if(!((ACspEvent)newE).getProjection().isEmpty())
				throw new UnsupportedSubstitutionException("projection",this.currentDefinition);
			if(!((ACspEvent)newE).getComunication().isEmpty())
				throw new UnsupportedSubstitutionException("communication",this.currentDefinition);
			// Full event strings are looked up here; with projection and communication empty they
			// are expected to reduce to the channel name.
			if(! this.channels.containsChannelType(oldE.toString().trim()))
				throw new CouldNotInferTypeException(oldE.toString().trim(),this.currentDefinition);
			if(! this.channels.containsChannelType(newE.toString().trim()))
				throw new CouldNotInferTypeException(newE.toString().trim(),this.currentDefinition);
			// Lists accumulate per old channel: a <- b then a <- c yields a mapped to [b, c]. The
			// same pair listed twice is stored twice.
			List<String> newsE;
			if(renamings.containsKey(oldE.toString().trim()))
				newsE = renamings.get(oldE.toString().trim());
			else
				newsE = new Vector<String>();
			newsE.add(newE.toString().trim());
			renamings.put(oldE.toString().trim(), newsE);
			
			// The direction of the old channel in the renamed process is recorded for the new
			// channel under the key "new" plus the enclosing definition name.
			if(this.directives.containsProcChannelInOut(this.processToBeRenamed)){
				Hashtable channelInOut = this.directives.getProcChannelInOut(this.processToBeRenamed);
				if(channelInOut.containsKey(oldE.toString().trim())){
					String inOut = (String)channelInOut.get(oldE.toString().trim());
					this.directives.putProcChannelInOut("new"+this.currentDefinition, newE.toString().trim(), inOut);
				}
			}
		}
	}

	@Override
	public void caseACspExternalChoiceProcess(ACspExternalChoiceProcess node) {
		// The right alternative is visited first, so it is already rewritten before a fan-out in
		// the left one rebuilds this node around it.
		node.getRightProcess().apply(this);
		node.getLeftProcess().apply(this);
	}

	@Override
	public void caseACspPrefixProcess(ACspPrefixProcess node) {
		if (!this.expanding) {
			if(unnamedRenaming)
				throw new UnsupportedConstructorException("Renaming with a unnamed process",this.currentDefinition);
			// Outside expansion only the continuation is visited; the event is left as written.
			node.getProcess().apply(this);
		} else {
			// The continuation is rewritten before this prefix, because a fan-out clones it and
			// the clones must already carry renamed events.
			node.getProcess().apply(this);
			PEvent event = node.getEvent();
			TName tName = ((ACspEvent) event).getChannelName();
			// Channels absent from the map keep their name.
			if (this.renamings.containsKey(tName.getText().trim())) {
				List<String> newNames = this.renamings.get(tName.getText().trim());
				if(newNames.size()==1){
					String strNewName = newNames.get(0);
					// A direction is copied only if the enclosing definition has none yet for the
					// new channel and the renamed process has direction directives at all.
					if(!(	this.directives.containsProcChannelInOut(this.currentDefinition)
					&&this.directives.getProcChannelInOut(this.currentDefinition).containsKey(strNewName)
						)
						&&this.directives.containsProcChannelInOut(this.processToBeRenamed)
						)
					{
						String inOut = (String)directives.getProcChannelInOut(processToBeRenamed).get(tName.toString().trim());
						if(inOut!=null)
							this.directives.putProcChannelInOut(this.currentDefinition, strNewName, inOut);
					}
					// The replacement token keeps the old line and position so messages still
					// point at the source.
					TName newName = new TName(strNewName);
					newName.setLine(tName.getLine());
					newName.setPos(tName.getPos());
					tName.replaceBy(newName);
				}else{
					// Several new names: the nearest enclosing choice, or replicated construct, is
					// found so this prefix can be replaced by one alternative per name.
					Node ancestor = node.parent();
					while(!(ancestor instanceof ACspExternalChoiceProcess || ancestor instanceof ACspBaseChoiceProcess || ancestor instanceof ACspBaseReplicatedHelp)
						){
						ancestor = ancestor.parent();
					}
					if(ancestor instanceof ACspBaseReplicatedHelp)
							ancestor = (ACspBaseReplicatedProcess)((ACspBaseReplicatedHelp)ancestor).getReplicatedProcess();
					createExtChoice(ancestor,node,newNames);
				}
			}
		}
	}
	/**
	 * Builds the alternatives right-nested, each new one in front of the previous. When the target
	 * is an external choice, its right side seeds the chain. For a -> P renamed to [b, c] inside a
	 * -> P [] R, the result is c -> P [] (b -> P [] R). Under a base choice, the first name starts
	 * a base choice, giving c -> P [] b -> P.
	 */
	private void createExtChoice(Node node, ACspPrefixProcess pref, List<String> newChannelNames) {
		PChoiceProcess extChoiceProcess = null;
		if(node instanceof ACspExternalChoiceProcess)
			extChoiceProcess = (((ACspExternalChoiceProcess) node).getRightProcess());
		String name;
		for (ListIterator<String> nameIter = newChannelNames.listIterator();nameIter.hasNext();) {
			name = nameIter.next();
			// Event and continuation are cloned per name, so the alternatives share no nodes.
			PEvent event = (PEvent) pref.getEvent().clone();
			((ACspEvent)event).getChannelName().setText(name);
			ACspPrefixProcess leftNode = new ACspPrefixProcess(event , new TArrow() , (PHelp) pref.getProcess().clone());
			ACspBaseReplicatedProcess leftReplicatedProcess = new ACspBaseReplicatedProcess(leftNode);
			ACspBaseSequentialProcess leftSequentialProcess = new ACspBaseSequentialProcess(leftReplicatedProcess);
			ACspBaseInterruptProcess leftInterruptProcess = new ACspBaseInterruptProcess(leftSequentialProcess);
			ACspBaseTimeoutProcess leftProcess = new ACspBaseTimeoutProcess(leftInterruptProcess);
			if(extChoiceProcess==null)
				extChoiceProcess = new ACspBaseChoiceProcess(leftProcess);
			else
				extChoiceProcess = new ACspExternalChoiceProcess(leftProcess,new TExternalChoice(), extChoiceProcess);
		}
		if ((node instanceof ACspExternalChoiceProcess) ||(node instanceof ACspBaseChoiceProcess) )
			node.replaceBy(extChoiceProcess);
		else
			if(node instanceof ACspBaseReplicatedProcess){
				// Under a replicated construct, the choice is parenthesised and lifted through
				// every wrapper level back to a replicated process.
				node.replaceBy(new ACspBaseReplicatedProcess(new ACspBasePrefixProcess(new ACspBaseGuardedProcess(new ACspBaseHidingProcess(new ACspBaseRenamingProcess(new ACspBaseProcess(new ACspBaseExpr(new ACspBaseLogicalExpr(new ACspBaseRelationalExpr(new ACspBaseMathExpr(new ACspBaseMath1Expr(new ACspBaseSequenceExpr(new ACspBaseNotExpr(new ACspBaseMinusExpr(new ACspBaseLengthExpr(new ACspBaseDotExpr(new ACspBaseCallExpr(new ACspParenthesedValue(new TLPar(),new ACspBaseExpression(new ACspBaseInterleaveProcess(new ACspBaseParallelProcess(extChoiceProcess))),new TRPar())))))))))))))))))));
		}
	
	}
	// 0 for the main process, the number after the last "_RN_" otherwise, -1 if there is none
	private Integer extractProcessBranch(String pname) {
		// The check uses currentDefinition, which caseACspProcessDefinition has just set to the
		// same name as pname.
		if(HandelC.getInstance().MAINP.equals(this.currentDefinition))
			return 0;
		int lastIndex = pname.lastIndexOf("_RN_");
		if (lastIndex < 0)
			return lastIndex;
		// "P_RN_3" gives lastIndex 1, so parsing starts at index 5 and returns 3. A suffix that is
		// not an integer makes Integer.parseInt throw NumberFormatException.
		int index = lastIndex + 4;
		return Integer.parseInt(pname.substring(index));
	}  
	
	@Override
	public void caseACspSharingParallelProcess(ACspSharingParallelProcess node) {
		this.analyseConcurrency(node);
	}
	@Override
	public void caseACspAlphabetisedParallelProcess(
			ACspAlphabetisedParallelProcess node) {
		this.analyseConcurrency(node);
	}

	@Override
	public void caseACspInterleaveProcess(ACspInterleaveProcess node) {
		this.analyseConcurrency(node);
	}
	/**
	 * Handles the sharing, alphabetised and interleaving forms alike by visiting both operands;
	 * the synchronisation expression is not visited.
	 */
	private void analyseConcurrency(Node node) {
		Node left = null,right = null;
		if(node instanceof ACspSharingParallelProcess){
			left = ((ACspSharingParallelProcess)node).getLeftProcess();
			right = ((ACspSharingParallelProcess)node).getRightProcess();
		}
		else if(node instanceof ACspAlphabetisedParallelProcess){
			left = ((ACspAlphabetisedParallelProcess)node).getLeftProcess();
			right = ((ACspAlphabetisedParallelProcess)node).getRightProcess();
		}else if(node instanceof ACspInterleaveProcess){
			left = ((ACspInterleaveProcess)node).getLeftProcess();
			right = ((ACspInterleaveProcess)node).getRightProcess();
		}
		left.apply(this);
		// Operands take successive branch numbers. With currentBranch 2 and a left operand that
		// BranchUtil counts as 3 branches, renamings in the right operand are looked up under
		// branch 5.
		if(this.currentBranch>=0) // the definition has a known branch
			this.currentBranch+=BranchUtil.getBranchesInProcess(procInfo, left);
		right.apply(this);
	}
	public void renameSyncSet(ACspSharingParallelProcess node)
	{
		// The sync set becomes a set of names. Each operand's visible channels are collected with
		// a reset before and after, so the runs don't mix.
		PExpression syncExp = node.getExpression();
		AlphabetsVisitor alphabets = new AlphabetsVisitor(procInfo,directives,constants);
		alphabets.setCurrentAnalysedProcess("");
		// This local set shadows the ChannelsVisitor field of the same name.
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
		// Leaves in rightChannels only the channels visible on both sides.
		rightChannels.retainAll(leftChannels);
		Map<String,List<String>> syncVariants = new Hashtable<String,List<String>>();
		for(String c:rightChannels){
			// The base name is the text before "_BR_", or before "_SYNC_" when "_BR_" is absent or
			// at the start.
			int pos = c.indexOf("_BR_");
			if(pos<=0)
				pos = c.indexOf("_SYNC_");
			if(pos>=0){
				String chan = c.substring(0,pos);
				// Variants are grouped only when their base channel is in the sync set. For a sync
				// set {a} and common channels a_BR_1 and a_BR_2, a maps to [a_BR_1, a_BR_2].
				if(channels.contains(chan))
					if(syncVariants.containsKey(chan)){
						List<String> list = syncVariants.get(chan);
						list.add(c);
						syncVariants.put(chan, list);
					}else{
						List<String> list = new Vector<String>();
						list.add(c);
						syncVariants.put(chan, list);
					}
			}
		}
		// Each grouped base channel is replaced by its variants and the expression rebuilt; with
		// no variants the expression is left untouched.
		if(!syncVariants.isEmpty()){
			channels.removeAll(syncVariants.keySet());
			for(String chan:syncVariants.keySet())
				channels.addAll(syncVariants.get(chan));
			node.setExpression(createACspBaseExpression(createPEventList(channels)));
		}
	}
	public void renameSyncSet(ACspAlphabetisedParallelProcess node)
	{
	}

	private ACspEvent createACspEvent(String name) {
		// The event has only a channel name, with empty projection and communication.
		return new ACspEvent(new TName (name), new Vector(), new Vector());
	}
	private ACspBaseEventList createACspBaseEventList(String name) {
		return new ACspBaseEventList(createACspEvent(name));
	}
	private PEventList createPEventList(Set<String> names)
	{
		// An empty set yields an empty event list.
		PEventList evList = new ACspBaseEventList();
		if(!names.isEmpty())
		{
			Iterator<String> it = names.iterator();
			evList = createACspBaseEventList(it.next());
			while(it.hasNext()){
				// Each later name is linked in front, so the list runs in reverse iteration order:
				// x, y, z becomes z, y, x.
				evList = new ACspLinkedEventList(createACspEvent(it.next()), new TComma(), evList);
			}
		}
		return evList;
	}
	private ACspBaseExpression createACspBaseExpression(PEventList evList)
	{
		// The event list is braced as a set value and lifted through every single-child level up
		// to an expression, as setExpression needs.
		return new ACspBaseExpression(
				new ACspBaseInterleaveProcess(
					new ACspBaseParallelProcess(
						new ACspBaseChoiceProcess(
							new ACspBaseTimeoutProcess(
								new ACspBaseInterruptProcess(
									new ACspBaseSequentialProcess(
										new ACspBaseReplicatedProcess(
											new ACspBasePrefixProcess(
												new ACspBaseGuardedProcess(
													new ACspBaseHidingProcess(
														new ACspBaseRenamingProcess(
															new ACspBaseProcess(
																new ACspBaseExpr(
																	new ACspBaseLogicalExpr(
																		new ACspBaseRelationalExpr(
																			new ACspBaseMathExpr(
																				new ACspBaseMath1Expr(
																					new ACspBaseSequenceExpr(
																						new ACspBaseNotExpr(
																							new ACspBaseMinusExpr(
																								new ACspBaseLengthExpr(
																									new ACspBaseDotExpr(
																										new ACspBaseCallExpr(
																											new ACspSetValue(
																												new ACspProductionsSet(
																													new TLProds(),evList, new TRProds()))))))))))))))))))))))))));
	}
}
