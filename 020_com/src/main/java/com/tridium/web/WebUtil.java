package com.tridium.web;

import com.tridium.net.BHttpScheme;
import com.tridium.net.BHttpsScheme;
import com.tridium.net.HttpUtil;

import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.file.BFileScheme;
import javax.baja.log.Log;
import javax.baja.naming.BModuleScheme;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BFormat;
import javax.baja.web.BIWebProfile;
import javax.baja.web.BWebService;
import javax.baja.web.UserAgent;
import javax.servlet.http.HttpServletRequest;

public class WebUtil
{
  public static Locale getLocale(HttpServletRequest servletRequest, BUser user)
  {
    if (user != null)
    {
      String s = user.getLanguage().trim();
      if (!s.equals(""))
      {
        StringTokenizer st = new StringTokenizer(s, "_");

        String language = st.nextToken();
        String country  = "";
        String variant  = "";
        if (st.hasMoreTokens()) country  = st.nextToken();
        // Re-delimiting on whitespace returns the rest of the string, so the variant keeps any
        // further '_' pieces; substring(1) removes the leading '_' separator.
        if (st.hasMoreTokens()) variant  = st.nextToken(" \t\n\r\f").substring(1);

        return new Locale(language, country, variant);
      }
    }

    Locale l = servletRequest.getLocale();
    // Falls back to the system language when the request has no locale; a user language string
    // wins over both.
    if (l == null) l = new Locale(Sys.getLanguage());
    return l;
  }

  /**
   * @return the two character language code
   */
  public static String getLanguage(HttpServletRequest servletRequest, BUser user)
  {
    return getLocale(servletRequest, user).getLanguage();
  }

  // Methods to support redirection

  /**
   * Get a fully qualified URL for some URI-path, using same hostname and
   * scheme as the current request.
   *
   * <p>For example, if the incoming request has URL
   * <code>http://crap:8080/crapp</code>, and the URI-path is
   * <code>/newPath</code>, then this returns a String like
   * <code>http://crap:8080/newPath</code> or <code>http://crap/newPath</code>,
   * depending on whether the port in the original request is specified or not.
   *
   * <p>Note: The "scheme" is the first token of the URI or URL. This
   * is normally "http" or "https".
   *
   * @param request  Used to get the hostname, port and scheme.
   * @param path     The path to redirect to.  If there is no leading '/',
   *                 this path is considered to be relative to the current
   *                 value of request.getRequestURI().
   *
   * @return the absolute URI for the path.
   */
  public static String getRedirect(HttpServletRequest request, String path)
  {
    try
    {
      StringBuffer url = new StringBuffer();

      // scheme
      String scheme = TextUtil.toLowerCase(request.getScheme());
      url.append(scheme);
      url.append("://");

      // hostname
      url.append(request.getServerName());

      // port
      int port = request.getServerPort();
      // Default ports are left out of the URL; any other port is written explicitly.
      if ((scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443)) {}
      else url.append(':').append(port);

      if (!path.startsWith("/"))
      {
        // since the path does not start with "/", it is relative to the
        // current URL, so we'll add the current URL (up to and including the last '/')
        String requestURI = request.getRequestURI();
        // For a relative path the current URI up to and including its last '/' is used, and
        // path is joined after it. A URI without '/' contributes nothing.
        url.append(requestURI.substring(0, requestURI.lastIndexOf('/') + 1));
      }
      else
      {
        String base = getAbsolutePathBase(request);
        // A tunnel base is added only when path does not already begin with it; the trailing '/'
        // is dropped because path brings its own.
        if (!base.equals("/") && !path.startsWith(base))
        {
          if (base.endsWith("/")) base = base.substring(0,base.length()-1);
          url.append(base);
        }
      }


      // path - separated by /
      url.append(path);

      // finally - the fully qualified URL
      return url.toString();
    }
    catch (Exception e)
    {
      // If we got an exception, just return the original path
      return path;
    }
  }

