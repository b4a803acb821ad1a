/*
 * Computes channel renamings that force interleaving on shared channels and emits the CSP text for
 * them. Traversal starts at the main process definition and follows each process call or renaming
 * into the callee's definition, keeping a stack of visited node hashes and a set of process names
 * on the current path. Calls whose channels need suffixes are recorded in processesRenaming. Calls
 * with no suffix of their own whose callees do get one go to affectedProcessesRenaming. Renamings
 * reached through renaming processes are written back into the SubstitutionVisitor. The Start
 * visit emits redefinitions for the affected processes, and getCspCode, run after it, appends
 * renaming definitions and channel declarations to that text.
 */
package evrivo.visitors;

import evrivo.messages.HandelC;
import evrivo.util.CspUtil;
import evrivo.util.ForcedInterleavingOnChannel;
import evrivo.util.SetUtil;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.ACspRenamingProcess;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.Start;

/**
 * Walks the specification from the main process and renames channels that need forced
 * interleaving. On a branch with no real synchronisation on a channel, the channel gets the suffix
 * "_BR_<branch>". On a synchronising branch it gets one "_SYNC_<members>" name (the set's branches
 * in ascending order joined by "_") for each sync set that holds the branch. Renamings are keyed
 * by node hash plus call-path hash.
 */
public class ForcedInterleavingVisitor extends ExtendedDepthFirstAdapter {

	private ChannelsVisitor channelsVisitor;
	private ProcessesInfoVisitor procsInfoVisitor;
	private ParallelismAnalyserVisitor parallelismVisitor;
	private DirectivesVisitor directives;
	private SubstitutionVisitor substVisitor;
	/**
	 * Keyed by call-node hash plus call-path hash; maps each original channel of the called
	 * process to the suffixed names it is renamed to, in the order they were added.
	 */
	private Map<Integer, Map<String, List<String>>> processesRenaming; 
	/**
	 * Keys of calls that got no renaming of their own but reached a renamed call below them;
	 * caseStart writes a full copy of each such process under its _RN_ name.
	 */
	private List<Integer> affectedProcessesRenaming;
	/**
	 * Name of the process whose body is being walked; a call to this same name is not followed.
	 */
	private String currentAnalysedProcess;
	/**
	 * Process name for every followed call or renaming key, used when the CSP text is generated.
	 */
	private Map<Integer, String> processesName;
	/**
	 * Generated CSP text; caseStart resets it and getCspCode appends to it, so the traversal has
	 * to come first.
	 */
	private String cspCode;
	/**
	 * Hashes of the nodes on the current call path, starting with the main definition; its list
	 * hash, added to a node's hash, tells apart the same call reached along different paths.
	 */
	private Stack<Integer> ctx;
	/**
	 * Names of processes currently being expanded, so a process is not entered again inside
	 * itself.
	 */
	private Set<String> callChain;
	/**
	 * Per renaming-process key, maps each substituted channel name back to the channel it
	 * replaces.
	 */
	private Map<Integer, Map<String, String>> realSubstitution;
	/**
	 * Set when a call's channels were renamed; saved and cleared around each callee body, so on
	 * return it tells whether anything below was renamed.
	 */
	private boolean forcedRenaming;

	public ForcedInterleavingVisitor(DirectivesVisitor directives, ChannelsVisitor channelsVisitor, ProcessesInfoVisitor procsInfoVisitor, ParallelismAnalyserVisitor parallelismVisitor, SubstitutionVisitor substVisitor) {
		this.directives = directives;
		this.channelsVisitor = channelsVisitor;
		this.procsInfoVisitor = procsInfoVisitor;
		this.parallelismVisitor = parallelismVisitor;
		this.substVisitor = substVisitor;
		initialise();
	}
	
	private void initialise() {
		this.setProcessesRenaming(new Hashtable<Integer, Map<String, List<String>>>());
		this.setAffectedProcessesRenaming(new Vector<Integer>());
		this.setCurrentAnalysedProcess("");
		this.setProcessesName(new Hashtable<Integer, String>());
		ctx = new Stack<Integer>();
		callChain = new HashSet<String>();
		realSubstitution = new Hashtable<Integer,Map<String,String>>();
		forcedRenaming = false;
	}

