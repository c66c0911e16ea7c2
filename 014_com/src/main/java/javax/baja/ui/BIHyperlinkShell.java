package javax.baja.ui;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A widget shell which can be hyperlinked to an ord.
 */
public interface BIHyperlinkShell
  extends BInterface
{
  /**
   * BHyperlinkLabel calls this with its ord and the releasing mouse event.
   */
  public void hyperlink(HyperlinkInfo info);

  public static final Type TYPE = Sys.loadType(BIHyperlinkShell.class);
}
