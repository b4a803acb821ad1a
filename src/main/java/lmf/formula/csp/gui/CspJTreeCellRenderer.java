package lmf.formula.csp.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import lmf.formula.csp.node.ACspConstantCallExpr;
import lmf.formula.csp.node.TMultiLineComment;
import lmf.formula.csp.node.TSingleLineComment;
import lmf.formula.csp.node.Token;

/**
 * Chooses the label text and colour of each outline row from the type of its user object.
 */
public class CspJTreeCellRenderer extends DefaultTreeCellRenderer
{
  public Component getTreeCellRendererComponent(
      JTree tree,
      Object treeNode,
      boolean selected,
      boolean expanded,
      boolean leaf,
      int row,
      boolean hasFocus)
  {
    // The superclass sets the default text, icon and colours first, and the font is reset to the
    // tree's; the branches below then override them.
    Component c = super.getTreeCellRendererComponent(
        tree,treeNode,selected,expanded,leaf,row,hasFocus);
    setFont(tree.getFont());
    
    DefaultMutableTreeNode dtn = (DefaultMutableTreeNode) treeNode;
    Object o = dtn.getUserObject();
    
    if (o instanceof ACspConstantCallExpr)
    {
      String name = o.getClass().getSimpleName();
      name += "     :" + ((ACspConstantCallExpr)o).getCspType();
      setText(name);
      setFont(new Font(getFont().getFamily(), Font.BOLD,12));
      c.setForeground(new Color(0, 136, 136));
    }
    else if (o instanceof TMultiLineComment)
    {
      String temp = ((TMultiLineComment)o).getText();
      // Both "\n\r" and "\r\n" become "\n" before splitting, so "a\r\nb" gives ["a", "b"] rather
      // than keeping stray carriage returns.
      temp = temp.replaceAll("\n\r", "\n");
      temp = temp.replaceAll("\r\n", "\n");
      String[] lines = temp.split("\n");
      
      String name = o.getClass().getSimpleName();
      
      // Each comment line becomes a child node of the row being rendered, on its first rendering
      // only, since every repaint renders the row again.
      if(dtn.getChildCount() == 0)
        for(String line : lines)
          dtn.add(new DefaultMutableTreeNode(line));
      
      setText(name);
      c.setForeground(new Color(0, 153, 0));
    }
    else if (o instanceof TSingleLineComment)
    {
      c.setForeground(new Color(0, 153, 0));
    }
    else if (o instanceof Token)
    {
      String name = ((Token)o).getText();
      setText(name);
      c.setForeground(new Color(153, 0, 0));
    }
    else
    {
      c.setForeground(new Color(0, 0, 153));
    }
    
    return c;
  }
}