	/**
	 * Walks the whole specification first, since that fills affectedProcessesRenaming. Each
	 * affected process is then written as a new definition named <process>_RN_<branch> with its
	 * original arguments and body, preceded by --!! channel and --!! arg directives from the
	 * directives visitor; a channel marked as read gives "in" and any other value "out", so
	 * process P on branch 2 reading c gives "--!! channel c in within P_RN_2".
	 */
	public void caseStart(Start node) {
		node.getPSpecification().apply(this);
		cspCode = "";
		List<String> affect = new Vector<String>();
		for (int nodeId : affectedProcessesRenaming) {
			int pBranch = parallelismVisitor.getCtxNodeBranchId(nodeId);
			String pName = processesName.get(nodeId);
			if (directives.containsProcChannelInOut(pName)) {
				Map<String,String> chansInOut = directives.getProcChannelInOut(pName);
				for (String chan : chansInOut.keySet()) { 
					cspCode += "--!! channel " + chan + (chansInOut.get(chan).equals(HandelC.A_READ)?" in":" out") + " within " + pName+"_RN_" + pBranch + " \n";	
				}
			} 
			if (directives.containsProcArguments(pName)) {
				Map<String,String> args = directives.getProcArguments(pName);
				for (String arg : args.keySet()) { 
					cspCode += "--!! arg " + arg + " " + args.get(arg) + " within " + pName+"_RN_" + pBranch + " \n";	
				}
			}
			cspCode += pName+"_RN_" + pBranch;
			if (procsInfoVisitor.containsProcArguments(pName)) cspCode += " " + procsInfoVisitor.getProcArguments(pName).toString().trim(); 
			cspCode += " = " + procsInfoVisitor.getProcDefinition(pName).toString() + " \n\n";
			affect.add(pName);
		}
	}

	/**
	 * Handles a process under a renaming operator. The called name is found by walking the node
	 * with a throw-away adapter that keeps the last call name it meets, and the inner call is not
	 * visited by caseACspProcessCallExpr. Rather than recording a renaming of its own, it writes
	 * the new suffixes into the SubstitutionVisitor list for this process and branch.
	 */
	public void caseACspRenamingProcess (ACspRenamingProcess node) {
		int ctxId = ctx.hashCode();
		int nodeId = node.hashCode();
		String pname = new ExtendedDepthFirstAdapter () {
			private String name;

			@Override
			public void caseACspProcessCallExpr (ACspProcessCallExpr node) {
				name = node.getName().getText().trim();
			}
			
			public String getProcessName (ACspRenamingProcess node) {
				node.apply(this);
				return name;
			}
			
		}.getProcessName(node);
		int pbranch = parallelismVisitor.getCtxNodeBranchId(node, ctx.hashCode());
		// Maps each channel of the process to the names it is already substituted by on this
		// branch.
		Map<String, List<String>> substitutions = substVisitor.getSubstitutionList(pname, pbranch);
		// SKIP and STOP have no body. A process already being expanded on this call chain is not
		// entered again, which ends direct and mutual recursion.
		if (!pname.equals(CspUtil.getSkip()) && !pname.equals(CspUtil.getStop()) && !getCurrentAnalysedProcess().equals(pname) && !callChain.contains(pname)) { 
			processesName.put(nodeId+ctxId, pname);
			ForcedInterleavingOnChannel forcedInterleavingLUT = parallelismVisitor.getForcedInterleavingLUT();
			Hashtable<String, Set<Set<Integer>>> realSyncLUT = parallelismVisitor.getRealSyncLUT();
			if (channelsVisitor.getProcessChannels().containsKey(pname)) {
				List<String> pchannels = channelsVisitor.getProcessChannels().get(pname);
				List<String> pchannelSubs = new Vector<String>();
				for (String chan: pchannels) {
					// A channel that already has substitutes is replaced by them, and each
					// substitute is remembered as coming from that channel, so the suffix checks
					// below run on the substitute names.
					if (substitutions.containsKey(chan)) {
						pchannelSubs.addAll(substitutions.get(chan));
						Map<String,String> realSubst;
						if (realSubstitution.containsKey(nodeId+ctxId)) realSubst = realSubstitution.get(nodeId+ctxId);
						else realSubst = new Hashtable<String,String>();
						for (String string : substitutions.get(chan)) realSubst.put(string, chan);
						realSubstitution.put(nodeId+ctxId, realSubst);
					} else pchannelSubs.add(chan);
				}
				for (String cname: pchannelSubs) {
					String cnameKey = HandelC.getInstance().getChannelName(cname);
					// A forced-interleaving channel on a branch outside every real sync set gets
					// the branch suffix; on a sync branch it gets one suffix per sync set holding
					// the branch, so branch 2 in sets {1,2} and {2,3} gets two names. Channels not
					// in the forced-interleaving table are left as they are.
					if (forcedInterleavingLUT.containsKey(cnameKey) && !isSyncBranch(cnameKey,pbranch)) {
						changeSubstitutionList(pname, pbranch, cname, "_BR_"+pbranch);
					} else if (forcedInterleavingLUT.containsKey(cnameKey)) {
						List<String> list = new Vector<String>();
						Set<Set<Integer>> syncs = realSyncLUT.get(cnameKey);
						for (Set<Integer> sync: syncs) {
							if (sync.contains(pbranch)) {
								list.add("_SYNC_"+SetUtil.branchesName(sync));
							}
						}
						changeSubstitutionList(pname, pbranch, cname, list);
					}
				}
			}
			// Parent name, flag and path are saved before entering the callee's body and restored
			// after, so sibling calls see the same state as before.
			String parent = getCurrentAnalysedProcess();
			setCurrentAnalysedProcess(pname);
			boolean forcedRenamingAux = forcedRenaming;
			forcedRenaming = false;
			ctx.push(nodeId);
			callChain.add(pname);
			PExpression proc = procsInfoVisitor.getProcDefinition(pname);
			proc.apply(this);
			callChain.remove(pname);
			ctx.pop();
			// Reports a renaming upward when anything below was renamed or the substitution list
			// for this process and branch was changed.
			forcedRenaming = forcedRenamingAux || forcedRenaming || substVisitor.isChangedSubst(pname, pbranch);
			setCurrentAnalysedProcess(parent);
		}
	}
	
