/*
 * Walks a parsed CSP syntax tree and collects settings from marked line comments: per-process
 * channel directions, per-process argument types, set types, the main process text, the integer
 * bit width, the integer choice mode and bus names. Each comment whose trimmed text starts with
 * the directive marker is normalised, split on HandelC.SPACE and dispatched on its second token to
 * a processing method. That method checks the remaining tokens and updates the fields, or throws
 * InvalidDirectiveException carrying the directive text and line. Main text can continue over
 * later directive comments, tracked by isReadingMain. outStart substitutes SKIP for an empty main,
 * so the getters give final values only after the whole tree is visited.
 */
package evrivo.visitors;

import evrivo.exception.InvalidDirectiveException;
import evrivo.messages.Directives;
import evrivo.messages.HandelC;
import evrivo.messages.Messenger;
import evrivo.util.CspUtil;
import evrivo.util.StringUtil;

import java.util.Hashtable;
import java.util.StringTokenizer;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspLineComment;
import lmf.formula.csp.node.Start;
import lmf.formula.csp.node.TSingleLineComment;

import mathCollection.HashMathSet;
import mathCollection.MathSet;

/**
 * Reads the directives from the CSP code.
 */
public class DirectivesVisitor extends ExtendedDepthFirstAdapter {
    /**
     * Also the smallest width processIntBits accepts, so the default is a valid value.
     */
    private static int        DEFAULT_INT_BITS   = 1;
    private static String     DEFAULT_MAIN_PROC  = "";
    private static String     DEFAULT_INT_CHOICE = Directives.COMPILE_TIME;
    /**
     * Maps a process name to a Hashtable of channel name to action string.
     */
    private Hashtable         channelInOut       = new Hashtable();
    /**
     * Maps a process name to a Hashtable of argument name to type text.
     */
    private Hashtable         arguments          = new Hashtable();
    /**
     * Maps a definition name to its set type; a name may be stored only once through directives.
     */
    private Hashtable         setTypes           = new Hashtable();
    /**
     * Grows by appending tokens, so it must start empty for the SKIP fallback in outStart to
     * apply.
     */
    private String            mainProc           = DEFAULT_MAIN_PROC;
    private int               intBits;
    private String            intChoice;
    private MathSet           buses;

    // Some info for error printing ;))
    private String            currentDirective   = "";
    private int               currentLine        = 1;
    /**
     * True only while the last recognised directive was the main one, so an unrecognised directive
     * word is taken as more main text instead of an error.
     */
    private boolean           isReadingMain;

    /**
     * DirectivesVisitor constructor.
     */
    public DirectivesVisitor() {
        super();
        intBits        = DEFAULT_INT_BITS;
        intChoice      = DEFAULT_INT_CHOICE;
        isReadingMain  = false;
        buses          = new HashMathSet();
    }

    /**
     * Prints the whole process-to-channel table, including nested tables, using Hashtable's
     * toString.
     */
    public void printChannelInOut() {
        System.out.println(channelInOut);
    }

    public boolean containsProcChannelInOut(String procName) {
        return channelInOut.containsKey(procName);
    }

    /**
     * Returns the stored inner table itself, not a copy, so changes to it alter this visitor's
     * state; a process with no entry gives null.
     */
    public Hashtable getProcChannelInOut(String procName) {
        return (Hashtable) channelInOut.get(procName);
    }

    /**
     * Stores type as given, whereas the channel directive converts its type to an action through
     * HandelC first.
     */
    public void putProcChannelInOut(String procName, String name, String type) {
        if (channelInOut.containsKey(procName)) {
            Hashtable hashInOut = (Hashtable) channelInOut.get(procName);
            hashInOut.put(name, type);
        }
        else {
            Hashtable hashInOut = new Hashtable();
            hashInOut.put(name, type);
            channelInOut.put(procName, hashInOut);
        }
    }

    public boolean containsProcArguments(String procName) {
        return arguments.containsKey(procName);
    }

    /**
     * Same sharing as the channel table: the live inner table, or null when the process has no
     * argument directive.
     */
    public Hashtable getProcArguments(String procName) {
        return (Hashtable) arguments.get(procName);
    }

    /**
     * Adds one argument type, creating the process entry on first use; a repeated name overwrites
     * its earlier type.
     */
    public void putProcArguments(String procName, String name, String type) {
        if (arguments.containsKey(procName)) {
            Hashtable hashArgs = (Hashtable) arguments.get(procName);
            hashArgs.put(name, type);
        }
        else {
            Hashtable hashArgs = new Hashtable();
            hashArgs.put(name, type);
            arguments.put(procName, hashArgs);
        }
    }

