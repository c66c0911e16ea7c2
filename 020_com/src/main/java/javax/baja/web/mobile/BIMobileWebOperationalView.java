package javax.baja.web.mobile;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIMobileWebOperationalView is a mobile view that may be used only
 * while what it shows is operational.
 */
public interface BIMobileWebOperationalView
  extends BIMobileWebView
{
  /**
   * The view may be used only while this is true for the context.
   */
  public boolean isOperational(Context cx);

  public static final Type TYPE = Sys.loadType(BIMobileWebOperationalView.class);
}