  public static String toUri(OrdTarget target, HttpServletRequest request, BOrd ord)
  {
    // Determine if we should allow fully-qualified or relative URIs
    OrdQuery[] querys = ord.parse();
    // Ords with an empty first query body go straight to the ord servlet.
    if (querys.length > 0 && querys[0].getBody().length() > 0)
    {
      boolean isWebStartBrowser = false;
      // Only webstart clients get the browser view query, so other agents receive plain file or
      // module servlet URLs.
      if (UserAgent.isNiagaraAxWebStart(request))
      {
        // first check for webstart browser query in the ord
        isWebStartBrowser = hasWebStartBrowserQuery(querys);

        // If not present see if we should add it
        if (!isWebStartBrowser && requiresWebStartBrowserViewQuery(querys))
        {
          // Add webstart browser query
          ord = addWebStartBrowserQuery(querys);

          // parse the ord again (to update querys with newly added query)
          querys = ord.parse();

          // update flag
          isWebStartBrowser = true;
        }
      }

      // file: and module: ords map directly to servlet URLs unless the ord
      // is marked for the webstart browser; everything else goes through
      // the ORD servlet.
      if (isWebStartBrowser != true)
      {
        // file: ords turn into absolute file servlet URLs
        if (querys[0].getScheme().equals( BFileScheme.INSTANCE.getId() ) )
        {
          StringBuffer s = new StringBuffer();
          s.append( getAbsolutePathBase(request) ).append( "file/" );
          // A body starting with '!' addresses a file inside a jar, mapped to "file/!/...";
          // otherwise the leading '/' is dropped because the base already ends in "file/".
          if (querys[0].getBody().charAt(0) == '!')
            s.append("!/").append(querys[0].getBody().substring(1)); // embedded jar files
          else
            s.append( querys[0].getBody().substring(1) ); // NOTE: strip off leading "/"

          return s.toString();
        }

        // module: ords turn into absolute modules servlet URLs
        if (querys[0].getScheme().equals( BModuleScheme.INSTANCE.getId() ) )
        {
          StringBuffer s = new StringBuffer();
          s.append( getAbsolutePathBase(request) ).append( "module" );
          // A module body keeps its leading "/", so "module" plus "//name/path" gives
          // "module//name/path".
          s.append( querys[0].getBody().substring(1) ); // NOTE: *don't* strip off leading "/" (we need two)

          return s.toString();
        }
      }

      // http and https ords turn into fully qualified URLs
      if (querys[0].getScheme().equals( BHttpScheme.INSTANCE.getId() ) ||
          querys[0].getScheme().equals( BHttpsScheme.INSTANCE.getId() ))
      {
        return ord.toString();
      }
    }

    StringBuffer s = new StringBuffer();
    s.append(getAbsolutePathBase(request)).append("ord?"); // redirect to ord servlet (/ord?...), with absolute URI
    return toUri(target, s.toString(), ord);
  }

