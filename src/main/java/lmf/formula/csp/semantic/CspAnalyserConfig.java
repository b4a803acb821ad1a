package lmf.formula.csp.semantic;

/**
 * Settings shared by every analyser.
 */
final class CspAnalyserConfig {

	/** Writes the analysis logs to files in the working directory. */
	static boolean debugging;

	/** Stops the analysis at the first paragraph with an error. */
	static boolean stopOnError;

	private CspAnalyserConfig() {
	}
}
