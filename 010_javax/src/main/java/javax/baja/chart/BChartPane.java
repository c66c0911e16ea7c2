/*
 * Lays out and paints a chart widget built from child BChart slots, four axis containers around a
 * central canvas, a header, a legend and, where there is no mouse, a docked pan control. build()
 * empties every axis container and refills it from each chart model's specs, giving default colors
 * to uncoloured series along the way. doLayout then divides the pane into header, axis bands,
 * legend and canvas, and paint draws those children in a fixed order. Zooming pushes per-axis
 * restore records onto a stack that zoomOut and noZoom pop, and panning works only while that
 * stack holds an entry for the panned dimension. Mouse input is forwarded unchanged to the
 * installed ChartController.
 */
package javax.baja.chart;

import com.tridium.chart.BAxisContainer;
import com.tridium.chart.BDockedPanControl;
import com.tridium.ui.UiEnv;

import java.util.ArrayList;

import javax.baja.chart.binding.BoundChartModel;
import javax.baja.collection.BITable;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.sys.Action;
import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BPane;
import javax.baja.util.Lexicon;

/**
 * BChartPane implements the view and controller for the chart widget.
 * This widget shows an optional header, graph view, and legend.
 */
public class BChartPane
    extends BPane
{
////////////////////////////////////////////////////////////////
// Property:  border
// Action/Topic:
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>border</code> property.
   */
  public static final Property border =
    newProperty(0, BBorder.solid, null);

  /**
   * Get the <code>border</code> property.
   */
  public BBorder getBorder()
    { return (BBorder)get(border); }

  /**
   * Set the <code>border</code> property.
   */
  public void setBorder(BBorder v)
    { set(border, v, null); }

////////////////////////////////////////////////////////////////
// Property:  background
// Action/Topic:
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>background</code> property.
   */
  public static final Property background =
    newProperty(0, BColor.make("#eee").toBrush(), null);

  /**
   * Get the <code>background</code> property.
   */
  public BBrush getBackground() { return (BBrush)get(background); }

  /**
   * Set the <code>background</code> property.
   */
  public void setBackground(BBrush v) { set(background, v, null); }

////////////////////////////////////////////////////////////////
// Property:  header
// Action/Topic:
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>header</code> property.
   */
  public static final Property header =
    newProperty(0, new BChartHeader(), null);

  /**
   * Get the <code>header</code> property.
   */
  public BChartHeader getHeader() { return (BChartHeader)get(header); }

  /**
   * Set the <code>header</code> property.
   */
  public void setHeader(BChartHeader v) { set(header, v, null); }

////////////////////////////////////////////////////////////////
// Property:  canvas
// Action/Topic:
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>canvas</code> property.
   */
  public static final Property canvas =
    newProperty(0, new BChartCanvas(), null);

  /**
   * Get the <code>canvas</code> property.
   */
  public BChartCanvas getCanvas() { return (BChartCanvas)get(canvas); }

  /**
   * Set the <code>canvas</code> property.
   */
  public void setCanvas(BChartCanvas v) { set(canvas, v, null); }

////////////////////////////////////////////////////////////////
// Property:  legend
// Action/Topic:
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>legend</code> property.
   */
  public static final Property legend =
    newProperty(0, new BDefaultChartLegend(), null);

  /**
   * Get the <code>legend</code> property.
   */
  public BChartLegend getLegend() { return (BChartLegend)get(legend); }

  /**
   * Set the <code>legend</code> property.
   */
  public void setLegend(BChartLegend v) { set(legend, v, null); }

////////////////////////////////////////////////////////////////
// Property:  zoomEnabled
// Action/Topic:
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>zoomEnabled</code> property.
   */
  public static final Property zoomEnabled =
    newProperty(0, true, null);

  /**
   * Get the <code>zoomEnabled</code> property.
   */
  public boolean getZoomEnabled()
    { return getBoolean(zoomEnabled); }

  /**
   * Set the <code>zoomEnabled</code> property.
   */
  public void setZoomEnabled(boolean v)
    { setBoolean(zoomEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property:  leftAxes
// Action/Topic:
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>leftAxes</code> property.
   */
  public static final Property leftAxes =
    newProperty(6, new BAxisContainer(BAxisDimension.y, BAxisLocation.left), null);

  /**
   * Get the <code>leftAxes</code> property.
   */
  public BWidget getLeftAxes()
    { return (BWidget)get(leftAxes); }

  /**
   * Set the <code>leftAxes</code> property.
   */
  public void setLeftAxes(BWidget v)
    { set(leftAxes, v, null); }

////////////////////////////////////////////////////////////////
// Property:  rightAxes
// Action/Topic:
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>rightAxes</code> property.
   */
  public static final Property rightAxes =
    newProperty(6, new BAxisContainer(BAxisDimension.y, BAxisLocation.right), null);

  /**
   * Get the <code>rightAxes</code> property.
   */
  public BWidget getRightAxes()
    { return (BWidget)get(rightAxes); }

  /**
   * Set the <code>rightAxes</code> property.
   */
  public void setRightAxes(BWidget v)
    { set(rightAxes, v, null); }

////////////////////////////////////////////////////////////////
// Property:  topAxes
// Action/Topic:
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>topAxes</code> property.
   */
  public static final Property topAxes =
    newProperty(6, new BAxisContainer(BAxisDimension.x, BAxisLocation.top), null);

  /**
   * Get the <code>topAxes</code> property.
   */
  public BWidget getTopAxes()
    { return (BWidget)get(topAxes); }

  /**
   * Set the <code>topAxes</code> property.
   */
  public void setTopAxes(BWidget v)
    { set(topAxes, v, null); }

////////////////////////////////////////////////////////////////
// Property:  bottomAxes
// Action/Topic:
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>bottomAxes</code> property.
   */
  public static final Property bottomAxes =
    newProperty(6, new BAxisContainer(BAxisDimension.x, BAxisLocation.bottom), null);

  /**
   * Get the <code>bottomAxes</code> property.
   */
  public BWidget getBottomAxes()
    { return (BWidget)get(bottomAxes); }

  /**
   * Set the <code>bottomAxes</code> property.
   */
  public void setBottomAxes(BWidget v)
    { set(bottomAxes, v, null); }

////////////////////////////////////////////////////////////////
// Action:  showPanControl
// Property:
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>showPanControl</code> action.
   */
  public static final Action showPanControl =
    newAction(0, null);

  /**
   * Invoke the <code>showPanControl</code> action.
   */
  public void showPanControl()
    { invoke(showPanControl, null, null); }

////////////////////////////////////////////////////////////////
// Action:  hidePanControl
// Property:
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>hidePanControl</code> action.
   */
  public static final Action hidePanControl =
    newAction(0, null);

  /**
   * Invoke the <code>hidePanControl</code> action.
   */
  public void hidePanControl()
    { invoke(hidePanControl, null, null); }

////////////////////////////////////////////////////////////////
// Topic:  showPanRequested
// Action/Property:
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>showPanRequested</code> topic.
   */
  public static final Topic showPanRequested =
    newTopic(0, null);

  /**
   * Fire an event for the <code>showPanRequested</code> topic.
   */
  public void fireShowPanRequested(BWidgetEvent event)
    { fire(showPanRequested, event, null); }

////////////////////////////////////////////////////////////////
// Topic:  hidePanRequested
// Action/Property:
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>hidePanRequested</code> topic.
   */
  public static final Topic hidePanRequested =
    newTopic(0, null);

  /**
   * Fire an event for the <code>hidePanRequested</code> topic.
   */
  public void fireHidePanRequested(BWidgetEvent event)
    { fire(hidePanRequested, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Type registration for this class; getType above returns it so the slot system resolves the
   * property, action and topic slots declared here.
   */
  public static final Type TYPE =
    Sys.loadType(BChartPane.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BChartPane()
  {
    // Resets zoom and rebuild state before a controller is attached, so a new pane starts unzoomed
    // with no build pending.
    initState();
    // Installs a fresh controller; setController rejects null, so the mouse handlers below always
    // have a target.
    setController(new ChartController());
  }

  /**
   * Constructor.
   */
  public BChartPane(BChart chart)
  {
    // Same setup as the no-argument constructor, and the given chart then becomes a child property
    // slot.
    initState();
    setController(new ChartController());
    // Added as a property, the chart is found later by getCharts, build, doLayout and every other
    // slot scan for BChart.
    add(null,  chart);
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  private void initState()
  {
    // Countdown in animate ticks; rebuild() sets it to 1 so the actual build waits one extra tick.
    rebuildCountDown = 0;
    buildRequired = false;
    // Zoom history used as a stack: the last entry is the most recent zoom and is the first
    // undone.
    zoomStack = new ArrayList();
    // Stays null unless started() finds no mouse; layout and paint check it before touching
    // panPane.
    panControl = null;
    zoomed = false;
  }

  /**
   * Ticks left before a requested build runs; only meaningful while buildRequired is true.
   */
  private int rebuildCountDown;
  private boolean buildRequired;
  /**
   * The ChartController receiving mouse events; setController keeps it bound to this pane.
   */
  private ChartController controller;
  private ArrayList zoomStack;
  /**
   * Created only in mouse-less environments, together with panPane, which wraps it for layout and
   * painting.
   */
  private BDockedPanControl panControl;
  private BBorderPane panPane;
  /**
   * True between doShowPanControl and doHidePanControl; doLayout reserves space for the pan pane
   * only while it is set.
   */
  private boolean zoomed;

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void started()
  {
    // Without a mouse the user cannot drag to pan, so a docked pan control is added as a child
    // instead.
    if (!UiEnv.get().hasMouse())
    {
      panControl = new BDockedPanControl(this);
      panPane = new BBorderPane(panControl);
      panPane.setPadding(BInsets.make(0));
      // Border and zero padding of the pan pane affect its preferred height, which doLayout
      // reserves at the top.
      panPane.setBorder(BBorder.make(7));
      add(null, panPane);

      // Links each request topic to its action on this same pane, so fireShowPanRequested ends in
      // doShowPanControl; without a pan control nothing is linked and the fired topics have no
      // effect here.
      linkTo(this, showPanRequested, showPanControl);
      linkTo(this, hidePanRequested, hidePanControl);
    }

    // Axes are assembled once at start; later changes go through rebuild(), added() or a direct
    // build().
    build();
  }

  /**
   * Get the slot values of type BChart.
   */
  public final BChart[] getCharts()
  {
    // Slot count is an upper bound on the number of charts; the array is trimmed to the real count
    // below.
    BChart[] array = new BChart[getSlotCount()];

    int index = 0;
    // Walks property slots in order, so charts come back in the order they were added to the pane.
    for (SlotCursor c = getProperties(); c.nextComponent();)
    {
      BObject obj = c.get();
      if (obj instanceof BChart)
        array[index++] = (BChart) obj;
    }

    BChart[] res = new BChart[index];

    System.arraycopy(array, 0, res, 0, index);

    return res;
  }

  /**
   * Get an array of all the series of
   * all the chart properties, regardless of which
   * axes the series are assigned to.
   */
  public Series[] getAllSeries()
  {
    // Collected in slot order and, within each chart, by spec index; build and assignColors rely
    // on this one flat view.
    ArrayList v = new ArrayList(getSlotCount());

    for (SlotCursor c = getProperties(); c.next(BChart.class);)
    {
      BChart chart = (BChart) c.get();
      ChartModel mdl = chart.getModel();
      int numSpecs = mdl.getSpecCount();

      for (int i = 0; i < numSpecs; i++)
      {
        ChartSpec spec = mdl.getSpec(i);
        Series series = spec.getSeries();

        v.add(series);
      }
    }

    return (Series[]) v.toArray(new Series[v.size()]);
  }

  /**
   * Return the axes for a specified dimension of
   * the user interface.
   */
  public BAxis[] getAxes(BAxisDimension dim)
  {
    // Stays null for any dimension other than x or y, which then yields an empty array instead of
    // null.
    BAxis[] axes = null;

    if (dim == BAxisDimension.x)
    {
      BAxisContainer bottom = (BAxisContainer)getBottomAxes();
      BAxisContainer top = (BAxisContainer) getTopAxes();

      // X axes come bottom first then top, e.g. 1 bottom and 2 top axes give a 3-element array
      // with the bottom axis at index 0.
      axes = new BAxis[bottom.getAxisCount() + top.getAxisCount()];

      bottom.copyInto(axes, 0);
      top.copyInto(axes, bottom.getAxisCount());
    }
    else if (dim == BAxisDimension.y)
    {
      BAxisContainer left = (BAxisContainer)getLeftAxes();
      BAxisContainer right = (BAxisContainer)getRightAxes();

      // Y axes come left first then right, with the right axes starting at the left container's
      // count.
      axes = new BAxis[left.getAxisCount() + right.getAxisCount()];
      left.copyInto(axes, 0);
      right.copyInto(axes, left.getAxisCount());
    }

    if (axes == null)
      return new BAxis[0];

    return axes;
  }

////////////////////////////////////////////////////////////////
// Input
////////////////////////////////////////////////////////////////

  public ChartController getController()
  {
    return controller;
  }

  public void setController(ChartController controller)
  {
    // A pane must always have a controller, since every mouse handler dereferences it without a
    // check.
    if (controller == null)
      throw new NullPointerException();

    // Reinstalling the current controller is a no-op, which avoids the ownership check below
    // failing on itself.
    if (controller == this.controller)
      return;

    // A controller belongs to exactly one pane; its pane is set before the old controller is
    // released so no step leaves this pane without one.
    if (controller.getPane() != null)
      throw new IllegalStateException("Controller is already installed on another pane.");

    controller.setPane(this);
    if (this.controller != null)
      this.controller.setPane(null);
    this.controller = controller;
  }

  public void doShowPanControl()
  {
    // Marks the pan pane visible so the next doLayout gives it height; it is invoked through the
    // link made in started().
    zoomed = true;
    // Lets the pan control refresh its buttons for the new zoom state before it is laid out and
    // painted.
    panControl.updateActionStates();
    relayout();
    repaint();
  }

  public void doHidePanControl()
  {
    // With zoomed false, doLayout gives the pan pane zero height while still placing it at the
    // top.
    zoomed = false;
    relayout();
    repaint();
  }

  public void zoomIn(BAxisDimension dim, double start, double end)
  {
    // Records one undo step for this dimension; only axes actually changed are added to it.
    ZoomSpec stack = new ZoomSpec(dim);
    BAxis[] axes = getAxes(dim);

    for (int i = 0; i < axes.length; i++)
    {
      BAxis axis = axes[i];

      if (axis.isZoomEnabled())
      {
        // Converts the selected display coordinates into axis values for this axis's own scale.
        Object min = axis.fromDisplaySpace(start);
        Object max = axis.fromDisplaySpace(end);

        // Axes that reject the range keep their bounds and are left out of the undo record.
        if (axis.validateZoom(min, max))
        {
          // apply the new zoom
          stack.add(axis, axis.getAxisMin(), axis.getAxisMax());
          axis.setAxisMin(min);
          axis.setAxisMax(max);
          axis.doLayout();
        }
      }
    }

    getCanvas().relayout();

    // An empty spec means no axis accepted the zoom, so nothing is pushed and the pan control is
    // not requested.
    if (!stack.isEmpty())
    {
      zoomStack.add(stack);
      fireShowPanRequested(null);
    }
  }

  /**
   * True if any stack entry was a zoom in this dimension, at whatever depth; pan methods use it as
   * their guard.
   */
  public boolean isZoomed(BAxisDimension dim)
  {
    for (int i = 0, count = zoomStack.size(); i < count; i++)
    {
      ZoomSpec spec = (ZoomSpec) zoomStack.get(i);

      if (spec.dim == dim)
        return true;
    }

    return false;
  }

  public void zoomOut()
  {
    // With nothing to undo this returns without firing a hide request.
    if (zoomStack.size() == 0)
      return;

    ZoomSpec spec = (ZoomSpec) zoomStack.get(zoomStack.size() - 1);
    // Pops only the latest zoom; earlier zooms stay on the stack and keep the pan control shown.
    zoomStack.remove(zoomStack.size() - 1);

    for (int i = 0, count = spec.list.size(); i < count; i++)
    {
      Restore r = (Restore) spec.list.get(i);
      r.axis.setAxisMin(r.min);
      r.axis.setAxisMax(r.max);
      r.axis.doLayout();
    }

    // Re-firing show while entries remain keeps the pan control in step with the stack after a
    // partial undo.
    if (zoomStack.size() == 0)
      fireHidePanRequested(null);
    else
      fireShowPanRequested(null);

    getCanvas().relayout();
    getCanvas().repaint();
  }

  public void noZoom()
  {
    // Even with an empty stack a hide request is fired, so the pan control is hidden whatever its
    // state.
    if (zoomStack.size() == 0)
    {
      fireHidePanRequested(null);

      return;
    }

    // Unwinds from newest to oldest, so an axis zoomed several times ends on the bounds saved by
    // its first zoom.
    while (zoomStack.size() > 0)
    {
      ZoomSpec spec = (ZoomSpec) zoomStack.get(zoomStack.size() - 1);
      zoomStack.remove(zoomStack.size() - 1);

      for (int i = 0, count = spec.list.size(); i < count; i++)
      {
        Restore r = (Restore) spec.list.get(i);
        r.axis.setAxisMin(r.min);
        r.axis.setAxisMax(r.max);
        r.axis.doLayout();
      }
    }

    fireHidePanRequested(null);
    getCanvas().relayout();
    getCanvas().repaint();
  }

  public void panLeft()
  {
    // Panning only has meaning inside a zoomed x range; an unzoomed pane ignores it.
    if (!isZoomed(BAxisDimension.x))
      return;

    BChartCanvas canvas = getCanvas();
    double width = canvas.getWidth();
    // Shifts the visible window left by a tenth of the canvas width, e.g. width 200 gives start
    // -20 and end 180 before margins.
    double start = -width / 10;
    double end = start + width;

    BAxis[] axes = getAxes(BAxisDimension.x);

    for (int i = 0; i < axes.length; i++)
    {
      BAxis axis = axes[i];

      if (axis.isZoomEnabled())
      {
        // Margins are added to the running start and end, so each later axis also sees the margins
        // of the axes before it.
        start += axis.getMinMargin();
        end -= axis.getMaxMargin();

        // The shifted display edges become the new axis bounds; unlike zoomIn these changes are
        // not recorded on the zoom stack.
        Object min = axis.fromDisplaySpace(start);
        Object max = axis.fromDisplaySpace(end);

        axis.setAxisMin(min);
        axis.setAxisMax(max);
        axis.doLayout();
      }
    }

    getCanvas().relayout();
    repaint();

  }

  public void panRight()
  {
    if (!isZoomed(BAxisDimension.x))
      return;

    BChartCanvas canvas = getCanvas();
    double width = canvas.getWidth();
    // Mirror of panLeft: width 200 gives start 20 and end 220, moving the window right by a tenth
    // of the width.
    double start = width / 10;
    double end = start + width;

    BAxis[] axes = getAxes(BAxisDimension.x);

    for (int i = 0; i < axes.length; i++)
    {
      BAxis axis = axes[i];

      if (axis.isZoomEnabled())
      {
        start += axis.getMinMargin();
        end -= axis.getMaxMargin();

        Object min = axis.fromDisplaySpace(start);
        Object max = axis.fromDisplaySpace(end);

        axis.setAxisMin(min);
        axis.setAxisMax(max);
        axis.doLayout();
      }
    }

    getCanvas().relayout();
    repaint();

  }

  public void panUp()
  {
    if (!isZoomed(BAxisDimension.y))
      return;

    BChartCanvas canvas = getCanvas();
    double height = canvas.getHeight();
    // Height 100 gives start 90 and end -10; display y grows downward, so the bottom edge sets the
    // new minimum.
    double start = height - height / 10;
    double end = start - height;

    BAxis[] axes = getAxes(BAxisDimension.y);

    for (int i = 0; i < axes.length; i++)
    {
      BAxis axis = axes[i];

      if (axis.isZoomEnabled())
      {
        // hack for numeric axis
        if (axis instanceof BNumericAxis)
        {
          double axisMin = ((BDouble) axis.getAxisMin()).getDouble();
          double axisMax = ((BDouble) axis.getAxisMax()).getDouble();
          double delta = axisMax - axisMin;
          Object min = axis.fromDisplaySpace(start);
          Object max = BDouble.make(((BDouble)min).getDouble() + delta);
          axis.setAxisMin(min);
          axis.setAxisMax(max);
          axis.doLayout();
        }
        else
        {
          // Other axis kinds take both bounds straight from the shifted display edges.
          Object min = axis.fromDisplaySpace(start);
          Object max = axis.fromDisplaySpace(end);

          axis.setAxisMin(min);
          axis.setAxisMax(max);
          axis.doLayout();
        }
      }
    }

    getCanvas().relayout();
    repaint();

  }

  public void panDown()
  {
    if (!isZoomed(BAxisDimension.y))
      return;

    BChartCanvas canvas = getCanvas();
    double height = canvas.getHeight();
    // Height 100 gives start 110 and end 10, the opposite shift to panUp.
    double start = height + height / 10;
    double end = start - height;

    BAxis[] axes = getAxes(BAxisDimension.y);

    for (int i = 0; i < axes.length; i++)
    {
      BAxis axis = axes[i];

      if (axis.isZoomEnabled())
      {
        // hack for numeric axis
        if (axis instanceof BNumericAxis)
        {
          double axisMin = ((BDouble) axis.getAxisMin()).getDouble();
          double axisMax = ((BDouble) axis.getAxisMax()).getDouble();
          double delta = axisMax - axisMin;
          Object min = axis.fromDisplaySpace(start);
          Object max = BDouble.make(((BDouble)min).getDouble() + delta);
          axis.setAxisMin(min);
          axis.setAxisMax(max);
          axis.doLayout();
        }
        else
        {
          Object min = axis.fromDisplaySpace(start);
          Object max = axis.fromDisplaySpace(end);

          axis.setAxisMin(min);
          axis.setAxisMax(max);
          axis.doLayout();
        }
      }
    }

    getCanvas().relayout();
    repaint();

  }

  public BWidget childAt(Point pt)
  {
    BChartCanvas canvas = getCanvas();

    // The canvas is checked first because each chart widget gets the same bounds as the canvas in
    // doLayout; hits inside that area go to the canvas instead of whatever child super.childAt
    // would pick.
    if (canvas.contains(pt.x - canvas.getX(), pt.y - canvas.getY()))
      return getCanvas();
    else
      return super.childAt(pt);
  }

  public void computePreferredSize()
  {
    // Fixed base size of 300 by 300; only the width can grow, when the header needs more.
    double w = 300;
    double h = 300;

    BChartHeader header = getHeader();
    header.computePreferredSize();

    setPreferredSize(Math.max(w, header.getPreferredWidth()),
                     h);
  }

  /**
   * Refresh the widgets and repaint.
   */
  public synchronized void refresh()
  {
    // Rebuilds axis ranges without reassigning axes to containers; build() is the method that does
    // that.
    Cursor c = getProperties();
    BAxisContainer left = (BAxisContainer) getLeftAxes();
    BAxisContainer bottom = (BAxisContainer) getBottomAxes();
    BAxisContainer right = (BAxisContainer) getRightAxes();
    BAxisContainer top = (BAxisContainer) getTopAxes();

    // Containers are reset before the charts recompute ranges, so stale ranges do not carry over.
    left.reset();
    bottom.reset();
    right.reset();
    top.reset();

    // for each slot of type BChart
    while(c.next(BChart.class))
    {
      // recompute the axes' ranges
      // based on the data in the chart
      BChart chart = (BChart) c.get();
      // Each chart recomputes the ranges of its axes from its own data and lays itself out again.
      chart.updateAxes();
      chart.relayout();
    }

    getCanvas().relayout();
    repaint();
  }

  public void animate()
  {
    // Runs the base animation first, then the deferred build if one is pending.
    super.animate();

    if (buildRequired)
    {
      // With the countdown at 1 from rebuild(), the first tick only decrements and the second tick
      // builds, so several rebuild calls in a burst lead to one build.
      if (rebuildCountDown == 0)
      {
        buildRequired = false;
        build();
        relayout();
      }
      else
        rebuildCountDown--;
    }
  }

  /**
   * Request that rebuild be invoked.
   */
  public void rebuild()
  {
    // Only flags the request; the work happens later in animate, so calling this repeatedly is
    // cheap.
    buildRequired = true;
    rebuildCountDown = 1;
  }

  /**
   * Build the chart to match the live settings
   * in the slots. Calling this method results
   * in removal of all axes and building them
   * up again from the charts in the slots.
   */
  public synchronized void build()
  {
    BAxisContainer leftAxesCont = (BAxisContainer) getLeftAxes();
    BAxisContainer rightAxesCont = (BAxisContainer) getRightAxes();
    BAxisContainer topAxesCont = (BAxisContainer) getTopAxes();
    BAxisContainer bottomAxesCont = (BAxisContainer) getBottomAxes();

    // Containers are emptied first so the assignment below starts from scratch and places every
    // axis again.
    leftAxesCont.removeAllAxes();
    rightAxesCont.removeAllAxes();
    topAxesCont.removeAllAxes();
    bottomAxesCont.removeAllAxes();

    BChart[] charts = getCharts();

    ArrayList leftAxes = new ArrayList(charts.length);
    ArrayList rightAxes = new ArrayList(charts.length);

    for(int i = 0; i < charts.length; i++)
    {
      // Must run before reading spec axes, since it sets up the axis assignments that getXAxis and
      // getYAxis return.
      charts[i].updateAxes();    // use defaults or existing assignments

      // Charts that do not use an axis dimension contribute no axes in that dimension.
      boolean usesX = charts[i].usesXAxis();
      boolean usesY = charts[i].usesYAxis();
      ChartModel mdl = charts[i].getModel();
      int numSpecs = mdl.getSpecCount();

      for (int j = 0; j < numSpecs; j++)
      {
        ChartSpec spec = mdl.getSpec(j);

        // Colors are assigned while specs are visited, so series have brushes before the canvas is
        // built.
        assignColors(spec);

        BAxis xAxis = usesX ? spec.getXAxis() : null;
        BAxis yAxis = usesY ? spec.getYAxis() : null;

        // Specs often share an axis; the check keeps a shared axis in only one container.
        if ((xAxis != null) && !alreadyAdded(xAxis))
        {
          // The first x axis goes to the bottom, the second to the top, and every further one to
          // the bottom, e.g. three distinct x axes give bottom 2, top 1.
          if (bottomAxesCont.getAxisCount() == 0)
            bottomAxesCont.addAxis(xAxis);
          else if (topAxesCont.getAxisCount() == 0)
            topAxesCont.addAxis(xAxis);
          else
            bottomAxesCont.addAxis(xAxis);
        }

        if ((yAxis != null) && !alreadyAdded(yAxis))
        {
          // The first y axis goes on the left and every later distinct y axis on the right.
          if (leftAxesCont.getAxisCount() == 0)
            leftAxesCont.addAxis(yAxis);
          else
            rightAxesCont.addAxis(yAxis);
        }

      }
    }

    // The canvas is rebuilt last, after all containers hold their final axes.
    getCanvas().build();
  }

  // Determine if an axis has already been added
  private final boolean alreadyAdded(BAxis axis)
  {
    boolean alreadyAdded = false;

    // Searches all four containers, so an axis counts as placed whichever side it landed on.
    if (((BAxisContainer)getLeftAxes()).contains(axis)
        || ((BAxisContainer)getBottomAxes()).contains(axis)
        || ((BAxisContainer)getRightAxes()).contains(axis)
        || ((BAxisContainer)getTopAxes()).contains(axis))
    {
      alreadyAdded = true;
    }

    return alreadyAdded;
  }

  /**
   * Find a registered axis equivalent but not necessarily
   * identical to the provided axis.
   */
  public BAxis findAxis(BAxis axis)
  {
    // Returns the match from the first chart in slot order whose model finds one, or null if none
    // does.
    for (SlotCursor c = getProperties(); c.next(BChart.class);)
    {
      BChart chart = (BChart) c.get();
      BAxis found = chart.getModel().findAxis(axis);

      if (found != null)
        return found;
    }

    return null;
  }

  /**
   * Size the components.
   */
  public synchronized void doLayout(BWidget[] kids)
  {

    double w = getWidth();
    double h = getHeight();

    double panHeight = 0;

    double gap = 0;

    if ((panControl != null) && zoomed)
    {
      // The pan pane's height is reserved only while zoomed; otherwise panHeight stays 0 and the
      // pane gets zero height.
      panPane.computePreferredSize();
      panHeight = panPane.getPreferredHeight();
    }

    BChartHeader header = getHeader();
    header.computePreferredSize();

    BAxisContainer left = (BAxisContainer) getLeftAxes();
    BAxisContainer right = (BAxisContainer) getRightAxes();
    BAxisContainer top = (BAxisContainer) getTopAxes();
    BAxisContainer bottom = (BAxisContainer) getBottomAxes();

    /*
     * Preferred sizes for the containers create
     * reserved areas for the content.
     */
    left.computePreferredSize();
    right.computePreferredSize();
    top.computePreferredSize();
    bottom.computePreferredSize();

    BChartLegend legend = getLegend();

    // Side bands are at least 5 wide, so an empty axis container still leaves a margin.
    double leftWidth = Math.max(5, left.getPreferredWidth());
    double rightWidth = Math.max(5, right.getPreferredWidth());

    // The legend gets the width between the side bands less 16 for the 8-pixel inset on each side,
    // matching its bounds below.
    double legHeight = legend.getPreferredHeight(w - (leftWidth + rightWidth) - 16);

    double bottomHeight = bottom.getPreferredHeight() + legHeight;
    // Adds an 8-pixel gap below the legend when it is shown; an empty bottom axis band also adds 8
    // so the canvas never touches the edge.
    if (legHeight > 0) bottomHeight += 8;

    if (bottom.getPreferredHeight() == 0)
      bottomHeight += 8;

    // Top band stacks pan pane, header and top axes; e.g. header 20 and top axes 0 with no pan
    // give 20.
    double topHeight = header.getPreferredHeight()
                       + top.getPreferredHeight()
                       + gap
                       + panHeight;

    left.setBounds(0, 0, leftWidth, h);
    // Range is the canvas's vertical span, e.g. h 300, topHeight 20 and bottomHeight 58 give a
    // range from 20 of length 222.
    left.setRange((topHeight), h - ((topHeight) + bottomHeight));
    left.doLayout(left.getChildWidgets());

    right.setBounds(w - rightWidth, 0, rightWidth, h);
    right.setRange((topHeight), h - ((topHeight) + bottomHeight));
    right.doLayout(right.getChildWidgets());

    top.setBounds(0, header.getPreferredHeight(), w, top.getPreferredHeight());
    // Horizontal range starts at the left band and spans the width between bands, e.g. w 400, left
    // 40 and right 5 give 355.
    top.setRange((leftWidth), w - (leftWidth + rightWidth));
    top.doLayout(top.getChildWidgets());

    // The bottom axes sit above the legend, since bottomHeight includes the legend and its gaps.
    bottom.setBounds(0, h - bottomHeight, w, bottom.getPreferredHeight());
    bottom.setRange((leftWidth), w - (leftWidth + rightWidth));
    bottom.doLayout(bottom.getChildWidgets());

    // The legend is inset by 8 from the left band and sits 8 above the bottom edge.
    legend.setBounds(8 + leftWidth, h - legHeight - 8, w - (leftWidth + rightWidth) - 16, legHeight);

    if (panControl != null)
    {
      // Placed at the top with the height computed above, which is 0 when not zoomed.
      panPane.setBounds(0, 0, w, panHeight);
      panPane.doLayout(panPane.getChildWidgets());
    }

    // The header sits just under the pan pane, in the same inset column as the legend.
    header.setBounds(8 + leftWidth, panHeight,
                     w - (leftWidth + rightWidth) - 16, header.getPreferredHeight());

    // Canvas fills the space the bands leave, e.g. w 400, h 300, left 40, right 5, top 20, bottom
    // 58 give bounds (40, 20, 355, 222).
    getCanvas().setBounds(leftWidth, (topHeight), w - (rightWidth + leftWidth), h - ((topHeight) + bottomHeight));

    BChart chart = null;
    for (Cursor c = getProperties(); c.next(BChart.class);)
    {
      chart = (BChart)c.get();
      // Every chart gets exactly the canvas bounds, so chart drawing and canvas hit testing share
      // one coordinate area.
      chart.setBounds(leftWidth, (topHeight), w - (rightWidth + leftWidth), h - ((topHeight) + bottomHeight));
    }

  }

  /**
   * Paint the chart.
   */
  public synchronized void paint(Graphics g)
  {
    double w = getWidth();
    double h = getHeight();

    // The whole pane is filled first so the gaps between bands show the background.
    g.setBrush(getBackground());
    g.fillRect(0, 0, w, h);

    BChartCanvas canvas = getCanvas();

    // When the bands leave no room for the canvas, a centred message is drawn; the children are
    // still painted after it.
    if ((canvas.getWidth() <= 0) || (canvas.getHeight() <= 0))
    {
      g.setBrush(BColor.black);
      g.setFont(font);
      String str = Lexicon.make("chart").getText("insufficientArea");
      double x = (getWidth() - font.width(str)) / 2;
      double y = (getHeight() - font.getHeight()) / 2;
      g.drawString(str, x, y);
    }

    // Paint order sets stacking: pan pane, header, axes, canvas, legend, and finally the border on
    // top.
    if (panControl != null)
      paintChild(g, panPane);

    paintChild(g, getHeader());

    paintChild(g, getLeftAxes());
    paintChild(g, getBottomAxes());
    paintChild(g, getRightAxes());
    paintChild(g, getTopAxes());

    paintChild(g, getCanvas());

    paintChild(g, getLegend());

    BBorder b = getBorder();

    // The border is inset by one pixel on each side of the pane.
    b.paint(g, 1, 1, getWidth() - 2, getHeight() - 2);
  }

////////////////////////////////////////////////////////////////
// Helper methods
////////////////////////////////////////////////////////////////

  // Assign colors for any series with a null brush.
  private final void assignColors(ChartSpec spec)
  {
    // Looks at every series of every chart, not only this spec, so colors differ across the whole
    // pane.
    Series[] allSeries = getAllSeries();

    for(int i = 0; i < allSeries.length; i++)
    {
      Series series = allSeries[i];
      BBrush brush = series.getBrush();

      // A series that already has a non-null brush keeps it and is skipped. Every uncoloured series
      // gets a default.
      if (!((brush == null) || brush.isNull()))
        continue;

      boolean used = false;
      BColor desired = null;
      // Takes the first default color that no series' solid brush already uses; e.g. if one series
      // holds the first color, an uncoloured series gets the second.
      outer: for (int v=0; v<DEFAULT_COLORS.length; v++)
      {
        desired = DEFAULT_COLORS[v];
        used = false;

        for (int k=0; k<allSeries.length; k++)
        {
          BBrush compareBrush = allSeries[k].getBrush();
          // Series with no brush are skipped; only solid brushes count as claiming a color.
          if (compareBrush == null)
            continue;
          BBrush.Paint paint = compareBrush.getPaint();

          if (paint instanceof BBrush.Solid)
          {
            BBrush.Solid solid = (BBrush.Solid)paint;
            BColor color = solid.getColor();
            if (color.equals(desired))
            {
              used = true;
              break;
            }
          }
        }

        if (!used)
          break outer;
      }

      // When every default color is taken, the loop ends with used still true and the series falls
      // back to black.
      if (used)
        desired = BColor.black;

      // Setting the brush here makes this color count as used for uncoloured series checked later
      // in the same pass.
      series.setBrush(desired.toBrush());
    }
  }

  public BITable export()
  {
    // Exports only the first chart's model; with no charts there is no table and null is returned.
    BChart[] charts = getCharts();

    if (charts.length == 0)
      return null;

    return charts[0].getModel().export();
  }

////////////////////////////////////////////////////////////////
// Controller methods
////////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent event) { controller.mousePressed(event); }
  /**
   * Each mouse handler hands the event straight to the controller, which setController guarantees
   * is non-null.
   */
  public void mouseReleased(BMouseEvent event) { controller.mouseReleased(event); }
  public void mouseEntered(BMouseEvent event) { controller.mouseEntered(event); }
  public void mouseExited(BMouseEvent event) { controller.mouseExited(event); }
  public void mouseMoved(BMouseEvent event) { controller.mouseMoved(event); }
  public void mouseDragged(BMouseEvent event) { controller.mouseDragged(event); }
  public void mouseWheel(BMouseEvent event) { controller.mouseWheel(event); }
  public void mousePulsed(BMouseEvent event) { controller.mousePulsed(event); }
  public void mouseHover(BMouseEvent event) { controller.mouseHover(event); }

////////////////////////////////////////////////////////////////
// Inner classes
////////////////////////////////////////////////////////////////

  private class ZoomSpec
  {
    /**
     * True when no axis was recorded, in which case zoomIn skips pushing this spec.
     */
    public boolean isEmpty()
    {
      boolean empty = false;

      if (list.size() == 0)
        empty = true;

      return empty;
    }

    /**
     * Saves one axis with the bounds it had before the zoom, for restoring in zoomOut or noZoom.
     */
    public void add(BAxis axis, Object min, Object max)
    {
      list.add(new Restore(axis, min, max));
    }

    private final void initList() { list = new ArrayList(); }

    /**
     * The dimension is kept so isZoomed can tell x zooms from y zooms on the shared stack.
     */
    public ZoomSpec(BAxisDimension dim)
    {
      initList();

      this.dim = dim;
    }

    BAxisDimension dim;
    ArrayList list;
  }

  /**
   * Undo record pairing an axis with its pre-zoom minimum and maximum, applied back by setAxisMin
   * and setAxisMax.
   */
  private class Restore
  {
    public Restore(BAxis axis, Object min, Object max)
    {
      this.axis = axis;
      this.min = min;
      this.max = max;
    }

    BAxis axis;
    Object min;
    Object max;
  }

  public void added(Property property, Context context)
  {
    // Before start, started() will build anyway, so additions are ignored until the pane is
    // running.
    if (!isRunning()) return;

    // Only a newly added chart changes the axes, so only that kind of property triggers a build
    // and layout.
    if (property.getType().is(BChart.TYPE))
    {
      build();
      doLayout(null);
    }
  }

  public void prepare()
  {
    // Bound models sync their bindings here; other model kinds are left untouched.
    BChart[] charts = getCharts();

    for (int i=0; i<charts.length; i++)
    {
      BChart chart = charts[i];
      ChartModel model = chart.getModel();
      if (model instanceof BoundChartModel)
      {
        ((BoundChartModel)model).doSyncBindings();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("chart");
  /**
   * Static fields initialise in source order, so lex must stay above this line; the font is used
   * for the insufficient-area message in paint.
   */
  private static BFont font = BFont.make(lex.getText("chart.pane.font"));
  /**
   * Palette used in order by assignColors for series with no brush; black serves once all of these
   * are taken.
   */
  public static final BColor[] DEFAULT_COLORS = new BColor[]
    {
      BColor.make(0x3B3EC5),
      BColor.make(0xB43030),
      BColor.make(0x2AA22A),
      BColor.make(0x9078B4),
      BColor.make(0xD3962D),
      BColor.make(0x4BACC6),
      BColor.make(0x9DBB61),
      BColor.make(0x456287),
      BColor.make(0x800000),
      BColor.make(0x388194),
      BColor.make(0x604C78),
      BColor.make(0x000080) // dark blue
    };

}