	/**
	 * Only the main process definition starts a walk, with a fresh path stack holding its own
	 * node; other definitions are reached only through calls.
	 */
	public void caseACspProcessDefinition(ACspProcessDefinition node) { 
		String pname = node.getName().getText().trim();
		setCurrentAnalysedProcess(pname);
		if (isMain(pname)) {
			ctx = new Stack<Integer>();
			ctx.push(node.hashCode());
			PExpression expression = node.getExpression();
			expression.apply(this);
		}
	}

	/**
	 * Handles a plain process call: works out the suffixes for its channels, stores them under the
	 * call's key, then walks the callee's body with the call pushed on the path.
	 */
	public void caseACspProcessCallExpr(ACspProcessCallExpr node) { 
		int ctxId = ctx.hashCode();
		int nodeId = node.hashCode();
		String pname = node.getName().getText().trim();
		int pbranch = parallelismVisitor.getCtxNodeBranchId(node, ctx.hashCode());
		if (!pname.equals(CspUtil.getSkip()) && !pname.equals(CspUtil.getStop()) && !getCurrentAnalysedProcess().equals(pname) && !callChain.contains(pname)) { 
			processesName.put(nodeId+ctxId, pname);
			ForcedInterleavingOnChannel forcedInterleavingLUT = parallelismVisitor.getForcedInterleavingLUT();
			Hashtable<String, Set<Set<Integer>>> realSyncLUT = parallelismVisitor.getRealSyncLUT();
			if (channelsVisitor.getProcessChannels().containsKey(pname)) {
				List<String> pchannels = channelsVisitor.getProcessChannels().get(pname);
				for (String cname: pchannels) {
					String cnameKey = HandelC.getInstance().getChannelName(cname);
					// Same rule as for renaming processes, e.g. channel c on branch 3 whose only
					// sync set is {1,2} becomes c_BR_3; here the name goes into processesRenaming
					// instead of the substitution list.
					if (forcedInterleavingLUT.containsKey(cnameKey) && !isSyncBranch(cnameKey,pbranch)) {
						insertSubstChannel(nodeId+ctxId, cname, "_BR_"+pbranch);
						forcedRenaming = true;
					} else if (forcedInterleavingLUT.containsKey(cnameKey)) {
						Set<Set<Integer>> syncs = realSyncLUT.get(cnameKey);
						for (Set<Integer> sync: syncs) {
							if (sync.contains(pbranch)) {
								insertSubstChannel(nodeId+ctxId, cname, "_SYNC_"+SetUtil.branchesName(sync));
								forcedRenaming = true;
							}
						}
					}
				}
			}
			String parent = getCurrentAnalysedProcess();
			setCurrentAnalysedProcess(pname);
			boolean forcedRenamingAux = forcedRenaming;
			forcedRenaming = false;
			ctx.push(nodeId);
			callChain.add(pname);
			PExpression proc = procsInfoVisitor.getProcDefinition(pname);
			proc.apply(this);
			callChain.remove(pname);
			ctx.pop();
			// Holds only if something in the callee's body was renamed; a call with its own
			// renaming entry is already emitted as a renaming definition, so only calls without
			// one are added, and each only once.
			if (forcedRenaming && !processesRenaming.containsKey(nodeId+ctxId) && !affectedProcessesRenaming.contains(nodeId+ctxId)) {
				affectedProcessesRenaming.add(nodeId+ctxId);
			}
			// The parent sees a renaming if this call or anything under it had one.
			forcedRenaming = forcedRenamingAux || forcedRenaming;
			setCurrentAnalysedProcess(parent);
		}
	}

