/*
 * Generates CSP text that renames, branch by branch, the channels on which the parallelism
 * analyser found forced interleaving, using the channel, process and directive visitors handed to
 * the constructor. A renaming pass (preRenaming or defineRenaming) first finds each process that
 * uses such a channel. For every branch of that process it then builds new channel declarations
 * and a renamed copy of the process. The text goes into cspCode and the name mappings into
 * renamingProcesses and renamedChannels. Those maps are null until a pass runs, so
 * isProcessToBeRenamed and getRenamedChannels must be called afterwards. preRenaming also writes
 * directive lines and copies in/out directions onto the new names.
 */
package evrivo.util;

import static evrivo.messages.HandelC.A_READ;
import static evrivo.messages.HandelC.CHAN_DECL;
import static evrivo.messages.HandelC.UNDERSCORE;

import evrivo.visitors.ChannelsVisitor;
import evrivo.visitors.ConstantsAndFunctionsVisitor;
import evrivo.visitors.DatatypesVisitor;
import evrivo.visitors.DirectivesVisitor;
import evrivo.visitors.ParallelismAnalyserVisitor;
import evrivo.visitors.ProcessesInfoVisitor;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import lmf.formula.csp.lexer.LexerException;
import lmf.formula.csp.parser.ParserException;

public class ForcedInterleaveInsertion {
	
	/**
	 * Maps a process name to its channels whose prefixed key appears in the forced-interleaving
	 * table; rebuilt from scratch by each renaming pass.
	 */
	private Hashtable<String, List<String>> renamingProcesses;
	/**
	 * Maps an original channel name to every new name declared for it, each name listed at most
	 * once, for example c to [c_1, c_2].
	 */
	private Hashtable<String, List<String>> renamedChannels;
	private DirectivesVisitor directives;
	private DatatypesVisitor types;
	private ConstantsAndFunctionsVisitor constants;
	private ChannelsVisitor channels;
	private ProcessesInfoVisitor procInfo;
	private ParallelismAnalyserVisitor parallelismAnalyser;
	private File file;
	/**
	 * Text built by the latest renaming pass: all channel declarations followed by all renamed
	 * process definitions; empty until a pass runs.
	 */
	private String cspCode;
	
	/**
	 * A channel that was never renamed yields a new empty list instead of null, so callers can
	 * iterate without a check; for a renamed channel the stored list itself is returned.
	 */
	public List<String> getRenamedChannels(String channelName) {
		List<String> renamed;
		if (this.renamedChannels.containsKey(channelName)) {
			renamed = this.renamedChannels.get(channelName);
		} else {
			renamed = new Vector<String>();
		}
		return renamed;
	}
	
	public DirectivesVisitor getDirectives() {
		return directives;
	}

	public ChannelsVisitor getChannels() {
		return channels;
	}

	public ParallelismAnalyserVisitor getParallelismAnalyser() {
		return parallelismAnalyser;
	}

	public ProcessesInfoVisitor getProcInfo() {
		return procInfo;
	}
	
	/**
	 * Only stores the visitors; no table is built here, so a renaming pass must run before the
	 * maps are read.
	 */
	public ForcedInterleaveInsertion(DirectivesVisitor directives, ChannelsVisitor channels, ProcessesInfoVisitor procInfo, 
			ParallelismAnalyserVisitor parallelismAnalyser) throws IOException, 
															ParserException, 
															LexerException {
		this.directives = directives;
		this.channels = channels;
		this.procInfo = procInfo;
		this.parallelismAnalyser = parallelismAnalyser;
		this.cspCode = "";
	}

	/**
	 * Requires a prior preRenaming or defineRenaming call, the only places renamingProcesses is
	 * assigned.
	 */
	public boolean isProcessToBeRenamed(String name) {
		return this.renamingProcesses.keySet().contains(name);
	}
	
