package evrivo.visitors;

import evrivo.messages.HandelC;
import evrivo.util.MathUtil;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Class responsible for translating CSP processes to Handel-C
 *
 */
public class ProcessesTranslatorVisitor extends ExpressionsVisitor {
    /**
     * Supplies the list of controls that declareMultiSyncControls walks, one declaration set per
     * entry.
     */
    private ParallelismAnalyserVisitor parallelismAnalyser;
    /**
     * Supplies getLargerClient, the widest client result, which sets the bit widths of the
     * returned values.
     */
    private MultiSyncVisitor multisyncs;

    private List<String> declareMultiSyncClient(int cardMSync , int cardMSInterruptIn , int cardMSInterruptOut) {
        List<String> prototypes = new Vector<String>(); //Vector holding the new function prototypes
        // Name suffix built from the three counts, so 3, 1 and 0 give "3x1x0". Different counts
        // give distinct function names. Two calls with the same counts emit the same names again.
        String syncCard =           Integer.toString(cardMSync) + 'x' + cardMSInterruptIn + 'x' + cardMSInterruptOut ;
        String client = ""; //Holds the new function implementation

        // Every sync channel gets its opening offer at once through par. The counter width is
        // derived from cardMSync so that i can reach the loop bound.
        if (cardMSync > 1) {
            client += "sMessageValue Local_M[" +           cardMSync + "];" +
                      "unsigned " +                        MathUtil.getUnsignedBitsForNumber(cardMSync) + 
                                                           " i; "         + 
                      "par (i=0; i" +                      HandelC.REL_LESS + cardMSync + HandelC.END_COMMAND + " i++) {" +
                                                           "{"            +
                                                           "Local_M[i].M = (integer_message)(0 @ (seqOfSync+i)->id);" +
                                                           "(seqOfSync+i)->to_sync[(seqOfSync+i)->id]!Local_M[i];"       +
                                                           "};"           +
                                                           "}"                                             +
                       "return "  +                        "sync"         + HandelC.UNDERSCORE + syncCard  +
                       "(" +                               "seqOfSync"    + 
                                ((cardMSInterruptIn  > 0)  ? ", seqOfInputNotSync"     : "") +
                                ((cardMSInterruptOut > 0)  ? ", seqOfOutputNotSync"     : "") +
                       ");"                                                                 +
                       "}\n";
        } else{ //Only ONE channel
            // With one channel there is no loop, and seqOfSync itself is the only entry.
            client += "sMessageValue Local_M;" +
                      "Local_M.M = (integer_message)(0 @ (seqOfSync)->id);" +
                      "(seqOfSync)->to_sync[(seqOfSync)->id]!Local_M;" +
                       "return "  +                        "sync"         + HandelC.UNDERSCORE + syncCard  +
                       "(" +                               "seqOfSync"    + 
                                ((cardMSInterruptIn  > 0)  ? ", seqOfInputNotSync"     : "") +
                                ((cardMSInterruptOut > 0)  ? ", seqOfOutputNotSync"     : "") +
                       ");"                                                                 +
                       "}\n";
        } // if (cardMSync > 1) {

        // Interrupt parameters appear only when their count is positive. The call to sync above
        // and the sync prototype below use the same conditions, so the argument lists match.
        String prototype = "inline "                           +
                           "integer_MS_CLIENT "           + "MultiSyncClient"         + HandelC.UNDERSCORE + syncCard  +
                           "("                                                  +
                           "psChannelOfMultiSync "        + "seqOfSync"   + 
                                ((cardMSInterruptIn  > 0)  ? ", psInterruptOfMultiSync seqOfInputNotSync"     : "") +
                                ((cardMSInterruptOut > 0)  ? ", psInterruptOfMultiSync seqOfOutputNotSync"     : "") +
                           ")"
                           ;

        // The prototype and BLOCK_BEGIN go in front of the body. The final "}\n" of the body
        // closes that block.
        client = prototype + HandelC.BLOCK_BEGIN   +
                             client;
                             
        // The returned declaration is the prototype ended with END_COMMAND.
        prototypes.add(prototype + HandelC.END_COMMAND);

        prototype = "inline "                           + "integer_MS_CLIENT "           + "sync"         + HandelC.UNDERSCORE + syncCard  + "("         +
                              "psChannelOfMultiSync "        + "seqOfSync"   + 
                                ((cardMSInterruptIn  > 0)  ? ", psInterruptOfMultiSync seqOfInputNotSync"     : "") +
                                ((cardMSInterruptOut > 0)  ? ", psInterruptOfMultiSync seqOfOutputNotSync"     : "") +
                              ")"
                              ;

        // KEEP_LOOPING is cleared at the start of each pass, and only a refused sync sets it
        // again.
        String sync = prototype                   +
                     "{"               +
                     "boolean KEEP_LOOPING;"             +
                     "integer_MS_CLIENT channelsInSync;"+
                     "sBoolValue boolean_value;"   +
                     "sMessageValue message_value;" +
                     "boolean chosenInSeqOfSync"    +
                     ((cardMSInterruptIn  > 0)  ? ", chosenInputNotSync"     : "") +
                     ((cardMSInterruptOut > 0)  ? ", chosenOutputNotSync"     : "") +
                     ";"  +
                     "integer_MS_CLIENT" + " chosenId;"    +
                     "channelsInSync = " +       cardMSync     + ';' +
                     "KEEP_LOOPING = true;"    +
                     "while (KEEP_LOOPING){"    +
                     "KEEP_LOOPING = false;"  ;

        //List of guards for the sync.
        String syncPrialt = "";
        //With more than one guard, a prialt over all the guards is generated
        if (cardMSync + cardMSInterruptIn + cardMSInterruptOut > 1) {
            //Channels guards
            for (int i = 0; i < cardMSync; i++) {
                // chosenId is the index within its own group only. The group is recorded by which
                // chosen flag is set, and the final return adds the group offset.
                syncPrialt +=    "case "                  +
                                 "(seqOfSync + " + i + ')'                 + "->from_sync" +
                                 '[' + "(seqOfSync + " + i + ')'                 + "->id]?boolean_value :{" +
                                 "chosenInSeqOfSync = true;"   + 
                                 "chosenId = "                 + i       + HandelC.END_COMMAND     +
                                 HandelC.BLOCK_END + HandelC.END_COMMAND +
                                 "break;"                                   ;
            }

            //Interrupts for InputChannels
            for (int i = 0; i < cardMSInterruptIn; i++) {
                // The input interrupt guard receives straight into the value field of its entry.
                syncPrialt +=  "case " +
                                 "*((seqOfInputNotSync + " + i + ")->interrupt)?" +
                                 "(" + "  (seqOfInputNotSync + " + i + ')'   + "-> " + "value" + ")" +
                                 " :{" +
                                 "chosenInputNotSync = true;"   +
                                 "chosenId = "                  + i     + ';'    + 
                                 HandelC.BLOCK_END + HandelC.END_COMMAND +
                                 "break;"                                   ;
            }

            //Interrupts for OutputChannels
            for (int i = 0; i < cardMSInterruptOut; i++) {
                // The output interrupt guard sends the value field of its entry.
                syncPrialt +=  "case " +
                                 "*((seqOfOutputNotSync + " + i + ")->interrupt)! " +
                                 "(" + " (seqOfOutputNotSync + " + i + ')'   + "-> " + "value" + ")" +
                                 " :{" +
                                 "chosenOutputNotSync = true;"   +
                                 "chosenId = "                  + i            + ';'    + 
                                 HandelC.BLOCK_END + HandelC.END_COMMAND +
                                 "break;"                                   ;
            }

            // The flags are cleared before each prialt, so a retried pass never sees the choice
            // from the pass before. Interrupt flags are cleared only when their count is positive,
            // matching the conditional declaration above.
            syncPrialt =  "chosenInSeqOfSync = false;" +
                              ((cardMSInterruptIn  > 0)  ? "chosenInputNotSync = false;" : "") +
                              ((cardMSInterruptOut  > 0) ? "chosenOutputNotSync = false;" : "") +
                              "prialt{"  +
                              syncPrialt +
                              "\t};"        ;
        }
        else { //if (cardMSync + cardMSInterruptIn + cardMSInterruptOut > 1) {
            // With exactly one guard there is nothing to choose between. A plain blocking read
            // replaces the prialt, and chosenId is fixed at 0.
            syncPrialt  = "seqOfSync->from_sync[seqOfSync->id]?boolean_value;"                 +
                            "chosenInSeqOfSync = true;" +
                            "chosenId = 0"  + HandelC.END_COMMAND;
        } // if (cardMSync + cardMSInterruptIn + cardMSInterruptOut > 1) {
        
        // This string ends with the closing brace of "if (chosenInSeqOfSync == true)" and no
        // semicolon, so the "else if" appended below chains onto it. The while loop is still open
        // here. Inside, the client sends its own id on to_sync and moves the value only once the
        // reply's B is true. A false reply sets KEEP_LOOPING, so the whole guard selection runs
        // again.
        sync += syncPrialt +
                "if (chosenInSeqOfSync == true) {"                                                                                                                             +
                  "unsigned " +                        MathUtil.getUnsignedBitsForNumber(cardMSync) +        " iOfWithdraw;" +
                  "sBoolValue * synchronized;"    +
                  "sMessageValue * myId;"                                                                         +
                  "synchronized = &boolean_value;"                         +
                  "myId = &message_value;"                                                          +
                  "(*myId).M = (integer_message)(0 @ (seqOfSync+chosenId)->id);"                    +
                  "(seqOfSync+chosenId)->to_sync[(seqOfSync+chosenId)->id]!(*myId);"                +
                  "(seqOfSync+chosenId)->from_sync[(seqOfSync+chosenId)->id]?(*synchronized);"      +
                   "if ((*synchronized).B == true) {"                                               +
                   "\t\t\tseq {" +
                   "\t\t\t\t\tif ((seqOfSync+chosenId)->id == MULTI_SYNC_WRITER) {" +
                                                            "\t\t\t\t\t\t(*myId).MV = ((seqOfSync+chosenId)->value);" +
                                                            "\t\t\t\t\t\t(seqOfSync+chosenId)->to_sync[(seqOfSync+chosenId)->id]!(*myId);" +
                                                            "\t\t\t\t\t} else {" +
                                                            "\t\t\t\t\t\tsBoolValue * receivedValue;" +
                                                            "\t\t\t\t\t\treceivedValue = &boolean_value;" +
                                                            "\t\t\t\t\t\t(seqOfSync+chosenId)->from_sync[(seqOfSync+chosenId)->id]?(*receivedValue);" +
                                                            "\t\t\t\t\t\t(seqOfSync+chosenId)->value = (*receivedValue).BV;" +
                                                            "\t\t\t\t\t};" + 
                                (cardMSync > 1
                                  ? "withdraw" + cardMSync + "AfterSync(seqOfSync, chosenId);"   
                                  : "" ) +

                   "\t\t\t}"        +                         
                   "} else{"                                                                        +
                   "KEEP_LOOPING = true;"                                                       +
                   "};"+
                   "}" +
                   ""       ;
        // An interrupt was taken instead of a sync, so the offers already made on the sync
        // channels are withdrawn before returning.
        if ((cardMSInterruptIn > 0) || (cardMSInterruptOut > 0)) {
            //Need to Withdraw syncs after receiving an interrupt
            sync += " else if (" + ((cardMSInterruptIn  > 0)  ? "chosenInputNotSync == true" : "") +
                      ((cardMSInterruptIn > 0) && (cardMSInterruptOut > 0) ? " || " : "") + 
                      ((cardMSInterruptOut  > 0) ? "chosenOutputNotSync == true" : "")      +     ") {" +
                             "\t\twithdraw" + cardMSync + "AfterNotSync(seqOfSync);"                                                   +
                             "\t};";
            MathUtil.getUnsignedBitsForNumber(multisyncs.getLargerClient());
            // The return numbers every guard in one range, in this order: sync channels, then
            // input interrupts, then output interrupts. With 2 sync channels, 1 input and 2
            // outputs, output interrupt 1 returns 1 + 2 + 1 = 4. The leading "};" closes the while
            // loop.
            sync += "}; if (chosenInSeqOfSync == true){return "        + "(chosenId)"
                                        + "; }"                                                   +
                      ((cardMSInterruptIn  > 0) 
                        ?    " else if (chosenInputNotSync == true){ return "          +  
                            "(chosenId + channelsInSync)" 
                                        + ";}"                  
                        : ""  )                                                               + 
                      ((cardMSInterruptOut > 0)
                        ?  " else { return " +
                                                    "(chosenId + channelsInSync + " + cardMSInterruptIn + ")" +
                           "; }"
                        : "" )                      +
                      " }";
                

        } else {
            MathUtil.getUnsignedBitsForNumber(multisyncs.getLargerClient());
            // No interrupt groups exist, so chosenId is always a sync channel index and is
            // returned as it is. The leading "};" closes the while loop.
            sync += "}; return (chosenId); }";
        }

        // The returned list always holds two declarations: the client first, then sync.
        prototypes.add(prototype + HandelC.END_COMMAND);
    
        // The client and sync are placed before all code already in hcCode, so the output of a
        // later call ends up ahead of an earlier one.
        hcCode = "\n" + client + "\n" + sync + "\n" + hcCode;

        return prototypes;
    }

