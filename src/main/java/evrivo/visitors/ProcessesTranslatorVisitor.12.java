package evrivo.visitors;

import evrivo.exception.UndefinedProcessArgumentsException;
import evrivo.exception.WrongNumberOfArgumentsException;
import evrivo.messages.HandelC;
import evrivo.util.BranchActionsOnChannel;
import evrivo.util.ListUtil;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import lmf.formula.csp.node.ACspArguments;
import lmf.formula.csp.node.ACspBaseArgumentList;
import lmf.formula.csp.node.ACspBaseParamList;
import lmf.formula.csp.node.ACspInputComunication;
import lmf.formula.csp.node.ACspLinkedArgumentList;
import lmf.formula.csp.node.ACspLinkedParamList;
import lmf.formula.csp.node.ACspParameters;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PArgument;
import lmf.formula.csp.node.PArgumentList;
import lmf.formula.csp.node.PParam;
import lmf.formula.csp.node.PParamList;

/**
 * Translates CSP process definitions and calls into Handel-C text appended to hcCode, tracking
 * input variables, their renamings and types, and forced-interleaving channel sets.
 */
public class ProcessesTranslatorVisitor extends ExpressionsVisitor {

    private ProcessesInfoVisitor procsInfo;

    private ChannelsVisitor channels;

    private ParallelismAnalyserVisitor parallelismAnalyser;

    private List inputVariables;

    /**
     * Maps each input variable to a stack of types, innermost scope on top. A stack stored here is
     * never empty, because the remove helpers drop the key when the last entry is popped.
     */
    private Hashtable<String, Stack<String>> inputVarTypes;

    /**
     * Same stack discipline as inputVarTypes, holding the name each input variable is emitted as.
     */
    private Hashtable<String, Stack<String>> inputVarRenaming;

    /**
     * Stack of channel-name sets. Only the top set is read, so it must be pushed before
     * translateForcedSyncSet runs.
     */
    private Stack forcedInterleaving;

    /**
     * Unboxed in conditions, so it must be set before any argument translation or a
     * NullPointerException follows.
     */
    private Boolean useBranchIds;

    private static boolean IS_NOT_DECLARATION = false;

    private void declareMultiSyncDatatypes() {
        final String MultiSyncDatatypes =
            "\tstruct MessageValue {\t\tinteger_message M;\t\tMSYNC_VALUE MV;\t};"
                    + "struct BoolValue {\tboolean B;\tMSYNC_VALUE BV;};"
                    + "typedef struct MessageValue sMessageValue;"
                    + "typedef struct BoolValue sBoolValue;"
                    + "struct ChannelOfMultiSync {\tchan sMessageValue * to_sync;\tchan sBoolValue * from_sync;\tMSYNC_ID id; "
                    + "\tCHANNEL channel; \tMSYNC_VALUE value; };"
                    + "typedef struct ChannelOfMultiSync sChannelOfMultiSync;"
                    + "typedef struct ChannelOfMultiSync * psChannelOfMultiSync;"
                    + "struct InterruptOfMultiSync {\tchan MSYNC_INTR_VALUE * interrupt; \tMSYNC_INTR_VALUE value; };"
                    + "typedef struct InterruptOfMultiSync sInterruptOfMultiSync;"
                    + "typedef struct InterruptOfMultiSync * psInterruptOfMultiSync;";
        // Prepending puts these types above all code generated so far. The heading is prepended
        // afterwards so that it lands above the types.
        hcCode = "\n" + MultiSyncDatatypes + "\n" + hcCode;
        hcCode =
            HandelC.getInstance()
                    .generateComment("Declaration of datatypes for Multi-sync")
                    + hcCode;
    }

