/*
 * Exposes one table-of-contents root per given module name, in the given order. Each root reads
 * its module's toc.xml only when its children are first requested.
 */
package com.tridium.help.ui;

import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;

public class TocTreeModel extends TreeModel
{               
                  
  public TocTreeModel(String[] moduleNames)
  {
    roots = new TocRootNode[moduleNames.length];
    for(int i=0; i<moduleNames.length; ++i)
      roots[i] = new TocRootNode(this, moduleNames[i]);
  }

////////////////////////////////////////////////////////////////       
// TreeModel
//////////////////////////////////////////////////////////////// 

  public int getRootCount() { return roots.length; }

  /**
   * The index must be in the range 0 to getRootCount()-1, or the array access throws.
   */
  public TreeNode getRoot(int index) { return roots[index]; }

////////////////////////////////////////////////////////////////       
// Attributes
//////////////////////////////////////////////////////////////// 

  private TocRootNode[] roots;
}
