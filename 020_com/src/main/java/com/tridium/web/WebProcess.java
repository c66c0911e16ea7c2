/*
 * Drives one HTTP request through the station web stack: it builds the URI, sets no-cache and
 * frame headers, may redirect to HTTPS, maps the URI to an ORD, authenticates the user, resolves
 * the ORD to a target and decides whether to challenge for credentials. It then builds a web op
 * and environment and hands the request to the first handler that accepts it: home redirect, web
 * servlet, Px/Wb view, exporter or servlet view. Each step stores its result in process-scoped
 * fields that later steps read, so the call order inside service matters. Failures reach the
 * caller as WebProcessException carrying an HTTP status.
 */
package com.tridium.web;

import com.tridium.httpd.CookieUtil;
import com.tridium.net.HttpUtil;
import com.tridium.user.BUserPasswordConfiguration;

import java.io.IOException;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.file.BExporter;
import javax.baja.log.Log;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BLocalScheme;
import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.naming.ViewQuery;
import javax.baja.security.BPermissions;
import javax.baja.spy.BSpy;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.web.BAuthenticationType;
import javax.baja.web.BIWebProfile;
import javax.baja.web.BServletView;
import javax.baja.web.BWebService;
import javax.baja.web.BWebServlet;
import javax.baja.web.BXFrameOptionsEnum;
import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebProcess
  {
    /**
     * Separate logs per stage, so each step of request processing can be traced on its own.
     */
    static Log webLog = Log.getLog("web");
    static Log uriLog = Log.getLog("web.uri");
    static Log ordLog = Log.getLog("web.ord");
    static Log authLog = Log.getLog("web.auth");
    static Log targetLog = Log.getLog("web.target");
    static Log viewListLog = Log.getLog("web.viewList");
    static Log viewLog = Log.getLog("web.view");

      /// SERVICE-SCOPED /////////////////////////////////////////////////

    private final SysServlet sys;
    /**
     * Taken from sys.service in the constructor; consulted for HTTPS settings, the authentication
     * scheme, servlet lookup by name and cookie redirect checks.
     */
    private final BWebService webService;
    /**
     * Supplies the guest user and the login and password-feature checks used by authenticate and
     * challenge.
     */
    private final BUserService userService;

      /// REQUEST-SCOPED /////////////////////////////////////////////////

    private final HttpServletRequest req;
    private final HttpServletResponse resp;

      /// PROCESS-SCOPED /////////////////////////////////////////////////

    private String serverName;
    private String path;
    private String query;
    private String uri;
    /**
     * Set only by toOrd after the sql scheme check passes; stays null if toOrd threw, which makes
     * resolve return without resolving.
     */
    private BOrd ord;
    /**
     * Non-null only when the resolved target was a BWebServlet; toWebOp forwards the op to it and
     * serviceWebServlet then handles the request.
     */
    private BWebServlet servlet;
    private BUser user;
    /**
     * True when authentication failed or produced the guest user; challenge uses it to decide
     * whether credentials are needed.
     */
    private boolean isGuest;

    /**
     * Normally set by resolve, but challenge fills it with the local host target when it is still
     * null.
     */
    private OrdTarget ordTarget;
    private BObject target;
    private NWebOp op;
    private IWebEnv env;
    /**
     * Every view the environment offers for the target; hasViews is the subset that passes the
     * permission, Px and profile filters.
     */
    private AgentList allViews;
    private AgentList hasViews;
    private AgentInfo viewInfo;
    private BObject view;

    public void service()
      throws WebProcessException
    {
      try
      {
        // Holds the latest failure from the special-request, ORD, authentication and resolve
        // steps; a later failure replaces an earlier one, and it is thrown only after challenge
        // and Wb special handling have had a chance to answer.
        Throwable err = null;
        toUri();

        resp.setDateHeader("Date", Clock.millis());

        // Ensure that browsers never cache our dynamic pages if it appears they might have sensitive information.
        resp.setDateHeader("Expires", 0);
        resp.setHeader("cache-control", "private, must-revalidate");

        // Preserve the accept-language header for documents that might look for it.
        String langheader = req.getHeader("accept-language");

        if(langheader != null)
        {
          resp.setHeader("accept-language", langheader);
        }

        // Any frame-options setting other than deny or sameorigin adds no header.
        BWebService serv = (BWebService)Sys.getService(BWebService.TYPE);

        if(serv.getXFrameOptions() == BXFrameOptionsEnum.deny)
        {
          resp.addHeader("x-frame-options", "deny");
        }
        else if(serv.getXFrameOptions() == BXFrameOptionsEnum.sameorigin)
        {
          resp.addHeader("x-frame-options", "sameorigin");
        }

        if(redirectToHttps())
        {
          return; // we just redirected to https instead of http
        }

        // check for special requests
        try
        {
          // A true result means the special handler has already written the response.
          if(sys.serviceSpecial(req, resp))
          {
            return;
          }
        }
        catch(Throwable e)
        {
          err = e;
        }

        // determine BOrd, and then resolve to target
        try
        {
          // toOrd, authenticate and resolve each run even when an earlier one failed, so the user
          // is known before challenge decides whether to ask for credentials.
          toOrd();
        }
        catch(Throwable e)
        {
          err = e;
        }

        try
        {
          authenticate();
        }
        catch(Throwable e)
        {
          err = e;
        }

        try
        {
          resolve();
        }
        catch(Throwable e)
        {
          err = e;
        }

        // Even if there is an earlier error, still challenge and
        // check for special Wb requests before reporting it.
        if(challenge())
        {
          return;    // challenged for user/password
        }

        if(sys.serviceSpecialWb(req, resp, user))
        {
          return;
        }

        if(err != null)
        {
          // Thrown into the catch blocks below, which map a syntax error to 404, pass a
          // WebProcessException through unchanged and turn anything else into 500.
          throw err;
        }

        // The op and environment must exist before redirectToHome, which asks the environment for
        // the home page.
        toWebOp();
        toWebEnv();

        if(redirectToHome())
        {
          return;  // we redirected to home page
        }

        if(serviceWebServlet())
        {
          return;
        }

        // The license, view list, view choice and permission steps run only for non-servlet
        // targets, in this order because each reads fields set by the one before it.
        checkLicense();
        toViewList();
        toViewInfo();
        checkViewPermission();

        if(serviceWbView())
        {
          return;
        }

        toView();

        if(serviceExporter())
        {
          return;
        }

        if(serviceServletView())
        {
          return;
        }

        // Reached when the chosen view is neither a Px/Wb view, an exporter nor a servlet view.
        throw new WebProcessException(404, "View is not web enabled");
      }
      catch(WebProcessException err)
      {
        // Already carries its own status code.
        throw err;
      }
      catch(SyntaxException err)
      {
        // Bad ORD syntax is treated as not found and logged only at trace level.
        webLog.trace("Invalid ORD syntax: " + req.getQueryString());
        throw new WebProcessException(404, err);
      }
      catch(Throwable err)
      {
        webLog.error("Internal Server Error", err);
        throw new WebProcessException(500, err);
      }
    }

///////////////////////////////////////////////////////////////////////////
// Request
///////////////////////////////////////////////////////////////////////////

    /**
     * Called from service to efficiently work with request Uri pieces.
     */
    void toUri()
    {
      // path holds no query string, and uri joins the two; e.g. path /ord with query slot:/a gives
      // /ord?slot:/a, while a null or empty query adds no '?'.
      this.path = req.getRequestURI();
      this.query = req.getQueryString();
      this.uri = path;

      if((query != null) && (query.length() > 0))
      {
        uri += '?' + query;
      }

      this.serverName = req.getServerName();

      if(uriLog.isTraceOn())
      {
        uriLog.trace(req.getMethod() + ' ' + uri);
      }
    }

    /**
     * Returns true if we've redirected to https, and false
     * if we should continue with http.
     */
    public boolean redirectToHttps()
      throws Exception
    {
      // if the protocol is already https, then no need to redirect
      if(req.getScheme().equals("https"))
      {
        return false;
      }

      if(webService.getHttpsOnly() && webService.getHttpsEnabled())
      {
        int httpsPort = webService.getHttpsPort();
        String redirectUrl = "https://" + serverName + ":" + httpsPort + uri;
        resp.sendRedirect(redirectUrl);
        return true;
      }
      else
      {
        // https is not enabled or not set to http only, so don't redirect
        return false;
      }
    }

    /**
     * Authenticates the request through the http auth agent and
     * sets the user and guest flag.
     */
    public void authenticate()
      throws Exception
    {
      // With no user service a 503 is sent and the method returns without setting user or isGuest.
      BUserService service = BUserService.getService();

      if(service == null)
      {
        resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        return;
      }

      // Prefers an HTTP auth agent registered on the user service.
      BHttpAuthAgent agent = (BHttpAuthAgent)service.getAuthAgent(BHttpAuthAgent.TYPE);

      if(agent == null) // fall back to the username/password agent
      {
        agent = BHttpUsernamePasswordAuthAgent.INSTANCE;
      }

      // A null result means no user was authenticated, and the request continues as the guest
      // user.
      UserAndCredentials userAndCreds = agent.doWebProcessAuth(req, resp);

      if(userAndCreds != null)
      {
        this.user = userAndCreds.getUser();

        // If authenticated as guest, set this flag
        if(user == userService.getGuestUser())
        {
          this.isGuest = true;
        }
        else
        {
          this.isGuest = false;
        }

        if(isGuest == false)
        {
          // if the user authenticated use his name and auth status in
          // the session info
          req.getSession().setAttribute("sessionInfoUser", user.getUsername());
          req.getSession().setAttribute("sessionInfoAuth", new Boolean(true));
        }
      }
      else
      {
        // Authentication failed
        this.user = userService.getGuestUser();
        this.isGuest = true;
      }
    }

///////////////////////////////////////////////////////////////////////////
// BOrd
///////////////////////////////////////////////////////////////////////////

    /// Determine BOrd key
    private final void toOrd()
      throws Exception
    {
      BOrd ord = toOrdImpl();

      if(ord == null)
      {
        throw new WebProcessException(HttpServletResponse.SC_NOT_FOUND);
      }

      ord.normalize();  // absolute the ORD
      // Every query of the parsed ORD is checked, and any query with the sql scheme fails the
      // request with 500 before the ORD is stored.
      OrdQuery[] queries = ord.parse();

      for(int i = 0; i < queries.length; i++)
      {
        if(queries[i].getScheme().equals("sql"))
        {
          throw new WebProcessException(
            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            "SQL ORD Scheme not allowed");
        }
      }

      this.ord = ord;

      if(ordLog.isTraceOn())
      {
        ordLog.trace(this.ord.toString());
      }
    }

    private static final String decodeUrl(String s)
      throws WebProcessException
    {
      return HttpUtil.decodeUrl(s);
    }

    /**
     * Decode a file path from the request URI, rejecting any
     * parent directory segments.
     */
    private static final String decodeFilePath(String s)
      throws WebProcessException
    {
      String decoded = decodeUrl(s);
      // Splits on both forward and back slashes so either separator is checked; a segment that is
      // '..' after trimming, as in a/ ../b, gives 400.
      String[] segments = decoded.split("[/\\\\]");

      for(int i = 0; i < segments.length; i++)
      {
        if(segments[i].trim().equals(".."))
        {
          throw new WebProcessException(HttpServletResponse.SC_BAD_REQUEST);
        }
      }

      return decoded;
    }

    /**
     * Determine BOrd by looking at request URI.
     */
    private final BOrd toOrdImpl()
      throws WebProcessException
    {
      // Compares uri rather than path, so '/' followed by a query string is not the local root and
      // falls through to the servlet lookup.
      if(uri.equals("/"))  // localhost:8100/
      {
        return BLocalScheme.ORD;
      }
      else if(path.equals("/ord")) // localhost:8100/ord?<ORD>
      {
        // A missing query is treated like an empty one.
        if(query == null)
        {
          query = "";
        }

        return BOrd.make(decodeUrl(query));
      }
      else if(path.startsWith("/ord/")) // localhost:8100/ord/<ORD>
      {
        return BOrd.make(decodeUrl(path.substring("/ord/".length())));
      }
      else if(path.startsWith("/file/")) // localhost:8100/file/![host id]/<local host ORD>
      {
        // Remainder after /file/; e.g. /file/stations/x gives file:!stations/x, /file/!/a gives
        // file:!a, /file/!x gives file:! and /file/a/b gives file:^a/b.
        String target = path.substring("/file/".length());

        if(target.startsWith("stations"))
        {
          return BOrd.make("file:!" + decodeFilePath(path.substring("/file/".length())));
        }
        else if(target.startsWith("!"))
        {
          if(target.startsWith("!/"))
          {
            return BOrd.make("file:!" + decodeFilePath(path.substring("/file/!/".length())));
          }
          else
          {
            return BOrd.make("file:!");
          }
        }
        else // default to station home requests
        {
          StringBuffer buf = new StringBuffer();
          buf.append("file:^");
          buf.append(decodeFilePath(path.substring("/file/".length())));
          return BOrd.make(buf.toString());
        }
      }
      else if(path.equals("/file")) // localhost:8100/file
      {
        return BOrd.make("file:^");
      }
      else if(path.startsWith("/module/")) // localhost:8100/module/moduleName
      {
        return BOrd.make("module://" + decodeUrl(path.substring("/module/".length())));
      }
      else // localhost:8100/<any url starting with the name of a registered servlet>
      {
        // Uses the first path segment as a servlet name, e.g. /foo/bar and /foo both give foo; an
        // unknown name leaves the result null, which toOrd turns into 404.
        int i = path.indexOf('/', 1);
        String token = (i < 0) ? path.substring(1) : path.substring(1, i);
        BWebServlet servlet = webService.getServletByName(token);

        if(servlet != null)
        {
          return servlet.getAbsoluteOrd();
        }
      }

      return null;
    }

///////////////////////////////////////////////////////////////////////////
// BOrdTarget
///////////////////////////////////////////////////////////////////////////

    /**
     * Resolve to target fully qualified BOrd.
     */
    private final void resolve()
      throws Exception
    {
      // ord is null when toOrd failed; target then stays unset.
      if(ord == null)
      {
        return;
      }

      try
      {
        // The context carries the user and request language, plus a username facet when a user is
        // known.
        BasicContext cx = new BasicContext(user, WebUtil.getLanguage(req, user));

        if(this.user != null)
        {
          cx = new BasicContext(cx, BFacets.make("username", BString.make(this.user.getUsername())));
        }

        ordTarget = ord.resolve(BLocalHost.INSTANCE, cx);
        target = ordTarget.get();

        // For a servlet target, a temporary op is forwarded to the servlet and the servlet
        // re-resolves the ORD, so target ends up as what the servlet maps the request to while
        // servlet keeps the servlet itself.
        if(target instanceof BWebServlet)
        {
          servlet = (BWebServlet)target;

          // Construct a temp WebOp for this servlet
          WebOp op = new NWebOp(ordTarget, sys.service, req, resp);
          op.fw(servlet);

          // re-resolve my ord via the servlet
          ordTarget = servlet.resolve(op);
          target = ordTarget.get();
        }
      }
      catch(UnresolvedException err)
      {
        // An unresolvable ORD is reported as 404 and a null ORD as 400.
        throw new WebProcessException(HttpServletResponse.SC_NOT_FOUND);
      }
      catch(NullOrdException err)
      {
        throw new WebProcessException(HttpServletResponse.SC_BAD_REQUEST);
      }

      if(targetLog.isTraceOn())
      {
        targetLog.trace(target.toDebugString());
      }
    }

///////////////////////////////////////////////////////////////////////////
// Authorization
///////////////////////////////////////////////////////////////////////////

    /**
     * WebProcess determines if we need to challenge the user credentials
     * for the specified target.  If we do, the return true.  Return false
     * if it's ok to proceed with the request.
     */
    public boolean challenge()
      throws Exception
    {
      // if not a guest then requester is logged in so allow access
      if(!isGuest)
      {
        // A user who is not the guest is never challenged; only a forced password reset can stop
        // the request here.
        boolean wasHandled = handlePasswordReset();

        if(wasHandled)
        {
          return true;
        }

        return false;
      }

      // if guest can read on this site, it is ok to allow
      if(userService.canLogin(user))
      {
        // A guest that may log in passes when it has operator read on the target; with no resolved
        // target, the local host root is checked instead.
        if(ordTarget == null)
        {
          ordTarget = BLocalHost.INSTANCE.getAbsoluteOrd().resolve();
        }

        if(ordTarget.getPermissionsForTarget().hasOperatorRead())
        {
          return false;
        }
      }

      // basic authentication scheme
      if(webService.getAuthenticationScheme() == BAuthenticationType.basic)
      {
        if(authLog.isTraceOn())
        {
          authLog.trace("  Challenge: basic");
        }

        // The basic realm is the station name.
        String stationName = Sys.getStation().getStationName();
        resp.setHeader("WWW-Authenticate", "Basic realm=\"" + stationName + '\"');
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);

        return true;
      }
      else
      // must be the default cookie authentication scheme:
      {
        if(authLog.isTraceOn())
        {
          authLog.trace("  Challenge: cookie");
        }

        // set a cookie to redirect after login
        if(!path.equals("/") && req.getMethod().equals("GET") &&
          webService.isValidCookieRedirect(uri))
        {
          // The requested URI is remembered for after login only for GET requests other than '/'
          // whose URI the web service accepts as a redirect target.
          String cookieURIName = CookieUtil.getCookieName(req, "niagara_uri");
          Cookie cookieURI = new Cookie(cookieURIName, uri);
          cookieURI.setPath("/");
          resp.addCookie(cookieURI);
        }

        // Sends the client to the login page relative to the request.
        resp.sendRedirect(WebUtil.getRedirect(req, "/login"));
        return true;
      }
    }

    /**
     * If the user is required to reset his password at next login,
     * set the login state cookie, redirect to the login page and
     * return true.  Otherwise return false.
     */
    private final boolean handlePasswordReset()
      throws IOException
    {
      boolean redirectedToPasswordReset = false;

      if(userService.canUsePasswordFeatures(user))
      {
        BUser currentUser = user;
        // The class is cached in a static field after the first load; loadClass loads the array
        // class by its JVM name and returns its component type, BUserPasswordConfiguration.
        Class klass = userPasswordConfigurationClass;

        if(klass == null)
        {
          klass = loadClass("[Lcom.tridium.user.BUserPasswordConfiguration;", false);
          userPasswordConfigurationClass = klass;
        }

        BUserPasswordConfiguration[] passwordConfigs = (BUserPasswordConfiguration[])currentUser.getChildren(klass);

        // Only the first password configuration child of the user is consulted.
        if(passwordConfigs.length > 0)
        {
          // if the user is required to reset his password at next login:
          if(passwordConfigs[0].getForceResetAtNextLogin())
          {
            // The cookie name comes from CookieUtil for this request, and the redirect goes to
            // login under the absolute path base.
            String cookieName = CookieUtil.getCookieName(req, "niagara_login_state");
            Cookie cookie = new Cookie(cookieName, String.valueOf(3));
            cookie.setPath("/");
            resp.addCookie(cookie);
            resp.sendRedirect(WebUtil.getAbsolutePathBase(req) + "login");
            redirectedToPasswordReset = true;
          }
        }
      }

      return redirectedToPasswordReset;
    }

