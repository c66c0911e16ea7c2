/*
 * Provides one shared mobile theme styled by a single Blue.css stylesheet from the mobile module,
 * reached through INSTANCE because the constructor is private.
 */
package com.tridium.mobile.theme;

import javax.baja.mobile.theme.BMobileTheme;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.mobile.BIMobileWebView;
import javax.baja.web.mobile.BMobileWebProfile;

/**
 * Default Themes that come with the Mobile Package
 *
 */
public final class BDefaultBlueMobileTheme
    extends BMobileTheme
{
    public Type getType() { return TYPE; }

    @Override
    public BOrd[] getCssResources(BMobileWebProfile profile, BIMobileWebView view, Context cx)
    {
        // The profile, view and context are ignored; every call returns the same static array.
        return ords;
    }

    public static final BDefaultBlueMobileTheme INSTANCE = new BDefaultBlueMobileTheme();
    private BDefaultBlueMobileTheme()
    {
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BDefaultBlueMobileTheme.class);

  /**
   * This is a module ord, so the stylesheet is read from the mobile module's resources.
   */
  private static final BOrd[] ords = new BOrd[] {
      BOrd.make("module://mobile/com/tridium/mobile/theme/rc/css/Blue.css"),
    };

}
