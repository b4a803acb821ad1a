package evrivo.visitors;

import evrivo.exception.UndefinedProcessDefinitionException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspArguments;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspBaseDefinitionList;
import lmf.formula.csp.node.ACspBaseParamList;
import lmf.formula.csp.node.ACspDefinitionParagraph;
import lmf.formula.csp.node.ACspFunctionCallExpr;
import lmf.formula.csp.node.ACspLetExpr;
import lmf.formula.csp.node.ACspLinkedDefinitionList;
import lmf.formula.csp.node.ACspLinkedParamList;
import lmf.formula.csp.node.ACspParam;
import lmf.formula.csp.node.ACspParameters;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PArgumentList;
import lmf.formula.csp.node.PDefinition;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.TLPar;
import lmf.formula.csp.node.TName;
import lmf.formula.csp.node.TRPar;

/**
 * This class stores all information about processes of a given CSPm script.
 * For each process in a CSPm script, it contains an entry in the <tt>processesArguments</tt>
 * and an entry in <tt>processesDefinitions</tt>.
 * > The first HashTable (processesArguments) has the name of the processes as key,
 * and a ACspParameters node as element.
 * > The second HashTable (processesDefinitions) has the name of the processes as key,
 * and a PExpression node as element.
 * For example, if we have the following process: Test(n) = (a.b.c -> Test(0)) |[]| Stop,
 * the <tt>processesArguments</tt> HashTable contains an entry (Test, (n,)), and the
 * <tt>processesDefinitions</tt> HashTable contains an entry (Test, (a.b.c -> Test(0)) |[]| Stop).
 */
public class ProcessesInfoVisitor extends ExtendedDepthFirstAdapter {

	/**
	 * Key = process name (String) ; Element = process arguments (ACspParameters)
	 */
	public Hashtable processesArguments;
	
	/**
	 * Key = process name (String) ; Element = process definition (PExpression)
	 */
	public Hashtable processesDefinitions;
	
	/**
	 * Set only when a let expression is met in a definition body; reset to null before each body
	 * is visited, so one definition's let never carries over to the next.
	 */
	private ACspLetExpr letExpr;	
	
	private boolean isParameters;
	
	/**
	 * Names of the current definition's parameters, filled by caseACspParam only while
	 * isParameters is true.
	 */
	private List<String> currentParams;
	
	private DirectivesVisitor directives;
	private DatatypesVisitor types;
	private ChannelsVisitor channels;
	private String currentDefinition;
	private PExpression letBody;
	private CodeInsertionVisitor insertion;
	private boolean isLetDefinition = false;
	
	/**
	 * Gets the CSP directives, datatypes and channels information, and builds the Visitor
	 * and processes information.
	 * @param directives The information of CSP directives given by a DirectivesVisitor
	 * @param types The information of CSP datatypes given by a DatatypesVisitor
	 * @param channels The information of channels declaration given by a ChannelsVisitor
	 */
	public ProcessesInfoVisitor(DirectivesVisitor directives, DatatypesVisitor types, ChannelsVisitor channels) {
		// With no insertion visitor, calls are never renamed as local definitions.
		this.initialise(directives, types, channels, null);
	}
	
	public ProcessesInfoVisitor(DirectivesVisitor directives, DatatypesVisitor types, ChannelsVisitor channels, CodeInsertionVisitor insertion) {
		this.initialise(directives, types, channels, insertion);
	}
	
	private void initialise(DirectivesVisitor directives, DatatypesVisitor types, ChannelsVisitor channels, CodeInsertionVisitor insertion) {
		this.processesArguments = new Hashtable();
		this.processesDefinitions = new Hashtable();
		this.directives = directives;
		this.types = types;
		this.channels = channels;
		this.insertion = insertion;
		isParameters = false;
	}
	
	/**
	 * Tells if the visitor found any process arguments information for the given
	 * process name.
	 * @param procName The process name
	 * @return <pre>true</pre> if arguments information is stored for the process.
	 * @see getProcArguments
	 */
	public boolean containsProcArguments(String procName) {
		// Parameterless processes still get an empty ACspParameters entry, so this is true for
		// every recorded definition.
		return this.processesArguments.containsKey(procName);
	}
	
	/**
	 * Returns the process arguments information stored for the given
	 * process name.
	 * @param procName The process name
	 * @return ACspParameters A node containing all process arguments information
	 */
	public ACspParameters getProcArguments(String procName) {
		// Returns null when no entry exists for procName.
		return (ACspParameters)(this.processesArguments.get(procName));
	}
	
	/**
	 * Tells if the visitor found any definition information for the given
	 * process name.
	 * @param procName The process name
	 * @return <pre>true</pre> if the process has a definition.
	 * @see getProcDefinition
	 */
	public boolean containsProcDefinition(String procName) {
		return this.processesDefinitions.containsKey(procName);
	}
	