///////////////////////////////////////////////////////////////////////////
// Redirect
///////////////////////////////////////////////////////////////////////////

    /**
     * If there is no URI (ie, just the host) then redirect to the
     * home page.
     */
    private final boolean redirectToHome()
      throws Exception
    {
      // Only a bare '/' path redirects; the home ORD comes from the environment and is turned into
      // a URI relative to the resolved target.
      if(!path.equals("/"))
      {
        return false;  // no need to redirect
      }

      BOrd home = env.getHomePage(op);
      resp.sendRedirect(WebUtil.getRedirect(req, WebUtil.toUri(ordTarget, req, home)));
      return true;
    }

///////////////////////////////////////////////////////////////////////////
// WebOp
///////////////////////////////////////////////////////////////////////////

    private final void toWebOp()
      throws Exception
    {
      // Built from the final ordTarget; the servlet is forwarded again because the temporary op
      // made in resolve is not kept.
      op = new NWebOp(ordTarget, sys.service, req, resp);
      if(servlet != null) op.fw(servlet);
    }

///////////////////////////////////////////////////////////////////////////
// BWebServlet
///////////////////////////////////////////////////////////////////////////

    private final boolean serviceWebServlet()
      throws Exception
    {
      if(servlet == null)
      {
        return false;
      }

      // Requires operator read on the target (403) and an enabled servlet (410) before servicing.
      if(!op.getPermissionsForTarget().hasOperatorRead())
      {
        throw new WebProcessException(HttpServletResponse.SC_FORBIDDEN);
      }

      if(!servlet.getEnabled())
      {
        throw new WebProcessException(HttpServletResponse.SC_GONE);
      }

      servlet.service(op);
      return true;
    }

