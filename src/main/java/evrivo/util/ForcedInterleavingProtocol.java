/*
 * Builds CSP renaming code for processes whose channels the parallelism analysis marks as forced
 * interleaving. The constructor parses the inserted CSP code plus a main-process definition and
 * rejects abstract definitions. It then runs the channels, process-info and parallelism visitors
 * in that order, each taking the earlier ones' results. preRenaming or defineRenaming picks the
 * affected processes and gives each parallel branch a renamed copy P_RN<branch>, whose channels
 * get a branch-number or group suffix, plus new channel declarations. preRenaming also records
 * in/out directives for the copies, re-parses the result and rebuilds the channels and
 * process-info visitors, and the renaming tables exist only after one of these two methods has
 * run.
 */
package evrivo.util;

import evrivo.exception.AbstractDefinitionException;
import evrivo.messages.HandelC;
import evrivo.visitors.ChannelsVisitor;
import evrivo.visitors.CodeInsertionVisitor;
import evrivo.visitors.ConstantsAndFunctionsVisitor;
import evrivo.visitors.DatatypesVisitor;
import evrivo.visitors.DirectivesVisitor;
import evrivo.visitors.ParallelismAnalyserVisitor;
import evrivo.visitors.ProcessesInfoVisitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.lexer.LexerException;
import lmf.formula.csp.node.ACspAbstractDefinition;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.parser.ParserException;

/**
 * Gera a renomeação de canais e processos nos quais há intercalação forçada (forced interleaving).
 */
public class ForcedInterleavingProtocol {
	/**
	 * Maps each process to the channel names it uses that are keys of the forced-interleaving
	 * table, in the order of the process's channel list; a name listed twice for a process is
	 * added twice. Null until preRenaming or defineRenaming runs.
	 */
	private Hashtable<String, List<String>> renamingProcesses;
	/**
	 * Maps an original channel name to the new names declared for it, each name at most once, e.g.
	 * c to [c_1, c_2, c_1_3]. Rebuilt by each renaming call and null before the first.
	 */
	private Hashtable<String, List<String>> renamedChannels;

	/**
	 * Needs preRenaming or defineRenaming to have run, since the table is null until then. A
	 * channel that was not renamed gives a fresh empty list, never null; for a renamed channel the
	 * stored list itself is returned, so changing it changes the table.
	 */
	public List<String> getRenamedChannels(String channelName) {
		List<String> rem;
		if (renamedChannels.containsKey(channelName)) {
			rem = renamedChannels.get(channelName);
		} else {
			rem = new Vector<String>();
		}
		return rem;
	}

	public DirectivesVisitor getDirectives() {
		return directives;
	}

	public ChannelsVisitor getChannels() {
		return channels;
	}

	/**
	 * The analyser is built only in the constructor, so after preRenaming it still describes the
	 * original tree while getChannels and getProcInfo describe the renamed one.
	 */
	public ParallelismAnalyserVisitor getParallelismAnalyser() {
		return parallelismAnalyser;
	}

	public ProcessesInfoVisitor getProcInfo() {
		return procInfo;
	}

	private DirectivesVisitor directives;
	private DatatypesVisitor types;
	private ConstantsAndFunctionsVisitor constants;
	private CodeInsertionVisitor codeInsertion;

	private ChannelsVisitor channels;
	private ProcessesInfoVisitor procInfo;
	private ParallelismAnalyserVisitor parallelismAnalyser;

	/**
	 * Handed to ParserUtil.parser on every parse, together with the code text.
	 */
	private File file;
	/**
	 * Empty until a renaming method runs; then holds the insertion code followed by the generated
	 * declarations and renamed process definitions.
	 */
	private String cspCode;

