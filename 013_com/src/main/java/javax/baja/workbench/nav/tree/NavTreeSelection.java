package javax.baja.workbench.nav.tree;

import javax.baja.ui.tree.TreeSelection;
import javax.baja.ui.tree.TreeSubject;

/**
 * NavTreeSelection is the selection of a nav tree; its subject is a
 * NavTreeSubject over the selected nav nodes.
 */
public class NavTreeSelection
  extends TreeSelection
{
  /**
   * The subject carries the tree, every selected node and the active node.
   */
  public TreeSubject getSubject()
  {
    return new NavTreeSubject(getTree(), getNodes(), getNode());
  }
}
