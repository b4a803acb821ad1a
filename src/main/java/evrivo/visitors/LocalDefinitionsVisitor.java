package evrivo.visitors;

import java.util.Hashtable;
import java.util.List;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.PExpression;

/**
 * Class implementing the visitor to retrieve all the local definitions in a CSPM script (process
 * and function definition)
 * 
 */
public class LocalDefinitionsVisitor extends ExtendedDepthFirstAdapter {

	/** index for the definition string in the values list */
	private static int DEFINITION = 0;

	/** index for the arguments list in the values list */
	private static int ARGUMENTS = 1;

	/** map of the processes found in the script */
	private Hashtable<String, Hashtable<String, List<Object>>> processes;

	/** map of the constants and functions found in the script */
	private Hashtable<String, Hashtable<String, List<Object>>> constAndFunctions;

	/** map of the expressions found in the script */
	private Hashtable<String, PExpression> expressions;
}
