/*
 * Exports either a BHistoryChart or a BHistoryChartBuilder from a workbench view to PDF. A chart
 * goes through the inherited export, which calls getHistoryChart to cast the op's object. For a
 * builder, the first child widget of its report viewer is rendered directly, and the viewer is
 * then reloaded with the view id read from the active ord's query. Any other object produces no
 * output.
 */
package com.tridium.history.pdf;

import com.tridium.history.ui.BHistoryChart;
import com.tridium.history.ui.chart.BHistoryChartBuilder;
import com.tridium.history.ui.chart.BReportViewer;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;

import javax.baja.naming.ViewQuery;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * Converts a BHistoryChart to pdf
 */
public class BHistoryChartToPdf extends BAbstractHistoryChartToPdf implements BIWbViewExporter {
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Return an instance of history chart.
   */
  protected BHistoryChart getHistoryChart(PdfOp op)
  {
    // This cast holds only when the op's object is a BHistoryChart, which export checks before
    // delegating to super.
    return (BHistoryChart) op.get();
  }

  public void export(PdfOp op)
      throws Exception
  {
    BObject obj = op.get();
    if(obj instanceof BHistoryChart)
    {
      super.export(op);
    }
    else if(obj instanceof BHistoryChartBuilder)
    {
      BHistoryChartBuilder builder = (BHistoryChartBuilder)obj;
      // The builder's content is cast to BReportViewer, and its first child widget is taken as the
      // chart to render.
      BReportViewer viewer = (BReportViewer)builder.getContent();
      BWidget chart = viewer.getChildWidgets()[0];
      PdfDocument doc = new PdfDocument(op.getOutputStream(), op.getWidth(), op.getHeight());
      BWidgetToPdf widgetToPdf = new BWidgetToPdf();
      widgetToPdf.renderDocument(chart, doc, op);
      // After rendering, the "id" parameter is read from the view query of the shell's active ord
      // target. A null query leaves the id null.
      ViewQuery query = builder.getWbShell().getActiveOrdTarget().getViewQuery();
      String sViewId = null;
      if(query != null)
      {
        sViewId = query.getParameter("id", null);
      }
      int viewId = -1;
      // If the id is missing or is not a number, parseInt throws, the stack trace is printed, and
      // -1 is passed to load.
      try{ viewId = Integer.parseInt(sViewId); } catch(Exception e) { e.printStackTrace(); }
      viewer.load(viewId);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHistoryChartToPdf.class);
}
