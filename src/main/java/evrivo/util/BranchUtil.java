/*
 * Counts how many parallel branches a CSP process expands to by walking its syntax tree with an
 * anonymous visitor. The count starts at one, and each binary parallel or interleave operator adds
 * one. Process calls are followed into their definitions through ProcessesInfoVisitor, so branches
 * inside called processes count too.
 */
package evrivo.util;

import evrivo.visitors.ProcessesInfoVisitor;

import java.util.Hashtable;
import java.util.Stack;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAlphabetisedParallelProcess;
import lmf.formula.csp.node.ACspInterleaveProcess;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspSharingParallelProcess;
import lmf.formula.csp.node.Node;

public class BranchUtil
{
    private Stack<Integer> ctx;
    private Hashtable<Integer, Integer> ctxBranches;

    /**
     * Builds a fresh visitor for each call, so counts never carry over between calls. For A ||| (B
     * ||| C) the result is 3, and a body with no parallel operator gives 1.
     */
    public static int getBranchesInProcess(ProcessesInfoVisitor procInfo, Node process)
    {

        return new ExtendedDepthFirstAdapter()
            {
                private int parallelBranches = 1;
                // Holds the names on the current call chain and stops endless recursion when a
                // definition calls itself directly or indirectly.
                private Stack<String> currentDefinitions = new Stack<String>();
                private ProcessesInfoVisitor procInfo;

                @Override
                public void caseACspProcessCallExpr(ACspProcessCallExpr node)
                {
                    // follow the called process definition
                    String pname = node.getName().getText().trim();

                    // SKIP and STOP are not followed, nor a name already being followed on the
                    // current call chain, so a recursive call is not followed again.
                    if (!pname.equals(CspUtil.getSkip()) &&
                        !pname.equals(CspUtil.getStop()) &&
                        !currentDefinitions.contains(pname))
                    {
                        // The name is pushed before the visit and popped after it, so only the
                        // active chain is tracked. A process called twice in sequence is followed,
                        // and its branches counted, each time.
                        currentDefinitions.push(pname);
                        this.procInfo.getProcDefinition(pname).apply(this);
                        currentDefinitions.pop();
                    }

                }

                @Override
                public void caseACspSharingParallelProcess(ACspSharingParallelProcess node)
                {
                    node.getLeftProcess().apply(this);
                    // Counted between the two sides because each of the three parallel operators
                    // splits one branch into two, which means one more branch per operator.
                    parallelBranches++;
                    node.getRightProcess().apply(this);
                }

                @Override
                public void caseACspInterleaveProcess(ACspInterleaveProcess node)
                {
                    node.getLeftProcess().apply(this);
                    parallelBranches++;
                    node.getRightProcess().apply(this);
                }

                @Override
                public void caseACspAlphabetisedParallelProcess(ACspAlphabetisedParallelProcess node)
                {
                    node.getLeftProcess().apply(this);
                    parallelBranches++;
                    node.getRightProcess().apply(this);
                }

                public int getParallelBranches(ProcessesInfoVisitor procInfo, String name)
                {
                    this.procInfo = procInfo;
                    this.procInfo.getProcDefinition(name).apply(this);
                    return parallelBranches;
                }

                public int getParallelBranches(ProcessesInfoVisitor procInfo, Node node)
                {
                    this.procInfo = procInfo;
                    node.apply(this);
                    return parallelBranches;
                }

            }.getParallelBranches(procInfo, process);
    }

}
