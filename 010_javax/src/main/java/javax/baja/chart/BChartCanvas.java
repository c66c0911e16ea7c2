package javax.baja.chart;

import com.tridium.chart.BPanControl;
import com.tridium.gx.GxEnv;
import com.tridium.gx.awt.AwtEnv;
import com.tridium.gx.awt.AwtGraphics;
import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.Theme;

import java.util.ArrayList;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.units.BUnit;

/**
 * BChartCanvas is the widget displays a {@link ChartController ChartController's}
 * {@link ChartModel ChartModel}.
 *
 */
public class BChartCanvas extends BWidget
{

////////////////////////////////////////////////////////////////
// Property: fill
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code fill} property.
 * @see javax.baja.chart.BChartCanvas#getFill
 * @see javax.baja.chart.BChartCanvas#setFill
 */
public static final Property fill = newProperty(0, BColor.make("#fff").toBrush(), null);

/**
 * Get the {@code fill} property.
 * @see javax.baja.chart.BChartCanvas#fill
 */
public BBrush getFill() { return (BBrush)get(fill); }

/**
 * Set the {@code fill} property.
 * @see javax.baja.chart.BChartCanvas#fill
 */
public void setFill(BBrush v) { set(fill, v, null); }

////////////////////////////////////////////////////////////////
// Property: borderStroke
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code borderStroke} property.
 * @see javax.baja.chart.BChartCanvas#getBorderStroke
 * @see javax.baja.chart.BChartCanvas#setBorderStroke
 */
public static final Property borderStroke = newProperty(0, BColor.black.toBrush(), null);

/**
 * Get the {@code borderStroke} property.
 * @see javax.baja.chart.BChartCanvas#borderStroke
 */
public BBrush getBorderStroke() { return (BBrush)get(borderStroke); }

/**
 * Set the {@code borderStroke} property.
 * @see javax.baja.chart.BChartCanvas#borderStroke
 */
public void setBorderStroke(BBrush v) { set(borderStroke, v, null); }

////////////////////////////////////////////////////////////////
// Property: borderPen
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code borderPen} property.
 * @see javax.baja.chart.BChartCanvas#getBorderPen
 * @see javax.baja.chart.BChartCanvas#setBorderPen
 */
public static final Property borderPen = newProperty(0, BPen.DEFAULT, null);

/**
 * Get the {@code borderPen} property.
 * @see javax.baja.chart.BChartCanvas#borderPen
 */
public BPen getBorderPen() { return (BPen)get(borderPen); }

/**
 * Set the {@code borderPen} property.
 * @see javax.baja.chart.BChartCanvas#borderPen
 */
public void setBorderPen(BPen v) { set(borderPen, v, null); }

////////////////////////////////////////////////////////////////
// Property: showHorizontalGridLines
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code showHorizontalGridLines} property.
 * Should horizontal grid lines be shown?
 * @see javax.baja.chart.BChartCanvas#getShowHorizontalGridLines
 * @see javax.baja.chart.BChartCanvas#setShowHorizontalGridLines
 */
public static final Property showHorizontalGridLines = newProperty(0, false, null);

/**
 * Get the {@code showHorizontalGridLines} property.
 * Should horizontal grid lines be shown?
 * @see javax.baja.chart.BChartCanvas#showHorizontalGridLines
 */
public boolean getShowHorizontalGridLines() { return getBoolean(showHorizontalGridLines); }

/**
 * Set the {@code showHorizontalGridLines} property.
 * Should horizontal grid lines be shown?
 * @see javax.baja.chart.BChartCanvas#showHorizontalGridLines
 */
public void setShowHorizontalGridLines(boolean v) { setBoolean(showHorizontalGridLines, v, null); }

////////////////////////////////////////////////////////////////
// Property: showVerticalGridLines
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code showVerticalGridLines} property.
 * Should vertical grid lines be shown?
 * @see javax.baja.chart.BChartCanvas#getShowVerticalGridLines
 * @see javax.baja.chart.BChartCanvas#setShowVerticalGridLines
 */
public static final Property showVerticalGridLines = newProperty(0, false, null);

/**
 * Get the {@code showVerticalGridLines} property.
 * Should vertical grid lines be shown?
 * @see javax.baja.chart.BChartCanvas#showVerticalGridLines
 */
public boolean getShowVerticalGridLines() { return getBoolean(showVerticalGridLines); }

/**
 * Set the {@code showVerticalGridLines} property.
 * Should vertical grid lines be shown?
 * @see javax.baja.chart.BChartCanvas#showVerticalGridLines
 */
