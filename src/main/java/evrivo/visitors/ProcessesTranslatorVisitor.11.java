package evrivo.visitors;

import evrivo.messages.HandelC;
import evrivo.util.ListUtil;
import evrivo.util.MathUtil;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspExternalChoiceProcess;
import lmf.formula.csp.node.ACspPrefixProcess;
import lmf.formula.csp.node.ACspType;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PEvent;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.PType;

/**
 * Translates CSP processes into Handel-C text accumulated in hcCode; the multi-sync helpers below
 * prepend library code, so the order in which they run decides the order of the generated
 * declarations.
 */
public class ProcessesTranslatorVisitor extends ExpressionsVisitor {

    /**
     * Searches for the versions (numbers of interruptions and
     * multi-syncs) found in the clients of a multi-sync. This information
     * is kept in a hashtable: with keys as the number of multi-sync events and
     * values as vectors of numbers of interruptions. Example: 0 -> [0 1]
     *                                                          1 -> [1 2 3]
     */
    private Hashtable<Integer, java.util.List<Integer>> versionsOfMultiSyncClient(final Node node)
    {
        // The anonymous adapter records, for every multi-sync client shape, how many multi-sync
        // initials it offers (the key) and how many other initials it offers alongside them (the
        // values, without duplicates). For example, a choice with initials a (multi-sync), b and c
        // adds 2 under key 1. parallelismAnalyser must already be set, or the first prefix visited
        // fails on a null analyser.
        return new ExtendedDepthFirstAdapter() {

            Hashtable<Integer, java.util.List<Integer>> clients;
            int countChanInMultiSync;
            int countChanInterrupt = 0;
            boolean isExternalChoice = false;
            boolean checkedPrefix = false;
            ParallelismAnalyserVisitor parallelAnalyser;

            public Hashtable<Integer, java.util.List<Integer>> getClients (Node node, ParallelismAnalyserVisitor parallelAnalyser)
            {
                // Must be assigned before the walk, because both overridden cases query it for
                // every event.
                this.parallelAnalyser = parallelAnalyser;
                clients = new Hashtable<Integer, java.util.List<Integer>>();
                node.apply(this);
                return clients;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void caseACspPrefixProcess(ACspPrefixProcess node)
            {
                // A lone prefix on a multi-sync channel counts as one multi-sync initial with no
                // interruptions, so it is recorded as 1 -> 0.
                PEvent event = node.getEvent();
                String channelName = ((ACspEvent)event).getChannelName().toString().trim();
                // Checks if event is a synchronisation in a multi-sync
                if (parallelAnalyser.isMultiSyncChannel(channelName) == true) {
                    // Create a new vector of clients numbers
                    // of interruptions (if this is not created yet)
                    if (clients.containsKey(1)) {
                        // The list stays in the table by reference, so adding to it updates the
                        // entry directly.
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
                // Only the continuation is walked; the prefix has no children besides its event
                // and process that matter here.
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
                // Both counters are reset for each choice, so a nested choice never adds to the
                // counts of the choice that encloses it.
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
                // Choices made only of ordinary events are not multi-sync clients and add no
                // entry.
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
                    // The walk continues from the process after each initial rather than from the
                    // choice itself, so the initial prefixes are not counted a second time as lone
                    // prefixes.
                    PEvent event = (PEvent) keys.get(i);
                    Node process = initialsExtractor.getProcess(event);
                    process.apply(this);
                }
            }
        }.getClients(node, parallelismAnalyser);
    };

    // Auxiliary attributes

    private DatatypesVisitor types;
    private ChannelsVisitor channels;
    private ParallelismAnalyserVisitor parallelismAnalyser;
    private MultiSyncVisitor multisyncs;
    private Boolean useBranchIds;

    /**
     * Generates the Handel-C code for a control, invite and commit processes
     * for a multi-sync.
     * @param numberOfControl Number of clients of the multi-sync control
     * @return <code>List</code> of the prototypes for the declarations
     */
    private java.util.List<String> declareMultiSyncControl (int numberOfControl)
    {
        // Emits three Handel-C functions specialised for one client count, with the count as a
        // name suffix. They are prepended together, and the controller calls the invite function
        // that follows it, so callers must emit the returned prototypes ahead of them.
        java.util.List<String> prototypes = new Vector<String>();
        // Declare the multi-sync controller process
        String control = "MSYNC_ID numberOfClients;" +
                "boolean KEEP_LOOPING;" +
                "MSYNC_ID Local_countdown;" +
                "numberOfClients = " + numberOfControl + ";" +
                "Local_countdown = numberOfClients;" +
                "KEEP_LOOPING = true;" +
                "while(KEEP_LOOPING){" +
                    // 0 < countdown <= n | if there is writers waiting
                    "if (Local_countdown > 0 && Local_countdown <= numberOfClients) {" +
                        "sMessageValue nextoffer;" +
                        "prialt {";
                        // prialt of readers, writers and the END signal
                        for (int i = 0; i < numberOfControl; i++) {
                            // One prialt case per client, indexed 0 to numberOfControl-1; the
                            // to_sync array passed in must have at least that many channels.
                            control += "case to_sync[" + i + "]?nextoffer :{" +
                                "delay;" +
                                "};" +
                                "break;";
                        }
                        // The end signal is the only way out of the controller loop;
                        // controllersManager sends it once endSystem fires.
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
                        "Local_countdown = inviteMultiSyncControl" + numberOfControl + "(0, to_sync, from_sync);" +
                    "}" +
                "}" +
            "}";
            String prototype = "inline void MultiSyncControl" + numberOfControl + "(";
            prototype += "chan sMessageValue * to_sync,";
            prototype += "chan sBoolValue * from_sync,";
            prototype += "chan SYNC * endController)";
            control = prototype + HandelC.BLOCK_BEGIN + control;
            prototypes.add(prototype + HandelC.END_COMMAND);
            // Declare the multi-sync invite process
            String invite = "MSYNC_ID numberOfClients;" +
                "boolean KEEP_LOOPING;" +
                "numberOfClients = " + numberOfControl + ";" +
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
                "return invitePrimeMultiSyncControl" + numberOfControl + "(0,to_sync,from_sync);" +
            "}";
            prototype = "inline MSYNC_ID inviteMultiSyncControl" + numberOfControl + "(";
            prototype += "MSYNC_ID Local_i,";
            prototype += "chan sMessageValue * to_sync, ";
            prototype += "chan sBoolValue * from_sync)";
            invite = prototype + HandelC.BLOCK_BEGIN + invite;
            prototypes.add(prototype + HandelC.END_COMMAND);
            // Declare the multi-sync commit process
            String invitePrime = "MSYNC_ID numberOfClients;" +
                "boolean KEEP_LOOPING;" +
                "MSYNC_ID Local_countdown;" +
                "numberOfClients = " + numberOfControl + ";" +
                "Local_countdown = numberOfClients;" +
                "KEEP_LOOPING = true;" +
                "while(KEEP_LOOPING){" +
                    "KEEP_LOOPING = false;" +
                    "if (Local_i >= 0 && Local_i < numberOfClients){" +
                    "sMessageValue nextcommit;" +
                        "prialt {";
                        for (int i = 0; i < numberOfControl; i++) {
                            invitePrime += "case to_sync[" + i + "]?nextcommit :{" +
                                    "delay;" +
                                    "};" +
                                    "break;";
                        }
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
            prototype = "inline MSYNC_ID invitePrimeMultiSyncControl" + numberOfControl + "(";
            prototype += "MSYNC_ID Local_i,";
            prototype += "chan sMessageValue * to_sync, ";
            prototype += "chan sBoolValue * from_sync)";
            invitePrime = prototype + HandelC.BLOCK_BEGIN + invitePrime;
            prototypes.add(prototype + HandelC.END_COMMAND);
            hcCode = control + invite + invitePrime + hcCode;
            return prototypes;
    }

    /**
     * Generates three auxiliary methods for library.
     * @return <code>List</code> of the prototypes for the declarations
     */
    private java.util.List<String> declareMultiSyncControl_Aux ()
    {
        // These three functions take numberOfClients as a parameter, so one copy serves every
        // client count and they must be emitted only once.
        java.util.List<String> prototypes = new Vector<String>();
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
        String prototype = "inline MSYNC_ID syncMultiSyncControl(";
        prototype += "MSYNC_ID Local_i,";
        prototype += "MSYNC_ID countdown,";
        prototype += "MSYNC_ID numberOfClients,";
        prototype += "chan sMessageValue * to_sync,";
        prototype += "chan sBoolValue * from_sync)";
        sync = prototype + HandelC.BLOCK_BEGIN + sync;
        prototypes.add(prototype + HandelC.END_COMMAND);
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
        // Gives the countdown for the next controller round: a nonzero countdown carries over, and
        // 0 (a completed sync) restarts at numberOfClients.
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
        declareControlsManager();
        // Declaring the processes manager process for multi-sync
        hcCode += HandelC.getInstance().generateComment("Declaration of the processes manager in Multi-sync");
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
        hcCode += "processManagerMultiSync";
        hcCode += HandelC.PAR_BEGIN + HandelC.PAR_END + HandelC.BLOCK_BEGIN;
        // useBranchIds is a Boolean, so it must be set before this runs; unboxing a null here
        // throws.
        if (useBranchIds == true) {
            // Declare branch ID for current branch
            hcCode += HandelC.BRANCH + HandelC.SPACE + HandelC.BRANCH_ID + HandelC.END_COMMAND;
            hcCode += HandelC.BRANCH_ID + HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE +
                    HandelC.MATH_ZERO + HandelC.END_COMMAND;
        }
        expression.apply(this);
        // Signals the controllers manager that the system has finished, which in turn stops every
        // multi-sync controller.
        hcCode += "endSystem!syncout" + HandelC.END_COMMAND;
        hcCode += HandelC.BLOCK_END;
    }

    /**
     * Generates the Handel-C process for the manager of controllers in a
     * multi-synchronisation.
     */
    private void declareControlsManager()
    {
        // Builds one MultiSyncControl instance and one end channel per multi-sync channel, or per
        // combination of type branches when the channel is indexed. All instances run in parallel
        // with a sequence that waits for endSystem and then sends every end signal at once.
        final String HANDELC_CHANNELMANAGER = "channelManager";
        final String HANDELC_TO = "to";
        final String HANDELC_FROM = "from";

        java.util.Set<String> channels = parallelismAnalyser.getMultiSyncChannels();
        Iterator<String> channel = channels.iterator();
        String hcChannelDeclaration = "",
                hcMultiSyncControl = "",
                hcChannelAcess = "";
        int countDecl = 0;
        while(channel.hasNext()) {
            String channelName = channel.next();
            // Stays null for untyped channels; sizeChannelType then stays 0, so the loops below
            // never read it.
            java.util.List channelType = null;
            int sizeChannelType = 0;
            String hcChannelType = "";
            if (this.channels.containsChannelType(channelName)) {
                channelType = ListUtil.clone(this.channels.getChannelType(channelName));
                sizeChannelType = channelType.size();
                // Discard the communication type of the channel
                if (sizeChannelType > 0 && this.channels.isCommChannel(channelName))
                    sizeChannelType = sizeChannelType - 1;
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
            hcChannelDeclaration += HandelC.CHAN_DECL + HandelC.SPACE + HandelC.SYNC_TYPE + HandelC.SPACE +
                    "end" + HandelC.UNDERSCORE + channelName + hcChannelType + HandelC.END_COMMAND;

            // The table must hold a non-empty entry under the channel's declared name. The size of
            // the first sync set is used as the client count for all of them.
            Set<Set<Integer>> syncs = (Set) parallelismAnalyser.getRealSyncLUT().get(HandelC.CHAN_DECL + HandelC.UNDERSCORE + channelName);
            // Get cardinality of multi-synchronisation for this channel
            int card = syncs.iterator().next().size();
            List<List<String>> typeBranches = new Vector<List<String>>();
            for(int j=0; j<sizeChannelType; j++) {
                PType type = (PType) channelType.get(j);
                String nodeTypeName = ((ACspType)type).getName().getText().trim();
                String hcType = HandelC.getInstance().getHandelCTypeName(nodeTypeName);
                HandelC.getInstance().getCardVarOf(hcType);
                typeBranches.add(types.getTypeBranches(nodeTypeName));
            }
            // One controller per element of the product. For example, branches [A,B] for one index
            // type and [X] for another give end_c[A][X] and end_c[B][X].
            List<List<String>> typeBranchesDecl = ListUtil.cartesianProduct(typeBranches);
            if (typeBranchesDecl.isEmpty() == false) {
                for (List<String> decl : typeBranchesDecl) {
                   String arrayDecl = "";
                   for(String brnc : decl)
                       arrayDecl += HandelC.ARRAY_BEGIN + brnc + HandelC.ARRAY_END;
                   hcMultiSyncControl += "MultiSyncControl" + card + HandelC.PAR_BEGIN +
                              HandelC.ADDRESS + HANDELC_TO + HandelC.UNDERSCORE + channelName + arrayDecl + "[0]" + HandelC.SEP_ARGUMENTS +
                              HandelC.ADDRESS + HANDELC_FROM + HandelC.UNDERSCORE + channelName + arrayDecl + "[0]" + HandelC.SEP_ARGUMENTS +
                              HandelC.ADDRESS + HandelC.SPACE + "end" + HandelC.UNDERSCORE + channelName + arrayDecl +
                           HandelC.PAR_END + HandelC.END_COMMAND;
                    hcChannelAcess += "end" + HandelC.UNDERSCORE + channelName + arrayDecl + HandelC.OUTPUT_COMMUNICATION +
                            HandelC.SYNC_OUT + HandelC.END_COMMAND;
                    countDecl++;
                }
            }
            else {
                // When there are no index combinations, a single unindexed controller and end
                // signal are emitted.
                hcMultiSyncControl += "MultiSyncControl" + card + HandelC.PAR_BEGIN +
                              HandelC.ADDRESS + HANDELC_TO + HandelC.UNDERSCORE + channelName + "[0]" + HandelC.SEP_ARGUMENTS +
                              HandelC.ADDRESS + HANDELC_FROM + HandelC.UNDERSCORE + channelName + "[0]" + HandelC.SEP_ARGUMENTS +
                              HandelC.ADDRESS + HandelC.SPACE + "end" + HandelC.UNDERSCORE + channelName +
                           HandelC.PAR_END + HandelC.END_COMMAND;
                    hcChannelAcess += "end" + HandelC.UNDERSCORE + channelName + HandelC.OUTPUT_COMMUNICATION +
                            HandelC.SYNC_OUT + HandelC.END_COMMAND;
                    countDecl++;
            }
        }
        // The end signals go out only after endSystem is received, so controllers keep serving
        // syncs until the process manager finishes.
        String controlsManager = "inline void controllersManager () {" +
                hcChannelDeclaration +
                HandelC.PARALLEL + HandelC.BLOCK_BEGIN +
                    HandelC.SEQ + HandelC.BLOCK_BEGIN +
                        "endSystem" + HandelC.INPUT_COMMUNICATION + HandelC.SYNC_IN + HandelC.END_COMMAND +
                            HandelC.PARALLEL + HandelC.BLOCK_BEGIN +
                                hcChannelAcess + HandelC.BLOCK_END + HandelC.END_COMMAND +
                    HandelC.BLOCK_END + HandelC.END_COMMAND +
                    hcMultiSyncControl +
                HandelC.BLOCK_END + HandelC.END_COMMAND +
            HandelC.BLOCK_END;
            hcCode += controlsManager;
    }

    /**
     * Generates Handel-C define instructions for numbers needed by Multi-sync
     * types and variables functions (defined in the language itself).
     */
    private void declareMultiSyncConstants()
    {
        // Each define is prepended, so the output order is the reverse of this code: the comment,
        // bits_of_MSYNC_ID, MSYNC_ID, integer_message, and so on. That puts bits_of_MSYNC_ID
        // before the defines that use it.
        String nextline = HandelC.getInstance().generateDefine(
                "MULTI_SYNC_WRITER 0 ");
        hcCode = nextline + hcCode;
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
        // Signed and one bit wider than MSYNC_ID, so the negative withdrawal offers the controller
        // tests for fit beside any client index.
        nextline = HandelC.getInstance().generateDefine("integer_message int (bits_of_MSYNC_ID+1)");
        hcCode = nextline + hcCode;
        // Add defines for MSYNC number
        nextline = HandelC.getInstance().generateDefine("MSYNC_ID unsigned bits_of_MSYNC_ID");
        hcCode = nextline + hcCode;
        int branchesInMSync = multisyncs.getLargerMultiSyncSet();
        // Sized from one more than the largest multi-sync set. For example, a largest set of 3
        // gives the width needed for 4.
        nextline = HandelC.getInstance().generateDefine(
            "bits_of_MSYNC_ID " + MathUtil.getNumberOfBitsUnsigned(branchesInMSync+1));
        hcCode = nextline +  hcCode;
        hcCode = HandelC.getInstance().generateComment("Declaration of constants for Multi-sync") + hcCode;
    }
}