    public boolean containsSetType(String def) {
        return setTypes.containsKey(def);
    }

    /**
     * Null when no set type directive named this definition.
     */
    public String getSetType(String def) {
        return (String) setTypes.get(def);
    }

    public String getMain() {
        return mainProc;
    }

    public int getIntBits() {
        return intBits;
    }

    public String getIntChoice() {
        return intChoice;
    }

    public MathSet getBuses() {
        return buses;
    }

    // ****************************
    //  METHODS TO REDEFINE        *
    // ****************************
    public void outStart(Start node) {

        // Without a main directive, the main process is SKIP.
        if (mainProc.trim().equals(""))
            mainProc = CspUtil.getSkip();
    }

    /**
     * Overrides traversal of comment nodes; comments not starting with the marker are skipped
     * without error.
     */
    public void caseACspLineComment(@SuppressWarnings("unused")				ACspLineComment node) {
        TSingleLineComment lineComment = node.getSingleLineComment();
        // The text is trimmed only for this test; processDirective works on the untrimmed text.
        if (lineComment.toString().trim().startsWith(Directives.DIRECTIVE)) {
            currentDirective = lineComment.toString();
            currentLine      = lineComment.getLine();
            processDirective(lineComment);
        }
    }

    // Asserts are not visited.
    public void caseACspAssert(@SuppressWarnings("unused")				ACspAssert node) {
    }
    // ****************************

    // ****************************
    //  ONLY FOR PROCESSING STUFF  *
    // ****************************
    @SuppressWarnings("null")
    private void processDirective(TSingleLineComment lineComment) {
        // Set again here so every exception below reports this directive even if called from
        // elsewhere.
        currentLine = lineComment.getLine();
        currentDirective = lineComment.toString();
        String directive = currentDirective;

        // Normalises whitespace before tokenising so tabs or line breaks inside the comment do not
        // become part of tokens.
        directive = StringUtil.removeBreakLines(directive);
        directive = StringUtil.removeReturns(directive);
        directive = StringUtil.removeTabs(directive);
        directive = StringUtil.removeExtraSpaces(directive);

        StringTokenizer tokenizer = new StringTokenizer(directive, HandelC.SPACE);
        // Assumes the marker is its own token; a comment holding only the marker reaches the else
        // branch and is rejected.
        tokenizer.nextToken();						// Skips the directive marker
        if (tokenizer.hasMoreTokens()) {
        	String directiveType = tokenizer.nextToken();
            if (directiveType.equals(Directives.DIR_CHANNEL_IN_OUT)) {
                isReadingMain = false;
                processChannelInOut(tokenizer);
            }
            else if (directiveType.equals(Directives.DIR_ARGUMENT)) {
                isReadingMain = false;
                processArgumentType(tokenizer);
            }
            else if (directiveType.equals(Directives.DIR_MAIN)) {
                // Sets continuation mode so that a following directive whose type word is unknown
                // is appended to main.
                isReadingMain = true;
                processMain(tokenizer);
            }
            else if (directiveType.equals(Directives.DIR_INT_BITS)) {
                isReadingMain = false;
                processIntBits(tokenizer);
            }
            else if (directiveType.equals(Directives.DIR_SET_TYPE)) {
                isReadingMain = false;
                processSetType(tokenizer);
            }
            else if (directiveType.equals(Directives.DIR_INT_CHOICE)) {
                isReadingMain = false;
                processIntChoice(tokenizer);
            }
            else if (directiveType.equals(Directives.DIR_BUSES)) {
                isReadingMain = false;
                processBuses(tokenizer);
            }
            else {
                // Continuation example: main directive "A" then a next directive "[] B" gives "A"
                // + "[]" + "B", all joined with no separator.
                if (isReadingMain)
                    processMain(directiveType, tokenizer);
                else
                    throw new InvalidDirectiveException(currentDirective, Messenger.INEXISTENT_DIRECTIVE, currentLine);
            }
        }
        else
            throw new InvalidDirectiveException(currentDirective, Messenger.INEXISTENT_DIRECTIVE, currentLine);

    }