    /**
     * Two-count variant. The value is passed by pointer as MSYNC_VALUE * instead of living in each
     * channel entry. Interrupt guards here carry no value of their own.
     */
    private List<String> declareMultiSyncClient_OLD(int cardSeqSync , int cardSeqNotSync) {
        List<String> prototypes = new Vector<String>(); //Vector holding the new function prototypes
        // For example, 3 and 2 give "3x2".
        String syncCard =           Integer.toString(cardSeqSync) + 'x' + cardSeqNotSync;
        String client = ""; //Holds the new function implementation

        if (cardSeqSync > 1) {
            client += "sMessageValue Local_M[" +           cardSeqSync + "];" +
                      "unsigned " +                        MathUtil.getUnsignedBitsForNumber(cardSeqSync) + 
                                                           " i; "         + 
                      "par (i=0; i" +                      HandelC.REL_LESS + cardSeqSync + HandelC.END_COMMAND + " i++) {" +
                                                           "{"            +
                                                           "Local_M[i].M = (integer_message)(0 @ (seqOfSync+i)->id);" +
                                                           "(seqOfSync+i)->to_sync[(seqOfSync+i)->id]!Local_M[i];"       +
                                                           "};"           +
                                                           "}"                                             +
                       "return "  +                        "sync"         + HandelC.UNDERSCORE + syncCard  +
                       "(" + 
                              "seqOfSync," +  
                              ((cardSeqNotSync > 0) ? "seqOfNotSync," : "")  +
                               "value"  + 
                       ");"                                                                              +
                       "}\n";
        } else{ //Only ONE channel
            client += "sMessageValue Local_M;" +
                      "Local_M.M = (integer_message)(0 @ (seqOfSync)->id);" +
                      "(seqOfSync)->to_sync[(seqOfSync)->id]!Local_M;" +
                       "return "  +                        "sync"         + HandelC.UNDERSCORE + syncCard  +
                       "(" + 
                               "seqOfSync,"                                 + 
                               ((cardSeqNotSync > 0) ? "seqOfNotSync," : "") +
                               "value"                            + 
                       ");"                                                                              +
                       "}\n";

        } // if (cardSeqSync > 1) {

        String prototype = "inline "                           +
                           "integer_MS_CLIENT "           + "MultiSyncClient"         + HandelC.UNDERSCORE + syncCard  + "("         +
                           "psChannelOfMultiSync "        + "seqOfSync," +
                           ((cardSeqNotSync > 0) ? "psInterruptOfMultiSync seqOfNotSync," : "") +
                           "MSYNC_VALUE * value"  +
                           ")"
                           ;

        client = prototype + HandelC.BLOCK_BEGIN   +
                             client;
                             
        prototypes.add(prototype + HandelC.END_COMMAND);


        prototype = "inline "                           +
                           "integer_MS_CLIENT "           + "sync"         + HandelC.UNDERSCORE + syncCard  + "("         +
                           "psChannelOfMultiSync "        + "seqOfSync," +
                           ((cardSeqNotSync > 0) ? "psInterruptOfMultiSync seqOfNotSync," : "") +
                           "MSYNC_VALUE * value"  +
                           ")"
                           ;


        // Bit widths are computed as floor(log2(n) + 1), so n = 5 gives floor(3.32) = 3 and n = 1
        // gives 1. chosenId takes the width of the larger count so it can index either group.
        String sync = prototype                   +
                     "{"               +
                     "boolean KEEP_LOOPING;"             +
                     "unsigned "                   +    
                     (int) Math.floor(Math.log(cardSeqSync) / Math.log(2) + 1)   +
                     " " + "channelsInSync;"  +
                     "sBoolValue boolean_value;"   +
                     "sMessageValue message_value;" +
                     "boolean chosenInSeqOfSync"    + ((cardSeqNotSync > 0) ? ",chosenInSeqOfNotSync;" : ";")  +
                     "unsigned "  +
                     ((cardSeqSync > cardSeqNotSync) ? (int) Math.floor(Math.log(cardSeqSync) / Math.log(2) + 1) : (int) Math.floor(Math.log(cardSeqNotSync) / Math.log(2) + 1)) +
                     " chosenId;" +
                     "channelsInSync = "+ cardSeqSync + ';' + 
                     "KEEP_LOOPING = true;"    +
                     "while (KEEP_LOOPING){"    +
                     "KEEP_LOOPING = false;"  ;

        //List of guards for the sync.
        String syncPrialt = "";
        //With more than one guard, a prialt over all the guards is generated
        if (cardSeqSync + cardSeqNotSync > 1) {
            //Channels guards
            for (int i = 0; i < cardSeqSync; i++) {
                syncPrialt +=    "case "                  +
                                 "(seqOfSync + " + i + ')'                 + "->from_sync" +
                                 '[' + "(seqOfSync + " + i + ')'                 + "->id]?boolean_value :{" +
                                 "chosenInSeqOfSync = true;"   + 
                                 "chosenId = "                 + i       + HandelC.END_COMMAND     +
                                 HandelC.BLOCK_END + HandelC.END_COMMAND +
                                 "break;"                                   ;
            }

            //Interrupts for the not synchronised channels
            for (int i = 0; i < cardSeqNotSync; i++) {
                // Interrupt guards read into syncin. Only the flag and the index are kept.
                syncPrialt +=  "case " +
                                 "*((seqOfNotSync + " + i + ")->interrupt)?" +   "syncin"                   + 
                                 " :{" +
                                 "chosenInSeqOfNotSync = true;"   +
                                 "chosenId = "                  + i     + ';'    + 
                                 HandelC.BLOCK_END + HandelC.END_COMMAND +
                                 "break;"                                   ;
            }

            syncPrialt =  "chosenInSeqOfSync = false;" +
                              ((cardSeqNotSync > 0) ? "chosenInSeqOfNotSync = false;" : "") +
                              "prialt{"  +
                              syncPrialt +
                              "\t};"        ;
        }
        else { //if (cardSeqSync + cardSeqNotSync > 1) {
            syncPrialt  = "seqOfSync->from_sync[seqOfSync->id]?boolean_value;"                 +
                            "chosenInSeqOfSync = true;" +
                            "chosenId = 0"  + HandelC.END_COMMAND;
        } // if (cardSeqSync + cardSeqNotSync > 1) {
        
        // The writer test looks the id up in BRANCH__set_LUT. After the transfer, every sync
        // channel except chosenId is withdrawn. A FLIP'd id is sent in parallel with reading the
        // reply, and a true reply is followed by a second read.
        sync += syncPrialt +
                "if (chosenInSeqOfSync == true) {"                                                   +
                  "unsigned " +  
                          (int) Math.floor(Math.log(cardSeqSync) / Math.log(2) + 1)            + 
                          " iOfWithdraw;" +
                  "sBoolValue * synchronized;"    +
                  "sMessageValue * myId;"                                                                         +
                  "synchronized = &boolean_value;"                         +
                  "myId = &message_value;"                                                          +
                  "(*myId).M = (integer_message)(0 @ (seqOfSync+chosenId)->id);"                    +
                  "(seqOfSync+chosenId)->to_sync[(seqOfSync+chosenId)->id]!(*myId);"                +
                  "(seqOfSync+chosenId)->from_sync[(seqOfSync+chosenId)->id]?(*synchronized);"      +
                   "if ((*synchronized).B == true) {"                                               +
                   "\t\t\tseq {"                                                                +
                   "\t\t\t\t{"                                                            +
                   "\t\t\t\t\tif (BRANCH__set_LUT[(seqOfSync+chosenId)->id] == MULTI_SYNC_WRITER) {" +
                                                            "\t\t\t\t\t\t(*myId).MV = (*value);" +
                                                            "\t\t\t\t\t\t(seqOfSync+chosenId)->to_sync[(seqOfSync+chosenId)->id]!(*myId);" +
                                                            "\t\t\t\t\t} else {" +
                                                            "\t\t\t\t\t\tsBoolValue * receivedValue;" +
                                                            "\t\t\t\t\t\treceivedValue = &boolean_value;" +
                                                            "\t\t\t\t\t\t(seqOfSync+chosenId)->from_sync[(seqOfSync+chosenId)->id]?(*receivedValue);" +
                                                            "\t\t\t\t\t\t(*value) = (*receivedValue).BV;" +
                                                            "\t\t\t\t\t}" + 
                   "\t\t\t\t};"            +
                   "\t\t\t\t{"                                                            +
                   "\t\t\t\t\tiOfWithdraw = 0;"                                      +
                   "\t\t\t\t\twhile (iOfWithdraw < channelsInSync){" +
                   "\t\t\t\t\t\tif (iOfWithdraw != chosenId) {" +
                   "\t\t\t\t\t\t\tpar{"+
                                                                 "\t\t\t\t\t\t\t\t{"+
                                                                        "\t\t\t\t\t\t\t\t\tsMessageValue * myId;" +
                                                                        "\t\t\t\t\t\t\t\t\tmyId = &message_value;" +
                                                                        "\t\t\t\t\t\t\t\t\t(*myId).M = FLIP(((integer_message)(0 @ (seqOfSync+iOfWithdraw)->id)));"+
                                                                        "\t\t\t\t\t\t\t\t\t(seqOfSync+iOfWithdraw)->to_sync[(seqOfSync+iOfWithdraw)->id]!(*myId);" +
                                                                 "\t\t\t\t\t\t\t\t};"+
                                                                 "\t\t\t\t\t\t\t\t{"+
                                                                        "\t\t\t\t\t\t\t\t\tsBoolValue * invite;" +
                                                                        "\t\t\t\t\t\t\t\t\tinvite = &boolean_value;" +
                                                                        "\t\t\t\t\t\t\t\t\t(seqOfSync+iOfWithdraw)->from_sync[(seqOfSync+iOfWithdraw)->id]?(*invite);" +
                                                                        "\t\t\t\t\t\t\t\t\tif ((*invite).B == true) {" +
                                                                               "\t\t\t\t\t\t\t\t\t\t(seqOfSync+iOfWithdraw)->from_sync[(seqOfSync+iOfWithdraw)->id]?(*invite);" +
                                                                        "\t\t\t\t\t\t\t\t\t}"+
                                                                  "\t\t\t\t\t\t\t\t}"+
                                                         "\t\t\t\t\t\t\t};"+
                                                  "\t\t\t\t\t\t};"+
                                                  "\t\t\t\t\t\tiOfWithdraw++;"                                                                   +
                             "\t\t\t\t\t};\t\t\t\t\t" +
                               "\t\t\t\t};" +
                               "\t\t\t}" +
                          
                          "} else{" +
                              "KEEP_LOOPING = true;"                                                       +
                          "};" +
                   "}" +
                   ""       ;

        // No sync channel was chosen, so the offers on all channels are withdrawn with no index
        // skipped.
        if (cardSeqNotSync > 0) {
            sync += " else if (chosenInSeqOfNotSync == true) {"+
                      "\t\tunsigned " +                    (int) Math.floor(Math.log(cardSeqSync) / Math.log(2) + 1) +  " iOfWithdraw;" +
                      "\t\tiOfWithdraw = 0;"                                      +
                      "\t\twhile (iOfWithdraw < channelsInSync){" +
                      "\t\t\tpar{"+
                                          "\t\t\t\t{"+
                                                 "\t\t\t\t\tsMessageValue * myId;" +
                                                 "\t\t\t\t\tmyId = &message_value;" +
                                                 "\t\t\t\t\t(*myId).M = FLIP(((integer_message)(0 @ (seqOfSync+iOfWithdraw)->id)));"+
                                                 "\t\t\t\t\t(seqOfSync+iOfWithdraw)->to_sync[(seqOfSync+iOfWithdraw)->id]!(*myId);" +
                                          "\t\t\t\t};"+
                                          "\t\t\t\t{"+
                                                 "\t\t\t\t\tsBoolValue * invite;" +
                                                 "\t\t\t\t\tinvite = &boolean_value;" +
                                                 "\t\t\t\t\t(seqOfSync+iOfWithdraw)->from_sync[(seqOfSync+iOfWithdraw)->id]?(*invite);" +
                                                 "\t\t\t\t\tif ((*invite).B == true) {" +
                                                        "\t\t\t\t\t\t(seqOfSync+iOfWithdraw)->from_sync[(seqOfSync+iOfWithdraw)->id]?(*invite);" +
                                                 "\t\t\t\t\t}"+
                                           "\t\t\t\t}"+
                                  "\t\t\t};"+
                           "\t\t\tiOfWithdraw++;"                  +         
                      "\t\t};\t" +                  
                      "\t};";
        }
               
        // This is how many more bits the widest client result needs than this function's own
        // counts.
        int differenceInSize = 
            ( MathUtil.getUnsignedBitsForNumber(multisyncs.getLargerClient()) -
              MathUtil.getUnsignedBitsForNumber(Math.max(cardSeqSync, cardSeqNotSync) ) );

        // When differenceInSize is positive, the result is widened with leading zero bits through
        // @ to match the integer_MS_CLIENT width. A not-sync choice is offset by channelsInSync.
        sync += "}; if (chosenInSeqOfSync == true){return "        +
                                        (differenceInSize > 0 
                                          ?  "(integer_MS_CLIENT)(0 @ (chosenId))"      
                                          :  "(chosenId)"
                                        )                                                   + ";" +
                      "} else return "                                               + 
                                        ( (differenceInSize > 0)
                                            ?  "(integer_MS_CLIENT)(0 @ (chosenId + channelsInSync))" 
                                            : "(chosenId + channelsInSync)" 
                                         ) + ";" +
                      " }"                      ;

        prototypes.add(prototype + HandelC.END_COMMAND);
    
        hcCode = "\n" + client + "\n" + sync + "\n" + hcCode;

        return prototypes;
    }

    /**
     * Aux declarations come first, then one set per control, in list order.
     */
    private List<String> declareMultiSyncControls() {
        List<String> prototypes = new Vector<String>();

        prototypes.addAll(declareMultiSyncControl_Aux());

        //One control declaration for every entry in the list of controls
        List<Integer> controls = parallelismAnalyser.getListOfControls();
        // Every entry, repeats included, gets its own call. An empty list leaves only the aux
        // declarations.
        ListIterator<Integer> controlsIter = controls.listIterator();
        while (controlsIter.hasNext()) {
            int control = controlsIter.next().intValue();

            prototypes.addAll(declareMultiSyncControl(control));
        } //while (controlsIter.hasNext()) {

        //Prepend a comment heading the MultiSyncControl code
        hcCode = HandelC.getInstance().generateComment("Processes MultiSyncControl") + hcCode ;
        // The heading comment was prepended after the loop, so it sits ahead of everything hcCode
        // held by then.
        return prototypes;
    }
}
