/*
 * Runs a Workbench shell inside a remote container, such as a browser, and bootstraps its Fox
 * session from HTTP. appletStart fetches cached facet keys and reads logon properties from the
 * document base, once for the host and once per tunnel hop. It then builds and connects a
 * BFoxSession, challenging for credentials if needed, restores the side bar, hyperlinks to the
 * "ord" parameter and starts an HTTP keepalive thread. appletStop undoes this in turn. It shuts
 * down dialogs and the shell, stashes the side bar in the session's uiCache and the static
 * lastFoxSession, and kills the keepalive. Hyperlinks stay inside the shell only when they target
 * the same Fox host; otherwise ordToUrl turns them into browser URLs.
 */
package com.tridium.workbench.shell;

import com.tridium.fox.session.Fox;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.FatalAuthenticationException;
import com.tridium.net.HttpUtil;
import com.tridium.ui.BNiagaraWidgetApplication;
import com.tridium.ui.ShellPeer;
import com.tridium.ui.UiEnv;
import com.tridium.ui.awt.PanelPeer;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.CustomThemeModuleManager;
import com.tridium.web.WebUtil;
import com.tridium.workbench.auth.BUsernameAndPasswordFE;
import com.tridium.workbench.auth.BWbLoginPane;
import com.tridium.workbench.job.JobMonitor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.baja.log.Log;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.ViewQuery;
import javax.baja.nre.util.Array;
import javax.baja.security.BHttpFoxCredentials;
import javax.baja.security.BICredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.web.BAuthenticationType;
import javax.baja.web.BWebService;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.net.ssl.SSLHandshakeException;

/**
 * BNiagaraWbWebShell is a Workbench shell hosted in a remote container
 * such as a browser applet.
 */
public abstract class BNiagaraWbWebShell extends BNiagaraWbShell
{

    public static final Type TYPE = Sys.loadType(BNiagaraWbWebShell.class);

    public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    protected static BFoxSession lastFoxSession = null;
    /**
     * Created in appletStart and replaced when the logged-on user is wrong. logoff sets it to
     * null, and most methods here dereference it, so it must be rebuilt before further use.
     */
    protected BFoxSession foxSession;
    /**
     * Supplies the document base, code base, parameters, status line and browser navigation;
     * nearly every web-facing step goes through it.
     */
    protected RemoteShellContainer shellContainer;
    /**
     * True when the side bar pane is new or has been closed and must be filled from the profile;
     * set by makeSideBar and loadSideBar.
     */
    protected boolean initSideBar;
    protected static Log log = Log.getLog("com.tridium.workbench.shell");

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

    protected BNiagaraWbWebShell()
    {
        // After the mandatory super call this constructor always throws, so subclasses must use
        // the container-and-profile constructor.
        super(null);
        throw new IllegalStateException();
    }

    protected BNiagaraWbWebShell(RemoteShellContainer shellContainer, Type profileType)
    {
        super(profileType);
        // The container is stored before WbMain.initApplet runs, so it is set before any later
        // step of construction.
        this.shellContainer = shellContainer;
          // initialize the applet environment
        WbMain.initApplet();           
    }
    
    public ShellPeer newShellPeer()
    {
        return new PanelPeer();
    }

////////////////////////////////////////////////////////////////
// Shell
////////////////////////////////////////////////////////////////

    public RemoteShellContainer getShellContainer() { return shellContainer; }

    /**
     * Absolute http(s) ord strings pass straight through. Any other ord is resolved against the
     * active ord, normalized and encoded by WebUtil.toUri under an "/ord?" path on the document
     * base. With servletPath "/app" the URI starts "/app/ord?"; with a null, empty or "/"
     * servletPath it starts "/ord?".
     */
    public URL ordToUrl(BOrd ord)
    {
        try
        {
            // check if ord contains http(s)
            String ords = ord.toString();
            if (ords.startsWith("http://") || ords.startsWith("https://"))
                return new URL(ords);
            
            // relativize requested ord
            ord = BOrd.make(getActiveOrd(), ord).normalize();
            // The active target is the base WebUtil.toUri encodes the relative ord against.
            OrdTarget base = getActiveOrdTarget();
        
            // ord query is rooted from the web host
            URL docBase = shellContainer.getDocumentBase();
            String servletPath = shellContainer.getParameter("servletPath");
            URL url;
            if (servletPath==null || servletPath.length()==0 || 
                servletPath.equals("/"))
            {
                url = new URL(docBase, WebUtil.toUri(base, "/ord?", ord, docBase));
            }
            else
            {
                url = new URL(docBase, WebUtil.toUri(base, servletPath + "/ord?", ord, docBase));
            }
        
            return url;
        }
        catch(Exception e)
        {
            // Every failure becomes a SyntaxException carrying the ord text; if relativization
            // already ran, that is the resolved ord.
            throw new SyntaxException("" + ord, e);
        }
    }

////////////////////////////////////////////////////////////////
// Param
////////////////////////////////////////////////////////////////

