/*
 * Renders a chart pane for hx px graphics: each update builds the pane taken from the operation,
 * turns tracing off, and applies the operation's facets to every x and y axis. It then sizes the
 * pane and lays out its whole widget tree before the superclass draws it.
 */
package com.tridium.chart.hx;

import com.tridium.hx.px.BHxPxGraphics;

import javax.baja.chart.BAxis;
import javax.baja.chart.BAxisDimension;
import javax.baja.chart.BChartPane;
import javax.baja.hx.HxOp;
import javax.baja.hx.px.MouseEventCommand;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BHxPxChartPane extends BHxPxGraphics
{
  public Type getType() { return TYPE; }

  public BWidget[] getChildWidgets(HxOp op) { return new BWidget[0]; }

  public void update(int dx, int dy, boolean newImage, HxOp job)
    throws Exception
  {
    BChartPane chartPane = (BChartPane)job.get();
    chartPane.prepare();
    chartPane.getController().setTraceOn(false);
    chartPane.build();
    BAxis[] xs = chartPane.getAxes(BAxisDimension.x);
    BAxis[] ys = chartPane.getAxes(BAxisDimension.y);
    for (int i = 0; i < xs.length; i++) xs[i].updateFacets(job.getFacets());
    for (int i = 0; i < ys.length; i++) ys[i].updateFacets(job.getFacets());
    // Bounds are set before layout so every nested widget is laid out against the final dx by dy
    // area.
    chartPane.setBounds(0, 0, dx, dy);
    layout(chartPane);
    super.update(dx, dy, newImage, job);
  }

  /**
   * Depth first, each parent places its children before they lay out their own.
   */
  private void layout(BWidget parent)
  {
    BWidget[] kids = parent.getChildWidgets();
    parent.doLayout(kids);
    for (int i = 0; i < kids.length; i++) layout(kids[i]);
  }

  public MouseEventCommand getMouseEventHandler() { return null; }

  protected BHxPxChartPane() {}

  public static final BHxPxChartPane INSTANCE = new BHxPxChartPane();
  public static final Type TYPE = Sys.loadType(BHxPxChartPane.class);
}
