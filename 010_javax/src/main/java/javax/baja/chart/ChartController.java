package javax.baja.chart;

import com.tridium.ui.UiEnv;
import com.tridium.workbench.file.BExportDialog;

import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbView;

/**
 * ChartController is a mouse and keyboard controller for charts
 * which provides zooming, panning, and trace features.
 *
 */
public class ChartController
{   
  /**
   * The pane must be set before any event arrives, because every handler dereferences it without a
   * null check.
   */
  void setPane(BChartPane pane)
  {
    this.pane = pane;
  }
  
  public BChartPane getPane() { return pane; }

  public BChartCanvas getCanvas() { return pane.getCanvas(); }

  /**
   * Records the drag origin that mouseDragged and mouseReleased measure from. The origin is only
   * updated while zooming is enabled. Without a mouse, the pan dialog is requested and the origin
   * is still recorded.
   */
  public void mousePressed(BMouseEvent evt)
  {
    // only handle events dispatched to canvas
    if (evt.getWidget() != getCanvas()) return;
    
    // only if zooming is enabled
    if (!pane.getZoomEnabled()) return;

    // if no mouse, pop up the pan dialog
    if (!UiEnv.get().hasMouse()) pane.fireShowPanRequested(null);
    
    // record starting point for zoom
    zoomX = evt.getX();
    zoomY = evt.getY();
  }

  /**
   * A popup trigger opens the context menu and skips zooming. Otherwise a pending zoom is applied
   * and the selection box is always cleared.
   */
  public void mouseReleased(BMouseEvent evt)
  {
    // only respond if event was dispatched to the canvas
    if (evt.getWidget() != getCanvas()) return;

    //if we have a popup trigger pull up the context menu
    if (evt.isPopupTrigger())
    {
      // The data export is always offered. The view export is offered only when the enclosing view
      // has exporters.
      BMenu menu = new BMenu();
      menu.add(null, new ExportDataCommand(pane));
      ExportViewCommand evc = new ExportViewCommand(pane);
      
      if (evc.isEnabled()) menu.add(null, evc);
               
      menu.open(getCanvas(), evt.getX(), evt.getY());
      return;
    }
    
    // check if zooming is enabled
    if (zoomMode != ZOOM_NONE && pane.getZoomEnabled())
    {
      // limit release coordinates within drawing area
      double x2 = Math.min(Math.max(evt.getX(), 0), getCanvas().getWidth());
      double y2 = Math.min(Math.max(evt.getY(), 0), getCanvas().getHeight());

      if (zoomMode == ZOOM_HORIZONTAL)
      {
        // Drags of 3 pixels or less are ignored, so a plain click never zooms.
        if (Math.abs(zoomX-x2) > ZOOM_TOLERANCE)
        {
          if (zoomX < x2)
            getPane().zoomIn(BAxisDimension.x, zoomX, x2);
          else
            getPane().zoomIn(BAxisDimension.x, x2, zoomX);
        }
      }
      else if (zoomMode == ZOOM_VERTICAL)
      {
        if (Math.abs(zoomY-y2) > ZOOM_TOLERANCE)
        {
          // The y range is passed with the larger pixel y first, the opposite order to the x
          // branch. Keep the two orders distinct.
          if (zoomY < y2)
            getPane().zoomIn(BAxisDimension.y, y2, zoomY);
          else
            getPane().zoomIn(BAxisDimension.y, zoomY, y2);
        }
      }
    }

    // reset zoom mode and clear canvas
    zoomMode = ZOOM_NONE;
    getCanvas().clearSelection();
    getCanvas().repaint();
    getPane().repaint();
  }

  /**
   * Treated as a move, so entering clears any stale trace point and hover.
   */
  public void mouseEntered(BMouseEvent evt)
  {
    mouseMoved(evt);
  }

  public void mouseExited(BMouseEvent evt)
  {
    mx = -1;
    my = -1;
    if (traceOn) pane.repaint();
  }

  /**
   * Movement cancels the trace point. mx and my only become real coordinates once the mouse rests
   * and mouseHover fires.
   */
  public void mouseMoved(BMouseEvent evt)
  {
    mx = -1;
    my = -1;
    if (traceOn) pane.repaint();
    getCanvas().resetHover();
  }

  public void mouseHover(BMouseEvent evt)
  {
    mx = evt.getX();
    my = evt.getY();
    if (traceOn) pane.repaint();
  }

  public void mouseDragged(BMouseEvent evt)
  {
    // only respond if event was dispatched to the canvas
    if (evt.getWidget() != getCanvas()) return;

    // check if the left button is held down
    if (!evt.isButton1Down()) return;

    // check if zooming is enabled
    if (!pane.getZoomEnabled()) return;

    // current location
    double x2 = evt.getX();
    double y2 = evt.getY();

    // setup zooming
    if (zoomMode == ZOOM_NONE)
      zoomMode = getZoomMode(zoomX, zoomY, x2, y2);

    // draw pick box to canvas
    if (zoomMode == ZOOM_HORIZONTAL)
      getCanvas().selectHorizontal(zoomX, x2);
    else if (zoomMode == ZOOM_VERTICAL)
      getCanvas().selectVertical(zoomY, y2);
  }