    /**
     * Emits MULTI_SYNC_ID_LUT[channel][branch] from the channel list reversed. Each row gets one
     * entry per branch, with no separator after the last entry or row.
     */
    private void declareMultiSyncIdLUT() {
        String declaration =
            HandelC.STATIC + HandelC.SPACE + "MSYNC_ID" + HandelC.SPACE + "MULTI_SYNC_ID_LUT"
                    + HandelC.ARRAY_BEGIN + HandelC.getInstance().getCardVarOf(HandelC.CHANNEL)
                    + HandelC.ARRAY_END + HandelC.ARRAY_BEGIN
                    + HandelC.getInstance().getCardVarOf(HandelC.BRANCH) + HandelC.ARRAY_END
                    + HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE + HandelC.BLOCK_BEGIN;
        List<String> channelNames =
            ListUtil.reverse(channels.getChannelNames());
        BranchActionsOnChannel branchActionsOnChannel =
            parallelismAnalyser.getBranchActionsOnChannel();
        for (int c = 0; c < channelNames.size(); c++) {
            String channelName = channelNames.get(c);
            declaration += HandelC.getInstance().generateComment(channelName);
            declaration += HandelC.BLOCK_BEGIN + HandelC.SPACE;

            // writers get id 0, readers of a multi-sync channel get consecutive ids from 1
            int index_multi_sync = 1;
            for (int branch = 0; branch < parallelismAnalyser.getNumberOfBranches(); branch++) {
                declaration +=
                    HandelC.getInstance().generateComment(
                        HandelC.getInstance().getBranchName(branch));
                if (parallelismAnalyser.isMultiSyncChannel(HandelC.getInstance().getChannel(
                    channelName))
                        && branchActionsOnChannel.get(channelName).containsKey(branch)) {
                    // Only the first action recorded for the branch on this channel decides writer
                    // or reader.
                    if (((String) branchActionsOnChannel.get(channelName).get(branch).iterator()
                            .next()).equals(HandelC.A_WRITE)) {
                        declaration += 0;
                    } else {
                        declaration += index_multi_sync;
                        index_multi_sync++;
                    }
                } else {
                    declaration += 0;
                }
                if (branch < parallelismAnalyser.getNumberOfBranches() - 1) {
                    declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
                }
            }
            declaration += HandelC.SPACE + HandelC.BLOCK_END;
            if (c < channelNames.size() - 1) {
                declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
            }
        }
        declaration += HandelC.BLOCK_END + HandelC.END_COMMAND;
        // Prepended like the datatypes, so whichever declare method runs last ends up first in the
        // output.
        hcCode = declaration + hcCode;
        hcCode =
            HandelC.getInstance().generateComment("ID for Multi-sync") + hcCode;
    }

    @Deprecated
    private void declareMultiSyncWriterLUT() {
        String declaration =
            HandelC.STATIC + HandelC.SPACE + "MSYNC_ID" + HandelC.SPACE + "MULTI_SYNC_WRITER_LUT"
                    + HandelC.ARRAY_BEGIN + HandelC.getInstance().getCardVarOf(HandelC.CHANNEL)
                    + HandelC.ARRAY_END + HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE
                    + HandelC.BLOCK_BEGIN;
        List<String> channelNames =
            ListUtil.reverse(channels.getChannelNames());
        for (int c = 0; c < channelNames.size(); c++) {
            String channelName = channelNames.get(c);
            declaration += HandelC.getInstance().generateComment(channelName);

            if (parallelismAnalyser.isMultiSyncChannel(HandelC.getInstance().getChannel(
                channelName))) {
                declaration += 0;
            } else {
                declaration += 0;
            }

            if (c < channelNames.size() - 1) {
                declaration += HandelC.SEP_ARGUMENTS + HandelC.SPACE;
            }
        }
        declaration += HandelC.BLOCK_END + HandelC.END_COMMAND;
        hcCode = declaration + hcCode;
        hcCode =
            HandelC.getInstance().generateComment("WRITER in Multi-sync")
                    + hcCode;
    }

    private String getForcedSyncDecl() {
        return HandelC.BRANCH + HandelC.SPACE + HandelC.BRANCH_ID;
    }

    /**
     * Builds "(branch id, p1, ..., pn)". The branch-id parameter comes first, and its separator is
     * added only when parameters follow, so a call emitted by translateRealArguments lines up with
     * this declaration.
     */
    private String translateFormalArguments(ACspParameters parameters,
        String process) {
        String code = HandelC.PAR_BEGIN;
        if (useBranchIds) {
            code += getForcedSyncDecl();
            if (parameters.getParamList() != null) {
                code += HandelC.SEP_ARGUMENTS;
            }
        }
        if (parameters.getParamList() != null) {
            Node paramsList = parameters.getParamList();
            if (paramsList instanceof ACspBaseParamList) {
                PParam parameter = ((ACspBaseParamList) paramsList).getParam();
                code += getArgumentDeclaration(parameter, process);
            } else if (paramsList instanceof ACspLinkedParamList) {
                PParam parameter = ((ACspLinkedParamList) paramsList).getParam();
                code += getArgumentDeclaration(parameter, process);
                code += HandelC.SEP_ARGUMENTS;
                while (((ACspLinkedParamList) paramsList).getNext() instanceof ACspLinkedParamList) {
                    paramsList =
                        ((ACspLinkedParamList) paramsList).getNext();
                    parameter =
                        ((ACspLinkedParamList) paramsList).getParam();
                    code += getArgumentDeclaration(parameter, process);
                    code += HandelC.SEP_ARGUMENTS;
                }
                paramsList = ((ACspLinkedParamList) paramsList).getNext();
                // A linked list whose tail is not a base node fails here with ClassCastException.
                parameter = ((ACspBaseParamList) paramsList).getParam();
                code += getArgumentDeclaration(parameter, process);
            }
        }
        code += HandelC.PAR_END;
        return code;
    }

