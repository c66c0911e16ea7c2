/*
 * Routes login-related GET and POST requests for a SysServlet. POSTs go straight to the user
 * service's HTTP auth agent, while GETs are split into logout, Kerberos login, login page
 * resources and the login page itself. The auth agent is looked up from BUserService on every
 * request, with the username/password agent used when none is configured. Having no user service
 * yields 503. Page resources are mapped through the configured login template to a module ord and
 * streamed with the owning SysServlet's sendFile.
 */
package com.tridium.web;

import com.tridium.httpd.CookieUtil;

import javax.baja.file.BIFile;
import javax.baja.naming.BModuleScheme;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.user.BUserService;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.web.BLoginTemplate;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * LoginServlet handles login requests.
 *
 */
public class LoginServlet
{  

////////////////////////////////////////////////////////////////
// Definitions
////////////////////////////////////////////////////////////////

  public static final int CookieAge     = 1296000; // 15 days
  /**
   * Query-string prefix on a logout request. The value after '=' is stored as the login state
   * cookie, so "loginFailed=3" stores 3.
   */
  public static final String QUERY_LOGIN_FAILED = "loginFailed";
  /**
   * Compared as a string against java.version, not as a number.
   */
  private static final String KERB_REQUIRED_JAVA_VERSION = "1.6";

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  SysServlet sys;
  static BLoginTemplate defaultTemplate = new BDefaultLoginTemplate();
  static Lexicon lex = Lexicon.make("web");

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////
  
  public void service(String action, HttpServletRequest req, HttpServletResponse resp) throws Exception
  {
    // Only GET and POST are served; any other method becomes a 400 via WebProcessException.
    final String method = req.getMethod();
    
    if (method.equals("GET")) 
      doGet(action, req, resp);
    else
    if (method.equals("POST"))
      doPost(action, req, resp);
    else 
      throw new WebProcessException(HttpServletResponse.SC_BAD_REQUEST);
  }
  
////////////////////////////////////////////////////////////////
// LoginServlet
////////////////////////////////////////////////////////////////
  
