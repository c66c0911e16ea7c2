package com.tridium.eas.ui.reports.admin;

import com.tridium.eas.api.EasSession;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
  * Base class for nodes in the report tree; children are loaded lazily.
  */
public abstract class ReportTreeNode implements TreeNode
{
///////////////////////////////////////////////////////////////////////////
// Members
///////////////////////////////////////////////////////////////////////////

  private EasSession session;

  private ReportTreeNode parent;
  private Vector children;

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  public ReportTreeNode(EasSession s, ReportTreeNode p)
  {
    super();

    session = s;
    parent = p;
  }

  public EasSession getSession()
  {
    return session;
  }

///////////////////////////////////////////////////////////////////////////
// Identification
///////////////////////////////////////////////////////////////////////////

  public abstract String getName();

  /**
   * The tree shows a node by its toString, so the display text is the node name.
   */
  public String toString()
  {
    return getName();
  }

///////////////////////////////////////////////////////////////////////////
// TreeNode
///////////////////////////////////////////////////////////////////////////

  public Enumeration children()
  {
    return getChildren().elements();
  }

  /**
    * Load and cache the children of this node
    */
  public Vector getChildren()
  {
    // Children are loaded on first access only, so a node does not ask the server until the tree
    // asks for its children, and after that the cache is used until it is reloaded.
    if (children == null)
      children = loadChildren();

    return children;
  }

  /**
    * Return a Vector of the children listed for this node.
    * Custom for each type of node.
    */
  public abstract Vector loadChildren();

  /**
    * Reloads this node's children list, replacing the cached children,
    * and returns the new children Vector. The argument is ignored.
    */
  public Vector reloadChildren(Vector newChildren)
  {
    return children = loadChildren();
  }

  public boolean getAllowsChildren()
  {
    return true;
  }

  public TreeNode getChildAt(int childIndex)
  {
    return (TreeNode)getChildren().elementAt(childIndex);
  }

  public int getChildCount()
  {
    return getChildren().size();
  }

  public int getIndex(TreeNode node)
  {
    return getChildren().indexOf(node);
  }

  public TreeNode getParent()
  {
    return parent;
  }

  public boolean isLeaf()
  {
    return false;
  }

  public boolean removeChild(int position)
  {
    // When children were never loaded there is nothing cached to remove; the next access loads the
    // list from the server.
    if (children == null) return false;
    children.remove(position);
    return true;
  }
}