    private String translateFormalArgumentsCopies(ACspParameters parameters,
        String process, boolean declaration, boolean argument) {
        String code = "";
        if (parameters.getParamList() != null) {
            Node paramsList = parameters.getParamList();
            if (paramsList instanceof ACspBaseParamList) {
                PParam parameter = ((ACspBaseParamList) paramsList).getParam();
                code =
                    getArgumentCopyDeclaration(parameter, process, declaration,
                        argument);
            } else if (paramsList instanceof ACspLinkedParamList) {
                PParam parameter = ((ACspLinkedParamList) paramsList).getParam();
                code =
                    getArgumentCopyDeclaration(parameter, process, declaration,
                        argument);
                while (((ACspLinkedParamList) paramsList).getNext() instanceof ACspLinkedParamList) {
                    paramsList =
                        ((ACspLinkedParamList) paramsList).getNext();
                    parameter =
                        ((ACspLinkedParamList) paramsList).getParam();
                    code +=
                        getArgumentCopyDeclaration(parameter, process,
                            declaration, argument);
                }
                paramsList = ((ACspLinkedParamList) paramsList).getNext();
                parameter = ((ACspBaseParamList) paramsList).getParam();
                code +=
                    getArgumentCopyDeclaration(parameter, process, declaration,
                        argument);
            }
        }
        return code;
    }

    /**
     * check runs before anything is written, so an arity mismatch throws without leaving a
     * half-written call in hcCode.
     */
    private void translateRealArguments(ACspProcessCallExpr node, String current) {
        ACspArguments arguments =
            (ACspArguments) node.getArguments();
        String name = node.getName().getText();
        check(name, arguments, current);
        hcCode += HandelC.PAR_BEGIN;
        if (useBranchIds) {
            // Passed first, matching the position of the branch-id parameter in
            // translateFormalArguments.
            hcCode += getBranchReference(node);
            if (arguments != null && arguments.getArgumentList() != null) {
                hcCode += HandelC.SEP_ARGUMENTS;
            }
        }
        if (arguments != null && arguments.getArgumentList() != null) {
            Node argsList = arguments.getArgumentList();
            if (argsList instanceof ACspBaseArgumentList) {
                ((ACspBaseArgumentList) argsList).getArgument().apply(this);
            } else if (argsList instanceof ACspLinkedArgumentList) {
                ((ACspLinkedArgumentList) argsList).getArgument().apply(this);
                hcCode += HandelC.SEP_ARGUMENTS;
                while (((ACspLinkedArgumentList) argsList).getNext() instanceof ACspLinkedArgumentList) {
                    argsList =
                        ((ACspLinkedArgumentList) argsList).getNext();
                    ((ACspLinkedArgumentList) argsList).getArgument().apply(this);
                    hcCode += HandelC.SEP_ARGUMENTS;
                }
                argsList = ((ACspLinkedArgumentList) argsList).getNext();
                ((ACspBaseArgumentList) argsList).getArgument().apply(this);
            }
        }
        hcCode += HandelC.PAR_END;
    }

    /**
     * Emits "copy = argument;" for each parameter of the called process.
     */
    private void translateRealArgumentsCopies(ACspProcessCallExpr node,
        String current) {
        ACspArguments arguments =
            (ACspArguments) node.getArguments();
        String name = node.getName().getText();
        check(name, arguments, current);
        if (arguments != null && arguments.getArgumentList() != null) {
            if (!procsInfo.containsProcArguments(name)) {
                throw new UndefinedProcessArgumentsException(name);
            }
            ACspParameters parameters =
                procsInfo.getProcArguments(name);
            PArgumentList argsList = arguments.getArgumentList();
            PParamList paramsList = parameters.getParamList();
            // Arguments and parameters are walked in lockstep. This relies on check having
            // accepted the same shape and length for both.
            if (argsList instanceof ACspBaseArgumentList) {
                translateRealArgumentCopy(name,
                    ((ACspBaseArgumentList) argsList).getArgument(),
                    ((ACspBaseParamList) paramsList).getParam());
            } else if (argsList instanceof ACspLinkedArgumentList) {
                // Two or more copies are wrapped in a parallel block so that all are assigned
                // together. A single copy is emitted bare.
                hcCode += HandelC.PARALLEL + HandelC.BLOCK_BEGIN;
                translateRealArgumentCopy(name,
                    ((ACspLinkedArgumentList) argsList).getArgument(),
                    ((ACspLinkedParamList) paramsList).getParam());
                while (((ACspLinkedArgumentList) argsList).getNext() instanceof ACspLinkedArgumentList) {
                    argsList =
                        ((ACspLinkedArgumentList) argsList).getNext();
                    paramsList =
                        ((ACspLinkedParamList) paramsList).getNext();
                    translateRealArgumentCopy(name,
                        ((ACspLinkedArgumentList) argsList).getArgument(),
                        ((ACspLinkedParamList) paramsList).getParam());
                }
                argsList =
                    ((ACspLinkedArgumentList) argsList).getNext();
                paramsList = ((ACspLinkedParamList) paramsList).getNext();
                translateRealArgumentCopy(name,
                    ((ACspBaseArgumentList) argsList).getArgument(),
                    ((ACspBaseParamList) paramsList).getParam());
                hcCode += HandelC.BLOCK_END;
            }
        }
    }

