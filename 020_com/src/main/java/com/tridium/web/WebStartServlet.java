/*
 * Serves a station's web-start endpoints under /webstart/: a raw parameters file, JNLP and
 * launcher files, HTML download pages that redirect to them, a stylesheet, icons and an installer
 * download. service checks the web-start config and license on every request and then dispatches
 * by path. The download pages refresh to the *_download paths. Those redirect to
 * *_redirect/<station>.jnlp or .nwl, whose handlers generate the file and keep the original query
 * string, so a path= parameter ends up in a session cookie. The static state is shared by all
 * instances: the lazily found web service, the config-change timestamp that drives Last-Modified
 * and 304 replies, and the JnlpOptions singleton that reads lib/nre.properties and
 * lib/brand.properties once.
 */
package com.tridium.web;

import com.tridium.httpd.CookieUtil;
import com.tridium.net.HttpUtil;
import com.tridium.sys.license.Brand;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.baja.file.BFileScheme;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.io.HtmlWriter;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.log.Log;
import javax.baja.naming.BLocalScheme;
import javax.baja.naming.BModuleScheme;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.Base64;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebService;
import javax.baja.web.BWebStartConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each instance holds the SysServlet passed to its constructor. Its handlers use that servlet for
 * the license check, for sending files and for the web service's logo.
 */
