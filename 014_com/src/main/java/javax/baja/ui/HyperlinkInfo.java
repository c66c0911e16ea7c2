package javax.baja.ui;

import javax.baja.naming.BOrd;
import javax.baja.ui.event.BInputEvent;

/**
 * A request to hyperlink a shell to an ord, with the input event
 * (if any) which asked for it and where the link opens.
 */
public class HyperlinkInfo
{
  public HyperlinkInfo(BOrd ord, BInputEvent event)
  {
    this.ord = ord;
    this.event = event;
    // Ctrl held while following a link opens it in a new tab
    this.mode = (event != null && event.isControlDown()) ? BHyperlinkMode.newTab : BHyperlinkMode.replace;
  }

  /**
   * A null mode falls back to replace, and no input event is kept.
   */
  public HyperlinkInfo(BOrd ord, BHyperlinkMode mode)
  {
    this.ord = ord;
    this.event = null;
    this.mode = (mode == null) ? BHyperlinkMode.replace : mode;
  }

  /**
   * With no event, the link opens in replace mode.
   */
  public HyperlinkInfo(BOrd ord)
  {
    this(ord, (BInputEvent)null);
  }

  public BOrd getOrd() { return ord; }

  public BInputEvent getInputEvent() { return event; }

  /**
   * Where the link opens.
   */
  public BHyperlinkMode getMode() { return mode; }

  public String toString() { return "HyperlinkInfo[" + ord + "]"; }

  public final BOrd ord;
  public final BInputEvent event;
  private final BHyperlinkMode mode;
}
