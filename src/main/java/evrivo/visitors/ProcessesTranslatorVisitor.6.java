package evrivo.visitors;
import evrivo.messages.Directives;
import evrivo.messages.HandelC;
import evrivo.messages.Messenger;
import evrivo.util.Branch2BranchSetLUT;
import evrivo.util.ListUtil;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The declare methods build Handel-C text by prepending to hcCode, so whatever is prepended last
 * appears first in the output.
 */
public class ProcessesTranslatorVisitor
    extends ExpressionsVisitor {

  /**
   * Source of the channel names that size and order every channel-indexed table.
   */
  private ChannelsVisitor channels;
  /**
   * Source of the forced-interleaving and real-sync LUTs, the branch count and the maximal
   * multi-sync set cardinality.
   */
  private ParallelismAnalyserVisitor parallelismAnalyser;

  /**
   * Prepends to hcCode: a comment, the semaphors of CURRENT_SYNC_STATUS_LUT and HAS_WRITER_LUT,
   * and the signal array WITHDRAW_SIGNALS[card CHANNEL] initialised with one LOGICAL_FALSE per
   * channel (each preceded by a comment with the channel name, separated by SEP_ARGUMENTS SPACE).
   */
  private void declareSynchronisationSemaphors() {
    /* Declare Synchronisation Semaphors statuses */
    String declaration = HandelC.getInstance().generateComment(
        Messenger.SYNCHRONISATION_SEMAPHORS_SIGNALS);
    // One semaphore each for CURRENT_SYNC_STATUS_LUT and HAS_WRITER_LUT.
    declaration += HandelC.SEMAPHOR + HandelC.SPACE +
        HandelC.getInstance().getSemaVarOf(HandelC.CURRENT_SYNC_STATUS_LUT) +
        HandelC.END_COMMAND;
    declaration += HandelC.SEMAPHOR + HandelC.SPACE +
        HandelC.getInstance().getSemaVarOf(HandelC.HAS_WRITER_LUT) +
        HandelC.END_COMMAND;
    // WITHDRAW_SIGNALS has one boolean signal per channel, and every signal starts false.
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
    // Every channel-indexed table uses the same ListUtil.reverse ordering of channel names.
    // Changing the order in one method alone would make index c name different channels in
    // different tables.
    List<String> channelNames = ListUtil.reverse(channels.getChannelNames());
    for (int c = 0; c < channelNames.size(); c++) {
      String channelName = channelNames.get(c);
      declaration += HandelC.getInstance().generateComment(channelName);
      declaration += HandelC.LOGICAL_FALSE;
      // A separator goes only between entries, so the last channel gets none. An empty channel
      // list yields an empty initialiser.
      if (c < channelNames.size() - 1) {
        declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
      }
    }
    declaration += HandelC.BLOCK_END + HandelC.END_COMMAND;
    // The heading comment is built into the declaration here rather than prepended afterwards, and
    // still ends up above it.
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
      // Every channel name must have an entry in the forced interleaving LUT. Otherwise
      // branchesLUT is null and the lookup below throws.
      Branch2BranchSetLUT branchesLUT = parallelismAnalyser.
          getForcedInterleavingLUT().get(channelName);
      // Each row gets getNumberOfBranches() entries, which must match the second array dimension
      // declared above.
      for (int branch = 0; branch < parallelismAnalyser.getNumberOfBranches(); branch++) {
        declaration += HandelC.getInstance().generateComment(
            HandelC.getInstance().getBranchName(branch));
        // Every branch index from 0 to getNumberOfBranches() - 1 must map to a set. An empty set
        // yields an empty union.
        Set<Integer> excludedBranches = branchesLUT.get(new Integer(branch));
        List excludedSetNames = new Vector();
        for (Integer excluded : excludedBranches) {
          excludedSetNames.add(HandelC.getInstance().getSetVarOf(
              HandelC.getInstance().getBranchName(excluded)));
        }
        // The union is built over BRANCH sets, from the set variable of each excluded branch.
        declaration += HandelC.getInstance().getSetUnionCode(excludedSetNames,
            HandelC.BRANCH);
        if (branch < parallelismAnalyser.getNumberOfBranches() - 1) {
          declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
        }
      }
      declaration += HandelC.SPACE + HandelC.BLOCK_END;
      // Rows are separated by commas, but the last row gets none.
      if (c < channelNames.size() - 1) {
        declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
      }
    }
    declaration += HandelC.BLOCK_END + HandelC.END_COMMAND;
    hcCode = declaration + hcCode;
    // The heading comment is prepended after the declaration so that it sits above it.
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
      // Channels absent from the real-sync LUT keep this empty set, so their row holds only
      // padding.
      Set<Set<Integer>> realSyncOnChannel = new HashSet<Set<Integer>> ();
      if (parallelismAnalyser.getRealSyncLUT().containsKey(channelName)) {
        realSyncOnChannel = (Set<Set<Integer>> ) parallelismAnalyser.getRealSyncLUT().get(
            channelName);
      }
      Iterator<Set<Integer>> allSyncs = realSyncOnChannel.iterator();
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
        // A separator follows a union only if more entries are to come up to
        // getMaxMultiSyncSetCard(). This assumes no channel has more real syncs than that maximum.
        if (card < parallelismAnalyser.getMaxMultiSyncSetCard()) {
          declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE +
              HandelC.COMMENT_LINE_BREAK + HandelC.SPACE;
        }
      }
      // Pads the row to the declared width. With a maximum of 3 and one real sync, the row is that
      // union followed by two empty branch sets.
      while (card < parallelismAnalyser.getMaxMultiSyncSetCard()) {
        card++;
        declaration += HandelC.getInstance().getEmptySetVarOf(HandelC.BRANCH);
        if (card < parallelismAnalyser.getMaxMultiSyncSetCard()) {
          declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE +
              HandelC.COMMENT_LINE_BREAK + HandelC.SPACE;
        }

      }
      // The space before the closing brace mirrors the space after the opening brace.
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
    // One empty branch set per channel, listed in the same channel order as the other tables.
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
    // One LOGICAL_FALSE per channel, listed in the same channel order as the other tables.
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
    // Prepended after the three defines so that it heads them.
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
    // The defines are prepended in reverse of their output order. The output reads ACTION, A_READ,
    // A_WRITE, then the card of MAX_MULTI_SYNC_SET.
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
    // Prepended last so that it heads all four defines.
    hcCode = HandelC.getInstance().generateComment(Messenger.ACTION_ON_CHANNELS) +
        hcCode;
  }

  /**
   * Prepends to hcCode the set macro expressions SET_INTER (s &amp; t), SET_DIFF (s &amp; (~t)),
   * SET_UNION (s | t) and IS_EMPTY_SET (s == 0); with run-time choice directives also the
   * RANDOM macro procedure and the RANDOM_VAR variable. A comment heads them.
   */
  private void declareAuxiliarySetMacros() {
    // Sets are bit masks, so intersection is bitwise AND.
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

    // Difference keeps the bits of s that are not set in t.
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

    // Union is bitwise OR.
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

    // A set is empty exactly when its mask equals zero.
    String isEmptyChannelSet = HandelC.MACRO_EXP + HandelC.SPACE +
        HandelC.IS_EMPTY_SET + HandelC.PAR_BEGIN +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_S) + HandelC.PAR_END +
        HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE +
        HandelC.PAR_BEGIN +
        HandelC.getInstance().getArgName(HandelC.SET, HandelC.SET_ARG_S) + HandelC.SPACE +
        HandelC.REL_EQUALS + HandelC.SPACE + HandelC.MATH_ZERO +
        HandelC.PAR_END +
        HandelC.END_COMMAND;
    // Because each macro is prepended, the output order is IS_EMPTY_SET, SET_UNION, SET_DIFF,
    // SET_INTER.
    hcCode = isEmptyChannelSet + hcCode;

    // macro procedure for generating random number
    if (directives.getIntChoice().equals(Directives.RUN_TIME)) {
      String arg = HandelC.getInstance().getArgName(HandelC.INTEGERL, HandelC.INT_ARG_I);
      // The macro procedure overwrites its argument in place by concatenating fixed bit slices of
      // it.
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
      // Prepended after RANDOM, so the variable is declared ahead of the procedure in the output.
      hcCode = declaration + hcCode;
    }
    // The heading comment goes above the random variable when it is present, and above the set
    // macros otherwise.
    hcCode = HandelC.getInstance().generateComment(Messenger.AUX_SET_MACROS) +
        hcCode;
  }

}
