package javax.baja.web.mobile;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BDefaultClientEnvironment;
import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;

/**
 * BMobileClientEnvironment serves the clients whose "User-Agent"
 * matches its pattern (a regular expression) - phones and tablets.
 * Its web environment is the one of the user's web profile, as for
 * the default environment; the mobile views come with their own part.
 */
public class BMobileClientEnvironment
  extends BDefaultClientEnvironment
{
  /**
   * With ".*" on both sides, any of the words anywhere matches, so "Mozilla/5.0 (iPhone; ...)"
   * matches. The match is case sensitive: "android" does not.
   */
  public static final Property userAgentPattern = newProperty(0, ".*(iPhone|iPod|iPad|Android|BlackBerry|Mobile).*", null);
  public String getUserAgentPattern() { return getString(userAgentPattern); }
  public void setUserAgentPattern(String v) { setString(userAgentPattern, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileClientEnvironment.class);

  /**
   * Does the whole user agent text match the pattern?  A pattern
   * that is not a valid regular expression matches nothing.
   */
  public boolean matchesUserAgentPattern(String userAgent)
  {
    if (userAgent == null) return false;
    try
    {
      // The pattern is compiled on every call, so an edited property takes effect on the next
      // request; matches() needs the whole text to match.
      return Pattern.compile(getUserAgentPattern()).matcher(userAgent).matches();
    }
    catch (PatternSyntaxException e)
    {
      return false;
    }
  }

  public boolean accepts(WebOp op)
  {
    // A request with no User-Agent is never accepted.
    return matchesUserAgentPattern(op.getRequest().getHeader("User-Agent"));
  }

  public IWebEnv getWebEnv(WebOp op)
  {
    // A request that does not match gets null, so BClientEnvironments goes on to the next
    // environment.
    return accepts(op) ? super.getWebEnv(op) : null;
  }
}
