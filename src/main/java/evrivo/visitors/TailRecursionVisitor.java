package evrivo.visitors;

import evrivo.exception.UnsupportedConstructorException;
import evrivo.messages.HandelC;
import evrivo.messages.Messenger;

import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAlphabetisedParallelProcess;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspBaseDefinitionList;
import lmf.formula.csp.node.ACspDefinitionParagraph;
import lmf.formula.csp.node.ACspInterleaveProcess;
import lmf.formula.csp.node.ACspLetExpr;
import lmf.formula.csp.node.ACspLinkedDefinitionList;
import lmf.formula.csp.node.ACspParameters;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.ACspSequentialProcess;
import lmf.formula.csp.node.ACspSharingParallelProcess;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PDefinition;
import lmf.formula.csp.node.PDefinitionList;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.PPrefixProcess;
import lmf.formula.csp.node.PSequentialProcess;
import lmf.formula.csp.node.Start;
import lmf.formula.csp.node.TName;

/**
 * <code>TailRecursionVisitor</code> identifies tail recursive processes and
 * rejects recursion forms that are not supported.
 * 
 */
public class TailRecursionVisitor extends ExtendedDepthFirstAdapter {

    /**
     * Information about processes previously gathered in the
     * <code>Start</code> node.
     */
    private ProcessesInfoVisitor procsInfo;

    /**
     * Stack registering processes already visited, in order to avoid infinite
     * loops in structures such as : a -> b ; b -> a.
     */
    private Stack visitedProcesses;

    /**
     * Name of the definition currently being examined
     */
    private String currentDefinition;

    /**
     * Whether the left branch of a sequential composition is being visited.
     */
    private boolean checkingLeftBranchOfSequence;

    /**
     * Whether a branch of a parallel composition is being visited.
     */
    private boolean checkingParallelComposition;

    /**
     * List of all the tail recursive processes encountered.
     */
    private List tailRecursiveProcesses;

    /**
     * If mutual recursion has been found. Set to true by
     * <code>caseACspProcessCallExpr</code> when a recursive call is found
     * inside a branch that is not the left branch of a sequential structure.
     */
    private boolean mutualRecursion;
    
    /**
     * Set when a let expression is met, so that its definition lists are checked after the whole
     * specification.
     */
    private boolean hasLetDefinition; 
    
    /**
     * Let definition lists awaiting a check; null until the first let expression.
     */
    private List<PDefinitionList> definitionInLet;

    /**
     * Creates a new <code>TailRecursionVisitor</code>.
     * 
     * @param procInfo
     *            information about processes previously gathered in the
     *            <code>Start</code> node.
     */
    public TailRecursionVisitor(final ProcessesInfoVisitor procInfo) {
        this.procsInfo = procInfo;
        visitedProcesses = new Stack();
        currentDefinition = "";
        checkingLeftBranchOfSequence = false;
        checkingParallelComposition = false;
        tailRecursiveProcesses = new Vector();
        mutualRecursion = false;
    }

    /**
     * @return the list of processes identified by this visitor as tail
     *         recursive.
     */
    public List getTailRecursiveProcesses() {
        return tailRecursiveProcesses;
    }