	/**
	 * True when the branch is in at least one real sync set of the channel; a channel absent from
	 * the table gives false. For sets {1,2} and {3,4}, branch 3 gives true and branch 5 false.
	 */
	private boolean isSyncBranch(String channel, int branch) {
		boolean result = false;
		Hashtable<String, Set<Set<Integer>>> realSyncLUT = parallelismVisitor.getRealSyncLUT();
		if (realSyncLUT.containsKey(channel)) {
			Set<Set<Integer>> syncs = realSyncLUT.get(channel);
			for (Set<Integer> sync: syncs) result = result || sync.contains(branch);
		} 
		return result;
	}

	private void changeSubstitutionList(String pname, int pbranch, String cname, String suffix) {
		substVisitor.changeSubstitutions(pname, pbranch, cname, suffix);
	}
	
	private void changeSubstitutionList(String pname, int pbranch, String cname, List<String> list) {
		substVisitor.changeSubstitutions(pname, pbranch, cname, list);
	}
	
	/**
	 * Also registers the new name as a communication or projection channel when the original is
	 * one, then appends cname+suffix to the list for this key and channel, creating the map or
	 * list on first use.
	 */
	private void insertSubstChannel(int nodeId, String cname, String suffix) {
		updateChannels(cname, suffix);
		if (processesRenaming.containsKey(nodeId)) {
	    	Map<String, List<String>> cRenames = processesRenaming.get(nodeId);
	    	if (cRenames.containsKey(cname)) {
	    		List<String> cList = cRenames.get(cname);
	    		cList.add(cname+suffix);
	    		cRenames.put(cname, cList);
	    	} else {
	    		List<String> cList = new Vector<String>();
	    		cList.add(cname+suffix);
	    		cRenames.put(cname, cList);
	    	}
	    	processesRenaming.put(nodeId, cRenames);
		} else {
    		List<String> cList = new Vector<String>();
    		cList.add(cname+suffix);
    		Map<String, List<String>> cRenames = new Hashtable<String, List<String>>();
    		cRenames.put(cname, cList);
	    	processesRenaming.put(nodeId, cRenames);
		}
 	}

	private void updateChannels(String cname, String suffix) {
		if (channelsVisitor.isCommChannel(cname)) channelsVisitor.insertCommChannel(cname+suffix);
		if (channelsVisitor.isProjChannel(cname)) channelsVisitor.insertProjChannel(cname+suffix);
	}

