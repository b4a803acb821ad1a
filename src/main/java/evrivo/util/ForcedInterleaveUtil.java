/*
 * Generates CSP-style text that gives each parallel branch of a process its own copies of
 * forced-interleaved channels. buildForcedInterleave first calls defineRenamedProcesses to pick,
 * per process, the channels that appear in the parallelism analyser's forced-interleaving table.
 * For every branch of such a process it then builds a channel renaming, one declaration per new
 * channel name and a renamed process definition, and copies the in/out directives to the new
 * names. The text is stored in cspCode and read with getCspCode, while renamedChannels records the
 * new names for each original channel.
 */
package evrivo.util;

import evrivo.messages.HandelC;
import evrivo.visitors.ChannelsVisitor;
import evrivo.visitors.DirectivesVisitor;
import evrivo.visitors.ParallelismAnalyserVisitor;
import evrivo.visitors.ProcessesInfoVisitor;

import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

public class ForcedInterleaveUtil {

	private DirectivesVisitor directives;

	private ChannelsVisitor channels;

	private ProcessesInfoVisitor procInfo;

	private ParallelismAnalyserVisitor parallelismAnalyser;

	/**
	 * Maps a process to those of its channels that appear in the forced-interleaving table, in the
	 * order of its channel list; processes with no such channel are absent.
	 */
	private Hashtable<String, List<String>> renamedProcesses;

	/**
	 * Maps an original channel name to every new name declared for it, each listed once; it is
	 * rebuilt on each buildForcedInterleave call.
	 */
	private Hashtable<String, List<String>> renamedChannels;
	
	private String cspCode;

	public ForcedInterleaveUtil(DirectivesVisitor directives,
			ChannelsVisitor channels, ProcessesInfoVisitor procInfo,
			ParallelismAnalyserVisitor parallelismAnalyser) {

		super();
		this.directives = directives;
		this.channels = channels;
		this.procInfo = procInfo;
		this.parallelismAnalyser = parallelismAnalyser;
	}

	/**
	 * Rebuilds renamedProcesses from scratch on each call; a channel listed twice for a process is
	 * added twice.
	 */
	public void defineRenamedProcesses() {
		ForcedInterleavingOnChannel forcedInterleavingLUT = parallelismAnalyser
				.getForcedInterleavingLUT();
		Set<String> renamingChannels = forcedInterleavingLUT.keySet();
		this.renamedProcesses = new Hashtable<String, List<String>>();

		Set<String> processes = channels.getProcessChannels().keySet();

		for (String process : processes) {

			List<String> channelsOfProcess = channels.getProcessChannels().get(
					process);
			ListIterator<String> channelsIter = channelsOfProcess
					.listIterator();

			while (channelsIter.hasNext()) {
				String next = channelsIter.next();
				// The table keys carry the HandelC.CHAN_DECL prefix and an underscore, so the
				// plain channel name is prefixed before the lookup.
				if (renamingChannels.contains(HandelC.CHAN_DECL
						+ HandelC.UNDERSCORE + next)) {
					// o canal necessita renomeação, logo deve se encaixar no
					// processo
					// renomeado
					List<String> chanList;
					if (!this.renamedProcesses.containsKey(process)) {
						chanList = new Vector<String>();
					}
					else {
						chanList = this.renamedProcesses.get(process);
					}
					chanList.add(next);
					this.renamedProcesses.put(process, chanList);
				}
			}
		}

	}

	public void defineRenamedChannels() {

	}

