/*
 * Supplies the chart for the inherited chart export when the op's object is a history or a history
 * extension. An extension is turned into its history by resolving a "history:" ord built from its
 * absolute ord and its history config id. That history is then loaded into a new BHistoryChart,
 * with a context that adds a syncHistoryLoad facet to the op.
 */
package com.tridium.history.pdf;

import com.tridium.history.ui.BHistoryChart;

import javax.baja.history.BIHistory;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Converts a BIHistory or BHistoryExt object to pdf
 */
public class BHistoryToChartPdf extends BAbstractHistoryChartToPdf {
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Return an instance of history chart.
   */
  protected BHistoryChart getHistoryChart(PdfOp op)
  {
    BObject obj = op.get();
    BIHistory hist = null;
    if (obj instanceof BIHistory)
      hist = (BIHistory) obj;
    else if (obj instanceof BHistoryExt)
    {
      BHistoryExt histExt = (BHistoryExt) obj;
      // The extension is leased with depth 1 before its history config id is read.
      histExt.lease(1);
      // The ord pairs the extension's absolute ord with "history: <id>", and the resolved object
      // is cast to BIHistory.
      hist = (BIHistory) BOrd.make(histExt.getAbsoluteOrd(),
          "history: " + histExt.getHistoryConfig().getId()).resolve().get();
    }

    // Objects that are neither histories nor extensions leave hist null, so null is returned to
    // export.
    if (hist == null)
      return null;

    BHistoryChart ch = new BHistoryChart();
    // The op is wrapped in a BasicContext carrying syncHistoryLoad=true, so the chart load sees
    // that facet along with the op itself.
    ch.loadValue( (BObject) hist,
                    new BasicContext( op, BFacets.make( "syncHistoryLoad", true ) ) );
    return ch;
  }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHistoryToChartPdf.class);
}
