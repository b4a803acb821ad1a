package evrivo.visitors;

import evrivo.exception.CouldNotInferTypeException;
import evrivo.exception.UndefinedEmbeddedFunctionTypeException;
import evrivo.messages.HandelC;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAbstractType;
import lmf.formula.csp.node.ACspAddMathExpr;
import lmf.formula.csp.node.ACspAndLogicalExpr;
import lmf.formula.csp.node.ACspBaseArgumentList;
import lmf.formula.csp.node.ACspCollectionElement;
import lmf.formula.csp.node.ACspConstantCallExpr;
import lmf.formula.csp.node.ACspDiffMathExpr;
import lmf.formula.csp.node.ACspDivMath1Expr;
import lmf.formula.csp.node.ACspEqualRelationalExpr;
import lmf.formula.csp.node.ACspFunctionCallExpr;
import lmf.formula.csp.node.ACspGtRelationalExpr;
import lmf.formula.csp.node.ACspGteRelationalExpr;
import lmf.formula.csp.node.ACspIfExpr;
import lmf.formula.csp.node.ACspLinkedArgumentList;
import lmf.formula.csp.node.ACspLinkedElementList;
import lmf.formula.csp.node.ACspLtRelationalExpr;
import lmf.formula.csp.node.ACspLteRelationalExpr;
import lmf.formula.csp.node.ACspMinusExpr;
import lmf.formula.csp.node.ACspMulMath1Expr;
import lmf.formula.csp.node.ACspNotEqualRelationalExpr;
import lmf.formula.csp.node.ACspNotExpr;
import lmf.formula.csp.node.ACspNumberValue;
import lmf.formula.csp.node.ACspOrLogicalExpr;
import lmf.formula.csp.node.ACspProjection;
import lmf.formula.csp.node.ACspRangeCollectionElement;
import lmf.formula.csp.node.ACspRemainderMath1Expr;
import lmf.formula.csp.node.ACspSet;
import lmf.formula.csp.node.ACspType;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PArguments;
import lmf.formula.csp.node.PCollectionElement;
import lmf.formula.csp.node.PElementList;
import lmf.formula.csp.node.TName;
import lmf.formula.csp.type.CspBoolType;
import lmf.formula.csp.type.CspFunctionType;
import lmf.formula.csp.type.CspIntRangeType;
import lmf.formula.csp.type.CspIntType;
import lmf.formula.csp.type.CspSetType;
import lmf.formula.csp.type.CspType;
import lmf.formula.csp.type.CspUnknownType;

/**
 * Visitor implementation to infer the maximal type of an arbitrary CSP expression
 * 
 */
public class MaximalTypesInferenceVisitor extends ExtendedDepthFirstAdapter {

	/** the maximal inferred type of the node being visited */
	private CspType type;

	/**
	 * Creates an instance of the MaximalTypesInferenceVisitor
	 */
	public MaximalTypesInferenceVisitor() {
		// The unknown type means "not found yet": the list, argument and if visitors keep looking
		// only while it stays unknown, and the field is never reset, so each inference needs a
		// fresh instance.
		type = new CspUnknownType();
	}

	/**
	 * Gets the inferred type resulting from the node visit
	 * 
	 * @return the inferred type
	 */
	public CspType getType() {
		return type;
	}

	/**
	 * Sets the inferred type resulting from the node visit
	 * 
	 * @param newType
	 *            the inferred type
	 */
	private void setType(CspType newType) {
		type = newType;
	}

