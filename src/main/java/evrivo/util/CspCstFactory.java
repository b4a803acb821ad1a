/*
 * Mirrors a CSP parse tree as a Swing tree for a TreeView. Every visited node gets a tree node
 * labelled with its fully qualified class name, and tokens are added as leaves. Unlike
 * CspAstFactory, no node is skipped or renamed, so lists and wrappers stay visible.
 */
package evrivo.util;

import java.util.Stack;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspSpecification;
import lmf.formula.csp.node.EOF;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.Start;
import lmf.formula.csp.node.TSingleLineComment;
import lmf.formula.csp.node.Token;

public class CspCstFactory extends ExtendedDepthFirstAdapter
{

    private TreeView treeView;

    private Stack parents = new Stack();

    public CspCstFactory(TreeView treeView)
    {
        this.treeView = treeView;
    }

    public void outStart(Start node)
    {}

    /**
     * Takes the specification's node as the root and expands the view; that node is still on the
     * stack because this override replaces defaultOut.
     */
    public void outACspSpecification(ACspSpecification node)
    {
        treeView.setRoot((TreeNode)parents.pop());
        treeView.expandAll();
    }

    public void defaultIn(Node node)
    {
        String name = node.getClass().getName();
        DefaultMutableTreeNode thisNode = new DefaultMutableTreeNode(name);
        parents.push(thisNode);
    }

    /**
     * Pops the node just finished and attaches it to its parent below it on the stack, which
     * relies on every defaultIn having pushed.
     */
    public void defaultOut(Node node)
    {
        DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode)parents.pop();
        ((DefaultMutableTreeNode)parents.peek()).add(thisNode);

    }

    public void defaultCase(Node node)
    {
        if (node instanceof Token && !(node instanceof TSingleLineComment)) {
            String temp = ((Token)node).getText();
            temp = temp.replaceAll("\n\r", "\n");
            temp = temp.replaceAll("\r\n", "\n");
            String[] lines = temp.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String t = lines[i];
                DefaultMutableTreeNode thisNode =
                    new DefaultMutableTreeNode(t);
                ((DefaultMutableTreeNode)parents.peek()).add(thisNode);
            }
        } else {
            DefaultMutableTreeNode thisNode =
                new DefaultMutableTreeNode(node.toString().trim());
            ((DefaultMutableTreeNode)parents.peek()).add(thisNode);
        }

    }

    /**
     * Left empty so end of file adds no leaf.
     */
    public void caseEOF(EOF node)
    {}
}
