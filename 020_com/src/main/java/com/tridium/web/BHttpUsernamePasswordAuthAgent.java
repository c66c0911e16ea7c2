package com.tridium.web;

import javax.baja.nre.util.Base64;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BTypeSpec;
import javax.baja.web.BLoginTemplate;
import javax.baja.web.BWebService;
import javax.baja.web.IStateLoginTemplate;
import javax.baja.web.LoginState;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.tridium.httpd.CookieUtil;
import com.tridium.httpd.HttpRequest;

/**
 * BHttpUsernamePasswordAuthAgent logs users in with their username
 * and password: through the login form (the session then holds the
 * user) or, for the basic scheme, the "Authorization: Basic" header
 * of each request.  The user service's lock out rules count the
 * failed tries.
 */
public class BHttpUsernamePasswordAuthAgent
  extends BHttpAuthAgent
{
  /**
   * One shared instance; the constructor is protected so only subclasses can make others.
   */
  public static final BHttpUsernamePasswordAuthAgent INSTANCE = new BHttpUsernamePasswordAuthAgent();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpUsernamePasswordAuthAgent.class);

  protected BHttpUsernamePasswordAuthAgent()
  {
  }

////////////////////////////////////////////////////////////////
// Authentication
////////////////////////////////////////////////////////////////

  public UserAndCredentials doWebProcessAuth(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    BUserService service = BUserService.getService();
    // Without a user service no one can be checked, so every request stays unauthenticated.
    if (service == null) return null;

    // a session that logged in
    HttpSession session = req.getSession(false);
    // Only a session that doLoginPost marked as authenticated counts; a session that merely exists
    // does not.
    if (session != null && Boolean.TRUE.equals(session.getAttribute(BWebService.SESSION_INFO_AUTH)))
    {
      String name = (String)session.getAttribute(BWebService.SESSION_INFO_USER);
      BUser user = name == null ? null : service.getUser(name);
      // canLogin is asked again on every request, so a user who may no longer log in loses the
      // session's access. A user no longer found falls through to the header check.
      if (user != null && service.canLogin(user)) return UserAndCredentials.make(user, null);
    }

    // basic credentials on the request
    String auth = req.getHeader("authorization");
    // The scheme name is matched without regard to case, so "basic " also works; 6 is the length
    // of "Basic ".
    if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6))
    {
      String pair;
      try
      {
        // Text that is not valid Base64 gives null rather than an error.
        pair = new String(Base64.decode(auth.substring(6).trim()), "UTF-8");
      }
      catch (Exception e)
      {
        return null;
      }
      // The pair is split at its first colon, so a password may hold colons but a username may
      // not: "admin:a:b" gives user "admin" and password "a:b".
      int colon = pair.indexOf(':');
      if (colon < 0) return null;
      BUser user = check(service, pair.substring(0, colon), pair.substring(colon + 1));
      // A wrong header gives null; check() has already counted the failed try.
      if (user != null) return UserAndCredentials.make(user, null);
    }
    return null;
  }

  /**
   * The user if the password is that user's and the user may log
   * in, else null (the failed try is counted).
   */
  static BUser check(BUserService service, String username, String password)
  {
    BUser user = service.getUser(username);
    // Unknown names and the guest user are turned away without counting a failed try.
    if (user == null || user == service.getGuestUser()) return null;
    // A user who may not log in is refused, and the try counted, even with the right password;
    // validate is then never called.
    if (!service.canLogin(user) || !user.getPassword().validate(password))
    {
      user.authenticateFailed(service);
      return null;
    }
    // The success is reported to the service before the user is returned.
    user.authenticateOk(service);
    return user;
  }