    public BSimple getParameter(String name, BSimple def)
    {
        // Without a container, or when the parameter is absent or fails to decode, the caller's
        // default comes back unchanged.
        if (shellContainer == null) return def;
        String paramStr = shellContainer.getParameter(name);
        if (paramStr == null) return def;
        // The default's own type decodes the string, so the result has the same simple type as
        // def. For example, def BBoolean true with "false" yields BBoolean false.
        try { return (BSimple)def.decodeFromString(paramStr); }
        catch(IOException e) { return def; }        
    }

    public boolean getParameter(String name, boolean def)
    {
        // The cast holds because the default passed in is a BBoolean, and getParameter returns
        // either it or a value it decoded.
        return ((BBoolean)getParameter(name, BBoolean.make(def))).getBoolean();
    }

////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

    void doShowStatus(String msg)
    {
        // The message goes to both the shell pane and the hosting container's own status area.
        pane.showStatus(msg);
        shellContainer.showStatus(msg);
    }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

    public BWidget getMenuBar() { return pane.getMenuBar(); }
    
    public void hyperlink(HyperlinkInfo info)
    {
        // The browser handles the link when the subclass always wants reloads or no connected Fox
        // session exists; the checks below dereference foxSession and run only otherwise.
        boolean reload = reloadOnHyperlink() || foxSession == null || !foxSession.isConnected();

        if (!reload)
        {
            // check if this is same host as shell
            String fs = foxSession.getHost().getHostname();
            String foxSessionBody = null;
            // Finds the fox or foxs body in the session's own ord, so the target ord can be
            // compared with it below; it stays null if neither scheme appears.
            OrdQuery[] sqs = foxSession.getOrdInHost().normalize().parse();
            for (int i=0; i<sqs.length; ++i)
                if (sqs[i].getScheme().equalsIgnoreCase("fox") || sqs[i].getScheme().equalsIgnoreCase("foxs"))
                {
                    foxSessionBody = sqs[i].getBody();
                    break;
                }
            
            // Scans the target ord query by query and stops at the first one that forces a browser
            // reload; if none does, the shell handles it itself.
            OrdQuery[] hqs = info.getOrd().parse();
            for(int i=0; i<hqs.length; ++i)
            {     
                // indexOf matches any scheme containing "http", so both http and https take this
                // branch.
                if (hqs[i].getScheme().indexOf("http") > -1)
                {
                    // http-based ords are reloaded by the browser
                    reload = true;
                    break;
                }
                else if (hqs[i].getScheme().equalsIgnoreCase("ip"))
                {
                    // The ip host is compared case-insensitively with the session's hostname; for
                    // example "HostA" against "hosta" stays in the shell.
                    if (!hqs[i].getBody().equalsIgnoreCase(fs))
                    {
                        reload = true;
                        break;
                    }
                }
                else if (hqs[i].getScheme().equalsIgnoreCase("fox") || hqs[i].getScheme().equalsIgnoreCase("foxs"))
                {
                    // A different fox body means another station or port; a null session body
                    // never matches, so that case also reloads.
                    if (!hqs[i].getBody().equalsIgnoreCase(foxSessionBody))
                    {
                        reload = true;
                        break;
                    }
                }
                else if (hqs[i] instanceof ViewQuery)
                {
                    ViewQuery viewQuery = (ViewQuery) hqs[i];
                    if (viewQuery.getParameter("appletReload", "").equalsIgnoreCase("true") ||
                        viewQuery.getParameter("browser", "").equalsIgnoreCase("true"))
                    {
                        // views flagged for reload or for the browser are reloaded
                        reload = true;
                        break;
                    }
                }
            }                      
        }

        // A reload replaces the container page via reloadHyperlink; otherwise the base shell
        // navigates within the current session.
        if (reload) reloadHyperlink(info);
        else super.hyperlink(info);
    }

    public void reloadHyperlink(HyperlinkInfo info)
    {
        URL uri = ordToUrl(info.getOrd());

        // newShell and newTab both open a new browser window ("_blank"); every other mode replaces
        // the current page ("_self").
        String target = "_self";
        if (info.getMode() == BHyperlinkMode.newShell)
        {
            target = "_blank";
        }
        else if (info.getMode() == BHyperlinkMode.newTab)
            target = "_blank";

        getShellContainer().showDocument(uri, target);    
    }

////////////////////////////////////////////////////////////////
// Applet Lifecycle
////////////////////////////////////////////////////////////////