///////////////////////////////////////////////////////////////////////////
// BIWebEnv
///////////////////////////////////////////////////////////////////////////

    private final void toWebEnv()
      throws WebProcessException
    {
      this.env = op.initWebEnv();
    }

///////////////////////////////////////////////////////////////////////////
// License
///////////////////////////////////////////////////////////////////////////

    private final void checkLicense()
      throws Exception
    {
      if(!isLicensed())
      {
        viewLog.warning("Unlicensed: " + ord);
        throw new WebProcessException(HttpServletResponse.SC_FORBIDDEN);
      }
    }

    private final boolean isLicensed()
    {
      // Spy pages always pass; otherwise a UI license is required, and with a Wb license
      // everything passes. Without one, only a Wb web profile is refused, e.g. UI licensed, no Wb
      // license and a wbProfile type gives false and then 403.
      if(target instanceof BSpy)
      {
        return true;
      }

      if(!sys.licenseUi())
      {
        return false;
      }

      if(sys.licenseWb())
      {
        return true;
      }

      // wbProfile may be unavailable
      if(WebEnv.wbProfile == null)
      {
        return true;
      }

      BIWebProfile profile = env.getWebProfile(op);

      if(profile == null)
      {
        return true;
      }

      if(profile.getType().is(WebEnv.wbProfile))
      {
        return false;
      }

      return true;
    }

