/*
 * Hosts the station's embedded HTTP and HTTPS server as a component service: its properties set
 * ports, TLS, logging, authentication and thread limits, and changes to them feed back into the
 * running server. serviceStarted probes for crypto support and decides which HTTPS properties are
 * visible or editable, then stationStarted builds one Httpd with a root SysServlet, a RequestQueue
 * and an optional request logger, and runs it. The nested HttpdSettings hands the server its
 * sockets and reads ports and enable flags from this service on each call, so a restart picks up
 * new values. Relevant property changes schedule a single coalesced restart that stops and then
 * starts the server. Servlets register in two maps kept in step, and a credentials handler
 * installed on the user service checks HTTP credentials against web sessions.
 */
package javax.baja.web;

import com.tridium.crypto.core.io.BaseTlsCipherSuiteGroup;
import com.tridium.crypto.core.io.StrongTlsCipherSuiteGroup;
import com.tridium.crypto.core.io.TlsCipherSuiteGroup;
import com.tridium.httpd.ClfLogger;
import com.tridium.httpd.ElfLogger;
import com.tridium.httpd.Httpd;
import com.tridium.httpd.Logger;
import com.tridium.httpd.RequestQueue;
import com.tridium.httpd.ServiceThread;
import com.tridium.httpd.W3cLogger;
import com.tridium.sys.Nre;
import com.tridium.util.TimeFormat;
import com.tridium.web.BHttpTunnelFactory;
import com.tridium.web.SysServlet;
import com.tridium.web.WebStartServlet;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.ServerSocket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.baja.file.BDataFile;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.file.types.audio.BAudioFile;
import com.tridium.file.types.image.BImageFile;
import javax.baja.file.types.text.BCssFile;
import javax.baja.file.types.text.BJavascriptFile;
import javax.baja.file.types.video.BVideoFile;
import javax.baja.io.net.ISocketFactory;
import javax.baja.license.Feature;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BHttpFoxCredentials;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.crypto.BTlsEnum;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManagerEx;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The BWebService provides a host for the embedded web server.
 */
