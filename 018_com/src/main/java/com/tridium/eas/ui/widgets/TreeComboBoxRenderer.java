/*
 * Wraps another tree cell renderer. When a lexicon is present, each node is drawn from the lexicon
 * text looked up with the node's toString() as key, and every other argument passes through
 * unchanged.
 */
package com.tridium.eas.ui.widgets;

import java.awt.Component;

import javax.baja.util.Lexicon;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class TreeComboBoxRenderer implements TreeCellRenderer
{
  private TreeCellRenderer origRenderer;
  private Lexicon lex;
  
  public TreeComboBoxRenderer( TreeCellRenderer origRenderer, Lexicon lex) 
  {
    this.origRenderer = origRenderer;
    this.lex = lex;
  }
  
  public Component getTreeCellRendererComponent( JTree tree, Object value,
      boolean selected, boolean expanded, boolean leaf, int row,
      boolean hasFocus)
  {
    Component treeCellRendererComponent;
    // With a null lexicon the original value goes to the wrapped renderer untouched.
    if(lex != null)
    {
      treeCellRendererComponent = origRenderer.getTreeCellRendererComponent(tree, 
        lex.getText(value.toString()), selected, expanded, leaf, row, hasFocus);
    } 
    else
      treeCellRendererComponent = origRenderer
      .getTreeCellRendererComponent(tree , value, selected, expanded, leaf,
          row, hasFocus);
    return treeCellRendererComponent;
  }
}
