package javax.baja.workbench.nav.tree;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.ui.BMenu;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSubject;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.nav.menu.NavMenuUtil;

/**
 * NavTreeController adds the nav menu popup and hyperlinking to the
 * tree controller: the select action on a node opens its nav ord in
 * the shell the tree is in (and toggles the node when there is none).
 */
public class NavTreeController
  extends TreeController
{
  protected final BMenu makePopup(TreeSubject subject)
  {
    // The subject must be a NavTreeSubject, or this cast throws ClassCastException.
    return makePopup((NavTreeSubject)subject);
  }

  /**
   * Make the popup for the selected nav nodes: the nav menu of the
   * selection, or null when nothing is selected.
   */
  protected BMenu makePopup(NavTreeSubject subject)
  {
    if (subject.size() == 0) return null;
    return NavMenuUtil.makeMenu(getTree(), subject);
  }

  protected void doSelectAction(TreeNode n, double x, double y)
  {
    BWbShell shell = BWbShell.getWbShell(getTree());
    BOrd ord = n instanceof NavTreeNode ? ((NavTreeNode)n).getNavOrd() : null;
    // The NavTreeNode cast is reached only when ord is non-null, which only a NavTreeNode can
    // give. With no shell, no ord, or a nav node that is not a BObject, the tree's own select
    // action runs.
    if (shell == null || ord == null || !(((NavTreeNode)n).getNavNode() instanceof BObject))
    {
      super.doSelectAction(n, x, y);
      return;
    }
    shell.hyperlink(ord);
  }
}
