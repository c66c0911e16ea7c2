/*
 * Base class for nodes in a TreeTableModel hierarchy. Each node keeps its model, parent, depth and
 * expanded flag. A root node is built from the model at depth 0, and a child node is built from
 * its parent, inheriting the model at one level deeper. By default a node is a leaf; subclasses
 * provide values and, when needed, children through getChildCount and getChild. setExpanded calls
 * the expanded or collapsed hook and then asks the model to update the table.
 */
package javax.baja.ui.treetable;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.table.BTable;

/**
 * The TreeTableNode class is used internally by the TreeTableModel to 
 * create the hierarchical tree structure to create the table.
 *
 */
public abstract class TreeTableNode
{
  public BTreeTable getTable() { return (BTreeTable)model.getTable(); }
  public TreeTableModel getModel() { return model; }

  public BWidgetShell getShell()
  {
    BTable table = model.getTable();
    // Returns null while the model is not attached to a table.
    if (table != null) return table.getShell();
    return null;
  }
  
  /**
   * Return if this node is a group title.  Group titles are typically
   * rendered with a special group background and don't show cell dividers.
   * By default this method returns false.
   */
  public boolean isGroup()
  {
    return false;
  }

  public abstract Object getValueAt(int col);

  public Object getSubject()
  {
    return getValueAt(0);
  }

  public BImage getIcon()
  {
    return null;
  }

  public boolean hasChildren()
  {
    int n = getChildCount();
    if (n == 0) return false;
    else return true;
  }

  public TreeTableNode getParent()
  {
    return parent;
  }

  public TreeTableNode getChild(int index)
  {
    // Leaf nodes never have their children requested, because getChildCount returns 0.
    throw new UnsupportedOperationException();
  }

  public int getChildCount()
  {
    return 0;
  }

  public int getChildIndex(TreeTableNode node)
  {
    int n = getChildCount();
    for (int i=0; i<n; ++i)
      if (getChild(i) == node) return i;
    return -1;
  }

  public int getDepth()
  {
    return depth;
  }

  public boolean isDescendantOf(TreeTableNode ancestor)
  {
    TreeTableNode n = getParent();
    while (n != null && n != ancestor) n = n.getParent();
    // The walk stops at the root, so passing null as the ancestor returns true.
    if (n == ancestor) return true;
    else return false;
  }

  public TreeTableNode[] getPathFromRoot()
  {
    ArrayList<TreeTableNode> acc = new ArrayList<>(4);
    acc.add(this);
    TreeTableNode n = getParent();
    while (n != null) { acc.add(n); n = n.getParent(); }
    int size = acc.size();
    TreeTableNode[] path = new TreeTableNode[size];
    // The nodes are collected from this node upward, then reversed so the root comes first; a
    // depth-2 node yields [root, parent, this].
    for (int i=0; i<size; ++i) path[i] = acc.get(size-i-1);
    return path;
  }

  public void expanded()     { }
  public void collapsed()    { }
  public final boolean isExpanded() { return expanded; }

  public void setExpanded(boolean expanding)
  {
    if (expanded != expanding)
    {
      // The flag is set before the hook runs so that overrides see the new state; nothing happens
      // when the state is unchanged.
      expanded = expanding;
      if( expanded )
        expanded();
      else
        collapsed();
      getModel().updateTreeTable(expanding);
    }
  }

  public TreeTableNode(TreeTableModel model)
  {
    if (model == null) throw new NullPointerException("null model");
    this.model = model;
    this.parent = null;
    this.depth = 0;
  }

  public TreeTableNode(TreeTableNode parent)
  {
    if (parent.model == null) throw new NullPointerException("null model");
    this.model = parent.model;
    this.parent = parent;
    // A null parent throws NullPointerException on this field access.
    this.depth = parent.depth+1;
  }

  TreeTableModel model;
  TreeTableNode parent;
  boolean expanded;
  int index;
  int depth;
}
