package lmf.formula.csp.semantic;

import lmf.formula.csp.node.Node;
import lmf.formula.csp.semantic.exception.CspAnalyserException;

/**
 * Receives the events of a contextual analysis.
 */
public interface CspAnalyserListener {

	/** The analysis has started. */
	void started();

	/** The analysis has ended, also after an abort. */
	void finished();

	/** A paragraph is about to be analysed. */
	void analysing(Node node);

	/** A paragraph has been analysed. */
	void analysed(Node node);

	/** An error was found in a paragraph. */
	void catchException(CspAnalyserException e);

	/** A warning at a position of the source. */
	void warning(int line, int column, String message);
}
