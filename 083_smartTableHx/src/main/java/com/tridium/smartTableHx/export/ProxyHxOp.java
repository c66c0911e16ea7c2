package com.tridium.smartTableHx.export;

import com.tridium.httpd.HttpRequest;
import com.tridium.httpd.HttpResponse;
import com.tridium.httpd.Httpd;
import com.tridium.httpd.RequestInfo;
import com.tridium.httpd.RequestLine;
import com.tridium.hx.BDefaultHxProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.baja.hx.HxOp;
import javax.baja.naming.OrdTarget;
import javax.baja.security.BPermissionsMap;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.web.BWebProfileConfig;
import javax.baja.web.BWebService;
import javax.baja.web.UserAgent;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ProxyHxOp is not a real Hx operation.  It is backed by a stand-in request and response, a fixed
 * user agent and the default Hx profile, and runs as the given user, the admin user or a super user.
 * 
 */
public class ProxyHxOp
  extends HxOp
{
  /**
   * ProxyWebOp exposes the WebOp constructor.
   */
  public static class ProxyWebOp
    extends WebOp
  {
    public ProxyWebOp(OrdTarget base, BWebService service, HttpServletRequest r, HttpServletResponse s) 
      throws Exception
    {
      super(base, service, r, s);
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // HttpRequest and HttpResponse instances
  ////////////////////////////////////////////////////////////////
    
  /**
   * ProxyHttpRequest allows access to a constructor.
   */
  public static class ProxyHttpRequest
    extends HttpRequest
  {
    public ProxyHttpRequest()
      throws Exception
    {
      // The single "GET " input gives the request a minimal request line; the shared static
      // requestInfo and requestLine are used for every instance.
      super(httpd, requestInfo, requestLine, new ByteArrayInputStream("GET ".getBytes()), null);
    }

    public ProxyHttpRequest(Httpd httpd)
      throws Exception
    {
      // The passed Httpd is ignored; the static httpd is used, just as in the no-argument form.
      super(httpd, requestInfo, requestLine, new ByteArrayInputStream("GET ".getBytes()), null);
    }
    
    public String getRequestURI() { return "/"; } 
  }
  
  /**
   * ProxyHttpResponse allows access to a constructor.
   */
  public static class ProxyHttpResponse
    extends HttpResponse
  {
    public ProxyHttpResponse() throws Exception { super(httpd, new ByteArrayOutputStream()); }
    /**
     * As with the request, the static httpd is used instead of the argument; output goes into a
     * memory buffer that nothing reads.
     */
    public ProxyHttpResponse(Httpd httpd) throws Exception { super(httpd, new ByteArrayOutputStream()); }
  }  
  
  ////////////////////////////////////////////////////////////////
  // static attributes
  ////////////////////////////////////////////////////////////////
   
  private static UserAgent FF = new UserAgent("Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2 (.NET CLR 3.5.30729)");

  private static BUser backupUser = new BUser();
  
  /**
   * Runs before the request fields below exist, so it relies on no other static.
   */
  static
  {
    // Give the backup user the default Hx profile and super user permissions
    BWebProfileConfig config = new BWebProfileConfig(); 
    config.setTypeSpec( BDefaultHxProfile.TYPE.getTypeSpec());
    backupUser.add("web_WebProfileConfig", config);
    backupUser.setPermissions(BPermissionsMap.SUPER_USER);
  }

  public static RequestInfo requestInfo = new RequestInfo(null, null, "localhost", "localhost", "serverName", "http", 80, null);
  public static RequestLine requestLine = new RequestLine();
  public static Httpd httpd = new Httpd();
  public static ProxyHttpRequest request;
  public static ProxyHttpResponse response;
  static
  {
    // Exceptions are swallowed, so if setup fails, request and response stay null and the
    // constructor taking only a base hands null to ProxyWebOp.
    try { requestLine.read(new ByteArrayInputStream("GET ".getBytes()));  } catch (Exception e) { }
    try 
    { 
      request = new ProxyHttpRequest();
      response = new ProxyHttpResponse();
      // Request and response are linked both ways and are shared by every ProxyHxOp built from a
      // base.
      request.response = response;
      response.request = request;
    } catch (Exception e) { }
  }
      
  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////
  
  public UserAgent getUserAgent() { return FF; }

  /**
   * Order of choice: the explicit user, then the admin from the user service, then the super-user
   * backup when the service lookup throws.
   */
  public BUser getUser() 
  { 
    if (user != null) 
      return user; 
    
    try
    {
      // Tries to get the admin user from the UserService
      return ((BUserService)Sys.getService(BUserService.TYPE)).getAdmin();
    }
    catch (Exception e)
    {
      // Otherwise, it just uses the backup user.
      return backupUser;
    }
  }
  private final void clearUser() { user = null; }
    
  public ProxyHxOp(OrdTarget base, BUser user) throws Exception
  { 
    // The user is set after the delegated constructor, since that constructor clears it.
    this(base);
    this.user = user;
  }

  public ProxyHxOp(OrdTarget base) throws Exception
  { 
    // Requires a running web service, and uses the shared static request and response with the
    // default Hx profile.
    super(new ProxyWebOp(base, (BWebService)Sys.getService(BWebService.TYPE), request, response)); 
    clearUser();
    setProfile(BDefaultHxProfile.INSTANCE); 
  }
  /**
   * A wrapped real WebOp keeps the op's own user.
   */
  public ProxyHxOp(WebOp webOp) throws Exception { super(webOp); this.user = webOp.getUser(); }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  
  private BUser user;
}
