package javax.baja.ui.tree;

import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;

import com.tridium.ui.theme.Theme;

/**
 * TreeController turns input on a BTree into expansion and selection.
 * A press on an expander toggles its node; a press on a node selects it
 * (Ctrl adds); a double click or Enter does the node's select action,
 * which by default toggles it. Up and Down move, Right expands or moves
 * to the first child, Left collapses or moves to the parent.
 */
public class TreeController
  extends BTree.TreeSupport
{
  /**
   * Get the shell of the controlled tree.
   */
  public javax.baja.ui.BWidgetShell getShell()
  {
    return getTree().getShell();
  }

  public void mousePressed(BMouseEvent event)
  {
    BTree tree = getTree();
    tree.requestFocus();
    TreeNode n = tree.nodeAt(event.getY());
    // A press on an expander only toggles that node and returns, so it neither changes the
    // selection nor opens a popup.
    if (n != null && tree.inExpander(n, event.getX(), event.getY()))
    {
      n.setExpanded(!n.isExpanded());
      return;
    }
    if (n != null) mouseSelection(n, event);
    // The popup trigger is checked on both press and release because the event that carries it
    // differs by platform.
    if (event.isPopupTrigger()) popup(event, n);
  }

  public void mouseReleased(BMouseEvent event)
  {
    BTree tree = getTree();
    TreeNode n = tree.nodeAt(event.getY());
    if (event.isPopupTrigger()) { popup(event, n); return; }
    // A release on empty space or on an expander never counts as a double click, so quickly
    // toggling an expander does not also run the select action.
    if (n == null || tree.inExpander(n, event.getX(), event.getY())) return;
    // Only a count of exactly 2 acts; a third click in the same series does nothing.
    if (event.getClickCount() == 2) nodeDoubleClicked(event, n);
  }

  /**
   * A right-click (the platform's popup trigger, on press or release): selects the node under
   * it unless it is selected, and opens the menu of makePopup for the selection.
   */
  private void popup(BMouseEvent event, TreeNode n)
  {
    if (n != null && !getSelection().isSelected(n)) getSelection().select(n);
    javax.baja.ui.BMenu menu = makePopup(getSelection().getSubject());
    if (menu != null) menu.open(getTree(), event.getX(), event.getY());
  }

  public void mouseMoved(BMouseEvent event)
  {
    TreeNode n = getTree().nodeAt(event.getY());
    // Enter and exit hooks fire only when the row under the mouse changes, not on every move
    // within a row.
    if (n == overNode) return;
    if (overNode != null) nodeExited(overNode);
    overNode = n;
    if (n != null) nodeEntered(n);
  }

  public void mouseExited(BMouseEvent event)
  {
    if (overNode != null) nodeExited(overNode);
    // Clearing overNode makes the next move onto any node, even the same one, fire nodeEntered
    // again.
    overNode = null;
  }

  /**
   * A double click on the node: by default its select action.
   */
  protected void nodeDoubleClicked(BMouseEvent event, TreeNode node)
  {
    doSelectAction(node, event.getX(), event.getY());
  }

  /** The mouse moved onto the node; nothing by default. */
  protected void nodeEntered(TreeNode node) {}

  /** The mouse left the node; nothing by default. */
  protected void nodeExited(TreeNode node) {}

  /**
   * Select the node the mouse pressed.
   */
  /**
   * Make the node the focused (lead) node of the selection.
   */
  public void setFocus(TreeNode n)
  {
    // Focus adds the node to the selection and keeps the nodes already selected.
    getSelection().focus(n);
  }

  /**
   * The popup menu of the selected nodes; none by default.
   */
  protected javax.baja.ui.BMenu makePopup(TreeSubject subject)
  {
    return null;
  }

  protected void mouseSelection(TreeNode n, BMouseEvent event)
  {
    if (n == null) return;
    TreeSelection sel = getSelection();
    // Ctrl toggles the node only when the tree allows multiple selection; otherwise a Ctrl press
    // replaces the selection like a plain press.
    if (event.isControlDown() && getTree().isMultipleSelection())
    {
      if (sel.isSelected(n)) sel.deselect(n); else sel.add(n);
    }
    else
      sel.select(n);
  }

  /**
   * Act on the node, as on a double click: toggle its expansion.
   */
  protected void doSelectAction(TreeNode n, double x, double y)
  {
    // A node without children does nothing.
    if (n.hasChildren()) n.setExpanded(!n.isExpanded());
  }

  public void keyPressed(BKeyEvent event)
  {
    BTree tree = getTree();
    TreeModel model = getModel();
    TreeSelection sel = getSelection();
    TreeNode n = sel.getNode();
    int rows = model.getRowCount();
    // On an empty tree no key is handled or consumed.
    if (rows == 0) return;
    // With no focus node, or one that is hidden, row is -1, so both Up and Down go to row 0. With
    // 5 rows and row 4, Down stays on row 4.
    int row = n == null ? -1 : model.nodeToRow(n);
    TreeNode next = null;
    switch (event.getKeyCode())
    {
      case 38: next = model.rowToNode(Math.max(0, row - 1)); break;          // up
      case 40: next = model.rowToNode(Math.min(rows - 1, row + 1)); break;   // down
      case 36: next = model.rowToNode(0); break;                             // home
      case 35: next = model.rowToNode(rows - 1); break;                      // end
      case 39:                                                               // right
        if (n == null) return;
        if (n.hasChildren() && !n.isExpanded()) { n.setExpanded(true); event.consume(); return; }
        // Right on an expanded node moves to its first child; on a leaf next stays null, so the
        // key is consumed without a move.
        if (n.isExpanded()) next = n.getChild(0);
        break;
      case 37:                                                               // left
        if (n == null) return;
        if (n.isExpanded()) { n.setExpanded(false); event.consume(); return; }
        // Left on a root gets a null parent, so the key is consumed and the selection stays.
        next = n.getParent();
        break;
      case 10:                                                               // enter
        // Enter has no pointer position, so the action gets 0, 0.
        if (n != null) { event.consume(); doSelectAction(n, 0, 0); }
        return;
      default:
        return;
    }
    // The key is consumed even when there is nothing to move to.
    event.consume();
    if (next == null) return;
    // Moving replaces any multiple selection with the one node.
    sel.select(next);
    tree.scrollNodeToVisible(next);
  }

  private TreeNode overNode;
}
