/*
 * Shows a horizontal toolbar of pan and zoom commands for one chart pane. The chart-taking
 * constructor builds eight commands bound to that chart and places them on a toolbar, which is the
 * control's only child. Each command calls straight into the chart: pan in one direction, zoom
 * out, cancel the zoom, or zoom in along one axis by zoomFactor. updateActionStates enables the
 * pan and zoom-out commands from each axis's zoom state. The no-arg constructor leaves the chart
 * and toolbar null, and the sizing, layout and state methods return early in that case.
 */
package com.tridium.chart;

import javax.baja.chart.BAxisDimension;
import javax.baja.chart.BChartPane;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/**
 * A docked panning control.  This control has a set of buttons on a
 * toolbar running horizontally.
 */
public class BDockedPanControl extends BAbstractPanControl
{

////////////////////////////////////////////////////////////////
// Pack
////////////////////////////////////////////////////////////////

  public static final Property zoomFactor = newProperty(0, 0.15, null);

  /**
   * zoomFactor is the fraction of the canvas trimmed from each side by the horizontal and vertical
   * zoom commands. Its default is 0.15.
   */
  public double getZoomFactor() { return getDouble(zoomFactor); }
  public void setZoomFactor(double v)  { setDouble(zoomFactor, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDockedPanControl.class);

////////////////////////////////////////////////////////////////
// Widget overrides
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    if (bar == null) return;
    bar.computePreferredSize();
    // The width follows the parent widget's current width, so a parent must already be attached.
    // The height comes from the toolbar.
    setPreferredSize(getParentWidget().getWidth(), bar.getPreferredHeight());
  }

  public void doLayout(BWidget[] kids)
  {
    if (chart == null) return;
    // The toolbar fills the whole preferred area of the control.
    bar.setBounds(0, 0, getPreferredWidth(), getPreferredHeight());
  }

////////////////////////////////////////////////////////////////
// Component overrides
////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    // No background is drawn; only the toolbar and its buttons are painted.
    paintChildren(g);
  }

  public void updateActionStates()
  {
    if (chart == null) return;
    // Zoom out is enabled when either axis is zoomed, and each pan pair follows only its own axis.
    // Cancel zoom and the two zoom-in commands are not changed here.
    zoomOut.setEnabled(chart.isZoomed(BAxisDimension.x) || chart.isZoomed(BAxisDimension.y));
    panUp.setEnabled(chart.isZoomed(BAxisDimension.y));
    panDown.setEnabled(chart.isZoomed(BAxisDimension.y));
    panLeft.setEnabled(chart.isZoomed(BAxisDimension.x));
    panRight.setEnabled(chart.isZoomed(BAxisDimension.x));
  }

////////////////////////////////////////////////////////////////
// Pan command
////////////////////////////////////////////////////////////////

  class PanDirectionCommand extends Command
  {
    /**
     * One class serves all four directions. dir, one of UP, RIGHT, DOWN or LEFT, picks the icon,
     * the description and the chart call.
     */
    PanDirectionCommand(BWidget w, BChartPane chart, int dir)
    {
      super(w, null);
      this.icon = getImage(dir);
      this.description = getDesc(dir);
      this.dir = dir;
      this.chart = chart;
    }

    public CommandArtifact doInvoke()
    {
      // For any other dir value nothing happens and the command still returns null.
      switch (dir)
      {
        case UP:
          chart.panUp();
          break;
        case DOWN:
          chart.panDown();
          break;
        case LEFT:
          chart.panLeft();
          break;
        case RIGHT:
          chart.panRight();
          break;
      }
      return null;
    }

    private final BImage getImage(int dir)
    {
      switch(dir)
      {
        case UP:
          return BImage.make("module://icons/x16/arrowUp.png");
        case DOWN:
          return BImage.make("module://icons/x16/arrowDown.png");
        case LEFT:
          return BImage.make("module://icons/x16/arrowLeft.png");
        case RIGHT:
          return BImage.make("module://icons/x16/arrowRight.png");
        default:
          // An unknown direction gets no icon.
          return null;
      }
    }

    private final String getDesc(int dir)
    {
      switch(dir)
      {
        case UP:
          return "Pan up.";
        case DOWN:
          return "Pan down.";
        case LEFT:
          return "Pan left.";
        case RIGHT:
          return "Pan right.";
        default:
          // An unknown direction gets no description.
          return null;
      }
    }

    int dir;
    BChartPane chart;
  }

////////////////////////////////////////////////////////////////
// Cancel zoom command
////////////////////////////////////////////////////////////////

  class CancelZoomCommand extends Command
  {
    CancelZoomCommand(BWidget w, BChartPane chart)
    {
      // Resets the chart to its unzoomed view through noZoom.
      super(w, null, BImage.make("module://icons/x16/noZoom.png"), null, "Cancel zoom");
      this.chart = chart;
    }
    public CommandArtifact doInvoke()
    {
      chart.noZoom();
      return null;
    }
    BChartPane chart;
  }