    public void appletStart()
    {
        // The application flags are set before initShell, so shell setup already sees the hosting
        // mode.
        app().applet = isApplet();
        app().webstart = isWebStart();
        initShell();

        // determine fox host, port, and useFoxs
        String hostKey = null;
        // Defaults until the logon properties override them: no port yet (-1) and plain fox.
        int foxPort = -1;
        boolean foxUseFoxs = false;

        try
        {
            // Failing to cache facet keys does not stop startup; the exception is swallowed and
            // logon proceeds.
            downloadFacetKeys();
        }
        catch (Exception ioe)
        {
        }

        // logon using fox
        String[] foxHosts = null;
        Properties logon;
        BHost foxHost;
        URL keepaliveUrl;
        try
        {
            URL docBase = shellContainer.getDocumentBase();

            // get logon properties and determine fox host/port
            InputStream in = new URL(docBase, "/wb/logon").openStream();
            logon = new Properties();
            logon.load(in);
            in.close();

            hostKey = docBase.getHost();
            // The Fox host is the same host that served the page.
            foxHost = (BHost)BOrd.make("ip:" + hostKey).get();
            try
            {
                // A missing useFoxs property gives false, and a missing or non-numeric foxPort
                // leaves -1.
                foxUseFoxs = Boolean.valueOf(logon.getProperty("useFoxs")).booleanValue();
                try { foxPort = Integer.parseInt(logon.getProperty("foxPort")); }
                catch(Exception pe) { }
                if (foxUseFoxs)
                {
                    // If useFoxs is true but no fingerprint property exists, setProperty throws
                    // and the surrounding catch swallows it. The values already read are kept.
                    System.setProperty("sha1FingerPrint", logon.getProperty("sha1FingerPrint"));
                }
            }
            catch(Exception e) { }
            // Example: useFoxs true and no foxPort property gives port 4911; otherwise the port
            // falls back to 1911.
            int defaultFoxPort = foxUseFoxs ? 4911 : 1911;
            if (foxPort == -1) foxPort = defaultFoxPort;
                                                                           
            // walk the tunnels to find fox hosts
  	        Array tunnels = new Array(String.class);
  	        String path = "";
            String key = WebUtil.parseTunnelPrefix(docBase);
            // The keepalive URL keeps the full tunnel prefix, so pings travel the same route as
            // the page.
            keepaliveUrl = new URL(docBase, key+KEEPALIVE_URL);
            // Peels tunnel hops off the prefix from left to right. "/tunnel/a/tunnel/b" gives
            // tunnel "a" with key "/tunnel/b", then tunnel "b" with key null. path grows to
            // "/tunnel/a", then "/tunnel/a/tunnel/b".
            while(key != null && key.startsWith("/tunnel/"))
            {
                // break out next tunnel key
                String remain = key.substring("/tunnel/".length());
                int next = remain.indexOf("/tunnel/");
                String tunnel = null;
                if (next < 0) { tunnel = remain; key = null; }
                else          { tunnel = remain.substring(0, next); key = remain.substring(next); }
                path = path + "/tunnel/" + tunnel;

                // read this tunnel's properties
                in = new URL(docBase, path + "/wb/logon").openStream();
                logon = new Properties();
                logon.load(in);
                in.close();

                // append this tunnel's foxPort to the host
                // if it differs from the default
                int tfoxPort = Integer.parseInt(logon.getProperty("foxPort"));
                String thost = HttpUtil.parseHost(tunnel);
                // The port is appended only when it differs from the outer host's default. For
                // example, host "b" with port 1912 against default 1911 becomes "b:1912".
                if (tfoxPort != defaultFoxPort) thost += ":" + tfoxPort;
                tunnels.add(thost);
            }

            // Without tunnels the session connects directly to foxHost; with tunnels, the ordered
            // host list is passed for routing.
            if (!tunnels.isEmpty())
                foxHosts = (String[])tunnels.array();

            if (foxHosts == null)
                foxSession = BFoxSession.make(foxHost, foxPort, foxUseFoxs);
            else
                foxSession = BFoxSession.make(null, foxHost, foxPort, foxUseFoxs, foxHosts);
        }
        catch(Exception e)
        {
            // Any failure while reading properties or building the session reports the error in
            // the current tab and abandons startup.
            error(tab(), BOrd.NULL, "Cannot logon using fox", e, true);
            return;
        }

        // check 'user' parameter to insure logged on user is appropriate.
        // if not, then do a logout and create a new session
        String correctUser = shellContainer.getParameter("user");
        // When a connected session exists under a different username from the "user" parameter, it
        // is closed and a fresh unconnected session is built with the same routing.
        if (correctUser != null && foxSession.isConnected())
        {
           BFoxClientConnection c = foxSession.getConnection();
           if (c != null)
           {
               String user = c.getUsername();
               if (!correctUser.equals(user))
               {
                   System.out.println("NiagaraWbApplet.relogin: " + correctUser + " != " + user);
                   logoff();
                   if (foxHosts == null)
                       foxSession = BFoxSession.make(foxHost, foxPort, foxUseFoxs);
                   else
                       foxSession = BFoxSession.make(null, foxHost, foxPort, foxUseFoxs, foxHosts);
               }
           }
        }

        // if we don't have an open session, then login now
        if (!foxSession.isConnected())
        {
            // logon with the properties read from the server
            try
            {
                // Uses the most recently read properties, which come from the innermost tunnel
                // when tunnels exist.
                logon(logon);
            }
            catch(Exception authenticationError)
            {
                // logout
                try
                {
                    // Connection and TLS handshake failures add a loginFailed query to the logout
                    // URL; other failures log out with no query.
                    String loginFailed = "";
                    if ((authenticationError instanceof ConnectException) || 
                        (authenticationError instanceof SSLHandshakeException))
                    {
                        loginFailed = "?loginFailed=6";
                    }
                    URL docBase = shellContainer.getDocumentBase();
                    String key = WebUtil.parseTunnelPrefix(docBase);
                    URL logout = new URL(docBase, key + "/logout" + loginFailed);
                    // Logging out replaces the whole browser page ("_top"), so startup stops after
                    // the redirect.
                    shellContainer.showDocument(logout, "_top");
                }
                catch(Exception e)
                {
                    // The error dialog is used only if the logout redirect itself fails.
                    error(tab(), BOrd.NULL, "Cannot logon using fox", authenticationError, true);
                }
                return;
            }
        }

        // determine ord to hyperlink
        String ordToLoad = shellContainer.getParameter("ord");
        if (ordToLoad == null)
        {
            error(tab(), BOrd.NULL, "Missing 'ord' parameter", null, true);
            return;
        }

        // load side bar
        loadSideBar();

        // initialize the job monitor for current fox session
        JobMonitor.get();

        // hyperlink to page from applet parameter
        BOrd ord = BOrd.make(foxSession.getNavOrd(), ordToLoad);
            
        doHyperlink(new HyperlinkInfo(ord));

        // Started last: its cookie-digest check resolves the web service through the connected
        // foxSession.
        startKeepalive(keepaliveUrl);
        relayout();
    }
    