///////////////////////////////////////////////////////////////////////////
// AgentList
///////////////////////////////////////////////////////////////////////////

    private final void toViewList()
      throws Exception
    {
      allViews = env.getViews(op);

      // An empty view list is refused with 403 before any filtering.
      if(allViews.size() == 0)
      {
        throw new WebProcessException(HttpServletResponse.SC_FORBIDDEN, "No views available.");
      }

      // Keep the views the user has permissions for, that pass the
      // Px view filter and that fit the web profile.
      AgentFilter pf0 = AgentFilter.has(op.getPermissionsForTarget());
      AgentFilter pf1 = new PxViewFilter(op);
      AgentFilter pf2 = new WebUtil.ProfileFilter(env.getWebProfile(op), op.get());
      AgentFilter filter = AgentFilter.and(AgentFilter.and(pf0, pf1), pf2);
      hasViews = allViews.filter(filter);

      op.views = hasViews; // expose the filtered views on the op

      // allViews is never empty here, so this fires when the user's rights, the Px filter or the
      // profile rule out every view.
      if((allViews.size() > 0) && (hasViews.size() == 0))
      {
        if(authLog.isTraceOn())
        {
          authLog.trace("  Forbidden allViews.size=" + allViews.size());
        }

        throw new WebProcessException(HttpServletResponse.SC_FORBIDDEN);
      }

      if(viewListLog.isTraceOn())
      {
        viewListLog.trace(hasViews.toString());
      }
    }

