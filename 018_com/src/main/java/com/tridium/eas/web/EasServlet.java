/*
 * Serves the energy application's web endpoints by routing GET and POST requests on their path
 * under /eas to page renderers, report-file commands, binary XML message exchanges and the cost
 * and partition handlers. HTML pages are built from module template files through Template, which
 * calls back into insert for each server tag. Those callbacks write brand logos, brand names,
 * localized text, license-dependent report links and saved-report lists. Report save, load and
 * delete requests name a report by its key, check its type against the service's licenses, and
 * then hand the file bytes to the service. init must run to load the help and brand property maps,
 * and GET requests only get an initializing page until setReady(true) is called. Files requested
 * by path are served only when the path maps to an ord made entirely of module queries.
 */
package com.tridium.eas.web;

import com.tridium.eas.BEasReport;
import com.tridium.eas.BEasService;
import com.tridium.eas.Upload;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.enums.BHomePageSelectEnum;
import com.tridium.eas.util.MergedLexicon;
import com.tridium.eas.xml.XmlDecoder;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlMessage;
import com.tridium.platform.license.BrandProps;
import com.tridium.web.WebUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.baja.file.BIFile;
import javax.baja.io.ByteBuffer;
import javax.baja.io.HtmlWriter;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPermissions;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;
import javax.baja.nre.util.SortUtil;
import javax.baja.web.UserAgent;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * Servlet for EAS.
 */
