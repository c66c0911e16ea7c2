package javax.baja.ui.util;

import javax.baja.gx.BSize;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;

/**
 * A widget whose size, painting and input are supplied by a
 * Support object, for small custom widgets that need no type of
 * their own.
 */
public class BAuxWidget
  extends BWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuxWidget.class);

  public BAuxWidget() {}

  public BAuxWidget(Support support)
  {
    setSupport(support);
  }

  public Support getSupport() { return support; }

  public void setSupport(Support support)
  {
    this.support = support;
    // The back link lets getWidget return this widget; the support replaced here keeps its link.
    if (support != null) support.widget = this;
    // The new support may want a different size and painting.
    relayout();
    repaint();
  }

  public void computePreferredSize()
  {
    BSize s = (support == null) ? null : support.getPreferredSize();
    // A null size from the support means the widget's default size.
    if (s == null) super.computePreferredSize();
    else setPreferredSize(s.width(), s.height());
  }

  public void paint(Graphics g)
  {
    // Without a support the widget paints nothing.
    if (support != null) support.paint(g, getWidth(), getHeight());
  }

  /**
   * Without a support every input event is ignored.
   */
  public void mousePressed(BMouseEvent e)  { if (support != null) support.mousePressed(e); }
  public void mouseReleased(BMouseEvent e) { if (support != null) support.mouseReleased(e); }
  public void mouseMoved(BMouseEvent e)    { if (support != null) support.mouseMoved(e); }
  public void mouseDragged(BMouseEvent e)  { if (support != null) support.mouseDragged(e); }
  public void mouseEntered(BMouseEvent e)  { if (support != null) support.mouseEntered(e); }
  public void mouseExited(BMouseEvent e)   { if (support != null) support.mouseExited(e); }
  public void keyPressed(BKeyEvent e)      { if (support != null) support.keyPressed(e); }

  /**
   * What a BAuxWidget shows and does.
   */
  public static abstract class Support
  {
    /** The widget this supports, once installed. */
    public BAuxWidget getWidget() { return widget; }

    /** The preferred size; null for the default. */
    public BSize getPreferredSize() { return null; }

    /** Paint the widget, w by h. */
    public abstract void paint(Graphics g, double w, double h);

    public void mousePressed(BMouseEvent e) {}
    public void mouseReleased(BMouseEvent e) {}
    public void mouseMoved(BMouseEvent e) {}
    public void mouseDragged(BMouseEvent e) {}
    public void mouseEntered(BMouseEvent e) {}
    public void mouseExited(BMouseEvent e) {}
    public void keyPressed(BKeyEvent e) {}

    /**
     * Only BAuxWidget sets this, when the support is installed.
     */
    BAuxWidget widget;
  }

  private Support support;
}
