package evrivo.visitors;

import evrivo.exception.RepeatedConstantException;
import evrivo.messages.HandelC;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspConstantDefinition;
import lmf.formula.csp.node.ACspFunctionDefinition;
import lmf.formula.csp.node.ACspLambdaExpr;
import lmf.formula.csp.node.ACspLambdaExpression;
import lmf.formula.csp.node.ACspLetExpression;
import lmf.formula.csp.node.ACspLinkedParamList;
import lmf.formula.csp.node.ACspParam;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.PParamList;
import lmf.formula.csp.node.PParameters;

public class ConstantsAndFunctionsVisitor extends ExtendedDepthFirstAdapter {
	
	/**
	 * Visitor for directives.
	 */
	protected DirectivesVisitor directives;
	
	/**
	 * Resulting Handel-C code.
	 */
	private String hcCode;
	
	/**
	 * Table of constants and their parameters.
	 */
	private Hashtable<String, List<String>> arguments;

	/**
	 * Table of constants definitions.
	 */
	private Hashtable<String, Node> definitions;
	
	/**
	 * Indicates whether it is visiting a constant
	 */
	private boolean isConstant;
	
	/**
	 * List of the current arguments.
	 */
	@SuppressWarnings("unchecked")
	private List currentArguments;
	
	/**
	 * Builds a new instance.
	 * @param directives Visitor for directive
	 */
	public ConstantsAndFunctionsVisitor(DirectivesVisitor directives) {
		this.directives = directives;
		this.hcCode        = "";
		this.isConstant = false;
		this.arguments   = new Hashtable<String, List<String>>();
		this.definitions = new Hashtable<String, Node>();
	}
	
	/**
	 * Returns the resulting Handel-C code.
	 * @return the Handel-C code
	 */
	public String getHcCode() { return hcCode; }
	
	/**
	 * Returns the names of all constants and functions of the CSP_M specification.
	 * @return Enumeration with the names of the defined constants and functions
	 */
	@SuppressWarnings("unchecked")
	public Enumeration getConstantsNames() { return arguments.keys(); }
	
	/**
	 * Determines if a particular constant has already been registered
	 * @param name Name of the constant
	 * @return true if exists; false otherwise
	 */
	public boolean containsConstant(String name) { return arguments.containsKey(name); }
	
	/**
	 * Returns the arguments of a given constant.
	 * @param name Name of the constant
	 * @return List of arguments for the constant
	 */
	@SuppressWarnings("unchecked")
	public List getArguments(String name) { return arguments.get(name); }

	/**
	 * Returns the definition of a given constant.
	 * @param name Name of the constant
	 * @return  Expression related to the constant
	 */
	public Node getConstantsDefinitions(String name) { return definitions.get(name); }
	
	/**
	 * Translates a constant definition to Handel-C.
	 * The strategy uses Handel-C macro expressions.
	 * @param definition Internal representation of the constant definition
	 */
	@SuppressWarnings("unchecked")
	public void caseACspConstantDefinition(ACspConstantDefinition definition) {
		isConstant = true;
		// Trimming the node text keeps one table key per name regardless of surrounding
		// whitespace.
		String name =  definition.getName().toString().trim();
		PExpression expression = definition.getExpression();
		ExpressionsVisitor visitor = new ExpressionsVisitor(directives, true);
		visitor.setCurrentDefinition(name);
		// The duplicate check runs before anything is appended to hcCode, so a repeated name
		// throws without leaving a partial macro in the output.
		if (containsConstant(name)) throw new RepeatedConstantException(name);
		
		// A new list for each definition, because the table keeps this exact list by reference;
		// reusing one would change earlier entries. A constant keeps an empty list.
		currentArguments = new Vector();
		hcCode += HandelC.MACRO_EXP + HandelC.SPACE + name;
		hcCode += HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE + HandelC.PAR_BEGIN;
		expression.apply(visitor);
		hcCode += visitor.getHcCode();
		hcCode += HandelC.PAR_END + HandelC.END_COMMAND;
		// The constant is registered only after its body has been translated.
		includeConstantInfo(name, expression);
		isConstant = false;
	}
	
	/**
	 * Stores a constant with its definition and parameters in the tables of the compiler.
	 * @param name Name of the constant
	 * @param expression Expression with the definition of the constant
	 */
	private void includeConstantInfo(String name, Node expression) {
		arguments.put(name, currentArguments);
		definitions.put(name, expression);
	}
	
	/**
	 * Translates a function definition to Handel-C.
	 * The strategy uses Handel-C macro expressions with the parameters in parentheses.
	 * @param definition Internal representation of the function definition
	 */
	@SuppressWarnings("unchecked")
	public void caseACspFunctionDefinition(ACspFunctionDefinition definition) {
		// Must be set before the parameters are visited; the parameter cases do nothing while it
		// is false.
		isConstant = true;
		String name =  definition.getName().toString().trim();
		PExpression expression = definition.getExpression();
		ExpressionsVisitor visitor = new ExpressionsVisitor(directives, true);
		visitor.setCurrentDefinition(name);
		if (containsConstant(name)) throw new RepeatedConstantException(name);
		
		currentArguments = new Vector();
		hcCode += HandelC.MACRO_EXP + HandelC.SPACE + name;
		
		// In the lambda form the parameters come from the lambda and its body replaces the
		// expression, so the body, not the lambda node, is translated and stored.
		if (expression instanceof ACspLambdaExpression) {
			ACspLambdaExpr lambda = (ACspLambdaExpr)((ACspLambdaExpression)expression).getLambdaExpr();
			PParamList params = lambda.getParamList();
			expression = lambda.getExpression();
			hcCode += HandelC.PAR_BEGIN;
			// The parameters go through this visitor, not the expression visitor, so caseACspParam
			// both writes each name and records it in order.
			params.apply(this);
			hcCode += HandelC.PAR_END;
		} else {
			PParameters params = definition.getParameters();
			hcCode += HandelC.PAR_BEGIN;
			params.apply(this);
			hcCode += HandelC.PAR_END;
		}
		hcCode += HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE + HandelC.PAR_BEGIN;
		expression.apply(visitor);
		hcCode += visitor.getHcCode();
		hcCode += HandelC.PAR_END + HandelC.END_COMMAND;
		includeConstantInfo(name, expression);
		isConstant = false;
	}
	
	// ===== //
	// PARAM //
	// ===== //

	/**
	 * Translates the list of parameters of a function.
	 * @param node Internal representation of list of function parameters
	 */
	public void caseACspLinkedParamList(ACspLinkedParamList node) {
		if (isConstant) {
			node.getParam().apply(this);
			// The separator goes only between a parameter and the rest of the list, so parameters
			// x then y give x, separator, y, with none trailing.
			hcCode += HandelC.SEP_ARGUMENTS;
			node.getNext().apply(this);
		}
	}

	/**
	 * Visit the parameters of a function. 
	 * It generates the corresponding name and stores it in currentArguments.
	 * @param node Internal representation of a Function parameter
	 */
	public void caseACspParam(ACspParam node) {
		if (isConstant) {
			// Stored trimmed and in order of appearance, which is the order getArguments returns.
			String argument = node.getExpression().toString().trim();
			hcCode += argument;
			currentArguments.add(argument);
		}
	}
	
	/**
	 * Avoid visiting Expression inside Let	
	 * @param node node inside let
	 */
	public void caseACspLetExpression(ACspLetExpression node) { }
	
	/**
	 * Avoid visiting Expression inside Assert	
	 * @param node node inside assert
	 */
	public void caseACspAssert(ACspAssert node) { }
}