	/**
	 * Construtor padrão para gerenciamento dos visitors.
	 */
	public ForcedInterleavingProtocol(File file, DirectivesVisitor directives,
			DatatypesVisitor datatypesVisitor,
			ConstantsAndFunctionsVisitor constantsAndFunctionsVisitor,
			CodeInsertionVisitor codeInsertion) throws IOException,
			ParserException, LexerException {
		super();
		this.file = file;
		this.directives = directives;
		this.types = datatypesVisitor;
		this.constants = constantsAndFunctionsVisitor;
		this.codeInsertion = codeInsertion;
		this.cspCode = "";

		// The main definition is appended so the parsed tree contains the entry process as well as
		// the inserted code.
		String mainProc = HandelC.MAINP + HandelC.ASSIGNMENT
				+ directives.getMain();
		Node newStart = ParserUtil.parser(file, this.codeInsertion.getCspCode()
				+ mainProc);
		// Any abstract definition aborts construction with AbstractDefinitionException before any
		// visitor collects data.
		newStart.apply(new ExtendedDepthFirstAdapter() {
			public void caseACspAbstractDefinition(ACspAbstractDefinition node) {
				throw new AbstractDefinitionException();
			}
		});

		// Order matters: ProcessesInfoVisitor takes the filled channels visitor, and the
		// parallelism analyser takes the filled process info, so these three applies must run in
		// this sequence on the same tree.
		this.channels = new ChannelsVisitor(directives, this.types, constants);
		newStart.apply(this.channels);

		this.procInfo = new ProcessesInfoVisitor(directives, this.types,
				this.channels, this.codeInsertion);
		newStart.apply(this.procInfo);

		this.parallelismAnalyser = new ParallelismAnalyserVisitor(
				this.procInfo, directives, constantsAndFunctionsVisitor);
		newStart.apply(this.parallelismAnalyser);
	}

	/**
	 * Verifica se o processo dado possui renomeação.
	 */
	public boolean isProcessToBeRenamed(String name) {
		// Needs preRenaming or defineRenaming to have run first, because the table is null until
		// then.
		return this.renamingProcesses.keySet().contains(name);
	}

