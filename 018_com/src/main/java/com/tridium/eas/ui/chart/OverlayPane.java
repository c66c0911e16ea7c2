package com.tridium.eas.ui.chart;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * OverlayPane is a container for overlays in a chart.
 *
 */
public class OverlayPane
{

  public OverlayPane(Chart chart)
  {
    this.chart = chart;
    this.trans = new ValueTranslator();
  }

  public Graphics createGraphics(Graphics g)
  {
    // The returned graphics has its origin at the pane's upper left corner and is clipped to the
    // pane, which overlays rely on.
    return g.create(x, y, width, height);
  }

  /**
   * Set the bounds of this pane relative to the overall chart.
   */
  public void setBounds(int x, int y, int width, int height)
  {
    this.x      = x;
    this.y      = y;
    this.width  = width;
    this.height = height;
  }

  public int getX() { return x; }

  public int getY() { return y; }

  public int getWidth() { return width; }

  public int getHeight() { return height; }

  /**
   * Add an overlay to this pane. If the overlay
   * is attached to a series, it will share the
   * axes with that series.  Otherwise, the axes
   * specified by the overlay will be used.
   */
  public synchronized void addOverlay(Id overlayId)
  {
    if (overlays == null)
      overlays = new ArrayList(3);

    OverlayDisplayInfo oi = null;
    ChartModel model = chart.getModel();
    Id seriesId = model.getOverlaySeriesId(overlayId);
    // An overlay tied to a series reuses that series' axes instead of creating its own.
    if (seriesId != null)
    {
      ChartCanvas canvas = chart.getChartArea().getCanvas(seriesId);
      if (canvas == null)
        throw new IllegalStateException("Series for overlay no longer exists.");
      oi = new OverlayDisplayInfo(overlayId, canvas.getXAxis(), canvas.getYAxis());
    }
    else
    {
      // we have to configure our own axes (0 = x, 1 = y)
      Axis xAxis = getAxis(0, model.getOverlayXAxisType(overlayId), model.getOverlayXAxisInfo(overlayId));
      Axis yAxis = getAxis(1, model.getOverlayYAxisType(overlayId), model.getOverlayYAxisInfo(overlayId));
      oi = new OverlayDisplayInfo(overlayId, xAxis, yAxis);
    }

    overlays.add(oi);
  }

  /**
   * Remove an overlay from this pane.
   */
  public synchronized void removeOverlay(Id overlayId)
  {
    if (overlays == null) return;

    Iterator it = overlays.iterator();
    OverlayDisplayInfo oi;
    while (it.hasNext())
    {
      oi = (OverlayDisplayInfo)it.next();
      // Ids are compared by reference, so an equal but distinct Id object does not match.
      if (oi.overlayId == overlayId)
      {
        it.remove();
        // The entry is removed before destroy so that axis cleanup sees the overlay gone from this
        // pane.
        oi.destroy();
        // Only the first match is removed.
        break;
      }
    }
  }

  /**
   * Remove all overlays from this pane.
   */
  public synchronized void removeAllOverlays()
  {
    if (overlays == null) return;

    Iterator it = overlays.iterator();
    OverlayDisplayInfo oi;
    while (it.hasNext())
    {
      oi = (OverlayDisplayInfo)it.next();
      it.remove();
      oi.destroy();
    }

    // The list is dropped so the next addOverlay creates a fresh one.
    overlays = null;
  }

  /**
   * Initialize a new axis, if one is specified by the overlay.  Returns null
   * if no axis type or axis info is given; throws if the range is missing.
   */
  private Axis getAxis(int axis, int axisType, AxisInfo axisInfo)
  {
    // A type of 0 or missing info means the overlay has no axis on that side, and the translator
    // then reports hasX or hasY as false.
    if (axisType == 0 || axisInfo == null)
      // no axis
      return null;

    Number minNum = axisInfo.getMin();
    if (minNum == null)
      throw new IllegalArgumentException("Standalone overlay must provide range in AxisInfo.");
    Number maxNum = axisInfo.getMax();
    // a multistate axis (type 3) does not need a max
    if (maxNum == null && axisType != 3)
      throw new IllegalArgumentException("Standalone overlay must provide range in AxisInfo.");

    switch (axisType)
    {
      case 1:
        return chart.getFloatAxis(axis, minNum.doubleValue(), maxNum.doubleValue(), axisInfo.getUnit(), axisInfo);
      case 2:
        return chart.getIntAxis(axis, minNum.intValue(), maxNum.intValue(), axisInfo);
      case 3:
        // maxNum may be null here because the check above allows it for type 3; minNum then stands
        // in for it.
        return chart.getMultistateAxis(axis, (maxNum != null ? maxNum : minNum).intValue(), axisInfo);
      case 5:
        return chart.getTimeAxis(axis, minNum.longValue(), maxNum.longValue(), axisInfo);
      case 6:
        return chart.getTimeOfDayAxis(axis, axisInfo);
      default:
        throw new IllegalArgumentException("Unsupported axis type for overlay: " + ChartConst.axisTypeToString(axisType));
    }
  }

  public void doLayout()
  {
    // nothing to do
  }

  public void paint(Graphics g)
  {
    // paint all the overlays
    if (overlays == null) return;
    ChartModel model = chart.getModel();
    Iterator it = overlays.iterator();
    OverlayDisplayInfo oi;
    Overlay overlay;
    while (it.hasNext())
    {
      oi = (OverlayDisplayInfo)it.next();
      overlay = model.getOverlay(oi.overlayId);
      // One translator is reused for every overlay, so it is reset to each overlay's axes just
      // before that overlay paints.
      trans.set(oi.xAxis, oi.yAxis);
      overlay.paint(g, width, height, trans);
    }
  }

  // Private Inner Classes
  ///////////////////////////////////////////////////////////////

  private class ValueTranslator implements ValueToPixel
  {

    public void set(Axis xAxis, Axis yAxis)
    {
      this.xAxis = xAxis;
      this.yAxis = yAxis;
    }

    public boolean hasX() { return xAxis != null; }

    /**
     * Axis pixels are relative to the chart, so the pane offset is subtracted to match the pane's
     * graphics origin.
     */
    public int getXPixel(Object value) { return xAxis.valueToPixel(value) - x; }

    public boolean hasY() { return yAxis != null; }

    public int getYPixel(Object value) { return yAxis.valueToPixel(value) - y; }

    public Axis xAxis;
    public Axis yAxis;
  }

  private class OverlayDisplayInfo
  {
    public OverlayDisplayInfo(Id overlayId, Axis xAxis, Axis yAxis)
    {
      this.overlayId = overlayId;
      this.xAxis = xAxis;
      this.yAxis = yAxis;
      // Registering as a user keeps shared axes alive until the last user leaves.
      if (xAxis != null)
        xAxis.addUser(overlayId);
      if (yAxis != null)
        yAxis.addUser(overlayId);
    }

    public void destroy()
    {
      if (xAxis != null)
      {
        xAxis.removeUser(overlayId);
        // An axis is removed from the chart only when no series or overlay still uses it.
        if (!xAxis.isUsed())
          chart.removeXAxis(xAxis);
      }
      if (yAxis != null)
      {
        yAxis.removeUser(overlayId);
        if (!yAxis.isUsed())
          chart.removeYAxis(yAxis);
      }
    }

    public Id   overlayId;
    public Axis xAxis;
    public Axis yAxis;
  }

  // Attributes
  ////////////////////////////////////////////////////////////////

  private Chart           chart;
  private ArrayList       overlays;
  private ValueTranslator trans;
  private int             x, y, width, height;
}
