/*
 * Exports a history chart to PDF. A subclass supplies the chart widget, and export hands it to
 * BWidgetToPdf together with a new PdfDocument sized from the op. The static createPdfComposite
 * builds a separate pane that stacks a title label, a range label, a blank spacer and a freshly
 * loaded chart. That chart's open range ends are filled from the history's first and last
 * timestamps. The method blocks its calling thread, polling once per second, until the new chart
 * reports it is ready.
 */
package com.tridium.history.pdf;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.history.BHistory;
import com.tridium.history.ui.BHistoryChart;
import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;

import javax.baja.gx.BFont;
import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.util.Lexicon;

/**
 * Abstract exporter used by history chart views to generate pdf output
 */
public abstract class BAbstractHistoryChartToPdf extends BPdfExporter {
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Write out PDF document of the history chart
   */
  public void export(PdfOp op)
    throws Exception
  {
    // The document writes to the op's output stream, using the op's page width and height.
    PdfDocument doc = new PdfDocument(op.getOutputStream(), op.getWidth(), op.getHeight());

    // The subclass decides where the chart comes from, for example by casting the op's object or
    // by loading a history into a new chart.
    BHistoryChart ch = getHistoryChart( op );

    BWidgetToPdf widgetToPdf = new BWidgetToPdf();
    widgetToPdf.renderDocument(ch, doc, op);
  }

  /**
   * Create a composite widget which contains:  title legend, range legend, and history chart
   */
  public static BPdfFlowPane createPdfComposite(PdfOp op, final BHistoryChart chart)
    throws Exception, InterruptedException
  {
    // Titles, range legend
    BDynamicTimeRange range = chart.getRange();
    // The delta flag is captured here so that the rebuilt chart below keeps the same delta setting
    // as the source chart.
    boolean delta = chart.isDelta();
    BLabel title = new BLabel("history:" + chart.getHistory().getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
    // The label shows the original dynamic range, not the resolved one below, so an open start
    // prints the lexicon's epoch text rather than the history's first timestamp.
    BLabel rangeLabel = new BLabel( BHistoryTableToPdf.getRangeStr( range, op ) );
    title.setFont(BFont.make(lex.getText("pdf.propertySheetToPdf.font")));

    title.setHalign(BHalign.left);
    rangeLabel.setHalign(BHalign.left);

    // Chart
    BAbsTime now = BAbsTime.now();
    // The time zone comes from the chart's current context facet, so relative ranges such as today
    // resolve in the chart's zone rather than the host's.
    BTimeZone tz = (BTimeZone)chart.getCurrentContext().getFacet("TimeZone");

    // Adjust time and open the history
    BAbsTime start = range.getStartTime(now, tz);
    BAbsTime end = range.getEndTime(now, tz);
    // A null or null-valued start means the range has no lower bound. In that case the history's
    // first record time is used, and the end is handled the same way with the last record time. A
    // fully open range therefore becomes first-to-last timestamp.
    if (start == null || start.isNull())
    {
      start = chart.getHistory().getFirstTimestamp();
    }
    if (end == null || end.isNull())
    {
      end = chart.getHistory().getLastTimestamp();
    }
    BDynamicTimeRange newRange = BDynamicTimeRange.make(start, end);
    // A new chart is built instead of reusing the shown one. Its range and delta are set before
    // loadValue so that the load uses the concrete range.
    final BHistoryChart chart1 = new BHistoryChart();
    chart1.setDefaultTimeRange(newRange);
    chart1.setDefaultDelta(delta);
    chart1.loadValue((BObject) chart.getHistory(), op);

    // wait until the chart has loaded its data
    while( !chart1.isReady() )
    {
      // The loop has no timeout, and an interrupt during sleep propagates to the caller as
      // InterruptedException.
      Thread.sleep(1000);
    }

    // The add order fixes the top-to-bottom layout: title, range, empty spacer label, chart pane.
    // setupPane is called only after every child is added.
    BPdfFlowPane compPane = new BPdfFlowPane();
    compPane.add( null, title );
    compPane.add( null, rangeLabel );
    compPane.add( null, new BLabel( "" ) );
    compPane.add( null, chart1.popChartPane() );
    compPane.setupPane();

    return compPane;
  }

  /**
   * Return an instance of history chart.
   */
  protected abstract BHistoryChart getHistoryChart(PdfOp op);

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAbstractHistoryChartToPdf.class);
  /**
   * The "pdf" lexicon supplies the font spec used for the title label.
   */
  private static Lexicon lex = Lexicon.make( "pdf" );
}
