/*
 * Limits tree selection to nodes whose user object is an instance of the class given at
 * construction. Each add and set method takes the last component of every path as a
 * FilterTreeNode, tests its user object against that class, and passes only the matching paths to
 * DefaultTreeSelectionModel.
 */
package com.tridium.eas.ui.widgets;

import java.util.ArrayList;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public class ClassSelectionModel extends DefaultTreeSelectionModel
{
  Class theClass;
  public ClassSelectionModel(Class theClass)
  {
    super();
    setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
    this.theClass = theClass;
  }

  public void addSelectionPath(TreePath tpTreePath)
  {
    // The last path component must be a FilterTreeNode, or the cast throws; a null user object
    // fails at getClass.
    Object oPathVal = ((FilterTreeNode)tpTreePath.getLastPathComponent()).getUserObject();
    // isAssignableFrom also admits subclasses, so with Object.class every node with a user object
    // passes.
    if (theClass.isAssignableFrom(oPathVal.getClass()))
      super.addSelectionPath(tpTreePath);
  }

  public void addSelectionPaths(TreePath[] tpTreePaths)
  {
    ArrayList arlValues = new ArrayList(tpTreePaths.length);
    Object oPathVal = null;
    for (int i=0;i<tpTreePaths.length;i++)
    {
      oPathVal = ((FilterTreeNode)tpTreePaths[i].getLastPathComponent()).getUserObject();

      if (theClass.isAssignableFrom(oPathVal.getClass()))
        arlValues.add(tpTreePaths[i]);
    }
    TreePath[] tpNewPaths = new TreePath[arlValues.size()];
    arlValues.toArray(tpNewPaths);

    super.addSelectionPaths(tpNewPaths);
  }

  public void setSelectionPath(TreePath tpTreePath)
  {
    Object oPathVal = ((FilterTreeNode)tpTreePath.getLastPathComponent()).getUserObject();
    if (theClass.isAssignableFrom(oPathVal.getClass()))
      super.setSelectionPath(tpTreePath);
    else
      clearSelection();
  }

  public void setSelectionPaths(TreePath[] tpTreePaths)
  {
    ArrayList arlValues = new ArrayList(tpTreePaths.length);
    Object oPathVal = null;
    for (int i=0;i<tpTreePaths.length;i++)
    {
      oPathVal = ((FilterTreeNode)tpTreePaths[i].getLastPathComponent()).getUserObject();

      if (theClass.isAssignableFrom(oPathVal.getClass()))
        arlValues.add(tpTreePaths[i]);
    }
    TreePath[] tpNewPaths = new TreePath[arlValues.size()];
    arlValues.toArray(tpNewPaths);

    // If no path matches, an empty array is passed on.
    super.setSelectionPaths(tpNewPaths);
  }
}