////////////////////////////////////////////////////////////////
// Login and logout
////////////////////////////////////////////////////////////////

  /**
   * Write the login page through the web service's login template,
   * with the state the "niagara_login_state" cookie gives (which is
   * then cleared).
   */
  public void doLoginGet(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
    // With no state cookie the page shows the plain state.
    int state = STATE_NONE;
    String cookieName = CookieUtil.getCookieName(req, "niagara_login_state");
    Cookie[] cookies = req.getCookies();
    for (int i=0; cookies != null && i<cookies.length; ++i)
    {
      if (!cookies[i].getName().equals(cookieName)) continue;
      // A value that is not a number shows the failed state.
      try { state = Integer.parseInt(cookies[i].getValue().trim()); } catch (NumberFormatException e) { state = STATE_FAILED; }
      // Max-Age 0 deletes the cookie, so the state is shown once. The path must be "/" to match
      // the one doLoginPost sets.
      Cookie clear = new Cookie(cookieName, "");
      clear.setPath("/");
      clear.setMaxAge(0);
      resp.addCookie(clear);
    }

    resp.setContentType("text/html; charset=UTF-8");
    BLoginTemplate template = loginTemplate(service);
    // Only a state-aware template gets the state; any other template gets only whether the request
    // is secure.
    if (template instanceof IStateLoginTemplate)
      ((IStateLoginTemplate)template).write(service, req, resp, LoginState.make(state));
    else
      template.write(service, req, resp, req.isSecure());
  }

  /**
   * Check the posted username and password: on success the session
   * holds the user and the client goes on to the page it first
   * asked for (the "niagara_uri" cookie) or "/"; else back to the
   * login page with the failed state.
   */
  public void doLoginPost(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    BUserService users = BUserService.getService();
    BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
    String base = WebUtil.getAbsolutePathBase(req);
    String username = req.getParameter("username");
    String password = req.getParameter("password");
    // A missing service or parameter is a failure, but no try is counted.
    BUser user = (users == null || username == null || password == null) ? null : check(users, username, password);
    if (user == null)
    {
      // No max age, so this is a browser-session cookie that doLoginGet reads and clears.
      Cookie c = new Cookie(CookieUtil.getCookieName(req, "niagara_login_state"), String.valueOf(STATE_FAILED));
      c.setPath("/");
      resp.addCookie(c);
      // The redirect makes the browser GET the login page.
      resp.sendRedirect(base + "login");
      return;
    }

    HttpSession old = req.getSession(false);
    // Only a session that existed before this request is reset, and only for an HttpRequest; the
    // user then goes into the session getSession(true) returns.
    if (old != null && !old.isNew() && req instanceof HttpRequest) ((HttpRequest)req).resetSession();
    HttpSession session = req.getSession(true);
    session.setAttribute(BWebService.SESSION_INFO_USER, user.getUsername());
    // doWebProcessAuth reads both attributes; the flag alone grants access, and the name finds the
    // user.
    session.setAttribute(BWebService.SESSION_INFO_AUTH, Boolean.TRUE);

    String target = null;
    String uriCookie = CookieUtil.getCookieName(req, "niagara_uri");
    Cookie[] cookies = req.getCookies();
    for (int i=0; cookies != null && i<cookies.length; ++i)
      if (cookies[i].getName().equals(uriCookie)) target = cookies[i].getValue();
    if (target != null)
    {
      // The saved target is deleted once read, so a later login does not go there again.
      Cookie clear = new Cookie(uriCookie, "");
      clear.setPath("/");
      clear.setMaxAge(0);
      resp.addCookie(clear);
    }
    if (target == null || !target.startsWith("/") || target.startsWith("//") || !service.isValidCookieRedirect(target))
      target = "/";
    // The target's leading "/" is dropped because base + "login" shows that base ends in "/".
    resp.sendRedirect(base + target.substring(1));
  }

  /**
   * End the session and go back to the login page.
   */
  public void doLogoutGet(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    HttpSession session = req.getSession(false);
    // This drops the user and the flag; a client sending the basic header is authenticated again
    // by that header on its next request.
    if (session != null) session.invalidate();
    resp.sendRedirect(WebUtil.getAbsolutePathBase(req) + "login");
  }

  /**
   * The web service's login template, else the default one.
   */
  static BLoginTemplate loginTemplate(BWebService service)
  {
    BTypeSpec spec = service.getLoginTemplate();
    // A missing or null type spec uses the default template.
    if (spec != null && !spec.isNull())
    {
      try
      {
        return (BLoginTemplate)spec.getInstance();
      }
      catch (Exception e)
      {
        // A template that cannot be made is logged, and the default is used so a login page can
        // still be shown.
        BLoginTemplate.log.error("Cannot make login template " + spec, e);
      }
    }
    // A new default template is made on each call.
    return new BDefaultLoginTemplate();
  }
}