///////////////////////////////////////////////////////////////////////////
// AgentInfo
///////////////////////////////////////////////////////////////////////////

    private final void toViewInfo()
    {
      // A view id in the ORD is looked up among allViews, not the filtered list, so a requested
      // view the user lacks is still chosen and then refused by checkViewPermission; with no id or
      // no match, the environment picks a default from hasViews.
      ViewQuery q = ordTarget.getViewQuery();

      if((q != null) && (q.getViewId() != null))
      {
        viewInfo = env.getView(allViews, q.getViewId());
      }

      if(viewInfo == null)
      {
        viewInfo = env.getDefaultView(op, hasViews);
      }

      // The environment may swap the chosen view for another through translate.
      viewInfo = env.translate(viewInfo);

      if(viewLog.isTraceOn())
      {
        viewLog.trace(viewInfo.toString());
      }
    }

///////////////////////////////////////////////////////////////////////////
// Security
///////////////////////////////////////////////////////////////////////////

    /**
     * Ensure the user has the permissions required by the selected view.
     */
    private final void checkViewPermission()
      throws Exception
    {
      // E.g. operator read held but operator write needed gives 403.
      BPermissions has = op.getPermissionsForTarget();
      BPermissions need = viewInfo.getRequiredPermissions();

      if(!has.has(need))
      {
        if(authLog.isTraceOn())
        {
          authLog.trace("  Forbidden '" + has + "' < '" + need + '\'');
        }

        throw new WebProcessException(HttpServletResponse.SC_FORBIDDEN);
      }
    }