	/**
	 * Results go only to cspCode, renamedChannels and the directives visitor, and each call starts
	 * from empty declaration and process text. The output order follows the Hashtable key order of
	 * renamedProcesses, so it is not sorted.
	 */
	public void buildForcedInterleave() {

		defineRenamedProcesses();
		Hashtable<String, Set<Set<Integer>>> realSyncLUT = parallelismAnalyser
				.getRealSyncLUT();
		String rnProcess = "";
		String channelDeclaration = "";
		this.renamedChannels = new Hashtable<String, List<String>>();

		// A process for which the analyser returns null branches produces no renamed definition.
		for (String process : renamedProcesses.keySet()) {
			List<Integer> branches = parallelismAnalyser
					.getBranchesOfProcess(process);
			if (branches != null) {
				for (int branch : branches) {
					// rnSubstitutionList is the text that goes inside [[...]]; substitutions holds
					// the same pairs as a map from the original channel to its new names, and is
					// used later for the directives.
					String rnSubstitutionList = "";
					Hashtable<String, List<String>> substitutions = new Hashtable<String, List<String>>();

					ListIterator<String> channelsIter = renamedProcesses.get(
							process).listIterator();
					while (channelsIter.hasNext()) {
						String nextChannel = channelsIter.next();
						// A channel absent from the real-sync table gets a private copy per
						// branch, so c in branch 3 gives c <- c_3.
						if (!realSyncLUT.containsKey(HandelC.CHAN_DECL
								+ HandelC.UNDERSCORE + nextChannel)) {

							if (!rnSubstitutionList.equals("")) {
								rnSubstitutionList += " , ";
							}
							rnSubstitutionList += nextChannel + " <- "
									+ nextChannel + "_" + branch;

							if (substitutions.containsKey(nextChannel)) {
								List<String> list = substitutions
										.get(nextChannel);
								list.add(nextChannel + "_" + branch);
								substitutions.put(nextChannel, list);
							}
							else {
								List<String> list = new Vector<String>();
								list.add(nextChannel + "_" + branch);
								substitutions.put(nextChannel, list);
							}

							// The type suffix joins the channel's type list: types [Int, Bool]
							// give " : Int . Bool", and an empty or missing list gives "".
							String channelType = "";

							if (channels.containsChannelType(nextChannel)) {
								List types = channels.getChannelType(nextChannel);
								if (!types.isEmpty()){
									channelType += " : ";
									for (Object t : types) {
										if( ! channelType.equals(" : ")){
											channelType += " . ";
										}
										channelType += t.toString();
									}
								}
							}

							// A name is declared only when the text does not already hold its
							// declaration line, since other processes and branches can produce
							// the same name.
							if (!(channelDeclaration + "\n").contains("\nchannel " + nextChannel + "_"
									+ branch + channelType + "\n")) {
								// renamedChannels changes only together with a new declaration,
								// and rem.contains keeps a name from being listed twice.
								if (!this.renamedChannels
										.containsKey(nextChannel)) {
									List<String> rem = new Vector<String>();
									rem.add(nextChannel + "_" + branch);
									this.renamedChannels.put(nextChannel, rem);
								}
								else {
									List<String> rem = this.renamedChannels
											.get(nextChannel);
									if (!rem.contains(nextChannel + "_"
											+ branch)) {
										rem.add(nextChannel + "_" + branch);
										this.renamedChannels.put(nextChannel,
												rem);
									}
								}

								// Each declaration begins with a newline, which lets the
								// whole-line test above work: once "\nchannel c_1" is present,
								// c_12 is not mistaken for it, because the test needs a newline
								// right after the name and type.
								channelDeclaration += "\nchannel "
										+ nextChannel + "_" + branch
										+ channelType;
							}
						}
						else {
							// The channel is synchronised somewhere, so this checks whether the
							// current branch is in any of its sync groups.
							boolean branchIsInFriends = false;
							// que o canal não seja sincronizado ou seja sincronizado
							// com o ramo em questão
							for (Set<Integer> friends : realSyncLUT
									.get(HandelC.CHAN_DECL + HandelC.UNDERSCORE
											+ nextChannel)) {
								branchIsInFriends = branchIsInFriends ||  friends.contains(branch);
							}

							if (branchIsInFriends) {
								Set<Set<Integer>> setOfFriends = realSyncLUT.get(
										HandelC.CHAN_DECL + HandelC.UNDERSCORE
												+ nextChannel);

								// For each group that holds the branch, the channel is renamed to
								// the group's name, so every branch of that group gets the same
								// copy.
								for (Set<Integer> friends : setOfFriends) {

									if (friends.contains(branch)) {
										if (!rnSubstitutionList.equals("")) {
											rnSubstitutionList += " , ";
										}
										// The group name is its members in ascending order, so
										// group {1, 2} gives c_1_2 in both branches. A branch in
										// several groups gets one substitution per group.
										rnSubstitutionList += nextChannel
												+ " <- " + nextChannel + "_"
												+ SetUtil.branchesName(friends);
										
										if (substitutions.containsKey(nextChannel)) {
											List<String> list = substitutions
													.get(nextChannel);
											list.add(nextChannel + "_"
													+ SetUtil.branchesName(friends));
											substitutions.put(nextChannel, list);
										}
										else {
											List<String> list = new Vector<String>();
											list.add(nextChannel + "_"
													+ SetUtil.branchesName(friends));
											substitutions.put(nextChannel, list);
										}
										
										String channelType = "";
										
										if (channels.containsChannelType(nextChannel)) {
											List types = channels.getChannelType(nextChannel);
											if (!types.isEmpty()){
												channelType += " : ";
												for (Object t : types) {
													if( ! channelType.equals(" : ")){
														channelType += " . ";
													}
													channelType += t.toString();
												}
											}
										}

										// This is the same whole-line test as for per-branch
										// names, so a group channel declared while handling one
										// member branch is not declared again for another member.
										if (!(channelDeclaration + "\n")
												.contains("\nchannel " + nextChannel
														+ "_"
														+ SetUtil.branchesName(friends) + channelType + "\n")) {
											if (!this.renamedChannels
													.containsKey(nextChannel)) {
												List<String> rem = new Vector<String>();
												rem.add(nextChannel + "_"
														+ SetUtil.branchesName(friends));
												this.renamedChannels.put(
														nextChannel, rem);
											}
											else {
												List<String> rem = this.renamedChannels
														.get(nextChannel);
												if (!rem.contains(nextChannel
														+ "_"
														+ SetUtil.branchesName(friends))) {
													rem.add(nextChannel + "_"
															+ SetUtil.branchesName(friends));
													this.renamedChannels.put(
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
							else {
								// The channel is synchronised, but not with this branch, so the
								// branch gets its own per-branch copy, as an unsynchronised
								// channel would.
								if (!rnSubstitutionList.equals("")) {
									rnSubstitutionList += " , ";
								}
								rnSubstitutionList += nextChannel + " <- "
										+ nextChannel + "_" + branch;
								
								if (substitutions.containsKey(nextChannel)) {
									List<String> list = substitutions
											.get(nextChannel);
									list.add(nextChannel + "_" + branch);
									substitutions.put(nextChannel, list);
								}
								else {
									List<String> list = new Vector<String>();
									list.add(nextChannel + "_" + branch);
									substitutions.put(nextChannel, list);
								}

								String channelType = "";

								if (channels.containsChannelType(nextChannel)) {
									List types = channels.getChannelType(nextChannel);
									if (!types.isEmpty()){
										channelType += " : ";
										for (Object t : types) {
											if( ! channelType.equals(" : ")){
												channelType += " . ";
											}
											channelType += t.toString();
										}
									}
								}

								if (!(channelDeclaration + "\n").contains("\nchannel " + nextChannel
										+ "_" + branch + channelType + "\n")) {
									if (!this.renamedChannels
											.containsKey(nextChannel)) {
										List<String> rem = new Vector<String>();
										rem.add(nextChannel + "_" + branch);
										this.renamedChannels.put(nextChannel,
												rem);
									}
									else {
										List<String> rem = this.renamedChannels
												.get(nextChannel);
										if (!rem.contains(nextChannel + "_"
												+ branch)) {
											rem.add(nextChannel + "_" + branch);
											this.renamedChannels.put(
													nextChannel, rem);
										}
									}
									channelDeclaration += "\nchannel "
											+ nextChannel + "_" + branch
											+ channelType;
								}
							}
						}
					}

					// arguments is the trimmed toString of the recorded argument value and is
					// appended to both the renamed and the original process name; it stays empty
					// when no arguments are recorded.
					String arguments = "";
					if (procInfo.containsProcArguments(process))
						arguments = procInfo.getProcArguments(process)
								.toString().trim();

					// Each new channel name takes the in/out value of its original channel and is
					// registered under the renamed process name process_RN<branch>; channels
					// without an entry are skipped.
					if (directives.containsProcChannelInOut(process)) {
						Hashtable<String, String> chans = directives
								.getProcChannelInOut(process);
						
						for (String chan : substitutions.keySet()) {
							if (chans.containsKey(chan)){
								for (String subs : substitutions.get(chan)) {
									directives.putProcChannelInOut(process+"_RN"+branch,subs ,chans.get(chan));
								}
							}
						}
						
					}

					// For process P, branch 1, arguments (x) and substitutions c <- c_1 , d <-
					// d_1_2, this appends a comment line and then P_RN1(x) = P(x)[[c <- c_1 , d <-
					// d_1_2]].
					rnProcess += "\n" + "-- Processo " + process
							+ " renomeado\n" + process + "_RN" + branch
							+ arguments + " = " + process + arguments + "[["
							+ rnSubstitutionList + "]]\n";
				}
			}

		}

		// pegar dada branch em dado processo, seu substitution list é o processo
		// renomeado daquela branch
		setCspCode(channelDeclaration + rnProcess);
	}

	public String getCspCode() {
		return cspCode;
	}

	public void setCspCode(String cspCode) {
		this.cspCode = cspCode;
	}

}
