package com.tridium.pdf;

import javax.baja.pdf.PdfOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.WrapperTableModel;

/**
 * BPdfTable is a table in a PDF document: all of its rows are shown
 * (no scroll bars, no options button), and getToFit splits whole rows
 * off the top.
 */
public class BPdfTable
  extends BTable
  implements BIPdfWidget
{
  public BPdfTable()
  {
    // Only the options button is hidden here; the rows are shown in full through
    // computePreferredSize.
    setOptionsButtonVisible(false);
  }

////////////////////////////////////////////////////////////////
// BIPdfWidget
////////////////////////////////////////////////////////////////

  /**
   * Show the rows of a table.
   */
  public void fromWidget(BWidget widget, PdfOp op)
  {
    if (!(widget instanceof BTable)) return;
    TableModel source = ((BTable)widget).getModel();
    // The table reads the source model through a view of all its rows. A split swaps in narrower
    // views of the model rather than copying rows.
    setModel(new Rows(source, 0, source.getRowCount()));
  }

  /**
   * Move the leading rows that fit into height, under the header, into
   * a new table and return it; null if all rows fit or none does.
   */
  public BWidget getToFit(double height)
  {
    TableModel model = getModel();
    int rows = model.getRowCount();
    // Example: height 100, header 20 and rows of 16 give floor(80 / 16) = 5 rows. A height below
    // the header gives n <= 0.
    int n = (int)Math.floor((height - getHeaderHeight()) / getRowHeight());
    // Null means the caller keeps this table as it is: either nothing fits, or everything does.
    if (n <= 0 || n >= rows) return null;
    BPdfTable piece = new BPdfTable();
    piece.setModel(new Rows(model, 0, n));
    // The rows that did not fit stay here, taken from the current model, so a later split counts
    // from the new first row.
    setModel(new Rows(model, n, rows));
    return piece;
  }

  public void computePreferredSize()
  {
    super.computePreferredSize();
    // The preferred height is the header plus every row, so nothing is left to scroll. getToFit
    // counts with the same header and row heights.
    setPreferredSize(getPreferredWidth(), getHeaderHeight() + getModel().getRowCount() * getRowHeight());
  }

////////////////////////////////////////////////////////////////
// Rows
////////////////////////////////////////////////////////////////

  /**
   * Rows is the rows start to end (exclusive) of a source model.
   */
  public static class Rows
    extends WrapperTableModel
  {
    public Rows(TableModel source, int start, int end)
    {
      super(source);
      this.start = start;
      this.end = end;
    }

    /**
     * Expects start <= end. getToFit builds 0 to n and n to rows.
     */
    public int getRowCount() { return end - start; }
    public Object getValueAt(int row, int column) { return root.getValueAt(start + row, column); }
    public Object getSubject(int row) { return root.getSubject(start + row); }
    public javax.baja.gx.BImage getRowIcon(int row) { return root.getRowIcon(start + row); }
    public Object[] getRowValues(int row) { return root.getRowValues(start + row); }
    public javax.baja.sys.BObject export(int row, int column) { return root.export(start + row, column); }
    /**
     * A slice offers no sorting, so the split pieces keep the order of the source.
     */
    public boolean isColumnSortable(int column) { return false; }

    private final int start;
    private final int end;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPdfTable.class);
}
