/*
 * Routes HTTP requests sent to the station root. service wraps each request in a WebProcess built
 * with this servlet and turns a WebProcessException into an HTTP error. serviceSpecial and
 * serviceSpecialWb match the URI against fixed paths (robots.txt, favicon, login/logout, webstart,
 * applet jars, /wb) and a table of static resources, and pass work to helper servlets made in the
 * constructor. The constructor reads three license flags from the web service once. init must run
 * before serviceSpecial, because it fills the resource table that serviceSpecial reads.
 */
package com.tridium.web;

import com.tridium.encode.HtmlEncoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FileUtil;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.web.BWebService;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SysServlet is in charge of all system request.  This is the
 * servlet which actually services all system request destined
 * for the / topnode.
 */
public class SysServlet extends HttpServlet
{
  ////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  public SysServlet()
  {
    // Looks up the station's registered BWebService; the one-argument constructor does all the
    // setup.
    this((BWebService)Sys.getService(BWebService.TYPE));
  }
  
  public SysServlet(BWebService service)
  {
    // The helper servlets are created before the service field is set, so any of their
    // constructors that read it back from this servlet would see null.
    initServlets();
    this.service = service;
  
    // read license; flags stay false if the feature cannot be read
    try
    {
      // If getLicenseFeature throws or returns null, the empty catch leaves all three flags false,
      // and applet jar requests are then refused with 403.
      Feature license = service.getLicenseFeature();
  
      // Each flag passes false as the default for a missing key.
      licenseUi      = license.getb("ui",          false);
      licenseWb      = license.getb("ui.wb",       false);
      licenseWbAdmin = license.getb("ui.wb.admin", false);
    } 
    catch (Exception e) 
    {
    }
  }
  
  /** Construction of wbServlet, loginServlet, and webStartServlet one time for this Servlet */
  private final void initServlets()
  {
    wbServlet = new WbServlet(this);
    loginServlet = new LoginServlet(this);
    webStartServlet = new WebStartServlet(this);
  }
  

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  /** Get the license UI flag */
  public boolean licenseUi() { return licenseUi; }
  
  /** Get the license Workbench UI flag */
  public boolean licenseWb() { return licenseWb; }
  
  /** Get the license Workbench Admin UI flag */
  public boolean licenseWbAdmin() { return licenseWbAdmin; }
  
  
////////////////////////////////////////////////////////////////
// Init
////////////////////////////////////////////////////////////////

  public void init()
  {
    // create file resource table
    rcs = new HashMap();
    // Resources come from the web module's rc directory; the cast expects the ord to resolve to a
    // directory.
    BOrd ord = BOrd.make("module://web/com/tridium/web/rc");
    BIDirectory root = (BIDirectory)ord.resolve().get();
    initFileResources(root);
    
    // favicon
    if ((ord = (BOrd)service.get("favicon")) != null)
      this.favicon = (BIFile)ord.resolve(service).get();
  }

  public void initFileResources(BIDirectory dir)
  {
    // Only the immediate children are listed, and each goes through the BIFile overload, so a
    // subdirectory is registered under its own name and its contents are not walked.
    BIFile[] files = dir.listFiles();
    for (int i=0; i<files.length; ++i)
      initFileResources(files[i]);
  }

  public void initFileResources(BIFile file)
  {
    String name = file.getFileName();
    // The key is "/" plus the lowercased file name, so a file Logo.PNG is stored under /logo.png,
    // which matches the lowercased URI lookup in serviceSpecial; a later file with the same
    // lowercased name replaces the earlier one.
    String uri = new StringBuffer("/").append(TextUtil.toLowerCase(name)).toString();
    rcs.put(uri, file);
  }
  
////////////////////////////////////////////////////////////////
// Servicing
////////////////////////////////////////////////////////////////
  
  /** Called back on the server by Baja */
  public void service(HttpServletRequest request,
                      HttpServletResponse response)
    throws IOException
  {
    // Only WebProcessException is turned into an error response here; any other exception
    // propagates to the caller.
    try
    {
      WebProcess proc = new WebProcess(this, request, response);
      proc.service();
    }
    catch(WebProcessException e)
    {
      // The message is HTML-encoded before it becomes the error text; without a message only the
      // status code is sent.
      if (e.getMessage() != null)
        response.sendError(e.code, HtmlEncoder.encode(e.getMessage()));
      else
        response.sendError(e.code, null);
    }
  }

