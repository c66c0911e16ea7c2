/*
 * Tree model with exactly one root, a HierarchyNode for the given entry; getRoot ignores its index
 * and returns that root.
 */
package com.tridium.help.bajadoc.ui;

import com.tridium.help.Hierarchy;

import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;

/** 
 * Tree model for a hierarchy.
 */
public class HierarchyTreeModel
  extends TreeModel
{
  private HierarchyNode root;
  
  public HierarchyTreeModel(Hierarchy.Entry entry)
  {
    root = new HierarchyNode(this, entry);
  }
  
  public int getRootCount() { return 1; }
  public TreeNode getRoot(int i) { return root; }
}