  /**
   * Build the uri for an ord relative to the given base uri, keeping any
   * fox tunnel information.
   *
   * @param base uri string
   * @param ord BOrd
   * @return uri
   */
  public static String toUri(OrdTarget target, String base, BOrd ord)
  {
    String encodedSession = null;
    boolean useEncodedSession = true;
    String ordStr = ord.toString();
    encodedSession = HttpUtil.encodeUrl(ord.relativizeToSession().toString());

    OrdQuery[] querys = ord.parse();
    boolean ipOrd = false;
    // For an ip: ord that targets a different host or second query than the current target, the
    // session-relative suffix alone would point at the wrong station, so an absolute http(s) URL
    // is built below instead.
    if (ordStr.startsWith("ip:") && target != null)
    {
      OrdQuery[] targetQuerys = null;
      targetQuerys = target.getOrd().parse();
      // The comparison runs only when both ords have at least two queries; otherwise the encoded
      // session suffix is kept.
      if (targetQuerys.length > 1 && querys.length > 1)
      {
        if (!targetQuerys[0].toString().equals(querys[0].toString()))
          useEncodedSession = false;
        if (!targetQuerys[1].toString().equals(querys[1].toString()))
          useEncodedSession = false;
      }
      ipOrd = true;
    }

    String tunnel = "";
    boolean secure = false; // isSecure applies only to fox and foxs query types
    if (querys != null)
    {
      // Scan from the last query backwards so only the innermost fox or foxs query builds the
      // tunnel; the break below stops the scan after the first match.
      for(int i=querys.length-1; i >= 0; --i)
      {
        if( querys[i] == null) continue;
        String scheme = querys[i].toString();
        if (scheme != null && (scheme.startsWith("fox:") ||
                               scheme.startsWith("foxs:")))
        {
          // Once a foxs query has set secure it stays set; secure only picks https over http when
          // useEncodedSession is false.
          if (!secure)
            secure = scheme.startsWith("foxs:");

          String body = querys[i].getBody();
          if( body.length() > 0 )
          {
            // Only the part of the body from the first '/' onward is the tunnel chain; a body with
            // no '/' adds no tunnel segment.
            int iTunnel = body.indexOf( '/' );
            if( iTunnel >= 0 )
            {
              body = body.substring( iTunnel );

              // split the body into host/port
              String[] chunks = TextUtil.splitAndTrim( body, '/' );
              body = null;
              for( int c=0; c<chunks.length; ++c )
              {
                if( chunks[c] == null || chunks[c].equals("") ) continue;
                String current = "";
                current = BHttpTunnel.parseHost( chunks[c] );
                // Each hop is looked up in base under the tunnel built so far, so a port already
                // in the base URI for that host is carried over, e.g. "/tunnel/host:4911".
                String tag = tunnel + "/tunnel/" + current + ":";
                int iTag = base.indexOf( tag );
                if( iTag >= 0 )
                {
                  int a = iTag + tag.length();
                  int b = base.indexOf( "/", a );
                  if( b < 0 ) b = base.length();
                  current += ":" + base.substring( a, b );
                }
                else //Try again with '[' and ']' unencoded
                {
                  // The base is unescaped only once, on the first miss, and reused for the
                  // remaining chunks, so %5B/%5D around IPv6 hosts still match the tag.
                  if( body == null )
                  {
                    body = TextUtil.replace( base, "%5B", "[" );
                    body = TextUtil.replace( body, "%5b", "[" );
                    body = TextUtil.replace( body, "%5D", "]" );
                    body = TextUtil.replace( body, "%5d", "]" );
                  }

                  iTag = body.indexOf( tag );
                  if( iTag >= 0 )
                  {
                    int a = iTag + tag.length();
                    int b = body.indexOf( "/", a );
                    if( b < 0 ) b = body.length();
                    current += ":" + body.substring( a, b );
                  }
                }
                // A hop whose port is not found in base is appended with the bare host only.
                tunnel += "/tunnel/" + current;
              }
            }
          }
          break; // stop looking for fox tunnel
        }
      }
    }

    // determine base(without tunnel/fox info) vs. afterTunnel
    String s           = parseTunnelPrefix(base);
    String baseMinusAT = s;
    String afterTunnel = base.substring(s.length());

    String result = null;
    // An ip ord's tunnel replaces the tunnel prefix of base instead of being added to it.
    if( ipOrd )
      result = tunnel + afterTunnel;
    else
    {
      // If baseMinusAT already has a tunnel in it, it may be excessive.  Strip
      // it out, if the currently looked-at tunnel occurrs after any tunnel already
      // present in base.

      int ilen = tunnel.length();
      // A tunnel already present in base is dropped when no further "/tunnel/" follows it there,
      // so the same hops are not appended twice.
      if( ilen > 0 )
      {
        int ib = baseMinusAT.indexOf( tunnel );
        if( ib >= 0 )
        {
          if( baseMinusAT.substring( ib + ilen ).indexOf( "/tunnel/" ) < 0 )
          {
            tunnel = "";
          }
        }
      }

      StringBuffer buf = new StringBuffer(baseMinusAT);
      buf.append(tunnel).append(afterTunnel);
      result = buf.toString();
    }

    if (useEncodedSession)
    {
      return result + encodedSession;
    }
    else
    {
      OrdQuery[] targetQuerys = ord.parse();
      StringBuffer sb = new StringBuffer();
      if (secure)
      {
        sb.append("https://");
      }
      else
      {
        sb.append("http://");
      }
      // The host comes from the first query body of the ord itself, so ip: ords are assumed to
      // carry host and port there.
      String j2eeAddrPort = targetQuerys[0].getBody();
      // IPv6 addresses include ':', so wrap those in brackets
      if (j2eeAddrPort.indexOf(':') != j2eeAddrPort.lastIndexOf(':')
          && !j2eeAddrPort.startsWith("[")
          && !j2eeAddrPort.endsWith("]"))
      {
        sb.append("[").append(j2eeAddrPort).append("]");
      }
      else
      {
        sb.append(j2eeAddrPort);
      }
      sb.append(result);
      sb.append(encodedSession);
      return sb.toString();
    }
  }

