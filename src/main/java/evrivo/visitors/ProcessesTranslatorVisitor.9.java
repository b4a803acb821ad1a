package evrivo.visitors;

import evrivo.messages.HandelC;
import evrivo.messages.Messenger;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import lmf.formula.csp.node.Node;

/**
 * It translates the processes' section of the CSP file.
 */
public class ProcessesTranslatorVisitor extends ExpressionsVisitor{
	
	/**
	 * This supplies the maximal multi-sync set cardinality that sizes the MULTI_SYNC_READY macro.
	 */
	private ParallelismAnalyserVisitor parallelismAnalyser;
	
	/**
	 * Macro for functions and constants.
	 */
	private ConstantsAndFunctionsVisitor constants;
	
	private MultiSyncVisitor multisyncs;
	
	/**
	 * The position of each name in this list becomes its mutual-recursion state constant.
	 */
	private List<String> processesIds;
	
	/**
	 * Declare {@link HandelC.IS_ALREADY}.
	 * 
	 * @see HandelC.IS_ALREADY 
	 */
	private void declareIsAlready() {
		String space = HandelC.SPACE;
				
		// Macro definition line
		String macroline = HandelC.MACRO_EXP + space + HandelC.IS_ALREADY + 
						   HandelC.PAR_BEGIN +
						   HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
						   HandelC.SEP_ARGUMENTS + 
						   HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
						   HandelC.PAR_END + 
						   space + HandelC.ASSIGNMENT + space + 
						   HandelC.PAR_BEGIN;
		
		// The channel's current sync status set is the set tested for membership of the branch.
		macroline += HandelC.BRANCH_MEMBER + HandelC.PAR_BEGIN +
				     HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
				     HandelC.SEP_ARGUMENTS + 
				     HandelC.CURRENT_SYNC_STATUS_LUT + HandelC.ARRAY_BEGIN +
				     HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
				     HandelC.ARRAY_END +
				     HandelC.PAR_END +
				     HandelC.PAR_END + HandelC.END_COMMAND;
		
		// Add next line to HC program
		hcCode = macroline + hcCode;
		// Every declaration prepends its macro and then its comment, so the comment sits above the
		// macro. Declarations made later appear earlier in the output.
		String description = HandelC.getInstance().generateComment(Messenger.MACRO_IS_ALREADY);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Declare {@link HandelC.BRANCH_MEMBER}.
	 * 
	 * @see HandelC.BRANCH_MEMBER
	 */
	private void declareBranchMember() {
		String space = HandelC.SPACE;
		
		// Macro definition line
		String macroline = HandelC.MACRO_EXP + space + HandelC.BRANCH_MEMBER + 
						   HandelC.PAR_BEGIN +
						   HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
						   HandelC.SEP_ARGUMENTS + 
						   HandelC.getInstance().getArgName(HandelC.BRANCH_SET, HandelC.SET_ARG_S) +
						   HandelC.PAR_END + 
						   space + HandelC.ASSIGNMENT + space + 
						   HandelC.PAR_BEGIN;
		
		// This is a membership test as a set identity: b is in s exactly when {b} united with s
		// equals s. For s={1,3}, b=1 gives {1,3}, which is true, and b=2 gives {1,2,3}, which is
		// false.
		macroline += HandelC.SET_UNION +
					 HandelC.PAR_BEGIN + 
					 HandelC.getInstance().getSingletonSetsLookupTableName(HandelC.BRANCH) +
					 HandelC.ARRAY_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
					 HandelC.ARRAY_END + 
					 HandelC.SEP_ARGUMENTS + 
					 HandelC.getInstance().getArgName(HandelC.BRANCH_SET, HandelC.SET_ARG_S) +
					 HandelC.PAR_END + 
					 HandelC.REL_EQUALS + 
					 HandelC.getInstance().getArgName(HandelC.BRANCH_SET, HandelC.SET_ARG_S) +
					 HandelC.PAR_END + 
				     HandelC.END_COMMAND;
		
		// Add next line to HC program
		hcCode = macroline + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.MACRO_BRANCH_MEMBER);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Declare {@link HandelC.IS_SYNC_READY}.
	 * 
	 * @see HandelC.IS_SYNC_READY
	 */
	private void declareIsSyncReady() {
		String space = HandelC.SPACE;
		
		// Macro definition line
		String macroline = HandelC.MACRO_EXP + space + HandelC.IS_SYNC_READY + 
						   HandelC.PAR_BEGIN +
						   HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
						   HandelC.SEP_ARGUMENTS + 
						   HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
						   HandelC.SEP_ARGUMENTS + 
						   HandelC.getInstance().getArgName(HandelC.ACTION, HandelC.ACTION_ARG_A) +
						   HandelC.PAR_END + 
						   space + HandelC.ASSIGNMENT + space + 
						   HandelC.PAR_BEGIN;
		
		// A read is ready by itself. A write is ready only if the multi-sync readiness with this
		// branch also holds.
		macroline += HandelC.PAR_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.ACTION, HandelC.ACTION_ARG_A) +
					 HandelC.REL_EQUALS + 
					 HandelC.A_READ +
					 HandelC.PAR_END +
					 HandelC.LOGICAL_OR +
					 HandelC.PAR_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.ACTION, HandelC.ACTION_ARG_A) +
					 HandelC.REL_EQUALS + 
					 HandelC.A_WRITE +
					 HandelC.SPACE + HandelC.LOGICAL_AND + HandelC.SPACE +
					 HandelC.MULTI_SYNC_READY_WITH_ME + 
					 HandelC.PAR_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
					 HandelC.SEP_ARGUMENTS + 
					 HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
					 HandelC.PAR_END +
					 HandelC.PAR_END +
				     HandelC.PAR_END + 
				     HandelC.END_COMMAND;
		