public void setShowVerticalGridLines(boolean v) { setBoolean(showVerticalGridLines, v, null); }

////////////////////////////////////////////////////////////////
// Property: gridStroke
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code gridStroke} property.
 * @see javax.baja.chart.BChartCanvas#getGridStroke
 * @see javax.baja.chart.BChartCanvas#setGridStroke
 */
public static final Property gridStroke = newProperty(0, BColor.make("#d9deef").toBrush(), null);

/**
 * Get the {@code gridStroke} property.
 * @see javax.baja.chart.BChartCanvas#gridStroke
 */
public BBrush getGridStroke() { return (BBrush)get(gridStroke); }

/**
 * Set the {@code gridStroke} property.
 * @see javax.baja.chart.BChartCanvas#gridStroke
 */
public void setGridStroke(BBrush v) { set(gridStroke, v, null); }

////////////////////////////////////////////////////////////////
// Property: gridPen
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code gridPen} property.
 * @see javax.baja.chart.BChartCanvas#getGridPen
 * @see javax.baja.chart.BChartCanvas#setGridPen
 */
public static final Property gridPen = newProperty(0, BPen.DEFAULT, null);

/**
 * Get the {@code gridPen} property.
 * @see javax.baja.chart.BChartCanvas#gridPen
 */
public BPen getGridPen() { return (BPen)get(gridPen); }

/**
 * Set the {@code gridPen} property.
 * @see javax.baja.chart.BChartCanvas#gridPen
 */
public void setGridPen(BPen v) { set(gridPen, v, null); }

////////////////////////////////////////////////////////////////
// Action: showPanControl
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code showPanControl} action.
 * @see javax.baja.chart.BChartCanvas#showPanControl()
 */
public static final Action showPanControl = newAction(0, null);

/**
 * Invoke the {@code showPanControl} action.
 * @see javax.baja.chart.BChartCanvas#showPanControl
 */
public void showPanControl() { invoke(showPanControl, null, null); }

////////////////////////////////////////////////////////////////
// Action: hidePanControl
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code hidePanControl} action.
 * @see javax.baja.chart.BChartCanvas#hidePanControl()
 */
public static final Action hidePanControl = newAction(0, null);

/**
 * Invoke the {@code hidePanControl} action.
 * @see javax.baja.chart.BChartCanvas#hidePanControl
 */
public void hidePanControl() { invoke(hidePanControl, null, null); }