	/**
	 * Returns the definition information stored for the given
	 * process name.
	 * @param procName The process name
	 * @return <pre>PExpression</pre> A node containing all process definition information
	 * @throws UndefinedProcessDefinitionException if no definition is stored for the process
	 */
	public PExpression getProcDefinition(String procName) {
		if( this.processesDefinitions.containsKey(procName) ) {
			return (PExpression)this.processesDefinitions.get(procName);			
		}
		else {
			// Throws rather than returning null, so callers need not check for a missing
			// definition.
			throw new UndefinedProcessDefinitionException(procName);
		}
	}
	
	/**
	 * Returns an Enumeration object containing the CSP processes names stored in
	 * processes information.
	 * @return An Enumeration object containing the CSP processes names
	 */
	public Enumeration keys() {
		// Both tables are filled together, so these keys are also the keys of processesArguments.
		return this.processesDefinitions.keys();
	}
	
	/**
	 * Returns the number of processes found in the CSP script for which info has
	 * been gathered.
	 * @return The number of processes found in the CSP script
	 */
	public int size() {
		return this.processesDefinitions.size();
	}
	
	/**
	 * Tests if a process p have a parameter argName, by analyzing processesArguments.
	 * e.g. Test(1,2,3) have the three parameters 1, 2 and 3 
	 * @param argName The String representation of the parameter to test
	 * @param procName The process definition name (String)
	 * @return 'true' if argName is a parameter of process procName
	 */
	public boolean isArgumentOf(String argName, String procName) {
		boolean answer = false;	
		
		// True if any parameter matches; the scan does not stop at the first match.
		if( this.containsProcArguments(procName) ) {
			ACspParameters parameters = this.getProcArguments(procName);
			if( parameters.getParamList() != null ) {
				Node paramsList = parameters.getParamList();
				if( paramsList instanceof ACspBaseParamList ) {
					// Node text is trimmed so surrounding whitespace does not defeat the
					// comparison with argName.
					String parameter = ((ACspBaseParamList)paramsList).getParam().toString().trim();
					if( argName.equals(parameter))
						answer = true;
				}
				else if( paramsList instanceof ACspLinkedParamList ) {
					String parameter = ((ACspLinkedParamList)paramsList).getParam().toString().trim();
					if( argName.equals(parameter))
						answer = true;
					// Walks linked nodes until the next one is not linked; that last node is then
					// cast to ACspBaseParamList.
					while( ((ACspLinkedParamList)paramsList).getNext() instanceof ACspLinkedParamList ) {
						paramsList = ((ACspLinkedParamList)paramsList).getNext();
						parameter = ((ACspLinkedParamList)paramsList).getParam().toString().trim();
						if( argName.equals(parameter))
							answer = true;
					}
					paramsList = ((ACspLinkedParamList)paramsList).getNext();
					parameter = ((ACspBaseParamList)paramsList).getParam().toString().trim();
					if( argName.equals(parameter))
						answer = true;
				}
			}
		}
			
		return answer;
	}
	
	/**
	 * Analyzes a definition
	 * @param node A ACspDefinitionParagraph node
	 */
	public void caseACspDefinitionParagraph(ACspDefinitionParagraph node) {
		PDefinition definition = node.getDefinition();
		if( definition instanceof ACspProcessDefinition ) {
			TName name = ((ACspProcessDefinition)definition).getName();
			ACspParameters parameters = (ACspParameters)((ACspProcessDefinition)definition).getParameters();
			PExpression expression = ((ACspProcessDefinition)definition).getExpression();
			
			// The call cases read currentDefinition to build local names, so it must be set before
			// the body is visited.
			this.currentDefinition = name.toString().trim();
			this.currentParams = new Vector<String>();
			
			// Parameterless processes get an ACspParameters with a null parameter list, which
			// isArgumentOf treats as having no arguments.
			if( parameters == null ) {
				parameters = new ACspParameters();
			}
			else {
				// The flag limits collection to declared parameters; it is cleared before the
				// body, so call arguments are not collected.
				this.isParameters = true;
				parameters.apply(this);
				this.isParameters = false;
			}
			String pname = name.toString().trim();
			// Arguments are stored before the body is visited, because caseACspProcessCallExpr
			// looks them up for currentDefinition.
			this.processesArguments.put(pname, parameters);			
			this.letExpr = null;
			expression.apply(this);
			// When a let was found, the let body is visited again and stored in place of the whole
			// expression.
			if (this.letExpr != null)
			{
				letBody.apply(this);
				expression = letBody; 					
			}
			// A later definition with the same name replaces the earlier entry.
			this.processesDefinitions.put(pname, expression);
		}
	}
		
	
	/**
	 * Handles a let expression; let expressions are not supported yet.
	 */
	public void caseACspLetExpr(ACspLetExpr node) {
		this.isLetDefinition = true;
		if (true != false) {
			throw new RuntimeException();
		}
		this.isLetDefinition = true;
		this.letExpr = node;
		this.letBody = (PExpression)node.getExpression().clone();
	}

	
	/**
	 * Analyzes a ACspDefinitionList node.
	 * @param node A ACspLinkedDefinitionList node, i.e. a definition followed
	 * by the rest of the list
	 */
	public void caseACspLinkedDefinitionList(ACspLinkedDefinitionList node) {
		PDefinition definition = node.getDefinition();
		if( definition instanceof ACspProcessDefinition ) {
			TName name = ((ACspProcessDefinition)definition).getName();
			ACspParameters parameters = (ACspParameters)((ACspProcessDefinition)definition).getParameters();
			PExpression expression = ((ACspProcessDefinition)definition).getExpression();
			
			// Unlike paragraph definitions, bodies here are stored without being visited, so no
			// local-call renaming happens in them.
			if( parameters == null ) {
				parameters = new ACspParameters();
			}
			String pname = name.toString().trim();
			this.processesArguments.put(pname, parameters);
			this.processesDefinitions.put(pname, expression);
		}
		// Recursing into the rest of the list records the remaining definitions.
		node.getNext().apply(this);
	}
	
