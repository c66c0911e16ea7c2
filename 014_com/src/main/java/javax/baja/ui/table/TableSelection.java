package javax.baja.ui.table;

import java.util.BitSet;

import javax.baja.ui.event.BWidgetEvent;

/**
 * A TableSelection stores a selection state of all
 * the rows in a BTable.
 */
public class TableSelection
  extends BTable.TableSupport
{
  // Selection state for entire table.
  //   0= deselected
  //   1= selected
  private BitSet bits = new BitSet();
  
  // Lead selected row (for subject)
  private int lead = -1;
  
  // Anchor selected row (random range selects)
  private int anchor = -1;
  
  /**
   * Return whether or not specified row and
   * column is selected.
   */
  public boolean isSelected(int row, int col) { return isSelected(row); }

  /**
   * Return whether or not specified row is selected.
   */
  public boolean isSelected(int row)
  {
    return bits.get(row);
  }

  /**
   * Select all rows in the table.
   */
  public void selectAll()
  {
    int size = getModel().getRowCount();
    if (size > 0) select(0, size-1);
  }

  /**
   * Select the specified row.
   */
  public void select(int row) { select(row, false); }

  /**
   * Select the specified row.
   */
  public void select(int row, boolean deselect)
  {
    // A negative row clears the selection, so select(-1) deselects all while leaving lead and
    // anchor unchanged.
    if (deselect || row < 0) bits = new BitSet(bits.size());
    if (row >= 0)
    {
      bits.set(row);
      this.lead = this.anchor = row;
    }
    updateTable();
  }

  /**
   * Select the specified range.
   */
  public void select(int fromRow, int toRow) { select(fromRow, toRow, false); }

  /**
   * Select the specified range.
   */
  public void select(int fromRow, int toRow, boolean deselect)
  {
    if (deselect) bits = new BitSet(bits.size());
    this.anchor = fromRow;
    this.lead   = toRow;
    int from = fromRow;
    int to   = toRow;
    // Anchor and lead keep the caller's order, but the loop needs ascending bounds, so select(7,
    // 3) sets rows 3 through 7 with anchor 7 and lead 3.
    if (to < from) { int temp = from; from = to; to = temp; }
    for(int i=from; i<=to; ++i) bits.set(i);
    updateTable();
  }

  public void select(int[] rows)
  {
    // The old selection is cleared before the empty check, so an empty array deselects everything
    // and updates the table.
    bits = new BitSet(bits.size());
    if (rows.length == 0) { updateTable(); return; }
    // Anchor is the first element and lead the last as given, not the lowest and highest row.
    this.anchor = rows[0];
    this.lead   = rows[rows.length-1];
    for(int i=0; i<rows.length; ++i) bits.set(rows[i]);
    updateTable();
  }

  /**
   * Deselect the specified row.
   */
  public void deselect(int row)
  {
    bits.clear(row);
    // Deselecting still moves lead and anchor to this row, so getSubject() may name an active row
    // that is not selected.
    this.lead = this.anchor = row;
    updateTable();
  }

  /**
   * Deselect all rows.
   */
  public void deselectAll()
  {
    bits = new BitSet(bits.size());
    updateTable();
  }

  /**
   * Return if no rows are selected.
   */
  public boolean isEmpty() { return getRowCount() == 0; }

  /**
   * Return the number of selected rows.
   */
  public int getRowCount()
  {
    // Only bits below the model's row count are counted, so stale bits past the end of a shrunk
    // model are ignored here.
    int rows = getTable().getModel().getRowCount();
    int selections = 0;
    for(int i=0; i<rows; ++i)
      if (bits.get(i)) ++selections;
    return selections;
  }

  /**
   * Get the first row which is selected.  If no
   * row is selected, then -1 is returned.
   */
  public int getRow()
  {
    // This scans the BitSet's capacity, not the model row count, so it can return a row beyond the
    // model's range.
    for(int i=0; i<bits.size(); ++i)
      if (bits.get(i)) return i;
    return -1;
  }

  /**
   * Get an array of the selected rows.  If the
   * selection is empty, then the array is zero
   * length.
   */
  public int[] getRows()
  {
    int rows = getTable().getModel().getRowCount();
    // The array is sized for the worst case, where every row is selected, then trimmed to the real
    // count below.
    int[] all = new int[rows];
    int selections = 0;
    for(int i=0; i<rows; ++i)
      if (bits.get(i)) all[selections++] = i;

    int[] selected = new int[selections];
    System.arraycopy(all, 0, selected, 0, selections);

    return selected;
  }

  /**
   * Get the anchor row in the selection.
   */
  public int getAnchor()
  {
    return anchor;
  }

  /**
   * Get the lead row in the selection.
   */
  public int getLead()
  {
    return lead;
  }

  /**
   * Convenience for <code>getSubject(getLead())</code>.
   */
  public final TableSubject getSubject()
  {
    return getSubject(lead);
  }

  /**
   * Get a TableSubject which represents all the selected
   * rows.  Specify which row should be the active row.
   */
  public TableSubject getSubject(int activeRow)
  {
    return new TableSubject(getTable(), getRows(), activeRow);
  }

  /**
   * Update the table after a change of selection.
   */
  public void updateTable()
  {
    // The table may be null while the selection is detached, so the repaint and event are skipped.
    BTable table = getTable();
    if (table != null)
    {
      table.repaint();
      getTable().fireSelectionModified(
        new BWidgetEvent(1, getTable()));
    }
  }

}