public BChartCanvas()
{
  initialize();
}

  /**
  * @return <code>BType</code> for this object.
  */
  public Type getType() { return TYPE; }
  /**
  * <code>Type</code> for BChartCanvas.
  */
  public static final Type TYPE = Sys.loadType(BChartCanvas.class);

  /**
   * The pan links are made only when the environment has a mouse, so without one the pan control
   * appears only through direct calls.
   */
  public void started()
  {
    if (UiEnv.get().hasMouse())
    {
      linkTo(getPane(), BChartPane.showPanRequested, showPanControl);
      linkTo(getPane(), BChartPane.hidePanRequested, hidePanControl);
    }
  }

  /**
   * Return the parent BChartPane widget
   */
  public BChartPane getPane()
  {
    BComplex c = getParent();

    // Only a direct BChartPane parent counts; anything else gives null.
    if (c instanceof BChartPane)
      return (BChartPane)c;

    return null;
  }

  /**
   * Construct the grid axes, based on the current model
   *
   */
  void build()
  {
    repaintChart = true;
    updateGridAxes();
  }

  public void updateGridAxes()
  {
    // Without a BChartPane parent nothing is searched and the grid axes keep their previous
    // values.
    if (getPane() == null)
      return;

    boolean horz = getShowHorizontalGridLines();
    boolean vert = getShowVerticalGridLines();

    // An unrequested direction counts as already done, so the search can stop as soon as every
    // requested direction has an axis.
    boolean doneHorz = !horz;
    boolean doneVert = !vert;
    hGridAxis = null;
    vGridAxis = null;

    // With both flags off the grid axes stay null and paint draws no grid lines.
    if (horz || vert)
    {
      BChart[] charts = getPane().getCharts();

      for(int i = 0; i < charts.length; i++)
      {
        ChartModel model = charts[i].getModel();
        int speccount = model.getSpecCount();

        for(int ii = 0; ii < speccount; ii++)
        {
          ChartSpec spec = model.getSpec(ii);
          BAxis xAxis = spec.getXAxis();
          BAxis yAxis = spec.getYAxis();

          // The first spec with an axis in the y dimension wins, whether it is the spec's x or y
          // axis; horizontal lines are drawn at that axis's ticks.
          if (horz && hGridAxis == null)
          {
            if (xAxis != null && xAxis.getDimension() == BAxisDimension.y)
            {
              hGridAxis = xAxis;
              doneHorz = true;
            }
            else if (yAxis != null && yAxis.getDimension() == BAxisDimension.y)
            {
              hGridAxis = yAxis;
              doneHorz = true;
            }
          }

          // The first axis in the x dimension supplies the vertical grid lines.
          if (vert && vGridAxis == null)
          {
            if (xAxis != null && xAxis.getDimension() == BAxisDimension.x)
            {
              vGridAxis = xAxis;
              doneVert = true;
            }
            else if (yAxis != null && yAxis.getDimension() == BAxisDimension.x)
            {
              vGridAxis = yAxis;
              doneVert = true;
            }
          }

          // Stops at the first spec that completes both directions; later charts are not looked
          // at.
          if (doneHorz && doneVert)
            return;
        }
      }

    }
  }

  /**
   * Compute the layout of the widget and its children.
   */
  public void doLayout(BWidget[] children)
  {
    repaintChart = true;
    double width = getWidth();
    double height = getHeight();

    // The off-screen buffer exists only in the AWT environment; each side is at least 1 so a
    // zero-sized widget still gets a valid image.
    if (GxEnv.get() instanceof AwtEnv)
    {
      if (chartBuffer == null)
        chartBuffer = BImage.make(Math.max(width, 1), Math.max(height, 1));
      else if (chartBuffer.getWidth() != width || chartBuffer.getHeight() != height )
      {
        chartBuffer.dispose();

        chartBuffer = BImage.make(Math.max(width, 1), Math.max(height, 1));
      }
    }

    // Layout the pan control, but hide it if it is not zoomed
    if (zoomed)
    {
      panControl.computePreferredSize();
      // Pins the pan control 5 units from the top and right edges at its preferred size.
      panControl.setBounds(width - panControl.getPreferredWidth() - 5, 5,
                     panControl.getPreferredWidth(),
                     panControl.getPreferredHeight());
    }
    else
    {
      // A zero-sized bounds hides the pan control without removing it.
      if (panControl != null)
        panControl.setBounds(0, 0, 0, 0);
    }

    // Discrete line charts share one index range: with specs 2 and 3, the first chart starts at 0
    // of 5 and the second at 2 of 5.
    int chartSpecsTotal   = 0;
    int chartSpecsCounter = 0;

    // Get the total number of specs of the discrete line charts
    for (SlotCursor c=getParent().getProperties(); c.next(BDiscreteLineChart.class); )
    {
      chartSpecsTotal += ((BChart)c.get()).getModel().getSpecCount();
    }

    // Only fix up the discrete line charts if they have any specs.
    if (chartSpecsTotal != 0)
    {
      for (SlotCursor c=getParent().getProperties(); c.next(BDiscreteLineChart.class); )
      {
        BDiscreteLineChart yOnly = (BDiscreteLineChart)c.get();
        int specsForThisChart = yOnly.getModel().getSpecCount();
        yOnly.setStartIndex(chartSpecsCounter, chartSpecsTotal);
        chartSpecsCounter += specsForThisChart;
      }
    }
  }

  public void paint(Graphics g)
  {
    // True for any non-AWT graphics; the off-screen chart buffer is used only when painting
    // through AWT graphics.
    final boolean noclip = !(g instanceof AwtGraphics); //only needed for awt

    double width = getWidth();
    double height = getHeight();
    Graphics cg = noclip ? g : null;


    // When not painting through AWT graphics, cg is already g here, so the chart layer is redrawn
    // on every paint straight onto g; under AWT the buffer is redrawn only while repaintChart is
    // set, otherwise the cached image is reused.
    if (cg == g || repaintChart)
    {
      if (cg == null)
      {
        if (noclip)
          cg = g;
        else
        {
          // The buffer is recreated on every chart repaint, so its size always follows the current
          // widget size even if doLayout was skipped.
          resetBuffer();

          cg = chartBuffer.getGraphics();
          cg.useAntiAliasing(true);
        }
      }

      try
      {
        cg.setBrush(getFill());
        cg.fillRect(0, 0, getWidth(), getHeight());

        // do grid lines
        Object[] vals;

        if (hGridAxis != null)
        {
          cg.setBrush(getGridStroke());
          cg.setPen(getGridPen());

          vals = hGridAxis.getTickValues();

          if (vals != null)
          {
            for(int i = 0; i < vals.length; i++)
            {
              double d = hGridAxis.toDisplaySpace(vals[i]);

              //line along x axis...
              cg.strokeLine(0,d, width, d);
            }
          }
        }

        if (vGridAxis != null)
        {
          cg.setBrush(getGridStroke());
          cg.setPen(getGridPen());

          vals = vGridAxis.getTickValues();

          if (vals != null)
          {
            for(int i = 0; i < vals.length; i++)
            {
              double d = vGridAxis.toDisplaySpace(vals[i]);

              //line along y axis...
              cg.strokeLine(d,0,d,height);
            }
          }
        }

        // paint each of the charts
        for (Cursor c=getPane().getProperties(); c.next(BChart.class);)
        {
          ((BWidget)c.get()).paint(cg);
        }
      }
      finally
      {
        // Cleared even when a chart paint throws, so a failing chart does not force a full redraw
        // on every later paint.
        repaintChart = false;

        // Only the buffer's own graphics is disposed; the graphics passed in belongs to the
        // caller.
        if (cg != g)
          cg.dispose();
      }
    }

    // Under AWT the cached chart image is copied every time, including paints that only change the
    // selection, border or trace popup.
    if (cg != g)
      g.drawImage(chartBuffer, 0.0, 0.0);

    // paint the selection area
    if (selection != null)
    {
      g.setBrush(selBrush);
      g.fill(selection);
    }

    // paint the border of the canvas
    g.setBrush(getBorderStroke());
    g.setPen(getBorderPen());
    g.strokeRect(0,0,width-1,height-1);

    // paint the children, such as the pan control
    paintChildren(g);

    // if trace data
    if (getPane().getController().getTraceX() != -1)
    {
      paintPointDetail(g);
    }
  }

  private final void resetBuffer()
  {
    double width = getWidth();
    double height = getHeight();

    if (chartBuffer != null)
    {
      chartBuffer.dispose();
      chartBuffer = null;
    }

    chartBuffer =  BImage.make(Math.max(width, 1), Math.max(height, 1));
  }

  private final void paintPointDetail(Graphics g)
  {
    ChartController cont = getPane().getController();

    double traceX = cont.getTraceX();
    double traceY = cont.getTraceY();

    BFont f = Theme.widget().getTextFont();
    ArrayList list = new ArrayList();
    ArrayList charts = new ArrayList();

    double traceWidth = 0;
    double traceHeight = 0;
    double width = getWidth();
    double height = getHeight();

    BChart[] carray = getPane().getCharts();

    for (int i = 0; i < carray.length; i++)
    {
      ChartModel model = carray[i].getModel();

      for (int j = 0; j < model.getSpecCount(); j++)
      {
        ChartSpec spec = model.getSpec(j);
        BAxis xAxis = spec.getXAxis();
        BAxis yAxis = spec.getYAxis();

        // Specs missing either axis cannot be located and are skipped.
        if (xAxis == null || yAxis == null)
          continue;

        Object x = xAxis.fromDisplaySpace(traceX);
        Object y = yAxis.fromDisplaySpace(traceY);
        StringBuffer buf = new StringBuffer(xAxis.valueToString(x));
        buf.append(", ");
        BUnit u =(BUnit)yAxis.getFacets().getFacet("units");

        // Prefix units go before the value, others after it with a space.
        if (u != null && u.getIsPrefix())
          buf.append(yAxis.getUnitLabel()).append(yAxis.valueToString(y));
        else
          buf.append(yAxis.valueToString(y)).append(' ').append(yAxis.getUnitLabel());

        String s = buf.toString();

        // Identical lines from several specs are shown only once.
        if (!list.contains(s))
        {
          traceWidth = Math.max(traceWidth, f.width(s));
          list.add(s);
        }
      }

    }   // /for (int i = 0; i < carray.length; i++)

    // With no lines to show, no popup is drawn.
    if (list.size() == 0)
      return;

    traceWidth += 10;
    traceHeight = 10 + (list.size()*f.getHeight());

    double x = traceX;
    // Places the popup 5 above the trace point, or 24 below it when it would go off the top, and
    // flips it to the left when it would pass the right edge.
    double y = traceY - traceHeight - 5;

    if (y < 0)
      y = traceY + 24;

    if (x + traceWidth > width)
      x = traceX - traceWidth;

    // get background and fill w/ it
    g.setBrush(Theme.widget().getWindowBackground());
    g.fillRect(x, y, traceWidth, traceHeight);
    g.setBrush(BColor.black);
    g.strokeRect(x, y, traceWidth, traceHeight);

    g.setFont(f);

    // print each line of text
    for (int i = 0; i < list.size(); i++)
    {
      String s = (String) list.get(i);
      double xx = x + 5;
      double yy = y + (i*f.getHeight()) + 5 + (f.getHeight()-10)/2;

      // Overrides the values just computed; text is placed on the baseline, one font height per
      // line below a 5 unit padding.
      xx = x + 5;
      yy = y + (i*f.getHeight()) + 5  + f.getAscent();
      g.setBrush(BColor.black);
      g.drawString(s, xx, yy);
    }
  }

  public void select(double x, double y, double w, double h)
  {
    if (selection == null)
      selection = new RectGeom(x,y,w,h);
    else
      selection.set(x, y, w, h);

    repaint();
  }

  /**
   * Select a value from the horizontal (vertical axis) space.
   */
  public void selectHorizontal(double x1, double x2)
  {
    // Normalizes so the rectangle width is never negative whatever order the ends come in.
    if (x1 < x2)
      select(x1, 0, x2-x1, getHeight());
    else
      select(x2, 0, x1-x2, getHeight());
  }

  /**
   * Select a value from the vertical (horizontal axis) space.
   */
  public void selectVertical(double y1, double y2)
  {
    // Normalizes so the rectangle height is never negative.
    if (y1 < y2)
      select(0, y1, getWidth(), y2-y1);
    else
      select(0, y2, getWidth(), y1-y2);
  }

  public void clearSelection()
  {
    selection = null;
    repaint();
  }


  /**
   * Set the zoomed status of the charts.
   */
  public void setZoomed(boolean b)
  {
    // The pan control is created lazily on first use and added as a child named panner.
    if (panControl == null)
    {
      panControl = new BPanControl(getPane());
      add("panner", panControl);
    }

    // Action states are refreshed even when the zoom state is unchanged.
    panControl.updateActionStates();

    if (zoomed == b)
      return;

    repaintChart = true;
    zoomed = b;
    relayout();
    repaint();
  }

  /**
   * Return true if zoomed.
   */
  public boolean isZoomed()
  {
    return zoomed;
  }

  public void doShowPanControl()
  {
    setZoomed(true);
  }

  public void doHidePanControl()
  {
    setZoomed(false);
  }