  /**
   * Same as toUri(OrdTarget, String, BOrd), but an absolute base is first
   * prefixed with the tunnel prefix of baseUrl.
   */
  public static String toUri(OrdTarget target, String base, BOrd ord, URL baseUrl)
  {
    if( base.startsWith("/") )
    {
      base = parseTunnelPrefix(baseUrl) + base;
    }
    return toUri(target, base, ord);
  }

  /**
   * Get the logo image URI for the WebService.
   */
  public static String getLogo(BWebService ws)
  {
    BValue logo = ws.get("logo");
    if (logo == null) return null;
    return logo.toString();
  }

  /**
   * Get the consumable String which represents this station's displayName.
   */
  public static String getStationDisplayName(Context cx)
  {
    BStation sys = Sys.getStation();

    BValue displayName = sys.get("displayName");

    if (displayName == null)
    {
      return sys.getStationName();
    }
    else if (displayName instanceof BString)
    {
      String result = ((BString)displayName).getString();
      // An empty string means the station deliberately shows no name; callers get null, not "".
      if (result.length() == 0) return null; // display nothing - this is possible
      return result;
    }
    else
    if (displayName instanceof BFormat)
    {
      BFormat fmt = (BFormat)displayName;
      if (fmt.getFormat().length() == 0) return null; // display nothing - this is possible

      try
      {
        String result = fmt.format(sys,cx);
        if (result.length() == 0) return null; // display nothing - this is possible
        return result;
      }
      catch (Exception e)
      {
        // Formatting failures are returned as display text instead of being thrown, so a page
        // render does not fail on a bad format.
        return "Error: "+e.getClass().getName()+": "+e.getMessage();
      }
    }
    else
    {
      return "Error: displayName must be one of { BString, BFormat }";
    }
  }

  /**
   * @return the niagara-tunnel header of the request followed by '/',
   *         or "/" if there is no such header.
   */
  public static String getAbsolutePathBase(HttpServletRequest req)
  {
    String tunnelHeader =
      req != null ? req.getHeader(NIAGARA_TUNNEL_HEADER) : null;

    if ((tunnelHeader != null) && (tunnelHeader.length() > 0))
      return tunnelHeader + '/';
    else
      return "/";
  }

  /**
   * Parse the tunnel prefix from the path of the specified url.
   *
   * @return prefix of tunnel in url.
   */
  public static String parseTunnelPrefix(URL url)
  {
    if (url != null)
    {
      return parseTunnelPrefix(url.getPath());
    }
    else
    {
      return "";
    }
  }

  public static String parseTunnelPrefix(String path)
  {
    String prefix = "";

    if (path == null)
    {
      return prefix;
    }

    String prev = path;
    // Collects repeated "/tunnel/<host>" segments from the front of the path, e.g.
    // "/tunnel/a/tunnel/b/ord" yields "/tunnel/a/tunnel/b".
    while ((prev != null) && (prev.startsWith(TUNNEL_PATH)))
    {
      String tmp = prev.substring(TUNNEL_PATH.length());
      String ip  = null;
      int i = tmp.indexOf("/");
      if (i >= 0)
      {
        ip = tmp.substring(0,i);  // ip
        prev = tmp.substring(i); // cmd
      }
      else
      {
        ip = tmp.substring(0);
        prev = null;
      }

      prefix += TUNNEL_PATH + ip;
    }
    return prefix;
  }
  public static final String TUNNEL_PATH = "/tunnel/";
  public static final String NIAGARA_TUNNEL_HEADER = "niagara-tunnel";

  public static void closeOutputStream(OutputStream out)
  {
    try
    {
      if (out != null) out.close();
    }
    catch (Throwable tr)
    {
      // Close failures are swallowed and only logged at trace level, so callers never see them.
      if (log.isTraceOn()) log.trace("Cannot close OutputStream", tr);
    }
  }