	/**
	 * Visits an ACspAndLogicalExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspAndLogicalExpr(ACspAndLogicalExpr node) {
		// The operator alone fixes the type; children are not visited, so operand types are never
		// checked here.
		setType(new CspBoolType());
	}

	/**
	 * Visits an ACspOrLogicalExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspOrLogicalExpr(ACspOrLogicalExpr node) {
		setType(new CspBoolType());
	}

	/**
	 * Visits an ACspNotExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspNotExpr(ACspNotExpr node) {
		setType(new CspBoolType());
	}

	/**
	 * Visits an ACspNumberValue node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspNumberValue(ACspNumberValue node) {
		// Arithmetic results and number literals are all the plain integer type, never an integer
		// range.
		setType(new CspIntType());
	}

	/**
	 * Visits an ACspAddMathExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspAddMathExpr(ACspAddMathExpr node) {
		setType(new CspIntType());
	}

	/**
	 * Visits an ACspDiffMathExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspDiffMathExpr(ACspDiffMathExpr node) {
		setType(new CspIntType());
	}

	/**
	 * Visits an ACspMulMath1Expr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspMulMath1Expr(ACspMulMath1Expr node) {
		setType(new CspIntType());
	}

	/**
	 * Visits an ACspDivMath1Expr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspDivMath1Expr(ACspDivMath1Expr node) {
		setType(new CspIntType());
	}

	/**
	 * Visits an ACspRemainderMath1Expr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspRemainderMath1Expr(ACspRemainderMath1Expr node) {
		setType(new CspIntType());
	}

	/**
	 * Visits an ACspMinusExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspMinusExpr(ACspMinusExpr node) {
		setType(new CspIntType());
	}

	/**
	 * Visits an ACspEqualRelationalExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspEqualRelationalExpr(ACspEqualRelationalExpr node) {
		setType(new CspBoolType());
	}

	/**
	 * Visits an ACspNotEqualRelationalExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspNotEqualRelationalExpr(ACspNotEqualRelationalExpr node) {
		setType(new CspBoolType());
	}

	/**
	 * Visits an ACspGtRelationalExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspGtRelationalExpr(ACspGtRelationalExpr node) {
		setType(new CspBoolType());
	}

	/**
	 * Visits an ACspGteRelationalExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspGteRelationalExpr(ACspGteRelationalExpr node) {
		setType(new CspBoolType());
	}

	/**
	 * Visits an ACspLtRelationalExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspLtRelationalExpr(ACspLtRelationalExpr node) {
		setType(new CspBoolType());
	}

	/**
	 * Visits an ACspLteRelationalExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspLteRelationalExpr(ACspLteRelationalExpr node) {
		setType(new CspBoolType());
	}

	/**
	 * Visits an ACspSet node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspSet(ACspSet node) {

		PElementList elements = node.getElementList();
		if (elements != null) {
			// visit the element list
			elements.apply(this);

			// create a set type with the inferred elements type
			CspType elementsType = this.getType();
			// The element list visit leaves the element type in the field, which is read back here
			// and wrapped, so a list whose first typed element is a number gives a set of
			// CspIntType.
			setType(new CspSetType(elementsType));
		} else {
			// no element list : empty set with unknown elements type
			setType(new CspSetType(new CspUnknownType()));
		}
	}

	/**
	 * Visits an ACspLinkedElementList node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspLinkedElementList(ACspLinkedElementList node) {

		// visit the collection element
		PCollectionElement element = node.getCollectionElement();
		// Only the first element with a known type counts; later elements are skipped, so mixed
		// element types are not detected.
		element.apply(this);

		// visit the remaining collection elements if the CSP type has been left unknown
		if (this.getType() instanceof CspUnknownType) {
			// If every element stays unknown, the set keeps an unknown element type and
			// applyToMaximalType rejects it.
			node.getNext().apply(this);
		}
	}

	/**
	 * Visits an ACspRangeCollectionElement node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspRangeCollectionElement(ACspRangeCollectionElement node) {
		// visit the range : any range is considered as a range of integers in Handel-C
		setType(new CspIntRangeType());
	}

	/**
	 * Visits an ACspCollectionElement node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspCollectionElement(ACspCollectionElement node) {
		// The element's type is the type of its expression.
		node.getMathExpr().apply(this);
	}

	/**
	 * Visits an ACspConstantCallExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspConstantCallExpr(ACspConstantCallExpr node) {

		// Uses the type already attached to the node rather than visiting its children.
		CspType nodeType = node.getCspType();

		// if a function call, get the return type
		if (nodeType instanceof CspFunctionType) {
			// A call's value is typed by what the function returns, not by the function type
			// itself.
			nodeType = ((CspFunctionType) nodeType).getReturnType();
		}

		String nodeTypeStr = nodeType.toString();

		// if a declaration link, get the associated Handel-C type
		if (HandelC.getInstance().isDeclarationLink(nodeTypeStr)){
			// A declaration link is replaced by a CspType built from the Handel-C type name it
			// maps to.
			nodeType = new CspType(HandelC.getInstance().getTypeFromDeclarationLink(nodeTypeStr));
		}
		// we could be dealing with a set
		else if (nodeType instanceof CspSetType) {
			CspType elemType = ((CspSetType) nodeType).getElemType();
			String elemTypeStr = elemType.toString();
			if (HandelC.getInstance().isDeclarationLink(elemTypeStr)) {
				elemType = new CspType(HandelC.getInstance().getTypeFromDeclarationLink(elemTypeStr));
				// The set is rebuilt only when its element type is a link; otherwise the original
				// set type is kept.
				nodeType = new CspSetType(elemType);
			}
		}

		// we set the CSP type to the node
		setType(nodeType);
	}

	/**
	 * Visits an ACspProjection node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspProjection(ACspProjection node) {
		// if dealing with projections, do not visit
	}

	/**
	 * Visits an ACspIfExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspIfExpr(ACspIfExpr node) {
		// visit the "then" branch
		node.getThenExpr().apply(this);

		// visit the "else" branch if the type has been left unknown
		if (this.getType() instanceof CspUnknownType) {
			// The else branch only matters when the then branch gave no type; its type is never
			// compared with the then branch.
			node.getElseExpr().apply(this);
		}
	}

	/**
	 * Visits an ACspFunctionCallExpr node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspFunctionCallExpr(ACspFunctionCallExpr node) {

		// get the function name
		String fname = node.getName().getText().trim();

		// get the inferred type in two cases : either not an embedded function, or the embedded
		// set functions union, difference and intersection

		if (HandelC.getInstance().isEmbeddedFunction(fname)) {
			// For union, difference and intersection the result type is taken from the arguments,
			// the first with a known type winning.
			if (fname.equals(HandelC.CSP_SET_UNION) || 
					fname.equals(HandelC.CSP_SET_DIFF) ||
					fname.equals(HandelC.CSP_SET_INTER)) {
				node.getArguments().apply(this);
			} else {
				// Any other embedded function has no defined result type, so inference stops with
				// an exception instead of returning unknown.
				throw new UndefinedEmbeddedFunctionTypeException(fname);
			}
		} else {
			// Non-embedded functions use the type attached to the node.
			setType(node.getCspType());
		}
	}

	/**
	 * Visits an ACspBaseArgumentList node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspBaseArgumentList(ACspBaseArgumentList node) {
		// visits a single argument
		node.getArgument().apply(this);
	}

	/**
	 * Visits an ACspLinkedArgumentList node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspLinkedArgumentList(ACspLinkedArgumentList node) {

		// visit the first argument
		node.getArgument().apply(this);

		// visit the remaining arguments if the CSP type has been left unknown
		if (this.getType() instanceof CspUnknownType) {
			// Same rule as element lists: the first argument with a known type decides.
			node.getNext().apply(this);
		}
	}
	
	/**
	 * Visits an ACspAbstractType node
	 * 
	 * @param node
	 *            the node to visit
	 */
	@Override
	public void caseACspAbstractType(ACspAbstractType node) {
		//recast as an ACspFunctionCallExpr, on copies so that the type node keeps its children
		ACspFunctionCallExpr fcNode = new ACspFunctionCallExpr((TName) node.getName().clone(), (PArguments) node.getArguments().clone());
		
		//and apply to the CSP expression
		fcNode.apply(this);
	}

