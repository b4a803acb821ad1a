package evrivo.visitors;

import evrivo.messages.HandelC;
import evrivo.messages.Messenger;
import evrivo.util.Config;
import evrivo.util.MathUtil;

/**
 * Emits the Handel-C helper functions that coordinate channel synchronisation between parallel
 * branches. Each declare method prepends its text to hcCode, so the last one called ends up first
 * in the output.
 */
public class ProcessesTranslatorVisitor extends ExpressionsVisitor {

	/**
	 * Declaração das macros e funções auxiliares para controle e execução paralela dos canais.
	 */
	private void declareAuxiliarySemaphorMacrosAndFunctions() {
		// Because each shown declare method prepends, the output order is the reverse of this call
		// order. A helper called by another must be declared later in this list so that it appears
		// above its caller. For example, confirmReaders uses tryConfirmReaders and sleep, and
		// tryConfirmReaders uses the lock and multi-sync helpers.
		declareConfirmReaders();
		declareTryConfirmReaders();
		declareSleep();
		declareLeaveSemaphor();
		declareJoinSemaphor();
		declareTryJoinSemaphor();
		declareLockVariable();
		declareMayJoin();
		declareIsAlready();
		declareBranchMember();
		declareIsSyncReady();
		declareReadersReady();
		declareMultiSyncReady();
		declareNoWriter();
		declareIsAvailable();
		
		// Coloca um comentário de cabeçalho antes de todos os códigos declarados.
		hcCode = HandelC.getInstance().generateComment(Messenger.AUX_SEMA_MACROS) + hcCode;
	}
	
