/*
 * Turns a CSP parse tree into a Swing tree for a TreeView, with shortened node names and without
 * list wrappers. A stack holds the open tree nodes: defaultIn pushes one, and defaultOut pops it
 * and attaches it to the new top. Token leaves attach to the top directly, and when the
 * specification ends, its node becomes the view's root.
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

public class CspAstFactory extends ExtendedDepthFirstAdapter
{

    private TreeView treeView;

    /**
     * Holds the open tree nodes. defaultIn and defaultOut test the same conditions, so every push
     * has exactly one matching pop.
     */
    private Stack parents = new Stack();

    public CspAstFactory(TreeView treeView)
    {
        this.treeView = treeView;
    }

    /**
     * Left empty so the Start node causes no pop or attach.
     */
    public void outStart(Start node)
    {
    }

    public void outACspSpecification(ACspSpecification node)
    {
        treeView.setRoot((TreeNode)parents.pop());
        treeView.expandAll();
    }

    public void defaultIn(Node node)
    {
        String name = node.getClass().getSimpleName();
        if (name.indexOf("ACspBase") == -1) {
            // Drops a four-character prefix, so ACspProcess shows as Process, and then drops
            // Linked, so ACspLinkedFoo shows as Foo. A Linked node directly under a list gets no
            // tree node of its own, so its children attach to the enclosing one.
            name = name.substring(4);
            if (name.startsWith("Linked")) {
                if (!(node.parent().getClass().getSimpleName().endsWith("List"))) {
                    name = name.substring(6);
                    DefaultMutableTreeNode thisNode =
                        new DefaultMutableTreeNode(name);
                    parents.push(thisNode);
                }
            } else {
                DefaultMutableTreeNode thisNode = new DefaultMutableTreeNode(name);
                parents.push(thisNode);
            }
        } else {
            // ACspBase nodes appear only as lists that are not nested in another list. They are
            // named without the eight-character ACspBase prefix, so ACspBaseProcessList shows as
            // ProcessList.
            if (name.endsWith("List") && !(node.parent().getClass().getSimpleName().endsWith("List"))) {
                name = name.substring(8);
                DefaultMutableTreeNode thisNode = new DefaultMutableTreeNode(name);
                parents.push(thisNode);
            }
        }
    }

    public void defaultOut(Node node)
    {
        String name = node.getClass().getSimpleName();
        if (name.indexOf("ACspBase") == -1) {
            name = name.substring(4);

            if (name.startsWith("Linked")) {
                if (!(node.parent().getClass().getSimpleName().endsWith("List"))) {
                    DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode)parents.pop();
                    ((DefaultMutableTreeNode)parents.peek()).add(thisNode);
                }
            } else {
                DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode)parents.pop();
                ((DefaultMutableTreeNode)parents.peek()).add(thisNode);
            }
        } else {
            if (name.endsWith("List") && !(node.parent().getClass().getSimpleName().endsWith("List"))) {
                DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode)parents.pop();
                ((DefaultMutableTreeNode)parents.peek()).add(thisNode);
            }
        }
    }

    public void defaultCase(Node node)
    {
        if (node instanceof Token && !(node instanceof TSingleLineComment)) {
            String temp = ((Token)node).getText();
            // Both line-ending pairs become one newline, so a multi-line token yields one leaf per
            // line. Comments and non-token nodes get a single trimmed leaf.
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
    {
    }
}
