package com.tridium.eas.cost.ui;

import com.tridium.eas.cost.datatypes.CompositeRateSchedule;
import com.tridium.eas.cost.datatypes.RateSchedule;
import com.tridium.eas.ui.widgets.DbObjectValidator;
import com.tridium.eas.ui.widgets.FilterRootNode;
import com.tridium.eas.ui.widgets.FilterTreeNode;
import com.tridium.eas.ui.widgets.TreeNodeComparator;

import java.util.TreeSet;

import javax.swing.tree.TreeNode;

/**
 * Tree node for a rate schedule; only composite schedules get child nodes, loaded lazily on first
 * request and reloaded on demand.
 */
public class RateScheduleTreeNode extends FilterTreeNode {

  private RateSchedule rateSchedule;
  private TreeNode[] children;


  public RateScheduleTreeNode(RateSchedule owner, FilterTreeNode parent, DbObjectValidator filter) {
    super(owner, parent, filter);
    rateSchedule = owner;
  }


  /**
   * Return the text that should be displayed in the tree for
   * this node: the rate schedule's name.
   */
  public String getNodeText() {
    return rateSchedule.getName();
  }


  /**
   * Return true: rate schedule nodes are allowed to have children.
   */
  public boolean getAllowsChildren()
  {
    return true;
  }


  /**
   * Return the child nodes, loading them on first access.
   */
  protected TreeNode[] getChildren() {
    // A null array means children were never loaded; a failed load leaves an empty array, so it is
    // not retried until reload is called.
    if (children == null)
      loadChildren();
    return children;
  }


  /**
   * Reload the child nodes.
   */
  public void reload() {
    loadChildren();
  }


  /**
   * Remove existing children and reload.
   */
  public void loadChildren()
  {
    try {
      // Non-composite schedules always get an empty array rather than null, so getChildren never
      // reloads them.
      if (rateSchedule != null && rateSchedule instanceof CompositeRateSchedule)
        children = createChildren(
          ((CompositeRateSchedule)rateSchedule).getRateSchedules());
      else
        children = new FilterTreeNode[0];
    }
    catch (Exception e) {
      // Any failure while building children yields an empty child list instead of propagating to
      // the tree.
      e.printStackTrace();
      children = new FilterTreeNode[0];
    }
  }


  /**
   * Return whether the children of a composite rate schedule have been
   * loaded; any other node counts as loaded.
   */
  public boolean isLoaded() {
    // A composite with a null schedule list has nothing to load and counts as loaded.
    if (rateSchedule != null && rateSchedule instanceof CompositeRateSchedule)
      if (((CompositeRateSchedule)rateSchedule).getRateSchedules() !=null) {
        return (children != null);
      }
      else
        return true;
    else
      return true;
  }


  /**
   * Return an array of children that should be added to this node.
   */
  protected TreeNode[] createChildren(Object[] children) {
    // The sorted set both orders children and drops any the comparator reports as equal (0), so
    // duplicates by that ordering appear once.
    TreeSet group = new TreeSet(new TreeNodeComparator(
                                  new RateUserObjectComparator()));
    int count = children == null ? 0 : children.length;
    for (int i = 0; i < count; i++) {
      if (children[i] != null && isChildAllowed(children[i])) {
        group.add(createRateNode(children[i], this, getValidator()));
      }
    }
    TreeNode[] childArray = new TreeNode[group.size()];
    group.toArray(childArray);
    return childArray;
  }


  /**
   * Rate schedules get this node type; any other user object is handed to FilterRootNode.create.
   */
  public static TreeNode createRateNode(Object userObject, FilterTreeNode parent,
    DbObjectValidator validator) {
    TreeNode newNode = null;
    if (userObject instanceof RateSchedule)
      newNode = new RateScheduleTreeNode((RateSchedule)userObject, parent, validator);
    else
      newNode = FilterRootNode.create(userObject, parent, validator);

    return newNode;
  }
}
