/*
 * Builds a workbench web shell for a web start host and routes its hyperlinks according to host
 * parameters. make() creates the container, reads the profile type and theme from its parameters,
 * then constructs the shell. When "webstart_user_wb_profile" is not "true", links go to the host
 * as URLs; otherwise they may gain a web start browser query, and non-replace links are resolved
 * against the active ord before the parent handles them. The bar settings come from the profile
 * only when it is a BWbWebProfile.
 */
package com.tridium.workbench.shell;

import com.tridium.web.WebUtil;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.workbench.web.BWbWebProfile;

/**
 * Workbench web shell hosted in a web start container.
 */
public class BNiagaraWbWebStartShell
  extends
    BNiagaraWbWebShell
{

  public static final Type TYPE = Sys.loadType(BNiagaraWbWebStartShell.class);

  public Type getType()
  {
    return BNiagaraWbWebStartShell.TYPE;
  }

  /**
   * Make a web start workbench shell.
   * @param applet The host object passed to the web start shell container.
   */
  public static BNiagaraWbWebStartShell make(Object applet)
    throws Exception
  {
    RemoteShellContainer shellContainer =
      RemoteShellContainer.makeForWebStart(applet);
    Type profileType = getProfileTypeFromParams(shellContainer);
    configureThemeFromParams(shellContainer);
    return
      new BNiagaraWbWebStartShell(
        shellContainer,
        profileType
      );
  }

  // //////////////////////////////////////////////////////////////////////////
  // Constructor
  // //////////////////////////////////////////////////////////////////////////

  /** Default constructor. */
  public BNiagaraWbWebStartShell()
  {
  }

  public BNiagaraWbWebStartShell(RemoteShellContainer shellContainer, Type profileType)
  {
    super(shellContainer, profileType);
  }

  // //////////////////////////////////////////////////////////////////////////
  // HyperlinkHandler
  // //////////////////////////////////////////////////////////////////////////

  public void hyperlink(HyperlinkInfo info)
  {
    // Without the profile flag, the host shows the link as a URL and the parent handler is never
    // reached.
    if (!userHasWbWebProfile())
    {
      shellContainer.showDocument(ordToUrl(info.getOrd()));
    }
    else
    {
      if (reloadOnHyperlink())
      {
        OrdQuery[] queries = info.getOrd().parse();

        // The query is added only once, and only when the ord's view requires it.
        if (!WebUtil.hasWebStartBrowserQuery(queries) &&
            WebUtil.requiresWebStartBrowserViewQuery(queries))
        {
          BOrd newOrd = WebUtil.addWebStartBrowserQuery(queries);
          info = new HyperlinkInfo(newOrd, info.getMode());
        }
      }

      BHyperlinkMode mode = info.getMode();

      // Non-replace links are combined with the current active ord and normalized, so relative
      // ords resolve against the page being shown.
      if (!mode.equals(BHyperlinkMode.replace))
      {
        BOrd newOrd =
          BOrd.make(
            getActiveOrd(), info.getOrd()
          ).normalize();
        info = new HyperlinkInfo(newOrd, mode);
      }
      super.hyperlink(info);
    }
  }

  protected boolean reloadOnHyperlink()
  {
    if (userHasWbWebProfile())
    {
      // The second argument is the value supplied for when the parameter is absent.
      return getParameter("appletReloadOnHyperlink", true);
    }
    return true;
  }

  // /////////////////////////////////////////////////////////////////////////
  // Overloads
  // /////////////////////////////////////////////////////////////////////////

  /*package*/ boolean useBrowserBar()
  {
    if (userHasWbWebProfile())
    {
      // Back and forward buttons stay off unless the profile flag is set and the parameter enables
      // them.
      return getParameter("showBackAndForwardsButtons", false);
    }
    return false;
  }

  // /////////////////////////////////////////////////////////////////////////
  // Parameters
  // /////////////////////////////////////////////////////////////////////////

  private boolean userHasWbWebProfile()
  {
    String val = getShellContainer().getParameter("webstart_user_wb_profile");

    // Matching is exact and case-sensitive, so null, "TRUE" or any other value counts as false.
    return (val != null) ? ("true".equals(val)) : false;
  }

  public boolean hasWebStartAddressBar()
  {
    if(profile instanceof BWbWebProfile)
    {
      return ((BWbWebProfile)profile).hasWebStartAddressBar();
    }
    // The two bars use opposite fallbacks: without a BWbWebProfile the address bar is hidden, but
    // the status bar is shown.
    return false;
  }

  public boolean hasWebStartStatusBar()
  {
    if(profile instanceof BWbWebProfile)
    {
      return ((BWbWebProfile)profile).hasWebStartStatusBar();
    }
    return true;
  }
}
