package javax.baja.ui.table;

import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;

/**
 * TableController turns mouse and key input on a BTable into selection,
 * sorting and cell events. A click on a header sorts by its column, a
 * second click reverses the order. A click on a row selects it, Ctrl
 * toggles and Shift extends. The arrow, page, home and end keys move the
 * selection, Enter and a double click fire actionPerformed, and a typed
 * letter selects the next row whose text search column starts with it.
 */
public class TableController
  extends BTable.TableSupport
{
////////////////////////////////////////////////////////////////
// Mouse
////////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent event)
  {
    BTable table = getTable();
    // Focus is taken so that the key handlers below receive the following keys.
    table.requestFocus();
    double x = event.getX(), y = event.getY();
    // This is tested before the header, so a press on the options button opens its menu and does
    // not also sort a column.
    if (table.isOnOptionsButton(x, y))
    {
      javax.baja.ui.BMenu menu = makeOptionsMenu();
      // The options menu opens just below the header, at the press's x.
      if (menu != null) menu.open(table, x, table.getHeaderHeight());
      return;
    }
    int column = table.columnAt(x);
    if (table.isInHeader(y))
    {
      // The column is -1 when the press is right of the last column; such a press does nothing.
      if (column >= 0) headerPressed(event, column);
      return;
    }
    int row = table.rowAt(y);
    if (row < 0)
    {
      backgroundPressed(event);
      if (event.isPopupTrigger()) backgroundPopup(event);
      return;
    }
    // The selection is updated first, so cellPressed and the popup both see the pressed row
    // selected.
    checkSelection(event, row);
    cellPressed(event, row, column);
    if (event.isPopupTrigger()) cellPopup(event, row, column);
  }

  /** A press below the rows: deselects them all unless Ctrl is down. */
  protected void backgroundPressed(BMouseEvent event)
  {
    if (!event.isControlDown()) getSelection().deselectAll();
  }

  /** Changes the selection as a press on the row asks. */
  protected void checkSelection(BMouseEvent event, int row)
  {
    BTable table = getTable();
    TableSelection sel = getSelection();
    // Shift needs an anchor; without one, the press falls through to the Ctrl or plain cases. The
    // last argument is true unless Ctrl is down, the same flag a plain press passes.
    if (event.isShiftDown() && sel.getAnchor() >= 0 && table.isMultipleSelection())
    {
      int anchor = sel.getAnchor();
      sel.select(anchor, row, !event.isControlDown());
    }
    else if (event.isControlDown() && table.isMultipleSelection())
    {
      if (sel.isSelected(row)) sel.deselect(row);
      else sel.select(row, false);
    }
    else if (!sel.isSelected(row) || !event.isPopupTrigger())
    {
      sel.select(row, true);
    }
  }

  public void mouseReleased(BMouseEvent event)
  {
    BTable table = getTable();
    // Sorting happens on the press, so a release in the header does nothing.
    if (table.isInHeader(event.getY())) return;
    int row = table.rowAt(event.getY());
    int column = table.columnAt(event.getX());
    if (row < 0)
    {
      if (event.isPopupTrigger()) backgroundPopup(event);
      return;
    }
    if (event.isPopupTrigger())
    {
      // Some platforms trigger the popup on release, so the row is selected here if it was not
      // already.
      if (!getSelection().isSelected(row)) getSelection().select(row);
      cellPopup(event, row, column);
      return;
    }
    cellReleased(event, row, column);
    // The second click of a double click fires cellReleased before cellDoubleClicked.
    if (event.getClickCount() == 2) cellDoubleClicked(event, row, column);
  }

  public void mouseMoved(BMouseEvent event)
  {
    BTable table = getTable();
    // The header counts as no cell. The column is forced to -1 with the row, so (-1, -1) is the
    // only outside state.
    int row = table.isInHeader(event.getY()) ? -1 : table.rowAt(event.getY());
    int column = row < 0 ? -1 : table.columnAt(event.getX());
    // Exit and enter events fire only when the cell under the pointer changes.
    if (row == overRow && column == overColumn) return;
    if (overRow >= 0) cellExited(event, overRow, overColumn);
    overRow = row;
    overColumn = column;
    if (row >= 0) cellEntered(event, row, column);
  }

  public void mouseExited(BMouseEvent event)
  {
    if (overRow >= 0) cellExited(event, overRow, overColumn);
    // The state is reset so the next move into the table fires cellEntered again.
    overRow = overColumn = -1;
  }

  public void mouseDragged(BMouseEvent event)
  {
  }

  /**
   * Sort by the column: ascending first, reversed on the next press, as
   * long as the model allows sorting by it.
   */
  protected void headerPressed(BMouseEvent event, int column)
  {
    BTable table = getTable();
    if (!getModel().isColumnSortable(column)) return;
    // A new column sorts ascending first; the same column flips its current order.
    boolean ascending = (table.getSortColumn() == column) ? !table.isSortAscending() : true;
    table.sortByColumn(column, ascending);
  }

  /**
   * A right-click (the platform's popup trigger, on press or release) on a row, which is then
   * selected: by default opens the menu of makePopup for the selected rows.
   */
  protected void cellPopup(BMouseEvent event, int row, int column)
  {
    javax.baja.ui.BMenu menu = makePopup(getSelection().getSubject(row));
    if (menu != null) menu.open(getTable(), event.getX(), event.getY());
  }

  /**
   * A right-click below the rows; nothing by default.
   */
  protected void backgroundPopup(BMouseEvent event)
  {
  }

  /**
   * The popup menu of the selected rows; none by default.
   */
  protected javax.baja.ui.BMenu makePopup(TableSubject subject)
  {
    return null;
  }

  /**
   * The table's options menu: one item per column of a DynamicTableModel
   * that shows or hides it; null for other models.
   */
  public javax.baja.ui.BMenu makeOptionsMenu()
  {
    if (!(getModel() instanceof DynamicTableModel)) return null;
    final DynamicTableModel m = (DynamicTableModel)getModel();
    javax.baja.ui.BMenu menu = new javax.baja.ui.BMenu();
    // Root columns are listed, so hidden columns keep an item that can show them again. Columns
    // that are not showable get no item.
    for (int i=0; i<m.getRootColumnCount(); ++i)
    {
      if (!m.isColumnShowable(i)) continue;
      // col copies i so that each item keeps its own column.
      final int col = i;
      javax.baja.ui.ToggleCommand c = new javax.baja.ui.ToggleCommand(getTable(), m.getRootColumnName(i))
      {
        public javax.baja.ui.CommandArtifact doInvoke() { m.setShowColumn(col, isSelected()); return null; }
      };
      c.setSelected(m.showColumn(i));
      menu.add("col" + i, c);
    }
    return menu;
  }

  protected void cellPressed(BMouseEvent event, int row, int column) {}

  protected void cellReleased(BMouseEvent event, int row, int column) {}

  protected void cellEntered(BMouseEvent event, int row, int column) {}

  protected void cellExited(BMouseEvent event, int row, int column) {}

  /**
   * By default a double click fires actionPerformed on the table.
   */
  protected void cellDoubleClicked(BMouseEvent event, int row, int column)
  {
    getTable().fireActionPerformed(new BWidgetEvent(BWidgetEvent.ACTION_PERFORMED, getTable()));
  }

////////////////////////////////////////////////////////////////
// Keys
////////////////////////////////////////////////////////////////

  public void keyPressed(BKeyEvent event)
  {
    BTable table = getTable();
    int n = getModel().getRowCount();
    int code = event.getKeyCode();
    // Enter is handled before the empty check, so it fires even on an empty table. Escape is not
    // consumed.
    if (code == 10) { event.consume(); handleEnter(event); return; }
    if (code == 27) { handleEscape(event); return; }
    if (n == 0) return;
    TableSelection sel = getSelection();
    int lead = sel.getLead();
    // A page is one row less than the visible count, so one row stays in view: 10 visible rows
    // give a page of 9. It is never less than 1.
    int page = Math.max(1, table.getVisibleRowCount() - 1);
    int next;
    switch (code)
    {
      // With no lead (-1), both Up and Down go to row 0.
      case 38: next = lead < 0 ? 0 : Math.max(0, lead - 1); break;   // up
      case 40: next = Math.min(n - 1, lead + 1); break;              // down
      case 33: next = Math.max(0, lead - page); break;               // page up
      // With no lead, Page Down counts from row 0.
      case 34: next = Math.min(n - 1, Math.max(0, lead) + page); break; // page down
      case 36: next = 0; break;                                      // home
      case 35: next = n - 1; break;                                  // end
      default: return;
    }
    event.consume();
    if (event.isShiftDown() && sel.getAnchor() >= 0 && table.isMultipleSelection())
      sel.select(sel.getAnchor(), next, true);
    else
      sel.select(next, true);
    table.scrollToRow(next);
  }

  public void keyReleased(BKeyEvent event)
  {
  }

  public void keyTyped(BKeyEvent event)
  {
    char c = event.getKeyChar();
    if (!Character.isLetterOrDigit(c) || event.isControlDown() || event.isAltDown()) return;
    int column = getTextSearchColumn();
    if (column < 0) return;
    TableModel model = getModel();
    int n = model.getRowCount();
    if (n == 0) return;
    int start = getSelection().getLead();
    // Only the single typed character is matched, and the comparison ignores case.
    String prefix = String.valueOf(c).toLowerCase();
    // The search starts after the lead and wraps, ending on the lead itself. With 5 rows and lead
    // 3, it checks rows 4, 0, 1, 2, 3, so typing the same letter again steps through the matches.
    for (int i=1; i<=n; ++i)
    {
      int row = (Math.max(start, -1) + i) % n;
      Object v = model.getValueAt(row, column);
      if (v != null && String.valueOf(v).toLowerCase().startsWith(prefix))
      {
        event.consume();
        getSelection().select(row, true);
        getTable().scrollToRow(row);
        return;
      }
    }
  }

  /**
   * Enter was pressed; by default fire actionPerformed on the table.
   */
  protected void handleEnter(BKeyEvent event)
  {
    getTable().fireActionPerformed(new BWidgetEvent(BWidgetEvent.ACTION_PERFORMED, getTable()));
  }

  /**
   * Escape was pressed; by default nothing is done.
   */
  protected void handleEscape(BKeyEvent event)
  {
  }

  /**
   * Get the column a typed letter searches, or -1 for none.
   */
  public int getTextSearchColumn()
  {
    // By default the first column is searched.
    return 0;
  }

  /**
   * Get the shell of the controlled table.
   */
  public javax.baja.ui.BWidgetShell getShell()
  {
    return getTable().getShell();
  }

  /**
   * A value of -1 means the pointer is over no cell.
   */
  private int overRow = -1;
  private int overColumn = -1;
}
