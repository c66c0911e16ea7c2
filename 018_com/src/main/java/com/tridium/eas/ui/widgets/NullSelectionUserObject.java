/*
 * Supplies a tree entry that stands for choosing nothing. The object holds only its display text.
 * createTreeNode wraps it in a private node that is always loaded, has no children and is a leaf.
 */
package com.tridium.eas.ui.widgets;

import javax.swing.tree.TreeNode;

public class NullSelectionUserObject
{
   public NullSelectionUserObject(String displayText)
   {
      this.displayText = displayText;
   }

   public String toString()
   {
      return displayText;
   }

   /**
    * Builds a null selection tree node.
    */
   public FilterTreeNode createTreeNode(FilterTreeNode parent)
   {
      return new NullSelectionTreeNode(this, parent);
   }

   /** Tree Node that represents the NullSelectionUserObject. */
   private static class NullSelectionTreeNode extends FilterTreeNode
   {
      public NullSelectionTreeNode(NullSelectionUserObject userObject, FilterTreeNode parent)
      {
         // Passes no validator, since this node never loads children.
         super(userObject, parent, null);

         this.userObject = userObject;
      }

      public String getNodeText()
      {
         return super.getUserObject().toString();
      }

      protected TreeNode[] getChildren()
      {
         return NO_CHILDREN;
      }


      public boolean isLoaded()
      {
         return true;
      }

      public void reload() { }

      public Object getUserObject()
      {
         return null;
      }

      public boolean isLeaf()
      {
         return true;
      }

      public boolean getAllowsChildren()
      {
         return false;
      }

      private final NullSelectionUserObject userObject;
   }

   private String displayText;
}