////////////////////////////////////////////////////////////////
// Zoom out command
////////////////////////////////////////////////////////////////

  class ZoomOutCommand extends Command
  {
    ZoomOutCommand(BWidget w, BChartPane chart)
    {
      super(w, null, BImage.make("module://icons/x16/undo.png"), null, "Zoom out");
      this.chart = chart;
    }
    public CommandArtifact doInvoke()
    {
      chart.zoomOut();
      return null;
    }
    BChartPane chart;
  }

////////////////////////////////////////////////////////////////
// Zoom horizontal command
////////////////////////////////////////////////////////////////

  class ZoomHorizontalCommand extends Command
  {
    ZoomHorizontalCommand(BWidget w, BChartPane chart)
    {
      super(w, null, BImage.make("module://icons/x16/zoomHorizontal.png"), null, "Zoom horizontal.");
      this.chart = chart;
    }
    public CommandArtifact doInvoke()
    {
      // getZoomFactor is read from the enclosing control on each invoke, so a changed property
      // applies at the next click. For example, a 400 wide canvas with factor 0.15 gives deltaW
      // 60, and the chart zooms to the span from 60 to 340.
      double w = chart.getCanvas().getWidth();
      double deltaW = w * getZoomFactor();
      chart.zoomIn(BAxisDimension.x, deltaW, w - deltaW);
      return null;
    }
    BChartPane chart;
  }

////////////////////////////////////////////////////////////////
// Zoom vertical command
////////////////////////////////////////////////////////////////

  class ZoomVerticalCommand extends Command
  {
    ZoomVerticalCommand(BWidget w, BChartPane chart)
    {
      super(w, null, BImage.make("module://icons/x16/zoomVertical.png"), null, "Zoom vertical.");
      this.chart = chart;
    }
    public CommandArtifact doInvoke()
    {
      double h = chart.getCanvas().getHeight();
      double deltaH = h * getZoomFactor();

      // The two edges are passed larger pixel value first, the reverse of the horizontal command.
      // For example, a 200 high canvas with factor 0.15 gives deltaH 30 and passes 170, then 30.
      chart.zoomIn(BAxisDimension.y, h - deltaH, deltaH);

      return null;
    }
    BChartPane chart;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BDockedPanControl() { initFields(); }

  public BDockedPanControl(BChartPane chart)
  {
    initFields();
    this.chart = chart;
    bar = new BToolBar();
    
    // Each command is owned by this control and bound to the same chart passed in.
    zoomOut = new ZoomOutCommand(this, chart);
    cancelZoom = new CancelZoomCommand(this, chart);
    panUp = new PanDirectionCommand(this, chart, UP);
    panRight = new PanDirectionCommand(this, chart, RIGHT);
    panDown = new PanDirectionCommand(this, chart, DOWN);
    panLeft = new PanDirectionCommand(this, chart, LEFT);
    zoomHorizontal = new ZoomHorizontalCommand(this, chart);
    zoomVertical = new ZoomVerticalCommand(this, chart);
    
    // The order of the adds is the left-to-right order on the toolbar, and the two separators
    // split it into zoom-out, pan and zoom-in groups.
    bar.add("zoomOut", zoomOut);
    bar.add("cancelZoom", cancelZoom);
    bar.add("sep1", new BSeparator());
    bar.add("panUp", panUp);
    bar.add("panDown", panDown);
    bar.add("panRight", panRight);
    bar.add("panLeft", panLeft);
    bar.add("sep2", new BSeparator());
    bar.add("zoomHorizontal", zoomHorizontal);
    bar.add("zoomVertical", zoomVertical);

    add("dockedPanControl", bar);

  }

////////////////////////////////////////////////////////////////
// Private methods
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    bar = null;
    chart = null;
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  private BChartPane chart;
  private BToolBar bar;
  private ZoomOutCommand zoomOut;
  private CancelZoomCommand cancelZoom;
  private PanDirectionCommand panUp;
  private PanDirectionCommand panLeft;
  private PanDirectionCommand panDown;
  private PanDirectionCommand panRight;
  private ZoomHorizontalCommand zoomHorizontal;
  private ZoomVerticalCommand zoomVertical;

  /**
   * Direction codes that PanDirectionCommand switches on.
   */
  static final int UP = 1;
  static final int RIGHT = 2;
  static final int DOWN = 3;
  static final int LEFT = 4;

////////////////////////////////////////////////////////////////
// generated
////////////////////////////////////////////////////////////////

   static Class classForName(String className, boolean isArray)
   {
      try
      {
         // A false isArray swaps in the component type, so only an array class name yields a
         // non-null result.
         Class cls = Class.forName(className);
         if(!isArray) cls = cls.getComponentType();
         return cls;
      }
      catch(ClassNotFoundException e)
      {
         String msg = e.getMessage();
         // The checked exception is rethrown as an error that carries only its message.
         NoClassDefFoundError err = new NoClassDefFoundError(msg);
         throw err;
      }
   }

   static Class typeClass;

}