  /** Determines if input querys contains a webstart browser query */
  public static boolean hasWebStartBrowserQuery(OrdQuery[] querys)
  {
    if (querys.length > 0)
    {
      for (int i = 0; i < querys.length; i++)
      {
        if (!(querys[i] instanceof ViewQuery)) continue;

        ViewQuery vq = (ViewQuery)querys[i];

        // Either appletReload=true or browser=true on any view query marks the ord as already
        // handled by the browser.
        if ("true".equalsIgnoreCase(vq.getParameter("appletReload", "")))
        {
          return true;
        }

        if ("true".equalsIgnoreCase(vq.getParameter("browser", "")))
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns true if a file or module query ends with one of the webstart
   * browser file extensions and no view query is present, in which case a
   * "browser=true" view query should be added.
   */
  public static boolean requiresWebStartBrowserViewQuery(OrdQuery[] querys)
  {
    boolean fileProviderQuery = false;
    boolean viewQueryPresent = false;
    for (int i = 0;i < querys.length; i++)
    {
      // Non file and non module queries only count toward whether a view query is present.
      if (!(querys[i].getScheme().equals(BFileScheme.INSTANCE.getId()) ||
            querys[i].getScheme().equals(BModuleScheme.INSTANCE.getId())))
      {
        if (querys[i] instanceof ViewQuery) viewQueryPresent = true;
        continue;
      }

      // file or module providers
      String body = querys[i].getBody();
      if (body != null)
      {
        // Extensions are lowercased on load as well, so the match ignores case.
        body = body.toLowerCase();

        String extn[] = getWebStartBrowserFileExtensions();
        for (int extnCount = 0; extnCount < extn.length; extnCount++)
        {
          if (body.endsWith(extn[extnCount]))
          {
            fileProviderQuery = true;
            break;
          }
        }
      }
    }

    // if file/module provider is present, and a view query isn't, we
    // need to add one to ensure the ordReq is handled in browser
    // user agent.
    return (fileProviderQuery && !viewQueryPresent);
  }

  /** Add webstart browser query */
  public static BOrd addWebStartBrowserQuery(OrdQuery[] querys)
  {
    OrdQueryList ordQueryList = new OrdQueryList(querys);

    // add view query
    ordQueryList.add(new ViewQuery("?browser=true"));

    // The view query is appended after all existing queries, then the ord is normalized.
    return BOrd.make(ordQueryList.toArray()).normalize();
  }

  /** File extensions for determine if webstart browser enabled */
  private static final synchronized String[] getWebStartBrowserFileExtensions()
  {
    // lazily initalize
    if (webstartBrowserFileExtensions == null)
    {
      // Semicolon-separated list, e.g. ".pdf;.doc" gives two entries; the default is ".pdf" alone.
      String extns = System.getProperty("niagara.webstart.browser.exts", ".pdf");
      StringTokenizer st = new StringTokenizer(extns, ";");
      webstartBrowserFileExtensions = new String[st.countTokens()];
      int i = 0;
      while (st.hasMoreTokens())
      {
        webstartBrowserFileExtensions[i++] = st.nextToken().toLowerCase();
      }
    }

    return webstartBrowserFileExtensions;
  }
  private static String[] webstartBrowserFileExtensions;

  public static class ProfileFilter
    extends AgentFilter
  {
    public ProfileFilter(BIWebProfile p, BObject t)
    {
      this.profile = p;
      this.target  = t;
    }

    public boolean include(AgentInfo info)
    {
      // An agent must first be allowed by the profile for the target; an agent with an app name
      // must also match one of the profile's app names exactly.
      if (!profile.hasView(target, info))
        return false;

      if (info.getAppName() != null)
      {
        String[] appNames = profile.getAppNames();
        for (int i=0; i < appNames.length; i++)
        {
          if (appNames[i].equals(info.getAppName()))
            return true;
        }

        return false;
      }
      else
        return true;
    }

    BIWebProfile profile;
    BObject target;
  }

  /* Logger */
  public static final Log log = Log.getLog("web");
}
