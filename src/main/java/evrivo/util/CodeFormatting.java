/*
 * Lays out generated Handel-C code as text. It normalises spacing and repeated command ends,
 * rebuilds line breaks after block and command delimiters, and then indents each line by the depth
 * of open blocks.
 */
package evrivo.util;

import evrivo.messages.HandelC;
import evrivo.messages.Messenger;

import java.util.StringTokenizer;

/**
 * set of formating functions in order to make the generated source code
 * more readable.
 *
 */
public class CodeFormatting {

    /**
     * Splits on the characters of afterString and keeps them as tokens. After each token equal to
     * afterString it appends insertString, and it trims every other token, so "a ; b" with ";"
     * becomes "a;" plus insertString plus "b".
     */
    private static String insertString(String input, String insertString, String afterString) {
        String output = "";

        StringTokenizer tokenizer = new StringTokenizer(input, afterString, true);
        while (tokenizer.hasMoreTokens()) {
            String next = tokenizer.nextToken();
            if (next.equals(afterString)) {
                output += next + insertString;
                continue;
            }
            output += next.trim();
        }
        return output;
    }

    private static String insertLineBreaks(String input, String afterString) {
        return insertString(input, Messenger.BREAK_LINE, afterString);
    }

    private static int count(char c, String str) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Indents after each line break by the number of open block characters minus closed ones,
     * counted from the start of the text. The replaceAll then drops one tab before each block end,
     * so the closing line sits at the outer level.
     */
    private static String insertTabs(String input) {
        String output = "";

        String done = "";
        String toDo = "";

        StringTokenizer tokenizer1 = new StringTokenizer(input, Messenger.BREAK_LINE, true);
        while (tokenizer1.hasMoreTokens()) {
            String next = tokenizer1.nextToken();
            done += next;
            if (next.equals(Messenger.BREAK_LINE)) {
                // indent by the number of blocks still open
                int numberOfOpenBlocks = count(HandelC.BLOCK_BEGIN.charAt(0), done);
                int numberOfCloseBlocks = count(HandelC.BLOCK_END.charAt(0), done);
                int numberOfTabs = numberOfOpenBlocks - numberOfCloseBlocks;
                output += next + StringUtil.repeat(Messenger.TAB.charAt(0), numberOfTabs);
            } else {
                output += next.trim();                
            }
        }

        output = output.replaceAll(Messenger.TAB + HandelC.BLOCK_END, HandelC.BLOCK_END );

        return output;
    }

    /**
     * Repeats until no doubled occurrence is left, because one pass can leave some: ";;;" becomes
     * ";;" and then ";".
     */
    private static String removeDoubles(String input, String remove) {
        String doubleRemove = remove + remove;
        String result = input;
        while (result.contains(doubleRemove)) {
           result = result.replace(doubleRemove, remove);
        }
        return result;
    }

    /**
     * Given a string of Handel-C code, format it so it is more human readable
     * 
     * @param input code to format
     * @return the formated code string
     */
    public static String format(String input) {

        String output = input;
        // A null input is returned as null.
        if (input == null) return output;

        while (input.contains(HandelC.SPACE + HandelC.SPACE)) {
            input = input.replaceAll(HandelC.SPACE + HandelC.SPACE, HandelC.SPACE);
        }
        output = removeDoubles(input, HandelC.END_COMMAND);
        // Existing breaks are stripped so that the layout comes only from the delimiters inserted
        // below.
        output = output.replace(Messenger.BREAK_LINE, "");
        output = output.replace(HandelC.BLOCK_BEGIN + HandelC.BLOCK_END, HandelC.BLOCK_BEGIN + HandelC.END_COMMAND + HandelC.BLOCK_END);
        output = insertLineBreaks(output, HandelC.BLOCK_BEGIN);
        output = insertLineBreaks(output, HandelC.BLOCK_END);
        output = insertLineBreaks(output, HandelC.END_COMMAND);

        output = StringUtil.insertIndicatedBreakLines(output);

        // Indentation runs after all breaks are in place, since insertTabs indents only at line
        // breaks.
        output = insertTabs(output);
        output = StringUtil.insertIndicatedSpaces(output);
        return output;
    }

    public static void main(String[] args) {
        String function = "select";
        int argNumber = 3;
        String input = "select (a, b, c)";
    }
}
