/*
 * Serves the HTTP requests a Workbench client makes of a station, and renders the page that hosts
 * the Workbench applet. service checks the Workbench license, lowercases the path, marks the reply
 * never-cacheable and then hands the request to one handler chosen by path. Most file handlers
 * call preDownload for the 404 and If-Modified-Since checks and download to stream the file. logon
 * authenticates the user and returns connection settings as a properties text. serviceView builds
 * the applet page through AppletWriter, which hands each fragment to a plug-in or Web Start
 * implementation chosen from the User-Agent; callers write appletStart, then the parameters, then
 * appletEnd.
 */
package com.tridium.web;

import com.tridium.httpd.CookieUtil;
import com.tridium.httpd.NHttpSession;
import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;
import com.tridium.sys.registry.NModuleInfo;
import com.tridium.sys.registry.NRegistry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.agent.AgentInfo;
import javax.baja.file.BIFile;
import javax.baja.file.FileUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.registry.LexiconInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.timezone.TimeZoneDatabase;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebProfileConfig;
import javax.baja.web.BWebService;
import javax.baja.web.UserAgent;
import javax.baja.web.WebOp;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Workbench HTTP servlet.
 *
 */
public class WbServlet
{
  /**
   * Shared logger: handlers write trace lines for downloads, and service logs an error for unknown
   * paths.
   */
  static Log log = Log.getLog("web.wb");
  static final String jarMimeType = "application/java-archive";
  /**
   * download compares the requested MIME type with this one to decide whether to gzip on the fly
   * instead of setting a content length.
   */
  static final String niagaraZipMimeType = "application/x-niagara-zip";

  /**
   * Owning servlet: it supplies the Workbench and admin license flags and the web service that is
   * passed to the applet writer.
   */
  SysServlet sys;

  WbServlet(SysServlet sys)
  {
    this.sys = sys;
  }