    /**
     * Expects exactly name, type, WITHIN marker and process; a fifth token finds proc already set
     * and throws.
     */
    private void processChannelInOut(StringTokenizer tokenizer) throws InvalidDirectiveException {
        String name = null, type = null, within = null, proc = null;

        // Fills the four slots in order, one token per iteration.
        while (tokenizer.hasMoreTokens()) {
            if (name == null) {
                name = tokenizer.nextToken();
                continue;
            }
            if (type == null) {
                type = tokenizer.nextToken();
                continue;
            }
            if (within == null) {
                within = tokenizer.nextToken();
                if (!within.equals(Directives.WITHIN))
                    throw new InvalidDirectiveException(currentDirective, Messenger.EXPECTED + Directives.WITHIN, currentLine);
                continue;
            }
            if (proc != null)
                throw new InvalidDirectiveException(currentDirective, Messenger.CHANNEL_IN_OUT_TOO_MUCH_INFO, currentLine);
            else
                proc = tokenizer.nextToken();
        }

        if (name != null && type != null && within != null && proc != null) {
            // Only the two direction keywords are accepted; the stored value is the action HandelC
            // derives from that keyword, not the keyword itself.
            if (type.equals(Directives.CHANNEL_IN) || type.equals(Directives.CHANNEL_OUT)) {
            	String action = HandelC.getInstance().getActionFromDirective(type);
                // A repeated channel name for the same process replaces its earlier action.
                if (channelInOut.containsKey(proc)) {
                    Hashtable hashInOut = (Hashtable) channelInOut.get(proc);
                    hashInOut.put(name, action);
                }
                else {
                    Hashtable hashInOut = new Hashtable();
                    hashInOut.put(name, action);
                    channelInOut.put(proc, hashInOut);
                }
            }
            else
                throw new InvalidDirectiveException(currentDirective, Messenger.CHANNEL_IN_OUT_WRONG_TYPE, currentLine);
        }
        else
            throw new InvalidDirectiveException(currentDirective, Messenger.CHANNEL_IN_OUT_TOO_FEW_INFO, currentLine);
    }

    @SuppressWarnings("null")
    private void processArgumentType(StringTokenizer tokenizer) throws InvalidDirectiveException {
        // Unlike the channel directive, the type may span several tokens, up to the WITHIN marker.
        String name = null, type = null, within = null, proc = null;

        // The loop stops once type is set, so tokens after the process name are ignored rather
        // than rejected.
        while (tokenizer.hasMoreTokens() && type == null) {
            if (name == null) {
                name = tokenizer.nextToken();
                continue;
            }
            if (type == null) {
                type = "";
                // Example: "x int 8 WITHIN P" gives name "x", type "int" + SPACE + "8" + SPACE,
                // keeping the trailing separator, and process "P".
                while (tokenizer.hasMoreTokens() && within == null) {
                    String token = tokenizer.nextToken();
                    if (!token.equals(Directives.WITHIN))
                        type = type + token + HandelC.SPACE;
                    else
                        within = token;
                }
                // No WITHIN marker means all remaining tokens were consumed into the type.
                if (within == null)
                    throw new InvalidDirectiveException(currentDirective, Messenger.EXPECTED + Directives.WITHIN, currentLine);

                if (tokenizer.hasMoreTokens())
                    proc = tokenizer.nextToken();
                else
                    throw new InvalidDirectiveException(currentDirective, Messenger.EXPECTED + Messenger.PROCESS_NAME, currentLine);
                // WITHIN straight after the name leaves an empty, non-null type that passes the
                // check below.
                continue;
            }
        }

        if (name != null && type != null && within != null && proc != null) {
            // The new table made here is replaced in both branches below.
            Hashtable hashArgs = new Hashtable();
            if (arguments.containsKey(proc)) {
                hashArgs = (Hashtable) arguments.get(proc);
                hashArgs.put(name, type);
            }
            else {
                hashArgs = new Hashtable();
                hashArgs.put(name, type);
                arguments.put(proc, hashArgs);
            }
        }
        else
            throw new InvalidDirectiveException(currentDirective, Messenger.ARGUMENT_TOO_FEW_INFO, currentLine);
    }

    /**
     * Used for continuation lines, where the unrecognised type word is itself part of the main
     * text.
     */
    private void processMain(String firstWord, StringTokenizer tokenizer) throws InvalidDirectiveException {
        mainProc += firstWord;
        processMain(tokenizer);
    }

