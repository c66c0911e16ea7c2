package com.tridium.eas.ui.widgets;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.tree.TreePath;

/** An Iterator which iterates over the nodes of a FilterTreeNode
* tree. The set of nodes contains the root node and all nodes
* reachable from it through children().
*/
public class TreeNodeIterator implements Iterator {
  protected Enumeration       childEnum            = null;
  protected TreeNodeIterator  currentChildIterator = null;
  protected FilterTreeNode          nextNode             = null;
  protected boolean           nextWasChecked       = false;

  public TreeNodeIterator(FilterTreeModel model) { this( (FilterTreeNode) model.getRoot() ); }
  public TreeNodeIterator(FilterTreeNode node) { nextNode = node; childEnum = null; currentChildIterator = null; nextWasChecked = false; }

/** Returns true if there is a next TreeNode to retrieve, false
* otherwise.
*/
  public boolean hasNext()
  {
    // hasNext advances the traversal, so next() returns the node that the last hasNext found.
    // Calling hasNext twice in a row advances again and skips a node.
    nextWasChecked = true;
    while (true)
    {
      if (currentChildIterator == null)
      {
        if (childEnum == null)
        {
          // Initially, nextNode is non-null, everything else is null
          if (nextNode == null) return false;

          // check for a child for nextNode
          childEnum = nextNode.children();
          // The first call returns nextNode itself and sets up its children for the following
          // calls.
          return true;
        }

        // a child of nextNode was checked for (childEnum was assigned)
        if (childEnum.hasMoreElements())
        {
          currentChildIterator =
          new TreeNodeIterator((FilterTreeNode)childEnum.nextElement());
        }
        else
        {
          childEnum = null;  // force us to look at nextNode next time
          // Once the children are used up, nextNode is cleared, so next() throws
          // NoSuchElementException from then on.
          nextNode = null;
          // no more children, no more siblings, so root has no more nodes
          return false;
        }
      }

      // we are iterating through a sibling subtree
      else if (currentChildIterator.hasNext())
      {
        nextNode = currentChildIterator.nextTreeNode();
        return true;
      }
      else
      {
        currentChildIterator = null;
      }
    }
  }

  /** Returns the next TreeNode in the traversal of the tree.
  * The method will throw NoSuchElementException if no next
  * TreeNode exists.
  * @return The next TreeNode in the traversal of the tree, if one exists.
  * @throws NoSuchElementException if the traversal has no next TreeNode.
  */
  public Object next()
  {
    if (!nextWasChecked)
    {
      if (!hasNext()) throw new NoSuchElementException();
    }
    nextWasChecked = false;
    if (nextNode == null) throw new NoSuchElementException();
    return (Object)nextNode;
  }

  public FilterTreeNode nextTreeNode() { return (FilterTreeNode) next(); }
  public TreePath nextTreePath() { return nextTreeNode().getPath(); }
  /**
   * remove does nothing; nodes are never taken out of the tree.
   */
  public void remove() { return; }
}