		// Add next line to HC program
		hcCode = macroline + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.MACRO_IS_SYNC_READY);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Declare {@link HandelC.MULTI_SYNC_READY_WITH_ME}.
	 * 
	 * @see HandelC.MULTI_SYNC_READY_WITH_ME
	 */
	private void declareReadersReady() {
		String space = HandelC.SPACE;
		
		// Macro definition line
		String macroline = HandelC.MACRO_EXP + space + HandelC.MULTI_SYNC_READY_WITH_ME + 
						   HandelC.PAR_BEGIN +
						   HandelC.getInstance().getArgName(HandelC.WRITER_BRANCH, HandelC.BRANCH_ARG_B) +
						   HandelC.SEP_ARGUMENTS +
						   HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
						   HandelC.PAR_END +
						   space + HandelC.ASSIGNMENT + space +
						   HandelC.MULTI_SYNC_READY;
		
		// The writer branch is added to the channel's current sync status before the set is
		// checked against the multi-sync table.
		macroline += HandelC.PAR_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
					 HandelC.SEP_ARGUMENTS +
					 HandelC.SET_UNION +
					 HandelC.PAR_BEGIN +
					 HandelC.CURRENT_SYNC_STATUS_LUT + 
					 HandelC.ARRAY_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
					 HandelC.ARRAY_END +
					 HandelC.SEP_ARGUMENTS +
					 HandelC.getInstance().getSingletonSetsLookupTableName(HandelC.BRANCH) +
					 HandelC.ARRAY_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.WRITER_BRANCH, HandelC.BRANCH_ARG_B) +
					 HandelC.ARRAY_END +
					 HandelC.PAR_END +
					 HandelC.PAR_END +
				     HandelC.END_COMMAND;
		
		// Add next line to HC program
		hcCode = macroline + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.MACRO_READERS_READY);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Declare {@link HandelC.MULTI_SYNC_READY}.
	 * 
	 * @see HandelC.MULTI_SYNC_READY
	 */
	private void declareMultiSyncReady() {
		String space = HandelC.SPACE;
		
		// Declaration of result
		String macroline = HandelC.MACRO_EXP + space + HandelC.MULTI_SYNC_READY + 
						   HandelC.PAR_BEGIN +
						   HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
						   HandelC.SEP_ARGUMENTS +
						   HandelC.getInstance().getArgName(HandelC.BRANCH_SET, HandelC.SET_ARG_S) +
						   HandelC.PAR_END +
						   space + HandelC.ASSIGNMENT +
						   HandelC.COMMENT_LINE_BREAK;
		
		// Complete depending on maximal cardinality
		for (int i=0; i<this.parallelismAnalyser.getMaxMultiSyncSetCard(); i++) {
			macroline += space + HandelC.PAR_BEGIN +
						 HandelC.MULTI_SYNC_LUT + 
						 HandelC.ARRAY_BEGIN +
						 HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
						 HandelC.ARRAY_END +
						 HandelC.ARRAY_BEGIN + i + HandelC.ARRAY_END +
						 HandelC.REL_EQUALS +
						 HandelC.getInstance().getArgName(HandelC.BRANCH_SET, HandelC.SET_ARG_S) +
						 HandelC.PAR_END;
			
			// The OR goes only between disjuncts, never after the last one.
			if (i != this.parallelismAnalyser.getMaxMultiSyncSetCard()-1)
				macroline += space + HandelC.COMMENT_LINE_BREAK + Messenger.TAB + HandelC.LOGICAL_OR + space + HandelC.COMMENT_LINE_BREAK + space;
		}
		
		macroline += HandelC.END_COMMAND;
		
		// Add next line to HC program
		hcCode = macroline + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.MACRO_MULTI_SYNC_READY);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Declare {@link HandelC.NO_WRITER}.
	 * 
	 * @see HandelC.NO_WRITER
	 */
	private void declareNoWriter() {
		String space = HandelC.SPACE;
		
		// Macro definition line
		String macroline = HandelC.MACRO_EXP + space + HandelC.NO_WRITER + 
						   HandelC.PAR_BEGIN +
						   HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
						   HandelC.PAR_END + 
						   space + HandelC.ASSIGNMENT + space + 
						   HandelC.PAR_BEGIN;
		
		// This is true when the channel's entry in the has-writer table is false.
		macroline += HandelC.LOGICAL_NOT +
					 HandelC.HAS_WRITER_LUT +
					 HandelC.ARRAY_BEGIN +
					 HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
					 HandelC.ARRAY_END +
					 HandelC.PAR_END + 
				     HandelC.END_COMMAND;
		
		// Add next line to HC program
		hcCode = macroline + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.MACRO_HAS_WRITER);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Declare {@link HandelC.IS_AVAILABLE}.
	 * 
	 * @see HandelC.IS_AVAILABLE
	 */
	private void declareIsAvailable() {
		String space = HandelC.SPACE;
		
		// Macro definition line
		String macroline = HandelC.MACRO_EXP + space + HandelC.IS_AVAILABLE + 
						   HandelC.PAR_BEGIN +
						   HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
						   HandelC.SEP_ARGUMENTS +
						   HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
						   HandelC.PAR_END + 
						   space + HandelC.ASSIGNMENT + space + 
						   HandelC.PAR_BEGIN;
		
		// The branch is available on the channel when none of the branches forced to sync with it
		// are in the channel's current sync status.
		macroline += HandelC.IS_EMPTY_SET + 
				     HandelC.PAR_BEGIN +
				     HandelC.SET_INTER +
				     HandelC.PAR_BEGIN +
				     HandelC.FORCED_SYNC_LUT +
				     HandelC.ARRAY_BEGIN +
				     HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
				     HandelC.ARRAY_END +
				     HandelC.ARRAY_BEGIN +
				     HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) +
				     HandelC.ARRAY_END +
				     HandelC.SEP_ARGUMENTS +
				     HandelC.CURRENT_SYNC_STATUS_LUT + 
				     HandelC.ARRAY_BEGIN +
				     HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) +
				     HandelC.ARRAY_END +
				     HandelC.PAR_END +
				     HandelC.PAR_END + 
				     HandelC.PAR_END +
				     HandelC.END_COMMAND;
		
		// Add next line to HC program
		hcCode = macroline + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.MACRO_IS_AVAILABLE);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Declare macros (already generated by {@link ConstantsAndFunctionsVisitor})
	 * for functions and constants.
	 */
	private void declareConstantsAndFunctions() {
		// The definitions are prepended first and the prototypes afterwards, so in the output the
		// prototypes appear above the definitions.
		hcCode = constants.getHcCode() + hcCode;
		String description = HandelC.getInstance().generateComment(Messenger.CONSTANTS_AND_FUNCTIONS);
		// Add line with comment
		hcCode = description + hcCode;
		
		// Function prototypes
		declareConstantsAndFunctionsPrototypes();
	}
	
	/**
	 * Prototypes of functions and constants.
	 */
	private void declareConstantsAndFunctionsPrototypes() {
		String macro, name;
		
		List args;
		Enumeration keys = constants.getConstantsNames();
		// Iterate over each macro for constants
		while (keys.hasMoreElements()) {
			name = (String) keys.nextElement();
			// Arguments
			args = constants.getArguments(name);
			// Macro definition line
			macro = HandelC.MACRO_EXP + HandelC.SPACE + name;
			// A constant with no arguments gets no parentheses at all.
			if (args.size()>0) {
				macro += HandelC.PAR_BEGIN;
				for (int i=0; i<args.size(); i++) {
					macro += args.get(i);
					
					if (i < args.size()-1)
						macro += HandelC.SEP_ARGUMENTS;
				}
				macro += HandelC.PAR_END;
			}
			macro += HandelC.END_COMMAND;
			// Add next line to HC program
			hcCode = macro + hcCode;
		}
		
		String description = HandelC.getInstance().generateComment(Messenger.CONSTANTS_AND_FUNCTIONS_PROTOTYPES);
		hcCode = description + hcCode;	
	}
	
	/**
	 * Every process except {@link HandelC.MAINP} is given as identifier
	 * its index in the list of processes.
	 * The colision-free property for these identifers 
	 * will allow us to use them to define the state of the mutual recursion.
	 */
	private void declareMutualRecConstants() {
		int i;
		String pname, nextLine;
		for (i=0; i<processesIds.size(); i++) {
			pname = (String) processesIds.get(i);
			
			// Does not matter if the process is MAINP...
			if (!pname.equals(HandelC.MAINP)) {
				/**
				 * PROCESS_NAME id, where id = i
				 */
				nextLine = HandelC.getInstance().generateDefine(((String) processesIds.get(i)) + HandelC.SPACE + i);
				// Each define is prepended, so the defines come out in reverse list order, below
				// the comment added afterwards.
				hcCode = nextLine + hcCode;
			}
		}		
		
		// Show a comment explaining the colision-free property
		String description = HandelC.getInstance().generateComment(Messenger.MUTUAL_REC_STATE_DECL);
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	/**
	 * Some macros related to the Multi-sync, see {@link MultiSyncVisitor}, using the handshake protocol.
	 */
	private void declareAuxiliaryMultiSyncMacros() {
		/**
		 * FLIP(x) = -(x + 1)
		 */
		String flipFunction = 
			HandelC.MACRO_EXP + HandelC.SPACE + "FLIP" + HandelC.PAR_BEGIN + "x" + HandelC.PAR_END + HandelC.SPACE + 
			HandelC.ASSIGNMENT + HandelC.SPACE + 
			HandelC.MATH_NEG + HandelC.PAR_BEGIN + "x" + HandelC.SPACE + HandelC.MATH_SUM + HandelC.SPACE + "1" + HandelC.PAR_END +
			HandelC.END_COMMAND;
		// This is prepended like the other declarations, so its place in the output depends on the
		// call order.
		hcCode = flipFunction + hcCode;
		String description = HandelC.getInstance().generateComment("Auxiliary macros on Multi-sync");
		// Add line with comment
		hcCode = description + hcCode;
	}
	
	private List<String> declareMultiSyncClients(Node node) {
		List<String> prototypes = new Vector<String>();
		List<Integer> withdrawAfterMS = new Vector<Integer>();
		List<Integer> withdrawAfterNotMS = new Vector<Integer>();
		
		int msChannels, inputInterrupts, outputInterrupts;
		
		for (List<Integer> client : this.multisyncs.getClients()) {
			// Only clients with exactly three entries (channels, input interrupts, output
			// interrupts) are declared. Any other size is skipped silently.
			if (client.size() == 3) {
				msChannels = client.get(0);
				inputInterrupts = client.get(1);
				outputInterrupts = client.get(2);
				prototypes.addAll(this.declareMultiSyncClient(msChannels, inputInterrupts, outputInterrupts));
				
				// A withdraw-after-sync function is made only for more than one channel, since
				// excluding the only channel would leave nothing to withdraw. The contains check
				// keeps each length declared once.
				if (!withdrawAfterMS.contains(msChannels) && msChannels>1)
					withdrawAfterMS.add(msChannels);
				
				// A withdraw-after-not-sync function is needed only when the client has
				// interrupts. A length of 0 can be recorded here, and then an empty prototype is
				// returned and added to the list.
				if ((outputInterrupts>0 || inputInterrupts>0) && !withdrawAfterNotMS.contains(msChannels))
					withdrawAfterNotMS.add(msChannels);
			}
		}
		
		for (int length : withdrawAfterMS)
			prototypes.add(this.declareMultiSyncWithdraw(length, true));
		
		for (int length : withdrawAfterNotMS)
			prototypes.add(this.declareMultiSyncWithdraw(length, false));

		return prototypes;
	}
	
	/**
	 * Declares the inline function <code>withdraw&lt;length&gt;After[Not]Sync</code>,
	 * which, for each multi-sync channel (but the excluded one, after a multi-sync),
	 * sends the flipped channel id and then reads the answer, reading a second one
	 * when the first answer is true.
	 * 
	 * @return the prototype of the function, or an empty string when length is not positive
	 */
	private String declareMultiSyncWithdraw(int length, boolean isAfterMS) {	
		String prototype = "";

		// For a length of 0 or less, nothing is written to hcCode and the empty string is
		// returned.
		if (length > 0) {
			prototype = 
				"inline void withdraw" + length + "After" + (isAfterMS ? "" : "Not") + "Sync" + " (psChannelOfMultiSync channels" + 
				(isAfterMS ? ", integer_MS_CLIENT excluded)" : ")");
			
			// FLIP turns each channel id into a negative value (id 3 gives -4), and the 0 @ prefix
			// keeps the id non-negative before the cast. Single-channel functions address channels
			// directly, because no index exists there.
			String decl = 
				"par{ {sMessageValue message_value;message_value.M = FLIP(((integer_message)(0 @ (channels" + (length > 1 ? "+index" : "") + ")->id)));" +
				(length > 1 ? "(channels+index)->to_sync[(channels+index)->id]" : "(channels)->to_sync[(channels)->id]") + "!message_value; } " + 
				"{" + "sBoolValue boolean_value;" + (length > 1 ? "(channels+index)->from_sync[(channels+index)->id]" : "(channels)->from_sync[(channels)->id]") + "?boolean_value;" +
				"if (boolean_value.B == true) {" + (length > 1 ? "(channels+index)->from_sync[(channels+index)->id]" : "(channels)->from_sync[(channels)->id]") + 
				"?boolean_value; } } }";
				
			if (length > 1) {
				hcCode = 
					prototype + HandelC.BLOCK_BEGIN + "integer_MS_CLIENT index;" + "par (index = 0; index < " + length + "; index++){" + (isAfterMS ? "if (index == excluded) { delay; } else {" + decl + "}" : decl) + "} }" + hcCode;
			}
			else {
				hcCode = prototype +	HandelC.BLOCK_BEGIN + decl + HandelC.BLOCK_END + hcCode;
			}	
			
			// The separator is added only after the body is emitted, so the declaration in hcCode
			// has a body and no separator, while the returned prototype ends with one.
			prototype += HandelC.END_COMMAND;
		}
	
		return prototype;
	}
}