    /**
     * Caches facet keys per server under LOCALAPPDATA, or user.home when that variable is unset,
     * and downloads only when no cached file exists. For example, user.home "/home/u" and code
     * base hostA:8080 give "/home/u/niagara/wbapplet/hostA_8080/workbench/facetKeys.properties".
     */
    private void downloadFacetKeys()
        throws Exception
    {
        String localDir = (System.getenv("LOCALAPPDATA") == null) ?
            System.getProperty("user.home") :
            System.getenv("LOCALAPPDATA");

        File baseDir = new File(localDir + File.separator + "niagara" + File.separator +
            "wbapplet" + File.separator + calcHostNameKey(shellContainer));
        File wbAppDir = new File(baseDir, "workbench");
        // The result of mkdirs is ignored; if the directory cannot be created, opening the output
        // file throws instead.
        wbAppDir.mkdirs();
        File facetKeys = new File(wbAppDir, "facetKeys.properties");
        if (facetKeys.exists() == false)
        {
            URL docBase = shellContainer.getDocumentBase();
            // Opened before the try block, so if the server request fails there is nothing to
            // close and nothing is written.
            InputStream in = new URL(docBase, "/wb/facetkeys").openStream();
            OutputStream os = null;
            try
            {
                os = new BufferedOutputStream(new FileOutputStream(facetKeys));
                int bufSize = 4096;
                byte[] buf = new byte[bufSize];
                for (;;)
                {
                    // Copies in 4096-byte chunks until read reports end of stream with a negative
                    // count.
                    int i = in.read(buf, 0, bufSize);
                    if (i < 0) break;
                    os.write(buf, 0, i);
                }
                // The output stream is closed here on success. If the copy fails, the stream is
                // closed and the partial file is removed, so it is downloaded again later.
                os.close();
                System.out.println("Facet keys copied");
            }
            catch (Exception e)
            {
                if (os != null) try { os.close(); } catch (IOException ce) { }
                facetKeys.delete();
                throw e;
            }
            finally
            {
                // The input stream is closed on every path, after either the success or the
                // failure handling.
                in.close();
            }
        }
    } 

    public void appletStop()
    {
        // The side bar is saved after shutdown but before the keepalive stops, while foxSession is
        // still set so it can receive the cached side bar.
        shutdownShell(this);
        saveSideBar();
        stopKeepalive();
    }

    /**
     * Depth-first: dialogs owned by a shell, and their own dialogs, go down before the owner.
     * Dialogs are closed; any other shell gets shutdownShell.
     */
    public static void shutdownShell(BNiagaraWbShell shell)
    {
        BNiagaraWbDialog[] dialogs = BNiagaraWbDialog.getDialogsForOwner(shell);
        for (int i=0; i<dialogs.length; i++) shutdownShell(dialogs[i]);

        if (shell instanceof BNiagaraWbDialog)
        {
            ((BNiagaraWbDialog)shell).close();
        }
        else
        {
            shell.shutdownShell();
        }
    }

////////////////////////////////////////////////////////////////
// Defaults
////////////////////////////////////////////////////////////////

