package evrivo.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public final class TreeView
    extends JTree {
  /**
   * Sets a new root node.
   */
  public void setRoot(TreeNode node) {
    setModel(new DefaultTreeModel(node));
    updateUI();
  }

  /**
   * Expands the entire tree.
   */
  public void expandAll() {
    // Starts from the model root, so a tree whose root is a leaf expands nothing.
    expandAll(new TreePath(getModel().getRoot()));
  }

  /** Expands the entire subtree rooted at the given path. */
  public void expandAll(TreePath path) {
    Collection tps = extremalPaths(getModel(), path,
                                   new HashSet());
    // Expanding a path also makes all its ancestors viewable, so expanding only the deepest
    // non-leaf paths opens the whole subtree.
    for (Iterator it = tps.iterator(); it.hasNext(); ) {
      TreePath tp = (TreePath) it.next();
      expandPath(tp);
    }
  }

  /** Computes the paths, starting at <samp>path</samp>, to the non-leaf
      nodes of the given tree data (<samp>path.getLastPathComponent()</samp>
      or its descendants) whose children are all leaves. The result is
      placed into <samp>result</samp>, which is also returned. If the last
      path component is a leaf then result is empty. */
  public Collection extremalPaths(TreeModel data, TreePath path,
                                  Collection result) {
    // Any earlier contents of result are discarded.
    result.clear();

    if (data.isLeaf(path.getLastPathComponent()))
      return result;

    extremalPathsImpl(data, path, result);
    return result;
  }

  private void extremalPathsImpl(TreeModel data, TreePath path,
                                 Collection result) {
    Object node = path.getLastPathComponent();
    boolean hasNonLeafChildren = false;

    int count = data.getChildCount(node);

    for (int i = 0; i < count; i++)
      if (!data.isLeaf(data.getChild(node, i)))
        hasNonLeafChildren = true;

    // A node with some non-leaf children is not recorded itself; it gets expanded as an ancestor
    // of the deeper paths. Its leaf children are skipped.
    if (hasNonLeafChildren)
      for (int i = 0; i < count; i++) {
        Object child = data.getChild(node, i);

        if (!data.isLeaf(child))
          extremalPathsImpl(data, path.pathByAddingChild(child),
                            result);
      }
    else
      result.add(path);
  }
}
