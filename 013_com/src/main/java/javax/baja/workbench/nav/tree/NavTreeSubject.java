package javax.baja.workbench.nav.tree;

import javax.baja.nav.BINavNode;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSubject;

/**
 * NavTreeSubject is the subject of a nav tree selection: its items
 * are the nav nodes of the selected tree nodes.
 */
public class NavTreeSubject
  extends TreeSubject
{
  public NavTreeSubject(BTree tree, TreeNode[] nodes, TreeNode activeNode)
  {
    super(tree, nodes, activeNode);
  }

  /**
   * The nav nodes of the selected tree nodes.
   */
  public BINavNode[] getNavNodes()
  {
    TreeNode[] nodes = getNodes();
    BINavNode[] r = new BINavNode[nodes.length];
    // Every selected node must be a NavTreeNode, else the cast throws; the result keeps the
    // selection's order and length, and is empty when nothing is selected.
    for(int i=0; i<nodes.length; ++i)
      r[i] = ((NavTreeNode)nodes[i]).getNavNode();
    return r;
  }
}