    /**
     * Getter for mutual recursion
     * 
     * @return if a mutual recursion is detected in the current specification.
     */
    public boolean getMutualRecursion() {
        return mutualRecursion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void caseStart(final Start node) {
        node.getPSpecification().apply(this);
        
        if(this.hasLetDefinition)
        {
                // Each let list is checked after all top-level definitions, as definitions of its
                // own, through caseACspBaseDefinitionList and caseACspLinkedDefinitionList.
                // Walked by index, because a let met inside a let list is appended while walking.
                for (int i = 0; i < this.definitionInLet.size(); i++)
			{
				this.hasLetDefinition = false;
				this.definitionInLet.get(i).apply(this);
			}
			this.hasLetDefinition = false;
			this.definitionInLet.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void caseACspDefinitionParagraph(final ACspDefinitionParagraph node) {
        final PDefinition definition = node.getDefinition();
        if (definition instanceof ACspProcessDefinition) {
            checkProcessDefinition((ACspProcessDefinition) definition);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void caseACspBaseDefinitionList(final ACspBaseDefinitionList node) {
        final PDefinition definition = node.getDefinition();
        if (definition instanceof ACspProcessDefinition) {
            checkProcessDefinition((ACspProcessDefinition) definition);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void caseACspLinkedDefinitionList(
            final ACspLinkedDefinitionList node) {
        final PDefinition definition = node.getDefinition();
        if (definition instanceof ACspProcessDefinition) {
            checkProcessDefinition((ACspProcessDefinition) definition);
        }
        node.getNext().apply(this);
    }

   /**
	 * {@inheritDoc}
	 */
	@Override
	public void caseACspLetExpr(final ACspLetExpr node)
	{
		// Only the body is visited here; the definitions are left for caseStart.
		node.getExpression().apply(this);

		if (this.definitionInLet != null && !(this.definitionInLet.contains(node.getDefinitionList())))
			this.definitionInLet.add(node.getDefinitionList());
		else if (this.definitionInLet == null)
		{
			this.definitionInLet = new Vector<PDefinitionList>();
			this.definitionInLet.add(node.getDefinitionList());
		}

		this.hasLetDefinition = true;

	}

    /**
     * Apply the visitor to a process definition and its name to the appropriate
     * element in <code>visitedProcesses</code>.
     * 
     * @param definition
     *            a process definition from the specification
     */
    private void checkProcessDefinition(final ACspProcessDefinition definition) {
        final TName name = definition.getName();
        // currentDefinition stays the top-level name while called definitions are visited, because
        // a call only changes the stack. A later call to this name from a callee is therefore
        // treated as mutual recursion.
        currentDefinition = name.toString().trim();
        visitedProcesses.push(currentDefinition);
        final PExpression expression = definition.getExpression();
        expression.apply(this);
        visitedProcesses.pop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void caseACspSequentialProcess(final ACspSequentialProcess sequence) {
        final PPrefixProcess left = sequence.getLeftProcess();
        final PSequentialProcess right = sequence.getRightProcess();
        // A self-call in the left operand is not in tail position. Example: P = P ; Q is rejected,
        // while P = Q ; P is tail recursive. The right operand keeps the enclosing value, so in
        // P = (Q ; P) ; R the inner P is still in a left operand.
        final boolean enclosingLeftBranch = checkingLeftBranchOfSequence;
        checkingLeftBranchOfSequence = true;
        left.apply(this);
        checkingLeftBranchOfSequence = enclosingLeftBranch;
        right.apply(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void caseACspAssert(final ACspAssert node) {
        // Do nothing at the moment.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void caseACspProcessCallExpr(final ACspProcessCallExpr node) {
        final String name = node.getName().toString().trim();
        // Only names with a recorded argument entry are examined; other calls are ignored.
        if (procsInfo.containsProcArguments(name)) {
            if (checkingLeftBranchOfSequence && name.equals(currentDefinition)) {
                throw new UnsupportedConstructorException(Messenger.NON_TAIL_RECURSION, currentDefinition);
            } else if (!checkingLeftBranchOfSequence
                    && name.equals(currentDefinition)) {
                // The top of the stack is the definition being visited. If it is not the called
                // name, the call came from another process. Example: P calls Q and Q calls P,
                // giving the stack [P, Q] when P is called again.
                if (!visitedProcesses.empty()
                        && !name.equals(visitedProcesses.peek())) {
                    // found a mutual recursion, not necessarily a problem at
                    // the moment.
                    mutualRecursion = true;
                    String log = name + Messenger.CLOSE_REASON;
                    Stack clone = (Stack) visitedProcesses.clone(); 
                    while (!clone.empty()) {
                        String p = (String) clone.pop();
                        log = p + Messenger.CALLS + log;
                    }
                    log = Messenger.OPEN_REASON + log;
                    Enumeration keys = procsInfo.keys();
                    while (keys.hasMoreElements()) {
                        String next = (String)keys.nextElement();
                    	if (procsInfo.containsProcArguments(next)) {
                            final ACspParameters parameters = procsInfo
                                    .getProcArguments(next);
                            if (parameters != null) {
                                parameters.getParamList();
                            }
                        }
                    }
                    return;
                } else {
                    // Direct tail recursion is recorded once per name; inside a parallel branch it
                    // is rejected.
                    if (!tailRecursiveProcesses.contains(name)) {
                        if (checkingParallelComposition) {
                            throw new UnsupportedConstructorException(
                                    Messenger.TAIL_RECURSION_IN_PARALLEL_COMPOSITION, currentDefinition);
                        } else {
                            tailRecursiveProcesses.add(name);
                        }
                    }
                }
            } else if (!name.equals(currentDefinition)
                    && !this.visitedProcesses.contains(name)) {
                visitedProcesses.push(name);
                procsInfo.getProcDefinition(name).apply(this);
                visitedProcesses.pop();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void caseACspAlphabetisedParallelProcess(
            final ACspAlphabetisedParallelProcess node) {
        checkConcurrency(node);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void caseACspSharingParallelProcess(
            final ACspSharingParallelProcess node) {
        checkConcurrency(node);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void caseACspInterleaveProcess(final ACspInterleaveProcess node) {
        checkConcurrency(node);
    }

    /**
     * Checks each side of the parallel structure and checks for "mutual
     * recursion + parallelism" fatal errors.
     * 
     * @param node
     *            the <code>Node</code> on which the visitor is currently
     *            working.
     */
    public void checkConcurrency(final Node node) {
        Node left = null;
        Node right = null;
        // mutualRecursion is never reset. Once any mutual recursion has been found, every later
        // parallel composition outside the main process is rejected.
        if (!currentDefinition.equals(HandelC.MAINP)) {
            if (mutualRecursion) {
                throw new UnsupportedConstructorException(
                        Messenger.MUTUAL_RECURSION_AND_PARALLELISM, currentDefinition);
            }
        }
        if (node instanceof ACspSharingParallelProcess) {
            left = ((ACspSharingParallelProcess) node).getLeftProcess();
            right = ((ACspSharingParallelProcess) node).getRightProcess();
        } else if (node instanceof ACspAlphabetisedParallelProcess) {
            left = ((ACspAlphabetisedParallelProcess) node).getLeftProcess();
            right = ((ACspAlphabetisedParallelProcess) node).getRightProcess();
        } else if (node instanceof ACspInterleaveProcess) {
            left = ((ACspInterleaveProcess) node).getLeftProcess();
            right = ((ACspInterleaveProcess) node).getRightProcess();
        }

        // Null operands come from a node of another kind or from missing operands; both are
        // rejected.
        if (left != null && right != null) {
            // The enclosing value is restored afterwards, so a nested composition does not clear
            // the flag for the rest of an enclosing branch.
            final boolean enclosingParallelComposition = checkingParallelComposition;
            checkingParallelComposition = true;
            left.apply(this);
            right.apply(this);
            checkingParallelComposition = enclosingParallelComposition;
        } else {
            // If all the previous conditions failed, the parallel construct is
            // written in an unexpected way.
            throw new UnsupportedConstructorException(
            		Messenger.UNKNOWN_PARALLEL_COMPOSITION, currentDefinition);
        }
    }
}