    /**
     * Tokens are concatenated without spaces, and successive main directives keep appending to the
     * same string.
     */
    private void processMain(StringTokenizer tokenizer) throws InvalidDirectiveException {
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            mainProc += token;
        }
    }

    /**
     * Takes exactly one positive decimal integer; "0" or "-3" fail the range check, "abc" fails
     * parsing, and both give the same wrong-type error.
     */
    private void processIntBits(StringTokenizer tokenizer) throws InvalidDirectiveException {
        if (tokenizer.hasMoreElements()) {
            String sizeStr = tokenizer.nextToken();
            try {
                // A value past int range also throws NumberFormatException and is reported as the
                // wrong type.
                intBits = new Integer(sizeStr).intValue();
                if (intBits < 1)
                    throw new InvalidDirectiveException(currentDirective, Messenger.INT_BITS_WRONG_TYPE, currentLine);
            }
            catch (NumberFormatException e) {
                throw new InvalidDirectiveException(currentDirective, Messenger.INT_BITS_WRONG_TYPE, currentLine);
            }
            // Checked after parsing, so a bad number is reported before surplus tokens.
            if (tokenizer.hasMoreElements())
                throw new InvalidDirectiveException(currentDirective, Messenger.INT_BITS_TOO_MUCH_INFO, currentLine);
        }
        else
            throw new InvalidDirectiveException(currentDirective, Messenger.INT_BITS_TOO_FEW_INFO, currentLine);
    }

    @SuppressWarnings("null")
	private void processSetType(StringTokenizer tokenizer) throws InvalidDirectiveException {
        String type = null, def = null;

        // The body runs at most once, since it always sets type; tokens after the definition name
        // are ignored.
        while (tokenizer.hasMoreTokens() && type == null) {
            if (type == null) {
                type = "";
                if (tokenizer.hasMoreTokens())
                    type = tokenizer.nextToken().trim();
                // With exactly two tokens the second is checked as WITHIN and then the missing
                // definition name throws below.
                if (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if (!token.equals(Directives.WITHIN))
                        throw new InvalidDirectiveException(currentDirective, Messenger.EXPECTED + Directives.WITHIN, currentLine);
                }
                if (tokenizer.hasMoreTokens())
                    def = tokenizer.nextToken().trim();
                else
                    throw new InvalidDirectiveException(currentDirective, Messenger.EXPECTED + Messenger.DEFINITION_NAME, currentLine);
                continue;
            }
        }

        // With no tokens the loop never runs, type stays null and too-few-info is reported.
        if (type != null && def != null) {
            // A second set type for the same definition is an error rather than an overwrite.
            if (setTypes.containsKey(def))
                throw new InvalidDirectiveException(currentDirective, Messenger.SET_TYPE_REDEFINED, currentLine);
            else
                setTypes.put(def, type);
        }
        else
            throw new InvalidDirectiveException(currentDirective, Messenger.SET_TYPE_TOO_FEW_INFO, currentLine);
    }

    @SuppressWarnings("null")
	private void processIntChoice(StringTokenizer tokenizer) throws InvalidDirectiveException {
        // Expects the AT marker followed by exactly one mode word.
        String at = null, type = null;

        while (tokenizer.hasMoreTokens()) {
            if (at == null) {
                at = tokenizer.nextToken();
                if (!at.equals(Directives.AT))
                    throw new InvalidDirectiveException(currentDirective, Messenger.EXPECTED + Directives.AT, currentLine);
                continue;
            }
            // A third token finds type already set and is rejected.
            if (type != null)
                throw new InvalidDirectiveException(currentDirective, Messenger.INT_CHOICE_TOO_MUCH_INFO, currentLine);
            type = tokenizer.nextToken();
        }

        if (at == null || type ==null)
            throw new InvalidDirectiveException(currentDirective, Messenger.INT_CHOICE_TOO_FEW_INFO, currentLine);

        // A later valid int-choice directive overrides an earlier one, since intChoice is simply
        // reassigned.
        if (type.equals(Directives.COMPILE_TIME) || type.equals(Directives.RUN_TIME))
            intChoice = type;
        else
            throw new InvalidDirectiveException(currentDirective, Messenger.INT_CHOICE_WRONG_TYPE, currentLine);
    }

    /**
     * Takes exactly one bus name per directive; several buses need several directives.
     */
    @SuppressWarnings("null")
	private void processBuses(StringTokenizer tokenizer) throws InvalidDirectiveException {
        String name = null;

        while (tokenizer.hasMoreTokens()) {
            if (name == null)
                name = tokenizer.nextToken();
            else
                throw new InvalidDirectiveException(currentDirective, Messenger.BUSES_TOO_MUCH_INFO, currentLine);
        }

        // Each accepted name is added to the buses set returned by getBuses.
        if (name != null)
            buses.add(name);
        else
            throw new InvalidDirectiveException(currentDirective, Messenger.BUSES_TOO_FEW_INFO, currentLine);
    }
    // ****************************
}
