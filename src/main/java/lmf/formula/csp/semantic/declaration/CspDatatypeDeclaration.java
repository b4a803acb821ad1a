package lmf.formula.csp.semantic.declaration;

import lmf.formula.csp.node.Node;
import lmf.formula.csp.type.CspType;

/**
 * A datatype (or subtype) name. Its type is the set of the datatype.
 */
public class CspDatatypeDeclaration extends CspTypeDeclaration {

	public CspDatatypeDeclaration(String name, Node node, CspType cspType) {
		super(name, node, cspType);
	}
}