///////////////////////////////////////////////////////////////
// Focus
///////////////////////////////////////////////////////////////

  public boolean isFocusTraversable()
  {
    return true;
  }

///////////////////////////////////////////////////////////////
// Input Events
///////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent e)
  {
    // Takes focus on press so later key events reach the controller.
    requestFocus();
    getPane().getController().mousePressed(e);
  }

  public void mouseReleased(BMouseEvent e)
  {
    getPane().getController().mouseReleased(e);
  }

  public void mouseEntered(BMouseEvent e)
  {
    getPane().getController().mouseEntered(e);
  }

  public void mouseExited(BMouseEvent e)
  {
    getPane().getController().mouseExited(e);
  }

  public void mouseMoved(BMouseEvent e)
  {
    getPane().getController().mouseMoved(e);
  }

  public void mouseDragged(BMouseEvent e)
  {
    getPane().getController().mouseDragged(e);
  }

  public void mouseWheel(BMouseEvent e)
  {
    getPane().getController().mouseWheel(e);
  }

  public void mousePulsed(BMouseEvent e)
  {
    getPane().getController().mousePulsed(e);
  }

  public void mouseHover(BMouseEvent e)
  {
    getPane().getController().mouseHover(e);
  }

  public void keyPressed(BKeyEvent event)
  {
    getPane().getController().keyPressed(event);
  }

  public void keyReleased(BKeyEvent event)
  {
    getPane().getController().keyReleased(event);
  }

  public void keyTyped(BKeyEvent event)
  {
    getPane().getController().keyTyped(event);
  }

  private final void initialize()
  {
    // The inverse brush lets the selection show against any chart colour beneath it.
    selBrush = BBrush.makeInverse(BColor.black);
    zoomed = false;
    repaintChart = true;
  }


  private BBrush selBrush;
  private RectGeom selection;
  private BPanControl panControl;
  private boolean zoomed;

  private BAxis hGridAxis;
  private BAxis vGridAxis;

  private BImage chartBuffer;
  boolean repaintChart;

}
