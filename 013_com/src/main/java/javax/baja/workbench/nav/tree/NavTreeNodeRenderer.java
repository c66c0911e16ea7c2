package javax.baja.workbench.nav.tree;

import javax.baja.gx.BBrush;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeNodeRenderer;

/**
 * NavTreeNodeRenderer paints nav tree nodes; the node under a drag
 * is shown with the selection background as the drop target.
 */
public class NavTreeNodeRenderer
  extends TreeNodeRenderer
{
  public BBrush getBackground(TreeNode node)
  {
    // The node under a drag uses the selection background, so the drop target is visible.
    if (node instanceof NavTreeNode && ((NavTreeNode)node).isDragOver)
      return getSelectionBackground(node);
    return super.getBackground(node);
  }
}
