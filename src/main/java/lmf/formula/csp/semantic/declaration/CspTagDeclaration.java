package lmf.formula.csp.semantic.declaration;

import lmf.formula.csp.node.Node;
import lmf.formula.csp.type.CspType;

/**
 * A tag of a datatype branch. Its type is the datatype, or a function to it when the branch has
 * fields.
 */
public class CspTagDeclaration extends CspDeclaration {

	private final CspType datatype;

	public CspTagDeclaration(String name, Node node, CspType cspType, CspType datatype) {
		super(name, node, cspType);
		this.datatype = datatype;
	}

	/** The datatype the tag belongs to. */
	public CspType getDatatype() {
		return datatype;
	}
}
