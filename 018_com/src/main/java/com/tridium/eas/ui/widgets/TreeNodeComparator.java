/*
 * Orders tree nodes by their user objects, which are handed to a UserObjectComparator, either a
 * default instance or one supplied to the constructor.
 */
package com.tridium.eas.ui.widgets;

import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;

public class TreeNodeComparator implements Comparator
{
  private UserObjectComparator userObjectComparator = null;

  public TreeNodeComparator()
  { userObjectComparator = new UserObjectComparator(); }

  public TreeNodeComparator(UserObjectComparator uoc)
  { userObjectComparator = uoc; }

  public int compare(Object one, Object two)
  {
    Object oneUserObject = null;
    Object twoUserObject = null;

    // Nodes equal to each other compare as 0 without consulting the delegate.
    if (one.equals(two)) return 0;

    if (one instanceof DefaultMutableTreeNode)
      oneUserObject = ((DefaultMutableTreeNode)one).getUserObject();

    if (two instanceof DefaultMutableTreeNode)
      twoUserObject = ((DefaultMutableTreeNode)two).getUserObject();
      
    if (one instanceof FilterTreeNode)
      oneUserObject = ((FilterTreeNode)one).getUserObject();

    if (two instanceof FilterTreeNode)
      twoUserObject = ((FilterTreeNode)two).getUserObject();      

    // A node that is neither a DefaultMutableTreeNode nor a FilterTreeNode reaches the delegate as
    // null.
    return userObjectComparator.compare(oneUserObject, twoUserObject);
  }
}
