/*
 * Base for all help tree nodes: it holds the content ord a node opens and builds children lazily.
 * kids stays null until getChildCount or getChild first needs it, and then buildChildNodes fills
 * it once. Leaf subclasses set kids to an empty array in their constructors.
 */
package com.tridium.help.ui;

import javax.baja.naming.BOrd;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;

/**
 * HelpTreeNode - base class for all nodes in the help tree
 */
public abstract class HelpTreeNode
  extends TreeNode
{
  public HelpTreeNode(TreeModel model)
  {
    super(model);
  }

  public HelpTreeNode(TreeModel model, BOrd content)
  {
    super(model);
    this.contentOrd = content;
  }

  public HelpTreeNode(HelpTreeNode parent, BOrd content)
  {
    super(parent);
    this.contentOrd = content;
  }

  public boolean hasChildren()
  {
    // Reports children before they are built so the node can be expanded without parsing anything;
    // once built, an empty array reports none.
    if (kids == null)
      return true;
    return kids.length > 0;
  }

  public final int getChildCount()
  {
    if (kids == null)
      kids = buildChildNodes();
    return kids.length;
  }

  public final TreeNode getChild(int index)
  {
    if (kids == null)
      kids = buildChildNodes();
    return kids[index];
  }

  protected abstract HelpTreeNode[] buildChildNodes();

  protected void setContentOrd(BOrd content)
  {
    this.contentOrd = content;
  }

  public BOrd getContentOrd()
  {
    return this.contentOrd;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected HelpTreeNode[] kids;
  /**
   * Null when the model-only constructor is used and setContentOrd is never called.
   */
  private BOrd contentOrd;
}
