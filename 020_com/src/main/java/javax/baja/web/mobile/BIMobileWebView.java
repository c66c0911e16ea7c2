package javax.baja.web.mobile;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIMobileWebView marks a view drawn for the mobile web profile: the
 * themes and field editors of the mobile part are asked for the
 * resources (style sheets, scripts) of such a view.
 */
public interface BIMobileWebView
  extends BInterface
{
  /**
   * Type used to find views meant for the mobile profile.
   */
  public static final Type TYPE = Sys.loadType(BIMobileWebView.class);
}
