package lmf.formula.csp.semantic;

import lmf.formula.csp.analysis.DepthFirstAdapter;
import lmf.formula.csp.node.ACspAbstractDefinition;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspChannel;
import lmf.formula.csp.node.ACspComplexBranch;
import lmf.formula.csp.node.ACspDatatypeDefinition;
import lmf.formula.csp.node.ACspNametypeDefinition;
import lmf.formula.csp.node.ACspSimpleBranch;
import lmf.formula.csp.node.ACspSubtypeDefinition;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PBranchList;
import lmf.formula.csp.node.TName;
import lmf.formula.csp.semantic.declaration.CspAbstractDeclaration;
import lmf.formula.csp.semantic.declaration.CspChannelDeclaration;
import lmf.formula.csp.semantic.declaration.CspDatatypeDeclaration;
import lmf.formula.csp.semantic.declaration.CspDeclaration;
import lmf.formula.csp.semantic.declaration.CspNametypeDeclaration;
import lmf.formula.csp.semantic.declaration.CspTagDeclaration;
import lmf.formula.csp.type.CspDataType;
import lmf.formula.csp.type.CspType;

/**
 * Declares the names that definitions introduce in the innermost open scope: datatypes and their
 * tags, nametypes, channels and equations. Applied to the whole tree it declares the top-level
 * names; the analyser applies it to the definitions of a let in their own scope. It does not
 * look inside equations, so parameters and local definitions are left to the analyser.
 */
class CspIdentification extends DepthFirstAdapter {
	private CspEnvironment environment;
	private CspTypeFactory typeFactory;
	/** The datatype whose branches are being declared. */
	private CspType datatype;

	CspIdentification(CspEnvironment environment, CspTypeFactory typeFactory) {
		this.environment = environment;
		this.typeFactory = typeFactory;
		environment.setTypeFactory(typeFactory);
	}

	/** Declares a name met in a binding position, such as a parameter or an input variable. */
	void bind(TName tName, CspDeclaration decl) {
		decl.setNode(tName);
		environment.declare(tName.getText(), decl);
	}

	@Override
	public void caseACspDatatypeDefinition(ACspDatatypeDefinition node) {
		declareDatatype(node.getName(), node.getBranchList());
	}

	@Override
	public void caseACspSubtypeDefinition(ACspSubtypeDefinition node) {
		declareDatatype(node.getName(), node.getBranchList());
	}

	private void declareDatatype(TName name, PBranchList branches) {
		datatype = new CspDataType(name.getText());
		declare(name, new CspDatatypeDeclaration(name.getText(), name, typeFactory.getSetTypeOf(datatype)));
		branches.apply(this);
	}

	/** A tag without fields is a value of its datatype. */
	@Override
	public void caseACspSimpleBranch(ACspSimpleBranch node) {
		TName tag = node.getTagName();
		declare(tag, new CspTagDeclaration(tag.getText(), tag, datatype, datatype));
	}

	/** A tag with fields builds its datatype; the analyser fills in the field type. */
	@Override
	public void caseACspComplexBranch(ACspComplexBranch node) {
		TName tag = node.getTagName();
		CspType type = typeFactory.getTag(tag.getText(), datatype, typeFactory.getUnknownType());
		declare(tag, new CspTagDeclaration(tag.getText(), tag, type, datatype));
	}

	@Override
	public void caseACspNametypeDefinition(ACspNametypeDefinition node) {
		declare(node.getName(), new CspNametypeDeclaration(node.getName().getText(), node.getName(),
				typeFactory.getUnknownType()));
	}

	/** The channel's type is inferred from its definition, so it starts unknown. */
	@Override
	public void caseACspChannel(ACspChannel node) {
		declare(node.getName(), new CspChannelDeclaration(node.getName().getText(), node.getName(),
				typeFactory.getUnknownType()));
	}

	/**
	 * The first equation of a name declares it. Later equations with the same name are grouped
	 * under that declaration by the analyser.
	 */
	@Override
	public void caseACspAbstractDefinition(ACspAbstractDefinition node) {
		String name = node.getName().getText();
		if(!(environment.getDeclaration(name) instanceof CspAbstractDeclaration))
			environment.declare(name, new CspAbstractDeclaration(name, node, typeFactory.getUnknownType()));
	}

	/** Assertions declare nothing. */
	@Override
	public void caseACspAssert(ACspAssert node) {
	}

	private void declare(TName name, CspDeclaration decl) {
		environment.declare(name.getText(), decl);
	}
}