///////////////////////////////////////////////////////////////////////////
// WbView
///////////////////////////////////////////////////////////////////////////

    private final boolean serviceWbView()
      throws Exception
    {
      // am I a PxView?
      if(viewInfo.getAgentType().is(WebEnv.pxView))
      {
        // Px views and, when the wbView type is available, Wb views are both handed to the
        // workbench servlet.
        sys.wbServlet.serviceView(viewInfo, op);
        return true;
      }

      // am I a Wb view?
      if((WebEnv.wbView != null) && viewInfo.getAgentType().is(WebEnv.wbView))
      {
        sys.wbServlet.serviceView(viewInfo, op);
        return true;
      }

      return false;
    }

///////////////////////////////////////////////////////////////////////////
// View
///////////////////////////////////////////////////////////////////////////

    private final void toView()
      throws Exception
    {
      // Instantiates the agent; serviceExporter and serviceServletView then test its runtime type.
      view = viewInfo.getInstance();
    }

///////////////////////////////////////////////////////////////////////////
// Exporter
///////////////////////////////////////////////////////////////////////////

    private final boolean serviceExporter()
      throws Exception
    {
      if(view instanceof BExporter)
      {
        BExporter exp = (BExporter)view;
        // Content type is set from the exporter before it writes.
        resp.setContentType(exp.getFileMimeType());
        exp.export(op);
        return true;
      }
      else
      {
        return false;
      }
    }

