package javax.baja.web;

import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

import com.tridium.web.WebEnv;

/**
 * BDefaultClientEnvironment serves every client: the web environment
 * is the one of the web profile the user is configured with (the
 * hx or the desktop shell profile, when its module is installed),
 * else the plain environment that lists a target's own views.
 */
public class BDefaultClientEnvironment
  extends BClientEnvironment
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultClientEnvironment.class);

  public boolean accepts(WebOp op)
  {
    // Accepts every request, which makes it the final fallback.
    return true;
  }

  public IWebEnv getWebEnv(WebOp op)
  {
    // With no user there is no config, so the plain environment serves.
    BWebProfileConfig config = profileConfigOf(op.getUser());
    if (config != null)
    {
      try
      {
        // a profile class names its environment in a public static field "webEnv"
        Type t = config.getTypeSpec().getResolvedType();
        // get(null) needs a static field; a missing field, a field that is not static, or a type
        // that cannot be resolved throws and is caught below.
        Object env = t.getTypeClass().getField("webEnv").get(null);
        // A field holding something other than an IWebEnv falls through to the plain environment.
        if (env instanceof IWebEnv) return (IWebEnv)env;
      }
      catch (Throwable e)
      {
        // the profile's module is not installed: the plain environment serves
      }
    }
    return PLAIN;
  }

  /**
   * The user's web profile config mixin, or null.
   */
  static BWebProfileConfig profileConfigOf(BUser user)
  {
    if (user == null) return null;
    // The config is a mixin on the user; any other value there counts as none.
    BValue v = user.getMixIn(BWebProfileConfig.TYPE);
    return v instanceof BWebProfileConfig ? (BWebProfileConfig)v : null;
  }

  /**
   * The environment of no particular profile: the views come from
   * the target; a profile is made only from a configured type that
   * is installed.
   */
  static class PlainWebEnv
    extends WebEnv
  {
    public BIWebProfile getWebProfile(WebOp op)
    {
      BWebProfileConfig config = profileConfigOf(op.getUser());
      if (config == null) return null;
      try
      {
        // A profile that cannot be made gives no profile rather than an error.
        return config.makeWebProfile();
      }
      catch (Exception e)
      {
        return null;
      }
    }

    public BWebProfileConfig getWebProfileConfig(BUser user)
    {
      BWebProfileConfig config = profileConfigOf(user);
      // A user without a config gets a new default config on each call.
      return config != null ? config : makeWebProfileConfig();
    }

    public BWebProfileConfig makeWebProfileConfig()
    {
      return new BWebProfileConfig();
    }
  }

  /**
   * One plain environment shared by every request.
   */
  static final PlainWebEnv PLAIN = new PlainWebEnv();
}