    protected abstract boolean reloadOnHyperlink();

    abstract boolean useBrowserBar();

////////////////////////////////////////////////////////////////
// SideBar
////////////////////////////////////////////////////////////////

    LastSideBarInfo getLastSideBarInfo()
    {
        // Returns cached side bar state only when the static last session's uiCache holds a
        // LastSideBarInfo; otherwise null, and callers use defaults.
        LastSideBarInfo info = null;
        if (lastFoxSession != null)
        {
            if (lastFoxSession.uiCache instanceof LastSideBarInfo)
                info = (LastSideBarInfo)lastFoxSession.uiCache;
        }
        return info;
    }

    /**
     * A cached side bar is handed out once: the cache reference is cleared so a second shell
     * cannot adopt the same widget. initSideBar records whether the returned pane still needs
     * profile setup.
     */
    BSideBarPane makeSideBar()
    {
        BSideBarPane sideBar = null;
        LastSideBarInfo info = getLastSideBarInfo();
        if (info != null)
        {
            sideBar = info.lastSideBar;
            info.lastSideBar = null;
        }

        if (sideBar != null)
        {
            initSideBar = false;
        }
        else
        {
            initSideBar = true;
            sideBar = new BSideBarPane();
        }
        return sideBar;
    }

    void loadSideBar()
    {
        // Defaults apply when nothing is cached: visible, with the split at 30.
        boolean vis = true;
        double pos = 30d;
        LastSideBarInfo info = getLastSideBarInfo();
        if (info != null) { vis = info.lastSideBarVisible;  pos = info.lastSideBarPosition; }

        // A side bar cached from a different session is emptied and marked for re-initialization;
        // on the same session it keeps its contents.
        if (lastFoxSession != foxSession)
        {
            initSideBar = pane.sideBar != null;
            if (initSideBar) pane.sideBar.closeAll();
        }

        // A hidden side bar is not filled from the profile, even when it is new.
        if (initSideBar && vis)
            pane.sideBar.initFromProfile(getProfile());

        commands.showSideBar.setSelected(vis);
        pane.setSplitPosition(pos);
    }

    void saveSideBar()
    {
        // Records the session even when there is no side bar, so the next loadSideBar can tell
        // whether the session changed.
        lastFoxSession = foxSession;
        BSideBarPane sideBar = pane.sideBar;
        if (sideBar == null) return;
        // The side bar is swapped out for a null widget, detaching it from this shell so a later
        // shell can adopt it.
        sideBar.getParent().set(
            sideBar.getPropertyInParent(),
            new BNullWidget());
          
        // Only a connected session receives the cache; otherwise the detached side bar is dropped.
        if (foxSession == null || !foxSession.isConnected()) return;
          
        LastSideBarInfo info  = getLastSideBarInfo();
        if (info == null) info = new LastSideBarInfo();
        info.lastSideBar = sideBar;
        info.lastSideBarVisible = commands.showSideBar.isSelected();
        info.lastSideBarPosition = pane.getSplitPosition();
          
        // The cache lives on the session object, so only shells that later use the same session
        // see it.
        foxSession.uiCache = info;
    }

    /**
     * Side bar widget, visibility and split position carried between shells through a Fox
     * session's uiCache.
     */
    class LastSideBarInfo
    {
        BSideBarPane lastSideBar = null;
        boolean lastSideBarVisible = true;
        double lastSideBarPosition = 30d;
    }

////////////////////////////////////////////////////////////////
// Session
////////////////////////////////////////////////////////////////

    void logon(Properties logon) throws Exception
    {
        // determine admin licensing
        WbMain.licenseAdmin = get(logon, "admin", false);

        //Initialize/configure the General Options
        BGeneralOptions lastable = BGeneralOptions.make();
        lastable.setFlags(BGeneralOptions.autoLogoffEnabled, 1);
        lastable.setFlags(BGeneralOptions.autoLogoffPeriod, 1);

        // Without server values, auto logoff is enabled with a period of 15 * 60 * 1000 = 900000
        // ms, which is 15 minutes.
        lastable.setAutoLogoffEnabled(get(logon, "autoLogoffEnabled", true));
        lastable.setAutoLogoffPeriod(get(logon, "autoLogoffPeriod", 15 * 60 * 1000L));
                          
        lastable.initFromUserFacets(get(logon, "userFacets", BFacets.DEFAULT));
        
        // determine credentials
        String httpSession = logon.getProperty("httpSession");
        String username = logon.getProperty("username");
        // The initial credentials pair the username with the HTTP session token, so the Fox logon
        // can reuse the browser's existing web session.
        BHttpFoxCredentials creds = new BHttpFoxCredentials(username, httpSession);

        // setup Fox API client info
        foxSession.setCredentials(creds);
        Fox.appName = "WbApplet";
        Fox.appVersion = "" + Sys.getBajaModule().getVendorVersion();

        // Brand compatibility checking is turned off for this connection before connecting.
        foxSession.getConnection().setCheckBrandCompatibility(false);

        // save the http session token on the fox connection
        String token = logon.getProperty("httpSession");
        // The token is updated in place when the property already exists and added otherwise, so
        // repeated logons do not fail on a duplicate name.
        if(token != null)
        {
            BString tokenString = BString.make(token);
            BFoxClientConnection fcc = foxSession.getConnection();
            if(fcc.get("httpSession") != null)
                fcc.set("httpSession", tokenString);
            else
                fcc.add("httpSession", tokenString, 7);
        }

        // establish connection
        connect();
    }

