/*
 * Builds a PDF flow pane from a BHistoryTable widget. The pane holds a title label in the pdf
 * lexicon font, a range label, an empty spacer and a plain BTable. That table reads through the
 * inner Model, which forwards column count, row count, column names and cell values to the
 * widget's own table model.
 */
package com.tridium.history.pdf;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.history.BHistory;
import com.tridium.history.ui.BHistoryTable;
import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.PdfUtil;

import javax.baja.gx.BFont;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;

/**
 * Converts a BHistoryTable to a pdf using the widget pane
 */
public class BPdfHistoryTable extends BPdfFlowPane {
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Map this instance to a widget, for rendering.
   */
  public void fromWidget(BWidget widget, PdfOp op)
  {
    // Any non-table widget leaves the pane empty.
    if (!(widget instanceof BHistoryTable))
      return;

    BHistoryTable histTable = (BHistoryTable) widget;

    BDynamicTimeRange dtr;
    try
    {
      // A failure reading the range is logged, and the pane is left with no children.
      dtr = histTable.getRange();
    }
    catch (Exception ex1)
    {
      PdfUtil.log.error( ex1.getMessage(), ex1 );
      return;
    }

    BLabel title = new BLabel(("history:"+histTable.getHistory().getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX)));
    // The range stays dynamic here, so open ends print the epoch or now text instead of history
    // timestamps.
    BLabel range = new BLabel(BAbstractHistoryTableToPdf.getRangeStr(dtr, op));
    title.setFont(BFont.make((pdfLex.getText("pdf.propertySheetToPdf.font"))));

    title.setHalign(BHalign.left);
    range.setHalign(BHalign.left);

    // A new BTable is built over a forwarding model rather than adding the widget's own table to
    // the pane.
    BTable table = new BTable(new Model(histTable.getTableModel()));

    add(null, title);
    add(null, range);
    add(null, new BLabel(""));
    add(null, table);
    // setupPane runs after all four children are added, in title, range, spacer, table order.
    setupPane();
  }

  //////////////////////////////////////////////////////////////////////////
// Innerclass
//////////////////////////////////////////////////////////////////////////

  class Model
    extends TableModel
  {
    /**
     * Wraps the given model. Only the column count, row count, column names and cell values are
     * forwarded; anything else comes from TableModel's own defaults.
     */
    Model(TableModel orig)
    {
      this.orig = orig;
    }

    public int getColumnCount()
    {
      return orig.getColumnCount();
    }

    public int getRowCount()
    {
      return orig.getRowCount();
    }

    public String getColumnName(int column)
    {
      return orig.getColumnName(column);
    }

    public Object getValueAt(int row, int column)
    {
      return orig.getValueAt(row, column);
    }

    /**
     * Each forwarded call reads this model at call time, so the PDF table shows its contents as
     * they are when the BTable asks.
     */
    TableModel orig;
  }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPdfHistoryTable.class);
  /**
   * The "pdf" lexicon provides the title font spec.
   */
  private static Lexicon pdfLex = Lexicon.make( "pdf" );
}
