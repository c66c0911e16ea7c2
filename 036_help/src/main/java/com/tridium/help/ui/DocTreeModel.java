package com.tridium.help.ui;

import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;

/**
 * TreeModel to accomodate what is named "Documentation", which
 * is really Bajadoc generated documentation.  It has one root
 * node for each of the modules passed to the constructor.
 */
public class DocTreeModel
  extends TreeModel
{
  /**
   * One root per module name, in array order. Module indexes are parsed only when a root is
   * expanded.
   */
  public DocTreeModel(String[] modules)
  {
    roots = new DocModuleNode[modules.length];
    for(int i=0; i<modules.length; i++)
    {
      roots[i] = new DocModuleNode(this, modules[i]);
    }
  }

  public int getRootCount()
  {    
    return roots.length; 
  }

  public TreeNode getRoot(int i) 
  { 
    return roots[i]; 
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private DocModuleNode[] roots;

}
