package javax.baja.ui;

import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;

/**
 * A label which hyperlinks its shell to its ord when clicked (the
 * hand cursor shows over it while it has an ord).
 */
public class BHyperlinkLabel
  extends BLabel
{
  public static final Property ord = newProperty(0, BOrd.NULL, null);
  public BOrd getOrd() { return (BOrd)get(ord); }
  /**
   * Null becomes BOrd.NULL, which the mouse handlers treat as no link.
   */
  public void setOrd(BOrd v) { set(ord, v == null ? BOrd.NULL : v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHyperlinkLabel.class);

  public BHyperlinkLabel() {}

  public BHyperlinkLabel(String text, BOrd ord)
  {
    super(text);
    setOrd(ord);
  }

  public void mouseEntered(BMouseEvent event)
  {
    if (!getOrd().isNull()) setMouseCursor(MouseCursor.hand);
  }

  public void mouseExited(BMouseEvent event)
  {
    // Reset on exit even when no hand cursor was set.
    setMouseCursor(MouseCursor.normal);
  }

  public void mouseReleased(BMouseEvent event)
  {
    BOrd o = getOrd();
    BWidgetShell shell = getShell();
    // Releasing outside the label, e.g. after dragging off it, does not follow the link; nor does
    // a shell that is not a BIHyperlinkShell.
    if (o.isNull() || !contains(event.getX(), event.getY())) return;
    if (shell instanceof BIHyperlinkShell)
      ((BIHyperlinkShell)shell).hyperlink(new HyperlinkInfo(o, event));
  }
}
