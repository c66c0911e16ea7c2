package javax.baja.web.mobile;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIMobilePxView is a mobile view that draws a Px page.
 */
public interface BIMobilePxView
  extends BIMobileWebView
{
  /**
   * Marks mobile views that draw a Px page.
   */
  public static final Type TYPE = Sys.loadType(BIMobilePxView.class);
}