	/**
	 * Adds one definition per renamed call, <process>_RN_<branch> = <process> [[orig <- new ,
	 * ...]], with a --!! channel directive per new name plus --!! arg directives. Channel
	 * declarations are deduplicated, skipped when the SubstitutionVisitor declares the name, and
	 * placed before this text, with the changed-substitution declarations first of all.
	 */
	public String getCspCode() {
		String substDeclaration = substVisitor.getChangedSubstDecl();
		List<String> cspDeclarations = new Vector<String>();
		for (int nodeId: processesRenaming.keySet()) {
			int branch = parallelismVisitor.getCtxNodeBranchId(nodeId);
			String pname = processesName.get(nodeId);
			String pnameRN = pname+"_RN_"+branch;
			String cspDirectives = "";
			String cspSubstitution = "";
			Map<String, List<String>> substitution = processesRenaming.get(nodeId);
			for (String originalChannel: substitution.keySet()) {
				String action = " ";
				String realOriginalChannel;
				// Where a recorded substitute maps back to an original channel, that original is
				// used for the direction lookup and on the left of the renaming.
				if (realSubstitution.containsKey(nodeId) && 
					realSubstitution.get(nodeId).containsKey(originalChannel)) realOriginalChannel = realSubstitution.get(nodeId).get(originalChannel);
				else realOriginalChannel = originalChannel;
				if (directives.containsProcChannelInOut(pname)) {
					Hashtable<String, String> actions = directives.getProcChannelInOut(pname);
					if (actions.containsKey(realOriginalChannel)) action += actions.get(realOriginalChannel).equals(HandelC.A_READ)?"in":"out";
				}
				// Types are joined as " : T1 . T2": the first type follows " : " directly and
				// later ones get " . ", so [Int, Bool] gives " : Int . Bool". No entry or an empty
				// list gives no type part.
				String channelType="";
				if (channelsVisitor.containsChannelType(originalChannel)) {
					List types = channelsVisitor.getChannelType(originalChannel);
					channelType += types.isEmpty()?"":" : "; 	
					for(Object type: types) {
						channelType += channelType.equals(" : ")?"":" . ";
						channelType += type.toString();
					}						
				}
				List<String> chanList = substitution.get(originalChannel);
				for (String replacedChannel: chanList) {
					String cspDeclaration = "channel " + replacedChannel + channelType + " \n";
					if (!cspDeclarations.contains(cspDeclaration) && !substVisitor.isDeclaredChannel(replacedChannel)) cspDeclarations.add(cspDeclaration);	
					cspDirectives += "--!! channel " + replacedChannel + action + " within " + pnameRN + " \n";			
					if (!cspSubstitution.equals("")) cspSubstitution += " , ";
					cspSubstitution += realOriginalChannel + " <- " + replacedChannel;
				}
			}
			String arguments = "";
			if (procsInfoVisitor.containsProcArguments(pname)) {
				arguments = procsInfoVisitor.getProcArguments(pname).toString().trim();
			}			
			if (directives.containsProcArguments(pname)) {
				Hashtable<String, String> args = directives.getProcArguments(pname);
				for (String arg : args.keySet()) {
					cspDirectives += "--!! arg " + arg + " " + directives.getProcArguments(pname).get(arg) + " within " + pname+"_RN_" + branch + " \n";	
				}
			}			
			cspCode += cspDirectives;
			cspCode += pnameRN + arguments + " = " + pname + arguments + " [[" + cspSubstitution + "]] \n\n";  
		}
		// Each declaration is put in front, so they end up in reverse order of collection.
		for (String decl: cspDeclarations) cspCode = decl+""+cspCode; 
		return substDeclaration+""+cspCode;
	}
	
	/**
	 * True when the name belongs to any affected or renamed call key.
	 */
	public boolean isProcessToBeRenamed(String name) {
		for (int affectedId: getAffectedProcessesRenaming()) if (name.equals(processesName.get(affectedId))) return true;
		for (int renamedId: processesRenaming.keySet()) if (name.equals(processesName.get(renamedId))) return true;
		return (false);
	}

	private boolean isMain(String pname) {
		return (HandelC.MAINP.equals(pname));
	}

	public Map<Integer, Map<String, List<String>>> getProcessesRenaming() {
		return processesRenaming;
	}

	public void setProcessesRenaming(
			Map<Integer, Map<String, List<String>>> processesRenaming) {
		this.processesRenaming = processesRenaming;
	}

	public List<Integer> getAffectedProcessesRenaming() {
		return affectedProcessesRenaming;
	}

	public void setAffectedProcessesRenaming(List<Integer> affectedProcessesRenaming) {
		this.affectedProcessesRenaming = affectedProcessesRenaming;
	}

	public String getCurrentAnalysedProcess() {
		return currentAnalysedProcess;
	}

	public void setCurrentAnalysedProcess(String currentAnalysedProcess) {
		this.currentAnalysedProcess = currentAnalysedProcess;
	}

	public Map<Integer, String> getProcessesName() {
		return processesName;
	}

	public void setProcessesName(Map<Integer, String> processesName) {
		this.processesName = processesName;
	}

	public ChannelsVisitor getChannelsVisitor() {
		return channelsVisitor;
	}
	
}
