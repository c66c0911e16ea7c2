package javax.baja.workbench.web;

import java.util.HashMap;

import javax.baja.agent.AgentFilter;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.web.BIWebProfile;
import javax.baja.web.BWebProfileConfig;
import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

import com.tridium.web.WebEnv;

/**
 * BWbWebProfile is the profile of the shell that a user of the web
 * service gets: the web service shows such a user the shell's views of
 * a target (hosted in the browser), and the shell opened there takes
 * its bars, side bars, tools and views from the profile. Its settings
 * are kept in the user's web profile config and handed to the shell as
 * its parameters.
 */
public class BWbWebProfile
  extends BWbProfile
  implements BIWebProfile
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbWebProfile.class);

  /** The web environment of the shell's web profiles (read by the web service). */
  public static final IWebEnv webEnv = new WbWebEnv();

  public BWbWebProfile(BWbShell shell)
  {
    super(shell);
  }

  public BWbWebProfile() {}

////////////////////////////////////////////////////////////////
// Web start
////////////////////////////////////////////////////////////////

  /** Does the web start window of this profile show its address bar? */
  public boolean hasWebStartAddressBar() { return true; }

  /** Does the web start window of this profile show its status bar? */
  public boolean hasWebStartStatusBar() { return true; }

////////////////////////////////////////////////////////////////
// Preferences/Config
////////////////////////////////////////////////////////////////

  /** The names of the settings; the base profile has none of its own. */
  public String[] listConfig() { return new String[0]; }

  /** The value of the setting as set, or null. */
  public BValue getConfig(String name) { return (BValue)config.get(name); }

  /**
   * No setting has facets of its own; BFacets.NULL, not null, comes back for every name.
   */
  public BFacets getConfigFacets(String name) { return BFacets.NULL; }

  /**
   * Values live in this instance only; setting a name twice keeps the last value, and the name
   * need not be one listConfig returns.
   */
  public void setConfig(String name, BValue value) { config.put(name, value); }

  /** The names of a followed by those of b. */
  protected static String[] append(String[] a, String[] b)
  {
    // For a = {x, y} and b = {z} the result is {x, y, z}; either may be empty but not null.
    String[] r = new String[a.length + b.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  /**
   * Keys are setting names; values only enter through setConfig, so the cast in getConfig holds.
   */
  private final HashMap config = new HashMap();

////////////////////////////////////////////////////////////////
// WbWebEnv
////////////////////////////////////////////////////////////////

  /**
   * The environment of the shell's web pages: a target's views are its
   * shell views; the profile is the user's configured shell web profile,
   * else the default one.
   */
  static class WbWebEnv
    extends WebEnv
  {
    WbWebEnv()
    {
      // Registers the shell views as the views of a target and keeps the filter that comes back.
      filter = add(AgentFilter.is(BWbView.TYPE), pxView);
    }

    public BIWebProfile getWebProfile(WebOp op)
    {
      BUser user = op.getUser();
      // An op without a user goes straight to the default profile.
      if (user != null)
      {
        try
        {
          BIWebProfile p = getWebProfileConfig(user).makeWebProfile();
          // A configured profile that is not a shell web profile is passed over, so this never
          // returns another kind.
          if (p instanceof BWbWebProfile) return p;
        }
        catch (Exception e)
        {
          // a profile type that is not installed: the default serves
        }
      }
      // Reached with no user, with a failing config, or with a profile of another kind.
      return (BIWebProfile)Sys.getType("workbench:DefaultWbWebProfile").getInstance();
    }

    public BWebProfileConfig makeWebProfileConfig()
    {
      // A new, empty config on every call; nothing is cached here.
      return new BWebProfileConfig();
    }
  }
}