	/**
	 * Analyzes a ACspDefinitionList node.
	 * @param node A ACspBaseDefinitionList node, i.e. a list containing a single
	 * definition
	 */
	public void caseACspBaseDefinitionList(ACspBaseDefinitionList node) {
		PDefinition definition = node.getDefinition();
		if( definition instanceof ACspProcessDefinition ) {
			TName name = ((ACspProcessDefinition)definition).getName();
			ACspParameters parameters = (ACspParameters)((ACspProcessDefinition)definition).getParameters();
			PExpression expression = ((ACspProcessDefinition)definition).getExpression();
			this.letExpr = null;
			expression.apply(this);
			if (this.letExpr != null){
				// Only the let body is stored; its own definitions are visited below.
				expression = this.letExpr.getExpression();
			}
			if( parameters == null ) {
				parameters = new ACspParameters();
			}
			String pname = name.toString().trim();
			this.processesArguments.put(pname, parameters);
			this.processesDefinitions.put(pname, expression);
		}
		// letExpr is still the value left by the expression visited above, so the let's inner
		// definitions are recorded as ordinary processes.
		if (this.letExpr != null) {
			this.letExpr.getDefinitionList().apply(this);
		}
	}
	
	/**
	 * Ignores a ACspAssert node.
	 * @param node A ACspAssert node
	 */
	public void caseACspAssert(ACspAssert node) {
	}
	
	/**
	 * Analyzes a process parameter.
	 * @param node A parameter
	 */
	public void caseACspParam(ACspParam node) {
		if (isParameters) {
			this.currentParams.add(node.getExpression().toString().trim());
		}
	}
	
	/**
	 * Analyzes a process call.
	 * @param node A process call
	 */
	public void caseACspProcessCallExpr(ACspProcessCallExpr node) {
		String pname = node.getName().getText().trim();
		// A local name P inside definition Test becomes Test_Local_P, matching the name under
		// which local definitions are expected.
		if (this.letExpr != null && this.insertion != null && this.insertion.isLocalDefinition(pname, this.currentDefinition)) {
			node.setName(new TName(this.currentDefinition + "_Local_" + pname));
			
			
			// The call's argument list is rebuilt from the parent's parameters plus the call's own
			// arguments, if it has any.
			if (this.processesArguments.containsKey(this.currentDefinition)) {
				ACspParameters parentParams = (ACspParameters)this.processesArguments.get(this.currentDefinition);
				PArgumentList argumentList;
			
				if (node.getArguments() != null) {
					argumentList = this.insertion.createPArgumentList(parentParams.getParamList(), ((ACspArguments)node.getArguments()).getArgumentList());
				}
				else {
					argumentList = this.insertion.createPArgumentList(parentParams.getParamList());
				}
				node.setArguments(new ACspArguments(new TLPar(), argumentList, new TRPar()));
			}
		}	
	}
	
	/**
	 * Analyzes a function call.
	 * @param node A function call
	 */
	public void caseACspFunctionCallExpr(ACspFunctionCallExpr node) {
		String pname = node.getName().getText().trim();
		if (this.letExpr != null && this.insertion != null && this.insertion.isLocalDefinition(pname, this.currentDefinition)) {
			node.setName(new TName(this.currentDefinition + "_Local_" + pname));
		}	
	}
	
	/**
	 * The returned set is backed by the table, so later additions show up in it.
	 */
	public Set<String> getProcessesNames() {
		return this.processesDefinitions.keySet();
	}
	
}