	/**
	 * Helper method allowing for each caller to apply its own visitor at the maximal inferred type
	 * node
	 * 
	 * @param visitor
	 *            the visitor to apply to the maximal inferred type
	 * @param expression
	 *            the expression to analyze
	 */
	public static void applyToMaximalType(ExtendedDepthFirstAdapter visitor, Node expression) {

		// The text is captured only for error messages.
		String expressionStr = expression.toString();

		// infer the maximum type
		MaximalTypesInferenceVisitor inference = new MaximalTypesInferenceVisitor();
		// A new visitor per expression, so no type leaks in from an earlier inference.
		expression.apply(inference);

		// get the inferred type
		CspType cspType = inference.getType();

		// apply the caller visitor at the maximal type level
		applyToMaximalType(visitor, cspType, expressionStr);
	}

	/**
	 * Helper method applying the caller's visitor at the level of its maximal (inferred) type
	 * 
	 * @param visitor
	 *            the visitor provided by the caller
	 * @param cspType
	 *            the maximal type of the CSP expression
	 * @param expression
	 *            the textual form of the CSP expression, used in error reports
	 */
	private static void applyToMaximalType(ExtendedDepthFirstAdapter visitor,
			CspType cspType, String expression) {

		if (cspType != null) {

			// get the type name
			String typeName = cspType.toString().trim();
			
			// test for unknown element set : impossible to build a Handel-C type
			if (cspType instanceof CspSetType) {
				// Set types are reduced to their element type name, so the caller's visitor sees
				// the element type, not the set.
				CspType elementsType = ((CspSetType) cspType).getElemType();
				if (elementsType instanceof CspUnknownType) {
					// An empty set, or one with no typed element, gives no element type to build a
					// Handel-C type from.
					throw new CouldNotInferTypeException(expression);
				}
				// use the element's type name
				typeName = elementsType.toString().trim();
			}

			// apply the concrete syntax visitor at the type level
			ACspType aCspType = new ACspType(new TName(typeName));
			// The caller's visitor receives a new ACspType node named after the type's string
			// form, not a node from the expression.
			aCspType.apply(visitor);
		} else {
			// A null type cannot be mapped to any type name and is reported as an inference
			// failure.
			throw new CouldNotInferTypeException(expression);
		}
	}

}
