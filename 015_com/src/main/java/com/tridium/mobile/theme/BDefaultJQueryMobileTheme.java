/*
 * Provides one shared mobile theme that adds no stylesheet of its own, reached through INSTANCE
 * because the constructor is private.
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
public final class BDefaultJQueryMobileTheme
    extends BMobileTheme
{
    public Type getType() { return TYPE; }

    @Override
    public BOrd[] getCssResources(BMobileWebProfile profile, BIMobileWebView view, Context cx)
    {
        // This is always the same empty array, so MobileUtil.getThemeCssResources turns this theme
        // into no CSS URIs.
        return ords;
    }

    public static final BDefaultJQueryMobileTheme INSTANCE = new BDefaultJQueryMobileTheme();
    private BDefaultJQueryMobileTheme()
    {
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BDefaultJQueryMobileTheme.class);

  /**
   * It is zero-length rather than null, and both cases lead callers to treat the theme as having
   * no resources.
   */
  private static final BOrd[] ords = new BOrd[0];

}
