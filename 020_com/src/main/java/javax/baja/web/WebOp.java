package javax.baja.web;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.baja.file.ExportOp;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.user.BUser;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.tridium.web.WebUtil;

/**
 * WebOp is one web request as the web service works on it: the
 * resolved target, the service, and the servlet request and response.
 * What it exports goes to the response.
 */
public class WebOp
  extends ExportOp
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public WebOp(OrdTarget target, BWebService service, HttpServletRequest request, HttpServletResponse response)
  {
    super(target);
    this.service = service;
    this.request = request;
    this.response = response;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BWebService getService() { return service; }

  public HttpServletRequest getRequest() { return request; }

  public HttpServletResponse getResponse() { return response; }

  public PrintWriter getWriter()
    throws IOException
  {
    // A servlet response allows either its writer or its output stream, not both, so one op must
    // use only one of them.
    return response.getWriter();
  }

  /**
   * An HtmlWriter on the writer of the response, the same one for
   * each call.
   */
  public javax.baja.io.HtmlWriter getHtmlWriter()
  {
    // Made once, so text written through every call goes into one writer in order.
    if (htmlWriter == null)
    {
      try
      {
        htmlWriter = new javax.baja.io.HtmlWriter(getWriter());
      }
      catch (IOException e)
      {
        // The IOException becomes unchecked, so callers need not handle it.
        throw new IllegalStateException("Cannot open response writer: " + e);
      }
    }
    return htmlWriter;
  }

  public OutputStream getOutputStream()
  {
    try
    {
      return response.getOutputStream();
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot open response stream: " + e);
    }
  }

  public void setContentType(String contentType)
  {
    response.setContentType(contentType);
  }

  /**
   * The parsed "User-Agent" header of the request.
   */
  public UserAgent getUserAgent()
  {
    if (userAgent == null)
    {
      String s = request.getHeader("User-Agent");
      // A missing header is parsed as "".
      userAgent = new UserAgent(s == null ? "" : s);
    }
    return userAgent;
  }

  /**
   * The queries of the ord of this request, each as its scheme parses it.
   */
  public OrdQuery[] getOrdQueries()
  {
    // The ord is parsed again on every call.
    return getOrd().parse();
  }

////////////////////////////////////////////////////////////////
// Servlet
////////////////////////////////////////////////////////////////

  /**
   * Forward this op to the servlet: the path info becomes the
   * part of the request path after the servlet's name.
   */
  public void fw(BWebServlet servlet)
  {
    String path = request.getRequestURI();
    String prefix = "/" + servlet.getServletName();
    // For the servlet "file", "/file/a.txt" gives "/a.txt" and "/file" gives "".
    if (path != null && path.startsWith(prefix))
      pathInfo = path.substring(prefix.length());
    else
      pathInfo = path == null ? "" : path;
  }

  /**
   * The request path after the servlet's name ("" or "/..."), or the
   * whole request path if the op was not forwarded to a servlet.
   */
  public String getPathInfo()
  {
    // Until fw() is called, the whole request path is returned.
    if (pathInfo != null) return pathInfo;
    String path = request.getRequestURI();
    return path == null ? "" : path;
  }

////////////////////////////////////////////////////////////////
// Environment
////////////////////////////////////////////////////////////////

  /**
   * Choose the web environment of this request through the web
   * service; kept for later calls of getWebEnv().
   */
  public IWebEnv initWebEnv()
  {
    // Each call asks the service again and replaces the kept environment.
    webEnv = service.getWebEnv(this);
    return webEnv;
  }

  public IWebEnv getWebEnv()
  {
    // The environment is chosen on first use.
    if (webEnv == null) initWebEnv();
    return webEnv;
  }

  /**
   * The parameter name of the view query of the request's ord, or def
   * if the ord has no view query or the query no such parameter.
   */
  public String getViewParameter(String name, String def)
  {
    javax.baja.naming.ViewQuery q = getViewQuery();
    // Without a view query the default is returned.
    return q == null ? def : q.getParameter(name, def);
  }

  /**
   * The web profile config of this session: the one the session
   * holds as "profileConfig", else the environment's config for the
   * user, which the session then keeps.
   */
  public BWebProfileConfig getProfileConfig()
  {
    HttpSession session = request.getSession(false);
    if (session != null)
    {
      // The config kept in the session wins, so the environment is asked once per session.
      Object c = session.getAttribute("profileConfig");
      if (c instanceof BWebProfileConfig) return (BWebProfileConfig)c;
    }
    BUser user = getUser();
    // Without a user the environment's new config is used; with a user, that user's config.
    BWebProfileConfig config = user == null ? getWebEnv().makeWebProfileConfig()
                                            : getWebEnv().getWebProfileConfig(user);
    // A session is never made here; without one, the config is worked out again on every call.
    if (session != null && config != null) session.setAttribute("profileConfig", config);
    return config;
  }

  /**
   * Send the client to the home page of this request's web
   * environment.
   */
  public void redirectToHome()
    throws IOException
  {
    BOrd home = getWebEnv().getHomePage(this);
    response.sendRedirect(WebUtil.getRedirect(request, WebUtil.toUri(this, request, home)));
  }

  /**
   * The uri of an ord as seen from this request.
   */
  public String toUri(BOrd ord)
  {
    return WebUtil.toUri(this, request, ord);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BWebService service;
  private HttpServletRequest request;
  private HttpServletResponse response;
  private UserAgent userAgent;
  private String pathInfo;
  private IWebEnv webEnv;
  private javax.baja.io.HtmlWriter htmlWriter;
}
