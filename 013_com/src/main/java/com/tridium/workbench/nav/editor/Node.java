/*
 * Tree table node holding a display name, an ord and an icon, with children kept in a plain `kids`
 * list that `TransferSupport` edits directly. One constructor makes a node attached to a model,
 * the other a child of a parent node. The ord is the node's subject.
 */
package com.tridium.workbench.nav.editor;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.ui.treetable.TreeTableNode;

/**
 * Node is the data object for the nav tree table.
 * 
 */
class Node
      extends TreeTableNode
{
  public Node(TreeTableModel model, String name, BOrd ord, BImage icon) 
  {
    super(model);
    this.name = name; 
    this.ord = ord;
    this.icon = icon;
  }
  
  public Node(TreeTableNode _parent, String name, BOrd ord, BImage icon) 
  {
    super(_parent);
    this.name = name; 
    this.ord = ord; 
    this.icon = icon;
  }
   
//////////////////////////////////////////////////////////////////
// TreeTableNode
//////////////////////////////////////////////////////////////////
  
  public Object getSubject() { return ord; }
  
  /**
   * Column 0 shows the name; every other column shows the ord's string form.
   */
  public Object getValueAt(int col) 
  { 
    return col == 0 ? name : ord.toString();
  }
 
  public BImage getIcon()
  {
    return icon;
  }

  public int getChildCount() { return kids.size(); }
  public TreeTableNode getChild(int i) { return (Node)kids.get(i); }
  
//////////////////////////////////////////////////////////////////
// Data
//////////////////////////////////////////////////////////////////  
 
  String name;
  BOrd ord;
  BImage icon;
  /**
   * Child order in this list is the display order reported by `getChildCount` and `getChild`.
   */
  ArrayList kids = new ArrayList();
}
