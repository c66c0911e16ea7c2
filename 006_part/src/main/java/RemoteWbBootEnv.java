/*
 * Boots a remote workbench runtime in this JVM by downloading, caching and class-loading its jars
 * from the code base server, then starting a shell in a panel. A shell request calls
 * createShellSync, which under a static lock runs boot() and, unless the boot failed, loadShell()
 * and the shell's start method. boot() first makes sure the JVM allows AES keys over 128 bits; if
 * not, it stages policy files, offers to install them, and marks the load failed. It then fetches
 * the module list and either reuses a class loader stored in system properties or builds a new one
 * over the ext jars and "baja" and calls Nre.boot with this env. Progress fields and the message
 * are read back through the progress-manager getters while the splash repaints.
 */
import com.tridium.sys.BootEnv;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.NoSuchAlgorithmException;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.nre.util.Base64;
import javax.crypto.Cipher;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.text.html.HTMLDocument;

/**
 * Each instance serves one host code base; its state is filled by init() and boot() and read by
 * the splash through the progress-manager methods.
 */
public class RemoteWbBootEnv
  implements BootEnv, ProgressIndicator.ProgressManager
{
  /////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////

  public RemoteWbBootEnv(RemoteWbBootHost host)
  {
    this.host = host;
    // The id is "wb(" plus the code base URL text plus ")", so two hosts with the same code base
    // get the same id and can share the class loader stored under it in system properties.
    this.envId = "wb(" + host.getCodeBase() + ")";
  }

  /////////////////////////////////////////////////////////////////
  // BootEnv API Implementation
  /////////////////////////////////////////////////////////////////

  public String getBootEnvId() { return envId; }

  /**
   * True only after loadShell has mounted a shell; nothing here resets it.
   */
  public boolean isLoaded() { return loaded; }

  RemoteWbBootHost getHost() { return host; }

  /**
   * Must run before any shell is created: it sets the JVM-wide HTTP timeouts that every later
   * fetch and download uses, and loads the splash images.
   */
  public void init()
  {
    //set default connect and read timeouts
    String connectTimeout = host.getParameter("httpConnectTimeout");
    // Host parameters override the defaults; values are milliseconds, so "60000" is 60 seconds.
    if (connectTimeout == null) connectTimeout = "60000"; //use default 60 sec for connect
    String readTimeout = host.getParameter("defaultReadTimeout");
    if (readTimeout == null) readTimeout = "60000"; //use defalt 60 sec for read

    // These system properties apply to every URL connection in the JVM, not just this env's.
    System.setProperty("sun.net.client.defaultConnectTimeout", connectTimeout);
    System.setProperty("sun.net.client.defaultReadTimeout", readTimeout);

    poweredBy = host.getImage(getClass().getResource("poweredByNiagara.png"));
    {
      try {
        // Waits on the tracker for the bundled image so the splash can draw it on the first
        // repaint; an interrupt just ends the wait.
        MediaTracker media = new MediaTracker(host.getRootComponent());
        media.addImage(poweredBy, 0);
        media.waitForID(0, 0);
      }
      catch(InterruptedException err) {}
    }

    // The logo parameter is resolved against the document base, with the tunnel prefix added when
    // it is an absolute path (see toUrl).
    String logoUrl = host.getParameter("logo");
    if (logoUrl != null)
      logo = host.getImage(toUrl(logoUrl));
  }

  /**
   * Create the shell component synchronously.
   */
  public void createShellSync(ShellPanel panel, String shellType)
  {
    // Any exception from boot or shell start is logged rather than thrown; a target exception from
    // a reflected call is unwrapped first so the log shows the real cause.
    try
    {
      // serialize the boot life cycle between shells sharing the envId.list
      synchronized(SYNC_OBJ)
      {
        // The splash is stored so progress updates during boot and download repaint it; it is
        // cleared again at the end of the block.
        splash = panel.getProgressComponent();

        // boot() may return early without building a class loader; only its JCE branch sets
        // loadFailed, which is what gates the shell load below.
        boot();

        if (!isLoadFailed())
        {
          Object shell = loadShell(shellType, panel);

          // start the shell only if the panel is still active
          if (panel.isActive())
            invoke(shell, "appletStart");

          log("shell started");

          // notify the panel within the synchronized block, so a competing
          // boot waits until this shell has completely started
          panel.shellStarted();
        }

        // Not reached when an exception escapes the block, so after a failure the field keeps the
        // old splash reference.
        splash = null;
      }
    }
    catch(InvocationTargetException e) { log("Cannot start", e.getTargetException()); }
    catch(Throwable e) { log("Cannot start", e); }
  }

  /**
   * Runs the same synchronous path on a new thread in the caller's thread group, so the caller
   * returns at once and boots from several panels still queue on SYNC_OBJ.
   */
  public void createShellAsync(final ShellPanel panel, final String shellType, ThreadGroup parentGroup)
  {
    Runnable starter = new Runnable() { public void run() { createShellSync(panel, shellType); }};
    new Thread(parentGroup, starter, "WbAppletBoot").start();
  }

  /**
   * Stop the shell.
   */
  public void stopShell(Object shell)
  {
    // A null shell is ignored; a failure in the shell's stop method is logged, not thrown.
    try
    {
      log("bootenv stopping shell");
      if (shell != null) invoke(shell, "appletStop");
    }
    catch(InvocationTargetException e) { log("Cannot stop shell", e.getTargetException()); }
    catch(Exception e) { log("Cannot stop shell", e); }
  }

  /**
   * Only drops references held by this object; the class loader and module string in system
   * properties stay registered, so a later env with the same code base finds the loader in boot().
   */
  public void dispose()
  {
    log("destroying old boot env...");
   
    message = null;

    envId = null;

    timeZones = null;
    bajaLoader = null;
  }

  /////////////////////////////////////////////////////////////////
  // ProgressIndicator.ProgressManager API Implementation
  /////////////////////////////////////////////////////////////////

  public Image getLogo() { return logo; }
  public Image getPoweredBy() { return poweredBy; }

  public boolean isLoadFailed() { return loadFailed; }

  public String getMessage() { return message; }

  /**
   * The total grows in boot() by the sizes of the module, ext and lexicon lists, and loadShell
   * sets progress equal to it to show completion.
   */
  public int getLoadingTotal()    { return loadingTotal; }

  public int getLoadingProgress() { return loadingProgress; }

  /////////////////////////////////////////////////////////////////
  // Boot
  /////////////////////////////////////////////////////////////////

  void boot()
    throws Exception
  {
    // first thing we do is read the killntokens url
    InputStream in = null;
    // The response body is not read; the request is made and its stream closed before anything
    // else in the boot.
    try { in = fetch("/killntokens"); }
    finally { if (in != null) in.close(); }
    
    log("booting..."); 
    message("Initializing");

    // check if we've already booted
    bajaLoader = (ClassLoader)System.getProperties().get(envId);
    if (bajaLoader != null) {
      log("nre already booted - returning..."); 
      return;
    }


    // Check if the unrestricted policy files are installed
    if(!hasUnrestrictedPolicyFiles()){

      // Set up the location for local cached files
      String userHome = System.getProperty("user.home");
      // In this branch the cache root comes from LOCALAPPDATA when that variable is set, otherwise
      // from user.home; the normal boot path below always uses user.home.
      String javaHome = System.getProperty("java.home");
      if (System.getenv("LOCALAPPDATA") != null) userHome = System.getenv("LOCALAPPDATA");
      bajaHome = new File(userHome + File.separator + "niagara" + File.separator + "wbapplet" + File.separator + getHostNameKey());
      log("bajaHome=" + bajaHome);
      // The host key makes a separate folder per server, for example "my-host_8443" for host
      // my-host on port 8443.
      new File(String.valueOf(bajaHome)).mkdirs();
      
      // Get the policy files from the host jar.
      ArrayList<PolicyFiles> jceFiles = getPolicyFiles();
      // Collects the full cached path of each extracted policy jar, which the non-Windows script
      // below copies one by one.
      ArrayList<String> fileChain = new ArrayList<String>();
      
      // Before continuing locate the jre security directory & extract policy files to the JCEs folder
      String securityFolder = javaHome + File.separator + "lib" + File.separator + "security" + File.separator;
      String cacheDir = bajaHome + File.separator + "JCEs" + File.separator;
      new File(cacheDir).mkdirs();
      URL url = null;
      
      // Each listed jar is copied from this class's own resources into the JCEs cache folder under
      // its bare file name.
      for(int i=0; i<jceFiles.size();i++)
      {
        extract(jceFiles.get(i).source, new File(cacheDir, jceFiles.get(i).destination ), jceFiles.get(i).message + "...");
        fileChain.add(cacheDir + jceFiles.get(i).destination);   
      }

      // Windows gets an executable that reads a properties file of source and destination folders;
      // other systems get a shell script of copy commands that the user runs.
      if(isWindows())
      {
        String propertiesFilePath = bajaHome + File.separator + "jce.properties";
        // create a new jce properties file that holds the source and destination folders
        try
        {
          // The file holds a timestamp comment, then src= the cache folder and dest= the JRE
          // security folder.
          PrintWriter writer = new PrintWriter(propertiesFilePath);
          writer.println("#" + new Date().toString());
          writer.println("src=" + cacheDir);
          writer.println("dest=" + securityFolder);
          writer.close();
        }
        catch (Exception e)
        {
          // print out the error and return
          e.printStackTrace();
          // If the properties file cannot be written, boot returns here without setting
          // loadFailed.
          message("Unlimited strength policy files are not installed. To install, reload browser and click install.");
          return;
        }
        
        // Get the file copier executable from the host jar
        ArrayList<PolicyFiles> testJceFiles = getTestPolicyFiles();

        for (int i = 0; i < testJceFiles.size(); i++)
        {
          // Places the copier executable directly in the cache root, where the install action
          // below looks for it by name.
          extract(testJceFiles.get(i).source, new File(bajaHome, testJceFiles.get(i).destination), testJceFiles.get(i).message + "...");
        }

        //they dont have the unlimited jce files
        Object[] options = {UNLIMITED_STRENGTH_INSTALL_OPTION, UNLIMITED_STRENGTH_CANCEL_OPTION};
        // showDialog returns the chosen option's index, so 0 means Install; closing the dialog
        // returns a negative value and falls to the cancel message.
        int messageOption = showDialog(UNLIMITED_STRENGTH_TITLE, getPromptForJceFileInstall(cacheDir), options);
        if (messageOption == 0)
        {
          // Runs the copier through cmd with the cache root as its working directory and waits for
          // it to exit; a failure is printed and the host is still told the files were configured.
          AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
              try {
                File file = new File(RemoteWbBootEnv.this.bajaHome, "jceFileCopier.exe");
                Process p = Runtime.getRuntime().exec("cmd /C \"" + file.getCanonicalPath() + "\"", null, RemoteWbBootEnv.this.bajaHome);
                p.waitFor();
              } catch (Exception e) {
                e.printStackTrace();
              }
              return Boolean.TRUE;
            }
          });
          host.onJceFilesConfigured();
        }
        else
        {
          message(getCancelledJceFileInstallPrompt());
        }
      }
      else
      {
        String extension = ".sh";
        if (isMac()) extension = ".command";
        // macOS gets a .command file and other systems a .sh file, both in the cache root.
        File jceInstallScript = new File(bajaHome, "PolicyCopier" + extension);
        jceInstallScript.createNewFile();
        PrintWriter writer = new PrintWriter(jceInstallScript);
        String appendString = "cp -f \"";
        if(isMac()) appendString = "cp -f \"";
        // Writes one forced copy per policy jar, for example cp -f "<cache>/JCEs/local_policy.jar"
        // "<java.home>/lib/security/".
        for(int i=0; i<fileChain.size(); i++)
        {
          writer.println(appendString + fileChain.get(i) + "\" \"" + securityFolder + "\"");
        }
        writer.close();
        Object[] options = {UNLIMITED_STRENGTH_RELOAD_OPTION, UNLIMITED_STRENGTH_CANCEL_OPTION};
        int messageOption = showDialog(UNLIMITED_STRENGTH_TITLE, getPromptForJceFileCopy(securityFolder, jceInstallScript.getCanonicalPath()), options);
        if(messageOption == JOptionPane.YES_OPTION)
        {
          host.onJceFilesConfigured();
        }
        else
        {
          message(getCancelledJceFileInstallPrompt());
        }
      }
      // Both platforms end the boot here whatever the user chose, so createShellSync does not try
      // to load a shell until the JVM is restarted with the new policy.
      loadFailed = true;
      return;
    }
    
    
    // Compute the location for local cached files
    String userHome = System.getProperty("user.home");
    // Recomputed from user.home alone, so this path can differ from the one used for policy
    // staging when LOCALAPPDATA is set.
    bajaHome = new File(userHome + File.separator + "niagara" + File.separator + "wbapplet" + File.separator + getHostNameKey());
    log("bajaHome=" + bajaHome);

    // Per-host module cache; modules may also come from the shared cache set up just below.
    moduleCache = new File(bajaHome, "modules");
    moduleCache.mkdirs();

    // Query the remote host to get information about module caching
    {
      InputStream in2 = null;
      try
      {
        // The server says whether modules may be cached per user; only the value "user" turns on
        // the shared folder beside all host folders.
        in2 = fetch("/modulecachinginfo");

        Properties moduleCachingInfo = new Properties();
        moduleCachingInfo.load(in2);

        if ("user".equals(moduleCachingInfo.getProperty("moduleCachingType")))
        {
            // attempt to create a .sharedModuleCache folder on the user's hard drive
            sharedModuleCache =
              new File(bajaHome.getParentFile(), ".sharedModuleCache");

            // If the shared folder is missing and cannot be created, boot returns with a message
            // but without setting loadFailed.
            if (!sharedModuleCache.exists() && !sharedModuleCache.mkdirs())
            {
                message("Boot failed: Could not make modules directory");
                return;
            }
        }
      }
      finally
      {
          if (in2 != null)
            in2.close();
      }
    }

    // Holds ext jars in hash-named subfolders and the time zone jar.
    libCache = new File(bajaHome, "lib");
    libCache.mkdirs();

    // download module list which includes any modules we need
    message("Loading module list");
    in = fetch("/modulelist");
    moduleList = new Properties();
    moduleList.load(in);
    in.close();
    log("module list loaded (" + moduleList.size() + ")");
    // Each module list entry is "version;timestamp" keyed by module name, and its count starts the
    // progress total.
    loadingTotal = moduleList.size();

    // Let's see if this envId has already been loaded, if so then use the
    // same boot environment, this optimization was made for applets loaded
    // in the same page.  We serialize this comparison between threads.
    log("Comparing module list to loaded NREs...");
    // The list is a "|"-joined set of env ids that have booted in this JVM, shared through system
    // properties.
    String envIdList = System.getProperty("envId.list");
    StringBuffer buffer = null;
    // Builds this env's module signature as "name;version" pairs joined by "|", for example
    // "baja;4.0|alarm;4.0" from entries "4.0;<timestamp>"; property enumeration order is not
    // fixed, which is why matching compares sets of pairs rather than strings.
    for(Enumeration en = moduleList.propertyNames(); en.hasMoreElements();)
    {
      String moduleName = (String)en.nextElement();
      if (moduleName == null) continue;

      String info = (String)moduleList.get(moduleName);
      String version = "null";
      if (info != null)
        version = info.substring(0, info.indexOf(';'));
      if (buffer == null)
      {
        buffer = new StringBuffer();
        buffer.append(moduleName + ";" + version);
      }
      else
        buffer.append("|" + moduleName + ";" + version);
    }
    // With an empty module list the signature is the literal "null".
    String modules = (buffer != null) ? buffer.toString() : "null";

    // The first env in the JVM just registers its signature and starts the list.
    if (envIdList == null)
    {
      System.getProperties().put(envId + ".modules", modules);
      System.getProperties().put("envId.list", envId);
    }
    else
    {
      // This env is registered and appended to the list whether or not a match is found, so later
      // envs can match against it too.
      String match = findMatchingModuleList(envIdList, modules);
      System.getProperties().put(envId + ".modules", modules);
      System.getProperties().setProperty("envId.list", envIdList + "|" + envId);
      if (match != null)
      {
        // The matched id's loader is reused and also stored under this env's id, which lets the
        // early check at the top of boot() succeed next time.
        Object bootEnv = System.getProperties().get(match);
        if (bootEnv != null)
        {
          bajaLoader = (ClassLoader)bootEnv;
          System.getProperties().put(envId, bajaLoader);
          log("    Found match.  Using previously loaded NRE for " + match + ".");
          return;
        }
      }
    }
    log("    No match found.  Continuing boot process...");

    // Create our root class loader from the ext jars and baja.jar and boot
    // niagara!  Note we use BajaClassLoader instead of URLClassLoader, which
    // grants all permissions to the loaded code.
    ArrayList<URL> runTimeJarUrlList = new ArrayList<URL>(); // Holds the ext jar and nre URL's
    // Any failure while fetching or caching ext jars is printed and boot continues with the jars
    // gathered so far.
    try {
      message("Loading ext list."); //Fetch ext list

      InputStream in2 = fetch("/extlist");
      extList = new Properties();
      extList.load(in2);
      in2.close();
      log("ext list loaded (" + extList.size() + ")");
      loadingTotal += extList.size();

      Enumeration e = extList.keys();
      for(;e.hasMoreElements();) {
        String ext = (String)e.nextElement();
        File extLocation = findExtJar(ext); //Fetch any ext jars

        // Each jar URL goes into the list ahead of the "baja" module, so the loader searches ext
        // jars first.
        URL exturl = extLocation.toURL();
        runTimeJarUrlList.add(exturl);

      }
    } catch(Exception e) { e.printStackTrace(); }

    // Looked up like any module, so "baja" must appear in the module list or findModule returns
    // null.
    File nreLocation = findModule("baja"); //Download and cache nre (baja.jar) if changed since last download
    URL url = nreLocation.toURI().toURL();
    runTimeJarUrlList.add(url);

    // The new loader is published in system properties right away, before the NRE boots, so other
    // envs can match it.
    bajaLoader = new BajaClassLoader(runTimeJarUrlList.toArray(new URL[0]));
    System.getProperties().put(envId, bajaLoader);

    // now use reflection to access the NRE from this root class loader
    message("Booting");
    // The NRE is reached only through reflection because its classes exist only in the new loader,
    // not in this class's loader.
    Class nreClass = bajaLoader.loadClass("com.tridium.sys.Nre");

    // set default locale if defined
    String locale = host.getParameter("locale");
    // The locale must be set before Nre.boot so that booting uses it.
    if (locale != null)
    {
      Method setLocale = nreClass.getMethod("setDefaultLocale", new Class[] {String.class});
      setLocale.invoke(null, new Object[] {locale});
      log("default locale = " + locale);

      // load up the lexicons for the given locale
      message("Loading lexicon list");
      in = fetch("/lexiconmodulelist?locale=" + locale);
      // Lexicon modules are resolved through findModule, which looks names up in the main module
      // list, so a lexicon name missing from that list is skipped without a download.
      Properties lexiconModuleList = new Properties();
      lexiconModuleList.load(in);
      in.close();
      log("lexicon list loaded (" + lexiconModuleList.size() + ")");
      loadingTotal += lexiconModuleList.size();
      // Each entry adds one to the progress total, and findModule adds one to progress when it
      // finds or downloads that module.
      for(Enumeration e = lexiconModuleList.keys(); e.hasMoreElements();)
      {
        String nextModuleName = e.nextElement().toString();
        findModule(nextModuleName);
      }
    }

    // Nre.boot takes a BootEnv; BajaClassLoader hands out this loader's BootEnv class so the
    // parameter type matches and this instance can be passed.
    Method method = nreClass.getMethod("boot", new Class[] { BootEnv.class });
    method.invoke(null, new Object[] { this });
    log("booted");

  }

  /**
   * Builds the HTML body of the Windows install dialog: fixed text, the cache folder path, then
   * closing text that depends on whether the host runs as an applet.
   */
  private String getPromptForJceFileInstall(String cacheDir)
  {
    String prompt = UNLIMITED_STRENGTH_MESSAGE_EXE1 + UNLIMITED_STRENGTH_MESSAGE_EXE2 + cacheDir;
    if (host.isApplet())
      prompt += UNLIMITED_STRENGTH_MESSAGE_EXE3_APPLET;
    else
      prompt += UNLIMITED_STRENGTH_MESSAGE_EXE3_WEBSTART;
    return prompt;
  }

  private String getPromptForJceFileCopy(String cacheDir, String scriptFileLocation)
  {
    String prompt = UNLIMITED_STRENGTH_MESSAGE1 + scriptFileLocation + UNLIMITED_STRENGTH_MESSAGE2 + cacheDir;
    if (host.isApplet())
      prompt += UNLIMITED_STRENGTH_MESSAGE3_APPLET;
    else
      prompt += UNLIMITED_STRENGTH_MESSAGE3_WEBSTART;
    return prompt;
  }

  /**
   * Text depends on host kind and platform: Windows users are told to click Install again, others
   * to follow the script instructions.
   */
  private String getCancelledJceFileInstallPrompt()
  {
    if(host.isApplet())
    {
      if(isWindows()) return "Unlimited strength policy files are not installed. To install, reload browser and click install.";
      return "Unlimited strength policy files are not installed. To install, refresh browser and follow instructions.";
    }
    else
    {
      if(isWindows()) return "Unlimited strength policy files are not installed. To install, restart the application and click install.";
      return "Unlimited strength policy files are not installed. To install, restart the application and follow instructions.";
    }
  }

  /**
   * Shows HTML text in an editor pane with the option pane's background color, and returns the
   * index of the chosen option, or a negative value if the dialog is closed.
   */
  private int showDialog(String title, String message, Object[] options)
  {
    JEditorPane jep = new JEditorPane();
    jep.setContentType("text/html");
    jep.setText(message);
    jep.setBackground(new JOptionPane().getBackground());

    // Add rule so the html body uses the pane's default font
    Font font = jep.getFont();

    // HTML in the pane ignores its Swing font, so this rule copies the pane's font family and size
    // into the body style, for example "body { font-family: Dialog; font-size: 12pt; }".
    String bodyRule = "body { font-family: " + font.getFamily() + "; " +"font-size: " + font.getSize() + "pt; }";
    ((HTMLDocument) jep.getDocument()).getStyleSheet().addRule(bodyRule);
    // The first option is the default button.
    return JOptionPane.showOptionDialog(host.getRootComponent(), jep, title, JOptionPane.YES_NO_OPTION,
                                        JOptionPane.ERROR_MESSAGE, null, options, options[0]);
  }

  /**
   * Assumes this class was loaded by a URLClassLoader; the cast throws otherwise.
   */
  public URL getHostJarURL()
  {
    ClassLoader cl = this.getClass().getClassLoader();
    URLClassLoader ucl = (URLClassLoader) cl;
    URL[] u = ucl.getURLs();
    URL hostJar = null;
    for(int i=0; i<u.length; i++)
    {
      // The first URL whose text contains "wbapplet" and ends in ".jar" is taken; null means no
      // such jar and the callers return empty lists.
      if(u[i].toString().contains("wbapplet") && u[i].toString().endsWith(".jar"))
      {
        hostJar = u[i];
        break;
      }
    }
    return hostJar;
  }

  /**
   * Lists the policy jars bundled in the host jar for the running Java version, reading the jar
   * over its URL as a zip stream; entries are only named here and copied later by extract from
   * class loader resources.
   */
  private ArrayList<PolicyFiles> getPolicyFiles()
  {
    String longVersion = System.getProperty("java.version");
    String[] parts = longVersion.split("\\.");
    // Takes the second dot-separated field of java.version, for example "8" from "1.8.0_202",
    // giving the prefix "jce/JCE8".
    String javaVersion = parts[1];
    ArrayList<PolicyFiles> jceFiles = new ArrayList<PolicyFiles>(3);

    // Get the appropriate jar files from the host jar
    String prefix = "jce/JCE" + javaVersion;

    // When there is no host jar URL the list comes back empty, and boot then stages no policy
    // jars.
    URL url = getHostJarURL();

    if (url == null)
      return jceFiles;

    InputStream in = null;

    try
    {
      log("read(" + url + ")");
      URLConnection conn = url.openConnection();

      String cookieString = "niagara_session=";

      String nsession = host.getParameter("niagara_session");

      // The host's session parameter is sent as a cookie in case the jar URL needs a session.
      conn.setRequestProperty("Cookie", cookieString + nsession);
      in = conn.getInputStream();
      ZipInputStream zip = new ZipInputStream(in);

      ZipEntry e;
      // Streams through every zip entry without reading its bytes; any failure returns the entries
      // collected up to that point.
      while ((e = zip.getNextEntry()) != null)
      {
        if(e.getName().startsWith(prefix))
        {
          System.out.println(e.getName());
          String[] names = e.getName().split("/");
          // The destination is the last path segment, for example "jce/JCE8/local_policy.jar"
          // becomes "local_policy.jar".
          String destination = names[names.length -1];
          PolicyFiles jceFile = new PolicyFiles();
          jceFile.source = e.getName();
          jceFile.destination = destination;
          jceFile.message = destination;
          jceFiles.add(jceFile);
        }
      }
    }
    catch (Exception e) { }
    finally {
      if (in != null)
        try {
          in.close();
        } catch (IOException e) {
        }
    }
    return jceFiles;
  }

  /**
   * Same scan as getPolicyFiles, but matches only the copier executable, so the list normally
   * holds one entry or none.
   */
  private ArrayList<PolicyFiles> getTestPolicyFiles()
  {
    ArrayList<PolicyFiles> jceFiles = new ArrayList<PolicyFiles>(3);

    // Get the file copier executable
    String prefix = "jce/jceFileCopier.exe";

    URL url = getHostJarURL();

    if (url == null)
      return jceFiles;

    InputStream in = null;

    try
    {
      log("read(" + url + ")");
      URLConnection conn = url.openConnection();

      String cookieString = "niagara_session=";

      String nsession = host.getParameter("niagara_session");

      conn.setRequestProperty("Cookie", cookieString + nsession);
      in = conn.getInputStream();
      ZipInputStream zip = new ZipInputStream(in);

      ZipEntry e;
      while ((e = zip.getNextEntry()) != null)
      {
        if(e.getName().startsWith(prefix))
        {
          System.out.println(e.getName());
          String[] names = e.getName().split("/");
          String destination = names[names.length -1];
          PolicyFiles jceFile = new PolicyFiles();
          jceFile.source = e.getName();
          jceFile.destination = destination;
          jceFile.message = destination;
          jceFiles.add(jceFile);
        }
      }
    }
    catch (Exception e) { }
    finally {
      if (in != null)
        try {
          in.close();
        } catch (IOException e) {
        }
    }
    return jceFiles;
  }

  // Checks the first envId in envIdList that has a module list: returns it if its
  // loaded modules contain every entry of requestedModules, else returns null
  private String findMatchingModuleList(String envIdList, String requestedModules)
  {
    // Example: a request of "a;1|b;2" matches a candidate signature of "b;2|a;1|c;3", since every
    // requested pair is present; order and extra pairs do not matter.
    StringTokenizer st = new StringTokenizer(requestedModules, "|");
    String[] requested = new String[st.countTokens()];
    for(int i=0; i<requested.length; i++)
      requested[i]=st.nextToken();

    // Ids without a stored signature are skipped, so the first id that does have one decides the
    // result.
    StringTokenizer envIds = new StringTokenizer(envIdList, "|");
    while(envIds.hasMoreTokens())
    {
      String candidate = envIds.nextToken();
      if(candidate == null) continue;

      String candidateModuleList = System.getProperty(candidate + ".modules");
      if(candidateModuleList == null) continue;

      StringTokenizer ct = new StringTokenizer(candidateModuleList, "|");
      String[] candidateModules = new String[ct.countTokens()];
      for(int i=0; i<candidateModules.length; i++)
        candidateModules[i]=ct.nextToken();

      for(int i=0; i<requested.length; i++)
      {
        if(requested[i] != null)
        {
          boolean moduleFound = false;
          for(int j=0; j<candidateModules.length; j++)
          {
            if(candidateModules[j] != null && requested[i].equals(candidateModules[j]))
            {
                moduleFound = true;
                break;
            }
          }
          if(moduleFound == false) //If a required module is not found
            return null;
        }
      }
      // Reached only when every requested pair was found in this candidate.
      return candidate;
    }
    return null;
  }

  // Cipher.getMaxAllowedKeyLength will return 128 or lower until the unlimited strength jar files are added
  private boolean hasUnrestrictedPolicyFiles()
  {
    // A result of 128 or less, or no AES provider, counts as restricted and leads boot into the
    // install branch.
    try
    {
      if(Cipher.getMaxAllowedKeyLength("AES") > 128) return true;
    }
    catch (NoSuchAlgorithmException e)
    {
      System.err.println("ERROR: Unable to assess unrestricted policy files");
    }
    return false;
  }

  /**
   * Matches are on the lowercased os.name, for example "windows 10" contains "win" and "mac os x"
   * contains "mac".
   */
  public static boolean isWindows()
  {
    return (OS.indexOf("win") >= 0);
  }
 
  public static boolean isMac()
  {
    return (OS.indexOf("mac") >= 0);
  }
 
  public static boolean isUnix()
  {
    return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") > 0);
  }
 
  public static boolean isSolaris()
  {
    return (OS.indexOf("sunos") >= 0);
  }

  public File getBajaHome(){
    return bajaHome;
  }

  //Fetch external library jars.
  public File findExtJar(String libName) throws Exception {
    // Ext entries are "hash;timestamp"; a name not in the list returns null.
    String value = (String)extList.get(libName);
    if (value == null) return null;

    int split = value.indexOf(';');
    String remoteHash = value.substring(0, split);
    // A missing ';' or a non-numeric timestamp throws here and aborts that jar.
    long remoteTs = Long.parseLong(value.substring(split+1));

    // Each jar lives under a folder named by its hash, so a changed jar with a new hash lands in a
    // new folder and old versions stay untouched.
    File cacheDirForThisJar = new File(libCache + "/" + remoteHash);
    File cacheFileName = new File(cacheDirForThisJar + "/" + libName);
    // Canonical paths reject names that resolve outside the cache, for example a hash or name
    // containing "../".
    if (!isInside(libCache, cacheDirForThisJar) || !isInside(cacheDirForThisJar, cacheFileName))
      throw new IOException("Invalid ext jar entry: " + libName);
    cacheDirForThisJar.mkdirs();

    // The low 16 bits are masked off, so times within the same 65,536 ms block match: remote
    // 1,000,000 and local 990,000 both become 983,040.
    if (cacheFileName.exists() && (cacheFileName.lastModified() & 0xffffffffffff0000L) == (remoteTs & 0xffffffffffff0000L))
    {
      log("cached [" + cacheFileName.getName() + "]");
      loadingProgress++;
      repaintProgressComponent();
      return cacheFileName;
    }

    log("DOWNLOAD [" + cacheFileName.getName() + "]");
    // After a successful download the file's time is set to the remote timestamp, so the next boot
    // takes the cached branch.
    download("/ext/" + libName, cacheFileName, "Downloading jar \"" + libName + "\"");
    cacheFileName.setLastModified(remoteTs);
    loadingProgress++;
    repaintProgressComponent();

    return cacheFileName;
  }

  public File findModule(String moduleName) throws Exception
  {
    // Entries are "version;timestamp", and files are named "name-version.jar", for example
    // "baja-4.0.jar".
    String value = (String)moduleList.get(moduleName);
    if (value == null) return null;

    int split = value.indexOf(';');
    String version = value.substring(0, split);
    long remoteTs = Long.parseLong(value.substring(split+1));

    // if the module was already downloaded and its version is
    // the same we can use it.  Otherwise we dowload it.  Note
    // that we download it first to a temp file in order to
    // avoid multi-threaded access conflicts.

    String cacheType = "host";
    File cacheFile;
    // With a shared cache, a matching shared file is used as is; a present but mismatched one
    // falls back to the host cache; a missing one keeps the shared path, so the download below
    // lands in the shared folder.
    if (sharedModuleCache != null)
    {
        cacheFile = new File(sharedModuleCache, moduleName + "-" + version + ".jar");

        if (cacheFile.exists() && (cacheFile.lastModified() & 0xffffffffffff0000L) == (remoteTs & 0xffffffffffff0000L))
        {
            cacheType = "user";
        }
        else if (cacheFile.exists())
        {
            log("user cache entry for [" + cacheFile.getName() + "] doesn't match. Trying host cache.");
            cacheFile = new File(moduleCache, moduleName + "-" + version + ".jar");
        }
    }
    else
    {
        cacheFile = new File(moduleCache, moduleName + "-" + version + ".jar");
    }

    // The file must resolve inside one of the two caches; a null shared cache only fails its own
    // check.
    if (!isInside(moduleCache, cacheFile) && !isInside(sharedModuleCache, cacheFile))
      throw new IOException("Invalid module entry: " + moduleName);

    // Same 65,536 ms granularity as findExtJar; this branch adds to progress without repainting.
    if (cacheFile.exists() && (cacheFile.lastModified() & 0xffffffffffff0000L) == (remoteTs & 0xffffffffffff0000L)) {
      log("cached (" + cacheType + ") [" + cacheFile.getName() + "]");
      loadingProgress++;
      return cacheFile;
    }

    log("DOWNLOAD [" + cacheFile.getName() + "]");
    // The server is asked by module name only; the version goes into the local file name.
    download("/module?name=" + moduleName, cacheFile, "Downloading module \"" + moduleName + "\"");
    cacheFile.setLastModified(remoteTs);

    if ("user".equals(cacheType))
        cacheFile.setReadOnly();

    loadingProgress++;
    repaintProgressComponent();

    return cacheFile;
  }

  /**
   * Synchronized and memoized: the first call asks the server for the database version and
   * downloads "timezones-<version>.jar" into the lib cache if absent, later calls return the same
   * file until dispose clears it.
   */
  public synchronized File findTimeZoneDatabase()
    throws Exception
  {
    if (timeZones == null)
    {
      InputStream in = fetch("/tzVersion");
      BufferedReader bin = new BufferedReader(new InputStreamReader(in));
      String version = bin.readLine();
      bin.close();
      in.close();
      // Only the first line of the version response is used.
      File cacheFile = new File(libCache, "timezones-" + version + ".jar");
      if (!isInside(libCache, cacheFile))
        throw new IOException("Invalid time zone database version: " + version);
      // Unlike modules, an existing file is reused on its name alone, with no timestamp check.
      if (cacheFile.exists())
        log("cached [" + cacheFile.getName() + "]");
      else
        download("/tz", cacheFile, "Downloading time zones database");
      timeZones = cacheFile;
    }
    return timeZones;
  }

  public boolean isRemote()
  {
    return true;
  }

  /**
   * Paths must be absolute; the server returns them gzip-compressed under "/readzip", and this
   * wraps the stream to decompress it.
   */
  public InputStream read(String path) throws Exception
  {
    if (!path.startsWith("/")) throw new IllegalArgumentException();
    return new GZIPInputStream(fetch("/readzip" + path));
  }

  ////////////////////////////////////////////////////////////////
  // Shell
  ////////////////////////////////////////////////////////////////

  private Object loadShell(String shellType, ShellPanel panel)
    throws Exception
  {
    // Resolves the shell type name through Sys.getType in the booted loader, then asks that type
    // for its Java class.
    Class sysClass = bajaLoader.loadClass("javax.baja.sys.Sys");
    Method typeGetter = sysClass.getMethod("getType", new Class[] { String.class });
    Object type = typeGetter.invoke(null, new Object[] { shellType });

    Class shellClass = (Class)invoke(type, "getTypeClass");
    Object shell =  panel.createShell(shellClass);

    // notify ShellPanel to mount its peer swing/awt component
    Component peer;

    // The shell's widgetSupport(null) supplies the Swing or AWT component that the panel mounts.
    peer = (Component)invoke(shell, "widgetSupport", new Class[] {Object.class}, new Object[] {null});
    panel.mountShellPeer(shell, peer);

    // Forces the progress bar to full even if some counted items were never found.
    loadingProgress = loadingTotal;
    repaintProgressComponent();

    loaded = true;
    log("loaded shell");
    return shell;
  }

  ////////////////////////////////////////////////////////////////
  // Utils
  ////////////////////////////////////////////////////////////////

  public void message(String msg)
  {
    this.message = msg;
    repaintProgressComponent();
  }

  /**
   * Reflective call of a public no-argument method; getMethod finds public methods only, including
   * inherited ones.
   */
  public Object invoke(Object target, String method)
    throws Exception
  {
    return invoke(target, method, new Class[0], new Object[0]);
  }

  public Object invoke(Object target, String method, Class[] paramTypes, Object[] args)
    throws Exception
  {
    return target.getClass().getMethod(method, paramTypes).invoke(target, args);
  }

  /**
   * Every server request goes through here; the path is placed under the code base's tunnel prefix
   * and "/wb", for example "/tunnel/abc/wb/modulelist".
   */
  InputStream fetch(String path)
    throws Exception
  {
    URL codeBase = host.getCodeBase();
    String tunnel = parseTunnelPath(codeBase);
    URL url = new URL(codeBase, tunnel + "/wb" + path);

    log("read(" + url + ")");
    URLConnection conn = url.openConnection();
    try
    {
        // On an HTTP error the error body is read and discarded before the original exception is
        // rethrown.
        return conn.getInputStream();
    }
    catch (IOException e)
    {
        // drain the error response before rethrowing
        readErrorStream(conn);
        throw e;
    }
  }

    /**
     * Only HTTP connections have an error stream; for others, and when there is no error body,
     * nothing is read.
     */
    private void readErrorStream(URLConnection conn)
    {
        if (conn instanceof HttpURLConnection)
        {
            try
            {
                HttpURLConnection uc = (HttpURLConnection) conn;

                InputStream err = uc.getErrorStream();
                if (err == null)
                    return;
                byte[] buf = new byte[1024];
                while (err.read(buf) > 0)
                    // noop() is introduced to fool an overzealous compiler that might optimize out a
                    // while loop to no operation.
                    noop(buf);

                err.close();
            }
            catch (IOException unused)
            {
            }
        }
    }

    private void noop(Object object)
    {
    }

  /**
   * Copies a class loader resource into a file, trying the path as given and then with a leading
   * "/"; unlike download, a copy failure is printed and not rethrown.
   */
  void extract(String path, File toFile, String label)
    throws Exception
  {
    message(label + " (opening)");
    showStatus(label + " (opening)");
    // The temp file is made in the target's own folder so the final rename stays within one
    // directory.
    File tempFile = File.createTempFile("temp", ".jar", new File(toFile.getParent()));
    InputStream in = getClass().getClassLoader().getResourceAsStream(path);
    if(in == null) {
      in = getClass().getClassLoader().getResourceAsStream("/" + path);
    }
    OutputStream out = new BufferedOutputStream( new FileOutputStream(tempFile));
    try
    {
      // Reads in 4,096-byte blocks and reports progress at most every 250 ms, for example "(10
      // kb)" after 10,240 bytes.
      int BUFSIZE = 4096;
      byte[] buf = new byte[BUFSIZE];
      int total = 0;
      long markTime = System.currentTimeMillis();
      while (true)
      {
        int n = in.read(buf, 0, BUFSIZE);
        if (n < 0) break;
        out.write(buf, 0, n);
        total += n;

        long now = System.currentTimeMillis();
        if (now-markTime > 250)
        {
          String status = label + " (" + (total/1024) + " kb)";
          message(status);
          showStatus(status);
          markTime = now;
        }
      }
      out.close();
      // The old file is deleted first so the rename can replace it; readers never see a partly
      // written file under the target name.
      if (toFile.exists()) toFile.delete();
      tempFile.renameTo(toFile);
    }
    catch(Exception e)
    {
      System.err.println("ERROR: problem downloading " + path);
      e.printStackTrace();
      if (tempFile.exists()) tempFile.delete();
    }
    finally { in.close(); }

    message(label + " (complete)");
    showStatus("");
  }

  /**
   * Same copy loop as extract, but the source is a server fetch, and a failure deletes the temp
   * file and rethrows so callers such as findModule stop.
   */
  void download(String path, File toFile, String label)
    throws Exception
  {
    message(label + " (opening)");
    showStatus(label + " (opening)");
    File tempFile = File.createTempFile("temp", ".jar", new File(toFile.getParent()));
    // The temp file is created before the fetch, so a failed fetch leaves it in the cache folder.
    InputStream in = fetch(path);
    OutputStream out = new BufferedOutputStream( new FileOutputStream(tempFile));
    try
    {
      int BUFSIZE = 4096;
      byte[] buf = new byte[BUFSIZE];
      int total = 0;
      long markTime = System.currentTimeMillis();
      while (true)
      {
        int n = in.read(buf, 0, BUFSIZE);
        if (n < 0) break;
        out.write(buf, 0, n);
        total += n;

        long now = System.currentTimeMillis();
        if (now-markTime > 250)
        {
          String status = label + " (" + (total/1024) + " kb)";
          message(status);
          showStatus(status);
          markTime = now;
        }
      }
      out.close();
      if (toFile.exists()) toFile.delete();
      tempFile.renameTo(toFile);
    }
    catch(Exception e)
    {
      System.err.println("ERROR: problem downloading " + path);
      e.printStackTrace();
      if (tempFile.exists()) tempFile.delete();
      throw e;
    }
    finally { in.close(); }

    message(label + " (complete)");
    showStatus("");
  }

  public void showStatus(String msg)
  {
    host.showStatus(msg);
  }

  /**
   * Absolute paths get the document base's tunnel prefix; relative ones resolve against the
   * document base as they are; a malformed result becomes a RuntimeException.
   */
  URL toUrl(String s)
  {
    try
    {
      URL base = host.getDocumentBase();
      String tunnelPath = s.startsWith("/") ? parseTunnelPath(base) : "";
      return new URL(base, tunnelPath + s);
    }
    catch(Exception e) { throw new RuntimeException(e.toString()); }
  }

  public void log(String msg)
  {
    host.log(msg, null);
  }

  public void log(String msg, Throwable err)
  {
    host.log(msg, err);
  }

  /**
   * Collects each leading "/tunnel/<id>" segment of the URL path, for example
   * "/tunnel/abc/tunnel/def/wb" gives "/tunnel/abc/tunnel/def"; a path not starting with
   * "/tunnel/", or a null URL, gives "".
   */
  static String parseTunnelPath(URL url)
  {
    String path = "";
    if (url == null) return path;

    String p = url.getPath();
    // When no slash follows an id, the rest of the path is the id and p becomes null, which ends
    // the loop.
    while(p != null && p.startsWith(TUNNEL_PATH))
    {
      p = p.substring(TUNNEL_PATH.length());
      String tunnelId = null;
      int slash = p.indexOf("/");
      if (slash >= 0)
      {
        tunnelId = p.substring(0, slash);
        p = p.substring(slash);
      }
      else
      {
        tunnelId = p.substring(0, p.length());
        p = null;
      }
      path += TUNNEL_PATH;
      path += tunnelId;
    }

    return path;
  }

  /**
   * Keys the cache folder by the code base's host and port, so each server has its own cache.
   */
  private String getHostNameKey() {
      return calcHostNameKey(host.getCodeBase());
  }

  /**
   * The trailing separator keeps a sibling such as "lib2" from passing as inside "lib"; a null
   * base never contains anything.
   */
  private static boolean isInside(File base, File file) throws IOException {
    if (base == null) return false;
    String basePath = base.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) basePath += File.separator;
    return file.getCanonicalPath().startsWith(basePath);
  }

  private final static String calcHostNameKey(URL url) {
    String key = url.getHost();
    if (url.getPort() != -1) key = key + "_" + url.getPort();
    // Runs of characters outside letters, digits, dot, underscore and hyphen become one "_", for
    // example "[::1]" becomes "_1_".
    return key.replaceAll("[^A-Za-z0-9._-]+", "_");
  }

  /**
   * A no-op when no splash is set, as outside createShellSync.
   */
  private void repaintProgressComponent() {
      if (splash != null) {
          splash.repaint();
      }
  }

  ////////////////////////////////////////////////////////////////
  // BajaClassLoader
  ////////////////////////////////////////////////////////////////

  class BajaClassLoader extends URLClassLoader
  {
      //Takes a list of URL so any of the ext jars can be added if they exist, otherwise just the baja.jar alone
      BajaClassLoader(URL[] urlList){ super(urlList); permissions.add(new AllPermission()); }

      /**
       * Both constructors use the default parent loader and grant AllPermission to every class
       * this loader defines.
       */
      BajaClassLoader(URL url) { super(new URL[] { url }); permissions.add(new AllPermission()); }

      /**
       * Called only after parent delegation fails; returning the host's own Class objects for
       * these two names keeps one shared type on both sides.
       */
      protected Class findClass(String name) throws ClassNotFoundException
      {
        // these classes are already loaded by this loader's parent, so to
        // avoid conflicts we hand out the already loaded ones
        if (name.equals("com.tridium.sys.BootEnv")) return BootEnv.class;
        if (name.equals("javax.baja.nre.util.Base64")) return javax.baja.nre.util.Base64.class;
        return super.findClass(name);
      }

      /**
       * The same collection is returned for every code source.
       */
      protected PermissionCollection getPermissions(CodeSource cs) { return permissions; }

      Permissions permissions = new Permissions();
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  class PolicyFiles{
    /**
     * source is a resource path inside the host jar, destination the bare file name, and message
     * the label shown while extracting.
     */
    public String source;
    public String destination;
    public String message;

    PolicyFiles()
    {
      source = "";
      destination = "";
      message = "";
    }
  }

  /**
   * Read once at class load and shared by all the platform checks.
   */
  private static String OS = System.getProperty("os.name").toLowerCase();

  // Unlimited strength file install dialog text variables
  static final String UNLIMITED_STRENGTH_TITLE = "Unlimited Strength Policy Files Required";
  static final String UNLIMITED_STRENGTH_INSTALL_OPTION = "Install";
  static final String UNLIMITED_STRENGTH_CANCEL_OPTION = "Cancel";
  static final String UNLIMITED_STRENGTH_RELOAD_OPTION = "Reload";
  final String UNLIMITED_STRENGTH_MESSAGE_EXE1 = "<html><body><font>For better security, Tridium uses higher strength encryption. It appears that you do not have the " +
                 "unlimited strength policy files installed<br>in your Java VM. <span style=\"text-decoration: underline; font-weight: bold;\">This will prevent the software from loading correctly</span>" +
                 ".<br><br>To enable this feature, click Install.";
  final String UNLIMITED_STRENGTH_MESSAGE_EXE2 = "<br><br>This will install Oracle's Java Cryptography Extension (JCE) " +
                 "Unlimited Strength Jurisdiction Policy Files in your Java Runtime Environment at:<br> \"file://";
  final String UNLIMITED_STRENGTH_MESSAGE_EXE3_APPLET = "\"<br><br>Once the file is run and policy files are installed, please <u>restart</u> the browser for the changes to take effect.<br></font></body></html>";
  final String UNLIMITED_STRENGTH_MESSAGE_EXE3_WEBSTART = "\"<br><br>Once the file is run and policy files are installed, you will be prompted to restart the application.<br></font></body></html>";
  final String UNLIMITED_STRENGTH_MESSAGE1 = "<html><body><font>For better security, Tridium uses higher strength encryption. It appears that you do not have the " +
                 "unlimited strength policy files installed<br>in your Java VM. <span style=\"text-decoration: underline; font-weight: bold;\">This will prevent the software from loading correctly</span>" +
                 ".<br><br>To enable this feature, run the file at location: \"";
  final String UNLIMITED_STRENGTH_MESSAGE2 = "\"<br><br>This will install Oracle's Java Cryptography Extension (JCE) " +
                 "Unlimited Strength Jurisdiction Policy Files in your Java Runtime Environment at:<br> \"file://";
  final String UNLIMITED_STRENGTH_MESSAGE3_APPLET = "\"<br><br>Once the file is run and policy files are installed, click Reload.<br></font></body></html>";
  final String UNLIMITED_STRENGTH_MESSAGE3_WEBSTART = "\"<br><br>Once the file is run and policy files are installed, you will be prompted to restart the application.<br></font></body></html>";

  /**
   * Static, so shell boots of all instances loaded by this class's loader run one at a time, which
   * the envId.list check and update in boot() rely on.
   */
  static final Object SYNC_OBJ = new Object(); 

  /**
   * The prefix is matched including both slashes, so "/tunnelx/..." is not a tunnel path.
   */
  final static String TUNNEL_PATH       = "/tunnel/";

  RemoteWbBootHost              host;
  Image                         logo;
  Image                         poweredBy;

  boolean                       loadFailed   = false;
  String                        message;

  /**
   * Set in the constructor and cleared by dispose; also the system property key under which the
   * booted class loader is stored.
   */
  String envId;
  File bajaHome;
  File timeZones=null;
  File moduleCache;
  File sharedModuleCache = null;
  File libCache;
  File securityCache;
  ClassLoader bajaLoader;
  Properties moduleList; //Jar files to download. Excluding external libraries.
  Properties extList; //External library jars properties.

  Component splash; // splash screen visual component
  boolean loaded;

  /**
   * Both are written by the boot thread and read by the splash during repaint.
   */
  int loadingTotal=0, loadingProgress=0;
}