    /**
     * To connect, we always make one attempt.
     * If that fails, we create a {@link BWbLoginPane} 
     * to challenge for credentials.  We continue to 
     * open that dialog until the user closes it or
     * until we connect successfully.
     */
    private void connect()
        throws Exception
    {
        // Each pass reads the username from the current credentials so the challenge can pre-fill
        // it; after a failed challenge these are the blank credentials set below.
        while(true)
        {
            String preFilledUser = null;

            // get prefilled credentials for username           
            BICredentials creds = foxSession.getCredentials();
            if (creds != null && creds instanceof BIUserCredentials)
            {
            	preFilledUser = ((BIUserCredentials)creds).getUsername();
            }
            
            
            try 
            { 
                // Success leaves the loop at once.
                foxSession.connect(); 
                return;
            }
            catch(IOException e) { throw e; }
            catch(FatalAuthenticationException e) { throw e; }
            catch(Exception e)
            {
                // I/O and fatal authentication errors end the loop directly. Any other failure
                // clears the credentials, and the loop retries only if the user submits new ones;
                // otherwise the original exception is rethrown.
                foxSession.setCredentials(new BUsernameAndPassword());
                if (challenge(preFilledUser)) continue;
                else throw e;
            }
        }
    }
    
    /**
     * Returns true only when new credentials were extracted and stored on the session. A dialog
     * result of 2 or a failed extraction returns false, ending the connect loop.
     */
    private boolean challenge(String preFill)
    {
        Lexicon lex = Lexicon.make("workbench");

        // create dialog to wrap the login pane - 
        // use cred callback as login path for applet
        lex.getText("wbapplet.login.failed");  
        // The login pane is bound to foxSession, and the failure text is shown as its message.
        BWbLoginPane cbp = new BWbLoginPane(foxSession, 
            true, lex.getText("wbapplet.login.failed"));
        
        // if we already know which user, then
        // pre-fill username and set it to read-only
        BWbFieldEditor fe = cbp.getCredInputPane().getEditor();
        if (fe instanceof BUsernameAndPasswordFE)
        {
        	BUsernameAndPasswordFE up = (BUsernameAndPasswordFE)fe;
        	// Pre-filling locks the username so only the password can change; with no known user
        	// both fields stay editable.
        	if (preFill != null)
        	{
        		up.loadValue(new BUsernameAndPassword(preFill,BPassword.make("")));
        		up.setUsernameReadonly(true);
        	}
        }

        
        // open the dialog and wait for user to cancel or 
        // confirm the entered credentials
        if (BDialog.open(this, "Enter credentials", cbp, 3) == 2)
        {
            // The partly entered credentials are cleaned before giving up.
            cbp.getCredInputPane().cleanCredentials();
            return false;
        }
        
        // extract credentials
        BICredentials result = null;
        try
        {
            result = cbp.getCredInputPane().extractCredentials();
        }
        catch(Exception e)
        {
            // An extraction error is shown in a dialog and treated as a cancel.
            BDialog.error(this, UiLexicon.bajaui().getText("dialog.error"),
                e.getMessage(), e);
            return false;
        }
        
        // update the fox session
        foxSession.setCredentials(result);
        return true;
    }

    void logoff()
    {
        // Close errors are ignored; afterwards foxSession is null until a caller creates a new
        // session.
        if (foxSession == null) return;
        try { foxSession.close(); } catch(Exception e) { }
        foxSession = null;
    }

    void autoLogoff()
    {
        try
        {
            URL docBase = shellContainer.getDocumentBase();
            // Logout keeps the tunnel prefix and replaces the whole page; failures are only
            // printed.
            String key = WebUtil.parseTunnelPrefix(docBase);
            URL logout = new URL(docBase, key + "/logout");
            shellContainer.showDocument(logout, "_top");
        }
        catch(Exception e) { e.printStackTrace(); }
    }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

    static boolean get(Properties p, String name, boolean def)
    {
        // Case-sensitive: "TRUE" or "yes" give false, and only a missing property yields the
        // default.
        String val = p.getProperty(name, null);
        if (val == null) return def;
        else return val.equals("true");
    }