	/**
	 * <p>Declarar uma função INLINE que confirma se todos os<br>
     * leitores de um canal estão prontos para sincronizar.</p>
     */
	private void declareConfirmReaders() {
		String timeForReaderReadyStr = Config.getInstance()
				.getConfig("TIME_FOR_READER_READY");
		// A missing or non-numeric TIME_FOR_READER_READY makes parseInt throw
		// NumberFormatException, and no code is generated.
		int timeForReaderReady = Integer.parseInt(timeForReaderReadyStr);
		// The generated function repeats a confirmation round until a round ends with no
		// withdrawal seen. Each round resets its flags so that a withdrawal seen in an earlier
		// round is not carried into this one. One parallel arm polls tryConfirmReaders until it
		// succeeds, then sleeps for TIME_FOR_READER_READY. After the sleep it sends the current
		// withdraw signal of channel c over confirmedEnd. The other arm waits for that message.
		// While waiting, it records in withdrawInConf any withdraw signal raised during the wait.
		// The final assignment sets confirmed true only if no withdrawal was seen while
		// confirming, in the message, when finishing, or now. Otherwise the outer loop starts a
		// new round.
		String confirmReaders = HandelC.INLINE + HandelC.SPACE + HandelC.VOID
				+ HandelC.SPACE 
				+ HandelC.CONFIRM_READERS + HandelC.PAR_BEGIN 
				+ HandelC.BRANCH + HandelC.SPACE
				+ HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B)
				+ HandelC.SEP_ARGUMENTS 
				+ HandelC.CHANNEL + HandelC.SPACE
				+ HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
				+ HandelC.PAR_END + HandelC.SPACE + HandelC.BLOCK_BEGIN 
				+ HandelC.BOOLEAN + HandelC.SPACE + HandelC.CONFIRMED + HandelC.END_COMMAND 
				+ HandelC.CHAN_DECL + HandelC.SPACE + HandelC.BOOLEAN + HandelC.SPACE 
				+ HandelC.CONFIRMED_END + HandelC.END_COMMAND
				+ HandelC.BOOLEAN + HandelC.SPACE + HandelC.CONFIRM_FINISHED + HandelC.END_COMMAND
				+ HandelC.BOOLEAN + HandelC.SPACE + HandelC.WITHDRAW_IN_CONF + HandelC.END_COMMAND
				+ HandelC.BOOLEAN + HandelC.SPACE + HandelC.WITHDRAW_IN_COMM + HandelC.END_COMMAND
				+ HandelC.BOOLEAN + HandelC.SPACE + HandelC.WITHDRAW_IN_FINISHED + HandelC.END_COMMAND
				+ HandelC.CONFIRMED + HandelC.SPACE + HandelC.ASSIGNMENT
				+ HandelC.SPACE + HandelC.LOGICAL_FALSE + HandelC.END_COMMAND
				+ HandelC.WHILE + HandelC.PAR_BEGIN + HandelC.LOGICAL_NOT + HandelC.CONFIRMED
				+ HandelC.PAR_END + HandelC.BLOCK_BEGIN 
				+ HandelC.CONFIRM_FINISHED + HandelC.SPACE + HandelC.ASSIGNMENT 
				+ HandelC.SPACE + HandelC.LOGICAL_FALSE + HandelC.END_COMMAND
				+ HandelC.WITHDRAW_IN_CONF + HandelC.SPACE + HandelC.ASSIGNMENT 
				+ HandelC.SPACE + HandelC.LOGICAL_FALSE + HandelC.END_COMMAND
				+ HandelC.WITHDRAW_IN_COMM + HandelC.SPACE + HandelC.ASSIGNMENT 
				+ HandelC.SPACE + HandelC.LOGICAL_FALSE + HandelC.END_COMMAND
				+ HandelC.WITHDRAW_IN_FINISHED + HandelC.SPACE + HandelC.ASSIGNMENT
				+ HandelC.SPACE + HandelC.LOGICAL_FALSE + HandelC.END_COMMAND
				+ HandelC.PARALLEL + HandelC.BLOCK_BEGIN + HandelC.BLOCK_BEGIN 
				+ HandelC.CONFIRMED + HandelC.SPACE + HandelC.ASSIGNMENT 
				+ HandelC.SPACE + HandelC.TRY_CONFIRM_READERS + HandelC.PAR_BEGIN
				+ HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) 
				+ HandelC.SEP_ARGUMENTS
                + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) 
                + HandelC.PAR_END + HandelC.END_COMMAND + HandelC.WHILE + HandelC.PAR_BEGIN 
                + HandelC.LOGICAL_NOT + HandelC.CONFIRMED + HandelC.PAR_END 
                + HandelC.BLOCK_BEGIN + HandelC.CONFIRMED + HandelC.SPACE + HandelC.ASSIGNMENT
                + HandelC.SPACE  + HandelC.TRY_CONFIRM_READERS + HandelC.PAR_BEGIN
                + HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) + HandelC.SEP_ARGUMENTS
                + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) + HandelC.PAR_END
                + HandelC.END_COMMAND + HandelC.DELAY+ HandelC.END_COMMAND + HandelC.BLOCK_END
                + HandelC.END_COMMAND
                
                + HandelC.SLEEP + HandelC.PAR_BEGIN + timeForReaderReady
                + HandelC.PAR_END + HandelC.END_COMMAND
                + HandelC.CONFIRMED_END + HandelC.OUTPUT_COMMUNICATION
                + HandelC.WITHDRAW_SIGNALS + HandelC.ARRAY_BEGIN
                + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
                + HandelC.ARRAY_END + HandelC.END_COMMAND + HandelC.BLOCK_END + HandelC.END_COMMAND
                + HandelC.BLOCK_BEGIN + HandelC.WHILE + HandelC.PAR_BEGIN + HandelC.LOGICAL_NOT
                + HandelC.CONFIRM_FINISHED + HandelC.PAR_END + HandelC.BLOCK_BEGIN 
                + HandelC.ALTERNATION + HandelC.BLOCK_BEGIN
                + HandelC.CASE + HandelC.SPACE + HandelC.CONFIRMED_END 
                + HandelC.INPUT_COMMUNICATION + HandelC.WITHDRAW_IN_COMM 
                + HandelC.CASE_SEP + HandelC.BLOCK_BEGIN + HandelC.PARALLEL 
                + HandelC.BLOCK_BEGIN + HandelC.CONFIRM_FINISHED + HandelC.SPACE + HandelC.ASSIGNMENT
                + HandelC.SPACE + HandelC.LOGICAL_TRUE + HandelC.END_COMMAND
                + HandelC.WITHDRAW_IN_FINISHED + HandelC.SPACE + HandelC.ASSIGNMENT 
                + HandelC.SPACE + HandelC.WITHDRAW_SIGNALS + HandelC.ARRAY_BEGIN
                + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
                + HandelC.ARRAY_END + HandelC.END_COMMAND + HandelC.BLOCK_END 
                + HandelC.BLOCK_END + HandelC.END_COMMAND + HandelC.BREAK 
                + HandelC.END_COMMAND + HandelC.DEFAULT + HandelC.CASE_SEP + HandelC.SPACE 
                + HandelC.BLOCK_BEGIN + HandelC.IF + HandelC.PAR_BEGIN
                + HandelC.WITHDRAW_SIGNALS + HandelC.ARRAY_BEGIN
                + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
                + HandelC.ARRAY_END + HandelC.PAR_END + HandelC.BLOCK_BEGIN 
                + HandelC.WITHDRAW_IN_CONF + HandelC.SPACE + HandelC.ASSIGNMENT
                + HandelC.SPACE + HandelC.LOGICAL_TRUE + HandelC.END_COMMAND
                + HandelC.BLOCK_END + HandelC.END_COMMAND
                + HandelC.DELAY + HandelC.END_COMMAND + HandelC.BLOCK_END 
                + HandelC.END_COMMAND + HandelC.BREAK + HandelC.END_COMMAND 
                + HandelC.BLOCK_END + HandelC.BLOCK_END + HandelC.BLOCK_END 
                + HandelC.END_COMMAND
                
                + HandelC.CONFIRMED + HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE 
                + HandelC.LOGICAL_NOT + HandelC.WITHDRAW_IN_CONF + HandelC.SPACE 
                + HandelC.LOGICAL_AND + HandelC.SPACE +  HandelC.LOGICAL_NOT 
                + HandelC.WITHDRAW_IN_COMM + HandelC.SPACE
                + HandelC.LOGICAL_AND + HandelC.SPACE +  HandelC.LOGICAL_NOT 
                + HandelC.WITHDRAW_IN_FINISHED 
                + HandelC.SPACE + HandelC.LOGICAL_AND + HandelC.SPACE + HandelC.LOGICAL_NOT 
                + HandelC.WITHDRAW_SIGNALS + HandelC.ARRAY_BEGIN 
                + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
                + HandelC.ARRAY_END + HandelC.END_COMMAND + HandelC.BLOCK_END + HandelC.BLOCK_END;
		// The function text goes in first and its comment is prepended after it, so the comment
		// lands directly above the function.
		hcCode = confirmReaders + hcCode;
		
		// Adiciona um comentário explicativo ao bloco
		hcCode = HandelC.getInstance().generateComment(Messenger.MACRO_CONFIRM_READERS) + hcCode;
	}
	
	/**
	 * <p>Declaração de uma função INLINE que tenta confirmar se todos<br>
	 * os leitores de um canal estão prontos para sincronizar.</p>
	 */
	private void declareTryConfirmReaders() {
		// The generated function reads the multi-sync readiness of branch b on channel c while
		// holding the semaphore of the current sync status table. The table cannot change during
		// the check. The lock is released before the result is returned, so every call leaves the
		// semaphore free.
		String tryConfirmReaders = HandelC.INLINE + HandelC.SPACE + HandelC.BOOLEAN 
				+ HandelC.SPACE + HandelC.TRY_CONFIRM_READERS 
				+ HandelC.PAR_BEGIN + HandelC.BRANCH + HandelC.SPACE
				+ HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B)
				+ HandelC.SEP_ARGUMENTS + HandelC.CHANNEL + HandelC.SPACE
				+ HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
				+ HandelC.PAR_END + HandelC.SPACE + HandelC.BLOCK_BEGIN + HandelC.BOOLEAN + HandelC.SPACE 
				+ HandelC.ARE_READERS_READY + HandelC.END_COMMAND + HandelC.LOCK_VAR 
				+ HandelC.PAR_BEGIN + HandelC.ADDRESS 
				+ HandelC.getInstance().getSemaVarOf(HandelC.CURRENT_SYNC_STATUS_LUT)
				+ HandelC.PAR_END + HandelC.END_COMMAND
				+ HandelC.ARE_READERS_READY + HandelC.SPACE  + HandelC.ASSIGNMENT + HandelC.SPACE 
				+ HandelC.MULTI_SYNC_READY_WITH_ME + HandelC.PAR_BEGIN
				+ HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B) + HandelC.SEP_ARGUMENTS
				+ HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) + HandelC.PAR_END
				+ HandelC.END_COMMAND + HandelC.RELEASE_SEMAPHOR + HandelC.PAR_BEGIN 
				+ HandelC.getInstance().getSemaVarOf(HandelC.CURRENT_SYNC_STATUS_LUT)
				+ HandelC.PAR_END 
				+ HandelC.END_COMMAND + HandelC.RETURN + HandelC.SPACE + HandelC.ARE_READERS_READY
				+ HandelC.END_COMMAND + HandelC.BLOCK_END;
		hcCode = tryConfirmReaders + hcCode;
		
		// Adiciona um comentário explicativo ao bloco
		hcCode = HandelC.getInstance().generateComment(Messenger.MACRO_TRY_CONFIRM_READERS) + hcCode;
	}
	
	/**
	 * Uma função que simula uma pausa, esperando o número de ciclos indicado.
	 */
	private void declareSleep() {
		String maxSleepStr = Config.getInstance().getConfig("MAXIMUM_SLEEP_TIME");
		int maxSleep = Integer.parseInt(maxSleepStr);
		// The parameter width comes from MAXIMUM_SLEEP_TIME, so the declared argument width only
		// covers values up to that configured maximum.
		int length = MathUtil.getUnsignedBitsForNumber(maxSleep);
		
		// The generated loop waits one delay and decrements once per iteration until the argument
		// reaches zero. For example, sleep(3) runs three iterations, and sleep(0) returns without
		// waiting.
		String sleep = 	
					HandelC.INLINE + HandelC.SPACE + HandelC.VOID 
					+ HandelC.SPACE + HandelC.SLEEP + HandelC.PAR_BEGIN 
					+ HandelC.UNSIGNED + HandelC.SPACE + HandelC.INT + HandelC.SPACE + length 
					+ HandelC.SPACE + HandelC.SLEEP_TIME + HandelC.PAR_END 
					+ HandelC.BLOCK_BEGIN + HandelC.WHILE + HandelC.PAR_BEGIN
					+ HandelC.SLEEP_TIME + HandelC.SPACE + HandelC.REL_GREATER 
					+ HandelC.SPACE + HandelC.MATH_ZERO + HandelC.PAR_END
					+ HandelC.BLOCK_BEGIN + HandelC.DELAY + HandelC.END_COMMAND
					+ HandelC.SLEEP_TIME + HandelC.MATH_DEC + HandelC.END_COMMAND
					+ HandelC.BLOCK_END + HandelC.BLOCK_END;
		hcCode = sleep + hcCode;
		
		// Adiciona um comentário explicativo ao bloco
		hcCode = HandelC.getInstance().generateComment(Messenger.MACRO_SLEEP) + hcCode;
	}
	
	/**
	 * <p>Declaração de uma função INLINE que libera um semáforo para sincronia.</p>
	 */
	private void declareLeaveSemaphor() {
		// The generated function takes both the sync status lock and the writer lock before
		// changing anything. The removal of branch b and the clearing of the writer flag are
		// therefore seen together. Branch b is removed from channel c's status set by taking the
		// set difference with b's singleton set. If b was not in the set, the set is left as it
		// was. The writer flag of c is cleared only when the action is a write. Readers leaving
		// never touch it. Both semaphores are released on every path, since the only branch is the
		// write check, which releases nothing on its own.
		String leaveSema = HandelC.INLINE + HandelC.SPACE + HandelC.VOID + HandelC.SPACE
						 + HandelC.LEAVE_SEMAPHOR + HandelC.PAR_BEGIN 
						 + HandelC.BRANCH + HandelC.SPACE 
						 + HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B)
						 + HandelC.SEP_ARGUMENTS
						 + HandelC.CHANNEL + HandelC.SPACE 
						 + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C) 
						 + HandelC.SEP_ARGUMENTS
						 + HandelC.ACTION + HandelC.SPACE 
						 + HandelC.getInstance().getArgName(HandelC.ACTION, HandelC.ACTION_ARG_A)
						 + HandelC.PAR_END
						 + HandelC.BLOCK_BEGIN + HandelC.LOCK_VAR + HandelC.PAR_BEGIN 
						 + HandelC.ADDRESS 
						 + HandelC.getInstance().getSemaVarOf(HandelC.CURRENT_SYNC_STATUS_LUT)
						 + HandelC.PAR_END + HandelC.END_COMMAND
						 + HandelC.LOCK_VAR + HandelC.PAR_BEGIN 
						 + HandelC.ADDRESS 
						 + HandelC.getInstance().getSemaVarOf(HandelC.HAS_WRITER_LUT)
						 + HandelC.PAR_END + HandelC.END_COMMAND
						 + HandelC.CURRENT_SYNC_STATUS_LUT + HandelC.ARRAY_BEGIN
						 + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
						 + HandelC.ARRAY_END + HandelC.SPACE + HandelC.ASSIGNMENT
						 + HandelC.SPACE
						 + HandelC.SET_DIFF + HandelC.PAR_BEGIN 
						 + HandelC.CURRENT_SYNC_STATUS_LUT + HandelC.ARRAY_BEGIN
						 + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
						 + HandelC.ARRAY_END + HandelC.SEP_ARGUMENTS 
						 + HandelC.getInstance().getSingletonSetsLookupTableName(HandelC.BRANCH)
						 + HandelC.ARRAY_BEGIN 
						 + HandelC.getInstance().getArgName(HandelC.BRANCH, HandelC.BRANCH_ARG_B)
						 + HandelC.ARRAY_END + HandelC.PAR_END
						 + HandelC.END_COMMAND + HandelC.IF + HandelC.PAR_BEGIN
						 + HandelC.getInstance().getArgName(HandelC.ACTION, HandelC.ACTION_ARG_A)
						 + HandelC.REL_EQUALS + HandelC.A_WRITE + HandelC.PAR_END
						 + HandelC.BLOCK_BEGIN + HandelC.HAS_WRITER_LUT
						 + HandelC.ARRAY_BEGIN 
						 + HandelC.getInstance().getArgName(HandelC.CHANNEL, HandelC.CHANNEL_ARG_C)
						 + HandelC.ARRAY_END + HandelC.SPACE 
						 + HandelC.ASSIGNMENT + HandelC.SPACE + HandelC.LOGICAL_FALSE + HandelC.END_COMMAND 
						 + HandelC.BLOCK_END
						 + HandelC.RELEASE_SEMAPHOR + HandelC.PAR_BEGIN 
						 + HandelC.getInstance().getSemaVarOf(HandelC.CURRENT_SYNC_STATUS_LUT)
						 + HandelC.PAR_END + HandelC.END_COMMAND
						 + HandelC.RELEASE_SEMAPHOR + HandelC.PAR_BEGIN 
						 + HandelC.getInstance().getSemaVarOf(HandelC.HAS_WRITER_LUT)
						 + HandelC.PAR_END + HandelC.END_COMMAND 
						 + HandelC.BLOCK_END;
		hcCode = leaveSema + hcCode;
		
		// Adiciona um comentário explicativo ao bloco
		hcCode = HandelC.getInstance().generateComment(Messenger.MACRO_LEAVE_SEMAPHOR) + hcCode;
	}
	
}