public class WebStartServlet
{
  /**
   Handle a request.
   @param path the request path.
   @exception Exception if an error occurs handling the request.
   */
  public void service(String path, HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // The config is read through getWebStartConfig, which also stores the web service in the
    // static field. The download-page branches below pass that field on, so this call must come
    // first.
    boolean isEnabled = getWebStartConfig().getWebStartEnabled();
    boolean isLicensed = sys.licenseWb();

    //Do not do anything if web start is disabled in the config
    //Also do a license check on wbwebstart in each request:
    // this way if a station relicensed at runtime we won't have to restart station.

    if("/webstart/webstartparams".equals(path)) // raw config parms
    {
      // Only this path is matched case-sensitively. It answers a refusal with a localized text
      // body and a 403, while the other paths get a bare error.
      if(!isEnabled)
      {
        sendStatusWithMessage(request, response, 403, "webStart.notEnabled");
      }
      else if(!isLicensed)
      {
        sendStatusWithMessage(request, response, 403, "webStart.notLicensed");
      }
      else  {
        getInitialWebStartParameters(request, response);
      }
      return;
    }

    // Every path except the parameters file gets a plain 403 when either flag is false.
    if(!isLicensed || !isEnabled)
    {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    // The remaining paths are matched in lower case, so /WebStart/JNLP is handled like
    // /webstart/jnlp.
    String pathLO = path.toLowerCase();

    if("/webstart/jnlp".equals(pathLO))
    {
      // Sends the HTML page whose zero-delay refresh leads to /webstart/jnlp_download.
      generateJnlpDownloadPage(webService, request, response);
      return;
    }
    else
    if("/webstart/jnlp_download".equals(pathLO))
    {
      getJnlpRedirectForHost(request, response);
      return;
    }
    else if("/webstart/nwl_download".equals(pathLO))
    {
      getWbliteRedirectForHost(request, response);
      return;
    }
    else
    if(pathLO.startsWith("/webstart/jnlp_redirect/"))
    {
      // Any name after jnlp_redirect/ yields the same JNLP; the station name in the path is never
      // read back.
      generateJnlpForWebStartApp(request, response);
      return;
    }
    else if (pathLO.startsWith("/webstart/nwl_redirect/"))
    {
      generateWbLiteFileForWebStartApp(request, response);
      return;
    }
    else
    if("/webstart/wbwebstart.jnlp".equals(pathLO))
    {
      // The JNLP's own href attribute points at this fixed path, so a re-fetch gets the same
      // generated content.
      generateJnlpForWebStartApp(request, response);
      return;
    }
    else
    if("/webstart/jnlpdownload.css".equals(pathLO))
    {
      getJnlpDownloadPageCss(request, response);
      return;
    }
    else
    if("/webstart/shortcut-icon".equals(pathLO))
    {
      getShortcutIcon(request, response);
      return;
    }
    else
    if("/webstart/app-icon".equals(pathLO))
    {
      getBrandAppIcon(request, response);
      return;
    }
    else
    if("/webstart/nwl".equals(pathLO) || "/webstart/launcher.nwl".equals(pathLO))
    {
      generateWbLiteDownloadPage(webService, request, response);
      return;
    }
    else if(pathLO.equals("/webstart/niagaraweblauncher.msi"))
    {
      // When the installer link is a file: ORD, the file is served from this station; otherwise
      // the client is redirected to the link. Any exception, including a failed resolve or cast,
      // is traced and falls back to a redirect to a fixed download site.
      try
      {
        String msiHref = getNWLInstallLink(request);
        if(msiHref.startsWith("file:/"))
        {
          sys.sendFile(request, response, (BIFile) BOrd.make(msiHref).resolve().get());
        }
        else
        {
          response.sendRedirect(getNWLInstallLink(request));
        }
      }
      catch(Exception e)
      {
        log.trace("Cannot obtain Niagara Web Launcher executable", e);
        response.sendRedirect("https://www.launcher-downloads.example");
      }
      return;
    }

    // otherwise not found

    response.sendError(HttpServletResponse.SC_NOT_FOUND);

  }

  /**
   * Builds the installer URL in two steps. The base is niagara.webLauncher.installer.downloadURL
   * prefixed with file:/ when that property is set, else DEFAULT_NWL_DOWNLOAD_URL. Then the 64-bit
   * installer name is added when the user-agent contains Win64, otherwise the x86 one. For
   * example, with the property unset and a Win64 agent, the result is DEFAULT_NWL_DOWNLOAD_URL +
   * "/NiagaraWebLauncher.msi".
   */
  private final String getNWLInstallLink(HttpServletRequest request)
  {
    String defaultDownloadUrl = System.getProperty("niagara.webLauncher.installer.downloadURL");
    String downloadBaseUrl;

    if(defaultDownloadUrl == null)
    {
      downloadBaseUrl = DEFAULT_NWL_DOWNLOAD_URL;
    }
    else
    {
      downloadBaseUrl = new StringBuffer("file:/").append(defaultDownloadUrl).toString();
    }
    String msiHref;
    if(request.getHeader("user-agent").indexOf("Win64")>-1)
    {
      msiHref = new StringBuffer().append(downloadBaseUrl).append("/NiagaraWebLauncher.msi").toString();
    }
    else
    {
      msiHref = new StringBuffer().append(downloadBaseUrl).append("/NiagaraWebLauncher-x86.msi").toString();
    }
    return msiHref;
  }

  /**
   * Looks up the message key in the web lexicon, using the locale of the requesting client rather
   * than the station's. It writes the text as the body and then sets the given status.
   */
  private final void sendStatusWithMessage(HttpServletRequest request, HttpServletResponse response, int statusCode, String message)
    throws Exception
  {
    WebStartJnlpContext jnlpCx = new WebStartJnlpContext(request);
    String warningMsg = (Lexicon.make("web", jnlpCx)).get(message);
    PrintWriter out = response.getWriter();
    out.write(warningMsg);
    out.close();
    response.setStatus(statusCode);
  }

  /**
   Send a host-specific JNLP redirect to the requesting host.
   */
  public void getJnlpRedirectForHost(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // Builds /webstart/jnlp_redirect/<stationName>.jnlp. For a station named Plant1 that is
    // /webstart/jnlp_redirect/Plant1.jnlp.
    StringBuffer bufLO = new StringBuffer("/webstart/jnlp_redirect/");
    bufLO.append(Sys.getStation().getStationName());
    bufLO.append(".jnlp");

    String action = bufLO.toString();
    // The original query string is carried over, so a path= parameter reaches
    // generateJnlpForWebStartApp and becomes the start-path cookie.
    if(request.getQueryString()!=null)
    {
      action = new StringBuffer().append(action).append('?').append(request.getQueryString()).toString();
    }

    response.setContentType("application/x-java-jnlp-file");
    response.sendRedirect(WebUtil.getRedirect(request, action));
  }

  /**
   Send a host-specific Niagara Web Launcher redirect to the requesting host.
   */
  public void getWbliteRedirectForHost(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // Same as the JNLP redirect, but it targets the .nwl path and declares the launcher content
    // type.
    String action = getWbLiteStationRedirectPath();

    if (request.getQueryString() != null)
    {
      action = new StringBuffer().append(action).append('?').append(request.getQueryString()).toString();
    }

    response.setContentType("application/x-niagara-weblauncher");
    response.sendRedirect(WebUtil.getRedirect(request, action));
  }

  /**
   * For a station named Plant1 this returns /webstart/nwl_redirect/Plant1.nwl. It is public and
   * static, so it needs no servlet instance.
   */
  public static String getWbLiteStationRedirectPath()
  {
    StringBuffer bufLO = new StringBuffer("/webstart/nwl_redirect/");
    bufLO.append(Sys.getStation().getStationName());
    bufLO.append(".nwl");

    return bufLO.toString();
  }

  static String getCodeBaseHref(HttpServletRequest request)
  {
    final StringBuffer result = new StringBuffer();

    String scheme = request.getScheme();
    int port = request.getServerPort();
    result.append(scheme).append("://");
    result.append(request.getServerName());
    if ((scheme.equalsIgnoreCase("https") && (port != 443)) ||
      (scheme.equalsIgnoreCase("http") && (port != 80))) // host:port form
    {
      result.append(':').append(port);
    }
    result.append(WebUtil.getAbsolutePathBase(request));

    return result.toString();
  }

  /**
   * Returns a host-less href. It resolves against the codebase to the fixed wbwebstart.jnlp
   * endpoint.
   */
  private final String getJnlpHref(HttpServletRequest request)
  {
    final StringBuffer result = new StringBuffer();

    result.append(WebUtil.getAbsolutePathBase(request)).append("webstart/wbwebstart.jnlp");

    return result.toString();
  }

  /**
   * The jar name embeds the web module's vendor version, so the jar href changes whenever that
   * module's version changes.
   */
  static String getAppletHref()
  {
    String appletWbVersionStr = Sys.getRegistry().getModule("web").getVendorVersion().toString();
    return new StringBuffer("wbapplet-").append(appletWbVersionStr).append(".jar").toString();
  }

  /**
   Generate a JNLP file for the specified
   wbwebstart.
   @throws IOException if an I/O error occurs generating the response.
   */
  public void generateJnlpForWebStartApp(HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
    // Declared outside the try so that finally can close whichever writer was obtained.
    PrintWriter writer = null;
    try
    {
      // Conditional GET check. A 304 is sent only when there is no query string and the client's
      // If-Modified-Since is at or after the second-truncated config timestamp. Requests with a
      // query always regenerate, because the query carries a per-request path.
      long jnlpModificationDate = getJnlpModificationDate();
      long requestModificationDate =
        request.getDateHeader("If-Modified-Since"); // est. lastMod date from request
      if (request.getQueryString() == null && requestModificationDate != -1 &&
        jnlpModificationDate <= requestModificationDate)
      {
        response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }
      // This is null when nre.properties is missing or has no webstart.java.options; the
      // java-vm-args attribute is then left out.
      String vmArgs = JnlpOptions.instance().getJavaVmOptions();
      String webBase = WebUtil.getAbsolutePathBase(request);

      // The encoding is set before getWriter, because a servlet writer takes its charset when it
      // is obtained; this keeps the bytes consistent with the UTF-8 XML declaration.
      response.setCharacterEncoding("UTF-8");
      writer = response.getWriter();
      // write the JNLP tag and context info (e.g. codebase, href)
      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      // Every value taken from config, request or brand data passes through escapeXml before it
      // goes into an attribute or element.
      writer.write("<jnlp spec=\"7.0+\" codebase=\"" + escapeXml(getCodeBaseHref(request)) + "\"" +
        " href=\"" + escapeXml(getJnlpHref(request)) + "\">\n");

      // write out JNLP information for client application
      writer.write("  <information>\n");
      // The title is the config's app title pattern, filled in from this request's server and
      // station.
      writer.write("    <title>" + escapeXml(getTitle(request)) + "</title>\n");
      writer.write("    <vendor>" + escapeXml(getVendor()) + "</vendor>\n");
      writer.write("    <icon href=\"" + escapeXml(webBase) + "webstart/shortcut-icon\" />\n");
      // if one or the other shortcut prefs are enabled, the <shortcut> tag is written
      // add submenu if create | start menu option
      if (createMenuShortcut() ||
        createDesktopShortcut()) // shortcut prefs
      {
        writer.write("    <shortcut online=\"true\" install=\"false\">\n");

        if (createMenuShortcut())
        {
          writer.write("      <menu submenu=\"" + escapeXml(getSubMenuText(request)) + "\" />\n");
        }
        if (createDesktopShortcut())
        {
          writer.write("      <desktop />\n");
        }
        writer.write("    </shortcut>\n");
      }

      writer.write("  </information>\n");

      // all-permission codebase
      writer.write("  <security>\n");
      writer.write("    <all-permissions/>\n");
      writer.write("  </security>\n");

      // add JVM args to J2SE statement
      writer.write("  <resources>\n");
      writer.write("    <java version=\"1.8+\" href=\"http://java.sun.com/products/autodl/j2se\"");
      if (vmArgs != null)
      {
        writer.write(" java-vm-args=\"" + escapeXml(vmArgs) + '"');
      }
      writer.write(" />\n");

      // resource for wbapplet-<version>.jar
      writer.write("    <jar href=\"" + getAppletHref() + "\" main=\"true\"/>\n");

      writer.write("  </resources>\n");

      // write out JNLP parameters
      writer.write("  <application-desc main-class=\"WbWebStartApp\">\n");

      // The list holds the Base64-encoded title and, when a brand app icon is configured, a -icon
      // flag.
      for (Iterator it = getArguments(); it.hasNext(); )
      {
        String arg = (String) it.next();
        writer.write("    <argument>" + escapeXml(arg) + "</argument>\n");
      }
      writer.write("  </application-desc>\n");
      writer.write("  <update check=\"always\" policy=\"always\"/>\n");
      writer.write("</jnlp>\n");

      setJnlpCookies(request, response);

      // A JNLP built for a particular path= query is marked never-cache, so a later request with
      // another path is not answered from cache.
      if (request.getQueryString() != null) HttpHeaderUtil.neverCache(response);

      // Uses the same second-truncated value as the 304 check. A client that echoes it back gets
      // 304 until onWebStartConfigChanged moves the timestamp.
      response.setDateHeader("Last-Modified", getJnlpModificationDate());
      response.setContentType("application/x-java-jnlp-file");
      response.setStatus(HttpServletResponse.SC_OK);
    }
    finally
    {
      if (writer != null) writer.close();
    }
  }

  /**
   * Writes a one-line launcher file of the form host=<codebase URL>. It uses the same 304 and
   * never-cache rules as the JNLP and declares the launcher content type.
   */
  void generateWbLiteFileForWebStartApp(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    HtmlWriter writer = new HtmlWriter(response.getWriter());
    try
    {
      long jnlpModificationDate = getJnlpModificationDate();
      long requestModificationDate = request.getDateHeader("If-Modified-Since");
      if (request.getQueryString() == null && requestModificationDate != -1 && jnlpModificationDate <= requestModificationDate)
      {
        response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }

      JnlpOptions.instance().getJavaVmOptions();

      response.setCharacterEncoding("UTF-8");
      writer.write("host=" + getCodeBaseHref(request));
      writer.write("\n");

      if (request.getQueryString() != null) HttpHeaderUtil.neverCache(response);

      response.setDateHeader("Last-Modified", getJnlpModificationDate());
      response.setContentType("application/x-niagara-weblauncher");
      response.setStatus(HttpServletResponse.SC_OK);
    }
    finally
    {
      writer.close();
    }
  }

/////////////////////////////////////////////////////////////////
// WebStartServlet
/////////////////////////////////////////////////////////////////

  private static String escapeXml(String text)
  {
    // A null input returns null. Otherwise the five XML special characters are replaced by
    // entities; for example a"b<c becomes a&quot;b&lt;c.
    if (text == null) return null;
    StringBuffer buf = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&apos;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * Truncates to whole seconds because HTTP date headers carry second precision. For example,
   * 1234567 ms becomes 1234000, so an echoed Last-Modified compares equal rather than one second
   * short.
   */
  private static final long getJnlpModificationDate()
  {
    // round down to nearest second (e.g. unit of granularity of date header)
    return (jnlpTimestamp / 1000) * 1000;
  }

  /**
   This notifies the servlet that web start config parameters have changed,
   which resets the last-modified date of the generated JNLP file.
   */
  public static void onWebStartConfigChanged()
  {
    // Moves the timestamp forward, so the next conditional request fails the <= test and receives
    // a freshly generated file.
    jnlpTimestamp = System.currentTimeMillis();
  }

  private final boolean createMenuShortcut()
  {
    return getWebStartConfig().getCreateStartMenuShortcut();
  }

  private final boolean createDesktopShortcut()
  {
    return getWebStartConfig().getCreateDesktopShortcut();
  }

  /**
   * The folder-name pattern is formatted against a ShortcutFormatValues built from this request.
   */
  private final String getSubMenuText(HttpServletRequest request)
  {
    ShortcutFormatValues values = new ShortcutFormatValues(request);
    return getWebStartConfig().getShortcutFolderName().format(values);
  }

  /**
   * The title pattern is formatted against the same kind of request-based values as the shortcut
   * folder.
   */
  private final String getTitle(HttpServletRequest request)
  {
    ShortcutFormatValues values = new ShortcutFormatValues(request);
    return getWebStartConfig().getAppTitle().format(values);
  }

  private final String getVendor()
  {
    return JnlpOptions.instance().getBrandVendor();
  }

  /**
   * The title is sent as the Base64 form of its UTF-8 bytes, prefixed with "-title ".
   */
  private final Iterator getArguments()
    throws Exception
  {
    JnlpOptions opts = JnlpOptions.instance();
    ArrayList jnlpArgs = new ArrayList();
    jnlpArgs.add(new StringBuffer("-title ").append(encodeArgumentText(opts.getAppTitle())).toString());
    // -icon is added only when brand.properties set webstart.icon. That is the same condition
    // under which /webstart/app-icon returns a file instead of 404.
    final boolean HAS_BRAND_APP_ICON = opts.hasBrandAppIcon();
    if (HAS_BRAND_APP_ICON) jnlpArgs.add("-icon");

    return jnlpArgs.iterator();
  }

  /**
   * Takes the UTF-8 bytes of the value and encodes them with the platform's Base64 utility.
   */
  private static final String encodeArgumentText(final String valToEncode) throws Exception
  {
    return Base64.encode(valToEncode.getBytes("UTF-8"));
  }

  /**
   A cookie is sent that records the 'path' query parm in the HTML download page URL if present.
   This way the wbwebstart applet can retrieve the complete <code>Ord</code> of the activity displayed
   on the client that is requesting the JNLP file.
   */
  private final void setJnlpCookies(HttpServletRequest request, HttpServletResponse response)
  {
    // Splits the query on & and turns each path= token into a URL-decoded session cookie. For
    // example, path=station%3A%7Cslot%3A%2FA gives the cookie value station:|slot:/A. Tokens with
    // other names are ignored.
    String queryString = request.getQueryString();
    if (queryString != null)
    {
      StringTokenizer toker = new StringTokenizer(queryString, "&");
      while (toker.hasMoreTokens())
      {
        String nextToken = toker.nextToken();
        if (nextToken.startsWith(PATH_QUERY_PREFIX))
        {
          try
          {
            // decode and create a cookie named 'niagara_webstart_path'
            // with value of the specified <code>Ord</code>
            String pathParm = URLDecoder.decode(
              nextToken.substring(PATH_QUERY_PREFIX.length()), "UTF-8");
            // The cookie name is obtained from CookieUtil for this request instead of using the
            // constant as it stands.
            final String niagaraWebstartPathCookieName = CookieUtil.getCookieName(request, INITIAL_PATH_COOKIE_NAME);
            Cookie startPathCookie = new Cookie(niagaraWebstartPathCookieName, pathParm);
            // set the path on the cookie to be the station's base URL
            // this way the value is not sent back by the client if the user
            // navigates to a different station and triggers the startup of wbwebstart applet
            // on that host too.
            startPathCookie.setPath(WebUtil.getAbsolutePathBase(request));
            startPathCookie.setMaxAge(-1); // never persist: session expires when client closes browser.
            response.addCookie(startPathCookie);
          }
          catch (UnsupportedEncodingException e)
          {
            // should not happen!
            e.printStackTrace();
          }
        }
      }
    }
  }


  /**
   Send the shortcut icon associated with the web start application installer pages and JNLP.
   This icon is specified in the JNLP file associated with the application so that a home screen
   icon for the web start application can be created for each client that downloads the wbwebstart.jnlp file.
   */
  private final void getShortcutIcon(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // This is the brand's webstart.shortcut.icon when set, otherwise the workbench icon in the
    // icons module.
    sendImageFile(JnlpOptions.instance().getShortcutIconOrd(), request, response);
  }

  /**
   Send the brand-specific icon used in lieu of the default Niagara app icon as the home screen icon and
   window manager icon (e.g. taskbar).
   */
  private final void getBrandAppIcon(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    final JnlpOptions JNLP_OPTS = JnlpOptions.instance();
    // A missing brand icon returns 404 rather than a default image.
    if (!JNLP_OPTS.hasBrandAppIcon()) response.sendError(HttpServletResponse.SC_NOT_FOUND);
    else
    {
      sendImageFile(JNLP_OPTS.getBrandAppIconOrd(), request, response);
    }
  }

  private final void sendImageFile(
    final String resolutionIconOrdText, HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // The ORD is normalized before it is parsed, so the scheme checks apply to the same queries
    // that resolve will use.
    final BOrd ICON_ORD = BOrd.make(resolutionIconOrdText).normalize();
    boolean isLocalModuleOrFileTypeOrd = false;
    if (!ICON_ORD.isNull())
    {
      boolean isRemote = false;
      boolean isThirdParty = false;
      final OrdQuery[] THE_QUERIES = ICON_ORD.parse();
      int i = 0;
      while (i < THE_QUERIES.length)
      {
        if (BModuleScheme.INSTANCE.getId().equals(THE_QUERIES[i].getScheme()))
        {
          isLocalModuleOrFileTypeOrd = true;
        }
        else if (BFileScheme.INSTANCE.getId().equals(THE_QUERIES[i].getScheme()))
        {
          final FilePath FILE_PATH = (FilePath) THE_QUERIES[i];
          // A file query outside workbench/webstart does not set the flag, and it is traced only
          // when trace is on.
          if (isValidImageDirectory(FILE_PATH))
          {
            isLocalModuleOrFileTypeOrd = true;
          }
          else
          {
            if (log.isTraceOn())
              log.trace("Forbidden file path for web start brand image: " + FILE_PATH);
          }
        }
        else if (THE_QUERIES[i].isHost())
        {
          // A host query is accepted only for the local scheme; any other host marks the ORD as
          // remote.
          final boolean LOCAL_HOST_FOUND = BLocalScheme.INSTANCE.getId().equals(THE_QUERIES[i].getScheme());
          if (!LOCAL_HOST_FOUND)
          {
            isRemote = true;
          }
        }
        else
        {
          isThirdParty = true;
        }
        i++;
      }
      // lets allow image file resolutions from local modules or indicated folder on the local host
      if (isLocalModuleOrFileTypeOrd && !isRemote && !isThirdParty)
      {
        // Passing the scheme checks is not enough: resolveImageFile also rejects directories and
        // non-image MIME types, and either rejection ends in the 404 below.
        BIFile iconFile = resolveImageFile(ICON_ORD);
        if (iconFile != null)
        {
          sys.sendFile(request, response, iconFile);
          return;
        }
      }
    }
    response.sendError(HttpServletResponse.SC_NOT_FOUND);
  }

  /**
   * Returns the resolved file only when it is not a directory and has an accepted image MIME type.
   * It returns null on an unresolved ORD or on any other exception, and traces the cause when
   * trace is on.
   */
  private final BIFile resolveImageFile(BOrd resolutionOrd)
  {
    try
    {
      BIFile icon = (BIFile) resolutionOrd.resolve().get();
      boolean isDirectory = icon.isDirectory();
      boolean isValidImageType = isValidImageFileType(icon);
      return !(isDirectory || !isValidImageType) ? icon : null;
    }
    catch (UnresolvedException ure)
    {
      if (log.isTraceOn())
        log.trace("Could not resolve brand image ord for web start: " + resolutionOrd.toDebugString());
      return null;
    }
    catch (Exception e)
    {
      // this would include permission exception
      if (log.isTraceOn()) log.trace("Error getting brand image for web start.", e);
      return null;
    }

  }

  /**
   * Accepts only sys-home-absolute paths with exactly three names, the first two being workbench
   * and webstart, which means a file directly in that folder. For example, names workbench,
   * webstart, logo.png pass; workbench, webstart, x, logo.png and workbench, logo.png do not.
   */
  private final boolean isValidImageDirectory(final FilePath folderToCheck)
  {
    if (folderToCheck.isSysHomeAbsolute())
    {
      final String[] THE_NAMES = folderToCheck.getNames();
      if (THE_NAMES.length == 3 &&
        "workbench".equals(THE_NAMES[0]) &&
        "webstart".equals(THE_NAMES[1]))
        return true;
    }
    return false;
  }

  /**
   * Only GIF, PNG, ICO and JPEG MIME types are served; any other type, including null, is
   * rejected.
   */
  private final boolean isValidImageFileType(final BIFile iconFile)
  {
    final String MIME_TYPE = iconFile.getMimeType();

    return (("image/gif".equals(MIME_TYPE)) ||
      ("image/png".equals(MIME_TYPE)) ||
      ("image/x-icon".equals(MIME_TYPE)) ||
      ("image/jpeg".equals(MIME_TYPE)));

  }

  /**
   Return the WebStart config parms to send to the WbWebStart applet before anything else happens.
   @throws IOException if an I/O error occurs generating the response.
   */
  private final void getInitialWebStartParameters(HttpServletRequest request,
                                                  HttpServletResponse response)
    throws Exception
  {
    // send raw properties file
    response.setContentType("text/plain");
    // Properties.store writes ISO-8859-1 with unicode escapes, so the declared charset matches the
    // bytes on the wire.
    response.setCharacterEncoding("ISO-8859-1");
    Properties props = new Properties();
    OutputStream out = response.getOutputStream();
    final String ORIGIN = WebUtil.getAbsolutePathBase(request);
    try
    {
      // The timeouts default to 60000 ms and the file extensions to pdf. Each can be overridden by
      // the named system property.
      props.setProperty("httpConnectTimeout",
        System.getProperty("niagara.applet.httpConnectTimeout", "60000"));
      props.setProperty("defaultReadTimeout",
        System.getProperty("niagara.applet.defaultReadTimeout", "60000"));
      props.setProperty("browserFileExts",
        System.getProperty("niagara.webstart.browserFileExts", "pdf"));

      // The logo property is present only when the web service yields a logo spec. With base B and
      // spec S its value is B + "ord?" + S.
      String logoSpec = WebUtil.getLogo(sys.service);
      if (logoSpec != null)
        // the 'logo' property is the logo ord prefixed with
        // the station's base path and 'ord?'
        props.setProperty("logo", new StringBuffer().append(ORIGIN).append("ord?")
                                    .append(logoSpec).toString());

      // store writes a comment line, a timestamp line, then one key=value line per property.
      props.store(out, "");
    }
    finally
    {
      if (out != null) out.close();
    }
  }

  /**
   Generate the html page used
   for downloading wbwebstart.jnlp.
   @throws IOException if an I/O error occurs generating the response.
   */
  private final void generateJnlpDownloadPage(BWebService service,
                                              HttpServletRequest request,
                                              HttpServletResponse response)
    throws IOException
  {
    HtmlWriter out = null;
    String origin = WebUtil.getAbsolutePathBase(request);
    // The lexicon uses the client's locale through WebStartJnlpContext.
    Lexicon lexicon = Lexicon.make("web", new WebStartJnlpContext(request));
    try
    {
      response.setCharacterEncoding("UTF-8");
      response.setContentType("text/html");
      // Whether the content-encoding header is set is decided by the web service for this request
      // and content type.
      if (service.isGzippable(request, "text/html"))
      {
        response.setHeader("content-encoding", "gzip");
      }
      out = new HtmlWriter(response.getWriter());

      out.println("<!DOCTYPE html>");
      out.println("<html>");
      out.println("<head>");
      out.w("<title>").safe(lexicon.getText("webStart.download.title")).w("</title>").println();
      out.println("<meta http-equiv='Content-type' content='text/html;charset=UTF-8'>");
      out.println("<link rel='stylesheet' type='text/css' href='" + origin +
        "webstart/jnlpdownload.css'>");
      // The zero-delay refresh sends the browser straight to jnlp_download, while the anchor
      // written below gives the same target as a manual link.
      out.println("<meta http-equiv='refresh' content='0;url=" + origin +
        "webstart/jnlp_download'>");
      out.println("</head>");
      out.println("<body>");
      out.println("<div class=\"jnlp-download-title\">");
      out.safe(lexicon.getText("webStart.download.title"));
      out.println("</div>");
      out.println("<div class=\"jnlp-download-instructions\">");
      out.w("<div class=\"jnlp-downloading-msg\">")
        .safe(lexicon.getText("webStart.download.getFile")).w("</div>");
      out.nbsp().a(origin + "webstart/jnlp_download", lexicon.getText("webStart.download.getFileLink")).println();
      out.println("<p>");
      out.safe(lexicon.getText("webStart.download.getJre"));
      out.println("<br>");
      out.safe(lexicon.getText("webStart.download.runFile"));
      out.println("<br>");
      out.safe(lexicon.getText("webStart.download.closeBrowser"));

      // Exactly one shortcut hint is added: the combined one when both shortcut options are on,
      // else the menu or desktop hint, else none.
      if (createMenuShortcut() && createDesktopShortcut())
      {
        out.println("<br>");
        out.safe(lexicon.getText("webStart.download.useShortcut"));
      }
      else if (createMenuShortcut())
      {
        out.println("<br>");
        out.safe(lexicon.getText("webStart.download.useMenuShortcut"));
      }
      else if (createDesktopShortcut())
      {
        out.println("<br>");
        out.safe(lexicon.getText("webStart.download.useDesktopShortcut"));
      }
      out.println("</p>");
      out.println("</div>");
      out.println("</body>");
      out.println("</html>");
    }
    finally
    {
      if (out != null) out.close();
    }
  }

  private final void getJnlpDownloadPageCss(HttpServletRequest request,
                                            HttpServletResponse response)
    throws IOException
  {
    // The stylesheet is a resource of the web module; both download pages link to it through
    // /webstart/jnlpdownload.css.
    BOrd resRes = BOrd.make("module://web/com/tridium/web/rc/jnlpdownload.css");
    sys.sendFile(request, response, (BIFile) resRes.resolve().get());
  }

  /**
   Generate the html page used
   for downloading the Niagara Web Launcher file.
   @throws IOException if an I/O error occurs generating the response.
   */
  private final void generateWbLiteDownloadPage(BWebService service,
                                                HttpServletRequest request,
                                                HttpServletResponse response)
    throws IOException
  {
    // Resolved up front with the client's locale; every text on the launcher page comes from this
    // lexicon.
    Lexicon lexicon = Lexicon.make("web", new WebStartJnlpContext(request));

    HtmlWriter out = null;
    String origin = WebUtil.getAbsolutePathBase(request);
    try
    {
      response.setCharacterEncoding("UTF-8");
      response.setContentType("text/html");
      if (service.isGzippable(request, "text/html"))
      {
        response.setHeader("content-encoding", "gzip");
      }
      out = new HtmlWriter(response.getWriter());

      out.println("<!DOCTYPE html>");
      out.println("<html>");
      out.println("<head>");
      out.w("<title>").safe(lexicon.getText("nwl.title")).w("</title>").println();
      out.println("<meta http-equiv='Content-type' content='text/html;charset=UTF-8'>");
      out.println("<link rel='stylesheet' type='text/css' href='" + origin +
        "webstart/jnlpdownload.css'>");
      // The refresh leads to nwl_download, which redirects to the station-named .nwl file.
      out.println("<meta http-equiv='refresh' content='0;url=" + origin +
        "webstart/nwl_download'>");
      out.println("</head>");
      out.println("<body>");
      out.println("<div class=\"nql-download-title\">");
      out.safe(lexicon.getText("nwl.title"));
      out.println("</div>");
      out.println("<div class=\"nwl-download-instructions\">");
      out.w("<div class=\"nwl-downloading-msg\">")
        .safe(lexicon.getText("nwl.download.getFile")).w("</div>");
      out.nbsp().a(origin + "webstart/nwl_download", lexicon.getText("nwl.download.getFileLink")).println();
      out.println("<p>");


      // The installer href is a fixed root-relative path that service matches after lower-casing.
      // The label is already html-safe, so it is written raw.
      final String LINK_TEXT = new StringBuffer("<a id=\"niagara_webLauncherExternalLink\" href=\"").
        append("/webstart/NiagaraWebLauncher.msi").append("\">").
        append(lexicon.getHtmlSafe("nwl.link.installer")).append("</a>").toString();
      // The getNWL text takes one argument, filled with a single space, and is followed directly
      // by the installer link.
      out.w(new StringBuffer().append(lexicon.getHtmlSafeText("nwl.download.getNWL", new Object[]{" "})).append(LINK_TEXT).toString());
      out.println("<br>");
      out.safe(lexicon.getText("nwl.download.runFile"));
      out.println("<br>");
      out.safe(lexicon.getText("nwl.download.closeBrowser"));
      out.println("</p>");
      out.println("</div>");
      out.println("</body>");
      out.println("</html>");
    }
    finally
    {
      if (out != null) out.close();
    }
  }

  /**
   * Stores the web service in a static field on the first call and returns its current web-start
   * config each time, so config edits are seen per call.
   */
  private static final BWebStartConfig getWebStartConfig()
  {
    // look up the web service on first use
    if (webService == null)
    {
      webService = (BWebService) Sys.getService(BWebService.TYPE);
    }
    return webService.getWebStartConfig();
  }


  /**
   * Minimal context that carries only the client's language; facets, user and base all return
   * null. It is used to localize lexicon text and the station display name per request.
   */
  private static class WebStartJnlpContext implements Context
  {
    String lang;

    public String getLanguage()
    {
      return this.lang;
    }

    public BObject getFacet(String name)
    {
      return null;
    }

    public BFacets getFacets()
    {
      return null;
    }

    public BUser getUser()
    {
      return null;
    }

    public Context getBase()
    {
      return null;
    }

    /**
     * The language comes from WebUtil.getLocale with a null second argument.
     */
    public WebStartJnlpContext(HttpServletRequest request)
    {
      // use the locale of the requesting client host
      // rather than the station-wide language
      lang = WebUtil.getLocale(request, null).toString();
    }
  }

  /**
   Singly enforced instance for resolving/caching JNLP configuration options.
   */
  private static class JnlpOptions
  {
    /**
     Get the JnlpOptions singleton.
     */
    static JnlpOptions instance()
    {
      // INSTANCE is created when JnlpOptionsHolder is first touched. JVM class initialization runs
      // once and is thread-safe, so both property files are read once per station run, and later
      // edits to them are not picked up.
      return JnlpOptionsHolder.INSTANCE;
    }

    /**
     Application title text.
     */
    private String appTitle;


    private final String getAppTitle()
    {
      return appTitle;
    }

    /**
     JVM option settings for JNLP download.
     */
    private String vmArgs;


    private final String getJavaVmOptions()
    {
      return vmArgs;
    }

    /**
     JNLP shortcut icon of default or brand-specific ord for the web server location of icon.
     */
    private String shortcutIcon;

    /**
     The vendor from the brand file.
     */
    private String brandVendor;

    private final String getShortcutIconOrd()
    {
      return shortcutIcon;
    }

    private final String getBrandVendor()
    {
      return brandVendor;
    }

    /**
     * True only when brand.properties was read and set webstart.icon.
     */
    private final boolean hasBrandAppIcon()
    {
      boolean result = false;
      if (appIcon != null)
      {
        result = true;
      }
      return result;
    }

    /**
     Top-level app icon of default or brand-specific Ord for web server location of icon.
     */
    private String appIcon;

    private final String getBrandAppIconOrd()
    {
      return appIcon;
    }

    /**
     * Reads webstart.java.options from lib/nre.properties under the home directory. If the file is
     * missing, vmArgs stays null; an I/O error is printed and otherwise ignored.
     */
    private final void loadVmOptions()
    {
      try
      {
        File homeDirectory = Sys.getBajaHome();
        File propertiesFile = new File(homeDirectory, new StringBuffer("lib").append(File.separator).append("nre.properties").toString());
        if (propertiesFile.exists())
        {
          FileInputStream is = new FileInputStream(propertiesFile);
          Properties props = new Properties();
          props.load(is);
          is.close();

          vmArgs = props.getProperty("webstart.java.options", null);
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    /**
     * The defaults are assigned first so that they remain when brand.properties is absent or fails
     * to load. appIcon has no default, so without the file there is no brand app icon.
     */
    private final void loadBrandOptions()
    {
      // set default values
      appTitle = DEFAULT_APP_TITLE;
      shortcutIcon = DEFAULT_SHORTCUT_ICON;
      brandVendor = DEFAULT_VENDOR;
      try
      {
        File homeDirectory = Sys.getBajaHome();
        File propertiesFile = new File(homeDirectory,
                                       new StringBuffer("lib").append(File.separator).append("brand.properties").toString());
        if (propertiesFile.exists())
        {
          FileInputStream is = new FileInputStream(propertiesFile);
          Properties props = new Properties();
          props.load(is);
          is.close();

          appTitle = props.getProperty("webstart.title", DEFAULT_APP_TITLE);
          shortcutIcon = props.getProperty("webstart.shortcut.icon", DEFAULT_SHORTCUT_ICON);
          appIcon = props.getProperty("webstart.icon", null);
          // The vendor falls back in order: webstart.vendor, then Brand.getBrandId with licensing
          // exceptions ignored, then brand.id, then DEFAULT_VENDOR.
          brandVendor = props.getProperty("webstart.vendor", null);

          if (brandVendor == null)
          {
            try
            {
              brandVendor = Brand.getBrandId();
            }
            catch (FeatureNotLicensedException fnle)
            {
            }
            catch (LicenseDatabaseException fnle)
            {
            }

            if (brandVendor == null)
            {
              brandVendor = props.getProperty("brand.id", DEFAULT_VENDOR);
            }
          }
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }


    /**
     * Loads VM options first and brand options second; the two are independent, and a failure in
     * one does not stop the other.
     */
    private JnlpOptions()
    {
      loadVmOptions();
      loadBrandOptions();
    }

    /**
     Lazy-load singleton pattern.
     */
    private static class JnlpOptionsHolder
    {
      /**
       * Built on first access to the holder, which is the first call to instance().
       */
      private static final JnlpOptions INSTANCE = new JnlpOptions();
    }

    // default application title
    private static final String DEFAULT_APP_TITLE = "Niagara Web Start";
    // default shortcut icon ord
    private static final String DEFAULT_SHORTCUT_ICON =
      "module://icons/x32/workbench.png";
    // default vendor
    private static final String DEFAULT_VENDOR = "Example Vendor";
  }

  /**
   * Supplies the server, station, app title and vendor values used to format the JNLP title and
   * shortcut folder name. Its instances are built only from a request, through the private
   * constructor.
   */
  public static class ShortcutFormatValues
  {
    private ShortcutFormatValues(HttpServletRequest request)
    {
      final String origin = WebUtil.getAbsolutePathBase(request);
      final String host = request.getHeader("host");
      // Tunnelled requests take the server name from the path base. For example, /tunnel/plant1/
      // gives plant1, with the prefix and the trailing character removed.
      if (origin.startsWith("/tunnel/"))
      {
        this.server = origin.substring("/tunnel/".length(), origin.length() - 1);
      }
      else if (host != null)
      {
        // Otherwise the server comes from the Host header through HttpUtil.parseHost. Without that
        // header the server is localhost.
        this.server = HttpUtil.parseHost(host);
      }
      else
      {
        this.server = "localhost";
      }
      // The station display name is resolved in the requesting client's language.
      this.station = WebUtil.getStationDisplayName(new WebStartJnlpContext(request));
    }

    public String getServer()
    {
      return server;
    }

    public String getStation()
    {
      return station;
    }

    public String getApp()
    {
      return JnlpOptions.instance().getAppTitle();
    }

    public String getVendor()
    {
      return JnlpOptions.instance().getBrandVendor();
    }

    final private String server;
    final private String station;
  }

////////////////////////////////////////////////////////////////
// Standard
////////////////////////////////////////////////////////////////

  WebStartServlet(SysServlet sys)
  {
    // The servlet used for licensing, file sending and access to the web service.
    this.sys = sys;
  }

  /**
   * Builds the relative JNLP path with the ORD as a path= parameter, encoded by
   * HttpUtil.encodeUrl; setJnlpCookies later decodes it with URLDecoder.
   */
  static String makeWebStartJnlpPath(String path)
  {
    return new StringBuffer("webstart/wbwebstart.jnlp?").append(PATH_QUERY_PREFIX).append(HttpUtil.encodeUrl(path)).toString();
  }

  /**
   * Shared by makeWebStartJnlpPath and setJnlpCookies, so the two sides agree on the parameter
   * name.
   */
  private static final String PATH_QUERY_PREFIX = "path=";

  // name of the cookie holding the initial web start path
  private static final String INITIAL_PATH_COOKIE_NAME = "niagara_webstart_path";

  private SysServlet sys;
  /**
   * Trace output from this log covers rejected icon paths, failed icon resolves and installer
   * lookup failures.
   */
  static Log log = Log.getLog("web.webstart");

  /**
   * Null until getWebStartConfig first runs.
   */
  private static BWebService webService;

  /**
   Time of the last web start config change, used as the last-modified date of JNLP file downloads.
   */
  private static long jnlpTimestamp = System.currentTimeMillis();

  /**
   * The installer base used when niagara.webLauncher.installer.downloadURL is not set.
   */
  private static final String
    DEFAULT_NWL_DOWNLOAD_URL
    = "https://weblauncher.launcher-downloads.example";

}