    private void translateRealArgumentCopy(String procName, PArgument arg,
        PParam param) {
        // The copy name comes from the parameter's trimmed text, in its non-declaration form.
        hcCode +=
            copyName(procName, param.toString().trim(),
                IS_NOT_DECLARATION) + HandelC.SPACE;
        hcCode += HandelC.ASSIGNMENT + HandelC.SPACE;
        arg.apply(this);
        hcCode += HandelC.END_COMMAND;
    }

    /**
     * Returns the union of the singleton set of each channel in the top forced-interleaving set.
     * Throws EmptyStackException if nothing has been pushed.
     */
    private String translateForcedSyncSet() {
        Set<String> forcedChannels =
            (Set<String>) forcedInterleaving.peek();
        List<String> setNames = new Vector<String>();
        for (String c : forcedChannels) {
            String singletonSet =
                HandelC.getInstance().getSetVarOf(
                    HandelC.getInstance().getChannelName(c));
            setNames.add(singletonSet);
        }
        return HandelC.getInstance().getSetUnionCode(setNames, HandelC.CHANNEL);
    }

    /**
     * A process with no recorded parameters may only be called with no arguments. Otherwise the
     * shapes must agree, and a mismatch is reported against the calling process.
     */
    private void check(String name, ACspArguments arguments, String current) {
        if (procsInfo.containsProcArguments(name)) {
            ACspParameters parameters =
                procsInfo.getProcArguments(name);
            if (!check(parameters, arguments)) {
                throw new WrongNumberOfArgumentsException(current, name);
            }
        } else if (arguments != null && arguments.getArgumentList() != null) {
            throw new WrongNumberOfArgumentsException(current, name);
        }
    }

    /**
     * True when both lists are empty, or both are non-empty with equal length.
     */
    private boolean check(ACspParameters parameters, ACspArguments arguments) {
        boolean answer = true;
        if ((arguments != null && arguments.getArgumentList() != null)
                && (parameters != null && parameters.getParamList() != null)) {
            PArgumentList argsList = arguments.getArgumentList();
            PParamList paramsList = parameters.getParamList();
            if (paramsList instanceof ACspBaseParamList
                    && argsList instanceof ACspBaseArgumentList) {
                answer = true;
            } else if (paramsList instanceof ACspLinkedParamList
                    && argsList instanceof ACspLinkedArgumentList) {
                // Advances both lists together until one of them reaches its base node. Example:
                // params (a, b, c) against args (x, y). The loop does not run because y is already
                // the base node. moreParams is true and moreArgs is false, so the result is false.
                while (((ACspLinkedParamList) paramsList).getNext() instanceof ACspLinkedParamList
                        && ((ACspLinkedArgumentList) argsList).getNext() instanceof ACspLinkedArgumentList) {
                    paramsList =
                        ((ACspLinkedParamList) paramsList).getNext();
                    argsList =
                        ((ACspLinkedArgumentList) argsList).getNext();
                }
                boolean moreParams =
                    ((ACspLinkedParamList) paramsList).getNext() instanceof ACspLinkedParamList;
                boolean moreArgs =
                    ((ACspLinkedArgumentList) argsList).getNext() instanceof ACspLinkedArgumentList;
                if (moreParams != moreArgs) {
                    answer = false;
                }
            } else {
                // A single base node against a linked list means the lengths are 1 and at least 2.
                answer = false;
            }
        } else {
            boolean anyParams =
                parameters != null && parameters.getParamList() != null;
            boolean anyArguments =
                arguments != null && arguments.getArgumentList() != null;
            if (anyParams != anyArguments) {
                answer = false;
            }
        }
        return answer;
    }

