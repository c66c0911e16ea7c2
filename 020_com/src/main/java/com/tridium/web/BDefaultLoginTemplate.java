package com.tridium.web;

import com.tridium.httpd.CookieUtil;

import javax.baja.io.HtmlWriter;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;
import javax.baja.web.BClientEnvironments;
import javax.baja.web.BLoginTemplate;
import javax.baja.web.BWebService;
import javax.baja.web.IStateLoginTemplate;
import javax.baja.web.LoginState;
import javax.baja.web.UserAgent;
import javax.baja.web.mobile.BMobileClientEnvironment;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Default implementation of javax.baja.web.BLoginTemplate
 *
 */
public class BDefaultLoginTemplate
    extends BLoginTemplate
        implements IStateLoginTemplate
{

    ///////////////////////////////////////////////////////////////////////////
    // Write
    ///////////////////////////////////////////////////////////////////////////

    public void write(BWebService service, HttpServletRequest req, HttpServletResponse resp, boolean failed)
        throws Exception
    {
        // Maps the boolean form onto login state codes: 1 for a failed attempt, 0 otherwise.
        write(service, req, resp, failed ? LoginState.make(1) : LoginState.make(0));
    }

    public void write(BWebService service, HttpServletRequest req, HttpServletResponse resp, LoginState loginState)
        throws Exception
    {
        // The table layout is the default; the HTML5 form is only written when called directly.
        writeTableForm(service, req, resp, loginState);
    }

    public void writeHtml5Form(BWebService service, HttpServletRequest req, HttpServletResponse resp, LoginState loginState)
        throws Exception
    {
        // setup our output streaming environment
        resp.setHeader("transfer-encoding", "chunked");
        // Content encoding is only declared when the service allows gzip for this request, so the
        // writer must match that choice.
        if (service.isGzippable(req, "text/html"))
            resp.setHeader("content-encoding", "gzip");
        HtmlWriter out = new HtmlWriter(resp.getWriter());

        String base = WebUtil.getAbsolutePathBase(req);

        out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \n"+
                "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"> \n" +
                "<html> \n" +
                "<head>");

        // this call will do header <script> stuff
        getAuthAgent().writeHeader(req, resp);

        out.println("</head> \n" +
                "<body onload='init();'>");

        out.println("<script type='text/javascript'> \n"+
                " if ('ontouchstart' in window) { \n"+
                "  document.body.className += ' touch-enabled'; \n"+
                " } \n"+
                "</script>");

        // The form posts to the absolute login path so it works from any page depth.
        out.println("<form method='post' action='" + base + "login'>");

        // start outer div wrapper
        out.println("<div id='contentwrapper'>");

        // logo
        if (WebUtil.getLogo(service) != null)
        {
            out.println(" <div id='logo'>");
            out.println("  <img src='" + base + "login/logo' alt='logo' />");
            out.println(" </div>");
        }

        // start formwrapper
        out.println(" <div id='formwrapper'>");

        // login failed message
        String loginMessage = getAuthAgent().getLoginMessageContent(req, resp, loginState);
        // A null message means nothing to report, and no error block is written.
        if (loginMessage != null)
        {
            out.println("  <div id='error' class='failed'>");
            out.println(loginMessage);
            out.println("  </div>");
        }

        // station display name (may be omitted)
        String dname = WebUtil.getStationDisplayName(new LoginContext(req));
        if (dname != null)
        {
            out.w("  <div id='header'>");
            // The display name is written through safe() so characters in it cannot break the
            // markup.
            out.safe(dname);
            out.w("</div>").nl();
        }

        // start login content
        out.println("  <div id='content'>");
        {
            // keys icon graphic
            out.println("   <div id='keys'>");
            out.println("    <img src='" + base + "login/keys.png' alt='' />");
            out.println("   </div>");

            // form fields and button for login (and any pickers)
            writeForm(req, resp, loginState);
        }
        out.println("  </div>");

        // station display name footer
        if (dname != null)
        {
            out.w("  <div id='footer'>&nbsp;</div>");
        }

        // end formwrapper
        out.println(" </div>");

        // end outer content wrapper
        out.println("</div>");

        // hidden input fields
        out.println("<input type='hidden' id='scheme' value='" + service.getAuthenticationScheme().getTag() + "'/>");
        // The token is posted empty; client script named by the scheme field is expected to fill
        // it.
        out.println("<input type='hidden' id='token' name='token' value=''/>");

        out.println("</form>");
        out.println("</body>");
        out.println("</html>");
    }

    public void writeTableForm(BWebService service, HttpServletRequest req, HttpServletResponse resp, LoginState loginState) throws Exception
    {
        // setup our output streaming environment
        resp.setHeader("transfer-encoding", "chunked");
        if (service.isGzippable(req, "text/html"))
            resp.setHeader("content-encoding", "gzip");

        LoginContext loginContext = new LoginContext(req);

        HtmlWriter out = new HtmlWriter(resp.getWriter());

        String base = WebUtil.getAbsolutePathBase(req);

        // html beginning
        out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"");
        out.println("\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        out.println("<html>");
        out.println("<head>");
        // The auth agent writes the head scripts, including the init() called on body load.
        BHttpAuthAgent.getAuthAgent().writeHeader(req, resp);
        out.println("</head>");
        out.println("<body onload='init();'>");

        // start the outer content div wrapper
        out.println("<div id='contentwrapper'>");

        // mobile class selector for touch events
        out.println("<script type='text/javascript'> \n"+
                " if ('ontouchstart' in window) { \n"+
                "  document.body.className += ' touch-enabled'; \n"+
                " } \n"+
                "</script>");

        if (WebUtil.getLogo(service) != null)
        {
            out.println("<div align='center'>");
            out.println("<img src='" + base + "login/logo' alt='logo' />");
            out.println("</div>");

            // add a little space
            out.println("<br/>");
        }

        out.println(" <table align='center' id='outertable'>");
        out.println("  <tr><td>");

        // optional login failed panel
        String loginMessage = BHttpAuthAgent.getAuthAgent().getLoginMessageContent(req, resp, loginState);
        if (loginMessage != null)
        {
            out.println("<div class='failed'>");
            out.println(loginMessage);
            out.println("</div>");

            // add a little space
            out.println("<br/>");
        }

        // station display name section (opt)
        String dname = WebUtil.getStationDisplayName(loginContext);
        if (dname != null)
        {
            // The matching bottom div below is only written when this top div was.
            out.w("  <div class='top'>").nl();

            out.safe(dname);

            out.w("</div>").nl();
        }

        // add a little space - always show, in case station name left off
        out.println("  <br/>");

        out.println("  <form method='post' action='" + base + "login'>");
        out.println("  <table id='formwrapper' align='center'>");
        out.println("  <tr>");

        // key icon graphic
        out.println("    <td valign='top' class='shrink'><img id='keys' src='" + base + "login/keys.png' alt='' /></td>");
        out.println("    <td class='expand'>");

        // form fields and button for login
        BHttpAuthAgent.getAuthAgent().writeLoginForm(req, resp, loginState);

        out.println("    </td>");
        out.println("  </tr>");
        out.println("  </table>");

        // hidden input fields
        out.println("  <input type='hidden' id='scheme' value='" + service.getAuthenticationScheme().getTag() + "'/>");
        out.println("  <input type='hidden' id='token' name='token' value=''/>");

        // hidden input fields for the cookie name postfix and absolute path base
        out.println("  <input type='hidden' id='cookiePostfix' value='" + CookieUtil.getCookieName(req, "") + "'/>");
        // Repeats the path base already used in the form action so client script can read it.
        out.println("  <input type='hidden' id='absPathBase' value='" + WebUtil.getAbsolutePathBase(req) + "'/>");

        out.println("  </form>");

        // station display name (opt)
        if (dname != null)
            out.w("  <div class='bottom'>&nbsp;</div>");

        // end outer table cell, row, and wrapping table
        out.println("  </td></tr>");
        out.println(" </table>");

        // add webstart link to jnlp download for capable browsers
        if (shouldAddWebStartJnlpLink(service, req) == true)
        {
            addWebStartJnlpLink(req, resp, loginContext, out);
        }

        // end the content div wrapper
        out.println("</div>");

        // html end
        out.println("</body>");
        out.println("</html>");
    }

    /**
     *  Write out webstart text and link for Ax and Baja4 clients
     */
    private final void addWebStartJnlpLink(HttpServletRequest req, HttpServletResponse resp,
                                           LoginContext loginContext, HtmlWriter out)
    {
        // get the lexicon for translation
        Lexicon lex = Lexicon.make("web", loginContext);

        // get the user agent of the client
        boolean niagara4WebStart = UserAgent.isNiagara4WebStart(req);
        // These three flags pick the CSS class, link target and message; web launcher may be true
        // together with one of the webstart flags.
        boolean niagaraAxWebStart = UserAgent.isNiagaraAxWebStart(req);
        boolean niagaraWebLauncher = UserAgent.isNiagaraWebLauncher(req);

        String extraClass = "webStartJnlpDownload";
        if (niagaraAxWebStart == true)
        {
            // Ax webstart clients get the row with an extra hidden class rather than having it
            // omitted.
            extraClass += " webStartJnlpDownloadHidden";
        }

        // add line showing webstart link to jnlp for Baja4 or Ax clients
        out.print("  <tr><td><div id='webStartLogin' class='" + extraClass + "'>");
        out.print("<div class='webStartJnlpDownloadMsg'>");

        // create the link and text message for launching via webstart (path & msg needs to change
        // depending on UA)
        String linkPath = "/webstart/jnlp";
        // Plain browsers get the generic JNLP path and browser message; only webstart clients get
        // a session-specific link.
        String linkMsg = "login.webstart.browser";

        if (niagaraAxWebStart == true || niagara4WebStart == true)
        {
            // get the Niagara URI for our webstart session
            String niagaraURI = "/";
            // Falls back to "/" when no cookies exist or none matches the postfixed niagara_uri
            // name.
            Cookie[] cookies = req.getCookies();
            String expectedName = CookieUtil.getCookieName(req, "niagara_uri");
            for (int i = 0; cookies != null && i < cookies.length; i++)
            {
                if (cookies[i].getName().equals(expectedName) == true)
                {
                    niagaraURI = cookies[i].getValue();
                    break;
                }
            }

            // create the webstart JNLP link
            linkPath = WebUtil.getAbsolutePathBase(req) + WebStartServlet.makeWebStartJnlpPath(niagaraURI);

            // set message for Ax/4 client session (ax -> 4, 4 -> ax)
            if (niagara4WebStart == false && niagaraWebLauncher == false)
            {
                // Ax webstart outside the launcher is offered a new session; Niagara 4 webstart or
                // the launcher gets the other message.
                linkMsg = "login.webstart.new";
            }
            else
            {
                linkMsg = "login.webstart.other";
            }
        }

        // write out the link
        String jnlpLink = "<a id=\"webStartJnlpLink\" href=\"" + linkPath + "\">" +
                                 lex.getHtmlSafe("login.webstart.link") + "</a>";

        // The empty argument fills the lexicon placeholder so the link can be appended after the
        // text.
        String msg = lex.getHtmlSafeText(linkMsg, new Object[]{""}) + jnlpLink;

        // the warning indicates that the user agent's webstart module does not handle the
        // current running version
        if (niagara4WebStart == true && niagaraWebLauncher == false)
        {
            // Niagara 4 webstart outside the launcher is wrapped in a version warning above the
            // message.
            StringBuilder sb = new StringBuilder();

            sb.append("<div class=\"webstartVersionWarning\">");
            sb.append(lex.getHtmlSafe("login.webstart.differentVer"));
            sb.append("<br/>");
            sb.append(msg);
            sb.append("</div>");

            // replace the msg
            msg = sb.toString();
        }

        out.print(msg);

        // now add the niagara web launcher link
        String nwlLinkPath = "/webstart/nwl";
        String nwlLinkMsg = "login.nwl.link";

        // use a different message when running in the web launcher
        if (niagaraWebLauncher == true)
        {
            nwlLinkMsg = "login.nwl.other";
        }

        // display the NWL link
        out.print("<div class='webLauncherDownloadMsg'>");

        // write out the link
        String nwlLink = "<a id=\"niagara_webLauncherExternalLink\" href=\"" + nwlLinkPath + "\">" +
                                 lex.getHtmlSafe("login.webstart.link") + "</a>";

        String nwlMsg = lex.getHtmlSafeText(nwlLinkMsg, new Object[]{""}) + nwlLink;

        // wrap in a version warning for niagara4 webstart inside the web launcher
        if (niagara4WebStart == true && niagaraWebLauncher == true)
        {
            StringBuilder sb = new StringBuilder();

            sb.append("<div class=\"webstartVersionWarning\">");
            sb.append(lex.getHtmlSafe("login.webLauncher.differentVer"));
            sb.append("<br/>");
            sb.append(nwlMsg);
            sb.append("</div>");

            // replace the msg
            nwlMsg = sb.toString();
        }

        out.print(nwlMsg);

        // end the nwl display div
        out.print("</div>");

        // end the JNLP download div and row
        out.println("</div></div></td></tr>");
    }

    /**
     * @return the ord for the given login resource path, as resolved by the auth agent.
     */
    public BOrd resourceToOrd(String resourcePath)
    {
        return getAuthAgent().resourceToOrd(resourcePath);
    }

    private final BHttpAuthAgent getAuthAgent()  { return BHttpAuthAgent.getAuthAgent(); }

    public final void writeForm(HttpServletRequest req,
                                HttpServletResponse resp,
                                LoginState loginState)
        throws Exception
    {
        getAuthAgent().writeLoginForm(req, resp, loginState);
    }

    /**
     * @return true if the JNLP link for web start should be added
     */
    private final boolean shouldAddWebStartJnlpLink(BWebService wsService, HttpServletRequest req)
    {
        // webstart JNLP link only gets applied for users licensed for web start
        if (isLicensedForWebStart(wsService) == false)
        {
            // Licensing is checked first; the webstart config setting cannot enable an unlicensed
            // feature.
            return false;
        }

        // check if user disallowed it in webstart configuration page
        if (wsService.getWebStartConfig().getWebStartEnabled() == false)
        {
            return false;
        }

        // Mobile clients should be excluded (Don't need to worry about desktop)
        String userAgent = req.getHeader("user-agent");
        // Requests without a user-agent header are treated as desktop and get the link.
        if ((userAgent != null) && (isMobileEnvironment(userAgent, wsService) == true))
        {
            return shouldAddJnlpLinkForMobile();
        }

        // desktop browsers get the link
        return true;
    }

    /**
     * @return true if the feature is licensed to have the JNLP capability
     */
    private final boolean isLicensedForWebStart(BWebService wsService)
    {
        try
        {
            Feature feature = wsService.getLicenseFeature();
            // Both the ui and ui.wb feature flags must be true; a missing attribute counts as
            // false.
            return feature.getb("ui", false) &&
                    feature.getb("ui.wb", false);
        }
        catch (Exception ignore)
        {
        }

        return false;
    }

    /**
     * @return True if the user agent matches the first mobile client environment
     */
    private final boolean isMobileEnvironment(String userAgent, BWebService webService)
    {
        BClientEnvironments envs = webService.getClientEnvironments();
        if (envs != null)
        {
            SlotCursor cursor = envs.getProperties();
            // Only the first mobile client environment is tested; later ones are ignored.
            if (cursor.next(BMobileClientEnvironment.class))
            {
                BMobileClientEnvironment mobEnv = (BMobileClientEnvironment)cursor.get();
                if (mobEnv.matchesUserAgentPattern(userAgent) == true)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     *  System property niagara.webstart.jnlp.mobileDownloadLink determines if
     *  mobile devices should have option of JNLP.  Boolean "true" sets to true,
     *  everything else is set to false.  By default this is false.
     *
     * @return True if mobile devices can get a JNLP link for web start
     */
    private final boolean shouldAddJnlpLinkForMobile()
    {
        String systemProp = System.getProperty("niagara.webstart.jnlp.mobileDownloadLink");
        if (systemProp != null)
        {
            // Only the exact lowercase string "true" enables it.
            return "true".equals(systemProp);
        }

        return false; // default
    }

    @Override
    public Type getType()
    {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BDefaultLoginTemplate.class);

////////////////////////////////////////////////////////////////
// LoginContext
////////////////////////////////////////////////////////////////

    private static class LoginContext implements Context
    {
        public LoginContext(HttpServletRequest request)
        {
            // WebUtil picks the locale from the request; the null argument is passed to it as the
            // fallback.
            lang = WebUtil.getLocale(request, null).toString();
        }

        @Override
        public String getLanguage()
        {
            return lang;
        }
        String lang;

        @Override
        public BObject getFacet(String key)
        {
            return null;
        }

        @Override
        public BFacets getFacets()
        {
            return null;
        }

        public BUser getUser()
        {
            return null;
        }

        @Override
        public Context getBase()
        {
            return null;
        }
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    static final int CookieAge = 1296000; // in seconds (15 days)



}
