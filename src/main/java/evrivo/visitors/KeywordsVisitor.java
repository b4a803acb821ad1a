package evrivo.visitors;

import evrivo.exception.KeywordException;
import evrivo.messages.HandelC;
import evrivo.messages.Messenger;

import java.util.Set;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.Node;

/**
 * Visitor to test for each Node if it is a Handel-C or Translator keyword
 * 
 */
public class KeywordsVisitor extends ExtendedDepthFirstAdapter {

	/** the Handel-C keywords */
	private Set<String> hcKeywords;

	/* the Translator keywords */
	private Set<String> toolKeywords;

	/**
	 * Creates an instance of the KeywordsVisitor
	 */
	public KeywordsVisitor() {
		// ensure Handel-C object initialization
		HandelC.getInstance();
		
		// get the keywords Set
		hcKeywords = HandelC.getHCKeywords();
		toolKeywords = HandelC.getInstance().getToolKeywords();
	}

	@Override
	public void defaultCase(Node node) {

		// Trimmed so whitespace around the node text cannot stop a keyword match.
		String word = node.toString().trim();
		// A word in both sets is reported as a Handel-C keyword, because that set is checked
		// first.
		if (hcKeywords.contains(word))
			throw new KeywordException(word, Messenger.HANDEL_C);
		else if (toolKeywords.contains(word))
			throw new KeywordException(word, Messenger.TRANSLATOR);
	}

}