  public void doGet(String action, HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {                               
    BUserService service = BUserService.getService();
    
    if (service == null)
    {
      // no user service available
      resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      return;
    }

    BHttpAuthAgent authAgent = (BHttpAuthAgent)service.getAuthAgent(BHttpAuthAgent.TYPE);
    if (authAgent == null)
    {
      authAgent = BHttpUsernamePasswordAuthAgent.INSTANCE;
    }

    if (action.toLowerCase().equalsIgnoreCase("/logout") || 
        action.toLowerCase().equalsIgnoreCase("/logout/") )
    {
       String queryString = req.getQueryString();
       if ((queryString != null) && queryString.startsWith(QUERY_LOGIN_FAILED))
       {
         // Requires at least one character before '='. A value that is not an integer makes
         // parseInt throw out of doGet.
         int pos = queryString.indexOf("=");
         if (pos > 0)
         {
           int code = Integer.parseInt(queryString.substring(pos+1));
           String cookieName = CookieUtil.getCookieName(req, "niagara_login_state");
           Cookie c = new Cookie(cookieName, String.valueOf(code));
           c.setPath("/");
           resp.addCookie(c);
         }
       }
       // Marked no-cache, no-store before the agent writes the logout response.
       resp.setHeader(HttpHeaderUtil.H_CACHE_CONTROL, "no-cache, no-store");
       authAgent.doLogoutGet(req, resp);
       return;
    }

    // handle kerb login
    if (action.toLowerCase().startsWith("/login-kerb"))
    {
      // This is a string comparison. The default "1.5", or exactly "1.6", gives <= 0 and takes the
      // fallback. "1.6.0_45" starts the same as "1.6" but is longer, so it compares greater and
      // Kerberos proceeds.
      if (System.getProperty("java.version", "1.5").compareTo(KERB_REQUIRED_JAVA_VERSION) <= 0)
      {
        // we cant do kerb so tempt user to try updating java, and just redirect to login page

        String cookieName = CookieUtil.getCookieName(req, "niagara_login_state");
        // Login state code 4 is handed to the login page through the cookie before the redirect.
        Cookie c = new Cookie(cookieName, String.valueOf(4));
        c.setPath("/");
        resp.addCookie(c);

        resp.sendRedirect(WebUtil.getAbsolutePathBase(req) + "login");
        return;
      }
      else
      {
        // if the login-kerb page does not send the negotiate header, send 401
        // when the browser resends the request in response to the 401, the request will
        // contain the negotiate token, which will cause the filter to treat "login-kerb"
        // as a real access of the servlet filter, and automatically log the user in

        if (req.getHeader("authorization") == null)
        {
          // The 401 is set, but execution continues to the no-cache header and doLoginGet below.
          resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
          resp.addHeader("www-authenticate", "Negotiate");
          // fall into authAgent.doLoginGet(req, resp); which will redirect to /
          // when the user was successfully logged in by the servlet filter
        }
        // else handled by the servlet filter while processing the "Negotiate" and "Basic" handshakes
      }
    }
    else
    if (action.length() > "/login".length())
    {
      BLoginTemplate loginTemplate;

      BTypeSpec spec = (BTypeSpec)sys.service.get("loginTemplate");

      // When no template type is configured, or the configured one fails to instantiate, the
      // default template is used.
      if (spec == null || spec.isNull())
      {
        loginTemplate = defaultTemplate;
      }
      else
      {
        try
        {
          loginTemplate = (BLoginTemplate)spec.getInstance();
        }
        catch(Exception e)
        {
          e.printStackTrace();
          loginTemplate = defaultTemplate;
        }
      }
					
      String resourceName = action.substring("/login/".length());

      if (resourceName.length() > 0)
      {
        BOrd resourceOrd = null;
        if (!action.equalsIgnoreCase("/login/logo"))
        {
          // Only the first module-scheme query of the template's ord is kept. Other schemes are
          // ignored, and with none the request gets 404.
          OrdQuery[] queries = loginTemplate.resourceToOrd(resourceName).normalize().parse();
          for(int i=0; i<queries.length; i++)
          { 
            if (queries[i].getScheme().equals(BModuleScheme.INSTANCE.getId()))
            {
              resourceOrd = BOrd.make(queries[i]);
              break;
            }
          }
          if (resourceOrd == null)
          {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
          }
        }
        else
        {
          // The logo ord comes from WebUtil.getLogo on the servlet's service rather than from the
          // template.
          resourceOrd = BOrd.make(WebUtil.getLogo(sys.service));
        }

        try
        {
          // A resolution or cast failure, or a failure while sending, is reported as 404.
          BIFile file = (BIFile)resourceOrd.get();
          sys.sendFile(req, resp, file);
        }
        catch(Exception e)
        {
          resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        return;
      }
    }

    // Reached for "/login", "/login/", Kerberos requests that were not redirected, and resource
    // names that parse to empty.
    resp.setHeader(HttpHeaderUtil.H_CACHE_CONTROL, "no-cache, no-store");
    
    authAgent.doLoginGet(req, resp);
  }

  public void doPost(String action, HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    BUserService service = BUserService.getService();
    
    if (service == null)
    {
      // no user service available
      resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      return;
    }

    BHttpAuthAgent authAgent = (BHttpAuthAgent)service.getAuthAgent(BHttpAuthAgent.TYPE);
    if (authAgent == null)
    {
      authAgent = BHttpUsernamePasswordAuthAgent.INSTANCE;
    }
    // All POSTs go to doLoginPost whatever the action.
    authAgent.doLoginPost(req, resp);
  }
  
////////////////////////////////////////////////////////////////
// LoginServlet
////////////////////////////////////////////////////////////////

  public LoginServlet(SysServlet sys)
  { 
    this.sys = sys;
  }
}