	/**
	 * Renames the channels of the processes with forced interleaving and parses the resulting code into a new AST.
	 */
	public Node preRenaming() throws FileNotFoundException, IOException,
			ParserException, LexerException {
		// Keys are HandelC.CHAN_DECL plus HandelC.UNDERSCORE plus a channel name; each value is a
		// set of groups of branch numbers.
		Hashtable<String, Set<Set<Integer>>> realSyncLUT = this.parallelismAnalyser
				.getRealSyncLUT();
		ForcedInterleavingOnChannel forcedInterleavingLUT = this.parallelismAnalyser
				.getForcedInterleavingLUT();
		// Only the keys are used. They carry the same prefix, which is why each plain channel name
		// is prefixed before the lookup below.
		Set<String> renamingChannels = forcedInterleavingLUT.keySet();

		// A process using none of the forced-interleaving channels gets no entry and so gets no
		// renamed copy.
		this.renamingProcesses = new Hashtable<String, List<String>>();
		Set<String> processes = this.channels.getProcessChannels().keySet();
		for (String process : processes) {
			List<String> channelsOfProcess = this.channels
					.getProcessChannels().get(process);
			ListIterator<String> channelsIter = channelsOfProcess
					.listIterator();
			while (channelsIter.hasNext()) {
				String next = channelsIter.next();
				if (renamingChannels.contains(HandelC.CHAN_DECL
						+ HandelC.UNDERSCORE + next)) {
					List<String> chanList;
					if (!this.renamingProcesses.containsKey(process)) {
						chanList = new Vector<String>();
					} else {
						chanList = this.renamingProcesses.get(process);
					}

					chanList.add(next);
					this.renamingProcesses.put(process, chanList);
				}
			}
		}
		// Writes the selection to standard output as a trace.
		System.out.println("\nRenamingProcess " + this.renamingProcesses);
		String rnProcess = "";
		String channelDeclaration = "";

		// Reset here so names from an earlier renaming call do not remain.
		this.renamedChannels = new Hashtable<String, List<String>>();
		for (String process : this.renamingProcesses.keySet()) {
			// A process for which the analyser returns null branches is skipped entirely: no copy
			// and no declarations. Otherwise each branch number gives one copy named process plus
			// "_RN" plus the branch.
			List<Integer> branches = this.parallelismAnalyser
					.getBranchesOfProcess(process);
			if (branches != null) {

				for (int branch : branches) {

					// The list takes the form "c <- c_2 , d <- d_1_3". The substitutions map
					// collects the new names per original channel for the directive step after the
					// loop.
					String rnSubstitutionList = "";
					Hashtable<String, List<String>> substitutions = new Hashtable<String, List<String>>();
					ListIterator<String> channelsIter = this.renamingProcesses
							.get(process).listIterator();
					while (channelsIter.hasNext()) {
						String nextChannel = channelsIter.next();
						// First case: the channel has no entry in the real-sync table, so each
						// branch gets its own channel; branch 2 turns c into c_2.
						if (!realSyncLUT.containsKey(HandelC.CHAN_DECL
								+ HandelC.UNDERSCORE + nextChannel)) {
							if (!rnSubstitutionList.equals(""))
								rnSubstitutionList += " , ";
							rnSubstitutionList += nextChannel + " <- "
									+ nextChannel + "_" + branch;

							if (substitutions.containsKey(nextChannel)) {
								List<String> list = substitutions
										.get(nextChannel);
								list.add(nextChannel + "_" + branch);
								substitutions.put(nextChannel, list);
							} else {
								List<String> list = new Vector<String>();
								list.add(nextChannel + "_" + branch);
								substitutions.put(nextChannel, list);
							}

							// Builds the declaration's type suffix from the channel's type list.
							// For types [Int, Bool], the first pass sees exactly " : " and adds no
							// dot, giving " : Int", and the second gives " : Int . Bool". An
							// untyped channel or an empty list leaves the suffix empty.
							String channelType = "";
							if (this.channels.containsChannelType(nextChannel)) {
								List types = this.channels
										.getChannelType(nextChannel);
								if (!types.isEmpty()) {
									channelType += " : ";
									for (Object type : types) {
										if (!channelType.equals(" : "))
											channelType += " . ";
										channelType += type.toString();
									}
								}
							}

							// Each new name is declared and recorded only once across all
							// processes and branches. The test looks for the whole declaration
							// line in the text built so far.
							if (!(channelDeclaration + "\n").contains("\nchannel " + nextChannel + "_"
									+ branch + channelType + "\n")) {
								if (!renamedChannels.containsKey(nextChannel)) {
									List<String> rem = new Vector<String>();
									rem.add(nextChannel + "_" + branch);
									renamedChannels.put(nextChannel, rem);
								} else {
									List<String> rem = renamedChannels
											.get(nextChannel);
									if (!rem.contains(nextChannel + "_"
											+ branch)) {
										rem.add(nextChannel + "_" + branch);
										renamedChannels.put(nextChannel, rem);
									}
								}
								channelDeclaration += "\nchannel "
										+ nextChannel + "_" + branch
										+ channelType;
							}
							// Skips the group checks below, which would otherwise fetch a missing
							// key from the real-sync table and loop over null.
							continue;
						}

						// Second case: ORs over all groups of the channel, so the flag is true if
						// the branch appears in at least one group.
						boolean branchIsInFriends = false;
						for (Set<Integer> friends : realSyncLUT
								.get(HandelC.CHAN_DECL + HandelC.UNDERSCORE
										+ nextChannel)) {
							branchIsInFriends = branchIsInFriends
									|| friends.contains(branch);
						}
						// A branch in no group is named per branch, exactly as in the first case.
						if (!branchIsInFriends) {
							if (!rnSubstitutionList.equals(""))
								rnSubstitutionList += " , ";
							rnSubstitutionList += nextChannel + " <- "
									+ nextChannel + "_" + branch;

							if (substitutions.containsKey(nextChannel)) {
								List<String> list = substitutions
										.get(nextChannel);
								list.add(nextChannel + "_" + branch);
								substitutions.put(nextChannel, list);
							} else {
								List<String> list = new Vector<String>();
								list.add(nextChannel + "_" + branch);
								substitutions.put(nextChannel, list);
							}

							String channelType = "";
							if (this.channels.containsChannelType(nextChannel)) {
								List types = this.channels
										.getChannelType(nextChannel);
								if (!types.isEmpty()) {
									channelType += " : ";
									for (Object type : types) {
										if (!channelType.equals(" : "))
											channelType += " . ";
										channelType += type.toString();
									}
								}
							}

							// The trailing "\n" matters for untyped channels: the search
							// "\nchannel c_1\n" does not match the line "channel c_1_3", while
							// without it c_1 would be found as a prefix. The "\n" appended to the
							// built text lets the last line match too. The type suffix is part of
							// the key.
							if (!(channelDeclaration + "\n").contains("\nchannel " + nextChannel + "_"
									+ branch + channelType + "\n")) {
								if (!renamedChannels.containsKey(nextChannel)) {
									List<String> rem = new Vector<String>();
									rem.add(nextChannel + "_" + branch);
									renamedChannels.put(nextChannel, rem);
								} else {
									List<String> rem = renamedChannels
											.get(nextChannel);
									if (!rem.contains(nextChannel + "_"
											+ branch)) {
										rem.add(nextChannel + "_" + branch);
										renamedChannels.put(nextChannel, rem);
									}
								}
								channelDeclaration += "\nchannel "
										+ nextChannel + "_" + branch
										+ channelType;
							}
						} else {
							// The branch belongs to at least one synchronisation group. It is
							// renamed to the channel name plus "_" plus the group's members in
							// ascending order joined by "_", so every branch in the group shares
							// one channel. For example, group {1, 3} gives c_1_3. A branch in
							// several groups gets one substitution per group.
							Set<Set<Integer>> setOfFriends = realSyncLUT
									.get(HandelC.CHAN_DECL + HandelC.UNDERSCORE
											+ nextChannel);
							// Every group holding this branch adds its own substitution, so one
							// channel can map to several new names within one [[ ]] list.
							for (Set<Integer> friends : setOfFriends) {
								if (friends.contains(branch)) {
									if (!rnSubstitutionList.equals(""))
										rnSubstitutionList += " , ";
									rnSubstitutionList += nextChannel
											+ " <- "
											+ nextChannel
											+ "_"
											+ SetUtil.branchesName(friends);

									if (substitutions
											.containsKey(nextChannel)) {
										List<String> list = substitutions
												.get(nextChannel);
										list.add(nextChannel
												+ "_"
												+ SetUtil.branchesName(friends));
										substitutions
												.put(nextChannel, list);
									} else {
										List<String> list = new Vector<String>();
										list.add(nextChannel
												+ "_"
												+ SetUtil.branchesName(friends));
										substitutions
												.put(nextChannel, list);
									}

									String channelType = "";
									if (this.channels
											.containsChannelType(nextChannel)) {
										List types = this.channels
												.getChannelType(nextChannel);
										if (!types.isEmpty()) {
											channelType += " : ";
											for (Object type : types) {
												if (!channelType
														.equals(" : "))
													channelType += " . ";
												channelType += type
														.toString();
											}
										}
									}
									
									if (!(channelDeclaration + "\n").contains("\nchannel " + nextChannel + "_"
											+ SetUtil.branchesName(friends) + channelType + "\n")) {
										if (!renamedChannels.containsKey(nextChannel)) {
											List<String> rem = new Vector<String>();
											rem.add(nextChannel + "_"
													+ SetUtil.branchesName(friends));
											renamedChannels.put(nextChannel,
													rem);
										} else {
											List<String> rem = renamedChannels
													.get(nextChannel);
											if (!rem.contains(nextChannel + "_"
													+ SetUtil.branchesName(friends))) {
												rem.add(nextChannel + "_"
														+ SetUtil.branchesName(friends));
												renamedChannels.put(
														nextChannel, rem);
											}
										}
										
										channelDeclaration += "\nchannel "
												+ nextChannel
												+ "_"
												+ SetUtil.branchesName(friends)
												+ channelType;
									}
								}
							}
						}
					}
					// The arguments text is the trimmed string form of the process's stored
					// arguments. It follows both the copy's name and the original's, so the copy
					// takes the same parameters.
					String arguments = "";
					if (this.procInfo.containsProcArguments(process))
						arguments = this.procInfo.getProcArguments(process)
								.toString().trim();

					// Copies in/out directives to the renamed copy. If process P marks channel c
					// with some value and c became c_1 in branch 1, then P_RN1 gets c_1 with that
					// same value. A channel in several groups registers each of its new names.
					if (this.directives.containsProcChannelInOut(process)) {
						Hashtable<String, String> chans = this.directives
								.getProcChannelInOut(process);
						for (String chan : substitutions.keySet()){
							if (chans.containsKey(chan)) {
								for (String subs : substitutions.get(chan)) {
									this.directives.putProcChannelInOut(process + "_RN" + branch,
											subs, chans.get(chan));
								}
							}
						}
					}

					// Emits a CSP comment line and a definition such as "P_RN1 = P[[c <- c_1]]".
					// The substitution list is never empty here, since each selected channel adds
					// at least one entry in one of the three cases.
					rnProcess += "\n" + "-- Processo " + process
							+ " renomeado\n" + process + "_RN" + branch
							+ arguments + " = " + process + arguments + "[["
							+ rnSubstitutionList + "]]\n";
				}
			}
		}
		// The declarations are placed after the inserted code and before the renamed definitions
		// that use them.
		cspCode = this.codeInsertion.getCspCode() + channelDeclaration
				+ rnProcess;

		String mainProc = HandelC.MAINP + HandelC.ASSIGNMENT
				+ directives.getMain();
		// Re-parses the extended code with the main definition and applies the same
		// abstract-definition check as the constructor.
		Node newStart = ParserUtil.parser(file, cspCode + mainProc);
		newStart.apply(new ExtendedDepthFirstAdapter() {
			public void caseACspAbstractDefinition(ACspAbstractDefinition node) {
				throw new AbstractDefinitionException();
			}
		});

		// Only the channels and process-info visitors are rebuilt, in the same dependent order as
		// in the constructor; the parallelism analyser keeps its results from the original tree.
		this.channels = new ChannelsVisitor(directives, this.types, constants);
		newStart.apply(this.channels);

		this.procInfo = new ProcessesInfoVisitor(directives, this.types,
				this.channels, this.codeInsertion);
		newStart.apply(this.procInfo);

		// The caller receives the root of the renamed tree, which these rebuilt visitors already
		// describe.
		return newStart;
	}

