/*
 * Exports a history table to PDF the same way the chart exporter does. A subclass supplies the
 * table widget, and BWidgetToPdf renders it into a PdfDocument sized from the op. The static
 * getRangeStr turns a dynamic time range into "start  to  end" text, and the chart and table PDF
 * panes use it for their range labels.
 */
package com.tridium.history.pdf;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.history.ui.BHistoryTable;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;

import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * History file conversion to pdf
 */
public abstract class BAbstractHistoryTableToPdf extends BPdfExporter {
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Write out PDF document of the history table
   */
  public void export(PdfOp op)
    throws Exception
  {
    PdfDocument doc = new PdfDocument(op.getOutputStream(), op.getWidth(), op.getHeight());

    // The subclass decides where the table comes from: either the op's object itself or a new
    // table loaded from a history.
    BHistoryTable ht = getHistoryTable(op);

    BWidgetToPdf widgetToPdf = new BWidgetToPdf();
    widgetToPdf.renderDocument(ht, doc, op);
  }

  /**
   * Get a range string from the dynamic time range
   */
  public static String getRangeStr(BDynamicTimeRange range, Context context)
  {
    // Both ends resolve against this one captured instant, so start and end are consistent. No
    // time zone is passed, unlike the chart code.
    BAbsTime now = BAbsTime.now();

    BAbsTime start = range.getStartTime(now);
    BAbsTime end = range.getEndTime(now);

    StringBuffer sb = new StringBuffer();
    // An open end is shown as a lexicon word instead of a time. An open start becomes the epoch
    // text and an open end the now text, so a range with only an end bound reads as "epoch  to
    // <end formatted with context>".
    if (start == null || start.isNull())
      sb.append( bqlLex.getText("dynamicTimeRangeFE.epoch") );
    else
      sb.append( start.toString(context) );
    sb.append("  ")
            .append(bqlLex.getText("dynamicTimeRangeFE.to"))
            .append("  ");
    if (end == null || end.isNull())
      sb.append( bqlLex.getText("dynamicTimeRangeFE.now") );
    else
      sb.append( end.toString(context) );
    return sb.toString();
  }

  /**
   * Return an instance of history table.
   */
  protected abstract BHistoryTable getHistoryTable(PdfOp op);

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAbstractHistoryTableToPdf.class);
  /**
   * The "bql" lexicon supplies the epoch, to and now words used by getRangeStr.
   */
  private static Lexicon bqlLex = Lexicon.make( "bql" );

}