    /**
     * Returns the variable of the last input communication in comms, or null when there is none.
     */
    private String extractVarName(LinkedList comms, String channel) {
        String var = null;
        ListIterator iterator = comms.listIterator(0);
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof ACspInputComunication) {
                var =
                    ((ACspInputComunication) next).getParam().toString().trim();
            }
        }
        return var;
    }

    /**
     * Registers each input variable not yet seen, along with its renaming. The result reflects
     * only the last input communication: its variable if it was new, or null if it was already
     * registered or there was no input.
     */
    private String checkInput(LinkedList comms, String channel) {
        String var = null;
        ListIterator iterator = comms.listIterator(0);
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof ACspInputComunication) {
                var =
                    ((ACspInputComunication) next).getParam().toString().trim();
                if (!inputVariables.contains(var)) {
                    inputVariables.add(var);
                    includeInputVarRenaming(var, channel);
                } else {
                    var = null;
                }
            }
        }
        return var;
    }

    private void includeInputVarRenaming(String var, String channel) {
        String renaming = var;
        // Input on a bus channel is read through the bus's variable instead of the CSP variable
        // name.
        if (channels.getBuses().contains(channel)) {
            renaming = HandelC.getInstance().getInBusVarName(channel);
        }
        // Removing and then re-putting the entry keeps a single stack per variable. Pushing
        // shadows the outer renaming until removeInputVarRenaming pops it.
        Stack renamingStack = inputVarRenaming.remove(var);
        if (renamingStack == null) {
            renamingStack = new Stack<String>();
        }
        renamingStack.push(renaming);
        inputVarRenaming.put(var, renamingStack);
    }

    private void removeInputVarRenaming(String var) {
        Stack renamingStack = inputVarRenaming.remove(var);
        if (renamingStack != null) {
            renamingStack.pop();
            // The key is dropped once its stack is empty, so presence in the map means a renaming
            // is active.
            if (!renamingStack.isEmpty()) {
                inputVarRenaming.put(var, renamingStack);
            }
        }
    }

    private void includeInputVarType(String var, String type) {
        Stack typeStack = inputVarTypes.remove(var);
        if (typeStack == null) {
            typeStack = new Stack<String>();
        }
        typeStack.push(type);
        inputVarTypes.put(var, typeStack);
    }

    private void removeInputVarType(String var) {
        Stack typeStack = inputVarTypes.remove(var);
        if (typeStack != null) {
            typeStack.pop();
            if (!typeStack.isEmpty()) {
                inputVarTypes.put(var, typeStack);
            }
        }
    }

    /**
     * The semaphore calls below share the argument order branch reference, channel name, action.
     */
    private String getTryJoinSema(Node node, String c, String action) {
        return HandelC.TRY_JOIN_SEMAPHOR + HandelC.PAR_BEGIN
                + getBranchReference(node) + HandelC.SEP_ARGUMENTS
                + HandelC.getInstance().getChannelName(c)
                + HandelC.SEP_ARGUMENTS + action + HandelC.PAR_END;
    }

    private String getJoinSema(Node node, String c, String action) {
        return HandelC.JOIN_SEMAPHOR + HandelC.PAR_BEGIN
                + getBranchReference(node) + HandelC.SEP_ARGUMENTS
                + HandelC.getInstance().getChannelName(c)
                + HandelC.SEP_ARGUMENTS + action + HandelC.PAR_END;
    }

    private String getLeaveSema(Node node, String c, String action) {
        return HandelC.LEAVE_SEMAPHOR + HandelC.PAR_BEGIN
                + getBranchReference(node) + HandelC.SEP_ARGUMENTS
                + HandelC.getInstance().getChannelName(c)
                + HandelC.SEP_ARGUMENTS + action + HandelC.PAR_END;
    }

    private String getConfirmReaders(Node node, String c, String action) {
        return HandelC.CONFIRM_READERS + HandelC.PAR_BEGIN
                + getBranchReference(node) + HandelC.SEP_ARGUMENTS
                + HandelC.getInstance().getChannelName(c) + HandelC.PAR_END;
    }

    /**
     * Sets the channel's entry in the withdraw-signal array to true.
     */
    private String getSendWithdrawSignal(String c) {
        return HandelC.WITHDRAW_SIGNALS + HandelC.ARRAY_BEGIN
                + HandelC.getInstance().getChannelName(c) + HandelC.ARRAY_END
                + HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE
                + HandelC.LOGICAL_TRUE;
    }

    private String getChannelSemaphor(String chan) {
        String semaphor = HandelC.getInstance().getSetVarOf(chan);
        return semaphor;
    }
}
