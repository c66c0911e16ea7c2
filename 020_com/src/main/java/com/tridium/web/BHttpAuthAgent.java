package com.tridium.web;

import java.io.IOException;
import java.io.PrintWriter;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BAuthAgent;
import javax.baja.user.BUserService;
import javax.baja.web.LoginState;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.tridium.encode.HtmlEncoder;

/**
 * BHttpAuthAgent authenticates the requests of the web service: it
 * finds the user of a request, and serves the login and logout pages
 * and the login form post.  The user service may install one as an
 * agent; else BHttpUsernamePasswordAuthAgent serves.
 */
public abstract class BHttpAuthAgent
  extends BAuthAgent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpAuthAgent.class);

  /** Login state codes (the "niagara_login_state" cookie). */
  public static final int STATE_NONE = 0;
  /**
   * Values read from the login state; getLoginMessageContent maps each of them to its message.
   */
  public static final int STATE_FAILED = 1;
  public static final int STATE_LOCKED_OUT = 2;
  public static final int STATE_DISABLED = 3;
  public static final int STATE_KERBEROS_UNAVAILABLE = 4;

  /**
   * The agent the user service has installed, else the
   * username/password agent.
   */
  public static BHttpAuthAgent getAuthAgent()
  {
    // With no user service, or no agent of this type installed, the username/password agent
    // serves.
    BUserService service = BUserService.getService();
    if (service != null)
    {
      // The agent looked up by TYPE is a BHttpAuthAgent, so the cast holds.
      BHttpAuthAgent agent = (BHttpAuthAgent)service.getAuthAgent(TYPE);
      if (agent != null) return agent;
    }
    return BHttpUsernamePasswordAuthAgent.INSTANCE;
  }

////////////////////////////////////////////////////////////////
// Authentication
////////////////////////////////////////////////////////////////

  /**
   * The user (and credentials) of the request, or null if it
   * carries none that are valid.
   */
  public abstract UserAndCredentials doWebProcessAuth(HttpServletRequest req, HttpServletResponse resp)
    throws Exception;

  public abstract void doLoginGet(HttpServletRequest req, HttpServletResponse resp)
    throws Exception;

  public abstract void doLoginPost(HttpServletRequest req, HttpServletResponse resp)
    throws Exception;

  public abstract void doLogoutGet(HttpServletRequest req, HttpServletResponse resp)
    throws Exception;

////////////////////////////////////////////////////////////////
// Login page
////////////////////////////////////////////////////////////////

  /**
   * Write what the login page's head holds: its title, and the
   * init() its body calls on load, which puts the focus in the first
   * empty field.
   */
  public void writeHeader(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    PrintWriter out = resp.getWriter();
    out.println("<title>" + HtmlEncoder.encode(lexText("login.title", "Login")) + "</title>");
    out.println("<script type='text/javascript'>");
    out.println("function init() {");
    out.println("  var u = document.getElementById('username');");
    out.println("  var p = document.getElementById('password');");
    // The ids must match the ones writeLoginForm writes, or no field gets the focus.
    out.println("  if (u && u.value == '') u.focus(); else if (p) p.focus();");
    out.println("}");
    out.println("</script>");
  }

  /**
   * The HTML of the message to show for a login state, or null
   * for none.
   */
  public String getLoginMessageContent(HttpServletRequest req, HttpServletResponse resp, LoginState loginState)
    throws Exception
  {
    if (loginState == null) return null;
    switch (loginState.getState())
    {
      case STATE_NONE: return null;
      // Each message is HTML-encoded, since the lexicon text is placed into the page as HTML.
      case STATE_FAILED: return HtmlEncoder.encode(lexText("login.failed", "Login failed: wrong username or password."));
      case STATE_LOCKED_OUT: return HtmlEncoder.encode(lexText("login.lockedOut", "Too many failed logins: try again later."));
      case STATE_DISABLED: return HtmlEncoder.encode(lexText("login.disabled", "This user may not log in."));
      case STATE_KERBEROS_UNAVAILABLE: return HtmlEncoder.encode(lexText("login.kerberos", "Single sign-on needs a newer Java; log in with your password."));
      // An unknown code shows the failed-login message, so no state leaves the message blank.
      default: return HtmlEncoder.encode(lexText("login.failed", "Login failed: wrong username or password."));
    }
  }

  /**
   * Write the fields of the login form (posted to /login).
   */
  public void writeLoginForm(HttpServletRequest req, HttpServletResponse resp, LoginState loginState)
    throws Exception
  {
    PrintWriter out = resp.getWriter();
    out.println("   <div id='fields'>");
    out.println("    <label for='username'>" + HtmlEncoder.encode(lexText("login.username", "Username")) + "</label>");
    // Both fields start empty with autocomplete off, so init() puts the focus on the username.
    out.println("    <input type='text' id='username' name='username' value='' autocomplete='off'/>");
    out.println("    <label for='password'>" + HtmlEncoder.encode(lexText("login.password", "Password")) + "</label>");
    out.println("    <input type='password' id='password' name='password' value='' autocomplete='off'/>");
    out.println("    <input type='submit' id='login' value='" + HtmlEncoder.encode(lexText("login.submit", "Login")) + "'/>");
    out.println("   </div>");
  }

  /**
   * The ord of a resource of the login page (an image or a style
   * sheet) in the module of the web service.
   */
  public BOrd resourceToOrd(String resourcePath)
  {
    String path = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
    return BOrd.make("module://web/com/tridium/web/rc/login/" + path);
  }

  /**
   * The text of the key in the web lexicon, else def.
   */
  static String lexText(String key, String def)
  {
    try
    {
      // Any failure to load the lexicon falls back to def, so the page always has its text.
      return javax.baja.util.Lexicon.make("web").get(key, def);
    }
    catch (Exception e)
    {
      return def;
    }
  }

  static String encode(String s)
    throws IOException
  {
    return HtmlEncoder.encode(s);
  }
}
