/*
 * Tree node for a dynamic group whose child nodes are built lazily from the database. getChildren
 * loads them on first access, while reload and loadChildren fetch them again unconditionally and
 * replace the cached array. The group's sub-IDs are used first, and its direct children are used
 * only when there are no sub-IDs.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.Group;

import javax.swing.tree.TreeNode;

/*****************************************************************************************
 * DynamicGroupTreeNode is a tree node that wraps DynGroup.
 * These are nodes which are filterable.
 *****************************************************************************************/
public class DynamicGroupTreeNode
  extends FilterTreeNode
{
  /***************************************************************************************
   * Construct with dynamic group and filter node parent.
   ***************************************************************************************/
  public DynamicGroupTreeNode(DynGroup group, FilterTreeNode parent, DbObjectValidator validator)
  {
    super(group, parent, validator);
    this.group = group;
  }

  /***************************************************************************************
   * Return the text which describes this node.
   ***************************************************************************************/
  public String getNodeText()
  {
    return group.getName();
  }

  /***************************************************************************************
   * Get the children.
   ***************************************************************************************/
  protected TreeNode[] getChildren()
  {
    if (children == null)
    {
      // Only the first call loads; later calls return the cached array until reload runs.
      loadChildren();
    }
    return children;
  }
  
  public void reload()
  {
    loadChildren();
  }

  /***************************************************************************************
   * Load children from the database.
   ***************************************************************************************/
  public void loadChildren()
  {
    try
    {
      Group[] subIDs = group.getSubIDs();
      // A null or empty sub-ID list falls back to the group's children, so a group with no
      // sub-groups still shows its members.
      if (subIDs == null || subIDs.length == 0)
      {
      	subIDs = group.getChildren();
      }
      // createChildren, inherited from FilterTreeNode, turns the groups into child nodes.
      children = createChildren(subIDs);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // On any failure the node gets an empty array, so isLoaded becomes true and getChildren does
      // not try again.
      children = new FilterTreeNode[0];
    }
  }
  
  public boolean isLoaded()
  {
  	return (children != null);
  }

  /***************************************************************************************
   * State.
   ***************************************************************************************/
  private DynGroup group;
  /**
   * Null means not yet loaded, which is exactly what isLoaded tests.
   */
  private TreeNode[] children;
}