  /**
   * Entry point for every /wb path; the path argument is matched here, while some handlers reread
   * the raw request URI.
   */
  public void service(String s, HttpServletRequest req, HttpServletResponse res, Locale locale)
    throws Exception
  {
    // enforce the Workbench license
    if (!sys.licenseWb())
    {
      res.sendError(403);
      return;
    }

    // Lowercasing makes matching case-insensitive, so "/WB/ModuleList" still reaches
    // downloadModuleList, but downloadZip and downloadExtJar read getRequestURI and see the
    // original case.
    s = s.toLowerCase();

    // Set before dispatch so that whichever handler runs, its reply carries the no-cache headers.
    HttpHeaderUtil.neverCache(res);

    // Branches tested with startsWith also accept longer paths, e.g. "/wb/logon/x" goes to logon;
    // the equals branches need an exact match.
    if (s.equals("/wb/keepalive"))               writeOneSpace(res);
    else if (s.equals("/wb/module"))             downloadModule(req, res);
    else if (s.equals("/wb/modulelist"))         downloadModuleList(req, res);
    else if (s.startsWith("/wb/lexiconmodulelist")) downloadLexiconModuleList(req, res);
    else if (s.equals("/wb/modulecachinginfo"))  downloadModuleCachingInfo(req, res);
    else if (s.equals("/wb/extlist"))            downloadExtList(req, res);
    else if (s.equals("/wb/tzversion"))          downloadTimeZonesVersion(req, res);
    else if (s.equals("/wb/tz"))                 downloadTimeZonesDb(req, res);
    else if (s.startsWith("/wb/readzip/"))       downloadZip(req, res);
    else if (s.startsWith("/wb/logon"))          logon(req, res);
    else if (s.equals("/wb/facetkeys"))          downloadFacetKeys(req, res);
    else if (s.startsWith("/wb/killntokens"))    killNTokens(req, res);
    else if (s.startsWith("/wb/ext/"))           downloadExtJar(req, res);
    else if (s.equals("/wb/webstartlex"))        downloadWebStartLex(req, res, locale);
    else
    {
      log.error("Unknown wb req: " + s);
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  /**
   * The explicit length of 1 lets the client read a complete 200 reply; used for keepalive and at
   * the end of killNTokens.
   */
  private final void writeOneSpace(HttpServletResponse res)
    throws IOException
  {
    res.setStatus(HttpServletResponse.SC_OK);
    res.setContentLength(1);
    res.getWriter().write(' ');
  }

  /**
   * Drops the session's tokens and the token cookie but keeps the session itself alive for the
   * client.
   */
  private final void killNTokens(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    HttpSession session = req.getSession(false);
    // Only the station's own session type keeps tokens, so a missing session or another session
    // type skips this step.
    if (session instanceof NHttpSession)
      ((NHttpSession)session).invalidateNtokens();

    //Remove NTOken cookie
    String ntokenCookie = CookieUtil.getCookieName(req, "NTOKEN");
    // An empty value with max age 0 tells the browser to delete the cookie; the path "/" matches
    // the path serviceView writes it with.
    Cookie nc = new Cookie(ntokenCookie, "");
    nc.setMaxAge(0);
    nc.setPath("/");
    res.addCookie(nc);

    //Add back the session cookie
    if (session != null)
    {
      // The session cookie is sent again with the same id and HttpOnly, so only the token cookie
      // is removed from the client.
      String sessionCookie = CookieUtil.getCookieName(req, "niagara_session");
      Cookie sc = new Cookie(sessionCookie, session.getId());
      sc.setHttpOnly(true);
      sc.setPath("/");
      res.addCookie(sc);
    }

    writeOneSpace(res);
  }

  /**
   * Send the wbapplet.jar file of the web module.
   */
  void downloadAppletJar(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    /*
     * the jar may not be resolvable if the module
     * content filter excludes it
     */
    try
    {
      // Resolving the ord throws UnresolvedException when the jar cannot be found, which the catch
      // below turns into a 404 plus a warning.
      BIFile f = (BIFile)BOrd.make("module://web/wbapplet/wbapplet.jar").get();

      res.setContentType(jarMimeType);
      // The size is cast to int because setContentLength takes an int.
      res.setContentLength((int)f.getSize());

      InputStream input = f.getInputStream();
      ServletOutputStream output = null;
      try
      {
        output = res.getOutputStream();
        FileUtil.pipe(input, f.getSize(), output);
      }
      finally
      {
        // Both streams are closed even when pipe throws; the output is closed first, then the file
        // input.
        WebUtil.closeOutputStream(output);
        input.close();
      }
    }
    catch (UnresolvedException x)
    {
      res.sendError(HttpServletResponse.SC_NOT_FOUND, "wbapplet not found, " +
        "check module content filter");

      BWebService.log.warning("wbapplet not found, check module content filter");
    }
  }

  /**
   * Download a module jar as a zipped file skipping the doc entries.
   */
  void downloadModule(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    // get name param
    String name = req.getParameter("name");
    // A missing name raises SyntaxException to the caller. The following check rejects any name
    // that is not a bare file name: for "a/b", getName gives "b", which differs from "a/b"; a name
    // with a NUL char differs after the replace with 'x'.
    if (name == null) throw new SyntaxException("missing name param");

    // protect weird names
    if (new File(name.replace('\0', 'x')).getName().equals(name) == false)
      throw new SyntaxException("invalid name param");

    // map name to module file
    File f = new File(Sys.getBajaHome(), "modules" + File.separator + name + ".jar");

    // file not found or not modified skip pre-download
    if (preDownload(req, res, f)) return;

    // download file
    log.trace("downloadModule: " + f);
    // Reached only when the jar exists and is newer than If-Modified-Since; no content length is
    // set because the jar is re-zipped while it streams.
    res.setContentType(jarMimeType);
    ZipFile zip = new ZipFile(f);
    ZipOutputStream out;

    int total = 0, send = 0;
    out = new ZipOutputStream(res.getOutputStream());
    try
    {
      // Every source entry is counted in total, whether it is sent or not.
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements())
      {
        // Names starting with "doc" are skipped, e.g. "doc/index.html", and so is any other name
        // with that prefix.
        ZipEntry e = entries.nextElement();
        String entryName = e.getName();
        total++;

        // skip the doc entries
        if (entryName.startsWith("doc")) continue;

        // send other files
        send++;
        // A new ZipEntry carrying only the name lets ZipOutputStream work out size, CRC and
        // compression anew instead of copying them from the source entry.
        out.putNextEntry(new ZipEntry(entryName));
        long size = e.getSize();
        InputStream in = zip.getInputStream(e);
        FileUtil.pipe(in, size, out);
        in.close();
        out.closeEntry();
      }
      out.flush();
    }
    finally
    {
      // The response stream is closed before the source zip, including on failure.
      WebUtil.closeOutputStream(out);
      zip.close();
    }

    // Example trace: a jar of 52 entries of which 12 start with "doc" logs "sent 40 of 52".
    log.trace("  sent " + send + " of " + total);
  }

  /**
   * Download a module list text file with one line per
   * module in the format
   *   {@code <name>=<vendor-version>;<build-time>}
   */
  void downloadModuleList(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    // Writes one line per registered module in registry order, e.g. "web=<vendor version>;<build
    // time>".
    res.setContentType("text/plain");
    PrintWriter out = res.getWriter();
    ModuleInfo[] mods = Sys.getRegistry().getModules();
    File modulesDir = new File(Nre.bajaHome, "modules");
    for(int i=0; i<mods.length; ++i)
    {
      // The cast to NModuleInfo assumes the registry returns that class, which is needed to read
      // the build time.
      NModuleInfo mod = (NModuleInfo)mods[i];
      File jarFile = new File(modulesDir,mod.getModuleName()+".jar");
      out.println(mod.getModuleName() + '=' + mod.getVendorVersion() +
        ';' + mod.getBuildTime());
    }
  }

  /**
   * Writes a single line with no newline and no content type, such as "moduleCachingType=<tag>",
   * taken from the web service's applet caching setting.
   */
  public static void downloadModuleCachingInfo(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    // getWebService caches the service in a static field after the first lookup.
    BWebService ws = getWebService();
    PrintWriter out = res.getWriter();

    out.print("moduleCachingType=" + ws.getAppletModuleCachingType().getTag());
  }

  /**
   * Download a text file listing the modules that contain lexicons
   * for the requested locale, one line per module in the format
   *   {@code <name>=<vendor-version>;<build-time>}
   */
  void downloadLexiconModuleList(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    // Must pass locale param
    String locale = req.getParameter("locale");
    // A request without the locale parameter fails with an IOException before anything is written.
    if (locale == null)
      throw new IOException("missing locale param");

    NRegistry registry = (NRegistry)Sys.getRegistry();
    LexiconInfo[] lexiconInfos = registry.getLexicons();

    res.setContentType("text/plain");
    PrintWriter out = res.getWriter();

    //Build module list
    ArrayList includedModules = new ArrayList();
    for (int i = 0; i < lexiconInfos.length; i++)
    {
      LexiconInfo info = lexiconInfos[i];
      // Matched with equals, so the parameter must equal the lexicon's language string exactly,
      // case included.
      if (info.getLanguage().equals(locale))
      {
        String moduleName = info.getContainerModuleName();
        //Don't output the same module twice
        if (!includedModules.contains(moduleName))
        {
          includedModules.add(moduleName);
          // The module is looked up by the lexicon's container name and printed in the same format
          // as downloadModuleList.
          NModuleInfo mod = (NModuleInfo)registry.getModule(moduleName);
          out.println(mod.getModuleName() + '=' + mod.getVendorVersion() +
              ';' + mod.getBuildTime());
        }
      }
    }
  }

  /**
   * Download a list of extension files.  The Nre jar file is
   * always first, followed by cryptoCore if present and the
   * files in bin/ext.  Each line has format:
   *   {@code <name>=<dir>;<date>}
   */
  void downloadExtList(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    // const
    res.setContentType("text/plain");
    PrintWriter out = res.getWriter();

    // nre
    File nreFile = new File(Sys.getBajaHome(), "bin/nre.jar");
    // makeModule reads the jar so its vendor version can go into the advertised name, e.g.
    // "nre-<version>.jar=bin;<last modified ms>"; downloadExtJar maps any name starting "nre" and
    // ending ".jar" back to bin/nre.jar.
    NModule nreMod = Nre.moduleManager.makeModule(nreFile);
    out.println("nre-" + nreMod.getVendorVersion() + ".jar=bin;" + nreFile.lastModified());

    // cryptoCore, if present
    File cryptoFile = new File(Sys.getBajaHome(), "bin/cryptoCore.jar");
    // The cryptoCore line is written only if the file exists, and it is always written after the
    // nre line.
    if (cryptoFile.exists())
    {
      NModule cryptoMod = Nre.moduleManager.makeModule(cryptoFile);
      out.println("cryptoCore-" + cryptoMod.getVendorVersion() + ".jar=bin;" + cryptoFile.lastModified());
    }

    // list the files in bin/ext
    File[] files = new File(Sys.getBajaHome(), "bin/ext/").listFiles();
    // listFiles returns null when bin/ext is missing or unreadable; the reply then holds only the
    // bin lines.
    if (files != null)
    {
      for (int i = 0; i < files.length; i++)
      {
        // Each entry of bin/ext is listed by bare name in the order listFiles gives, which the JDK
        // leaves unspecified.
        out.println(files[i].getName() + "=bin/ext;" + files[i].lastModified());
      }
    }
  }

  void downloadExtJar(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    String uri = req.getRequestURI();
    // Takes the last path segment as the file name, e.g. "/wb/ext/foo.jar" gives "foo.jar".
    String name = uri.substring(uri.lastIndexOf("/") + 1);

    File f = null;
    // Versioned names from downloadExtList are matched by prefix and suffix only, so the version
    // part of the name is ignored.
    if (name.startsWith("nre") && name.endsWith(".jar"))
    {
      f = new File(Sys.getBajaHome(), "bin/nre.jar");
    }
    else if (name.startsWith("cryptoCore") && name.endsWith(".jar"))
    {
      f = new File(Sys.getBajaHome(), "bin/cryptoCore.jar");
    }
    else
    {
      File extDir = new File(Sys.getBajaHome(), "bin/ext");
      File candidate = new File(extDir, name);
      // The candidate is kept only if its canonical parent is bin/ext itself; e.g. a name of ".."
      // resolves to the home directory, fails the test and leaves f null.
      File parent = candidate.getCanonicalFile().getParentFile();
      if (parent != null && parent.equals(extDir.getCanonicalFile()))
        f = candidate;
    }

    // Unknown names and files that no longer exist both end as 404.
    if (f == null || !f.exists())
    {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // ignore socket errors such as a client cancelling the download
    try
    {
      // SocketException is swallowed because it comes from the client dropping the connection
      // mid-download; download itself runs the not-found and not-modified checks.
      download(req, res, f, jarMimeType, false);
    }
    catch (java.net.SocketException ex)
    {
    }
  }

  /**
   * Download the time zones version as plain text.
   */
  void downloadTimeZonesVersion(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    res.setContentType("text/plain");

    // The reply is the version of the loaded time zone database as one text line.
    res.getWriter().println(TimeZoneDatabase.getManifest().getVersion().toString());
  }

  /**
   * Download the time zones Database.
   */
  void downloadTimeZonesDb(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    // preDownload runs here, and again inside download, so a missing or unchanged file replies
    // before any streaming starts.
    File f = new File(Sys.getBajaHome(), "lib" + File.separator + "timezones.jar");

    // file not found or not modified skip pre-download
    if (preDownload(req, res, f)) return;

    // download
    // ignore socket errors such as a client cancelling the download
    try
    {
      download(req, res, f, "application/zip", false);
    }
    catch (java.net.SocketException ex)
    {
    }
  }

  /**
   * Download a file from the lexicon, registry or lib directory
   * as a niagara zip.
   */
  void downloadZip(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    // calc path
    String path = req.getRequestURI().substring("/wb/readzip".length() + 1);

    // only allow lexicon, registry, and lib sub-directories to be downloaded
    if (path.indexOf("..") < 0 &&
       (path.startsWith("lexicon/") || path.startsWith("registry/") || path.startsWith("lib/")))
    {
      // The path is the URI after "/wb/readzip/", e.g. "/wb/readzip/lexicon/en/web.lexicon" gives
      // "lexicon/en/web.lexicon". It was accepted above only if it has no ".." and starts with
      // lexicon/, registry/ or lib/; separators are then converted for the local file system.
      path = path.replace('/', File.separatorChar);

      File f = new File(Sys.getBajaHome(), path);
      try
      {
        // The niagara-zip type makes download gzip the file on the fly without a content length.
        download(req, res, f, niagaraZipMimeType, false);
      }
      catch (java.net.SocketException ex)
      {
      }
    }
    else
    {
      // Any path outside the three allowed prefixes, or one containing "..", gets 404.
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  /**
   * Download a file containing the FacetKeys used by the Wb.
   */
  void downloadFacetKeys(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    // Served as text/plain; download sets the content length and Last-Modified header.
    File f = new File(Sys.getBajaHome(), "workbench" +
      File.separator + "facetKeys.properties");

    // file not found or not modified skip pre-download
    if (preDownload(req, res, f)) return;

    // download
    // ignore socket errors such as a client cancelling the download
    try
    {
      download(req, res, f, "text/plain", false);
    }
    catch (java.net.SocketException ex)
    {
    }
  }

  void downloadWebStartLex(HttpServletRequest req, HttpServletResponse res, Locale locale)
    throws Exception
  {
    res.setContentType("text/plain");
    // Properties.store writes ISO-8859-1 with unicode escapes, so the declared charset matches the
    // bytes.
    res.setCharacterEncoding("ISO-8859-1");

    Properties props = new Properties();
    OutputStream out = res.getOutputStream();
    // Strings come from two lexicons in the request locale; each get supplies an English fallback
    // used when the key is missing.
    Lexicon lex = Lexicon.make("bajaui", locale);
    Lexicon webLex = Lexicon.make("web", locale);

    try
    {
      props.put("lexCancel", lex.get("dialog.cancel", "Cancel"));

      props.put("lexDownloadTitle", webLex.get("webStart.app.downloadTitle", "Download"));
      props.put("lexDownloadMsg", webLex.get("webstart.app.downloadingFile", "Downloading file: {0}"));
      props.put("lexFileReplaceMsg", lex.get("file.replace.one", "Replace file \"{0}\"?"));
      props.put("lexFileReplaceTitle", lex.get("file.replace.title", "Confirm File Replace"));

      // store writes a comment line from the empty string, then a timestamp comment, then the
      // key=value lines.
      props.store(out, "");
    }
    finally
    {
      // The response stream is closed even if a lexicon lookup or store fails.
      if (out != null)
        out.close();
    }
  }

  /**
   *  Handle a Workbench logon.
   */
  void logon(HttpServletRequest req, HttpServletResponse res)
    throws Exception
  {
    BWebService webService = (BWebService)Sys.getService(BWebService.TYPE);
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);

    BUserService us = BUserService.getService();
    // Without a user service no logon is possible, so the client gets 503.
    if (us == null)
    {
      res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      return;
    }

    //
    // call auth agent
    //
    BUser user;
    // Uses the user service's HTTP auth agent if one is configured, otherwise the
    // username/password agent.
    BHttpAuthAgent auth2 = (BHttpAuthAgent)us.getAuthAgent(BHttpAuthAgent.TYPE);
    if (auth2 == null) auth2 = BHttpUsernamePasswordAuthAgent.INSTANCE;
    // The reply below is built for the user this call returns.
    user = auth2.doWebProcessAuth(req, res).getUser();

    // remove authentication cookies unless single sign-on is enabled
    if (!webService.getSingleSignOnEnabled())
    {
      // The cookies are expired only when single sign-on is off; with it on they stay for other
      // logons.
      removeAuthCookies(req, res);
    }

    // The user's web profile mixin supplies the auto-logoff settings written below.
    BWebProfileConfig webProfile = (BWebProfileConfig)user.getMixIn(BWebProfileConfig.TYPE);

    // get logon info from the FoxService
    BComponent fox = (BComponent)Sys.getService(Sys.getType("fox:FoxService"));

    // format output
    res.setContentType("text/plain");
    res.setCharacterEncoding("ISO-8859-1");
    Properties props = new Properties();
    // The body is a properties text in ISO-8859-1, as in downloadWebStartLex.
    ServletOutputStream out = res.getOutputStream();
    props.setProperty("username", user.getUsername());
    // The plain fox port is used unless the request came over https on a VM not named J9.
    BInteger foxPort = (BInteger)fox.get("port");
    if (req.getScheme().equalsIgnoreCase("https") &&
      !System.getProperty("java.vm.name").equals("J9"))
    {
      // useFoxs is set for every such https request, even when foxs is disabled, in which case the
      // port becomes -1.
      props.setProperty("useFoxs", "true");
      if (((BBoolean)fox.get("foxsEnabled")).isActive())
      {
        foxPort = (BInteger)fox.get("foxsPort");
        BString cert = (BString)fox.get("foxsCert");
        // The fox service's certificate alias is looked up in the key store so its fingerprint can
        // be sent.
        X509Certificate c =
          CertManagerFactory.getInstanceEx().getKeyStore().getCertificate(cert.getString());
        try
        {
          // The fingerprint helper is loaded by reflection from the platCrypto module, and its
          // parameter type is built lazily through classForName. Any failure is swallowed, which
          // just leaves sha1FingerPrint out of the reply.
          Class nc = Sys.loadClass("platCrypto", "com.tridium.crypto.core.cert.NX509Certificate");
          props.setProperty("sha1FingerPrint", (String)nc.getMethod("extractSHA1Fingerprint",
            new Class[]{(x509CertificateClass != null) ? x509CertificateClass : (x509CertificateClass = classForName("[Ljava.security.cert.X509Certificate;", false))}).invoke(null, new Object[]{c}));
        }
        catch (Exception ex)
        {
        }
      }
      else
      {
        // -1 tells the client there is no secure fox port to use.
        foxPort = BInteger.make(-1);
      }
    }
    // String.valueOf uses the BInteger's string form for the chosen port.
    props.setProperty("foxPort", String.valueOf(foxPort));
    // The admin flag is the Workbench admin license, not a user permission.
    props.setProperty("admin", String.valueOf(sys.licenseWbAdmin()));
    props.setProperty("userFacets", user.getFacets().encodeToString());

    props.setProperty("autoLogoffEnabled",
      String.valueOf(webProfile.getAutoLogoffEnabled()));
    props.setProperty("autoLogoffPeriod",
      webProfile.getAutoLogoffPeriod().encodeToString());

    // provide the HttpSession id to the Wb
    String sessionId = req.getRequestedSessionId();
    // When the client sent no session id, getSession makes sure a session exists before the id is
    // read again.
    if (sessionId == null)
    {
      // need to initialize the HttpSession, and re-query the session id
      req.getSession();
      sessionId = req.getRequestedSessionId();
    }

    // If the id is still null, httpSession is left out of the reply.
    if (sessionId != null)
    {
      props.setProperty("httpSession", sessionId);
    }
    props.store(out, "");
  }

  /**
   * Do pre-download and return true if done.
   */
  boolean preDownload(HttpServletRequest req, HttpServletResponse res, File f)
    throws IOException
  {
    // check if target file exists
    if (!f.exists())
    {
      // A missing file replies 404 and returns true, so callers stop.
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return true;
    }

    // calc last modified time truncated to whole seconds
    long lastMod = (f.lastModified() / 1000L) * 1000L;

    // check for matching last-modified header
    long ifMod = req.getDateHeader("If-Modified-Since");
    // lastModified is truncated to whole seconds because HTTP dates carry no milliseconds; e.g. a
    // file at 1500999 ms becomes 1500000, so a header of 1500000 gives 304. getDateHeader returns
    // -1 when the header is absent, and then the file is always sent.
    if (ifMod != -1 && lastMod <= ifMod)
    {
      log.trace("download not-modified: " + f);
      res.sendError(HttpServletResponse.SC_NOT_MODIFIED);
      return true;
    }

    // not done
    return false;
  }

  /**
   * Send file to response as the given MIME type.
   */
  void download(HttpServletRequest req, HttpServletResponse res, File f,
                String mimeType, boolean encodeAsGzip)
    throws IOException
  {
    // check if target file exists; skip if not-modified
    if (preDownload(req, res, f)) return;

    // download
    int len = (int)f.length();
    // The length is cast to int; it is used both for Content-Length and as the byte count for
    // pipe.
    res.setContentType(mimeType);
    InputStream in = new BufferedInputStream(new FileInputStream(f));
    OutputStream out = null;
    try
    {
      // With encodeAsGzip the file is sent unchanged under a gzip content-encoding header, so the
      // client unpacks it.
      if (encodeAsGzip)
      {
        // file is already gzip encoded
        res.setHeader("content-encoding", "gzip");
        out = res.getOutputStream();
      }
      else
      {
        // niagara zip files are gzipped on the fly,
        // so no content length is set for them
        if (niagaraZipMimeType.equals(mimeType))
          out = new GZIPOutputStream(res.getOutputStream());
        else
        {
          // Only uncompressed replies get a content length; the gzip-on-the-fly branch cannot know
          // its final size.
          res.setContentLength(len);
          out = res.getOutputStream();
        }
      }
      // Headers must be set before the body starts, so Last-Modified comes before pipe.
      HttpHeaderUtil.setLastModified(res, f);
      FileUtil.pipe(in, len, out);
    }
    finally
    {
      // The output is closed first, which also ends the gzip stream, then the file input.
      WebUtil.closeOutputStream(out);
      in.close();
    }
  }

  /**
   * Remove existing authentication cookies.
   */
  private final void removeAuthCookies(HttpServletRequest req, HttpServletResponse res)
  {
    // expire any niagara_auth cookie with an empty value
    Cookie[] cookies = req.getCookies();
    // getCookies returns null when the request carries no cookies, hence the guard.
    if (cookies != null) for(int i=0; i<cookies.length; ++i)
    {
      String cookieName = cookies[i].getName();
      if (cookieName.equals("niagara_auth"))
      {
        // Each niagara_auth cookie is replaced by an empty one with max age 0 and path "/", which
        // the browser deletes.
        Cookie oldcookie = new Cookie(cookieName, "");
        oldcookie.setMaxAge(0);
        oldcookie.setPath("/");
        res.addCookie(oldcookie);
      }
    }
  }

  /**
   * Render a page hosting the Workbench applet.
   */
  public void serviceView(AgentInfo info, WebOp op)
    throws Exception
  {
    // enforce the Workbench license
    if (!sys.licenseWb())
    {
      // Same license gate as service, answered through the WebOp's response.
      op.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    // render an applet window
    op.setContentType("text/html");

    // The profile's type info is passed to the writer, which uses it to report whether the user
    // has a Workbench web profile.
    TypeInfo userWebProfileType = op.getProfileConfig().getTypeSpec().getTypeInfo();

    // The writer chooses its plug-in or Web Start implementation from the request's User-Agent
    // header.
    AppletWriter out = new AppletWriter(op.getWriter(), op.getUserAgent(), op.getRequest());
    out.setUserWebProfile(userWebProfileType);
    out.w("<html>");
    out.w("<head>");

    String stationDisplayName = getStationDisplayName(op);
    String viewDisplayName = getViewDisplayName(info, op);

    // The title is "<station> - <view>", or the view name alone when the station name is null; no
    // title tag is written when both are null.
    String windowTitle = null;
    if (stationDisplayName == null)
      windowTitle = viewDisplayName;
    else
      windowTitle = stationDisplayName + " - " + viewDisplayName;

    if (windowTitle != null)
    {
      // safe escapes the title text before it goes into the HTML.
      out.w("<title>").safe(windowTitle).w("</title>");
    }

    out.w("</head>");
    out.w("<body style='margin: 0; padding: 0;' bgcolor='#ffffff'>");

    // Clients marked as Niagara 4 Web Start get a text with a link in place of the applet.
    if (op.getUserAgent().isNiagara4WebStart() == false)
    {
      //Write NTOKEN cookie, used for ajax -- NOT applets.
      //It is not written for NiagaraAX Web Start clients.
      if (op.getUserAgent().isNiagaraAxWebStart() == false)
      {
        // getSession creates a session if none exists so that a token can be issued.
        HttpSession session = op.getRequest().getSession();
        if (session instanceof NHttpSession)
        {
          String ntokenCookie = CookieUtil.getCookieName(op.getRequest(), "NTOKEN");
          Cookie nc = new Cookie(ntokenCookie, ((NHttpSession)session).makeNtoken());
          // Not HttpOnly, so page scripts can read the token; max age -1 makes it last only for
          // the browser session.
          nc.setHttpOnly(false);
          nc.setMaxAge(-1);
          nc.setPath("/");
          op.getResponse().addCookie(nc);
        }
      }

      // Writes the start, parameter and end fragments at 100% width and height, with the profile
      // config's simple dynamic properties as extra parameters.
      out.applet(op.getOrd().toString(),
                 op.getLanguage(),
                 op.getProfileConfig().getTypeSpec().toString(),
                 op.getUser().getUsername(),
                 sys.service,
                 op.getProfileConfig());
    }
    else
    {
      Lexicon weblex = Lexicon.make("web", op.getLanguage());
      String queryString = "/ord?" + op.getOrd().toString();
      // The link points at the JNLP path for the current ord, and the lexicon text
      // "webstart.wrongVersion" wraps it.
      String wsLink = "<a href=\"" + WebStartServlet.makeWebStartJnlpPath(queryString) + "\">"
                +  weblex.get("login.webstart.link") + "</a>";
      String wsText = weblex.getText("webstart.wrongVersion", new Object[]{wsLink});

      // The lexicon text is written as it is, without escaping, because it holds the link markup.
      out.write("<div style=\"font-family: sans-serif; margin: 15px;\">" + wsText + "</div>");
    }

    out.w("</body></html>");
  }

  /**
   * Get the station's displayName.
   */
  public String getStationDisplayName(WebOp op)
  {
    // This can be overridden to provide a different default
    // display string. Otherwise we just use the station name
    BStation station = Sys.getStation();
    // Without a displayName property the station name is used.
    Property titlePropt = station.getProperty("displayName");
    if (titlePropt == null)
      return station.getStationName();

    String result = null;

    // A BFormat value is formatted against the station with the op as context; a BString value is
    // used as it stands, and any other type leaves result null.
    if (titlePropt.getType() == BFormat.TYPE)
    {
      result = ((BFormat)station.get(titlePropt)).format(station,op);
    }
    else if (titlePropt.getType() == BString.TYPE)
    {
      result = station.getString(titlePropt);
    }

    // A null or empty result also falls back to the station name.
    if (result == null || result.length() == 0)
      return station.getStationName();
    return result;
  }

  /**
   * Get the view displayName.
   */
  public String getViewDisplayName(AgentInfo info, WebOp op)
  {
    // This can be overridden to provide a different default
    // display string. Otherwise we use the agent's display name
    return info.getDisplayName(op);
  }


  /**
   * Looks the service up once and caches it in a static field for later calls.
   */
  private static final BWebService getWebService()
  {
    if (webService == null)
    {
      webService = (BWebService)Sys.getService(BWebService.TYPE);
    }

    return webService;
  }
  private static BWebService webService;

  /**
   * Cached parameter type for the reflective fingerprint call in logon; it is set on first use.
   */
  static Class x509CertificateClass;

  /**
   * With full false it returns the component type, so "[Ljava.security.cert.X509Certificate;"
   * yields X509Certificate.class. A missing class is rethrown as NoClassDefFoundError with the
   * same message.
   */
  static Class classForName(String str, boolean full)
  {
    try
    {
      Class result = Class.forName(str);
      return (full) ? result : result.getComponentType();
    }
    catch (ClassNotFoundException ex)
    {
      String msg = ex.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

  /**
   * Used to write out the actual applet tag
   */
  public static class AppletWriter
    extends HtmlWriter
  {
    // minimum JRE version required by the Workbench applet
    static final String MIN_JRE_VERSION = "1.8";

    /**
     * Chosen once in the constructor; every start, parameter and end call is delegated to it.
     */
    AppletWriterImpl impl;
    UserAgent agent;
    /**
     * May be null with the two-argument constructor; then the agent string decides the
     * implementation, and WebUtil is given a null request.
     */
    HttpServletRequest req;
    /**
     * Null unless setUserWebProfile is called; only the Web Start implementation reads it.
     */
    TypeInfo userWebProfile;

    public AppletWriter(PrintWriter writer, UserAgent agent)
    {
      this(writer, agent, null);
    }

    public AppletWriter(PrintWriter writer, UserAgent agent, HttpServletRequest req)
    {
      super(writer);
      this.agent = agent;
      this.req = req;
      createWriterImpl();
    }

    /**
     * The raw User-Agent header takes precedence over the UserAgent object; both are lowercased
     * before matching.
     */
    private final void createWriterImpl()
    {
      String userAgentString = null;
      if (req != null)
      {
        userAgentString = req.getHeader("User-Agent");
      }
      else if (agent != null)
      {
        userAgentString = agent.toString();
      }

      boolean useWebStart = false;

      if (userAgentString != null)
      {
        userAgentString = userAgentString.toLowerCase();

        // use Web Start for the NiagaraAX web start client
        // or a JavaFX user agent
        useWebStart = userAgentString.indexOf("niagaraax/webstart") >= 0;
        useWebStart = useWebStart || userAgentString.indexOf("javafx") >= 0;
      }

      impl = useWebStart ? AppletWriterImpl.makeForWebStart(this) : AppletWriterImpl.makeForPlugin(this);
    }

    /**
     * Set the TypeInfo of the user's web profile.  It can be null.
     */
    public void setUserWebProfile(TypeInfo userWebProfileType)
    {
      this.userWebProfile = userWebProfileType;
    }

    /**
     * Write the workbench &lt;applet&gt; tag.
     * @see #appletParam
     */
    public void applet(String ord, String lang, String typespec, String user, BWebService ws)
      throws Exception
    {
      applet(ord, lang, typespec, user, ws, null);
    }

    public void applet(String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config)
      throws Exception
    {
      applet("100%", "100%", ord, lang, typespec, user, ws, config);
    }

    /**
     * Write the workbench &lt;applet&gt; tag.
     * @see #appletParam
     */
    public void applet(String width, String height, String ord, String lang, String typespec, String user, BWebService ws)
      throws Exception
    {
      applet(width, height, ord, lang, typespec, user, ws, null);
    }

    public void applet(String width, String height, String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config)
      throws Exception
    {
      applet(width, height, ord, lang, typespec, user, ws, config, null);
    }

    public void applet(String width, String height, String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config, String[] extraParams)
      throws Exception
    {
      // The three calls must run in this order, because the plug-in writer opens a script element
      // in appletStart and closes it in appletEnd.
      appletStart(width, height);
      appletParameters(ord, lang, typespec, user, ws, config, extraParams);
      appletEnd();
    }

    /**
     * Generate javascript used to embed the Workbench Applet based on the the user
     * agent that originates the request
     */
    public String embedApplet(String quote, String appletDivId, String width, String height, String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config, String[] extraParams)
    {
      // Defer to the appropriate writer implementation to write the correct operations
      return impl.embedApplet(quote, appletDivId, width, height, ord, lang, typespec, user, ws, config, extraParams);
    }

    /**
     * Write the applet start tag
     */
    public void appletStart()
    {
      appletStart("100%", "100%");
    }

    /**
     * Write the applet start tag
     */
    public void appletStart(String width, String height)
    {
      impl.appletStart(width, height);
    }

    /**
     * Write the applet parameters
     */
    public void appletParameters(String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config, String[] extraParams)
      throws Exception
    {
      impl.appletParameters(ord, lang, typespec, user, ws, config, extraParams);
    }

    /**
     * Write the applet parameter name/value pair
     */
    public void appletParam(String name, String value)
    {
      // Filter out archive param that specifies the wbapplet jar. The writer manages this
      if ("archive".equals(name) && value.startsWith("wbapplet")) return;

      impl.appletParam(name, value);
    }

    /**
     * Write a raw applet parameter string
     */
    public void appletParam(String text)
    {
      impl.appletParam(text);
    }

    /**
     * Write the applet end tag
     */
    public void appletEnd()
    {
      impl.appletEnd();
    }

    /**
     * Context aware map builder that will make the map used for both
     * embedding the applet and generating the HTML for the applet tag
     */
    private final Map buildParameterMap(String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config, String[] extraParams)
      throws Exception
    {
      // Built fresh on each call. Later puts win: defaults first, then the profile's simple
      // dynamic properties, then extraParams.
      Map m = new HashMap();

      // get branding params
      String logoOrd = WebUtil.getLogo(ws);
      // Base path used to build an absolute ord URL for the logo.
      String appName = WebUtil.getAbsolutePathBase(req);

      m.put("boxbgcolor", "#ffffff");
      m.put("boxmessage", "Loading Niagara...");
      m.put("image", "");
      m.put("ord", ord);
      m.put("locale", lang);
      m.put("profile", typespec);
      m.put("user", user);
      // The logo parameter is added only when the web service reports a logo ord.
      if (logoOrd != null) m.put("logo", appName + "ord?" + logoOrd);

      // dynamically map BConfigProperties
      if (config != null)
      {
        Property props[] = config.getDynamicPropertiesArray();
        for (int i=0; i<props.length; i++)
        {
          BValue v = config.get(props[i]);
          // Only simple values are sent, as their encoded strings; complex values are skipped.
          if (v instanceof BSimple)
            m.put(props[i].getName(), ((BSimple)v).encodeToString());
        }
      }

      // ADD or OVERRIDE dynamic properties or extraParams
      if (extraParams != null)
      {
        for (int i=0; i<extraParams.length; i++)
        {
          String v = extraParams[i];
          // Each extra parameter is split at its first colon and both parts trimmed, e.g.
          // "boxbgcolor: #000000" sets boxbgcolor to "#000000"; a string without a colon is
          // ignored.
          int colon = v.indexOf(':');
          if (colon != -1)
            m.put(v.substring(0, colon).trim(), v.substring(colon+1).trim());
        }
      }

      // HashMap gives no fixed order, so parameters may come out in any order.
      return m;
    }
  }

  /**
   * Context aware implementation of writing the various parts of the applet for a user agent.
   */
  static private abstract class AppletWriterImpl
  {
    static AppletWriterImpl makeForPlugin(AppletWriter w)
    {
      return new PluginAppletWriterImpl(w);
    }

    static AppletWriterImpl makeForWebStart(AppletWriter w)
    {
      return new WebStartAppletWriterImpl(w);
    }

    /**
     * Writes through the owning AppletWriter so fragments reach the same page output.
     */
    protected HtmlWriter w(String text)
    {
      return writer.w(text);
    }

    abstract void  appletStart(String width, String height);

    abstract String embedApplet(String quote, String rootDiv, String width, String height, String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config, String[] extraParams);

    abstract  void appletParameters(String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config, String[] extraParams)
      throws Exception;

    abstract void appletParam(String name, String value);

    abstract void appletParam(String text);

    abstract void appletEnd();

    /**
     * Wraps text in the current quote character; embedApplet swaps that character for the duration
     * of one call.
     */
    protected String quote(String text)
    {
      return quote + text + quote;
    }

    /**
     * Renders the map as a script object literal ending "};", e.g. {user:'admin'}; with the
     * default quote. Keys and values pass through safe, and firstParam is reset at the start and
     * ends false when the map is non-empty.
     */
    protected String formatParameterMapForScript(Map m)
    {
      StringWriter w = new StringWriter();
      HtmlWriter out = new HtmlWriter(w);

      // firstParam is shared with the plug-in appletParam, so this call also changes where that
      // method writes its comma.
      firstParam = true;
      Iterator keys = m.keySet().iterator();
      out.w("{");
      while (keys.hasNext())
      {
        String key = keys.next().toString();
        String val = m.get(key).toString();

        if (!firstParam) out.w(",");
        out.safe(key).w(":").w(quote).safe(val).w(quote);
        firstParam = false;
      }
      out.w("};");

      // Closing the HtmlWriter flushes it into the StringWriter before the text is read.
      out.close();

      return w.toString();
    }

    /**
     * The default quote is a single quote, which suits inline HTML script; embedApplet may use a
     * different one.
     */
    private final void initDefaults()
    {
      quote = "'";
      firstParam = true;
    }

    protected AppletWriter writer;
    protected String quote;
    protected boolean firstParam;

    protected AppletWriterImpl(AppletWriter writer)
    {
      initDefaults();
      this.writer = writer;
    }
  }

  /**
   * Applet writer implementation for a user agent that is a plug-in.
   */
  static private class PluginAppletWriterImpl extends AppletWriterImpl
  {

    String embedApplet(String quote, String rootDiv, String width, String height, String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config, String[] extraParams)
    {
      // The caller's quote character is used only for this call and restored afterwards; on an
      // exception the stack trace is printed and an empty string is returned.
      String prevQuote = this.quote;
      this.quote = quote;
      String s = "";

      try
      {
        // REF: module://web/com/tridium/web/rc/embedApplet.js
        String appName = WebUtil.getAbsolutePathBase(writer.req);
        // The embed script is loaded through the station's ord servlet from the web module.
        String embedScript = appName + "ord?" + EMBED_APPLET_SCRIPT;

        String attributes = getAppletAttributes(width, height);
        String params = getAppletParams(ord, lang, typespec, user, ws, config, extraParams);

        // create embed script and initialize script properties
        s = "var s = document.createElement(" + quote("script") + ");" +
            "s.type = " + quote("text/javascript") + ";" +
            "s.src = " + quote(embedScript) + ";" +
            "s.appletDivId = " + quote(rootDiv) + ";" +
            "s.appletAttributes = " + attributes + ";" +
            "s.appletParams = " + params + ";" +
            "s.appletVersion = " + quote(AppletWriter.MIN_JRE_VERSION) + ";" +
            "document.querySelector(" + quote("head") + ").appendChild(s);";
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      this.quote = prevQuote;
      return s;
    }

    public void appletStart(String width, String height)
    {
      // Opens the applet div, loads the deployJava library and starts an inline script, which
      // appletEnd closes.
      String appName = WebUtil.getAbsolutePathBase(writer.req);
      String deployScript = appName + "ord?" + DEPLOYMENT_LIBRARY_SCRIPT;

      w("<div id='applet'>");
      w(" <script type='text/javascript' src='" + deployScript + "'></script>");
      w(" <script type='text/javascript'>");

      // Writes "var attributes = {...};" holding codebase, code, archive and size.
      w(getStartScript(width, height));
    }

    public void appletParameters(String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config, String[] extraParams)
      throws Exception
    {
      // Writes "var parameters = {...};" from the full parameter map.
      w(getParametersScript(ord, lang, typespec, user, ws, config, extraParams));
    }

    void appletParam(String name, String value)
    {
      // The first extra parameter opens a second parameters literal and records that appletEnd
      // must close it; later ones are prefixed with a comma.
      if (!firstParam)
        w(",");
      else
      {
        w("var parameters = {\n");
        writeEndParams = true;
      }
      // Name and value are escaped by safe and single-quoted.
      w("      ").safe(name).w(":'").safe(value).w("'");
      firstParam = false;
    }

    public void appletParam(String text)
    {
      if (!firstParam)
        w(",");
      else
      {
        w("var parameters = {\n");
        writeEndParams = true;
      };

      // Raw text is written without escaping, indented like the named form.
      w("      " + text);
      firstParam = false;
    }

    public void appletEnd()
    {
      // The closing brace is written only if appletParam opened a literal.
      if (writeEndParams) w("};\n");
      // The end script calls deployJava.runApplet only when the library has defined deployJava.
      w(getEndScript());
      w("</script>");
      w("</div>");
    }

    private final String getStartScript(String width, String height)
    {
      StringWriter w = new StringWriter();
      new HtmlWriter(w).w("var attributes = ").w(getAppletAttributes(width, height));

      return w.toString();
    }

    private final String getParametersScript(String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config, String[] extraParams)
      throws Exception
    {
      StringWriter w = new StringWriter();
      new HtmlWriter(w).w("var parameters = ").w(getAppletParams(ord, lang, typespec, user, ws, config, extraParams));

      return w.toString();
    }

    private final String getEndScript()
    {
      StringWriter w = new StringWriter();
      new HtmlWriter(w).w("var version = '").w(AppletWriter.MIN_JRE_VERSION).w("';")
                       .w("if(deployJava){deployJava.runApplet(attributes, parameters, version);}");

      return w.toString();
    }

    private final String getAppletAttributes(String width, String height)
    {
      String appName = WebUtil.getAbsolutePathBase(writer.req);

      // write out code base, archive, code and size params
      StringWriter w = new StringWriter();
      HtmlWriter out = new HtmlWriter(w);

      // Map attributes to script
      String codeBase = quote(appName);
      String code     = quote("WbApplet.class");
      // The archive name carries the web module's vendor version, e.g. "wbapplet-<version>.jar".
      String archive  = quote("wbapplet-" + Sys.getRegistry().getModule("web").getVendorVersion() + ".jar");
      String wWidth   = quote(width);
      String wHeight  = quote(height);

      out.w("{")
         .w("  codebase:").w(codeBase).w(",")
         .w("  code:").w(code).w(",")
         .w("  archive:").w(archive).w(",")
         .w("  width:").w(wWidth).w(",")
         .w("  height:").w(wHeight).w("};");

      return w.toString();
    }

    private final String getAppletParams(String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config, String[] extraParams)
      throws Exception
    {
      return formatParameterMapForScript(writer.buildParameterMap(ord, lang, typespec, user, ws, config, extraParams));
    }

    private final void initPluginState()
    {
      // Starts false; only appletParam sets it.
      writeEndParams = false;
    }

    private PluginAppletWriterImpl(AppletWriter writer)
    {
      super(writer);

      initPluginState();
    }

    private boolean writeEndParams;

    /**
     * Module ords served through the station's ord path: the deployJava library and the embed
     * script for the plug-in case.
     */
    private static final String DEPLOYMENT_LIBRARY_SCRIPT = "module://web/com/tridium/web/rc/deployJava.js";
    private static final String EMBED_APPLET_SCRIPT = "module://web/com/tridium/web/rc/embedApplet.js";

  }

  /**
   * Applet writer implementation for a user agent that is on a Java Web Start enabled browser.
   */
  static private class WebStartAppletWriterImpl extends AppletWriterImpl
  {
    String embedApplet(String quote, String rootDiv, String width, String height, String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config, String[] extraParams)
    {
      String prevQuote = this.quote;
      this.quote = quote;
      String s = "";

      try
      {
        // REF: module://web/com/tridium/web/rc/embedWebStartApplet.js
        String appName = WebUtil.getAbsolutePathBase(writer.req);
        String embedScript = appName + "ord?" + EMBED_APPLET_SCRIPT;

        // The parameter literal already ends with "};", which is why no separator follows it in
        // the script below.
        String params = getEmbeddedAppletParams(ord, lang, typespec, user, ws, config, extraParams);

        // create embed script and initialize script properties
        s = "var s = document.createElement(" + quote("script") + ");" +
            "s.type = " + quote("text/javascript") + ";" +
            "s.src = " + quote(embedScript) + ";" +
            "s.appletDivId = " + quote(rootDiv) + ";" +
            "s.appletWidth = " + quote(width) + ";" +
            "s.appletHeight = " + quote(height) + ";" +
            "s.appletCodebase = " + quote(appName) + ";" +
            "s.appletParams = " + params +
            "document.querySelector(" + quote("head") + ").appendChild(s);";
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      this.quote = prevQuote;
      return s;
    }

    private final String getEmbeddedAppletParams(String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config, String[] extraParams)
      throws Exception
    {
      return formatParameterMapForScript(getParameterMap(ord, lang, typespec, user, ws, config, extraParams));
    }

    public void appletStart(String width, String height)
    {
      // Writes a plain applet tag inside the applet div, with no archive attribute.
      w("<div id='applet'><applet code='WbApplet.class' width='" + width + "' height = '" + height + "'>\n");
    }

    public void appletParam(String name, String value)
    {
      // Each parameter becomes a param tag with its name and value escaped by safe.
      w("<param name=\"").safe(name).w("\" value=\"").safe(value).w("\">\n");
    }

    public void appletParam(String text)
    {
      w(text);
    }

    public void appletParameters(String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config, String[] extraParams)
      throws Exception
    {
      // Parameters are written in map order, which HashMap does not fix.
      Map m = getParameterMap(ord, lang, typespec, user, ws, config, extraParams);
      Iterator keys = m.keySet().iterator();
      while (keys.hasNext())
      {
        String key = keys.next().toString();
        String val = m.get(key).toString();
        appletParam(key, val);
      }
    }

    public void appletEnd()
    {
      w("</applet></div>");
    }

    private final Map getParameterMap(String ord, String lang, String typespec, String user, BWebService ws, BWebProfileConfig config, String[] extraParams)
      throws Exception
    {
      Map params = writer.buildParameterMap(ord, lang, typespec, user, ws, config, extraParams);
      // The webstart_user_wb_profile flag is added only when a profile type was set on the writer.
      if (writer.userWebProfile != null)
      {
        params.put("webstart_user_wb_profile", userHasWorkbenchProfile(writer.userWebProfile) ? "true" : "false");
      }

      return params;
    }

    /**
     * Iterates the TypeSpec - super type info tree to check for
     * the existence of the workbench user web profile type
     */
    private final boolean userHasWorkbenchProfile(TypeInfo type)
    {
      boolean hasWbProfile = false;
      if (type != null)
      {
        TypeInfo iter = type;
        while (iter != null)
        {
          if ("WbWebProfile".equals(iter.getTypeName()))
          {
            hasWbProfile = true;
            break;
          }
          else
          {
            iter = iter.getSuperType();
          }
        }
      }

      return hasWbProfile;
    }

    private WebStartAppletWriterImpl(AppletWriter writer)
    {
      super(writer);
    }

    /**
     * Web Start embed script from the web module, loaded through the ord servlet.
     */
    private static final String EMBED_APPLET_SCRIPT = "module://web/com/tridium/web/rc/embedWebStartApplet.js";

  }

}