  public void mouseWheel(BMouseEvent evt)
  {
  }

  public void mousePulsed(BMouseEvent evt)
  {
  }

  /**
   * 37 to 40 are the left, up, right and down arrow key codes. Any other key does nothing.
   */
  public void keyPressed(BKeyEvent evt)
  {
    // arrow keys pan the chart
    switch (evt.getKeyCode())
    {
      case 38: pane.panUp();    break;
      case 40: pane.panDown();  break;
      case 37: pane.panLeft();  break;
      case 39: pane.panRight(); break;
    }
  }
  
  public void keyReleased(BKeyEvent evt) {}

  public void keyTyped(BKeyEvent evt) {}

  /**
   * Picks the dominant axis of a drag. dx = 10 and dy = 2 gives horizontal. dx = 2 and dy = 1
   * gives none, since both are within tolerance. Equal dx and dy also gives none.
   */
  private final int getZoomMode(double x1, double y1, double x2, double y2)
  {
    double dx = Math.abs(x2-x1);
    double dy = Math.abs(y2-y1);
    if (dx > dy && dx > ZOOM_TOLERANCE)
      return ZOOM_HORIZONTAL;
    if (dy > dx && dy > ZOOM_TOLERANCE)
      return ZOOM_VERTICAL;
    return ZOOM_NONE;
  }

  public boolean isTraceOn() { return traceOn; }
  public void setTraceOn(boolean on) { this.traceOn = on; }
  
  /**
   * Returns -1 when there is no trace point, that is, when the mouse is outside the chart or still
   * moving.
   */
  public double getTraceX() { return mx; }
  public double getTraceY() { return my; }
    
  class ExportViewCommand
    extends Command
  {

    /**
     * Any exception while looking up exporters is swallowed. In that case the command keeps the
     * enabled state of the base class.
     */
    public synchronized boolean isEnabled()
    {
      boolean bEnabled = super.isEnabled();
      if (!bEnabled) return bEnabled;
      
      try
      {
        BWbView view = getParentView(chartController.pane);
        if (view != null)
        {
          bEnabled = BExportDialog.hasExporters(view.getWbShell(), true);
        }
      }
      catch (Exception e) { }
      
      return bEnabled;
    }
    
    public CommandArtifact doInvoke() throws Exception
    {
      if (chartController.pane.export() == null)
      {
        // popup a message dialog to inform the user
        BDialog.error(getOwner(), Lexicon.make("chart").getText("chart.nothingToExport"));
        return null;
      }
      // export through the shell of the view containing the pane
      BWbView view = getParentView(chartController.pane);
      if (view != null) return BExportDialog.invoke(view.getWbShell(), true);
      else return null;
    }
    
    /**
     * Walks up the widget parents to the nearest BWbView. Returns null if there is none.
     */
    private final BWbView getParentView(BWidget w)
    {
      if (w == null)
      {
        return null;
      }
      if (w instanceof BWbView)
      {
        return (BWbView)w;
      }
      return getParentView(w.getParentWidget());
    }
    
    ExportViewCommand(BChartPane pane)
    {
      super(pane, module, "commands.export.view");
      this.accelerator = null;
    }

    final ChartController chartController = ChartController.this;

  }


  class ExportDataCommand
    extends Command
  {
    public CommandArtifact doInvoke() throws Exception
    {
      // if no data, then show an info dialog instead of showing an export dialog
      if (chartController.pane.export() == null)
      {
        // popup a message dialog to inform the user
        BDialog.error(getOwner(), Lexicon.make("chart").getText("chart.nothingToExport"));
        return null;
      }
      // export the chart data with the pane as owner
      return BExportDialog.invoke(chartController.pane, chartController.pane.export(), true);
    }

    ExportDataCommand(BChartPane pane)
    {
      super(pane, module, "commands.export.data");
      this.accelerator = null;
    }

    final ChartController chartController = ChartController.this;

  }

  private static final int ZOOM_NONE = 0;
  private static final int ZOOM_HORIZONTAL = 1;
  private static final int ZOOM_VERTICAL = 2;

  private static final double ZOOM_TOLERANCE = 3;

  /**
   * The module is resolved once, when the class loads.
   */
  private static final BModule module =
    Sys.getModuleForClass(ChartController.class);

  private boolean traceOn;
  private double mx, my;

  private BChartPane pane;
  private int zoomMode;
  private double zoomX;
  private double zoomY;

  /**
   * Tracing starts on, with no trace point and no zoom in progress.
   */
  private final void init() { this.traceOn=true; this.mx=-1; this.my=-1; this.zoomMode=ZOOM_NONE; }
  public ChartController() { super(); this.init(); }
}