	/**
	 * Performs the renaming of the processes where exists a forced interleaving.
	 */
	public void defineRenaming() {
		// Selects and names channels exactly as preRenaming does, but keeps no per-channel
		// substitution map, registers no directives and parses nothing. Only the two renaming
		// tables and cspCode change, and the visitors stay as the constructor built them.
		Hashtable<String, Set<Set<Integer>>> realSyncLUT = this.parallelismAnalyser
				.getRealSyncLUT();
		ForcedInterleavingOnChannel forcedInterleavingLUT = this.parallelismAnalyser
				.getForcedInterleavingLUT();
		Set<String> renamingChannels = forcedInterleavingLUT.keySet();

		this.renamingProcesses = new Hashtable<String, List<String>>();
		Set<String> processes = this.channels.getProcessChannels().keySet();
		for (String process : processes) {
			List<String> channelsOfProcess = this.channels
					.getProcessChannels().get(process);
			ListIterator<String> channelsIter = channelsOfProcess
					.listIterator();
			while (channelsIter.hasNext()) {
				String next = channelsIter.next();
				if (renamingChannels.contains(HandelC.CHAN_DECL
						+ HandelC.UNDERSCORE + next)) {
					List<String> chanList;
					if (!this.renamingProcesses.containsKey(process)) {
						chanList = new Vector<String>();
					} else {
						chanList = this.renamingProcesses.get(process);
					}

					chanList.add(next);
					this.renamingProcesses.put(process, chanList);
				}
			}
		}
		// Writes the selection to standard output as a trace.
		System.out.println("\nRenamingProcess " + this.renamingProcesses);
		String rnProcess = "";
		String channelDeclaration = "";

		this.renamedChannels = new Hashtable<String, List<String>>();
		for (String process : this.renamingProcesses.keySet()) {
			List<Integer> branches = this.parallelismAnalyser
					.getBranchesOfProcess(process);
			if (branches != null) {

				for (int branch : branches) {

					String rnSubstitutionList = "";
					ListIterator<String> channelsIter = this.renamingProcesses
							.get(process).listIterator();
					while (channelsIter.hasNext()) {
						String nextChannel = channelsIter.next();
						// First case: no real-sync entry, so branch 2 turns c into c_2.
						if (!realSyncLUT.containsKey(HandelC.CHAN_DECL
								+ HandelC.UNDERSCORE + nextChannel)) {
							if (!rnSubstitutionList.equals(""))
								rnSubstitutionList += " , ";
							rnSubstitutionList += nextChannel + " <- "
									+ nextChannel + "_" + branch;

							String channelType = "";
							if (this.channels.containsChannelType(nextChannel)) {
								List types = this.channels
										.getChannelType(nextChannel);
								if (!types.isEmpty()) {
									channelType += " : ";
									for (Object type : types) {
										if (!channelType.equals(" : "))
											channelType += " . ";
										channelType += type.toString();
									}
								}
							}

							// Same duplicate test as in preRenaming: the whole declaration line
							// with its type suffix must be absent, so an untyped c_1 is not
							// mistaken for a prefix of c_1_3.
							if (!(channelDeclaration + "\n").contains("\nchannel " + nextChannel + "_"
									+ branch + channelType + "\n")) {
								if (!renamedChannels.containsKey(nextChannel)) {
									List<String> rem = new Vector<String>();
									rem.add(nextChannel + "_" + branch);
									renamedChannels.put(nextChannel, rem);
								} else {
									List<String> rem = renamedChannels
											.get(nextChannel);
									if (!rem.contains(nextChannel + "_"
											+ branch)) {
										rem.add(nextChannel + "_" + branch);
										renamedChannels.put(nextChannel, rem);
									}
								}
								channelDeclaration += "\nchannel "
										+ nextChannel + "_" + branch
										+ channelType;
							}
							// Avoids fetching a missing real-sync entry in the group checks below.
							continue;
						}

						// True if the branch appears in any group of this channel.
						boolean branchIsInFriends = false;
						for (Set<Integer> friends : realSyncLUT
								.get(HandelC.CHAN_DECL + HandelC.UNDERSCORE
										+ nextChannel)) {
							branchIsInFriends = branchIsInFriends
									|| friends.contains(branch);
						}
						if (!branchIsInFriends) {
							if (!rnSubstitutionList.equals(""))
								rnSubstitutionList += " , ";
							rnSubstitutionList += nextChannel + " <- "
									+ nextChannel + "_" + branch;

							String channelType = "";
							if (this.channels.containsChannelType(nextChannel)) {
								List types = this.channels
										.getChannelType(nextChannel);
								if (!types.isEmpty()) {
									channelType += " : ";
									for (Object type : types) {
										if (!channelType.equals(" : "))
											channelType += " . ";
										channelType += type.toString();
									}
								}
							}

							if (!(channelDeclaration + "\n").contains("\nchannel " + nextChannel + "_"
									+ branch + channelType + "\n")) {
								if (!renamedChannels.containsKey(nextChannel)) {
									List<String> rem = new Vector<String>();
									rem.add(nextChannel + "_" + branch);
									renamedChannels.put(nextChannel, rem);
								} else {
									List<String> rem = renamedChannels
											.get(nextChannel);
									if (!rem.contains(nextChannel + "_"
											+ branch)) {
										rem.add(nextChannel + "_" + branch);
										renamedChannels.put(nextChannel, rem);
									}
								}
								channelDeclaration += "\nchannel "
										+ nextChannel + "_" + branch
										+ channelType;
							}
						} else {
							// For a branch inside a group, the suffix is the group's members, so
							// branches of one group share the renamed channel.
							Set<Set<Integer>> setOfFriends = realSyncLUT
									.get(HandelC.CHAN_DECL + HandelC.UNDERSCORE
											+ nextChannel);
							// Each group containing the branch adds one substitution and, if new,
							// one declaration named after the group's members.
							for (Set<Integer> friends : setOfFriends) {
								if (friends.contains(branch)) {
									if (!rnSubstitutionList.equals(""))
										rnSubstitutionList += " , ";
									rnSubstitutionList += nextChannel
											+ " <- "
											+ nextChannel
											+ "_"
											+ SetUtil.branchesName(friends);

									String channelType = "";
									if (this.channels
											.containsChannelType(nextChannel)) {
										List types = this.channels
												.getChannelType(nextChannel);
										if (!types.isEmpty()) {
											channelType += " : ";
											for (Object type : types) {
												if (!channelType
														.equals(" : "))
													channelType += " . ";
												channelType += type
														.toString();
											}
										}
									}
									
									if (!(channelDeclaration + "\n").contains("\nchannel " + nextChannel + "_"
											+ SetUtil.branchesName(friends) + channelType + "\n")) {
										if (!renamedChannels.containsKey(nextChannel)) {
											List<String> rem = new Vector<String>();
											rem.add(nextChannel + "_"
													+ SetUtil.branchesName(friends));
											renamedChannels.put(nextChannel,
													rem);
										} else {
											List<String> rem = renamedChannels
													.get(nextChannel);
											if (!rem.contains(nextChannel + "_"
													+ SetUtil.branchesName(friends))) {
												rem.add(nextChannel + "_"
														+ SetUtil.branchesName(friends));
												renamedChannels.put(
														nextChannel, rem);
											}
										}
										
										channelDeclaration += "\nchannel "
												+ nextChannel
												+ "_"
												+ SetUtil.branchesName(friends)
												+ channelType;
									}
								}
							}
						}
					}
					// Same argument text on both sides of the definition, so the copy keeps the
					// original's parameters.
					String arguments = "";
					if (this.procInfo.containsProcArguments(process))
						arguments = this.procInfo.getProcArguments(process)
								.toString().trim();

					// Same definition form as in preRenaming, e.g. "P_RN2 = P[[c <- c_2]]".
					rnProcess += "\n" + "-- Processo " + process
							+ " renomeado\n" + process + "_RN" + branch
							+ arguments + " = " + process + arguments + "[["
							+ rnSubstitutionList + "]]\n";
				}
			}
		}
		// Stored only as text; nothing here parses it, so the visitors do not see the renamed
		// code.
		cspCode = this.codeInsertion.getCspCode() + channelDeclaration
				+ rnProcess;
	}

	/**
	 * Returns the empty string until preRenaming or defineRenaming has run.
	 */
	public String getCspRenamingCode() {
		return this.cspCode;
	}
}
