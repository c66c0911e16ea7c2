/*
 * Tree model whose root is an AllTemplatesNode for the admin's session. reload swaps in a fresh
 * root, which drops every cached child. remove detaches a node from its parent's cached children
 * and then notifies listeners.
 */
package com.tridium.eas.ui.reports.admin;

import com.tridium.eas.ui.BEasApplet;

import javax.baja.util.Lexicon;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
  * The ReportTreeModel follows the pattern of DefaultTreeModel,
  * but uses ReportTreeNodes instead of DefaultMutableTreeNodes.
  */
public class ReportTreeModel extends DefaultTreeModel
{
  private ReportAdmin admin;

  public ReportTreeModel(ReportAdmin ra)
  {
    // The root node has no parent.
    this(ra, new AllTemplatesNode(ra.getSession(), null, BEasApplet.lex));
  }

  public ReportTreeModel(ReportAdmin ra, ReportTreeNode rt)
  {
    super(rt);
    admin = ra;
  }

  public void reload()
  {
    Lexicon lex = BEasApplet.lex;
    // setRoot notifies listeners that the whole structure has changed.
    setRoot(new AllTemplatesNode(admin.getSession(), null, lex));
  }

  public void remove(ReportTreeNode target)
  {
    TreeNode parent = target.getParent();
    if (parent == null) return;
    int position = parent.getIndex(target);
    // A node with no parent, or one not found among its parent's children, is ignored.
    if (position == -1) return;

    ((ReportTreeNode)target.getParent()).removeChild(position);

    // The position is read before removal so that listeners receive the index the node held.
    nodesWereRemoved(parent, new int[]{position}, new Object[]{target});
  }
}