///////////////////////////////////////////////////////////////////////////
// BServletView
///////////////////////////////////////////////////////////////////////////

    private final boolean serviceServletView()
      throws Exception
    {
      if(view instanceof BServletView)
      {
        ((BServletView)view).service(op);
        return true;
      }

      return false;
    }

/**
 * Loads the named class; when isArray is false the component
 * type of the named array class is returned.
 */
static Class loadClass(String className, boolean isArray)
{
  try
  {
    // With isArray false, e.g. '[Lx.Y;' loads the array class and returns x.Y; a missing class
    // surfaces as NoClassDefFoundError with the same message.
    Class result = Class.forName(className);

    if(!isArray)
    {
      result = result.getComponentType();
    }

    return result;
  }
  catch(ClassNotFoundException err)
  {
    String message = err.getMessage();
    NoClassDefFoundError usingErr = new NoClassDefFoundError(message);
    throw usingErr;
  }
}

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  static Class userPasswordConfigurationClass;

///////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////

    private final void reset()
    {
      // Clears the ORD and target; called first in the constructor.
      this.ord = null;
      this.ordTarget = null;
    }

    public WebProcess(SysServlet sys, HttpServletRequest req, HttpServletResponse resp)
    {
      reset();

      this.sys = sys;
      this.req = req;
      this.resp = resp;
      this.webService = sys.service;
      // userService comes from the service registry, while webService comes from the servlet.
      this.userService = (BUserService)Sys.getService(BUserService.TYPE);
    }
  }
