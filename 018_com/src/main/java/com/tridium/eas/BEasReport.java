/*
 * Serves one report as a web page: doGet checks the product license, the report's own license, the
 * meter limit and the data point limit against the EAS service found in started. If every check
 * passes, it writes an HTML page that embeds an applet pointed at the report's class path. The
 * reportUri, classPath, easReportType and easKey properties drive that flow. The type picks which
 * product license and limits apply, and the key is checked on its own. A refusal goes out either
 * as a 403 error or as a 200 page with a localized message, and the page writers are static so
 * other callers can reuse them.
 */
package com.tridium.eas;

import com.tridium.web.WbServlet;
import com.tridium.web.WebUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebProfileConfig;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * easReportType is compared against these constants. A value outside 0 to 2 matches no license
 * branch, so doGet refuses it outside demo mode.
 */
public class BEasReport
  extends BComponent
{
  ////////////////////////////////////////////////////////////////
  //  Static Constants
  ////////////////////////////////////////////////////////////////

  /**
   * Report type that represents reports included with EAS E2.
   */
  public static final int EAS_E2_REPORT = 0;

  /**
   * Report type that represents reports included with EAS Cost.
   */
  public static final int EAS_COST_REPORT = 1;

  /**
   * Report type that represents neutral reports,
   *  included with all versions of EAS.
   */
  public static final int EAS_NEUTRAL_REPORT = 2;

  ////////////////////////////////////////////////////////////////
  //  Properties
  ////////////////////////////////////////////////////////////////

  public static final Property reportUri = newProperty(3, "", null);
  /**
   * Path the report is known by; getReportByUri in BEasReportContainer matches it exactly, and
   * doPost echoes it.
   */
  public String getReportUri() { return getString(reportUri); }
  public void setReportUri(String s) { setString(reportUri, s, null); }

  /**
   * writeApplet passes this unchanged as the applet's app parameter.
   */
  public static final Property classPath = newProperty(3, "", null);
  public String getClassPath() { return getString(classPath); }
  public void setClassPath(String s) { setString(classPath, s, null); }

  /**
   * Holds one of the EAS_*_REPORT constants; the default 0 is EAS_E2_REPORT.
   */
  public static final Property easReportType = newProperty(7, 0, null);
  public int getEasReportType() { return getInt(easReportType); }
  public void setEasReportType(int s) { setInt(easReportType, s, null); }

  /**
   * License key for this report, tested by isReportLicensed in doGet and matched by getReportByKey
   * in the container.
   */
  public static final Property easKey = newProperty(7, "", null);
  public String getEasKey() { return getString(easKey); }
  public void setEasKey(String s) { setString(easKey, s, null); }

  ////////////////////////////////////////////////////////////////
  //  Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEasReport.class);

  ////////////////////////////////////////////////////////////////
  //  Constructor
  ////////////////////////////////////////////////////////////////

  public BEasReport()
  {
  }

  /**
   * Each argument sets its own property, so the order of the setter calls has no effect.
   */
  public BEasReport(String uri, String classPath, String key, int type)
  {
    setReportUri(uri);
    setClassPath(classPath);
    setEasReportType(type);
    setEasKey(key);
  }

  ////////////////////////////////////////////////////////////////
  //  Lifecycle
  ////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    // The service is looked up once at start and reused by every request. On failure it is logged,
    // cleared and rethrown, so the start itself fails.
    try
    {
      eas = (BEasService)Sys.getService(BEasService.TYPE);
    }
    catch (Exception e)
    {
      BEasService.log.warning("Could not find EasService.", e);
      eas = null;
      throw e;
    }
  }

  ////////////////////////////////////////////////////////////////
  //  Methods
  ////////////////////////////////////////////////////////////////

  public void doGet(WebOp op) throws Exception
  {
    HttpServletRequest req = op.getRequest();
    HttpServletResponse resp = op.getResponse();
    // Every refusal message comes from the eas lexicon in the request's language.
    Lexicon lex = Lexicon.make("eas", WebUtil.getLanguage(req, null));

    // outside demo mode the report needs both its product license and its own report license
    if (!eas.isDemo() &&
      (!((getEasReportType() == EAS_E2_REPORT && eas.isEasE2Licensed()) ||
         (getEasReportType() == EAS_COST_REPORT && eas.isEasCostLicensed()) ||
         (getEasReportType() == EAS_NEUTRAL_REPORT && eas.isEasLicensed()))
      || !eas.isReportLicensed(getEasKey()))
     )
    {
      // Example: a cost report, not in demo mode, with the cost license granted but its key
      // unlicensed. The type test passes, but !isReportLicensed is true, so the request ends here
      // with 403.
      resp.sendError(HttpServletResponse.SC_FORBIDDEN, lex.getText("unlicensedView"));
      return;
    }

    // Meter limits apply only to cost reports and are skipped in demo mode.
    if (getEasReportType() == EAS_COST_REPORT && !eas.isDemo())
    {
      int attachMeters = eas.getAttachedMeterCount();
      int licensedMeters = eas.getLicensedMeterCount();

      // Example: 12 attached against 10 licensed sends the overload page, while equal counts pass.
      if (attachMeters > licensedMeters)
      {
        // If the number of attached meters is greater than the
        //  number of meters that are licensed, alert the user with an HTML
        //  error.
        tooManyMetersAttached(op, lex);
        return;
      }
    }
    // The count is read for every report type, though only E2 and cost reports use it.
    int dataPointCount = eas.getDatabase().getDataPointCount();

    if (getEasReportType() == EAS_COST_REPORT || getEasReportType() == EAS_E2_REPORT)
    {
      // Demo mode uses a fixed ceiling of 88 in place of the licensed count, so a demo with 90
      // points is refused and one with 88 passes. Neutral reports skip this test.
      if ((eas.isDemo() && (dataPointCount > 88)) ||
          (!eas.isDemo() && (dataPointCount > eas.getLicensedDataPointCount())))
      {
        tooManyDataPoints(op, lex);
        return;
      }
    }
    // The base license is needed here even after the checks above, so a demo install without it
    // still gets 403.
    if(eas.isEasLicensed())
    {
      writeApplet(op, getClassPath());
    }
    else
    {
      resp.sendError(HttpServletResponse.SC_FORBIDDEN, lex.getText("unlicensedView"));
    }
  }

  /**
   * Writes a complete HTML page to op's writer: an applet with its fixed parameters first, then
   * extra parameters copied from the request query string.
   */
  public static void writeApplet(WebOp op, String classPath)
    throws IOException
  {
    op.setContentType("text/html");
    WbServlet.AppletWriter s=new WbServlet.AppletWriter(op.getWriter(), op.getUserAgent());
    BUser         user          = op.getUser();
    BWebProfileConfig profileConfig=op.getProfileConfig();
    String        langCode      = op.getLanguage();
    Hashtable     parsedQuery   = null;
    String        query         = op.getRequest().getQueryString();

    // Without a query string, parsedQuery stays null and only the fixed parameters are written.
    if (query != null)
        parsedQuery = HttpUtils.parseQueryString(query);

    s.print("<html><body style='margin: 0; padding: 0;' bgcolor='#ffffff'>\n");
    s.appletStart();
    s.appletParam("boxbgcolor",                     "#ffffff");
    s.appletParam("boxmessage",                     "Loading...");
    s.appletParam("image",                          "");
    s.appletParam("codebase",                       "/");
    s.appletParam("archive",                        "wbapplet.jar");
    s.appletParam("code",                           "WbApplet.class");
    s.appletParam("shell",                          "eas:EasApplet");
    s.appletParam("app",                            classPath);
    s.appletParam("lang",                           langCode);
    s.appletParam("ord",                            op.getOrd().toString());
    s.appletParam("locale",                         langCode);
    s.appletParam("profile",                        profileConfig.getTypeSpec().toString());
    s.appletParam("user",                           user.getUsername());

    // add query string parameters to generated applet
    if (parsedQuery != null)
    {
        Enumeration names = parsedQuery.keys();

        while(names.hasMoreElements())
        {
            String name = (String) names.nextElement();
            // A query name that matches a fixed parameter, ignoring case and surrounding spaces,
            // is dropped so the fixed values above are neither repeated nor replaced. Example:
            // "?meter=A&meter=B&Lang=fr" adds meter with value A and skips Lang.
            if (isFixedAppletParam(name)) continue;
            s.appletParam(name, getPostField(name, parsedQuery));
        }
    }

    s.appletEnd();
    s.print("</body></html>\n");
  }

  /**
   * Answers any POST with the same fixed HTML page that names the report URI; nothing from the
   * request is read.
   */
  public void doPost(WebOp op)
    throws Exception
  {
    HttpServletResponse resp = op.getResponse();

    resp.setContentType("text/html; charset=UTF-8");

    PrintWriter out = resp.getWriter();

    out.print("<html>\n");
    out.print("<body>\n");
    out.print("Congratulations! You posted to the " + getReportUri() + " report.  Now go away.\n");
    out.print("</body>\n");
    out.print("</html>\n");
    out.flush();
  }

  /**
   * The status stays 200, and the localized message is sent as page content, not as an HTTP error.
   */
  public static void tooManyMetersAttached(WebOp op, Lexicon lex)
    throws IOException
  {
    HttpServletRequest req = op.getRequest();
    HttpServletResponse resp = op.getResponse();

    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType("text/html; charset=UTF-8");
    PrintWriter out = resp.getWriter();

    out.print("<html>\n");
    out.print("<body>\n");
    out.print(lex.getText("meterAttachmentOverload") + "\n");
    out.print("</body>\n");
    out.print("</html>\n");
    out.flush();
  }

  /**
   * Same page shape as tooManyMetersAttached, with the dataPointOverload text.
   */
  public static void tooManyDataPoints(WebOp op, Lexicon lex)
    throws IOException
  {
    HttpServletRequest req = op.getRequest();
    HttpServletResponse resp = op.getResponse();

    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType("text/html; charset=UTF-8");
    PrintWriter out = resp.getWriter();

    out.print("<html>\n");
    out.print("<body>\n");
    out.print(lex.getText("dataPointOverload") + "\n");
    out.print("</body>\n");
    out.print("</html>\n");
    out.flush();
  }

  ////////////////////////////////////////////////////////////////
  //  Private Helpers
  ////////////////////////////////////////////////////////////////

  private static final String[] FIXED_APPLET_PARAMS =
  {
    "boxbgcolor", "boxmessage", "image", "codebase", "archive", "code",
    "shell", "app", "lang", "ord", "locale", "profile", "user"
  };

  /**
   * A null name counts as fixed, so the caller skips it.
   */
  private static boolean isFixedAppletParam(String name)
  {
      if (name == null) { return true; }
      for (int i = 0; i < FIXED_APPLET_PARAMS.length; ++i)
      {
          if (FIXED_APPLET_PARAMS[i].equalsIgnoreCase(name.trim())) { return true; }
      }
      return false;
  }

  /**
   * parseQueryString stores each value as a String[], and only its first element is returned. A
   * plain String value is returned as it is.
   */
  private static String getPostField(String name, Hashtable postParams)
  {
      if (name == null || postParams == null) { return null; }

      Object ob = postParams.get(name);

      if (ob == null)  { return null; }

      if (ob instanceof String)  { return (String) ob; }

      // Any value that is neither null nor a String is taken to be a String[] and cast.
      String[] obStrs = (String[]) ob;

      if (obStrs.length > 0)  { return obStrs[0]; }

      return null;
  }

  ////////////////////////////////////////////////////////////////
  //  Fields
  ////////////////////////////////////////////////////////////////

  private BEasService eas = null;

}