    static BRelTime get(Properties p, String name, long defMillis)
        throws Exception
    {
        String val = p.getProperty(name, null);
        // A present value is decoded as a BRelTime; a malformed string throws to the caller, here
        // aborting logon.
        if (val == null) return BRelTime.make(defMillis);
        else return (BRelTime)BRelTime.DEFAULT.decodeFromString(val);
    }

    static BFacets get(Properties p, String name, BFacets def)
        throws Exception
    {
        String val = p.getProperty(name, null);
        // A present value is parsed with BFacets.make, so a malformed string also throws to
        // logon's caller.
        if (val == null) return def;
        else return BFacets.make(val);
    }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

    public BFoxSession getFoxSession() { return foxSession; }

////////////////////////////////////////////////////////////////
// Hooks
////////////////////////////////////////////////////////////////
    
    protected static Type getProfileTypeFromParams(RemoteShellContainer shellContainer)
    {
        // Uses the "profile" parameter as a type name. When the parameter is absent, the lookup
        // throws or the result is null, BDefaultWbWebProfile is used.
        Type profileType = null; 
        try
        {
            String profileTypeStr = shellContainer.getParameter("profile");
            if (profileTypeStr != null)
            {
                profileType = Sys.getType(profileTypeStr);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        if(profileType == null)
        {
            profileType = BDefaultWbWebProfile.TYPE;
        }
        
        return profileType;
    }

    
    protected static void configureThemeFromParams(RemoteShellContainer shellContainer)
    {
        // A theme parameter that fails to decode or install falls back to the default theme. With
        // no parameter, the default theme enum is installed through the custom theme manager.
        String themeStr = shellContainer.getParameter("selectedWorkbenchTheme");      
        if (themeStr != null)
        {
            try
            {
                CustomThemeModuleManager.installFromEnum(
                        (BDynamicEnum)BDynamicEnum.DEFAULT.decodeFromString(themeStr));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Theme.installDefaultTheme();    
            }   
        }
        else
        {
            if (log.isTraceOn()) log.trace("Applet parameter 'selectedWorkbenchTheme' not found (Workbench Theme not selected on user profile). Using default theme.");            
            CustomThemeModuleManager.installFromEnum(CustomThemeModuleManager.getDefaultThemeEnum());
        }
    }    
    
////////////////////////////////////////////////////////////////
// Debugging
////////////////////////////////////////////////////////////////

    public void debug()
    {
        // Climbs to the root thread group so the dump covers every group reachable from here.
        ThreadGroup g = Thread.currentThread().getThreadGroup(); 
        while(g.getParent() != null) g = g.getParent();
        System.out.println("---- Threads ---");
        dumpThreads(g, "");
    }

    /**
     * Prints each group and its threads as nested braces. "ERR>" marks an entry whose parent group
     * differs from the group being listed.
     */
    static void dumpThreads(ThreadGroup g, String indent)
    {
        System.out.println(indent + g.getName() + " : " + g.getClass().getName());
        System.out.println(indent + "{");

        // Active counts are estimates, so arrays sized from them can keep null slots; enumerating
        // without recursion lists only direct children, and recursion is done by hand.
        ThreadGroup[] gs = new ThreadGroup[g.activeGroupCount()];
        g.enumerate(gs, false);
        for (int i=0; i<gs.length; ++i)
        {
            ThreadGroup lg = gs[i];
            if (lg == null) continue;
            if (lg.getParent() != g) System.out.print("ERR>");
            dumpThreads(gs[i], indent + "  ");
        }

        Thread[] ts = new Thread[g.activeCount()];
        g.enumerate(ts, false);
        for (int i=0; i<ts.length; ++i)
        {
            Thread t = ts[i];
            if (t == null) continue;
            if (t.getThreadGroup() != g) System.out.print("ERR>");
            System.out.println(indent + "  " + t.getName() + " [" + t.getPriority() + "]" + (t.isDaemon() ? " daemon" : "") +
                             " : " + t.getClass().getName());
        }

        System.out.println(indent + "}");
    }

    /**
     * Builds a directory-safe key from the code base host and port. For example, hostA with port
     * 8080 gives "hostA_8080", and each run of characters outside letters, digits, '.', '_' and
     * '-' becomes one underscore.
     */
    private static final String calcHostNameKey(RemoteShellContainer shellContainer)
    {
        String hostNameKey = shellContainer.getCodeBase().getHost();
        if (shellContainer.getCodeBase().getPort() != -1)
            hostNameKey = hostNameKey + "_" + shellContainer.getCodeBase().getPort();

        hostNameKey = hostNameKey.replaceAll("[^A-Za-z0-9._-]+", "_");
        return hostNameKey;
    }
  
////////////////////////////////////////////////////////////////
// Keepalive
////////////////////////////////////////////////////////////////

    /**
     * Returns the auto logoff period in milliseconds,
     * or Long.MAX_VALUE if auto logoff is disabled.
     */
    private long getAutoLogoffPeriod()
    {
    	// Reads the options configured during logon, so the keepalive timeout matches the server's
    	// auto logoff settings.
    	BGeneralOptions go = BGeneralOptions.make();
    	if(go.getAutoLogoffEnabled())
    		return go.getAutoLogoffPeriod().getMillis();
        
        // no timeout
    	return Long.MAX_VALUE;
    }

    private boolean isCookieDigest()
    {
    	try
    	{
    		// Keepalive applies only to cookie-digest web authentication. If the web service
    		// cannot be read, the answer is true so pings still run.
    		return getWebService().getAuthenticationScheme() == BAuthenticationType.cookieDigest;
    	}
    	catch(Exception e)
    	{
    		return true;
    	}
    }
    
    private void startKeepalive(URL url)
    {
        // A live thread is kept; a dead one is replaced.
        if(keepaliveThread != null && keepaliveThread.alive) return;
        
        if(!isCookieDigest()) return;
        
        try
        {
        	long autoLogoff = getAutoLogoffPeriod();

            // The thread stops pinging once recorded inactivity reaches the logoff period; with
            // auto logoff disabled, Long.MAX_VALUE lets it ping until killed.
            keepaliveThread = new KeepaliveThread(this, autoLogoff, url);
            keepaliveThread.start();
        }
        catch(Exception e)
        {
        	log.error("Error starting keepalive. You may experience timeouts.",e);
        }
    }
    
    private void stopKeepalive()
    {
        // Killing interrupts the thread's sleep; the reference is cleared so a later
        // startKeepalive can create a new one.
        if(keepaliveThread != null)
        {
            keepaliveThread.kill();
            keepaliveThread = null;
        }
    }

    private KeepaliveThread keepaliveThread;
    /**
     * Appended to the tunnel prefix in appletStart to form the ping URL.
     */
    private static final String KEEPALIVE_URL = "/wb/keepalive";
    
    private BWebService getWebService()
    {
        // Resolved through the Fox session and leased before use, so it fails when foxSession is
        // null or disconnected; isCookieDigest catches that.
        BWebService webService = (BWebService)BOrd.make("service:web:WebService").get(foxSession);
        webService.lease();
        return webService;
    }
    
    /**
     * Pings the keepalive URL every 30 seconds while the container is active and inactivity stays
     * below the timeout, keeping the HTTP session in step with the Fox session.
     */
    static final class KeepaliveThread
        extends Thread
    {

        KeepaliveThread(BNiagaraWbWebShell shell, long inactivityTimeout, URL url)
        {
            super("BWbNiagaraApplet#KeepaliveThread");
            this.outer = shell;
            alive = true;
            this.inactivityTimeout = inactivityTimeout;
            this.url = url;
        }
        
        /**
         * Reads the global UI application, which must be a BNiagaraWidgetApplication.
         */
        private BNiagaraWidgetApplication getApp() { return (BNiagaraWidgetApplication)UiEnv.app; }
        
        /**
         * Clearing the flag first means the interrupted sleep finds alive false and the loop exits
         * without pinging.
         */
        public void kill()
        {
            alive = false;
            interrupt();
        }

        public void run()
        {
            // create a listener
            KeepaliveInactivityListener listener = new KeepaliveInactivityListener(this);
            // The listener is registered for the thread's lifetime and removed in the finally
            // block on every exit path.
            getApp().addInactivityListener(listener);
           
            try
            {            
                while(alive)
                {
                    // sleep for the ping interval
                    try { sleep(PING_INTERVAL); } catch(InterruptedException e) {}
                    if (!alive) break;
                    // Pings only while inactivity is below the timeout and the container is
                    // active; either condition failing ends the thread for good.
                    if(inactive < inactivityTimeout)
                    {
                    	if (!outer.shellContainer.isActive())
                    	{
                    		alive = false;
                    		break;
                    	}
                        connect();
                    }
                    else
                    {
                        alive = false;
                        break;
                    }
                }
            }
            catch(IOException ioe)
            {
                // A failed ping stops the thread rather than retrying.
                alive = false;
            }
            finally
            {
                getApp().removeInactivityListener(listener);
            }
        }

        private void connect() 
            throws IOException
        {
            InputStream in = null;
            try
            {
                // The response body is read to the end and discarded; only the request reaching
                // the server matters.
                HttpURLConnection c = (HttpURLConnection)url.openConnection();
                in = c.getInputStream();
                while(in.read() != -1) { }            
            }
            finally
            {
                if(in != null) in.close();
            }            
        }

        private boolean alive;
        /**
         * Compared with inactivityTimeout on each cycle; it is package-visible, and no method of
         * this class assigns it.
         */
        long inactive;
        private long inactivityTimeout;
        
        private URL url;
        /**
         * 30 * 1000 = 30000 ms between pings.
         */
        private final static long PING_INTERVAL = 30 * 1000L;
        
        /**
         * The owning shell, whose container's active state is checked before each ping.
         */
        private final BNiagaraWbWebShell outer;
    }
}
