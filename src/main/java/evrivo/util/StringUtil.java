package evrivo.util;

import evrivo.messages.HandelC;
import evrivo.messages.Messenger;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provides some utility methods for String objects. 
 *
 */
public class StringUtil {

	public StringUtil(){
	}
	
	/**
	 * Removes extra spaces in a string
	 */
	public static String removeExtraSpaces(String input){
		// Only the space character counts as a separator; tabs and line breaks stay inside words.
		// Example: "  a   b " becomes "a b".
		String output=""; // output string with no extra spaces
		// Returning the delimiters yields each space as its own token, so runs of spaces can be
		// skipped one token at a time.
		StringTokenizer st=new StringTokenizer(input," ",true);
		String nextWord="";
		Vector words=new Vector();
		while(st.hasMoreTokens()) {
			//carries the next word
			//discards leading extra spaces
			for (nextWord=st.nextToken(); nextWord.equals(" ")&&st.hasMoreTokens(); nextWord=st.nextToken()) {
				
			}
			// The last token is still a space when the input ends in spaces, and it is dropped
			// here.
			if (!nextWord.equals(" "))words.addElement(nextWord);
		}
		//The words are copied into the output string. Spaces are added between words.
		for (int i=0; i<words.size(); i++){
			output+=words.elementAt(i);
			if(i<words.size()-1)
            output+=" ";
		}
		return (output);
	}


	/**
	 * Returns the input string with every character contained in removeStr
	 * removed.
	 * @param input Input String
	 * @param removeStr Characters to be removed
	 * @return String
	 */
	public static String removeString(String input, String removeStr)
	{
		String output=""; // output string without the removed characters
		// removeStr is a set of delimiter characters, not a substring: removeString("a-b_c", "-_")
		// gives "abc".
		StringTokenizer st=new StringTokenizer(input,removeStr);
		while(st.hasMoreTokens()) {
			//carries the next word
			String next = (String)st.nextElement();
			output += next;
		}
		return (output);
	} 
	
	/**
	 * Returns the input string with the characters of Messenger.BREAK_LINE
	 * removed.
	 * @param input Input String
	 * @return String
	 */
	public static String removeBreakLines(String input)
	{
		return removeString(input, Messenger.BREAK_LINE);
	}
	/**
	 * Returns the input string with the characters of Messenger.RETURN
	 * removed.
	 * @param input Input String
	 * @return String
	 */
	public static String removeReturns(String input)
	{
		return removeString(input, Messenger.RETURN);
	}
	/**
	 * Returns the input string with the characters of Messenger.TAB
	 * removed.
	 * @param input Input String
	 * @return String
	 */
	public static String removeTabs(String input)
	{
		return removeString(input, Messenger.TAB);
	}
	
	/**
	 * Returns an string formed by a number of repetetions of specified character.	
	 * If n = 0 the method returns an empty string.
	 * @param c Character to be repeteated
	 * @param n Number of repetitions. n must be a positive integer
	 * @return String
	 */
	public static String repeat(char c, int n){
			// Zero or negative n gives an empty string.
			String output = "";
			for(int i=0;i<n;i++)
			{
				output = output + c;
			}
			return output;
	}
	
	
	/*
	 * Adds the number of blank spaces equal to n at the beginning of the string
	 * s therefore, providing an identation of size n.
	 * */
	public static String identation(String s, int n){
			// n of zero or less returns s unchanged.
			String output = "";
			for(int i=0;i<n;i++)
			{
				output = output + " ";
			}
			output = output + s;
			return output;
	}
	/**
	 * Inserts a line break before every match of text (a regular expression)
	 * in input.
	 * @param input
	 * @param text
	 * @return String
	 */
	public static String insertBreakLinesBefore(String input, String text)
	{
		// text is a regular expression; "$0" puts each matched text back after the line break.
		return input.replaceAll(text, Messenger.BREAK_LINE+"$0");
	}
	/**
	 * Replaces the occurrences of HandelC.COMMENT_LINE_BREAK in input with
	 * Messenger.BREAK_LINE.
	 * @param input String with the comments to be replaced
	 * @return String with line breaks replacing the comment text.  
	 * */
	public static String insertIndicatedBreakLines(String input){
		return input.replaceAll(HandelC.COMMENT_LINE_BREAK, Messenger.BREAK_LINE);
	}
	/**
	 * Inserts a carriage return at the end of the input string. 
	 * @param input
	 * @return String
	 */
	public static String insertBreakLinesAfter(String input)
	{
		return input.concat(Messenger.BREAK_LINE);
	}
	/**
	 * For all occurrences of HandelC.COMMENT_TAB in input this method substitutes
	 * these occurrences for Messenger.TAB (generating "\t" as identation 
	 * in the output code).
	 * @param input String with the comments to be replaced
	 * @return String with tabs replacing the comment text.  
	 * */
	public static String insertIndicatedTabs(String input){
		return input.replaceAll(HandelC.COMMENT_TAB, Messenger.TAB);
	}
	/**
	 * For all occurrences in input of a substring of the form
	 * HandelC.COMMENT_SPACES + {number} + HandelC.UNDERSCORE this method
	 * substitutes these occurrences for HandelC.SPACE repeated as many times
	 * as indicated by the number.
	 * Returns the input string with the comments replaced.
	 */
	public static String insertIndicatedSpaces(String input){
		// Each pass rescans from the start. The replaceAll below removes every marker with the
		// same count, so one pass serves all of them.
		for(int index = input.indexOf(HandelC.COMMENT_SPACES);
			index >= 0;
			index = input.indexOf(HandelC.COMMENT_SPACES))
		{
			String subString = input.substring(index + HandelC.COMMENT_SPACES.length());
			int indexOfUnderscore = subString.indexOf(HandelC.UNDERSCORE);
			// A marker with no following UNDERSCORE makes indexOf return -1 and substring throw; a
			// non-numeric count throws NumberFormatException.
			String numberInString = subString.substring(0, indexOfUnderscore);
			int numberOfSpaces = new Integer(numberInString).intValue(); 
			String result = "";
			for(int i = 0;i<numberOfSpaces;i++)
			{
				result += HandelC.SPACE;
			}
			// getSpace rebuilds the exact marker text, which is then used as a regular expression.
			input = input.replaceAll(getSpace(numberOfSpaces), result);
		}
		return input;
	}
	
	public static String getSpace(int numberOfSpaces)
	{
		return HandelC.COMMENT_SPACES + numberOfSpaces + HandelC.UNDERSCORE; 
	}
	
	public static void main(String[] args)
	{
		// Prints "XXX", then ten HandelC.SPACE strings, then "YYY".
		String input = "XXX" + getSpace(10)+ "YYY";
		System.out.print(insertIndicatedSpaces(input));
	}
}