public class EasServlet
  implements TemplateCallback
{
  /**
   * The service that owns reports, licenses, the database and uploads; routes read its license
   * flags on each request rather than caching them here.
   */
  private BEasService     eas;
  /**
   * Built only by the two-argument constructor; when null, requests under /eas/cost and
   * /eas/partition skip their branch in doGet and get a 400 in doPost.
   */
  private EasCostHandler  costHandler;
  private EasPartitionHandler partitionHandler;
  /**
   * Gate checked first in doGet: until it is true every GET, whatever its path, gets the
   * initializing page. doPost does not read it.
   */
  private boolean         ready = false;
  /**
   * helpMap maps help keys to paths that are appended after /eas/help, and brandMap is the bundled
   * fallback used by readBrandProperty. Both stay null until init runs.
   */
  private Properties      helpMap, brandMap;
  /**
   * Session shared with the cost and partition handlers; the log page reads data point names
   * through it.
   */
  private EasSession      easSession;
  /**
   * Filled lazily by getEasBrand from the license feature and then reused for the servlet's
   * lifetime.
   */
  private String          easBrandString = null;      // pulled from license feature
  
  // prefixes for known URIs
  private static final String JRE_URI               = "/eas/jre";
  private static final String PLUGIN_DOWNLOAD_URI   = "/eas/pluginDownload";
  private static final String VERSION_URI           = "/eas/version";
  /**
   * These prefixes are matched with startsWith in doGet and doPost, so branch order decides which
   * handler wins when two prefixes share a start, such as /eas/help and /eas/helpFile.
   */
  private static final String REPORTS_URI           = "/eas/reports";
  private static final String SAVED_REPORTS_URI     = "/eas/savedReports";
  private static final String REPORT_CMD_URI        = "/eas/reportCommand";
  private static final String CODE_URI              = "/eas/code";
  private static final String DBCONFIG_URI          = "/eas/dbconfig";
  private static final String COST_URI              = "/eas/cost";
  private static final String PARTITION_URI         = "/eas/partition";
  private static final String DIAGNOSTICS_URI       = "/eas/diagnostics";
  private static final String REPORT_ADMIN_URI      = "/eas/reportAdmin";
  private static final String LOG_URI               = "/eas/log";
  private static final String LOGIN_URI             = "/eas/login";
  private static final String DOWNLOAD_URI          = "/eas/download";
  private static final String HELP_URI              = "/eas/help";
  private static final String HELPFILE_URI          = "/eas/helpFile";
  private static final String SUMMARY_URI           = "/eas/summary";
  private static final String DX_URI                = "/eas/dx";

  //Template constants
  private static final String SEMI_CUSTOM_MAIN_TEMPLATE     = "module://eas/com/tridium/eas/web/templateSemiCustom.html";
  private static final String SEMI_CUSTOM_MAIN_TEMPLATE_V2  = "module://eas/com/tridium/eas/web/templateSemiCustom.html";
  private static final String SEMI_CUSTOM_MAIN_TEMPLATE_E2  = "module://eas/com/tridium/eas/web/templateSemiCustomE2.html";
  private static final String SEMI_CUSTOM_MAIN_TEMPLATE_E2_V2  = "module://eas/com/tridium/eas/web/templateSemiCustomE2.html";
  private static final String SEMI_CUSTOM_MAIN_TEMPLATE_COST    = "module://eas/com/tridium/eas/web/templateSemiCustomCost.html";
  private static final String SEMI_CUSTOM_MAIN_TEMPLATE_COST_V2 = "module://eas/com/tridium/eas/web/templateSemiCustomCost.html";
  private static final String SUMMARY               = "module://eas/com/tridium/eas/web/summary.html";
  private static final String UNDER_CONSTRUCTION    = "module://eas/com/tridium/eas/web/construction.html";
  private static final String DOWNLOAD_TEMPLATE     = "module://eas/com/tridium/eas/web/pluginDownload.html";

  public static final Log log = Log.getLog("eas");


  
  /*
  // O B J E C T  M A N A G E M E N T
  */
  
  public EasServlet(BEasService eas)
  {
    // Leaves the cost and partition handlers and the session null, so those routes have no backing
    // handler.
    this.eas = eas;
  }

  
  /**
   * Wires both sub-handlers to this servlet, the service and the session. An exception while
   * building them is printed and leaves the handler fields as far as they were set.
   */
  public EasServlet(BEasService eas, EasSession session)
  {
    this(eas);
    this.easSession = session;
    
    try
    {
      costHandler = new EasCostHandler();
      costHandler.setEasServlet(this);
      costHandler.setEasService(eas);
      costHandler.setEasSession(easSession);

      partitionHandler = new EasPartitionHandler();
      partitionHandler.setEasServlet(this);
      partitionHandler.setEasService(eas);
      partitionHandler.setEasSession(easSession);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  
  /**
   * init
   */
  public void init()
  {
    // Must run before any help or brand lookup, because getHelpFile, writeHelpAnchor and
    // readBrandProperty read the maps without a null check.
    loadHelpMap();
    loadBrandMap();
  }

  
  /**
   * setReady
   */
  public void setReady(boolean ready)
  {
    // Only doGet consults this flag.
    this.ready = ready;
  }

  
  /**
   * isReady
   */
  public boolean isReady()
  {
    return ready;
  }

  
  /**
   * Reads the bundled help.properties from the classpath. A missing resource leaves an empty map;
   * a load error is printed and keeps whatever entries were read before it.
   */
  private void loadHelpMap()
  {
    InputStream in = this.getClass().getResourceAsStream("/com/tridium/eas/help.properties");
    helpMap = new Properties();
    
    if (in != null)
    {
      try 
      { 
        helpMap.load(in); 
      }
      catch(Exception e) 
      { 
        e.printStackTrace(); 
      }
    }
    
    // The close sits in its own catch, so a null stream from a missing resource is absorbed here
    // as well.
    try { in.close(); } catch(Exception e) { }
  }

  
  /**
   * Same pattern as loadHelpMap for the bundled brand.properties: a missing resource gives an
   * empty map and a load error is printed.
   */
  private void loadBrandMap()
  {
    InputStream in = this.getClass().getResourceAsStream("/com/tridium/eas/brand.properties");
    brandMap = new Properties();
    
    if (in != null)
    {
      try 
      { 
        brandMap.load(in); 
      }
      catch(Exception e) 
      { 
        e.printStackTrace(); 
      }
    }
    
    try { in.close(); } catch(Exception e) { }
  }

  
  /**
   * Looks up s first in the platform brand properties under "eas." + s, then in the bundled
   * brandMap under s itself, and returns null when neither holds it. For example, s = "abc.logo"
   * tries "eas.abc.logo" and then "abc.logo".
   */
  String readBrandProperty(String s)
  {
    // First, check the brand props
    // Key format is "eas.property.name"
    StringBuffer sb = new StringBuffer();
    sb.append("eas").append(".").append(s); 
    String val = BrandProps.getLocalInstance().get(sb.toString(), null);
    
    // If not found, check the internal brand props file
    // Key format is "property.name"
    if (val == null) {val = brandMap.getProperty(s);}
    
    return val;
  }

  
  /**
   * Double-checked lazy load. The first caller reads the brand attribute of the license feature
   * under the lock, falling back to a default brand name when the attribute is absent. Later calls
   * return the cached string without locking.
   */
  String getEasBrand()
  {
    if (easBrandString == null)
    {
      synchronized(this)
      {
        if (easBrandString == null)
        {
          // Obtain "feature" attribute "brand" from license element "eas" of vendor "tridium".
          easBrandString = Sys.getLicenseManager().getFeature("tridium", "eas").get("brand", "vykon");
        }
      }
    }
    
    return easBrandString;
  }

  
  /**
   * Prefixes the key with the brand read from the license: brand "abc" and "logo" give "abc.logo",
   * which readBrandProperty then also tries as "eas.abc.logo".
   */
  String getBrandPropertyKey(String s)
  { 
    StringBuffer sb = new StringBuffer();
    sb.append(getEasBrand()).append(".").append(s);
    return sb.toString();
  }

  
  /**
   * Maps the container's authenticated remote user name to a BUser through the service; callers
   * treat a null result as not authorized.
   */
  public BUser getUser(HttpServletRequest req)
  {
    return BEasService.getUser(req.getRemoteUser());
  }

  
  /*
  // V I S I T O R S
  */

  private void goAway(HttpServletRequest req, HttpServletResponse resp, Lexicon l)
    throws IOException
  {
    // Answers 200 with a short localized page, so clients get a normal response while the service
    // is still starting.
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType("text/html; charset=UTF-8");
    PrintWriter ps = resp.getWriter();
    ps.print("<html>\n");
    ps.print("<body>\n");
    ps.print(l.getText("serviceInitializing") + "\n");
    ps.print("</body>\n");
    ps.print("</html>\n");
    ps.flush();
  }

  
  /**
   * Returns the first value for key. HttpUtils.parseQueryString stores values as String arrays, so
   * ?a=1&a=2 yields "1". A null key, table or value, or an empty array, gives null.
   */
  public static String getPostField(String key, Hashtable table)
  {
    if (key == null || table == null)
    {
      return null;
    }
    
    Object obj = table.get(key);
    
    if (obj == null)
    {
      return null;
    }
    
    // Tables may also hold plain String values; those are returned as they are.
    if (obj instanceof String)
    {
      return (String)obj;
    }
    
    String[] list = (String[])obj;
    
    if (list.length > 0)
    {
      return list[0];
    }
    
    return null;
  }

  
  /**
   * Returns the request URI without the servlet path and without a trailing slash. With a null or
   * one-character servlet path such as "/", the full URI is kept, so "/eas/reports/list/" becomes
   * "/eas/reports/list". Otherwise a servlet path "/x" turns "/x/a/" into "/a" and "/x" into "/",
   * and a URI outside the servlet path yields null.
   */
  public static String getRequestURINoPrefix(HttpServletRequest req)
  {
    String servletPath = req.getServletPath();
    
    if (servletPath == null || servletPath.length() == 1)
    {
      String path = req.getRequestURI();

      // The length check keeps a lone "/" from being trimmed to an empty string.
      if (path != null && path.length() > 1 && path.endsWith("/"))
      {
        path = path.substring(0, path.length() - 1);
      }

      return path;
    }
    else
    {
      String requestURI = req.getRequestURI();

      // An empty servlet path also lands here and matches every URI, so the whole URI is returned
      // minus any trailing slash.
      if (requestURI.startsWith(servletPath))
      {
        if (requestURI.length() == servletPath.length())
        {
          return "/";
        }
        else
        {
          String path = requestURI.substring(servletPath.length());

          if (path.length() > 1 && path.endsWith("/"))
          {
            path = path.substring(0, path.length() - 1);
          }

          return path;
        }
      }
      else
      {
        return null;
      }
    }
  }

  
  /**
   * Builds one lexicon that merges the eas and baja lexicons for the request language, then
   * dispatches on the path prefix. Runtime exceptions are printed and rethrown to the caller.
   */
  public void doGet(WebOp op)
    throws Exception
  {
    HttpServletRequest  req  = op.getRequest();
    HttpServletResponse resp = op.getResponse();
    MergedLexicon       l    = MergedLexicon.make(Lexicon.make("eas", WebUtil.getLanguage(req, null)),
                                                  Lexicon.make("baja", WebUtil.getLanguage(req, null)));
    
    try 
    {
      String path = getRequestURINoPrefix(req);

      // Checked before any routing, so no other handler runs until setReady(true).
      if (!ready)
      {
        goAway(req, resp, l);
      }
      else if (path.startsWith(JRE_URI))
      {
        getJre(req, resp);
      }
      else if (path.startsWith(PLUGIN_DOWNLOAD_URI))
      {
        getPluginDownloadPage(req, resp, l);
      }
      else if (path.startsWith(REPORTS_URI))
      {
        getReport(op, l);
      }
      else if (path.startsWith(DBCONFIG_URI))
      {
        getDbConfig(op, l);
      }
      else if (path.startsWith(REPORT_ADMIN_URI))
      {
        getReportAdmin(op, l);
      }
      else if (path.startsWith(HELPFILE_URI))
      {
        // "/eas/helpFile" also starts with "/eas/help", so this branch must stay ahead of the help
        // branch.
        getHelpFile(path, resp);
      }
      else if (path.startsWith(HELP_URI))
      {
        getHelp(path, req, resp);
      }
      else if(path.startsWith(COST_URI) && costHandler != null)
      {
        // The null check lets a servlet built without handlers pass this branch instead of failing
        // on a null handler.
        costHandler.doGet(op, l);
      }
      else if(path.startsWith(PARTITION_URI) && partitionHandler != null)
      {
        partitionHandler.doGet(op, l);
      }
      // main - /eas
      else if (path.length() == 0 || path.equals("/") || path.equalsIgnoreCase("/eas"))
      {
        // Trailing slashes were already trimmed, so a request for /eas/ arrives here as /eas.
        getMain(req, resp, l);
      }
      else if (path.startsWith(CODE_URI))
      {
        // Leaves the module-relative part with its leading slash: "/eas/code/eas/com/x.png" gives
        // "/eas/com/x.png". Anything shorter than two characters names no file and gets 400.
        path = path.substring(CODE_URI.length());

        if (path.length() < 2)
        {
          resp.sendError(resp.SC_BAD_REQUEST);
          return;
        }

        sendFile(path, req, resp, true);
      }
      else if (path.startsWith(LOGIN_URI))
      {
        getUserInfo(req, resp);
      }
      else if (path.startsWith(REPORT_CMD_URI))
      {
        doReportCommand(req, resp, l);
      }
      else if (path.startsWith(LOG_URI))
      {
        getLogInfo(req, resp, l);
      }
      else if (path.equalsIgnoreCase(VERSION_URI))
      {
        // The version and saved-report routes need an exact, case-insensitive match, unlike the
        // prefix routes around them.
        getVersion(resp);
      }
      else if (path.equalsIgnoreCase(SAVED_REPORTS_URI))
      {
        getSavedReports(req, resp);
      }
      else if (path.startsWith(DOWNLOAD_URI))
      {
        getDownload(req, resp);
      }
      else if (path.startsWith(DIAGNOSTICS_URI))
      {
        getDiagnostics(req, resp);
      }
      else if (path.startsWith(SUMMARY_URI))
      {
        getSummary(req, resp, l);
      }
      else if (path.startsWith(DX_URI))
      {
        // Decodes one binary XML message from the request body and runs it under the authenticated
        // user's name. A reply is written, encoded and with an exact length, only when the session
        // returns one; a null reply leaves the body empty.
        DataInputStream in = new DataInputStream(op.getRequest().getInputStream());

        XmlMessage xmsg = (XmlMessage)(new XmlDecoder(in)).decodeDocument();

        XmlMessage response = eas.getEasServerSession().handleAction(BEasService.getUser(op.getRequest().getRemoteUser()).getUsername(), xmsg);

        if(response != null)
        {
          // The reply is encoded into memory first, so the content length is known before any byte
          // is sent.
          ByteArrayOutputStream boas = new ByteArrayOutputStream();

          XmlEncoder encoder = new XmlEncoder(boas);
          encoder.encodeDocument(response);
          resp.setContentLength(boas.size());

          DataOutputStream ds = new DataOutputStream(op.getResponse().getOutputStream());
          boas.writeTo(ds);
          ds.flush();
          ds.close();
        }
      }
    }
    catch(RuntimeException re)
    {
      re.printStackTrace();
      throw re;
    }
  }

  
  private void getMain(HttpServletRequest req, HttpServletResponse resp, Lexicon l)
    throws IOException
  {
    // A request without a known user gets 403 before any template is read.
    BUser user = getUser(req);

    if (user == null)
    {
      resp.sendError(resp.SC_FORBIDDEN);
      return;
    }

    BIFile fragment = null;
    BOrd fragmentUrl = null;
    boolean includeBrandedPageAppendix = false;
    
    switch (eas.getHomePage().getOrdinal())
    {
      // full custom home page
      case 2 :
          fragmentUrl = eas.getCustomHomePage();
          // A full custom page gets the branded header table written in front of it.
          includeBrandedPageAppendix = true;
          break;

      default :
      {
          // Any other ordinal uses a bundled template chosen by license. Only the cost license
          // gives the cost page, only the E2 license gives the E2 page, and both licenses or
          // neither give the default page.
          if (eas.isEasCostLicensed() && !eas.isEasE2Licensed())
            fragmentUrl = BOrd.make(SEMI_CUSTOM_MAIN_TEMPLATE_COST_V2);
          else if (eas.isEasE2Licensed() && !eas.isEasCostLicensed())
            fragmentUrl = BOrd.make(SEMI_CUSTOM_MAIN_TEMPLATE_E2_V2);
          else  // Default case, or Energy Suite may be licensed, in which case the default page is used
            fragmentUrl = BOrd.make(SEMI_CUSTOM_MAIN_TEMPLATE);
      }
    }

    // Only the custom-page branch can leave this null, when the service returns no custom ord.
    if (fragmentUrl == null)
    {
      resp.sendError(resp.SC_NOT_FOUND);
      return;
    }

    fragment = (BIFile)fragmentUrl.resolve().get();

    resp.setStatus(resp.SC_OK);
    resp.setContentType(fragment.getMimeType());
    // An Expires header equal to the current time marks the page as already stale, so browsers
    // fetch it again instead of reusing a cached copy.
    resp.setDateHeader("Expires", System.currentTimeMillis());

    InputStream in = fragment.getInputStream();
    HtmlWriter ps  = new HtmlWriter(resp.getWriter());

    // The header is written before the template output, so it comes first in the response.
    if (includeBrandedPageAppendix) writeFullCustomAppend(ps);

    (new Template(ps, new BufferedReader(Template.makeReader(in)), this)).generate(new EasTemplateArg(user, l));
    in.close();
  }

  private void getHelpFile(String path, HttpServletResponse resp)
    throws IOException
  {
    // Takes everything after "/eas/helpFile/" as the help key, so "/eas/helpFile/cost" gives
    // "cost". The mapped help path is returned as plain text, or 404 when the key is unknown.
    String key   = path.substring(HELPFILE_URI.length() + 1);
    String s     = helpMap.getProperty(key);
    if (s == null)
    {
      resp.sendError(resp.SC_NOT_FOUND);
      return;
    }
    resp.setContentType("text/plain");
    byte[] b           = s.getBytes();
    resp.setContentLength(b.length);
    OutputStream ps    = resp.getOutputStream();
    ps.write(b);
    ps.flush();
  }

  private void getHelp(String path, HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // strip off "/eas/" and call sendfile to render page.
    sendFile(path.substring(4 + 1), req, resp, true);
  }

  
  /**
   * Renders the bundled download page through Template with no user, so a userName tag on it
   * writes nothing.
   */
  private void getPluginDownloadPage(HttpServletRequest req, HttpServletResponse resp, Lexicon l)
    throws IOException
  {
    BOrd url = BOrd.make(DOWNLOAD_TEMPLATE);
    BIFile fragment = (BIFile)url.resolve().get();

    if (fragment == null)
    {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType(fragment.getMimeType());

    InputStream in = fragment.getInputStream();
    (new Template(new HtmlWriter(resp.getWriter()), new BufferedReader(new InputStreamReader(in)), this)).generate(new EasTemplateArg(null, l));
    in.close();
  }

  /**
   * Template callback for each server tag in a page. tagData is parsed by ServerTagData into a
   * label and key=value parameters, and callbackArg is the EasTemplateArg given to generate.
   * Labels not listed here write nothing.
   */
  public void insert(HtmlWriter ps, String tagData, Object callbackArg)
    throws IOException
  {
    EasTemplateArg arg         = (EasTemplateArg)callbackArg;
    ServerTagData  tag         = new ServerTagData(tagData);
    String         tagLabel    = tag.getTag();

    if (tagLabel.equals("reportName"))
    {
      String key = tag.getParameter("key");;
      Lexicon l = (Lexicon)arg.lexicon;
      writeReportName(ps, key, l);
    }
    else if (tagLabel.equals("templateAnchor"))
    {
      String reportKey = tag.getParameter("key");
      // Writes only the opening anchor tag; the template supplies the link text and the closing
      // </a>.
      writeTemplateAnchor(ps, reportKey);
    }
    else if (tagLabel.equals("savedReports"))
    {
      String reportKey = tag.getParameter("key");
      writeSavedReports(ps, reportKey, arg);
    }
    else if (tagLabel.equals("savedReportsArrowStyle"))
    {
      String reportKey = tag.getParameter("key");
      writeSavedReportsArrowStyle(ps, reportKey, arg);
    }
    else if (tagLabel.equals("noReport"))
    {
      ps.print(callbackArg);
    }
    else if (tagLabel.equals("homeLogo"))
    {
      writeHomeLogo(ps);
    }
    else if (tagLabel.equals("homeLogoTable"))
    {
      writeHomeLogoTable(ps);
    }
    else if (tagLabel.equals("appLogo"))
    {
      writeAppLogo(ps);
    }
    else if (tagLabel.equals("appLogoTable"))
    {
      writeAppLogoTable(ps);
    }
    else if (tagLabel.equals("summary"))
    {
      Lexicon l = (Lexicon)arg.lexicon;
      writeSummary(ps, l);
    }
    else if (tagLabel.equals("localize"))
    {
      String key = tag.getParameter("key");;
      Lexicon l = (Lexicon)arg.lexicon;
      writeLocalizedName(ps, key, l);
    }
    else if (tagLabel.equals("insertCustomPage"))
    {
      // Nests the configured custom home page into the page being generated, with the same
      // callback argument.
      writeCustomPage(ps, arg);
    }
    else if (tagLabel.equals("helpAnchor"))
    {
      String helpKey = tag.getParameter("key");
      writeHelpAnchor(ps, helpKey);
    }
    else if (tagLabel.equals("userName"))
    {
      writeUserName(ps, arg);
    }
    else if (tagLabel.equals("brandLogo"))
    {
      // The whole parsed tag is passed on, so its parameters become img attributes.
      writeBrandLogo(ps, tag);
    }
    else if (tagLabel.equals("shortBrandName") || tagLabel.equals("longBrandName"))
    {
      // The tag label itself is the brand property name that gets looked up.
      writeBrandName(ps, tagLabel);
    }
  }

  private void writeReportName(HtmlWriter ps, String key, Lexicon l)
  {
    // The key is resolved in the merged lexicon built for the request.
    String name = l.getText(key);

    ps.print(name);
  }

  /**
   * Opens an anchor that links to the report's URI under /eas only when the report is available;
   * otherwise it writes a bare <a>. Because && binds tighter than ||, the test reads: the report
   * exists, and either the service is in demo mode, or the license for the report's type is held
   * and the report itself is licensed. Type 0 needs the E2 license, type 1 the cost license and
   * type 2 the base license.
   */
  private void writeTemplateAnchor(HtmlWriter ps, String reportKey)
  {
    BEasReport report = eas.getReports().getReportByKey(reportKey);

    ps.print("<a");

    if ( (report != null) && 
               ((eas.isDemo() ) || 
                    ( (report.getEasReportType() == 0 && eas.isEasE2Licensed()) ||
                        (report.getEasReportType() == 1 && eas.isEasCostLicensed()) ||
                        (report.getEasReportType() == 2 && eas.isEasLicensed()) ) && 
                eas.isReportLicensed(reportKey)) )
    {
        ps.print(" href=\"" + "/eas" + report.getReportUri() + "\"");
        ps.print(">");
    }
    else
    {
      ps.print(">");
    }
  }

  /**
   * Opens an anchor to HELP_URI followed by the mapped path, so a value "/x.html" gives href
   * "/eas/help/x.html". An unmapped key writes nothing and leaves the template text unlinked.
   */
  private void writeHelpAnchor(HtmlWriter ps, String helpKey)
  {
    String s = helpMap.getProperty(helpKey);
    
    if (s == null)
    {
      return;
    }
    
    ps.print("<a href=\"" + HELP_URI);
    ps.print(s);
    ps.print("\">");
  }

  /**
   * Prints the user's name. A null user throws inside the try and is swallowed, so pages rendered
   * without a user show nothing here.
   */
  private void writeUserName(HtmlWriter ps, EasTemplateArg arg)
  {
    try
    {
      BUser user = (BUser)arg.user;
      String s   = user.getUsername();
      
      if (s != null)
      {
        ps.print(s);
      }
    }
    catch (Exception e)
    { 
   }
  }

  /**
   * Looks for the property "<brand>.<tag>", then the same tag under the default brand's key, then
   * a fixed name, so something is always printed. With brand "abc" and tag "longBrandName" the
   * first key is "abc.longBrandName".
   */
  private void writeBrandName(HtmlWriter ps, String tag)
  {
    // see if we can find the brand property
    String s = readBrandProperty(getBrandPropertyKey(tag));

    // if not, check again with a default brand name
    if (s == null)
    {
      s = readBrandProperty("vykon." + tag);
    }

    // if it's really hosed, use Vykon
    if (s == null)
    {
      s = "Vykon Energy Suite";
    }

    ps.print(s);
  }

  /**
   * Writes one table row per saved report file. The service returns a table from report key to a
   * Vector of file names. With no key the flags are those getSavedReports uses for access=private;
   * with a key both flags are set. Hashtable order is unspecified, so the rows are not sorted.
   */
  private void writeSavedReports(HtmlWriter ps, String reportKey, EasTemplateArg arg)
  {
    Hashtable reports = null;
    BUser     user    = (BUser)arg.user;
    Lexicon   l       = (Lexicon)arg.lexicon;

    if (reportKey == null)
    {
      reports = eas.getReports(null, user, false, true);
    }
    else
    {
      reports = eas.getReports(reportKey, user, true, true);
    }

    Enumeration keys = reports.keys();

    while (keys.hasMoreElements())
    {
      String  key     = (String)keys.nextElement();
      Vector  strings = (Vector)reports.get(key);
      BEasReport report = eas.getReports().getReportByKey(key);
      int     size    = strings.size();

      for (int i = 0; i < size; i++)
      {
        String string = (String)strings.elementAt(i);
        // Drops the extension at the last dot; no dot, or a dot at position 0, keeps the whole
        // name. "Monthly_Use.xml" gives the link value "Monthly_Use" and the label "Monthly Use",
        // while ".cfg" stays ".cfg".
        int    index  = string.lastIndexOf('.');

        if (index <= 0)
        {
          index = string.length();
        }

        String noExt  = string.substring(0, index);
        String spaces = noExt.replace('_', ' ');

        ps.println("    <tr>");
        ps.println("      <td width=\"40\" align=\"right\" valign=\"top\" class=\"white9\">&#149;&nbsp;</td>");
        ps.print("      <td width=\"360\" align=\"left\" valign=\"top\" class=\"white9\"><a");

        // Same license rule as writeTemplateAnchor; when it fails, the name is shown without a
        // link.
        if ( (report != null) && 
                   ((eas.isDemo() ) || 
                        ( (report.getEasReportType() == 0 && eas.isEasE2Licensed()) ||
                            (report.getEasReportType() == 1 && eas.isEasCostLicensed()) ||
                            (report.getEasReportType() == 2 && eas.isEasLicensed()) ) && 
                   eas.isReportLicensed(key)) )
        {
          ps.print(" href=\"" + "/eas" + report.getReportUri());
          ps.print("?reportName=");
          ps.safe(noExt);
          ps.print("\" class=\"white9\">");
        }
        else
        {
          ps.print(">");
        }
        ps.safe(spaces);
        ps.println("</a></td>");
        ps.println("    </tr>");
      }
    }
  }

  /**
   * Same lookup and name handling as writeSavedReports, but each entry is written as an arrow
   * image, a link and a <br> rather than as a table row.
   */
  private void writeSavedReportsArrowStyle(HtmlWriter ps, String reportKey, EasTemplateArg arg)
  {
    Hashtable reports = null;
    BUser     user    = (BUser)arg.user;
    Lexicon   l       = (Lexicon)arg.lexicon;

    if (reportKey == null)
    {
      reports = eas.getReports(null, user, false, true);
    }
    else
    {
      reports = eas.getReports(reportKey, user, true, true);
    }

    Enumeration keys = reports.keys();

    while (keys.hasMoreElements())
    {
      String  key     = (String)keys.nextElement();
      Vector  strings = (Vector)reports.get(key);
      BEasReport report = eas.getReports().getReportByKey(key);
      int     size    = strings.size();

      for (int i = 0; i < size; i++)
      {
        String string = (String)strings.elementAt(i);
        int    index  = string.lastIndexOf('.');

        if (index <= 0)
        {
          index = string.length();
        }

        String noExt  = string.substring(0, index);
        String spaces = noExt.replace('_', ' ');

        // The arrow image URL goes through /eas/code, so sendFile serves it from the eas module.
        ps.print("            <img src=\"" + CODE_URI + "/eas/com/tridium/eas/web/images/arrow.png\" align=\"middle\">&nbsp;<a");

        if ( (report != null) && 
                   ((eas.isDemo() ) || 
                        ( (report.getEasReportType() == 0 && eas.isEasE2Licensed()) ||
                            (report.getEasReportType() == 1 && eas.isEasCostLicensed()) ||
                            (report.getEasReportType() == 2 && eas.isEasLicensed()) ) && 
                   eas.isReportLicensed(key)) )
        {
          ps.print(" href=\"" + "/eas" + report.getReportUri());
          ps.print("?reportName=");
          ps.safe(noExt);
          ps.print("\">");
        }
        else
        {
          ps.print(">");
        }
        ps.safe(spaces);
        ps.println("</a><br>");
      }
    }
  }

  private String getBrandLogoPath()
  {
    String path = readBrandProperty(getBrandPropertyKey("logo"));

    if (path == null)
    {
      path = "module://eas/com/tridium/eas/brand/vykon/logo.png";
    }
    return CODE_URI + "/" + path;
  }

  /**
   * Every parameter of the server tag is copied as a key=value attribute without quotes, so a tag
   * carrying width=120 yields <img src="..." width=120>.
   */
  private void writeBrandLogo(HtmlWriter ps, ServerTagData tagData)
    throws IOException
  {
    String logoPath = getBrandLogoPath();
    if (logoPath != null) 
    {
      ps.print("<img src=\""); 
      ps.print(logoPath); 
      ps.print("\"");
      
      if (tagData != null)
      {
        Enumeration e = tagData.getParameterNames();
        
        if (e != null)
        {
          while (e.hasMoreElements())
          {
            String key = (String)e.nextElement();
            ps.print(" " + key  + "=" + tagData.getParameter(key));
          }
        }
      }
      
      ps.print(">");
    }
  }
  
  /**
   * Writes the logo with fixed left alignment and spacing for the home page.
   */
  private void writeHomeLogo(HtmlWriter ps)
    throws IOException
  {
    String logoPath = getBrandLogoPath();
    if (logoPath != null) 
    { 
      ps.print("<img vspace=\"5\" align=\"left\" src=\""); 
      ps.print(logoPath); 
      ps.print("\" border=\"0\">"); 
    }
  }
  
  /**
   * Writes the logo as a single table cell, for templates that lay out their header as a table.
   */
  private void writeHomeLogoTable(HtmlWriter ps)
    throws IOException
  {
    String logoPath = getBrandLogoPath();
    if (logoPath != null) 
    { 
      ps.print("            <td align=\"left\"><img src=\"");
      ps.print(logoPath);
      ps.print("\"</td>");
    }
  }

  /**
   * The application logo appears only when the brand is null or is neither of the two built-in
   * brand names compared here.
   */
  private void writeAppLogo(HtmlWriter ps)
  {
    String s = getEasBrand();

    if (s == null || (!s.equalsIgnoreCase("vykon") && !s.equalsIgnoreCase("tridium")))
    {
      ps.print("<img align=\"right\" vspace=\"5\" src=\"" + CODE_URI + "/eas/com/tridium/eas/brand/NiagaraEnergyAppSm.gif\" border=\"0\">");
    }
  }

  /**
   * Same brand test as writeAppLogo; the logo is wrapped in a centred table.
   */
  private void writeAppLogoTable(HtmlWriter ps)
  {
    String s = getEasBrand();
    
    if (s == null || (!s.equalsIgnoreCase("vykon") && !s.equalsIgnoreCase("tridium")))
    {
      ps.print("        <p>\n");
      ps.print("        <table width=\"95%\" align=\"center\">");
      ps.print("          <tr>");
      ps.print("            <td align=\"center\"><img src=\"" + CODE_URI + "/eas/com/tridium/eas/brand/NiagaraEnergyAppSm.gif\"></td>");
      ps.print("          </tr>");
      ps.print("        </table>");
    }
  }
  
  /**
   * Nests the custom home page inside the page being generated. Nothing is written when the home
   * page setting is useDefault or the ord is null. A resolve failure is logged and shows a red
   * localized message with the ord. Otherwise the file runs through Template with the same
   * argument, so its own server tags work.
   */
  private void writeCustomPage(HtmlWriter ps, EasTemplateArg arg)
    throws IOException
  {
    // A custom home page is not configured so leave.
    if (eas.getHomePage().equals(BHomePageSelectEnum.useDefault))
      return;

    // The file of the custom page.
    BIFile  p        = null;
    BOrd    url = eas.getCustomHomePage();
    if (url.isNull())
    {
      return;
    }

    // Now go out and resolve the file.
    try 
    {
      p = (BIFile)url.get();
    }
    catch (Exception ex)
    {
      BEasService.log.error("Problem resolving custom home page file: " + url, ex);
    }

      // We were unable to resolve this file.
    if (p == null)
    {
      Lexicon l = (Lexicon)arg.lexicon;
      ps.print("<br><br><a style=\"color: red\">" + l.getText("invalidCustomUrl") + " " + url + "</a>");
      return;
    }

    // We successfully found the file so now stream it out.
    InputStream in = p.getInputStream();
    Template    t  = new Template(ps, new BufferedReader(new InputStreamReader(in)), this);
    t.generate(arg);
    in.close();
  }

  /**
   * Writes a header table with the brand logo and a power logo, only for the two built-in brand
   * names, which is the inverse of writeAppLogo's test. It is a complete html and body block sent
   * ahead of the custom page's own markup.
   */
  private void writeFullCustomAppend(HtmlWriter ps)
    throws IOException
  {
    String s = getEasBrand();
    if (s != null && (s.equalsIgnoreCase("vykon") || s.equalsIgnoreCase("tridium")))
    {
      String l = getBrandLogoPath();

      if (l != null)
      {
        ps.print("<html><body>");
        ps.print("  <table width=\"95%\" align=\"center\">");
        ps.print("    <tr>");
        ps.print("      <td align=\"left\"><img src=\"" + l + "\"></td>");
        ps.print("      <td align=\"right\"><img src=\"" + CODE_URI + "/eas/com/tridium/eas/web/images/powerLogo.png\"></td>");
        ps.print("    </tr>");
        ps.print("  </table>");
        ps.print("</body></html>");
      }
    }
  }

  private void getDefault(HttpServletResponse resp)
    throws IOException
  {
    // Writes a fixed placeholder page.
    PrintWriter ps = resp.getWriter();
    ps.print("<html>\n<body>\n");
    ps.print("EAS - Energy Suite");
    ps.print("\n</body>\n</html>\n");
    ps.flush();
  }

  private void getVersion(HttpServletResponse resp)
    throws IOException
  {
    // Fixed text returned for /eas/version.
    PrintWriter ps = resp.getWriter();
    ps.print("<html>\n<body>\n");
    ps.print("EAS Version 3.0");
    ps.print("\n</body>\n</html>\n");
    ps.flush();
  }
  
  
  /**
   * Binary reply for /eas/login. It first writes, with writeUTF, the encoded permissions the user
   * holds on the service, then a second writeUTF with the user name only when those permissions
   * are not BPermissions.none. A client must stop after the first string when it reads the none
   * encoding. The body is buffered so its length can be set.
   */
  private void getUserInfo(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    String       name = BEasService.getUser(req.getRemoteUser()).getUsername();
    BPermissions sb   = getSecurityBits(name);
    ByteArrayOutputStream boas = new ByteArrayOutputStream();
    DataOutputStream out  = new DataOutputStream(boas);
    out.writeUTF(sb.encodeToString());
    
    if (sb != BPermissions.none && name != null)
    {
      out.writeUTF(name);
    }
      
    out.flush();
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentLength(boas.size());
    OutputStream ps = resp.getOutputStream();
    boas.writeTo(ps);
    ps.flush();
  }

  
  private void getJre(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
      // TODO -- need to fixx this !!!
    System.out.println("Need to fixx EasServlet.getJre()!!!");
    resp.sendError(resp.SC_INTERNAL_SERVER_ERROR);
  }


  private void getReport(WebOp op, Lexicon l)
    throws IOException
  {
    HttpServletRequest  req  = op.getRequest();
    HttpServletResponse resp = op.getResponse();
    String              path = req.getPathInfo();
    
    // Paths too short to hold a command after the prefix get 400.
    if (path.length() < REPORTS_URI.length() + 1)
    {
      resp.sendError(resp.SC_BAD_REQUEST);
      return;
    }
    
    BEasReport[] list = eas.getReportList();
    
    if (list == null)
    {
      resp.sendError(resp.SC_INTERNAL_SERVER_ERROR);
      return;
    }
    
    // Drops the 13 characters of "/eas/reports/", so "/eas/reports/list" leaves "list", the only
    // command; any other value gets 404.
    path = path.substring(REPORTS_URI.length() + 1);
    
    if (path.equalsIgnoreCase("list")) // display all reports
    {
      resp.setStatus(HttpServletResponse.SC_OK);
      resp.setContentType("text/plain");
      
      // Without the base license the reply is an empty 200 text/plain body.
      if (eas.isEasLicensed())
      { 
        PrintWriter ps    = resp.getWriter();
        boolean     first = true;
        
        for (int i = 0; i < list.length; i++)
        {
          BEasReport report = list[i];

          // Lists a report only when it is type 0 or 1 with that type's license held or demo mode
          // on, and it is individually licensed. Pairs are written as "key:uri" joined by ";", as
          // in "a:/x;b:/y". Type 2 reports never appear here.
          if ( (report.getEasReportType() == 0 && (eas.isEasE2Licensed() == true || eas.isDemo())) ||
               (report.getEasReportType() == 1 && (eas.isEasCostLicensed() == true || eas.isDemo())) )
          {
            // Verify the license for this particular report has been enabled.
            if (eas.isReportLicensed(report.getEasKey()))
            {
              // The first flag keeps a separator off the front of the list.
              if (!first)
              {
                ps.print(';');
              }
              
              first = false;
              ps.print(report.getEasKey());  // facets
              ps.print(':');
              ps.print(report.getReportUri()); // path
            }
          }
        }
        
        ps.flush();
      } 
    }
    else // /eas/reports/*
    {
      resp.sendError(resp.SC_NOT_FOUND);
    }
  }

  
  /**
   * Plain-text listing of a user's saved reports. Each report key is followed by its public file
   * names prefixed '+', its private ones prefixed '-', and a blank line. The query "id" limits the
   * list to one report key, and "access" picks all (the default), public or private.
   */
  private void getSavedReports(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    BUser user = getUser(req);

    if (user == null)
    {
      resp.sendError(resp.SC_FORBIDDEN);
      return;
    }

    Hashtable publicReports = null;
    Hashtable privateReports = null;
    Hashtable queryHash = null;
    String queryString = req.getQueryString();

    if (queryString != null)
      queryHash = HttpUtils.parseQueryString(queryString);

    if (queryHash == null)
    {
      // With no query both sets are fetched, using (true, false) for the public table and (false,
      // true) for the private one.
      publicReports  = eas.getReports(null, user, true, false);
      privateReports = eas.getReports(null, user, false, true);
    }
    else
    {
      String reportKey = getPostField("id", queryHash);
      String access = getPostField("access", queryHash);
      // An access value other than all, public or private sets neither flag, so both tables stay
      // null and the body is empty.
      boolean all = (access == null) || access.equals("all");
      boolean doPublic = all || access.equals("public");
      boolean doPrivate = all || access.equals("private");

      if (doPublic)
        publicReports = eas.getReports(reportKey, user, all || access.equals("public"), false);

      if (doPrivate)
        privateReports = eas.getReports(reportKey, user, false, all || access.equals("private"));
    }
    
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType("text/plain");

    PrintWriter ps = resp.getWriter();

    Vector privateStrings = null;
    if (publicReports != null)
    {
      Enumeration keys = publicReports.keys();

      while (keys.hasMoreElements())
      {
        String  key = (String)keys.nextElement();

        ps.print(key);
        ps.print('\n');

        Vector publicStrings = (Vector)publicReports.get(key);

        int size = publicStrings.size();
        for (int i = 0; i < size; i++)
        {
          ps.print('+');
          ps.print(publicStrings.elementAt(i));
          ps.print('\n');
        }

        if (privateReports != null)
        {
          privateStrings = (Vector)privateReports.get(key);
          if (privateStrings != null)
          {
            // Removing the key marks its private names as printed, so the second loop lists only
            // keys that had no public names.
            privateReports.remove(key);
            size = privateStrings.size();
            
            for (int i = 0; i < size; i++)
            {
              ps.print('-');
              ps.print(privateStrings.elementAt(i));
              ps.print('\n');
            }
          }
        }

        ps.print('\n');
      }
    }

    privateStrings = null;
    if (privateReports != null)
    {
      Enumeration keys = privateReports.keys();

      while (keys.hasMoreElements())
      {
        String  key = (String)keys.nextElement();

        ps.print(key);
        ps.print('\n');

        Vector privateStrings1 = (Vector)privateReports.get(key);
        int size = privateStrings1.size();

        for (int i = 0; i < size; i++)
        {
          ps.print('-');
          ps.print(privateStrings1.elementAt(i));
          ps.print('\n');
        }

        ps.print('\n');
      }
    }

    ps.flush();
  }
  
  
  /**
   * Renders the summary template with no user; its summary tag calls writeSummary.
   */
  private void getSummary(HttpServletRequest req, HttpServletResponse resp, Lexicon l)
    throws IOException
  {
    // get the summary page template.
    BIFile fragment = null;
    
    try 
    {
      // Resolve errors are ignored here and handled as a missing file by the 404 below.
      fragment = (BIFile)BOrd.make(SUMMARY).resolve().get();
    } 
    catch (Exception e) { }
    
    if (fragment == null)
    {
      resp.sendError(resp.SC_NOT_FOUND);
      return;
    }
    
    resp.setStatus(resp.SC_OK);
    resp.setContentType(fragment.getMimeType());
    InputStream in = fragment.getInputStream();
    (new Template(new HtmlWriter(resp.getWriter()), new BufferedReader(new InputStreamReader(in)), this)).generate(new EasTemplateArg(null, l));
    in.close();
  }
   
  /**
   * Writes a four-row table. The rows hold the module version, the site count from the database,
   * and the configured data points, attached meters and EAS stations, each shown as "used of
   * licensed". A licensed count of Integer.MAX_VALUE prints the localized "unlimited", so 120
   * points of 500 reads "120 of 500" and of MAX_VALUE reads "120 of unlimited". Demo mode adds a
   * marker to the point and meter rows only.
   */
  private void writeSummary(HtmlWriter ps, Lexicon l)
  {
    BModule module = Sys.getModuleForClass(BEasService.class);

    ps.print("<table>\n");
    
    // module version info
    ps.print(new StringBuffer().append("  <tr align=left>\n").
      append("    <td class=\"bold\">").
      append(l.getText("moduleVersion")).append("</td>\n").
      append("    <td>").append(module.toString(null)).append("</td>\n").
      append("  </tr>\n"));
      
    // get site count from the database
    int sites = getSiteCount();
    ps.print(new StringBuffer().append("  <tr align=left>\n").
        append("    <td class=\"bold\">").
        append(l.getText("configuredSites")).append("</td>\n").
        append("    <td>").append(Integer.toString(sites)).append("</td>\n").
        append("  </tr>\n"));

    int point = eas.getLicensedDataPointCount();
    
    // The licensed count is formatted into t before point is reused for the configured count; the
    // same order is kept for meters and stations.
    String t = (point == Integer.MAX_VALUE) ? 
      l.getText("unlimited") : Integer.toString(point);
     
    point = eas.getDatabase().getDataPointCount();
      
    ps.print(new StringBuffer().append("  <tr align=left>\n").
      append("    <td class=\"bold\">").
      append(l.getText("configuredDataPoints")).append("</td>\n").
      append("    <td>").append(Integer.toString(point)).append(" ").append(l.getText("of")).append(" ").append(t).
      append((eas.isDemo() ? (" " + l.getText("demo")) : "")).
      append("</td>\n").
      append("  </tr>\n"));

    int meter = eas.getLicensedMeterCount();

    t = (meter == Integer.MAX_VALUE) ?
      l.getText("unlimited") : Integer.toString(meter);

    meter = eas.getAttachedMeterCount();        
    
    ps.print(new StringBuffer().append("  <tr align=left>\n").
      append("    <td class=\"bold\">").
      append(l.getText("attachedMeters")).append("</td>\n").
      append("    <td>").append(Integer.toString(meter)).append(" ").append(l.getText("of")).append(" ").append(t).
      append((eas.isDemo() ? (" " + l.getText("demo")) : "")).
      append("</td>\n").
      append("  </tr>\n"));

    int stations = eas.getLicensedStationCount();
    t = (stations == Integer.MAX_VALUE) ? 
      l.getText("unlimited") : Integer.toString(stations);
    stations = eas.getEasStationCount();

    ps.print(new StringBuffer().append("  <tr align=left>\n").
      append("    <td class=\"bold\">").
      append(l.getText("configuredEasStations")).append("</td>\n").
      append("    <td>").append(Integer.toString(stations)).append(" ").append(l.getText("of")).append(" ").append(t).
      append("</td>\n").
      append("  </tr>\n"));

    ps.print("</table>\n");
  }
  
  private void writeLocalizedName(HtmlWriter ps, String key, Lexicon l)
  {
    String name = l.getText(key);
    ps.print(name);
  }

  /**
   * Counts rows of the EAS GROUPS table whose type is 'P', using the database's fully qualified
   * table name. Returns 0 when no row comes back or when any exception is thrown, after printing
   * the SQL. The finally block closes the result set and statement and frees the connection on
   * every path, including the early returns.
   */
  private int getSiteCount()
  {
    Statement statement;
    Connection con = eas.getDatabase().getConnection();
    statement = null;
    ResultSet rs = null;
    String    sql = null;
    
    try 
    {
      statement = con.createStatement();

      sql = new StringBuffer().append("select count(*) from ").
        append(eas.getDatabase().getDBSpecific().getFullTableName("EAS", "GROUPS")).
        append(" where type='P'").toString();

      rs = statement.executeQuery(sql);
      
      if (rs.next() == false)
      {
        return 0;
      }

      return rs.getInt(1);
    }
    catch(Exception ex)
    {
      System.out.println(sql);
      ex.printStackTrace();
    }
    finally
    {
      if (rs != null)
      {
        try { rs.close(); } catch (SQLException ex) { ex.printStackTrace(); }
      }
      
      if (statement != null)
      {
        try { statement.close(); } catch (SQLException ex) { ex.printStackTrace(); }
      }
      
      eas.getDatabase().freeConnection(con);
    }
    return 0;
  }
  
  
  private void writeUnderConstruction(HttpServletRequest req, HttpServletResponse resp, String path)
    throws IOException
  {
    // TODO -- need to fixx this !!!
    System.out.println("Need to fixx EasServlet.writeUnderConstruction()!!!");
    resp.sendError(resp.SC_INTERNAL_SERVER_ERROR);
  }

  private void getDbConfig(WebOp op, Lexicon l) 
    throws IOException
  {
    // Sends the database configuration applet page when the base license is held; otherwise 403
    // with the localized unlicensed message.
    if (eas.isEasLicensed())
    {
      BEasReport.writeApplet(op, "com.tridium.eas.ui.dbconfig.DbConfigApplication");
    }
    else
    {
      HttpServletRequest req = op.getRequest();
      op.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN, l.getText("unlicensedView"));
    }
  }

  private void getReportAdmin(WebOp op, Lexicon l) 
    throws IOException
  {
    // Same license gate as getDbConfig, for the report administration applet.
    if (eas.isEasLicensed())
    {
      BEasReport.writeApplet(op, "com.tridium.eas.ui.reports.admin.ReportAdmin");
    }
    else
    {
      HttpServletRequest req = op.getRequest();
      op.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN, l.getText("unlicensedView"));
    }
  }

  private void getDiagnostics(HttpServletRequest req, HttpServletResponse resp) 
    throws IOException
  {
      // TODO -- need to fixx this !!!
    System.out.println("Need to fixx EasServlet.getDiagnostics()!!!");
    resp.sendError(resp.SC_INTERNAL_SERVER_ERROR);
  }
  
  public void writeApplication(HttpServletRequest req, HttpServletResponse resp, String className)
    throws IOException
  {
    // TODO -- need to fixx this !!!
    System.out.println("Need to fixx EasServlet.writeApplication(" + className + ")!!!");
    resp.sendError(resp.SC_INTERNAL_SERVER_ERROR);
  }
  
  /*
  // P O S T
  */
  
  public void doPost(WebOp op)
    throws Exception
  {
    // Routes report commands, DX messages and the cost and partition handlers; any other path gets
    // 400. Unlike doGet, it does not check the ready flag.
    HttpServletRequest  req  = op.getRequest();
    HttpServletResponse resp = op.getResponse();
    MergedLexicon       l    = MergedLexicon.make(Lexicon.make("eas", WebUtil.getLanguage(req, null)),
                                              Lexicon.make("baja", WebUtil.getLanguage(req, null)));
    String path = getRequestURINoPrefix(req);
    
    if (path.startsWith(REPORT_CMD_URI)) 
    {
      doReportCommand(req, resp, l);
    }
    else if (path.startsWith(DX_URI))
    {
      DataInputStream in = new DataInputStream(req.getInputStream());

      XmlMessage xmsg = (XmlMessage)(new XmlDecoder(in)).decodeDocument();

      // Debug strings are built only when trace logging is on, so toDebugString costs nothing
      // otherwise.
      if(BEasService.log.isTraceOn() && xmsg != null)
      {
        BEasService.log.trace("*** Received XmlMessage in doPost: \n" + xmsg.toDebugString());
      }

      XmlMessage response = eas.getEasServerSession().handleAction(BEasService.getUser(op.getRequest().getRemoteUser()).getUsername(), xmsg);

      if(response == null)
      {
        // Unlike the GET variant, a null reply is replaced by a "noResponse" message, so the
        // client always gets a document it can decode.
        response = new XmlMessage("noResponse");
      }

      if(BEasService.log.isTraceOn())
      {
        BEasService.log.trace("*** Sending XmlMessage in doPost: \n" + response.toDebugString());
      }

      resp.setStatus(HttpServletResponse.SC_OK);

      // Encoded into memory first, so the exact content length is set before the body is written.
      ByteArrayOutputStream boas = new ByteArrayOutputStream();

      XmlEncoder encoder = new XmlEncoder(boas);
      encoder.encodeDocument(response);
      resp.setContentLength(boas.size());

      DataOutputStream ds = new DataOutputStream(resp.getOutputStream());
      boas.writeTo(ds);
      
      ds.close();
    }
    else if (path.startsWith(COST_URI) && costHandler != null)
    {
      costHandler.doPost(op, l);
    }
    else if (path.startsWith(PARTITION_URI) && partitionHandler != null)
    {
      partitionHandler.doPost(op, l);
    }
    else
    {
      resp.sendError(resp.SC_BAD_REQUEST);
    }
  }

  /*
  // U P L O A D
  */

  /**
   * Executes a command. Valid commands include:
   * <li>save:  Saves this report
   * <li>load:  Returns the previous version of this report
   * <li>delete: Deletes the previous version of this report
   */
  private void doReportCommand(HttpServletRequest req, HttpServletResponse resp, Lexicon l)
    throws IOException
  {
    // Takes the command after "/eas/reportCommand/", which is 19 characters, so
    // "/eas/reportCommand/save" gives "save". Matching ignores case, and an unknown command gets
    // 400 with the localized message followed by the command.
    String path = req.getPathInfo();
    
    if (path.length() < REPORT_CMD_URI.length() + 1)
    {
      resp.sendError(resp.SC_BAD_REQUEST);
      return;
    }
    
    path = path.substring(REPORT_CMD_URI.length() + 1);

    if (path.equalsIgnoreCase("save"))
    {
      saveReport(req, resp, l);
    }
    // note that the 'load' command uses the user's name
    // this means that name=xxxx is ignored for this command
    else if (path.equalsIgnoreCase("load"))
    {
      loadReport(req, resp, l);
    }
    else if (path.equalsIgnoreCase("delete"))
    {
      deleteReport(req, resp, l);
    }
    else
    {
      resp.sendError(resp.SC_BAD_REQUEST, l.getText("unknownCommand") + path);
    }
  }

  
  /**
   * Stores an uploaded report file. The query needs reportName and reportId. A report found under
   * that id must be of type 0 or 1, with that type's license held or demo mode on, and must be
   * individually licensed, else 403. The body is a writeUTF user string followed by the file
   * bytes.
   */
  private void saveReport(HttpServletRequest req, HttpServletResponse resp, Lexicon l)
    throws IOException
  {
    // check for correct usage
    if (req.getQueryString() == null)
    {
      resp.sendError(resp.SC_BAD_REQUEST, l.getText("reportNameRequired"));
      return;
    }
    
    // check for a valid file name
    Hashtable table = HttpUtils.parseQueryString(req.getQueryString());
    String    fileName  = getPostField("reportName", table);
    if (fileName == null)
    {
      resp.sendError(resp.SC_BAD_REQUEST, l.getText("reportNameRequired"));
      return;
    }
    String reportId = getPostField("reportId", table);
    if (reportId == null)
    {
      resp.sendError(resp.SC_BAD_REQUEST, l.getText("reportIdRequired"));
      return;
    }

    BEasReport[] list = eas.getReportList();
    
    if (list == null)
    {
      resp.sendError(resp.SC_INTERNAL_SERVER_ERROR);
      return;
    }
    
    BEasReport rep = null;
    
    // Linear search for the report whose key equals reportId; the first match wins.
    for (int i = 0; i < list.length; i++)
    {
      if (list[i].getEasKey().equals(reportId))
      {
        rep = list[i];
        break;
      }
    }
    
    // report not found
    if (rep == null)
    {
    }
    else if ( (rep.getEasReportType() == 0 && (eas.isEasE2Licensed() == true || eas.isDemo())) ||
              (rep.getEasReportType() == 1 && (eas.isEasCostLicensed() == true || eas.isDemo())) )
    {
      // Verify the license for this particular report has been enabled.
      if (!eas.isReportLicensed(rep.getEasKey()))
      {
        resp.sendError(resp.SC_FORBIDDEN, l.getText("unlicensedView"));
        return;
      }
    }
    else
    {
      resp.sendError(resp.SC_FORBIDDEN, l.getText("unlicensedView"));
      return;
    }
    
    int length = req.getContentLength();
    
    // A missing (-1) or zero content length gets 411, because the file size is derived from it.
    if (length <= 0)
    {
      resp.sendError(resp.SC_LENGTH_REQUIRED);
      return;
    }
    resp.setStatus(HttpServletResponse.SC_CONTINUE);
    OutputStream resp_out  = resp.getOutputStream();
    DataInputStream req_in = new DataInputStream(req.getInputStream());
    
    // read user name from post -- may or my not be present.
    String user = req_in.readUTF();
    // The file size is the content length minus the UTF string's two-byte length prefix and its
    // encoded bytes: 110 bytes with user "bob" leave 110 - (3 + 2) = 105 bytes for readFully.
    byte[] bytes  = new byte[length - (ByteBuffer.utfEncodedSize(user) + 2)];
    req_in.readFully(bytes);
    
    // An empty user string saves with a null owner. Any other value only selects the owned case
    // and is replaced by the authenticated user's name; with no authenticated user the request
    // gets 403.
    if (user.length() == 0)
    {
      user = null;
    }
    else
    {
      BUser owner = getUser(req);
      if (owner == null)
      {
        resp.sendError(resp.SC_FORBIDDEN);
        return;
      }
      user = owner.getUsername();
    }
    
    eas.saveReport(user, fileName, reportId, bytes);
    
    // 201 is set once the service has stored the file.
    resp.setStatus(HttpServletResponse.SC_CREATED);
  }

  
  /**
   * Applies the same query and license checks as saveReport, then returns the stored bytes with an
   * exact content length, or 404 when the service has none.
   */
  private void loadReport(HttpServletRequest req, HttpServletResponse resp, Lexicon l)
   throws IOException
  {
    // check for correct usage
    if (req.getQueryString() == null)
    {
      resp.sendError(resp.SC_BAD_REQUEST, l.getText("reportNameRequired"));
      return;
    }
    
    // check for a valid file name
    Hashtable table   = HttpUtils.parseQueryString(req.getQueryString());
    String    fileName = getPostField("reportName", table);

    if (fileName == null)
    {
      resp.sendError(resp.SC_BAD_REQUEST, l.getText("reportNameRequired"));
      return;
    }
    
    String reportId = getPostField("reportId", table);
    
    if (reportId == null)
    {
      resp.sendError(resp.SC_BAD_REQUEST, l.getText("reportIdRequired"));
      return;
    }
    
    BEasReport[] list = eas.getReportList();
    
    if (list == null)
    {
      resp.sendError(resp.SC_INTERNAL_SERVER_ERROR);
      return;
    }
    
    BEasReport rep = null;
    
    for (int i = 0; i < list.length; i++)
    {
      if (list[i].getEasKey().equals(reportId))
      {
        rep = list[i];
        break;
      }
    }

    // report not found
    if (rep == null)
    {
    }
    else if ( (rep.getEasReportType() == 0 && (eas.isEasE2Licensed() == true || eas.isDemo())) ||
              (rep.getEasReportType() == 1 && (eas.isEasCostLicensed() == true || eas.isDemo())) )
    {
      if (!eas.isReportLicensed(rep.getEasKey()))
      {
        resp.sendError(resp.SC_FORBIDDEN, l.getText("unlicensedView"));
        return;
      }
    }
    else
    {
      resp.sendError(resp.SC_FORBIDDEN, l.getText("unlicensedView"));
      return;
    }
    
    // The owner always comes from the authenticated user, never from the query.
    byte[] bytes = eas.loadReport(BEasService.getUser(req.getRemoteUser()).getUsername(), fileName, reportId);

    if (bytes == null)
    {
      resp.sendError(resp.SC_NOT_FOUND);
      return;
    }
    
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentLength(bytes.length);
    OutputStream out = resp.getOutputStream();
    out.write(bytes);
    out.flush();
    out.close();
  }

  
  /**
   * Serves an upload named by the last path segment, so "/eas/download/a/r.pdf" asks for "r.pdf"
   * for the current user in the service's upload directory. When a User-Agent header is sent it is
   * parsed and passed along; otherwise the agent is null. An unknown upload gets 404.
   */
  private void getDownload(HttpServletRequest req, HttpServletResponse resp)
   throws IOException
  {
      // get user agent
    UserAgent agent = null;
    String s = req.getHeader("User-Agent");
    
    if (s != null)
    {
      agent = new UserAgent(s);
    }
    
      // get file name from request
    String path = getRequestURINoPrefix(req);
    int start = path.lastIndexOf('/');
    String name = path.substring(start + 1);
    
      // get upload instance
    Upload upload = Upload.getUpload(getUser(req).getUsername(), name, eas.getUploadDirectory(), agent);
    
    if (upload == null)
    {
      resp.sendError(resp.SC_NOT_FOUND);
      return;
    }
    
    resp.setStatus(resp.SC_OK);
    resp.setContentLength(upload.getContent().length);
    resp.setContentType(upload.getMimeType());

    OutputStream ps = resp.getOutputStream();
    ps.write(upload.getContent());
    ps.flush();
    ps.close();
  }

  
  /**
   * Always answers 200 text/plain and reports problems as localized body text rather than status
   * codes, except a missing report list, which gets 500. Applies the same query and license checks
   * as saveReport.
   */
  private void deleteReport(HttpServletRequest req, HttpServletResponse resp, Lexicon l)
    throws IOException
  {
    // check for correct usage
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType("text/plain");
    PrintWriter ps = resp.getWriter();
    
    if (req.getQueryString() == null)
    {
      ps.print(l.getText("reportNameRequired"));
      return;
    }

    // check for a valid file name
    Hashtable table   = HttpUtils.parseQueryString(req.getQueryString());
    String    fileName = getPostField("reportName", table);

    if (fileName == null)
    {
      ps.print(l.getText("reportNameRequired"));
      return;
    }
    
    String reportId = getPostField("reportId", table);
    
    if (reportId == null)
    {
      ps.print(l.getText("reportIdRequired"));
      return;
    }

    BEasReport[] list = eas.getReportList();
    
    if (list == null)
    {
      resp.sendError(resp.SC_INTERNAL_SERVER_ERROR);
      return;
    }

    BEasReport rep = null;
    
    for (int i = 0; i < list.length; i++)
    {
      if (list[i].getEasKey().equals(reportId))
      {
        rep = list[i];
        break;
      }
    }
    
    // report not found
    if (rep == null)
    {
    }
    else if ( (rep.getEasReportType() == 0 && (eas.isEasE2Licensed() == true || eas.isDemo())) ||
              (rep.getEasReportType() == 1 && (eas.isEasCostLicensed() == true || eas.isDemo())) )
    {
      // Verify the license for this particular report has been enabled.
      if (!eas.isReportLicensed(rep.getEasKey()))
      {
        ps.print(l.getText("unlicensedView"));
        return;
      }
    }
    else
    {
      ps.print(l.getText("unlicensedView"));
      return;
    }
    
    String s = getPostField("public", table);
    // public=true deletes with a null owner; any other value or no value deletes the user's own
    // copy.
    boolean booPrivate = (s == null) || !s.equals("true");
    
    BUser user = getUser(req);

    if (user == null)
    {
      ps.print(l.getText("unauthorized"));
      return;
    }
    
    // "OK" is written only when the service reports success, so an empty body means nothing was
    // deleted.
    if (eas.deleteReport(user, booPrivate ? user.getUsername() : null, fileName, reportId))
    {
      ps.print("OK");
    }
    
    ps.flush();
  }

  
  /*
  // M I S C E L L A N E O U S
  */

  private BPermissions getSecurityBits(String name)
  {
    // Returns the user's permissions on the service component, or BPermissions.none for an unknown
    // name.
    BUser user = BEasService.getUser(name);
    
    if (user == null)
    {
      return BPermissions.none;
    }
    else
    {
      return user.getPermissionsFor(eas);
    }
  }
  
  public void sendFile(String path, HttpServletRequest req, HttpServletResponse resp, boolean boo)
  throws IOException
{
  try
  {
    BOrd ord = null;    
    
    if (path.startsWith("help"))
    {
      path = path.substring(4, path.length());
      ord = BOrd.make("module://eas" + path);
    }
    else if(path.startsWith("/eas"))
    {
      ord = BOrd.make("module:/" + path);
    }
    else
    {
      ord = BOrd.make(path.substring(1));
    }

    if (!isModuleOrd(ord))
    {
      resp.sendError(resp.SC_NOT_FOUND);
      return;
    }

    BIFile file = (BIFile)ord.resolve().get();

    // Files whose extension starts with "htm" run through Template with a fresh merged lexicon and
    // no user. Other files are sent as raw bytes with their MIME type and length.
    if(file.getExtension().toLowerCase().startsWith("htm"))
    {
      resp.setStatus(HttpServletResponse.SC_OK);
      resp.setContentType(file.getMimeType());
      InputStream in = file.getInputStream();
      Template template = new Template(new HtmlWriter(resp.getWriter()), new BufferedReader(new InputStreamReader(in)), this);
      MergedLexicon l = MergedLexicon.make(Lexicon.make("eas", WebUtil.getLanguage(req, null)),
                                                               Lexicon.make("baja", WebUtil.getLanguage(req, null)));

      template.generate(new EasTemplateArg(null, l));
      in.close();
    }
    else
    {
      byte[] data = file.read();
      resp.setContentType(file.getMimeType());
      resp.setContentLength(data.length);
      resp.getOutputStream().write(data);
    }

  }
  catch(Exception e)
  {
    // Any failure, including an ord that does not resolve to a file, ends in a 404 after the stack
    // trace is printed.
    e.printStackTrace();
    resp.sendError(resp.SC_NOT_FOUND);
  }
}

private static boolean isModuleOrd(BOrd ord)
{
  OrdQuery[] queries = ord.parse();
  if (queries == null || queries.length == 0)
  {
    return false;
  }
  for (int i = 0; i < queries.length; i++)
  {
    if (!"module".equals(queries[i].getScheme()))
    {
      return false;
    }
  }
  return true;
}


/**
 * Argument handed to Template.generate and passed back to insert. Both fields are typed Object and
 * cast there; user is null on pages served without a login.
 */
private class EasTemplateArg
{
  Object user   = null;
  Object lexicon = null;
  
  /**
   * Leaves lexicon null, so pages with localize or reportName tags need the two-argument form.
   */
  public EasTemplateArg(Object user)
  {
    this.user = user;
  }

  public EasTemplateArg(Object user, Object lexicon)
  {
    this.user    = user;
    this.lexicon = lexicon;
  }
}
  /*
  // L O G G I N G
  */

  private void getLogInfo(HttpServletRequest req, HttpServletResponse resp, Lexicon l)
    throws IOException
  {
    // Lists every data point name from the session, sorted, each linked to its history table view
    // through an ord URL. No table is written when there are no names.
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType("text/html; charset=UTF-8");

    PrintWriter ps = resp.getWriter();
    ps.println("<html>");
    ps.println("<body>");
    ps.println("<a href=\"" + "/eas" + "\">" + l.getText("vesMain") + "</a>");
    ps.println("<br>");
    ps.println("<h2>" + l.getText("easLogs") + "</h2>");
    ps.println("<hr>");

    // list data point histories

    Vector v = easSession.getDataPointExec().getAllDataPointNames();
    if (v != null && v.size() > 0)
    {
      ps.println("<table border=1>");
      ps.print  ("<tr>");
      // The header shows how many names follow.
      ps.print  ("<th>" + l.getText("name") + "  (" + l.getText("resultSize") + v.size() + ")</th>");
      ps.println("</tr>");

      // alphabetize
      Object[] elems = v.toArray();
      SortUtil.sort(elems);

      for (int i = 0; i < elems.length; i++)
      {
        String name = (String)elems[i];
        ps.println("<tr>");
        ps.print  ("  <td>");
        // The link keeps the escaped name so the ord resolves to the history; only the visible
        // label is unescaped by SlotPath.
        ps.print("<a href=\"/ord?history:" + name + "|view:history:HistoryTable\">");
        ps.print(SlotPath.unescape(name));
        ps.print("</a>");
        ps.println("</td>");
        ps.println("</tr>");
      }

      ps.println("</table>");
    }

    ps.println("</body>");
    ps.println("</html>");
    ps.flush();
  }

}
