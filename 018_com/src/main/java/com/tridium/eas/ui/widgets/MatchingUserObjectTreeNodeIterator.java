package com.tridium.eas.ui.widgets;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Iterates through tree nodes that contain the specified userobject determined by
 * userObject.equals(userObjectFromTreeNode) unless the userObject is a Class in which case
 * matchingClass.isAssignableFrom(classOfUserObjectFromTreeNode) will be used.
 *
 * To iterate through those nodes that have been loaded, instantiate a MatchingUserObjectTreeNodeIterator
 * with a LoadedTreeNodeIterator with tree and then call nextTreePath for each match.
 */
public class MatchingUserObjectTreeNodeIterator implements Iterator
{

   public MatchingUserObjectTreeNodeIterator(Object obj, FilterTree tree)
   {
      this(obj, (FilterTreeNode)tree.getModel().getRoot());
   }

   public MatchingUserObjectTreeNodeIterator(Object obj, FilterTreeModel fmt)
   {
      this(obj, (FilterTreeNode)fmt.getRoot());
   }

   public MatchingUserObjectTreeNodeIterator(Object obj, FilterTreeNode startNode)
   {
      this(obj, new TreeNodeIterator(startNode));
   }


   /**
    * Matches against the nodes returned by the given iterator.
    */
   public MatchingUserObjectTreeNodeIterator(Object matchingUserObject, TreeNodeIterator it)
   {
      // Any TreeNodeIterator works here, so a LoadedTreeNodeIterator restricts matching to loaded
      // nodes.
      iterator = it;
      userObject = matchingUserObject;
      nextPath = null;
   }

   /**
    * Finds all nodes within passed tree and selects them (becomes first) if they match the
    * specified userObject.
    */
   public static void selectUserObject(FilterTree tree, Object userObject)
   {
      MatchingUserObjectTreeNodeIterator it = new MatchingUserObjectTreeNodeIterator(userObject, tree);
      // The first match replaces the current selection, and every later match is added to it.
      if (it.hasNext())
      {
          tree.setSelectionPath( ( (FilterTreeNode) it.next()).getPath());
      }
      while (it.hasNext())
      {
         tree.addSelectionPath( ( (FilterTreeNode) it.next()).getPath());
      }
   }

   /**
    * Find all nodes with matching userObject and calls valueForPathChanged on those in the tree's model.
    */
   public static void refreshUserObject(FilterTree tree, Object userObject)
   {
      MatchingUserObjectTreeNodeIterator it = new MatchingUserObjectTreeNodeIterator(userObject,
         tree.getFilterTreeModel());

      while (it.hasNext())
      {
         TreePath path = it.nextTreePath();
         // Passing the node itself as the new value lets the model repaint the node without
         // changing it.
         tree.getModel().valueForPathChanged(path, path.getLastPathComponent());
      }
   }

   /**
    * True if there are more matching nodes (see class comments)
    */
   public boolean hasNext()
   {
      // hasNext moves the underlying iterator forward. Calling it again skips the stored match, so
      // nextTreePath must come before the next hasNext.
      nextHasBeenChecked = true;
      while (iterator.hasNext())
      {
         nextPath = iterator.nextTreePath();
         Object obj = getUserObject( (TreeNode) nextPath.getLastPathComponent());
         // A Class argument matches by type, including subclasses. Nodes with a null user object
         // never match it.
         if (userObject instanceof Class)
         {
            if (obj != null && ( (Class) userObject).isAssignableFrom(obj.getClass()))
            {
               return true;
            }
            nextPath = null;
         }
         else if (userObject.equals(obj))
         {
            return true;
         }
         nextPath = null;
      }
      return false;
   }

   /**
    * Returns the DefaultMutableTreeNode or FilterTreeNode of the next matching userObject
    */
   public Object next()
   {
      return nextTreePath().getLastPathComponent();
   }

   /**
    * Returns the TreeNode from a DefaultMutableTreeNode or FilterTreeNode of the next matching userObject
    */
   public TreeNode nextTreeNode()
   {
      return (TreeNode) next();
   }

   /**
    * Returns the TreePath of the next matching userObject
    */
   public TreePath nextTreePath()
   {
      // A successful hasNext has already stored the path, so the search is only run here when
      // hasNext has not been called.
      if (nextHasBeenChecked || hasNext())
      {
         nextHasBeenChecked = false;
         // nextPath is null when the last hasNext found nothing.
         if (nextPath == null)
         {
            throw new NoSuchElementException();
         }
         return nextPath;
      }
      throw new NoSuchElementException();
   }

   /**
    * This class will never remove tree nodes from the tree.
    */
   public void remove()
   {
      /* ignore */
   }

   private Object getUserObject(TreeNode node)
   {
      {
         // The user object is read from DefaultMutableTreeNode and FilterTreeNode; any other node
         // type gives null.
         if (node instanceof DefaultMutableTreeNode)
            {
               return ( (DefaultMutableTreeNode) node).getUserObject();
            }
         if (node instanceof FilterTreeNode)
            {
               return ( (FilterTreeNode) node).getUserObject();
            }
         return null;
       }
   }

   private TreePath nextPath = null;
   private Object userObject = null;
   private TreeNodeIterator iterator = null;
   private boolean nextHasBeenChecked = false;


}