public class BWebService
  extends BAbstractService
{

  ////////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////////

  public static final Property httpPort = newProperty(0, 80, null);
  /**
   * HTTP listen port, read by HttpdSettings each time a server socket is opened; a change while
   * running schedules a restart when the service is enabled.
   */
  public int  getHttpPort()        { return getInt(httpPort); }
  public void setHttpPort(int x)   { setInt(httpPort, x, null); }

  /**
   * Together with httpsEnabled this decides whether the server runs: if both are false,
   * stationStarted logs a warning and never runs it. serviceStarted forces this true when crypto
   * support is missing, and HttpdSettings may also set it true when an HTTPS socket cannot be
   * created.
   */
  public static final Property httpEnabled = newProperty(0, true, null);
  public boolean  getHttpEnabled()      { return getBoolean(httpEnabled); }
  public void     setHttpEnabled(boolean x)   { setBoolean(httpEnabled, x, null); }

  /**
   * HTTPS listen port, passed to the crypto socket factory or the legacy one, both with an accept
   * backlog of 10.
   */
  public static final Property httpsPort = newProperty(0, 443, null);
  public int  getHttpsPort()        { return getInt(httpsPort); }
  public void setHttpsPort(int x)   { setInt(httpsPort, x, null); }

  /**
   * serviceStarted clears it and makes it read-only and hidden when crypto support is missing.
   * Turning it on while running also calls setFoxsEnabled(true) on the fox service if a crypto
   * manager exists and getFoxsEnabled returns false.
   */
  public static final Property httpsEnabled = newProperty(0, false, null);
  public boolean  getHttpsEnabled()      { return getBoolean(httpsEnabled); }
  public void     setHttpsEnabled(boolean x)   { setBoolean(httpsEnabled, x, null); }

  /**
   * Cleared by serviceStarted without crypto support, and by HttpdSettings when an HTTPS socket
   * cannot be created while HTTP is off or this is set.
   */
  public static final Property httpsOnly = newProperty(0, false, null);
  public boolean  getHttpsOnly()      { return getBoolean(httpsOnly); }
  public void     setHttpsOnly(boolean x)   { setBoolean(httpsOnly, x, null); }

  /**
   * Kept at tlsv1, read-only and hidden; isNavChild reapplies these values for stations whose baja
   * module is 3.7.0 or later, while tlsMinProtocol holds the working setting.
   */
  public static final Property httpsMinProtocol = newProperty(Flags.READONLY | Flags.HIDDEN, BSslTlsEnum.tlsv1, null);
  public BSslTlsEnum  getHttpsMinProtocol()      { return (BSslTlsEnum)get(httpsMinProtocol); }
  public void         setHttpsMinProtocol(BSslTlsEnum x)   { set(httpsMinProtocol, x, null); }

  /**
   * Its tag is handed to the crypto socket factory as the lowest TLS protocol. It starts hidden;
   * serviceStarted reveals it when the crypto service is found, and forces it to tlsv1 and
   * read-only when the JVM cannot create a TLSv1.1 context. The supportsTlsMinProtocol and
   * supportsTls11AndAbove facets set there are read back by isNavChild.
   */
  public static final Property tlsMinProtocol = newProperty(Flags.HIDDEN, BTlsEnum.DEFAULT, null);
  public BTlsEnum  getTlsMinProtocol()      { return (BTlsEnum)get(tlsMinProtocol); }
  public void      setTlsMinProtocol(BTlsEnum x)   { set(tlsMinProtocol, x, null); }

  /**
   * True selects StrongTlsCipherSuiteGroup; false selects BaseTlsCipherSuiteGroup and logs a
   * warning. A change restarts the server only while HTTPS is enabled.
   */
  public static final Property requireStrongCipherSuites = newProperty(0, true, null);
  public boolean  getRequireStrongCipherSuites()                 { return getBoolean(requireStrongCipherSuites); }
  public void     setRequireStrongCipherSuites(boolean x)   { setBoolean(requireStrongCipherSuites, x, null); }

  /**
   * Certificate alias passed to the crypto socket factory; the facet attaches a certificate alias
   * field editor.
   */
  public static final Property httpsCert = newProperty(0, "tridium", BFacets.make(BFacets.FIELD_EDITOR, BString.make("workbench:CertificateAliasFE")));
  public String  getHttpsCert()      { return getString(httpsCert); }
  public void    setHttpsCert(String x)   { setString(httpsCert, x, null); }

  public static final Property authenticationScheme = newProperty(0, BAuthenticationType.cookieDigest, null);
  public BAuthenticationType  getAuthenticationScheme()      { return (BAuthenticationType) get(authenticationScheme); }
  public void                 setAuthenticationScheme(BAuthenticationType x)   { set(authenticationScheme, x, null); }

  /**
   * Checked first by isGzippable; when false no content type is gzipped.
   */
  public static final Property gzipEnabled = newProperty(0, true, null);
  public boolean  getGzipEnabled()                { return getBoolean(gzipEnabled); }
  public void     setGzipEnabled(boolean x)   { setBoolean(gzipEnabled, x, null); }

  /**
   * When false, initLogFile returns at once, so no logger is installed and no reload timer is
   * scheduled.
   */
  public static final Property logFileEnabled = newProperty(0, false, null);
  public boolean  getLogFileEnabled()                { return getBoolean(logFileEnabled); }
  public void     setLogFileEnabled(boolean x)   { setBoolean(logFileEnabled, x, null); }

  /**
   * Its ordinal picks the logger in initLogFile: 0 ClfLogger, 1 ElfLogger, 2 W3cLogger. Any other
   * ordinal throws IllegalStateException, which initLogFile catches and logs.
   */
  public static final Property logFileFormat = newProperty(0, BWebLogFileFormat.commonLogFormat, null);
  public BWebLogFileFormat  getLogFileFormat()      { return (BWebLogFileFormat)get(logFileFormat); }
  public void  setLogFileFormat(BWebLogFileFormat x)   { set(logFileFormat, x, null); }

  /**
   * The first parsed part of this ord must be a FilePath; getLogFilename creates or finds the
   * directory through the file system and casts its store to BLocalFileStore.
   */
  public static final Property logFileDirectory = newProperty(0, BOrd.make("file:^httpd"), null);
  public BOrd  getLogFileDirectory()      { return (BOrd)get(logFileDirectory); }
  public void  setLogFileDirectory(BOrd x)   { set(logFileDirectory, x, null); }

  /**
   * Its ordinal picks the naming in getLogFilename: 0 by GMT hour, 1 by day, 2 by the date reached
   * by stepping back weekday-ordinal days, 3 by month, 4 by an incrementing file number with a
   * size cap.
   */
  public static final Property logFilePolicy = newProperty(0, BWebLogFilePolicy.daily, null);
  public BWebLogFilePolicy  getLogFilePolicy()      { return (BWebLogFilePolicy)get(logFilePolicy); }
  public void  setLogFilePolicy(BWebLogFilePolicy x)   { set(logFilePolicy, x, null); }

  /**
   * Size cap in megabytes, used only by the size-based policy. getLogFilename compares whole
   * megabytes, so 100 means a file is left behind once it holds 104857600 bytes or more (104857600
   * / 1048576 = 100, not below 100).
   */
  public static final Property logMaximumSize = newProperty(0, 100, BFacets.make(BFacets.UNITS, BUnit.make("megabyte", "MB", BDimension.DEFAULT, 1024*1024, 0)));
  public int   getLogMaximumSize() { return getInt(logMaximumSize); }
  public void  setLogMaximumSize(int x)  { setInt(logMaximumSize, x, null); }

  /**
   * Hidden number of the current size-based log file, persisted as a property; getLogFilename only
   * increments it. For example, 1 names 0000001.log.
   */
  public static final Property logFileIndex = newProperty(Flags.HIDDEN, 1, null);
  public int  getLogFileIndex()        { return getInt(logFileIndex); }
  public void setLogFileIndex(int x)   { setInt(logFileIndex, x, null); }

  /**
   * Passed as the RequestQueue's maximum queue size, separate from the socket accept backlog.
   * changed pushes backlog, maxThreads and minThreads into a live queue without restarting.
   */
  public static final Property backlog = newProperty(0, 500, null);
  public int  getBacklog()        { return getInt(backlog); }
  public void setBacklog(int x)   { setInt(backlog, x, null); }

  public static final Property maxThreads = newProperty(0, 15, null);
  public int  getMaxThreads()        { return getInt(maxThreads); }
  public void setMaxThreads(int x)   { setInt(maxThreads, x, null); }

  public static final Property minThreads = newProperty(0, 3, null);
  public int  getMinThreads()        { return getInt(minThreads); }
  public void setMinThreads(int x)   { setInt(minThreads, x, null); }

  public static final Property autoLoginEnabled = newProperty(0, false, null);
  public boolean  getAutoLoginEnabled()         { return getBoolean(autoLoginEnabled); }
  public void     setAutoLoginEnabled(boolean x)   { setBoolean(autoLoginEnabled, x, null); }

  public static final Property singleSignOnEnabled = newProperty(0, false, null);
  public boolean  getSingleSignOnEnabled()         { return getBoolean(singleSignOnEnabled); }
  public void     setSingleSignOnEnabled(boolean x)   { setBoolean(singleSignOnEnabled, x, null); }

  /**
   * May be null; the facets limit choices to web:LoginTemplate types.
   */
  public static final Property loginTemplate = newProperty(0, BTypeSpec.NULL, BFacets.make(BFacets.ALLOW_NULL, BBoolean.TRUE, BFacets.TARGET_TYPE, BString.make("web:LoginTemplate")));
  public BTypeSpec  getLoginTemplate()        { return (BTypeSpec)get(loginTemplate); }
  public void       setLoginTemplate(BTypeSpec x)   { set(loginTemplate, x, null); }

  /**
   * stationStarted installs a BHttpTunnelFactory only when this is true and HTTP tunneling is
   * licensed; proxyAuthenticationWhenTunneling is passed to that factory.
   */
  public static final Property tunnelingEnabled = newProperty(0, false, null);
  public boolean  getTunnelingEnabled()         { return getBoolean(tunnelingEnabled); }
  public void     setTunnelingEnabled(boolean x)   { setBoolean(tunnelingEnabled, x, null); }

  public static final Property proxyAuthenticationWhenTunneling = newProperty(0, false, null);
  public boolean  getProxyAuthenticationWhenTunneling()         { return getBoolean(proxyAuthenticationWhenTunneling); }
  public void     setProxyAuthenticationWhenTunneling(boolean x)   { setBoolean(proxyAuthenticationWhenTunneling, x, null); }

  /**
   * Measured in minutes, with a minimum of 0 set by facet.
   */
  public static final Property cookieDigestSessionTimeout = newProperty(0, 5, BFacets.make(BFacets.make(BFacets.UNITS, BUnit.getUnit("minute")), BFacets.make(BFacets.MIN, 0)));
  public int  getCookieDigestSessionTimeout()         { return getInt(cookieDigestSessionTimeout); }
  public void setCookieDigestSessionTimeout(int x)   { setInt(cookieDigestSessionTimeout, x, null); }

  public static final Property xFrameOptions = newProperty(0, BXFrameOptionsEnum.sameorigin, null);
  public BXFrameOptionsEnum  getXFrameOptions()      { return (BXFrameOptionsEnum)get(xFrameOptions); }
  public void  setXFrameOptions(BXFrameOptionsEnum x)   { set(xFrameOptions, x, null); }

  /**
   * getWebEnv delegates to this child to resolve the environment for an operation.
   */
  public static final Property clientEnvironments = newProperty(0, new BClientEnvironments(), null);
  public BClientEnvironments  getClientEnvironments()        { return (BClientEnvironments)get(clientEnvironments); }
  public void                 setClientEnvironments(BClientEnvironments x)   { set(clientEnvironments, x, null); }

  public static final Property showStackTrace = newProperty(0, false, null);
  public boolean   getShowStackTrace() { return getBoolean(showStackTrace); }
  public void      setShowStackTrace(boolean b)  { setBoolean(showStackTrace, b, null); }

  /** Whether applet modules are cached in the host as individual jar files or are combined together into a single
   * combined module jar file.
   */
  public static final Property appletModuleCachingType = newProperty(0, BAppletModuleCachingType.host, null);
  public BAppletModuleCachingType getAppletModuleCachingType() { return (BAppletModuleCachingType)get(appletModuleCachingType); }
  public void setAppletModuleCachingType(BAppletModuleCachingType x) { set(appletModuleCachingType, x, null); }

  /**
   * A change is forwarded to WebStartServlet.onWebStartConfigChanged and does not restart the
   * server.
   */
  public static final Property webStartConfig = newProperty(0, new BWebStartConfig(), null);
  public BWebStartConfig  getWebStartConfig()        { return (BWebStartConfig) get(webStartConfig); }
  public void   setWebStartConfig(BWebStartConfig x)   { set(webStartConfig, x, null); }


  ////////////////////////////////////////////////////////////////////
  // Action
  ////////////////////////////////////////////////////////////////////

  /** reloadLog() action. */
  public static final Action reloadLog = newAction(Flags.HIDDEN, null);
  /** reloadLog() action. */
  public void reloadLog() { invoke(reloadLog, null, null); }

  /**
   * Hidden action fired by the timer from triggerDelayedRestart and handled by doDelayedRestart.
   */
  public static final Action delayedRestart = newAction(Flags.HIDDEN, null);
  public void delayedRestart() { invoke(delayedRestart, null, null); }

  ////////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BWebService.class);
  /**
   * Returned by getServiceTypes, so the service is registered under its own type only.
   */
  private static Type[] serviceTypes = new Type[] { TYPE };
  private static final BIcon icon = BIcon.std("web.png");
  /**
   * Shared log named web, used by this class and by the nested settings and credentials handler.
   */
  public static final Log log = Log.getLog("web");

  // the fox module is optional, so its service is accessed through reflection
  private static Class foxServiceClass = null;
  /**
   * Bound once at class load through reflection. If the fox type or its methods cannot be found,
   * they stay null and the failure is only printed and traced.
   */
  private static Method getFoxsEnabledMthd = null;
  private static Method setFoxsEnabledMthd = null;
  static
  {
    try
    {
      foxServiceClass = Sys.getType("fox:FoxService").getTypeClass();
      getFoxsEnabledMthd = foxServiceClass.getMethod("getFoxsEnabled", (Class[]) null);
      setFoxsEnabledMthd = foxServiceClass.getMethod("setFoxsEnabled", new Class[] { boolean.class });
    }
    catch (Exception e)
    {
      e.printStackTrace();
      log.trace("fox not installed", e);
    }
  }

  ////////////////////////////////////////////////////////////////////
  // BIservice
  ////////////////////////////////////////////////////////////////////

  /** {@inheritDoc} */
  public Type getType() { return TYPE; }

  /**
   * Defines the BTypes that this service can handle.
   *
   * @return An array of a single value of the webService type.
   */
  public Type[] getServiceTypes() { return serviceTypes; }

  /**
   * @return the license feature of the web service.
   */
  public final Feature getLicenseFeature() {
    // Reads the web feature from the license manager on every call.
    return Sys.getLicenseManager().getFeature("tridium", "web");   
  }

  public void serviceStarted() throws Exception {
    // Turns on the BWebProfileConfig mix-in for the component space; stopped turns it off again.
    getComponentSpace().enableMixIn(BWebProfileConfig.TYPE);

    try
    {
      // check for the presence of platCrypto (that is, if this fails presumably we don't have tls at all)
      Nre.serviceManager.getService("platCrypto:CertManagerService");
      // this is supported
      setFacets(tlsMinProtocol, BFacets.make("supportsTlsMinProtocol", true));
      // Reaching this point means the lookup did not throw, so the HTTPS properties are made
      // visible and editable. Flags are cleared with & ~ so any other flags are kept.
      setFlags(tlsMinProtocol, getFlags(tlsMinProtocol) & ~(Flags.HIDDEN));
      setFlags(httpsPort, (getFlags(httpsPort) & ~(Flags.READONLY)) & ~(Flags.HIDDEN));
      setFlags(httpsEnabled, (getFlags(httpsEnabled) & ~(Flags.READONLY)) & ~(Flags.HIDDEN));      
      setFlags(httpsOnly, (getFlags(httpsOnly) & ~(Flags.READONLY)) & ~(Flags.HIDDEN));      
      setFlags(httpsCert, (getFlags(httpsCert) & ~(Flags.READONLY)) & ~(Flags.HIDDEN));      
      try
      {
        // Reflection is used because a direct call to SSLContext.getInstance("TLSv1.1")
        // causes problems when the jvm doesn't support TLSv1.1.
        Class klass = Class.forName("javax.net.ssl.SSLContext");
        Method mthd = klass.getMethod("getInstance", new Class[] { String.class });
        // The invoke throws if the JVM has no TLSv1.1 context, which sends control to the catch
        // below; the returned context is not kept.
        mthd.invoke(null, new Object[] { "TLSv1.1" });
        // it didn't throw, so TLSv1.1 is available
        setFlags(tlsMinProtocol, (getFlags(tlsMinProtocol) & ~(Flags.READONLY)) & ~(Flags.HIDDEN));
        setFacets(tlsMinProtocol, BFacets.make("supportsTls11AndAbove", true));
      }
      catch (Exception e)
      {
        // only TLSv1 is available
        setTlsMinProtocol(BTlsEnum.tlsv1);
        // READONLY is added with | so the HIDDEN bit cleared above stays cleared: the forced tlsv1
        // is shown but cannot be edited.
        setFlags(tlsMinProtocol, getFlags(tlsMinProtocol) | Flags.READONLY);
        setFacets(tlsMinProtocol, BFacets.make("supportsTls11AndAbove", false));
        log.message("Only TLSv1 is supported on this platform, forcing to TLSv1");
      }
    }
    catch (Exception e)
    {
      // disable crypto stuff
      if (getHttpsEnabled())
      {
        // Without the crypto service HTTPS cannot run, so HTTP is forced on and each HTTPS
        // property is switched off, made read-only and hidden. The warning is logged only if HTTPS
        // had been enabled.
        log.warning("HTTPS is not supported on this device (missing platCrypto or crypto). Using HTTP instead.");
      }
      setHttpEnabled(true);
      setFlags(httpsPort, (getFlags(httpsPort) | Flags.READONLY) | Flags.HIDDEN);
      
      setHttpsEnabled(false);
      setFlags(httpsEnabled, (getFlags(httpsEnabled) | Flags.READONLY) | Flags.HIDDEN);      

      setHttpsOnly(false);
      setFlags(httpsOnly, (getFlags(httpsOnly) | Flags.READONLY) | Flags.HIDDEN);      

      setFlags(tlsMinProtocol, (getFlags(tlsMinProtocol) | Flags.READONLY) | Flags.HIDDEN);      

      setFlags(httpsCert, (getFlags(httpsCert) | Flags.READONLY) | Flags.HIDDEN);      
    }
    
    // Assigns a new credentials handler to the user service on each start, replacing the previous
    // one.
    BUserService.httpHandler = new WebHttpCredentialsHandler();
    // If the station is already running, as when restart calls this, the server starts now;
    // otherwise stationStarted runs later when the station starts.
    if(Sys.isStationStarted()) stationStarted();
  }

  public void serviceStopped() throws Exception
  {
    // Clears the tunnel factory and stops the server, then drops the Httpd so the next
    // stationStarted builds a new one with the current settings.
    httpd.installTunnelFactory(null);
    httpd.stop();
    httpd = null;
  }

  public void stationStarted() throws Exception
  {
    // Returns early while a server is already serving, so a repeated call does not start a second
    // listener.
    if (httpd != null && httpd.isServing())
    {
      log.message("Web server already started.");
      return;
    }

    // The Httpd and its root SysServlet are built only when no Httpd exists; the RequestQueue
    // below is built separately when null, which restart arranges so new thread limits take
    // effect.
    if (httpd == null)
    {
      // build the httpd
      HttpdSettings settings = new HttpdSettings(this, Sys.getBajaHome().getPath());
      // HttpdSettings gets the baja home path as document root and reads ports and flags from this
      // service when sockets are opened.
      httpd = new Httpd(settings);

      // register the sysServlet
      sysServlet = new SysServlet(this);
      // The SysServlet mounted at the root path is the same object that getSysServlet,
      // initFileResources and spy use.
      httpd.registerServlet("/", sysServlet, null);
    }

    // build the request queue if necessary
    if (requestQueue == null)
      requestQueue = new RequestQueue(httpd, getMinThreads(), getMaxThreads(), getBacklog());

    // start the http service
    if (!isOperational() || (!getHttpEnabled() && !getHttpsEnabled()))
    {
      // If the service is not operational or both protocols are off, the server is built but never
      // run; the summaries below are still reported.
      log.warning("HTTP and HTTPS are both disabled.");
    }
    else
    {
      // The tunnel factory is installed before the server runs, and only when tunneling is enabled
      // and licensed.
      if (getTunnelingEnabled() && BHttpTunnelFactory.httpTunnelingLicensed())
      {
        httpd.installTunnelFactory(new BHttpTunnelFactory(getProxyAuthenticationWhenTunneling()));
      }

      // set up logging
      initLogFile(getLogFilename());

      // start the service
      httpd.run();
    }

    // Runs whether or not the server was started, so the platform summary follows the enable
    // flags.
    updateStationSummaries();
  }

  private final void updateStationSummaries()
  {
    // Example: HTTP on port 80 with HTTPS off reports httpport=80 and httpsport=-1. The values
    // come from the enable flags, not from whether a socket was actually bound.
    ArrayList names = new ArrayList();
    ArrayList values = new ArrayList();
    int httpPort = -1;
    int httpsPort = -1;
    if (getHttpEnabled())
    {
      httpPort = getHttpPort();
    }
    if (getHttpsEnabled())
    {
      httpsPort = getHttpsPort();
    }
    names.add("httpport");
    values.add(String.valueOf(httpPort));
    names.add("httpsport");
    values.add(String.valueOf(httpsPort));
    Nre.getPlatform().reportSummaryFields((String[])names.toArray(new String[] {}), (String[])values.toArray(new String[] {}));
  }
    
  public void stopped() throws Exception
  {
    // Undoes the mix-in enabling done in serviceStarted.
    getComponentSpace().disableMixIn(BWebProfileConfig.TYPE);
  }

  /**
   * Stations whose baja module is at this version or later get the flag handling for
   * httpsMinProtocol and tlsMinProtocol in isNavChild.
   */
  private static final Version HTTPS_MIN_PROTOCOL_VERSION = new Version("3.7.0");
  /**
   * Makes the isNavChild check run at most once per instance; initFields starts it at false.
   */
  private boolean tlsMinProtocolChecked;
  public boolean isNavChild()
  {
    // Acts only in a proxy component space. The flag is set before the version lookup, so a null
    // or older version is not checked again.
    if (!tlsMinProtocolChecked)
    {
      BComponentSpace componentSpace = getComponentSpace();
      if (componentSpace != null && componentSpace.isProxyComponentSpace())
      {
        tlsMinProtocolChecked = true;
        // look up the version of the baja module on the station
        Version version = (Version)fw(404, "baja", null, null, null);
        if (version != null && !version.isNull() && version.compareTo(HTTPS_MIN_PROTOCOL_VERSION) >= 0)
        {
          loadSlots();
          setHttpsMinProtocol(BSslTlsEnum.tlsv1);
          setFlags(httpsMinProtocol, Flags.READONLY | Flags.HIDDEN);
          // The facets that serviceStarted set on tlsMinProtocol decide the flags here. With both
          // supports facets true it becomes visible and editable; with only supportsTlsMinProtocol
          // it is visible but read-only; with neither facet, or no facets, it stays hidden.
          BFacets facets = getSlotFacets(tlsMinProtocol);
          if (facets != null)
          {
            if (facets.getb("supportsTlsMinProtocol", false))
            {
              if (facets.getb("supportsTls11AndAbove", false))
              {
                setFlags(tlsMinProtocol, ((getFlags(tlsMinProtocol) & ~(Flags.HIDDEN)) & ~(Flags.READONLY)));
              } 
              else
              {
                setFlags(tlsMinProtocol, (getFlags(tlsMinProtocol) & ~(Flags.HIDDEN)) | Flags.READONLY);
              }
            } 
            else
            {
              setFlags(tlsMinProtocol, Flags.HIDDEN | Flags.READONLY, Context.commit);
            }
          } 
          else
          {
            setFlags(tlsMinProtocol, Flags.HIDDEN, Context.commit);
          }
        }
      }
    }
    return super.isNavChild();
  }

  public void changed(Property p, Context cx)
  {
    // The super call runs before the checks, so inherited handling happens even when the server is
    // not running.
    super.changed(p, cx);
        
    // Changes made before the service runs or before an Httpd exists are only stored; the next
    // start reads them.
    if (!isRunning())
      return;
    // Each property group below has its own rule. Ports restart the server when the service is
    // enabled. Certificate, TLS protocol and cipher strength restart it only while HTTPS is on.
    // Logging and tunneling settings restart it when the service or HTTPS is enabled. The three
    // enable flags always restart it, and webStartConfig only notifies WebStartServlet. Any other
    // property changes nothing here.
    if (httpd == null)
      return;

    // only restart if something relevant has changed
    if ((p == backlog) || (p == maxThreads) || (p == minThreads))
    {
      // Queue and thread limits are applied to the live queue directly, with no restart.
      if (requestQueue != null)
      {
        requestQueue.setMaxQueueSize(getBacklog());
        requestQueue.setMaxThreads(getMaxThreads());
        requestQueue.setMinThreads(getMinThreads());
      }
    }
    else if (p == httpPort || p == httpsPort)
    {
      // restart only if the service is enabled
      if (getEnabled())
        triggerDelayedRestart();
    }
    else if (p == httpsCert || p == tlsMinProtocol || p == httpsCert || p == requireStrongCipherSuites)
    {
      // restart if httpsEnabled, otherwise nothing changes
      if (getHttpsEnabled())
        triggerDelayedRestart();
    }
    else if (p == logFileEnabled || p == logFileFormat || p == logFilePolicy || p == logMaximumSize || 
             p == logFileDirectory || 
             p == tunnelingEnabled || p == proxyAuthenticationWhenTunneling)
    {
      // trigger a restart if enabled or httpsEnabled
      if (getEnabled() || getHttpsEnabled())
        triggerDelayedRestart();
    }
    else if (p == httpEnabled || p == httpsEnabled || p == enabled)
    {
      // trigger a restart no matter what
      triggerDelayedRestart();
    }
    else if (p == webStartConfig)
    {
      WebStartServlet.onWebStartConfigChanged();
    }
    
    // when https gets enabled, also enable foxs on the FoxService
    if (p == httpsEnabled && isRunning() && getHttpsEnabled())
    {
      // When HTTPS has just been switched on, the fox service is updated through the reflected
      // methods. Without a crypto manager this returns early, and any other failure here is only
      // printed.
      try
      {
        try
        {
          if (CertManagerFactory.getInstanceEx() == null)
            return;
        }
        catch (Exception e)
        {
          // if crypto isn't installed, ignore
          return;
        }
        BComponent foxService = Sys.getService(Sys.getType("fox:FoxService"));
        if (foxService != null)
        {
          // The reflected getter's Boolean is unboxed, and setFoxsEnabled is invoked only when it
          // is currently false.
          if (!((Boolean) getFoxsEnabledMthd.invoke(foxService, null)).booleanValue())
          {
            setFoxsEnabledMthd.invoke(foxService, Boolean.TRUE);
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Synchronized with doDelayedRestart, so a burst of changes within 500 ms schedules only one
   * restart: later calls find the ticket set and do nothing.
   */
  private final synchronized void triggerDelayedRestart()
  {
    if (restartTicket == null)
      restartTicket = Clock.schedule(this, BRelTime.make(500), delayedRestart, null);
  }
  /**
   * Clears the ticket under the lock before restarting, so a change made during the restart
   * schedules a new one.
   */
  public void doDelayedRestart()
  {
    synchronized (this)
    {
      restartTicket = null;
    }
    restart();
  }

  //
  // Support fw(...) for Httpd instance
  //
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // Id 9900 returns the Httpd instance; every other id goes to the superclass.
    if (id == 9900) 
      return httpd;
    return super.fw(id, a, b, c, d);
  }


  ////////////////////////////////////////////////////////////////////
  // Support
  ////////////////////////////////////////////////////////////////////

  /**
   * Enable the log file
   */
  private final void initLogFile(File file)
  {
    // A new logger is built and installed on each call, so a periodic reload can move output to
    // the file name chosen for the current time.
    if (!getLogFileEnabled()) return;

    try
    {
      Logger logger = null;
      switch(getLogFileFormat().getOrdinal())
      {
        case 0:
          logger = new ClfLogger(file);
          break;
        case 1:
          logger = new ElfLogger(file);
          break;
        case 2:
          logger = new W3cLogger(file);
          break;
        default:
          throw new IllegalStateException();
      }
      httpd.installLogger(logger);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      log.error("Cannot init log file", e);
      // On failure this call does not schedule the reload timer.
      return;
    }

    // reload every 5 minutes
    if (logReload == null)
    {
      // Scheduled only once, since the ticket is kept. doReloadLog then resolves the file name
      // again every 5 minutes, so time-based policies move on to a new file.
      logReload = Clock.schedulePeriodically(this, BRelTime.makeMinutes(5), reloadLog, null);
    }
  }

  private final File getLogFilename()
    throws IOException
  {
    // makeDir on the first part of the ord creates or finds the directory; the cast requires it to
    // sit in a local file store.
    BLocalFileStore dd = (BLocalFileStore)BFileSystem.INSTANCE.makeDir(
      (FilePath)getLogFileDirectory().parse()[0]).getStore();

    File dir = dd.getLocalFile();
    // Time-based names use the current time in GMT, not the station's time zone.
    BAbsTime now = BAbsTime.make(System.currentTimeMillis(), BTimeZone.GMT);

    File file;
    switch(getLogFilePolicy().getOrdinal())
    {
      case 4:
        // size based: move on to the next index once the current file is full
        DecimalFormat fm = new DecimalFormat("0000000");
        // Example with a 100 MB cap: index 1 gives 0000001.log. If that file exists and holds 150
        // MB, the index becomes 2 and 0000002.log is checked next. A missing file, or one under
        // the cap, ends the loop and is used.
        file = new File(dir, fm.format(getLogFileIndex()) + ".log");
        while(file.exists())
        {
          long amount = file.length() / (1024L*1024L);
          if (amount < getLogMaximumSize()) break;
          setLogFileIndex(getLogFileIndex()+1);
          file = new File(dir, fm.format(getLogFileIndex()) + ".log");
        }
        break;
      case 0:
        // The pattern YYMMDDHH gives one file per GMT hour; the next cases drop the hour for daily
        // files or the day for monthly files.
        String name = TimeFormat.format(now, "YYMMDDHH");
        file = new File(dir, name + ".log");
        break;
      case 1:
        name = TimeFormat.format(now, "YYMMDD");
        file = new File(dir, name + ".log");
        break;
      case 2:
        // Steps back the weekday ordinal times 24 hours, so each day of one week yields the same
        // date and file name. For example, ordinal 3 subtracts 72 hours.
        BAbsTime monday = now.subtract(BRelTime.makeHours(now.getWeekday().getOrdinal()*24));
        name = TimeFormat.format(monday, "YYMMDD");
        file = new File(dir, name + ".log");
        break;
      case 3:
        name = TimeFormat.format(now, "YYMM");
        file = new File(dir, name + ".log");
        break;
      default:
        // An unknown ordinal throws IllegalStateException; doReloadLog catches and logs it.
        throw new IllegalStateException();
    }
    return file;
  }

  public void doReloadLog()
  {
    try
    {
      // Called by the reloadLog timer. On error the failure is logged and no new logger is
      // installed.
      initLogFile(getLogFilename());
    }
    catch (Exception e)
    {
      log.error("Cannot init log file", e);
    }

  }

  ////////////////////////////////////////////////////////////////
  // Restart
  ////////////////////////////////////////////////////////////////

  /**
   * Restart the web server
   */
  private final void restart()
  {

    try
    {
      // A failure on stop is logged, and the start is still attempted.
      serviceStopped();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      log.error("Restart of web server failed on stop.", e);
    }

    // Dropping the queue makes stationStarted build a new one from the current thread and backlog
    // values.
    requestQueue = null;
    
    try
    {
      // serviceStarted repeats the crypto probe and, when the station is already started, runs
      // stationStarted.
      serviceStarted();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      log.error("Restart of web server failed on start.", e);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Servlet Management
  ////////////////////////////////////////////////////////////////

  /**
   * Resolve the WebEnv for the requested operation.
   * 
   * @param op operation
   * @return resolved web environment with op's text
   */
  public IWebEnv getWebEnv(WebOp op)
  {
    // Delegates to the clientEnvironments child, which resolves the environment for the operation.
    return getClientEnvironments().getWebEnv(op);
  }
  
  /**
   * Lookup a servlet by name
   *
   * @param name is the servlet name to search for
   * @return BWebServlet instance which is the registered servlet
   */
  public BWebServlet getServletByName(String name)
  {
    // Returns null for a name that was never registered or has been unregistered.
    ServletEntry entry = (ServletEntry)byServletName.get(name);
    if (entry == null) return null;
    return entry.servlet;
  }
  
  /**
   * Accessor method to the SysServlet.
   * NOTE: This servlet is registered at the web root.
   */
  public SysServlet getSysServlet()
  {
    return sysServlet;
  }

  /**
   * Get an array of all the registered servlets.
   */
  public BWebServlet[] getServlets()
  {
    // The array comes from a HashMap key set, so its order is unspecified.
    Set set = byServlet.keySet();
    BWebServlet[] servlets = new BWebServlet[set.size()];
    return (BWebServlet[])set.toArray(servlets);
  }

  /**
   * Register a servlet under its servlet name.
   */
  void register(BWebServlet servlet)
  {
    String name = servlet.getServletName();
    // Invalid names and duplicate names both log an error, mark the servlet invalid and leave the
    // maps unchanged, so the first servlet registered under a name keeps it.
    if (! SlotPath.isValidName(name))
    {
      log.error("Invalid servlet name: " + name);
      servlet.setValidServletName(false);
      return;
    }
    ServletEntry entry = (ServletEntry)byServletName.get(name);
    if (entry != null)
    {
      log.error("Duplicate servlet name: " + name);
      servlet.setValidServletName(false);
      return;
    }

    // put the new servlet into the hash table
    entry = new ServletEntry(name, servlet);
    // Both maps are updated together, so lookups by name and by servlet stay consistent.
    byServletName.put(name, entry);
    byServlet.put(servlet, entry);
    servlet.setValidServletName(true);
  }

  /**
   * Unregister a previously registered servlet.
   */
  void unregister(BWebServlet servlet)
  {
    // An unknown servlet is ignored; removing by the entry's stored name keeps the name map in
    // step.
    ServletEntry entry = (ServletEntry)byServlet.get(servlet);
    if (entry != null)
    {
      byServletName.remove(entry.name);
      byServlet.remove(servlet);
    }
  }

  public void initFileResources(BIDirectory dir)
  {
    // Delegates to the SysServlet, which is assigned only in stationStarted.
    sysServlet.initFileResources(dir);
  }
  public void initFileResources(BIFile file)
  {
    sysServlet.initFileResources(file);
  }

  /**
   * Pairs a name with its servlet so an entry found through either map yields the other key.
   */
  static class ServletEntry
  {
    ServletEntry(String name, BWebServlet servlet) { this.name = name; this.servlet = servlet; }

    String name;
    BWebServlet servlet;
  }

  ////////////////////////////////////////////////////////////////
  // BIcon
  ////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }

  ////////////////////////////////////////////////////////////////
  // Session Lookup
  ////////////////////////////////////////////////////////////////

  /**
   * Lookup the server side HttpSession running in this VM for
   * the specified sessionId.
   */
  public HttpSession getHttpSession(String sessionId)
  {
    // Delegates to the current Httpd instance.
    return httpd.getHttpSession(sessionId);
  }

  ////////////////////////////////////////////////////////////////
  // Gzip handling
  ////////////////////////////////////////////////////////////////

  /**
   * This is called internally via BSysResource to find out
   * if we should gzip data for this content type.
   */
  public boolean isGzippable(HttpServletRequest req, String type)
  {
    if (!getGzipEnabled()) return false;

    // We can't be sure that every browser supports gzip
    // decompression -- to be conservative we only gzip if the
    // client advertises HTTP/1.1 and an accept-encoding header
    // containing gzip or x-gzip.

    if (req.getProtocol().endsWith("1.1"))
    {
      // Each accept-encoding header value is compared whole, ignoring case, with gzip and x-gzip.
      // The result is true only for an HTTP/1.1 request with a matching value and a type in
      // GZIPPED_TYPES. Example: HTTP/1.1, header gzip and text/html give true; the same request
      // for image/png gives false.
      boolean accepts = false;   
      Enumeration e = req.getHeaders("accept-encoding");
      while(e.hasMoreElements())
      {
        String s = (String)e.nextElement();
        if (s.equalsIgnoreCase("gzip") || s.equalsIgnoreCase("x-gzip"))
        {
          accepts =  true;
          break;
        }
      }
      if (accepts && GZIPPED_TYPES.contains(type))
        return true;
    }
    return false;
  }

  /**
   * List used by isMediaType, which matches by exact, case-sensitive string equality, so a type
   * carrying parameters does not match.
   */
  public static final List MEDIA_TYPES = new ArrayList(Arrays.asList(new String[] {
    "image/bmp", "image/png", "image/gif", "image/ief", "image/jpeg", "image/tiff", "image/svg+xml",
    "audio/basic", "audio/mp4", "audio/mpeg", "audio/ogg", "audio/vorbis", "audio/x-ms-wma", "audio/x-ms-wax", "audio/vnd.wave", "audio/webm",
    "video/mpeg", "video/mp4", "video/ogg", "video/quicktime", "video/webm", "video/x-matroska", "video/x-ms-wmv", "video/x-flv",
  }));

  public boolean isMediaType(String type)
  {
    return MEDIA_TYPES.contains(type);
  }
  
  /**
   * Content types that isGzippable may compress, matched by exact string equality.
   */
  public static final List GZIPPED_TYPES = new ArrayList(Arrays.asList(new String[] {
    "text/plain", "text/html", "text/xml", "text/css", "text/javascript",
    "application/xml", "application/xhtml+xml", "application/rss+xml", "application/javascript",
    "application/x-javascript", "application/json"
  }));

  public boolean isValidCookieRedirect(String s)
  {
    // Decides whether a path may serve as a redirect target. Null and anything under /wb/ are
    // rejected. A path with no extension, an unregistered extension or a plain data file type is
    // accepted. Image, audio, video, CSS and JavaScript file types and their subtypes are
    // rejected, and any other registered type is accepted.
    if (s == null)
      return false;
    if (s.startsWith("/wb/"))
      return false; // never redirect to any jar file
    String ext = FileUtil.getExtension(s);
    if (ext == null) // probably a station servlet
      return true;
    TypeInfo info = Sys.getRegistry().getFileTypeForExtension(ext);
    // equals matches the BDataFile type exactly, while the is checks below also match subtypes.
    if (info == null || info.equals(BDataFile.TYPE.getTypeInfo()))
      return true;
    if (info.is(BImageFile.TYPE.getTypeInfo()) || info.is(BAudioFile.TYPE.getTypeInfo()) || 
        info.is(BVideoFile.TYPE.getTypeInfo()) || info.is(BCssFile.TYPE.getTypeInfo()) ||
        info.is(BJavascriptFile.TYPE.getTypeInfo()))
      return false;
    return true;
  }

  ////////////////////////////////////////////////////////////////
  // Debug
  ////////////////////////////////////////////////////////////////

  public void spy(SpyWriter w)
    throws Exception
  {
    // Servlet listing
    if (sysServlet != null)
      sysServlet.spy(w);

    w.startProps("Http Tunneling");
    // Reports whether HTTP tunneling is licensed, independent of the tunnelingEnabled property.
    w.prop("license.tunneling.http", ""+BHttpTunnelFactory.httpTunnelingLicensed());
    w.endProps();

    w.startTable(true);
    w.trTitle("WebServlets", 3);
    w.w("<tr>").th("Servlet Name").th("Slot Path").th("Type").w("</tr>\n");
    BWebServlet[] servlets = getServlets();
    for(int i=0; i<servlets.length; ++i)
    {
      BWebServlet servlet = servlets[i];
      w.tr(servlet.getServletName(), servlet.toPathString(), servlet.getType());
    }
    w.endTable();

    // RequestQueue stats
    RequestQueue q  = httpd.getRequestQueue();
    // Queue counters come from the request queue held by the Httpd.
    w.startProps("WebService");
    w.prop("queue.size", q.getQueueSize());
    w.prop("queue.size.peak", q.getPeakQueueSize());
    w.prop("threads.busy", q.getBusyThreads());
    w.prop("threads.busy.peak", q.getPeakBusyThreads());
    w.prop("threads.total", q.getTotalThreads());
    w.prop("threads.total.peak", q.getPeakThreads());
    w.prop("threads.created", q.getThreadsCreated());
    w.prop("requests.total", q.getRequestsReceived());
    w.prop("connections.total", q.getTotalConnections());
    w.prop("connections.total.peak", q.getPeakConnections());
    w.endProps();

    // thread details
    if (log.isTraceOn() && isRunning())
    {
      // The per-thread and per-connection tables appear only when trace logging is on for the web
      // log and the service is running.
      w.startTable(true);
      w.trTitle("Threads", 6);
      w.w("<tr>").th("").th("Name").th("Requests").th("Age").th("Last Activity").th("Busy")
        .w("</tr>\n");
      Object[] threads = q.getThreads();
      for(int i=0; i<threads.length; ++i)
      {
        ServiceThread t = (ServiceThread)threads[i];
        w.w("<tr><td>").w(i+1).w("</td>");
        w.w("<td>").w(t.getName()).w("</td>");
        w.w("<td>").w(t.getRequestCount()).w("</td>");
        w.w("<td>").w(t.getAge()).w("</td>");
        w.w("<td>").w(t.getLastActivity()).w("</td>");
        w.w("<td>").w(t.getBusy()).w("</td>");
        w.w("</tr>");
      }
      w.endTable();

      // connection details
      w.startTable(true);
      w.trTitle("Connections", 7);
      w.w("<tr>").th("").th("Scheme").th("Client").th("Requests").th("Age").th("Last Activity").th("Timeout")
        .w("</tr>\n");
      Object[] connections = q.getConnections();
      for(int i=0; i<connections.length; ++i)
      {
        RequestQueue.Connection c = (RequestQueue.Connection)connections[i];
        w.w("<tr><td>").w(i+1).w("</td>");
        w.w("<td>").w(c.scheme).w("</td>");
        w.w("<td>").w(c.socket.getRemoteSocketAddress()).w("</td>");
        w.w("<td>").w(c.getRequestCount()).w("</td>");
        w.w("<td>").w(c.getAge()).w("</td>");
        w.w("<td>").w(c.getLastActivity()).w("</td>");
        w.w("<td>").w(c.getTimeout()).w("</td>");
        w.w("</tr>");
      }
      w.endTable();
    }
    

    // Inherited spy output is written after this service's own sections.
    super.spy(w);
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private Httpd httpd;
  /**
   * Root servlet built along with the Httpd; null until stationStarted first runs.
   */
  private SysServlet sysServlet;
  /**
   * Maps each servlet to its ServletEntry; byServletName maps the entry's name to the same entry.
   */
  private HashMap byServlet;
  private HashMap byServletName;
  /**
   * Built in stationStarted, set to null by restart and read by HttpdSettings.getRequestQueue.
   */
  private RequestQueue requestQueue;
  /**
   * Ticket of the 5-minute log reload; it is set once and not cleared in this class.
   */
  private Clock.Ticket logReload;
  /**
   * Non-null while a delayed restart is pending; guarded by this object's lock.
   */
  private Clock.Ticket restartTicket;

  /**
   * Initialize the instance fields.
   */
  private void initFields()
  {
    // Called from the constructor, so the servlet maps start empty and no restart is pending.
    this.byServlet = new HashMap();
    this.byServletName = new HashMap();
    this.restartTicket = null;
    this.tlsMinProtocolChecked = false;
  }

  public BWebService()
  {
    initFields();
  }

  static class HttpdSettings implements Httpd.Settings
  {

    HttpdSettings(BWebService service, String docRoot)
    {
      this.docRoot = docRoot;
      this.service = service;
    }

    public String getDocRoot() { return docRoot; }

    public ServerSocket getHttpServerSocket()
      throws IOException
    {
      // The 10 here is the socket accept backlog. It is separate from the backlog property, which
      // sizes the RequestQueue.
      // the system property "web.bindAddress" keeps the server to one address (e.g. 127.0.0.1)
      String bind = System.getProperty("web.bindAddress");
      // A null address binds to every local address. The port is read from the service on each
      // call, so a restart uses the new value.
      return new ServerSocket(service.getHttpPort(), 10, bind == null ? null : java.net.InetAddress.getByName(bind));
    }

    public ServerSocket getHttpsServerSocket()
      throws IOException
    {
      try
      {
        // get the crypto manager factory
        ICryptoManagerEx instanceEx = CertManagerFactory.getInstanceEx();
        // Strong cipher suites are the default; the base group replaces them only when
        // requireStrongCipherSuites is false.
        TlsCipherSuiteGroup cipherSuites = new StrongTlsCipherSuiteGroup();
        if (!service.getRequireStrongCipherSuites())
        {
          log.warning("starting web service with base cipher suites");
          cipherSuites = new BaseTlsCipherSuiteGroup();
        }
        
        // Failures below are handled by kind. A missing service, module or type falls back to the
        // legacy crypto service. BindException is rethrown unchanged; it is caught before
        // IOException because it is a subclass, so a busy port leaves the HTTP flags alone. Other
        // failures turn HTTP on when needed and then rethrow.
        return instanceEx.getServerSocketFactory(
            service.getTlsMinProtocol().getTag(), cipherSuites, false, service.getHttpsCert())
          .createServerSocket(service.getHttpsPort(), 10);
      }
      catch (ServiceNotFoundException e)
      {
        // if there is no platCrypto to be found, have a go at 
        // the deprecated crypto
        return getLegacyHttpsServerSocket();
      }
      catch (ModuleException e)
      {
        // if there is no platCrypto to be found, have a go at 
        // the deprecated crypto
        return getLegacyHttpsServerSocket();
      }
      catch (TypeException e)
      {
        // if there is no platCrypto to be found, have a go at 
        // the deprecated crypto
        return getLegacyHttpsServerSocket();
      }
      catch (BindException e)
      {
        // allow to bubble up to RequestQueue
        throw e;
      }
      catch (IOException e)
      {
        // if the crypto service cannot be started, at least
        // allow for http (if not httpsOnly)
        if (log.isTraceOn())
          e.printStackTrace();
        // If HTTPS was to be the only access, HTTP is turned on and httpsOnly cleared so the
        // station stays reachable; the exception still propagates.
        if (!service.getHttpEnabled() || service.getHttpsOnly()) 
        {
          log.warning("Unable to start https, enabling http connectivity!");
          service.setHttpEnabled(true);
          service.setHttpsOnly(false);
        }
        throw e;
      }
      catch (Exception e)
      {
        if (log.isTraceOn())
        {
          e.printStackTrace();
        }
        
        if (!service.getHttpEnabled() || service.getHttpsOnly()) 
        {
          log.warning("Unable to start https, enabling http connectivity!");
          service.setHttpEnabled(true);
          service.setHttpsOnly(false);
        }
        
        // A failure that is not an IOException is wrapped in one carrying only the cause's
        // message.
        throw new IOException("Unable to create socket:" + e.getLocalizedMessage());
      }
    }
    
    private final ServerSocket getLegacyHttpsServerSocket() throws IOException
    {
      try
      {
        // look up the legacy crypto component
        OrdTarget ordTarget = BOrd.make("service:crypto:CryptoService|slot:ssl").resolve(service);
        // A null target and a null value both mean there is no legacy socket factory.
        if (ordTarget == null)
        {
          throw new IOException("Legacy crypto service not found.");
        }
        // get the legacy crypto factory
        ISocketFactory ssl = (ISocketFactory)ordTarget.get();
        if (ssl == null)
        {
          throw new IOException("Legacy crypto service not found.");
        }
        // Uses the same accept backlog of 10 as the other server sockets.
        return ssl.createServerSocket(service.getHttpsPort(), 10);
      }
      catch (BindException e)
      {
        // bubble up
        throw e;
      }
      catch (ServiceNotFoundException e)
      {
        // means that neither crypto nor platCrypto can be found
        throw new IOException("Valid crypto service not found.");
      }
    }

    /**
     * Reads the service field on each call, so after a restart the settings return the new queue.
     */
    public RequestQueue getRequestQueue()
    {
      return service.requestQueue;
    }

    /**
     * These getters read the service properties on each call rather than copying them.
     */
    public boolean isHttpEnabled()
    {
      return service.getHttpEnabled();
    }

    public int getHttpPort()
    {
      return service.getHttpPort();
    }

    public boolean isHttpsEnabled()
    {
      return service.getHttpsEnabled();
    }

    public int getHttpsPort()
    {
      return service.getHttpsPort();
    }

    private String docRoot;
    private BWebService service;
  }

  // session attribute holding the logged in user name
  public static final String SESSION_INFO_USER  = "sessionInfoUser";

  // session attribute flagging an authenticated session
  public static final String SESSION_INFO_AUTH  = "sessionInfoAuth";

  // session info key for guest login
  public static final String SESSION_INFO_GUEST = "sessionInfoGuest";

  /**
   * Installed on BUserService by serviceStarted. It accepts the guest user when guest may log in;
   * otherwise it needs a session whose auth attribute is TRUE and whose user attribute equals the
   * credential user name. Every other case throws AuthenticationException.
   */
  public static class WebHttpCredentialsHandler extends BUserService.HttpCredentialsHandler
  {
    /**
     * Authenticate the credentials against the user's web session.
     * 
     * @param credentials http fox credentials
     * @param realm name associated with the resources
     */
    public BUser processCredentials(BHttpFoxCredentials credentials, String realm)
    {
      BWebService ws = (BWebService)Sys.getService(BWebService.TYPE);
      BUserService us = (BUserService)Sys.getService(BUserService.TYPE);
      HttpSession session = ws.getHttpSession(credentials.getSessionId());
      String sessionUsername = credentials.getUsername();
      // the guest user is accepted only if guest is allowed to log in
      BUser guest = us.getGuest();
      // This guest check runs before the session is examined, so a guest credential needs no
      // session.
      if (us.getUser(sessionUsername).equals(guest) && us.canLogin(guest))
      {
        return guest;
      }
      
      if (session != null)
      {
        // test for authenticated session user
        if (Boolean.TRUE.equals(session.getAttribute(SESSION_INFO_AUTH)))
        {
          // see if anybody was logged in with this session
          String sessionUser = (String)session.getAttribute(SESSION_INFO_USER);
      
          // The credential user name must equal the one stored in the session, so a valid session
          // id presented with another user name fails.
          if (sessionUsername != null && sessionUsername.equals(sessionUser))
          {
            return us.getUser(sessionUsername);
          }
        }
      }
          
      throw new AuthenticationException("Authentication failed.");
    }
  }
}