  /**
   * Service request for any grammar.  Return true if 
   * we handled the request, then its guaranteed this
   * method will not be called for the request again.
   */
  public boolean serviceSpecial(HttpServletRequest request,
                                HttpServletResponse response) 
    throws Exception
  {
    // resource request
    String uri = request.getRequestURI();
    if (uri == null) return false;

    String quick = TextUtil.toLowerCase(uri);
    // The robots check uses equalsIgnoreCase on the raw URI, and the later checks use the
    // lowercased copy, so /ROBOTS.TXT and /Login both match.
    if (uri.equalsIgnoreCase("/robots.txt"))
    {
      response.setContentType("text/plain");
      // The fixed body disallows every path for every user agent; its length is the byte count of
      // that body.
      response.setContentLength(ROBOTS_TXT.length);
      response.setHeader("Connection", "close");
      response.getOutputStream().write(ROBOTS_TXT);
      return true;
    }
    else if (quick.equals("/favicon.ico") && favicon != null)
    {
      sendFile(request, response, favicon);
      return true;
    }
    else if (quick.startsWith("/login") || quick.startsWith("/logout"))
    {
      // Matching is by prefix, so /loginx also lands here, and the servlet gets the URI in its
      // original case.
      loginServlet.service(uri, request, response);
      return true;
    }
    else if (quick.startsWith("/webstart"))
    {
      webStartServlet.service(uri, request, response);
      return true;
    }
    else if (uri.startsWith("/wbapplet") && uri.endsWith(".jar"))
    {
      // This check is case-sensitive on the raw URI, so /WBAPPLET/x.jar does not match. The jar is
      // served only when the ui.wb flag was read as true.
      if (!licenseWb())
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
      else
        wbServlet.downloadAppletJar(request, response);
      // True is returned even after a 403, so the request counts as handled.
      return true;
    }
    else 
    {
      // A favicon request with no configured favicon also reaches this lookup, so a resource named
      // favicon.ico can still answer it.
      BIFile resource = (BIFile)rcs.get(quick);
      if (resource != null)
      {
        sendFile(request, response, resource);
        return true;
      }
      
      // if basic auth challenge
      String auth = request.getHeader("Authorization");
      // An Authorization header starting with "hello", in any case, gets a 401 with a Basic
      // challenge that names the station as realm.
      if (auth != null && auth.toLowerCase().startsWith("hello"))
      {
        String realm = Sys.getStation().getStationName();
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + '"');
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return true;
      }
    }
    // False tells the caller that nothing here handled the request.
    return false;
  }

  /**
   * Service request for a user is logged in to a Workbench grammar.
   */
  public boolean serviceSpecialWb(HttpServletRequest request,
                                  HttpServletResponse response,
                                  BUser user)
    throws Exception
  {
    // resource request
    String uri = request.getRequestURI();
    if (uri == null) return false;

    // Any URI whose lowercased form starts with /wb goes to the Workbench servlet, with a locale
    // taken from the request and the user.
    if (TextUtil.toLowerCase(uri).startsWith("/wb"))
    {
      wbServlet.service(uri, request, response, WebUtil.getLocale(request, user));
      return true;
    }
    return false;
  }

  /**
   * Send file.
   */
  public void sendFile(HttpServletRequest request,
                       HttpServletResponse response,
                       BIFile file)
    throws IOException
  {
    // The long file size is narrowed to int for the Content-Length header.
    int size = (int)file.getSize();
    response.setContentType(file.getMimeType());

    // If the file is gzippable and the user-agent supports it, set the encoding now and
    // don't set content length
    String ltype = file.getMimeType().toLowerCase();
    if(service.isGzippable(request, ltype))
    {
      response.setHeader("Content-Encoding", "gzip");
    }
    else  // For non-gzippable, set the content length now
    {
      response.setContentLength(size);
    }

    // The input is opened before the try, so if getOutputStream fails the finally block still
    // closes it.
    InputStream in = file.getInputStream();

    ServletOutputStream out = null;
    try
    {
      out = response.getOutputStream();
      FileUtil.pipe(in, out);
    }
    finally
    {
      // out may still be null here if getOutputStream threw.
      WebUtil.closeOutputStream(out);
      in.close();
    }
  }

  /**
   * Send file.
   */
  public void sendFile(HttpServletResponse response, File file) 
    throws IOException
  {
    int size = (int)file.length();
    // The content type is always the Java archive type, whatever the file holds.
    response.setContentType("application/java-archive");
    response.setContentLength(size);

    InputStream in = new BufferedInputStream(new FileInputStream(file));

    ServletOutputStream out = null;
    try
    {
      out = response.getOutputStream();
      // Unlike the BIFile overload, this copy passes along the length read from file.length().
      FileUtil.pipe(in, size, out);
    }
    finally
    {
      WebUtil.closeOutputStream(out);
      in.close();
    }
  }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
    throws Exception
  {
    // Shows the three license flags as the constructor read them.
    out.startProps("SysServlet");
    out.prop("license.ui",          licenseUi + "");
    out.prop("license.ui.wb",       licenseWb + "");
    out.prop("license.ui.wb.admin", licenseWbAdmin + "");
    out.endProps();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final byte[] ROBOTS_TXT =
    "User-agent: *\nDisallow: /\n".getBytes();
  
  /**
   * Set once in the constructor; init reads the favicon property from it and sendFile asks it
   * about gzip.
   */
  final BWebService service;
  WbServlet wbServlet;
  LoginServlet loginServlet;
  WebStartServlet webStartServlet;
  /**
   * Maps "/" plus a lowercased file name to its BIFile; it is null until init runs.
   */
  private HashMap rcs;
  /**
   * Stays null when the service has no favicon ord.
   */
  private BIFile favicon;
  private boolean licenseUi;
  private boolean licenseWb;
  private boolean licenseWbAdmin;

}
