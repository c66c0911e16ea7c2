/*
 * Shows a history chart inside an Hx page. On each write, update and root-path process call, it
 * builds a new workbench chart bound to the history behind the current object, puts it in a light
 * gray border pane and hands it to a Px view under the child name "chart". The target may be a
 * history or a history extension; for an extension, the ord of its history is used. Other process
 * calls schedule a poll and defer to the superclass.
 */
package com.tridium.history.hx;

import com.tridium.history.ui.BHistoryChart;

import java.io.IOException;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.history.BIHistory;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.hx.HxOp;
import javax.baja.hx.px.BHxPxView;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.workbench.view.BWbViewBinding;

/**
 * Hx wrapper for the Hx chart
 */
public class BHxHistoryChart extends BHxPxWidget
{

  /**
   * Shared instance; the constructor is protected, so other instances can only come from
   * subclasses.
   */
  public static final BHxHistoryChart INSTANCE = new BHxHistoryChart();

  protected BHxHistoryChart()
  {
  }

  public Type getType()
  {
    return TYPE;
  }

  /**
   * Each call builds its own widget tree, so nothing is kept between write, update and process.
   */
  public void write(final HxOp op) throws Exception
  {
    BWbViewBinding vb = new BWbViewBinding();
    // If the target is neither type, the binding is left without an ord.
    if (op.get() instanceof BIHistory)
      vb.setOrd(((BIHistory) op.get()).getAbsoluteOrd());
    else if (op.get() instanceof BHistoryExt)
      vb.setOrd(((BHistoryExt) op.get()).getHistory().getAbsoluteOrd());
    BHistoryChart hc = new BHistoryChart();
    hc.add(null, vb);
    BBorderPane pane = new BBorderPane();
    pane.setContent(hc);
    pane.setFill(BBrush.makeSolid(BColor.lightGray));
    BHxPxView view = new BHxPxView(new BHxHistoryChartPxView(pane));
    // The child op has the pane as its target, so the Px view works on the pane rather than the
    // history.
    view.write(op.make("chart", new OrdTarget(op, pane)));
  }

  /**
   * Empty, so this column-based form writes nothing.
   */
  public void write(int col, int span, HxOp op) throws Exception
  {
  }

  public void update(final HxOp op) throws Exception
  {
    BWbViewBinding vb = new BWbViewBinding();

    if (op.get() instanceof BIHistory)
      vb.setOrd(((BIHistory) op.get()).getAbsoluteOrd());
    else if (op.get() instanceof BHistoryExt)
      vb.setOrd(((BHistoryExt) op.get()).getHistory().getAbsoluteOrd());

    BHistoryChart hc = new BHistoryChart();
    hc.add(null, vb);
    BBorderPane pane = new BBorderPane();
    pane.setContent(hc);
    pane.setFill(BBrush.makeSolid(BColor.lightGray));
    BHxPxView view = new BHxPxView(new BHxHistoryChartPxView(pane));
    view.update(op.make("chart", new OrdTarget(op, pane)));
  }

  public void update(int col, int span, boolean descendIfNeeded, HxOp op) throws Exception
  {
  }

  public boolean process(HxOp op) throws Exception
  {
    // Only the root path rebuilds the chart. If the Px view handles the request, it returns true
    // at once and skips polling.
    if (op.getPath().equals(""))
    {
      BWbViewBinding vb = new BWbViewBinding();
      if (op.get() instanceof BIHistory)
        vb.setOrd(((BIHistory) op.get()).getAbsoluteOrd());
      else if (op.get() instanceof BHistoryExt)
        vb.setOrd(((BHistoryExt) op.get()).getHistory().getAbsoluteOrd());
      BHistoryChart hc = new BHistoryChart();
      hc.add(null, vb);
      BBorderPane pane = new BBorderPane();
      pane.setContent(hc);
      pane.setFill(BBrush.makeSolid(BColor.lightGray));
      BHxPxView view = new BHxPxView(new BHxHistoryChartPxView(pane));

      if (view.process(op.make("chart",  new OrdTarget(op, pane))))
        return true;
    }

    // Writes a script that calls hx.poll() one second later, then defers to the superclass.
    triggerPoll(op);
    return super.process(op);
  }


  ///////////////////////////////////////////////////////////////
  // Helpers
  ///////////////////////////////////////////////////////////////

  static final void triggerPoll(HxOp op) throws IOException
  {
    // register for polling
    op.getHtmlWriter().write("setTimeout(function(){ hx.poll();},1000);");
  }


  /**
   * Returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BHxHistoryChart.class);

}
