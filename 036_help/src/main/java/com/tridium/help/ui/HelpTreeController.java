/*
 * Mouse handling for the help trees: a double click hyperlinks the workbench shell to the node's
 * content ord, and hovering shows that ord in the shell's status bar until the pointer leaves.
 */
package com.tridium.help.ui;

import javax.baja.naming.BOrd;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeNode;
import javax.baja.workbench.BWbShell;

/**
 * HelpTreeController hyperlinks to a node's content on double click
 * and shows the content ord in the status bar while hovering.
 */
public class HelpTreeController
  extends TreeController
{
  public void nodeDoubleClicked(BMouseEvent event, TreeNode node)
  {
    if (node != null)
    {
      BOrd content = ((HelpTreeNode)node).getContentOrd();
      // Placeholder nodes such as the empty search result carry BOrd.NULL and are not followed;
      // the shell is cast to BWbShell, so the tree must sit in a workbench shell.
      if (content != BOrd.NULL)
        ((BWbShell)super.getTree().getShell()).hyperlink(new HyperlinkInfo(content, event));
    }
  }

  protected void nodeEntered(TreeNode node)
  {
    HelpTreeNode helpNode = (HelpTreeNode)node;
    super.getTree().getShell().showStatus(helpNode.getContentOrd().toString());
  }

  protected void nodeExited(TreeNode node)
  {
    BWidgetShell shell = super.getTree().getShell();
    // The shell may be null by the time the pointer leaves, hence the check before clearing the
    // status.
    if (shell != null) 
      shell.showStatus("");
  }

}
