/*
 * A JTree that starts with an empty model and can open every branch at once. expandAll walks the
 * model from a path and collects the deepest internal nodes, those whose children are all leaves.
 * It then expands each of them, and since expanding a path also makes its ancestors viewable, this
 * opens the whole subtree.
 */
package lmf.formula.csp.gui;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class CspJTree extends JTree
{

  public CspJTree()
  {
    super(new DefaultTreeModel(null));
  }
  
  public void setRoot(DefaultMutableTreeNode rootNode)
  {
    setModel(new DefaultTreeModel(rootNode));
    updateUI();
  }
  
  public void expandAll()
  {
    // Needs a model with a root, because a null root cannot form a TreePath.
    expandAll(new TreePath(getModel().getRoot()));
  }
  
  public void expandAll(TreePath path)
  {
    Collection<TreePath> tps = extremalPaths(getModel(),path,new HashSet<TreePath>());
    
    Iterator<TreePath> it = tps.iterator();
    while(it.hasNext())
    {
      TreePath tp = it.next();
      expandPath(tp);
    }
  }
  
  private Collection<TreePath> extremalPaths(TreeModel data, TreePath path, Collection<TreePath> result)
  {
      // The collection is emptied first, so it never carries old paths; a leaf start path yields
      // nothing.
      result.clear();
      
      if (data.isLeaf(path.getLastPathComponent()))
      {
          // leaf node; ignore and return empty result
          return result;
      }
      
      extremalPathsImpl(data, path, result);
      
      return result;
  }
    
  private void extremalPathsImpl(TreeModel data, TreePath path, Collection<TreePath> result)
  {
      Object node = path.getLastPathComponent();
      boolean hasNonLeafChildren = false;
      
      final int count = data.getChildCount(node);

      // check whether any children are internal nodes
      for (int i = 0; i < count; ++i)
      {
          if ( ! data.isLeaf(data.getChild(node, i)))
          {
              hasNonLeafChildren = true;
              break;
          }
      }
          
      // Example: a root A with a leaf B and an internal C whose children are all leaves records
      // only [A, C], and expanding that path opens A too.
      if (hasNonLeafChildren)
      {
          // recursively process each non-leaf
          for (int i = 0; i < count; ++i)
          {
              final Object child = data.getChild(node, i);
              if ( ! data.isLeaf(child))
              {
                  extremalPathsImpl(data, path.pathByAddingChild(child), result);
              }
          }
      }
      else
      {
          // all children are leaves
          result.add(path);
      }

  }
}
