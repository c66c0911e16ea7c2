package com.tridium.workbench.colorchooser;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;

/**
 * BBrushSwatch shows a brush as a filled, outlined box.  Its mouse
 * events go to its Controller.
 */
public class BBrushSwatch
  extends BWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBrushSwatch.class);

  public BBrushSwatch(BBrush brush)
  {
    this.brush = brush;
    // Each swatch starts with a controller of its own that ignores every event.
    setController(new Controller());
  }

  public BBrushSwatch()
  {
    // The default brush is white.
    this(BColor.white.toBrush());
  }

  public BBrush getBrush() { return brush; }

  public void setBrush(BBrush brush)
  {
    this.brush = brush;
    // Repaints so the new brush shows at once.
    repaint();
  }

  public Controller getController() { return controller; }

  public void setController(Controller controller)
  {
    // The controller points back at the swatch; given to two swatches, it points at the last. A
    // null controller throws here, so a swatch always has one.
    controller.swatch = this;
    this.controller = controller;
  }

  public void computePreferredSize()
  {
    // A fixed 16 by 16 box, whatever the brush.
    setPreferredSize(16, 16);
  }

  public void paint(Graphics g)
  {
    g.setBrush(brush);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setBrush(BColor.black);
    // The outline ends one pixel in so it stays inside the bounds: a 16-pixel box is stroked from
    // 0 to 15.
    g.strokeRect(0, 0, getWidth()-1, getHeight()-1);
  }

  public void mousePressed(BMouseEvent e) { controller.mousePressed(e); }
  public void mouseReleased(BMouseEvent e) { controller.mouseReleased(e); }
  public void mouseEntered(BMouseEvent e) { controller.mouseEntered(e); }
  public void mouseExited(BMouseEvent e) { controller.mouseExited(e); }

  /**
   * Controller handles the mouse events of its swatch; by default
   * none does anything.
   */
  public static class Controller
  {
    public BBrushSwatch getSwatch() { return swatch; }

    public void mousePressed(BMouseEvent e) {}
    public void mouseReleased(BMouseEvent e) {}
    public void mouseEntered(BMouseEvent e) {}
    public void mouseExited(BMouseEvent e) {}

    protected BBrushSwatch swatch;
  }

  private BBrush brush;
  private Controller controller;
}
