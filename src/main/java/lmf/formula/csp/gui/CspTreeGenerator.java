/*
 * Turns the parsed syntax tree into a Swing outline during a depth-first walk. When defaultIn
 * creates a row it pushes it on the parents stack. defaultOut makes the same choice, pops the row
 * and adds it to the node now on top, so the stack mirrors the current path. Leaves from
 * defaultCase wrap the visited node and attach to the top without being pushed. outStart pops the
 * Specification root and installs it as the view's model.
 */
package lmf.formula.csp.gui;

import java.util.Stack;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspConstantCallExpr;
import lmf.formula.csp.node.ACspSpecification;
import lmf.formula.csp.node.EOF;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.Start;

public class CspTreeGenerator extends ExtendedDepthFirstAdapter
{
  private JTree treeView;
  private DefaultMutableTreeNode rootNode;
  private Stack<DefaultMutableTreeNode> parents = 
    new Stack<DefaultMutableTreeNode>();
  
  public CspTreeGenerator(JTree treeView)
  {
    this.treeView = treeView;
  }
  
  public void inStart(Start node)
  {
    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Specification");
    parents.push(rootNode);    
  }
  
  public void outStart(Start node)
  {
    rootNode = parents.pop();
    treeView.setModel(new DefaultTreeModel(rootNode));
  }
  
  /**
   * The specification node gets no row, so its contents hang directly under the Specification
   * root.
   */
  public void inACspSpecification(ACspSpecification node) {}
  public void outACspSpecification(ACspSpecification node) {}
  
  /**
   * The push decision here must match defaultOut exactly, or the stack goes out of balance.
   * Example: ACspBaseExprList under a non-list parent shows as ExprList, while under a parent
   * whose class ends in List it gets no row and its items join the outer row. ACspLinkedFoo shows
   * as Foo under the same rule, and other names just lose their first four characters.
   */
  public void defaultIn(Node node)
  {
    String name = node.getClass().getSimpleName();
   
    if(name.startsWith("ACspBase"))
    {
      if(name.endsWith("List"))
      {
        if(!node.parent().getClass().getSimpleName().endsWith("List"))
        {
          name = name.substring(8);
          DefaultMutableTreeNode thisNode =  new DefaultMutableTreeNode(name);
          parents.push(thisNode);
        }
      }
    }
    else
    {
      name = name.substring(4);
      
      if(name.startsWith("Linked"))
      {
        if(!node.parent().getClass().getSimpleName().endsWith("List"))
        {
          name = name.substring(6);
          DefaultMutableTreeNode thisNode =  new DefaultMutableTreeNode(name);
          parents.push(thisNode);
        }
      }
      else
      {
        DefaultMutableTreeNode thisNode =  new DefaultMutableTreeNode(name);
        parents.push(thisNode);
      }
    }
  }
  
  public void defaultOut(Node node)
  {
    String name = node.getClass().getSimpleName();
    
    if(name.startsWith("ACspBase"))
    {
      if(name.endsWith("List"))
      {
        if(!node.parent().getClass().getSimpleName().endsWith("List"))
        {
          DefaultMutableTreeNode thisNode = parents.pop();
          parents.peek().add(thisNode);
        }
      }
    }
    else
    {
      name = name.substring(4);
      
      if(name.startsWith("Linked"))
      {
        if(!node.parent().getClass().getSimpleName().endsWith("List"))
        {
          DefaultMutableTreeNode thisNode = parents.pop();
          parents.peek().add(thisNode);
        }
      }
      else
      {
        DefaultMutableTreeNode thisNode = parents.pop();
        parents.peek().add(thisNode);
      }
    }
  }
  
  /**
   * Keeps the syntax node itself as the row's object instead of a name, so the cell renderer can
   * show its type.
   */
  public void inACspConstantCallExpr(ACspConstantCallExpr node)
  {
    DefaultMutableTreeNode thisNode =  new DefaultMutableTreeNode(node);
    parents.push(thisNode);
  }
  
  @Override
  public void defaultCase(Node node)
  {
    DefaultMutableTreeNode thisNode =  new DefaultMutableTreeNode(node);
    parents.peek().add(thisNode);
  }
  
  /**
   * End of file adds no leaf.
   */
  @Override
  public void caseEOF(EOF node) {}
}
