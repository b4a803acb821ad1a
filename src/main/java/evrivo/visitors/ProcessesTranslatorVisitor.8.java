package evrivo.visitors;
import static evrivo.messages.HandelC.*;
import static evrivo.messages.Messenger.MACRO_JOIN_SEMAPHOR;
import static evrivo.messages.Messenger.MACRO_LOCK_VARIABLE;
import static evrivo.messages.Messenger.MACRO_MAY_JOIN;
import static evrivo.messages.Messenger.MACRO_TRY_JOIN_SEMAPHOR;
import static evrivo.messages.Messenger.MACRO_TRY_LEAVE_SEMAPHOR;

import evrivo.messages.HandelC;

/**
 * Emits the Handel-C helpers that let a branch join or leave a channel's synchronisation. Each
 * declare method prepends its text to hcCode, so the method called last ends up at the top of the
 * output.
 */
public class ProcessesTranslatorVisitor extends ExpressionsVisitor {


	/**
	 * Emits a void function that blocks until the branch has joined. It makes one try, then
	 * retries with a delay each pass until the try succeeds.
	 */
	private void declareJoinSemaphor() 
	{
		String joinSema = INLINE + SPACE + VOID + SPACE + JOIN_SEMAPHOR + 
				PAR_BEGIN +
				BRANCH + SPACE + HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) +
				SEP_ARGUMENTS +
				CHANNEL + SPACE + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) +
				SEP_ARGUMENTS +
				ACTION + SPACE + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) +
				PAR_END +
				BLOCK_BEGIN +
					BOOLEAN + SPACE + HAS_JOINED + END_COMMAND +
					HAS_JOINED + SPACE + ASSIGNMENT + SPACE + TRY_JOIN_SEMAPHOR +
					PAR_BEGIN + HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + SEP_ARGUMENTS 
					+ HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + SEP_ARGUMENTS 
					+ HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + PAR_END + END_COMMAND +
					WHILE + PAR_BEGIN + LOGICAL_NOT + HAS_JOINED + PAR_END + 
					BLOCK_BEGIN +
						HAS_JOINED + SPACE + ASSIGNMENT + SPACE + TRY_JOIN_SEMAPHOR + PAR_BEGIN 
						+ HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + SEP_ARGUMENTS 
						+ HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + SEP_ARGUMENTS 
						+ HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + PAR_END + END_COMMAND +
						DELAY + END_COMMAND + 
					BLOCK_END +
				BLOCK_END
		;
		
		// the macro is prepended first so that its comment ends up above it
		hcCode = joinSema + hcCode;
		
		// The comment is prepended after the macro, so it lands directly above it.
		hcCode = HandelC.getInstance().generateComment(MACRO_JOIN_SEMAPHOR) + hcCode;
	}
	
	/**
	 * Emits a boolean function for one join attempt. MAY_JOIN is tested once without locks, so a
	 * refused join never locks. It is tested again after both semaphores are held, because the
	 * state may change between the first test and the locks.
	 */
	private void declareTryJoinSemaphor()
	{
		String tryJoinSema = INLINE + SPACE + BOOLEAN + SPACE + TRY_JOIN_SEMAPHOR + 
				PAR_BEGIN + 
				BRANCH + SPACE + HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) +
				SEP_ARGUMENTS +
				CHANNEL + SPACE + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) +
				SEP_ARGUMENTS +
				ACTION + SPACE + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) +
				PAR_END + SPACE + 
				BLOCK_BEGIN +
					BOOLEAN + SPACE + HAS_JOINED + END_COMMAND +
					IF + PAR_BEGIN + MAY_JOIN + 
					PAR_BEGIN + HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) +
					SEP_ARGUMENTS + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + 
					SEP_ARGUMENTS + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + 
					PAR_END + 
					PAR_END + 
					BLOCK_BEGIN +
					LOCK_VAR + PAR_BEGIN + ADDRESS + HandelC.getInstance().getSemaVarOf(CURRENT_SYNC_STATUS_LUT) + 
					PAR_END + END_COMMAND + LOCK_VAR + PAR_BEGIN + ADDRESS +
					HandelC.getInstance().getSemaVarOf(HAS_WRITER_LUT) + PAR_END + END_COMMAND +
						IF + PAR_BEGIN + MAY_JOIN + PAR_BEGIN + 
						HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + SEP_ARGUMENTS + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + 
						SEP_ARGUMENTS + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + PAR_END + PAR_END + 
				
						BLOCK_BEGIN +
							CURRENT_SYNC_STATUS_LUT + ARRAY_BEGIN + HandelC.getInstance().getArgName(
							CHANNEL, CHANNEL_ARG_C) + ARRAY_END + SPACE + ASSIGNMENT + SPACE + 
							SET_UNION + PAR_BEGIN + CURRENT_SYNC_STATUS_LUT + ARRAY_BEGIN +
							HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + ARRAY_END + SEP_ARGUMENTS +
							HandelC.getInstance().getSingletonSetsLookupTableName(BRANCH) +  ARRAY_BEGIN +
							HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + ARRAY_END + PAR_END + END_COMMAND + 
							IF + PAR_BEGIN + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + REL_EQUALS + A_WRITE+ 
							PAR_END + 
							BLOCK_BEGIN +
								HAS_WRITER_LUT + ARRAY_BEGIN + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C)+
								ARRAY_END + SPACE + ASSIGNMENT + SPACE + LOGICAL_TRUE + END_COMMAND +
							BLOCK_END +
							
							HAS_JOINED + SPACE + ASSIGNMENT + SPACE + LOGICAL_TRUE + END_COMMAND +
						BLOCK_END +
					ELSE + 
					BLOCK_BEGIN +
						HAS_JOINED + SPACE + ASSIGNMENT + SPACE + LOGICAL_FALSE + END_COMMAND +
					BLOCK_END +
				RELEASE_SEMAPHOR + PAR_BEGIN +
				HandelC.getInstance().getSemaVarOf(CURRENT_SYNC_STATUS_LUT) + PAR_END + END_COMMAND +
				RELEASE_SEMAPHOR + PAR_BEGIN + HandelC.getInstance().getSemaVarOf(HAS_WRITER_LUT) + 
				PAR_END + END_COMMAND +
			BLOCK_END + 
			ELSE + 
			BLOCK_BEGIN +
				HAS_JOINED + SPACE + ASSIGNMENT + SPACE + LOGICAL_FALSE + END_COMMAND +
			BLOCK_END + RETURN + SPACE + HAS_JOINED + END_COMMAND +
			BLOCK_END
		;
	
		// Prepended, so this function appears above any code already in hcCode.
		hcCode = tryJoinSema + hcCode;
		
		hcCode = HandelC.getInstance().generateComment(MACRO_TRY_JOIN_SEMAPHOR) + hcCode;
	}
	
	
	/**
	 * Emits the mirror of the join attempt. It uses MAY_LEAVE and removes the branch's singleton
	 * set with SET_DIFF. A write action clears the writer flag instead of setting it.
	 */
	private void declareTryLeaveSemaphor()
	{
		String tryLeaveSema = INLINE + SPACE + BOOLEAN + SPACE + TRY_LEAVE_SEMAPHOR + 
				PAR_BEGIN + 
				BRANCH + SPACE + HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) +
				SEP_ARGUMENTS +
				CHANNEL + SPACE + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) +
				SEP_ARGUMENTS +
				ACTION + SPACE + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) +
				PAR_END + SPACE +
				BLOCK_BEGIN +
					BOOLEAN + SPACE + HAS_LEFT + END_COMMAND +
					IF + PAR_BEGIN + MAY_LEAVE + 
					PAR_BEGIN + HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + 
					SEP_ARGUMENTS +
					HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + SEP_ARGUMENTS + 
					HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + PAR_END +
					PAR_END +
					BLOCK_BEGIN +
						LOCK_VAR + PAR_BEGIN + ADDRESS + HandelC.getInstance().getSemaVarOf(CURRENT_SYNC_STATUS_LUT)
						+ PAR_END + END_COMMAND + 
						LOCK_VAR  + PAR_BEGIN + ADDRESS + HandelC.getInstance().getSemaVarOf(HAS_WRITER_LUT) 
						+ PAR_END + END_COMMAND + 
						
						IF + PAR_BEGIN + MAY_LEAVE + PAR_BEGIN +
						HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + 
						SEP_ARGUMENTS + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + 
						SEP_ARGUMENTS + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + PAR_END + PAR_END +
					
						BLOCK_BEGIN +
							CURRENT_SYNC_STATUS_LUT + ARRAY_BEGIN + HandelC.getInstance().getArgName(
							CHANNEL, CHANNEL_ARG_C) + ARRAY_END + SPACE + ASSIGNMENT + SPACE + 
							SET_DIFF + PAR_BEGIN + CURRENT_SYNC_STATUS_LUT + ARRAY_BEGIN +
							HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + ARRAY_END + SEP_ARGUMENTS +
							HandelC.getInstance().getSingletonSetsLookupTableName(BRANCH) +  ARRAY_BEGIN +
							HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + ARRAY_END + PAR_END + END_COMMAND + 
							IF + PAR_BEGIN + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + REL_EQUALS + A_WRITE+ 
							PAR_END + 
							BLOCK_BEGIN +
								HAS_WRITER_LUT + ARRAY_BEGIN + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C)+
								ARRAY_END + SPACE + ASSIGNMENT + SPACE + LOGICAL_FALSE + END_COMMAND +
							BLOCK_END +
							HAS_LEFT + SPACE + ASSIGNMENT + SPACE + LOGICAL_TRUE + END_COMMAND + 
						BLOCK_END + 
					ELSE + 
					BLOCK_BEGIN +
						HAS_LEFT + SPACE + ASSIGNMENT + SPACE + LOGICAL_FALSE + END_COMMAND +
					BLOCK_END + 
					RELEASE_SEMAPHOR + PAR_BEGIN +
					HandelC.getInstance().getSemaVarOf(CURRENT_SYNC_STATUS_LUT) + PAR_END + END_COMMAND + 
					RELEASE_SEMAPHOR + PAR_BEGIN + 
					HandelC.getInstance().getSemaVarOf(HAS_WRITER_LUT) + PAR_END + END_COMMAND + 
				BLOCK_END + 
				ELSE + 
				BLOCK_BEGIN +
					HAS_LEFT + SPACE + ASSIGNMENT + SPACE + LOGICAL_FALSE + END_COMMAND +
				BLOCK_END +
				RETURN + SPACE + HAS_LEFT + END_COMMAND +
			BLOCK_END
		;
		
		hcCode = tryLeaveSema + hcCode;
		
		hcCode = HandelC.getInstance().generateComment(MACRO_TRY_LEAVE_SEMAPHOR) + hcCode;
	}
	
	/**
	 * Emits a function that takes the semaphore by reference and spins, with a delay per pass,
	 * while TRY_SEMAPHOR returns zero. It returns only once the semaphore is held and never gives
	 * up.
	 */
	private void declareLockVariable() {		
		String lockVariable = INLINE + SPACE + VOID + SPACE + LOCK_VAR +  
					PAR_BEGIN  + SEMAPHOR + SPACE + REFERENCE + 
					HandelC.getInstance().getArgName(SEMAPHOR, SET_ARG_S) + PAR_END + 
					BLOCK_BEGIN + 
						WHILE + PAR_BEGIN + TRY_SEMAPHOR + PAR_BEGIN + REFERENCE + 
						HandelC.getInstance().getArgName(SEMAPHOR, SET_ARG_S) + PAR_END + 
						REL_EQUALS + MATH_ZERO + PAR_END + SPACE + DELAY +  END_COMMAND +
					BLOCK_END
		;
		
		hcCode = lockVariable + hcCode;
		
		hcCode = HandelC.getInstance().generateComment(MACRO_LOCK_VARIABLE) + hcCode;
	}
	
	/**
	 * Emits a macro expression. A branch may join if IS_ALREADY holds for it on the channel.
	 * Otherwise it needs both IS_AVAILABLE and IS_SYNC_READY. Only IS_SYNC_READY also takes the
	 * action.
	 */
	private void declareMayJoin() {
		
		String mayJoin = MACRO_EXP + SPACE + MAY_JOIN + PAR_BEGIN +
				HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + SEP_ARGUMENTS 
				+ HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + SEP_ARGUMENTS 
				+ HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + PAR_END + SPACE + 
				ASSIGNMENT + SPACE + PAR_BEGIN + PAR_BEGIN + IS_ALREADY + PAR_BEGIN +
				HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + 
				SEP_ARGUMENTS + HandelC.getInstance().getArgName(CHANNEL,CHANNEL_ARG_C) + PAR_END + PAR_END + 
				SPACE + LOGICAL_OR + SPACE + PAR_BEGIN + IS_AVAILABLE + PAR_BEGIN +
				HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + 
				SEP_ARGUMENTS + HandelC.getInstance().getArgName(CHANNEL,CHANNEL_ARG_C) + PAR_END + SPACE + 
				LOGICAL_AND + SPACE + IS_SYNC_READY + PAR_BEGIN + HandelC.getInstance().getArgName(BRANCH, BRANCH_ARG_B) + 
				SEP_ARGUMENTS + HandelC.getInstance().getArgName(CHANNEL, CHANNEL_ARG_C) + 
				SEP_ARGUMENTS + HandelC.getInstance().getArgName(ACTION, ACTION_ARG_A) + PAR_END + PAR_END + 
				PAR_END+ END_COMMAND; 
	
		hcCode = mayJoin + hcCode;
		
		hcCode = HandelC.getInstance().generateComment(MACRO_MAY_JOIN) + hcCode; 
	}
}