	/**
	 * Full renaming pass that does what defineRenaming does and also emits --!! directive lines
	 * above each renamed process and registers channel directions for the new names in the
	 * directives visitor. Calling it again discards the previous maps and code.
	 */
	public void preRenaming() {
		Hashtable<String, Set<Set<Integer>>> realSyncLUT = parallelismAnalyser.getRealSyncLUT();
		ForcedInterleavingOnChannel forcedInterleavingLUT = parallelismAnalyser.getForcedInterleavingLUT();
		// Keys in both lookup tables carry the CHAN_DECL and UNDERSCORE prefix, so channel names
		// are prefixed before every lookup below.
		Set<String> renamingChannels = forcedInterleavingLUT.keySet();
		this.renamingProcesses = new Hashtable<String,List<String>> ();
		
		Set<String> processes = channels.getProcessChannels().keySet();
		for (String process: processes) {
			List<String> channelsOfProcess = channels.getProcessChannels().get(process);
			ListIterator<String> channelsIter = channelsOfProcess.listIterator();
			while (channelsIter.hasNext()) {
				String next = channelsIter.next();
				// Only channels listed in the forced-interleaving table are collected; a process
				// with none of them is left out of the map entirely.
				if (renamingChannels.contains(CHAN_DECL+UNDERSCORE+next)) {
					List<String> chanList;
					if (!this.renamingProcesses.containsKey(process))
						chanList = new Vector<String>();
					else
						chanList = this.renamingProcesses.get(process);
					chanList.add(next);
					this.renamingProcesses.put(process, chanList);
				}
			}
		}

		// Diagnostic print of the selected processes and their channels to standard output.
		System.out.println("\nRenamingProcess "+this.renamingProcesses);
		String rnProcess = "";
		String channelDeclaration = "";
		this.renamedChannels = new Hashtable<String,List<String>>();
		
		// Hashtable key order is unspecified, so the order of processes in the generated text does
		// not follow declaration order.
		for (String process: this.renamingProcesses.keySet()) {
			// A process for which the analyser returns no branch list gets no renamed copy and
			// adds no declarations.
			List<Integer> branches = this.parallelismAnalyser.getBranchesOfProcess(process);
			if (branches == null) {
				continue;
			}
			// Each branch gets its own copy named process_RN plus the branch number, and its
			// substitution list and substitutions map start empty.
			for (int branch:branches) {
				String rnSubstitutionList = "";
				// Collects, per original channel, the new names used in this branch so their
				// in/out directions can be copied further down.
				Hashtable<String,List<String>> substitutions = new Hashtable<String,List<String>>();
				ListIterator<String> channelsIter = this.renamingProcesses.get(process).listIterator();
				while (channelsIter.hasNext()) {
					String nextChannel = channelsIter.next();
					// The real-sync table decides whether branches must share a renamed channel;
					// for a channel it holds a set of friend sets of branch numbers.
					if (realSyncLUT.containsKey(CHAN_DECL+UNDERSCORE+nextChannel)) {
						boolean branchIsInFriends = false;
						// Checks every friend set, so the flag ends true if any one of them holds
						// the branch.
						for (Set<Integer> friends: realSyncLUT.get(CHAN_DECL+UNDERSCORE+nextChannel)) {
							branchIsInFriends = branchIsInFriends || friends.contains(branch);
						}
						// Verificando se esse branch não possui sincronizadores dentro da sua lista de amigos
						if (!branchIsInFriends) {
							if (!rnSubstitutionList.equals("")) {
								rnSubstitutionList += " , ";
							} 
							// A branch outside all friend sets gets a private channel; with
							// channel c and branch 3 the pair is c <- c_3.
							rnSubstitutionList += nextChannel+" <- "+nextChannel+"_"+branch;
							if (substitutions.containsKey(nextChannel)) {
								List<String> list = substitutions.get(nextChannel);
								list.add(nextChannel+"_"+branch);
								substitutions.put(nextChannel, list);
							} else {
								List<String> list = new Vector<String>();
								list.add(nextChannel+"_"+branch);
								substitutions.put(nextChannel, list);
							}
							// Builds the type suffix from the channel's declared types: types Int
							// and Bool give " : Int . Bool", because the dot is added only once
							// the suffix holds more than " : "; no entry or an empty list gives an
							// empty suffix.
							String channelType = "";
							if (channels.containsChannelType(nextChannel)) {
								List types = channels.getChannelType(nextChannel);
								if (!types.isEmpty()) {
									channelType += " : ";
									for (Object type: types) {
										if (!channelType.equals(" : ")) {
											channelType += " . ";
										}
										channelType += type.toString();
									}
								}
							}
							// The check looks for the whole declaration line in the text already
							// built, so a new channel name is declared and recorded only once across
							// all processes and branches.
							if (!(channelDeclaration+"\n").contains("\nchannel "+nextChannel+"_"+branch+channelType+"\n")) {
								// Records the new name against its original channel, adding it
								// only if it is not already listed.
								if (!this.renamedChannels.containsKey(nextChannel)) {
									List<String> rem = new Vector<String>();
									rem.add(nextChannel+"_"+branch);
									this.renamedChannels.put(nextChannel, rem);
								} else {
									List<String> rem = this.renamedChannels.get(nextChannel);
									if (!rem.contains(nextChannel+"_"+branch)) {
										rem.add(nextChannel+"_"+branch);
										this.renamedChannels.put(nextChannel, rem);
									}
								}
								channelDeclaration += "\nchannel "+nextChannel+"_"+branch+channelType;
							}
							
						}
						else {	
							Set<Set<Integer>> setOfFriends = realSyncLUT.get(CHAN_DECL+UNDERSCORE+nextChannel);
							// Adds one substitution per friend set that contains the branch, so a
							// branch in two sets maps the same channel to two new names.
							for (Set<Integer> friends: setOfFriends) {
								if (!friends.contains(branch)) {
									continue;
								}
								if (!rnSubstitutionList.equals("")) {
									rnSubstitutionList += " , ";
								}
								// All branches in the same friend set share one name built from
								// the set's members in ascending order, so the set {1, 2} gives
								// c_1_2.
								rnSubstitutionList += nextChannel+" <- "+nextChannel+"_"+SetUtil.branchesName(friends);
								if (substitutions.containsKey(nextChannel)) {
									List<String> list = substitutions.get(nextChannel);
									list.add(nextChannel+"_"+SetUtil.branchesName(friends));
									substitutions.put(nextChannel, list);
								} else {
									List<String> list = new Vector<String>();
									list.add(nextChannel+"_"+SetUtil.branchesName(friends));
									substitutions.put(nextChannel, list);
								}

								String channelType = "";
								if (channels.containsChannelType(nextChannel)) {
									List types = channels.getChannelType(nextChannel);
									if (!types.isEmpty()) {
										channelType += " : ";
										for (Object type: types) {
											if (!channelType.equals(" : ")) {
												channelType += " . ";
											}
											channelType += type.toString();
										}
									}
								}
								// The same whole-line check as for private names, so a shared name
								// reached again from another branch of the same friend set is
								// declared only once.
								if (!(channelDeclaration+"\n").contains("\nchannel "+nextChannel+"_"+SetUtil.branchesName(friends)+channelType+"\n")) {
									if (!this.renamedChannels.containsKey(nextChannel)) {
										List<String> rem = new Vector<String>();
										rem.add(nextChannel+"_"+SetUtil.branchesName(friends));
										this.renamedChannels.put(nextChannel, rem);
									} else {
										List<String> rem = this.renamedChannels.get(nextChannel);
										if (!rem.contains(nextChannel+"_"+SetUtil.branchesName(friends))) {
											rem.add(nextChannel+"_"+SetUtil.branchesName(friends));
											this.renamedChannels.put(nextChannel, rem);
										}
									}
									channelDeclaration += "\nchannel "+nextChannel+"_"+SetUtil.branchesName(friends)+channelType;
								}
							}
						}
					} else {
						// A channel missing from the real-sync table has no friend sets, so every
						// branch gets its own name, exactly as in the private case above.
						if (!rnSubstitutionList.equals(""))  {
							rnSubstitutionList += " , ";
						}
						rnSubstitutionList += nextChannel+" <- "+nextChannel+"_"+branch;
						if (substitutions.containsKey(nextChannel)) {
							List<String> list = substitutions.get(nextChannel);
							list.add(nextChannel+"_"+branch);
							substitutions.put(nextChannel, list);
						} else {
							List<String> list = new Vector<String>();
							list.add(nextChannel+"_"+branch);
							substitutions.put(nextChannel, list);
						}
						String channelType = "";
						if (channels.containsChannelType(nextChannel)) {
							List types = channels.getChannelType(nextChannel);
							if (!types.isEmpty()) {
								channelType += " : ";
								for (Object type: types) {
									if (!channelType.equals(" : ")) {
										channelType += " . ";
									}
									channelType += type.toString();
								}
							}
						}
						if (!(channelDeclaration+"\n").contains("\nchannel "+nextChannel+"_"+branch+channelType+"\n")) {
							if (!this.renamedChannels.containsKey(nextChannel)) {
								List<String> rem =  new Vector<String>();
								rem.add(nextChannel+"_"+branch);
								this.renamedChannels.put(nextChannel, rem);
							} else {
								List<String> rem = this.renamedChannels.get(nextChannel);
								if (!rem.contains(nextChannel+"_"+branch)) {
									rem.add(nextChannel+"_"+branch);
									this.renamedChannels.put(nextChannel, rem);
								}
							}
							channelDeclaration += "\nchannel "+nextChannel+"_"+branch+channelType;
						}
					}
				}
				String arguments = "";
				// The trimmed argument text is appended both to the renamed name and to the
				// original on the right-hand side, so parameters pass through unchanged.
				if (this.procInfo.containsProcArguments(process)) {
					arguments  = procInfo.getProcArguments(process).toString().trim();
				}
				// This local string shadows the directives field, which is why the visitor is
				// reached through this below. Each new line is prepended, so the lines come out in
				// reverse of key iteration order.
				String directives = "";
				if (this.directives.containsProcArguments(process)) {
					Hashtable args = this.directives.getProcArguments(process);
					for (Object arg: args.keySet()) {
						directives = "--!! arg "+arg+" "+args.get(arg)+" within "+process+"_RN"+branch+"\n"+directives;
					}
				}
				if (this.directives.containsProcChannelInOut(process)) {
					Hashtable<String, String> chans = this.directives.getProcChannelInOut(process);
					for (String chan: chans.keySet()) {
						// A stored direction equal to A_READ is written as in and any other value
						// as out, for example --!! channel c in within P_RN2.
						directives = "--!! channel "+chan+" "+((A_READ.equals(chans.get(chan)))?"in":"out")+" within "+process+"_RN"+branch+"\n"+
							directives;
					}
					// Only channels that already have a direction directive pass it on: every new
					// name of such a channel gets the same direction, both in the text and in the
					// directives visitor under the renamed process name.
					for (String chan: substitutions.keySet()) {
						if (chans.containsKey(chan)) {
							for (String subs: substitutions.get(chan)) {
								this.directives.putProcChannelInOut(process+"_RN"+branch, subs, chans.get(chan));
								directives = "--!! channel "+subs+" "+((A_READ.equals(chans.get(chan)))?"in":"out")+" within "+process+"_RN"+branch+"\n"+
									directives;
							}
						}
					}
				}
				// With process P, branch 2, no arguments and channel c renamed to c_2, this
				// appends the line -- Processo P renomeado, any directive lines, and then P_RN2 =
				// P[[c <- c_2]].
				rnProcess += "\n"+"-- Processo "+process+" renomeado"+"\n"+directives+process+"_RN"+branch+arguments+ " = "+process+arguments+"[["+rnSubstitutionList+"]]\n";
			}
		}
		// All declarations from every process come first, then all renamed definitions, replacing
		// any code from an earlier pass.
		this.cspCode = channelDeclaration+rnProcess;
	
	}
	
	
	/**
	 * Same process selection, naming and declarations as preRenaming, but it writes no directive
	 * lines and leaves the directives visitor untouched.
	 */
	public void defineRenaming() {
		Hashtable<String, Set<Set<Integer>>> realSyncLUT = parallelismAnalyser.getRealSyncLUT();
		ForcedInterleavingOnChannel forcedInterleavingLUT = parallelismAnalyser.getForcedInterleavingLUT();
		Set<String> renamingChannels = forcedInterleavingLUT.keySet();
		// Builds renamingProcesses exactly as preRenaming does, overwriting any earlier result.
		this.renamingProcesses = new Hashtable<String,List<String>> ();
		
		Set<String> processes = channels.getProcessChannels().keySet();
		for (String process: processes) {
			List<String> channelsOfProcess = channels.getProcessChannels().get(process);
			ListIterator<String> channelsIter = channelsOfProcess.listIterator();
			while (channelsIter.hasNext()) {
				String next = channelsIter.next();
				if (renamingChannels.contains(CHAN_DECL+UNDERSCORE+next)) {
					List<String> chanList;
					if (!this.renamingProcesses.containsKey(process))
						chanList = new Vector<String>();
					else
						chanList = this.renamingProcesses.get(process);
					chanList.add(next);
					this.renamingProcesses.put(process, chanList);
				}
			}
		}

		System.out.println("\nRenamingProcess "+this.renamingProcesses);
		String rnProcess = "";
		String channelDeclaration = "";
		this.renamedChannels = new Hashtable<String,List<String>>();
		
		for (String process: this.renamingProcesses.keySet()) {
			List<Integer> branches = this.parallelismAnalyser.getBranchesOfProcess(process);
			if (branches == null) {
				continue;
			}
			// The substitution list is rebuilt for each branch, while channelDeclaration and
			// renamedChannels accumulate across all processes and branches.
			for (int branch:branches) {
				String rnSubstitutionList = "";
				ListIterator<String> channelsIter = this.renamingProcesses.get(process).listIterator();
				while (channelsIter.hasNext()) {
					String nextChannel = channelsIter.next();
					// Branches in a friend set share a channel named after the set's members,
					// and the others get a channel named after the branch.
					if (realSyncLUT.containsKey(CHAN_DECL+UNDERSCORE+nextChannel)) {
						boolean branchIsInFriends = false;
						for (Set<Integer> friends: realSyncLUT.get(CHAN_DECL+UNDERSCORE+nextChannel)) {
							branchIsInFriends = branchIsInFriends || friends.contains(branch);
						}
						
						if (!branchIsInFriends) {
							if (!rnSubstitutionList.equals("")) {
								rnSubstitutionList += " , ";
							} 
							rnSubstitutionList += nextChannel+" <- "+nextChannel+"_"+branch;
							String channelType = "";
							if (channels.containsChannelType(nextChannel)) {
								List types = channels.getChannelType(nextChannel);
								if (!types.isEmpty()) {
									channelType += " : ";
									for (Object type: types) {
										if (!channelType.equals(" : ")) {
											channelType += " . ";
										}
										channelType += type.toString();
									}
								}
							}
							// Appending a newline lets the last declaration match too, and
							// requiring newlines on both sides keeps c_1 from matching inside
							// c_12.
							if (!(channelDeclaration+"\n").contains("\nchannel "+nextChannel+"_"+branch+channelType+"\n")) {
								if (!this.renamedChannels.containsKey(nextChannel)) {
									List<String> rem = new Vector<String>();
									rem.add(nextChannel+"_"+branch);
									this.renamedChannels.put(nextChannel, rem);
								} else {
									List<String> rem = this.renamedChannels.get(nextChannel);
									if (!rem.contains(nextChannel+"_"+branch)) {
										rem.add(nextChannel+"_"+branch);
										this.renamedChannels.put(nextChannel, rem);
									}
								}
								channelDeclaration += "\nchannel "+nextChannel+"_"+branch+channelType;
							}
							
						}
						else {	
							Set<Set<Integer>> setOfFriends = realSyncLUT.get(CHAN_DECL+UNDERSCORE+nextChannel);
							// As in preRenaming, a branch in several friend sets receives one
							// substitution pair per set for the same channel.
							for (Set<Integer> friends: setOfFriends) {
								if (!friends.contains(branch)) {
									continue;
								}
								if (!rnSubstitutionList.equals("")) {
									rnSubstitutionList += " , ";
								}
								rnSubstitutionList += nextChannel+" <- "+nextChannel+"_"+SetUtil.branchesName(friends);
								String channelType = "";
								if (channels.containsChannelType(nextChannel)) {
									List types = channels.getChannelType(nextChannel);
									if (!types.isEmpty()) {
										channelType += " : ";
										for (Object type: types) {
											if (!channelType.equals(" : ")) {
												channelType += " . ";
											}
											channelType += type.toString();
										}
									}
								}
								if (!(channelDeclaration+"\n").contains("\nchannel "+nextChannel+"_"+SetUtil.branchesName(friends)+channelType+"\n")) {
									if (!this.renamedChannels.containsKey(nextChannel)) {
										List<String> rem = new Vector<String>();
										rem.add(nextChannel+"_"+SetUtil.branchesName(friends));
										this.renamedChannels.put(nextChannel, rem);
									} else {
										List<String> rem = this.renamedChannels.get(nextChannel);
										if (!rem.contains(nextChannel+"_"+SetUtil.branchesName(friends))) {
											rem.add(nextChannel+"_"+SetUtil.branchesName(friends));
											this.renamedChannels.put(nextChannel, rem);
										}
									}
									channelDeclaration += "\nchannel "+nextChannel+"_"+SetUtil.branchesName(friends)+channelType;
								}
							}
						}
					} else {
						if (!rnSubstitutionList.equals(""))  {
							rnSubstitutionList += " , ";
						}
						rnSubstitutionList += nextChannel+" <- "+nextChannel+"_"+branch;
						String channelType = "";
						if (channels.containsChannelType(nextChannel)) {
							List types = channels.getChannelType(nextChannel);
							if (!types.isEmpty()) {
								channelType += " : ";
								for (Object type: types) {
									if (!channelType.equals(" : ")) {
										channelType += " . ";
									}
									channelType += type.toString();
								}
							}
						}
						if (!(channelDeclaration+"\n").contains("\nchannel "+nextChannel+"_"+branch+channelType+"\n")) {
							if (!this.renamedChannels.containsKey(nextChannel)) {
								List<String> rem =  new Vector<String>();
								rem.add(nextChannel+"_"+branch);
								this.renamedChannels.put(nextChannel, rem);
							} else {
								List<String> rem = this.renamedChannels.get(nextChannel);
								if (!rem.contains(nextChannel+"_"+branch)) {
									rem.add(nextChannel+"_"+branch);
									this.renamedChannels.put(nextChannel, rem);
								}
							}
							channelDeclaration += "\nchannel "+nextChannel+"_"+branch+channelType;
						}
					}
				}
				String arguments = "";
				if (this.procInfo.containsProcArguments(process)) {
					arguments  = procInfo.getProcArguments(process).toString().trim();
				}
				// Produces the same definition line as preRenaming, but with the definition
				// directly after the comment line because there are no directives.
				rnProcess += "\n"+"-- Processo "+process+" renomeado"+"\n"+""+process+"_RN"+branch+arguments+ " = "+process+arguments+"[["+rnSubstitutionList+"]]\n";
			}
		}
		this.cspCode = channelDeclaration+rnProcess;
	
	}
	
	/**
	 * Returns the text of the latest renaming pass, or an empty string if none has run.
	 */
	public String getCspRenamingCode() {
		return this.cspCode;
	}
	
}
