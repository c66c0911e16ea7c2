/*
 * Builds a PDF flow pane from a BHistoryChart widget. fromWidget resolves the widget's dynamic
 * range to concrete start and end times, filling open ends from the history's first and last
 * timestamps. It then loads a new chart with that range and the same delta setting, and waits for
 * it to be ready. When the op's base target is itself a history chart, title, range and spacer
 * labels go above the chart pane. Otherwise only the chart pane is added, and the widget's layout
 * is copied onto this pane.
 */
package com.tridium.history.pdf;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.history.BHistory;
import com.tridium.history.ui.BHistoryChart;
import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.PdfUtil;

import javax.baja.gx.BFont;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.util.Lexicon;

/**
 * Converts a BHistoryChart to a pdf format using the widget pane
 */
public class BPdfHistoryChart extends BPdfFlowPane {
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Map this instance to a widget, for rendering.
   */
  public void fromWidget(BWidget widget, PdfOp op)
  {
    // Widgets of any other type leave this pane empty.
    if (!(widget instanceof BHistoryChart))
      return;

    BHistoryChart histTable = (BHistoryChart) widget;

    BDynamicTimeRange dtr;
    try
    {
      // If reading the range throws, the error is logged and nothing is added to the pane.
      dtr = histTable.getRange();
    }
    catch (Exception ex1)
    {
      PdfUtil.log.error( ex1.getMessage(), ex1 );
      return;
    }

    BAbsTime now = BAbsTime.now();
    // The time zone comes from the widget's context facet, so relative range ends resolve in the
    // chart's zone.
    BTimeZone tz = (BTimeZone)histTable.getCurrentContext().getFacet("TimeZone");

    // Adjust time and open the history
    BAbsTime start = dtr.getStartTime(now, tz);
    BAbsTime end = dtr.getEndTime(now, tz);
    boolean delta = histTable.isDelta();
    // Open ends are replaced with the history's first or last timestamp. A range with both ends
    // open therefore spans the whole history.
    if (start == null || start.isNull())
    {
      start = histTable.getHistory().getFirstTimestamp();
    }
    if (end == null || end.isNull())
    {
      end = histTable.getHistory().getLastTimestamp();
    }
    BDynamicTimeRange newRange = BDynamicTimeRange.make(start, end);
    // The new chart gets its range and delta set before loadValue, so the load uses the concrete
    // times.
    BHistoryChart chart1 = new BHistoryChart();
    chart1.setDefaultTimeRange(newRange);
    chart1.setDefaultDelta(delta);
    chart1.loadValue((BObject) histTable.getHistory(), op);

    try
    {
      // The chart is polled once per second with no timeout. An interrupt is logged and ends the
      // wait, and the chart pane is added regardless.
      while( !chart1.isReady() )
      {
          Thread.sleep(1000);
      }
    }
    catch ( InterruptedException ex2 )
    {
      PdfUtil.log.error( ex2.getMessage(), ex2 );
    }

    // A null op skips the base-target check and leaves createComposite false.
    boolean createComposite = false;
    // if we are operating on a chart op, we need to add the chart with some legends
    if (op != null)
      createComposite = (op.getBaseOrdTarget().get() instanceof BHistoryChart);

    if (createComposite)
    {
      BLabel title = new BLabel(("history:" + histTable.getHistory().getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX)));
      // This label is built from the resolved newRange, so it shows concrete start and end times
      // rather than epoch or now text.
      BLabel range = new BLabel(BHistoryTableToPdf.getRangeStr(newRange, op));
      title.setFont(BFont.make((lex.getText("pdf.propertySheetToPdf.font"))));

      title.setHalign(BHalign.left);
      range.setHalign(BHalign.left);
      add(null, title);
      add(null, range);
      add(null, new BLabel(""));
    }
    // The chart pane is added last in both cases, so in the composite it sits below the spacer
    // label.
    add(null, chart1.popChartPane());
    setupPane();

    if (!createComposite)
    {
      // The source widget's layout is copied only when no legends were added.
      setLayout(widget.getLayout());
    }
  }


//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPdfHistoryChart.class);
  /**
   * The "pdf" lexicon provides the title font spec.
   */
  private static Lexicon lex = Lexicon.make( "pdf" );
}
