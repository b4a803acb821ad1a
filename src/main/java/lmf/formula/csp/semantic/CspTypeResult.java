package lmf.formula.csp.semantic;

import java.util.ArrayList;

import lmf.formula.csp.node.Node;
import lmf.formula.csp.type.CspType;

/**
 * The type found for a node, with the results of its parts when it is compound.
 */
class CspTypeResult {

	private final Node node;
	private CspType cspType;
	private final ArrayList<CspTypeResult> compoundResults = new ArrayList<CspTypeResult>();

	/**
	 * @param node the typed node, or null.
	 */
	CspTypeResult(Node node, CspType cspType) {
		this.node = node;
		this.cspType = cspType;
	}

	Node getNode() {
		return node;
	}

	CspType getCspType() {
		return cspType;
	}

	void setCspType(CspType cspType) {
		this.cspType = cspType;
	}

	/** The results of the parts, in order. The list is live and never null. */
	ArrayList<CspTypeResult> getCompoundResults() {
		return compoundResults;
	}
}
