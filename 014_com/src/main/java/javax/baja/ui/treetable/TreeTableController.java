package javax.baja.ui.treetable;

import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.TableController;

import com.tridium.ui.theme.Theme;

/**
 * TreeTableController adds expansion to the table controller: a press on
 * a node's expander, a double click on its row, or Right and Left on the
 * selected row expand and collapse the node.
 */
public class TreeTableController
  extends TableController
{
  protected final javax.baja.ui.BMenu makePopup(javax.baja.ui.table.TableSubject subject)
  {
    return makePopup((TreeTableSubject)subject);
  }

  /**
   * The popup menu of the selected nodes; none by default.
   */
  protected javax.baja.ui.BMenu makePopup(TreeTableSubject subject)
  {
    return null;
  }

  public void mousePressed(BMouseEvent event)
  {
    BTreeTable table = (BTreeTable)getTable();
    // Only a press below the header and in column 0 can hit an expander.
    if (!table.isInHeader(event.getY()) && table.columnAt(event.getX()) == 0)
    {
      int row = table.rowAt(event.getY());
      TreeTableNode node = table.getTreeTableModel().rowToNode(row);
      // A node without children has no expander, so the press falls through and selects the row.
      if (node != null && node.hasChildren() && inExpander(node, event.getX()))
      {
        node.setExpanded(!node.isExpanded());
        // Returning skips the table's own press handling, so toggling does not change the
        // selection.
        return;
      }
    }
    super.mousePressed(event);
  }

  private boolean inExpander(TreeTableNode node, double x)
  {
    // A depth the model does not expand has no expander zone.
    if (!((BTreeTable)getTable()).getTreeTableModel().isDepthExpandable(node.getDepth())) return false;
    double ex = Theme.treeTable().getIndent(node.getDepth());
    // The zone runs from the depth's indent to the expander width plus 5 px: indent 32 and width
    // 12 give x in [32, 49).
    return x >= ex && x < ex + Theme.treeTable().getExpanderWidth() + 5;
  }

  protected void cellDoubleClicked(BMouseEvent event, int row, int column)
  {
    TreeTableNode node = ((BTreeTable)getTable()).getTreeTableModel().rowToNode(row);
    // Double clicking a parent row toggles it in place of the table's double-click action; leaf
    // rows keep that action.
    if (node != null && node.hasChildren()) node.setExpanded(!node.isExpanded());
    else super.cellDoubleClicked(event, row, column);
  }

  public void keyPressed(BKeyEvent event)
  {
    int code = event.getKeyCode();
    if (code == 39 || code == 37)
    {
      // Right and Left act on the lead row; on a leaf or with no lead they go to the table's
      // handling.
      int row = getSelection().getLead();
      TreeTableNode node = ((BTreeTable)getTable()).getTreeTableModel().rowToNode(row);
      if (node != null && node.hasChildren())
      {
        event.consume();
        // Right (39) expands, Left (37) collapses; the key is consumed even if the node is already
        // in that state.
        node.setExpanded(code == 39);
        return;
      }
    }
    super.keyPressed(event);
  }
}
