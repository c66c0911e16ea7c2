/*
 * Command-line launcher and one-time bootstrap for the runtime. `main` parses the arguments and
 * either runs a single utility option (version, module list, host id, key material, licenses,
 * properties, heap test, registry rebuild) or calls `boot` and then runs the `main` method of the
 * named class, loaded from a module when given as `module:class`. `boot` fills the shared static
 * fields in a fixed order: home directories, system properties, locale and time zone, the system
 * managers, spy pages, and then security providers and key rings. Most later calls read those
 * static manager fields, so they need `boot` (or the partial setup in `licenses`) to have run
 * first.
 */
package com.tridium.sys;

import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.KeyRing;
import com.tridium.nre.security.KeyRingFactory;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.nre.security.fips.EntrustProviderManager;
import com.tridium.nre.security.fips.FipsProviderManager;
import com.tridium.sys.engine.EngineManager;
import com.tridium.sys.engine.LeaseManager;
import com.tridium.sys.license.NLicenseManager;
import com.tridium.sys.metrics.Metrics;
import com.tridium.sys.module.ModuleClassLoader;
import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.module.NModule;
import com.tridium.sys.registry.NRegistry;
import com.tridium.sys.resource.ResourceManager;
import com.tridium.sys.schema.SchemaManager;
import com.tridium.sys.service.ServiceManager;
import com.tridium.sys.session.NSessionManager;
import com.tridium.sys.session.SessionManager;
import com.tridium.sys.spy.LogSetupSpy;
import com.tridium.sys.spy.SysInfoSpy;
import com.tridium.sys.spy.SystemPropertiesSpy;
import com.tridium.sys.spy.UtilSpy;
import com.tridium.sys.station.StationManager;
import com.tridium.sys.stdout.StdoutManager;
import com.tridium.util.CommandLineArguments;
import com.tridium.util.ThrowableUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.baja.file.BFileSystem;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.log.Log;
import javax.baja.nav.BNavRoot;
import javax.baja.nre.util.Array;
import javax.baja.util.ByteArrayUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.security.Auditor;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.spy.BSpySpace;
import javax.baja.spy.ObjectSpy;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.sys.BModuleSpace;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;
import javax.baja.util.PatternFilter;

/**
 * The main bootstrap class for the Nre.
 *
 */
public class Nre
{

  /**
   * Entry point. The first option found in the fixed check order runs alone and returns, so
   * `-version -props` only prints the version. Otherwise a class argument is required.
   * `FatalException` is caught silently because `fatal` has already printed its message.
   */
  public static void main(String[] params)
  {
    try
    {
      // Rebuilds the raw command line with an "nre" prefix, kept in `commandLine` for later
      // display.
      StringBuffer sb = new StringBuffer("nre");
      for (int i=0; i<params.length; i++)
        sb.append(' ').append(params[i]);
      commandLine = sb.toString();

      args = new CommandLineArguments(params);

      // check for usage methods
      if (args.hasOption("version"))
      {
        version();
        return;
      }

      if (args.hasOption("modules"))
      {
        modules(args.getOption("modules"));
        return;
      }

      if (args.hasOption("hostid"))
      {
        hostId();
        return;
      }

      if (args.hasOption("km"))
      {
        initKm();
        return;
      }

      if (args.hasOption("licenses"))
      {
        licenses();
        return;
      }

      if (args.hasOption("props"))
      {
        dumpProps();
        return;
      }
      
      if (args.hasOption("testheap"))
      {
        testheap();
        return;
      }
      
      if (args.hasOption("buildreg"))
      {
        buildreg();
        return;
      }

      // we must launch something - print usage and exit
      if (args.parameters.length < 1)
      {
        usage();
        return;
      }

      // we have something to run - boot the Nre system
      boot();

      // log message saying we're booted
      Log.getLog("sys").message("Baja runtime booted (\"" + bajaHome + "\") on " + getHostId());

      // set language and/or locale settings
      String locale = args.getOption("locale");
      if (locale != null)
      {
        setDefaultLocale(locale);
      }
      else
      {
        setDefaultLocale(Locale.getDefault());
      }

      // check if we need to mount a module first
      NModule module = null;
      // A colon after position 0 splits "module:class". For example, "mymod:com.x.Main" loads
      // module "mymod" and runs "com.x.Main". A leading colon (index 0) is not split.
      String cls = args.parameters[0];
      int colon = cls.indexOf(':');
      if (colon > 0)
      {
        String moduleName = cls.substring(0, colon);
        cls = cls.substring(colon+1);
        try
        {
          module = moduleManager.loadModule(moduleName);
        }
        catch(ModuleNotFoundException e)
        {
          // `fatal` throws, so on a missing module control jumps straight to the `FatalException`
          // catch in `main`.
          fatal("FATAL: Module not found: " + moduleName);
        }
      }

      // launch the main class
      int first = java.util.Arrays.asList(params).indexOf(args.parameters[0]) + 1;
      // `first` is one past the class argument's position in the raw array, so only what follows
      // it is passed on. For example, `["-locale:de","m:C","a","b"]` gives first = 2 and newParams
      // = `["a","b"]`.
      String[] newParams = new String[params.length-first];
      System.arraycopy(params, first, newParams, 0, newParams.length);
      runClass(module, cls, newParams);
    }
    catch(FatalException e)
    {
    }
    catch(Throwable e)
    {
      Log.getLog("sys").error("Cannot boot", e);
    }
  }

  /**
   * Checks the license, resolves the class and validates and invokes its `main`. Each failure
   * before the invoke goes through `fatal`, which throws, so `m` is never used while still null.
   */
  static void runClass(NModule module, String className, String[] newParams)
  {
    // only the workbench shell starts without the nre feature check
    if (module == null ||
        !module.getModuleName().equals("workbench") ||
        !className.equals("com.tridium.workbench.shell.WbMain"))
    {
      // The feature check runs unless the module and class both exactly match the pair named in
      // the condition; a plain class with no module is always checked.
      licenseManager.checkFeature("Tridium", "nre");
    }

    // lookup class (choose platform or module classloader)
    Class cls = null;
    try
    {
      // A module class is loaded through the module's own loader; otherwise `Class.forName` uses
      // this class's loader.
      if (module != null)
        cls = module.loadClass(className);
      else
      {
        cls = Class.forName(className);
      }
    }
    catch(ClassNotFoundException e)
    {
      fatal("FATAL: Cannot find class: " + className);
    }
    
    launchedClass = cls;

    // lookup main method
    Method m = null;
    try
    {
      // The `String[]` class is looked up once through `class_` with justArray = true and cached
      // in `stringArrayClass` for later calls.
      m = cls.getMethod("main", new Class[] { (stringArrayClass != null) ? stringArrayClass : (stringArrayClass = class_("[Ljava.lang.String;", true)) });
      if (!m.getReturnType().equals(void.class)) fatal("FATAL: Main must return void: " + className);
      if (!Modifier.isPublic(m.getModifiers())) fatal("FATAL: Main must be public: " + className);
      if (!Modifier.isStatic(m.getModifiers())) fatal("FATAL: Main must be static: " + className);
    }
    catch(Exception e)
    {
      // This catch also receives the `FatalException` thrown by the three checks above, so a
      // `main` with the wrong return type or modifiers is reported as "No main" before the
      // exception propagates.
      fatal("FATAL: No main: " + className);
    }

    // invoke the main method
    try
    {
      // A static method is invoked with a null target; the array is wrapped in an `Object[]` so it
      // is passed as the single argument rather than spread as varargs.
      m.invoke(null, new Object[] { newParams });
    }
    catch(InvocationTargetException e)
    {
      // The exception thrown inside the launched `main` is unwrapped so the log shows the real
      // cause rather than the reflection wrapper.
      Log.getLog("sys").error("Cannot boot", e.getTargetException());
    }
    catch(Throwable e)
    {
      Log.getLog("sys").error("Cannot boot", e);
    }
  }

  /**
   * Parses "lang[_country[_variant]]" into a `Locale`; a parse failure only prints a stack trace
   * and leaves the default locale unchanged.
   */
  public static void setDefaultLocale(String code)
  {
    try
    {
      String language;
      String country = "";
      String variant = "";

      StringTokenizer st = new StringTokenizer(code, "_");
      language = st.nextToken();
      if (st.hasMoreTokens()) country = st.nextToken();
      // Switching delimiters to whitespace returns the rest of the string, underscores included,
      // and `substring(1)` drops the leading underscore. So "en_US_POSIX" yields language "en",
      // country "US", variant "POSIX", and a variant may itself contain underscores.
      if (st.hasMoreTokens()) variant = st.nextToken(" \t\n\r\f").substring(1);

      setDefaultLocale(new Locale(language, country, variant));
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Sets the JVM default locale and caches its language in `language`; the language is read back
   * from `Locale.getDefault()` after the set.
   */
  public static void setDefaultLocale(java.util.Locale locale)
  {
    Locale.setDefault(locale);
    language = Locale.getDefault().getLanguage();
  }

  public static void setDefaultTimeZone(String defaultTimeZone)
  {
    try
    {
      TimeZone tz = TimeZone.getTimeZone(defaultTimeZone);
      // `TimeZone.getTimeZone` returns GMT for an unknown ID, so comparing IDs rejects bad names.
      // "Foo/Bar" yields ID "GMT", which does not match, and the default is left unchanged.
      if ((tz != null) && (tz.getID().equalsIgnoreCase(defaultTimeZone)))
      {
        TimeZone.setDefault(tz);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  ////////////////////////////////////////////////////////////////
  // CommandLine
  ////////////////////////////////////////////////////////////////

  static void usage()
  {
    // Prints the help text shown when neither a utility option nor a class argument is given.
    println("");
    println("usage:");
    println("  nre [options] <class> [args]*");
    println("parameters:");
    println("  class        classname or module:classname to execute");
    println("  args         arguments to pass through to main");
    println("options:");
    println("  -version     print nre version");
    println("  -modules:<x> print modules which match specified pattern");
    println("  -hostid      print system host id");
    println("  -licenses    print licensing summary");
    println("  -props       dump system properties");
    println("  -locale:<x>  set the default locale (en_US)");
    println("  -@<option>   pass option to Java VM");
    println("  -testheap    test max heap size");
    println("  -buildreg    force rebuild of the registry");
    println("");
  }

  /**
   * Boots first so that `system.properties` from the home lib directory has been merged, then
   * prints every system property as sorted "name = value" lines.
   */
  static void dumpProps()
  {
    boot();

    // Calling `class_` with justArray = false returns the component type of `String[]`, which is
    // `String` itself, so the Array holds strings.
    Array nres = new Array((stringClass != null) ? stringClass : (stringClass = class_("[Ljava.lang.String;", false)));
    Enumeration enu = System.getProperties().keys();
    while(enu.hasMoreElements())
    {
      String name = enu.nextElement().toString();
      String val = System.getProperty(name);
      nres.add(name + " = " + val);
    }
    nres = nres.sort();

    for(int i=0; i<nres.size(); ++i)
      System.out.println(nres.get(i));
  }

  ////////////////////////////////////////////////////////////////
  // Boot
  ////////////////////////////////////////////////////////////////

  public static boolean boot()
  {
    // Boots with the default environment; returns false when the system was already booted.
    return boot(null);
  }
  
  /**
   * Runs at most once per VM: `isBooted` is set before any work, so a second or concurrent call
   * returns false, even if the first call failed part way.
   */
  public static synchronized boolean boot(BootEnv boot)
  {
    if (isBooted) return false;
    isBooted = true;

    // Init BootEnv
    if (boot == null) boot = new DefaultBootEnv();
    bootEnv = boot;
    isRemote = bootEnv.isRemote();

    // get bajaHome from boot
    bajaHome = bootEnv.getBajaHome();

    // a station uses its station directory as user home
    String params[] = (args != null) ? args.parameters : new String[0];
    // For "com.tridium.sys.station.Station demo", both user and station home become
    // bajaHome/stations/demo. No credentials home is built for a station.
    if (params.length >= 2 && params[0].equals("com.tridium.sys.station.Station"))
    {
      String stationName = params[1];
      stationHome = userHome = new File(bajaHome, "stations" + File.separator + stationName);
      isStation = true;
      hasBootClass = true;
    }

    // else this jvm instance runs some other main class (example Workbench),
    // so the user's home and credentials are used
    else if (params.length >= 1)
    {
      // The only difference from the branch below is `hasBootClass`, which later enables loading
      // of security providers and key rings.
      hasBootClass = true;
      String userName = System.getProperty("user.name");
      if (userName == null) userName = "user";
      userHome = new File(bajaHome, "users" + File.separator + userName);
      if (!userHome.exists()) userHome.mkdirs();
      buildCredentialsHome();
    }
    else  // no boot class
    {
      String userName = System.getProperty("user.name");
      if (userName == null) userName = "user";
      userHome = new File(bajaHome, "users" + File.separator + userName);
      if (!userHome.exists()) userHome.mkdirs();
      buildCredentialsHome();
    }

    // init system properties
    loadSystemProperties();

    // workaround for broken system time resolution
    checkSystemTimeWorkaround();

    // check for language override
    String lang = System.getProperty("niagara.lang", null);
    if (lang != null) setDefaultLocale(lang);

     // check for time zone override
    String timeZone = System.getProperty("niagara.timezone", null);
    if (timeZone != null) setDefaultTimeZone(timeZone);
    
    mainThreadGroup = findMainThreadGroup( Thread.currentThread().getThreadGroup() );

    // system initialization
    stdoutManager = new StdoutManager();
    // Every manager is constructed before any `postInit` runs, so `postInit` code can reach the
    // other managers through these static fields.
    registryManager = new NRegistry();
    schemaManager = new SchemaManager();
    moduleManager = new ModuleManager();
    engineManager = new EngineManager();
    leaseManager = new LeaseManager();
    serviceManager = new ServiceManager();
    licenseManager = NLicenseManager.make();
    stationManager = new StationManager();
    resourceManager = new ResourceManager();
    sessionManager = new NSessionManager();
    // `spySysManagers` is created here as an empty directory that other code can add manager spy
    // pages to.
    metricsRecount = new Metrics.Recount();

    Spy.ROOT.add("sysInfo", new SysInfoSpy());
    Spy.ROOT.add("stdout", stdoutManager.new SpyPage());
    Spy.ROOT.add("systemProperties", new SystemPropertiesSpy());
    Spy.ROOT.add("logSetup", new LogSetupSpy());
    Spy.ROOT.add("sysManagers", spySysManagers = new SpyDir());
    Spy.ROOT.add("util", new UtilSpy());
    Spy.ROOT.add("classLoaders", new ModuleClassLoader.LoaderSpy());
    Spy.ROOT.add("metrics", new Metrics.MetricSpy());

    // now that everything has been created, do any final initialization steps
    // needed for the various managers
    stdoutManager.postInit();
    registryManager.postInit();
    schemaManager.postInit();
    moduleManager.postInit();
    engineManager.postInit();
    leaseManager.postInit();
    serviceManager.postInit();
    licenseManager.postInit();
    stationManager.postInit();
    resourceManager.postInit();
    sessionManager.postInit();

    // force a load of some system objects into the nav root
    Spy.ROOT.add("nav", new ObjectSpy( BNavRoot.INSTANCE ));
    // Reading each nav name touches the singleton and forces its class to initialize during boot.
    BModuleSpace.INSTANCE.getNavName();
    BFileSystem.INSTANCE.getNavName();
    BSpySpace.INSTANCE.getNavName();

    // Init config
    vmUuid = BUuid.make().toString();

    // Security setup runs only when there is a boot class or a remote environment; a bare boot, as
    // used by `-props` or `-buildreg`, skips it.
    if (hasBootClass || isRemote)
    {
      // Init security providers and keystores
      loadSecurityProviders();

      // Load keystores and providers
      String securityPath;
      String keyMaterialName = null;
      String standardKeystorePath = null;

      // if we are in a station then we should load the jvm instance keystore and cert
      
      if (isStation)
      {
        // A station keeps its key material under baja.home/security as ".km". A client uses a
        // subdirectory of baja.home, or of the boot environment's home when remote, with ".wbkm".
        securityPath = System.getProperty("baja.home");
        keyMaterialName = ".km";
      }
      else // we are in the context of a client (example Workbench) so load the user kr and cert
      {
        if (isRemote) standardKeystorePath = bootEnv.getBajaHome().getPath();
        else standardKeystorePath = System.getProperty("baja.home");
        securityPath = standardKeystorePath + "/workbench";
        keyMaterialName = ".wbkm";
      }
      loadKeyRings( securityPath + "/security", keyMaterialName, false );

      // Everything in this block is optional: a missing crypto module, a constructor failure or a
      // cert manager error is ignored and boot still returns true.
      try
      {
        // check for sys home info spy page entry
        Class bCryptoPlatformPage = Sys.loadClass( "platCrypto", "com.tridium.platcrypto.spy.CryptoPlatformPage" );
        if( bCryptoPlatformPage != null )
        {
          Spy.ROOT.add("cryptography info", (Spy)bCryptoPlatformPage.getConstructor().newInstance() );
        }

        // outside a station, create the cert managers up front
        if (stationHome == null)
          CertManagerFactory.getInstanceEx();
      }
      catch( Exception e )
      {
        // ignore
      }

    }

    return true;
  }

  // method finds main thread group but finds the base thread group if main thread group is not available.
  public static ThreadGroup findMainThreadGroup( ThreadGroup tg )
  {
    // look for a thread group called "main"
    ThreadGroup mtg = null;
    // The first loop climbs from `tg` looking for a group named "main". It stops at the root
    // without testing the root's own name.
    ThreadGroup ctg = tg;

    while ( ctg.getParent() != null )
    {
      if ( ctg.getName().equals("main") )
      {
        mtg = ctg;

        break;
      }

      ctg = ctg.getParent();
    }

    // if we didn't find the main thread group then use the base thread group
    if ( mtg == null )
    {
      // With no "main" group, returns the ancestor directly below the root. For the chain A → B →
      // root, that is B; if `tg` is itself the root, it is returned.
      mtg = tg;

      ctg = tg;

      while ( ctg.getParent() != null )
      {
        mtg = ctg;

        ctg = ctg.getParent();
      }
    }

    return mtg;
  }
  
  /**
   * Builds the per-user credentials directory once, under user.home/niagara/credentials/<SHA-1 hex
   * of bajaHome's canonical path>. Each installation therefore gets its own folder.
   */
  static void buildCredentialsHome()
  {
    if (credentialsHome == null)
    {
      // The fallback name is used only when hashing or path resolution throws.
      String bajaHomeHash = "tridium";
      try
      {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        bajaHomeHash = ByteArrayUtil.toHexString(sha.digest(bajaHome.getCanonicalPath().getBytes())); 
      } catch (Exception e)
      {
        e.printStackTrace();
      }
      
      credentialsHome = new File(System.getProperty("user.home"), "niagara" + File.separator + "credentials" + File.separator + bajaHomeHash);
      
      // Only when the directory is first created is the per-user credentials.xml under
      // bajaHome/users deleted; later boots leave that path alone.
      if(!credentialsHome.exists())
      {
        Log.getLog("sys").trace("creating user credentials directory");
        credentialsHome.mkdirs();
        
        // delete the old credentials file in the user home
        String userName = System.getProperty("user.name");
        if (userName == null)
          userName = "user";
        File userCredsFile = new File(bajaHome, "users" + File.separator + userName + File.separator + "credentials.xml");
        if (userCredsFile.exists())
          userCredsFile.delete();
      }
      
        
    }
  }
  
  /**
   * Copies each entry of bajaHome/lib/system.properties into the system properties with its value
   * trimmed. A missing file only prints a warning.
   */
  static void loadSystemProperties()
  {
    File file = new File(bajaHome, "lib" + File.separator + "system.properties");
    try
    {
      FileInputStream in = new FileInputStream(file);
      Properties p = new Properties();
      p.load(in);
      in.close();
      for(Iterator it = p.keySet().iterator(); it.hasNext();)
      {
        String name = (String)it.next();
        if (System.getProperty(name) != null)
        {
          // A file value is skipped only when the property already exists and a "cmdline::" + name
          // marker is also set. So -Dfoo=1 alone is still overwritten by the file's foo.
          if (System.getProperty(NRE_PROP+name) != null)
          {
            // user provided, don't override from system.properties
            continue;
          }
          else
          {
            // overriding another property from system.properties
          }
        }
        System.getProperties().setProperty(name, p.getProperty(name).trim());
      }
    }
    catch(FileNotFoundException e)
    {
      System.out.println("WARNING: Cannot load " + file + ": File not found");
    }
    catch(Throwable e)
    {
      System.out.println("ERROR: Cannot load " + file + ": " + e);
    }
  }

  final static private String J9_PROVIDER = "com.tridium.j9.provider.J9BasicProvider";
  final static private String NIAGARA_PROVIDER = "com.tridium.niagara.provider.NiagaraBasicProvider";

  /**
   * Chooses the security providers to install. `useFips` becomes true only when the feature check
   * passes and the providers verify. Failure to verify is raised as a plain Exception so the
   * second catch logs it. In every case boot continues with standard providers.
   */
  static void loadSecurityProviders()
  {
    FipsProviderManager fips = new EntrustProviderManager();
    boolean useFips = false;

    try
    {
      Sys.getLicenseManager().checkFeature("tridium", "fips140-2");
      if (fips.verifyProviders())
      {
        useFips = true;
      }
      else
      {
        // fail after correctly determining that FIPS is licensed but module is not found
        throw new Exception();
      }
    }
    catch (FeatureNotLicensedException e)
    {
      if (fips.verifyProviders())
        Log.getLog("sys").warning("FIPS module is present but FIPS is not licensed.");
    }
    catch (Exception e)
    {
      Log.getLog("sys").warning("FIPS is licensed but FIPS module is not present.");
    }

    try
    {
      // The VM-name test takes priority over FIPS, so on that VM the FIPS choice is ignored. A
      // null java.vm.name throws here and becomes the SecurityException below.
      if (System.getProperty("java.vm.name").equalsIgnoreCase("J9"))
      {
        SecurityInitializer.initialize(
          new Provider[] { (Provider)Class.forName(J9_PROVIDER, false, 
                                                   (nreClass != null ?nreClass : (nreClass = class_("[Lcom.tridium.sys.Nre;",false))).getClassLoader()).newInstance() },
                                         false);
      }
      else if (useFips)
      {
        try
        {
          SecurityInitializer.initialize(fips.getProcessedProviders(), true);
          Log.getLog("sys").message("FIPS providers successfully loaded.");
        }
        catch (Exception e)
        {
          Log.getLog("sys").error("Error loading FIPS modules. Falling back to standard. Cause is:");
          e.printStackTrace();
          // If FIPS initialization fails, standard providers are installed with the same non-FIPS
          // flag as the plain path.
          SecurityInitializer.initialize(getStandardProviders(), false);
        }
      }
      else
      {
        try
        {
          SecurityInitializer.initialize(getStandardProviders(), false);
        }
        catch (ClassNotFoundException e)
        {
          // A missing provider class is tolerated only in a remote environment; locally it is
          // rethrown and wrapped below.
          if (!bootEnv.isRemote())
            throw e;
        }
      }
    }
    catch (Exception e)
    {
      // Every failure in provider selection is rethrown as an unchecked `SecurityException`, which
      // aborts `boot`.
      throw new SecurityException("Could not load security providers: " + e);
    }
  }

  /**
   * Returns an array of the security providers based on what's present on the
   * system
   * @return Array of Provider objects
   */
  private static final Provider[] getStandardProviders() throws Exception
  {
    // Collects whatever standard providers can be instantiated. If the only one fails to load, a
    // warning is logged and an empty array is returned rather than an exception.
    ArrayList provs = new ArrayList();

    try
    {
      provs.add(
        (Provider)Class.forName(NIAGARA_PROVIDER, false, 
                                (nreClass != null ? nreClass : (nreClass = class_("[Lcom.tridium.sys.Nre;",false))).getClassLoader()).newInstance()
                                );
    }
    catch (Exception e)
    {
      Log.getLog("sys").warning("Could not load NiagaraBasicProvider. Cause is: " + e);
    }

    return (Provider[])provs.toArray(new Provider[provs.size()]);
  }
  
  /**
   * When niagara.forceTimeHighResolution is "true", starts a thread that sleeps for
   * `Integer.MAX_VALUE` ms in an endless loop, so it stays asleep for the life of the VM.
   */
  public static void checkSystemTimeWorkaround()
  {
    String value = System.getProperty("niagara.forceTimeHighResolution", "false");
    if ("true".equals(value))
    {
      Log.getLog("sys").message("Forcing time to use 1ms resolution");
      Thread th = new Thread()
      {
        {
          // Setting daemon status in the instance initializer, before `start`, lets the VM exit
          // even though this thread never finishes.
          initDaemon();
        }
        
        public final void run()
        {
          while (true)
          {
            try
            {
              Thread.sleep(Integer.MAX_VALUE);
            }
            catch (InterruptedException e)
            {
            }
          }
        }
        
        private final void initDaemon()
        {
          setDaemon(true);
        }
      };
      th.start();
    }
  }
  
  /**
   * Creates the key ring and the shared security info provider at most once: when `secInfProvider`
   * is already set the call does nothing, even with other arguments.
   */
  static void loadKeyRings(String securityPath, String keyMaterialName, boolean recreate)
  {
    try
    {
      if (secInfProvider == null)
      {
        final File securityBasePath = new File(securityPath);
        final String keyMaterialFileName = keyMaterialName;
        final String keyRingName = ".kr";
        // Re-creation deletes the directory's direct children before the factory builds fresh key
        // material; subdirectories that are not empty are not removed by `delete`.
        if( recreate )
        {
          // wipe the security directory when forcing re-creation of the key material
          File[] children = new File( securityPath ).listFiles();
          for (int i=0; i<children.length; i++)
            children[i].delete();
        }
        final KeyRing kr = KeyRingFactory.getInstance( securityBasePath, keyRingName, keyMaterialName ).getKeyRing();
        // `secInfProvider` is assigned only after `getKeyRing` succeeds, so a failed attempt
        // leaves it null and a retry can run again.
        secInfProvider = new ISecurityInfoProvider(){
            public final KeyRing getKeyRing() { return kr; }
            public final File getSecurityDir() { return securityBasePath; }
            public final String getKeyMaterialName() { return keyMaterialFileName; }
            public final String getKeyRingName() { return keyRingName; }
        };
      }
    }
    catch( Exception e )
    {
      throw new RuntimeException( "Unable to initialize key ring", e);
    }
  }

  /**
   * @return the secInfProvider
   */
  public static ISecurityInfoProvider getSecurityInfoProvider()
  {
    // Null until `loadKeyRings` has succeeded once.
    return secInfProvider;
  }

  ////////////////////////////////////////////////////////////////
  // Platform
  ////////////////////////////////////////////////////////////////

  public static BIPlatform getPlatform()
  {
    // Lazily falls back to `BNullPlatform` so callers never receive null, even before
    // `loadPlatform`.
    if (platform == null)
      platform = new BNullPlatform();
    return platform;
  }

  public static void loadPlatform()
  {
    // Only a real platform is kept; a null or `BNullPlatform` value is replaced by a fresh lookup.
    if (platform != null && !(platform instanceof BNullPlatform)) return;
    try
    {
      TypeInfo[] platforms = registryManager.getConcreteTypes(BIPlatform.TYPE.getTypeInfo());
      // Takes the first concrete type unless it is `BNullPlatform` with others present. `[X]`,
      // `[X, BNull]` and `[BNull]` give the first entry; `[BNull, X]` gives X.
      if (platforms.length == 1 || (platforms.length > 1 && !platforms[0].equals(BNullPlatform.TYPE.getTypeInfo())))
      {
        platform = (BIPlatform)platforms[0].getInstance();
      }
      else if (platforms.length > 1 && platforms[0].equals(BNullPlatform.TYPE.getTypeInfo()))
      {
        // if installed platforms include non-standard platform
        // and the BNullPlatform, select the non-standard platform
        platform = (BIPlatform)platforms[1].getInstance();
      }
      // With no concrete types, the current value is initialized; if it is null the resulting
      // exception is caught and `BNullPlatform` is installed.
      platform.initPlatform();
    }
    catch (Throwable e)
    {
      Log.getLog("sys").error("Cannot load platform", e);
      platform = new BNullPlatform();
    }
  }

  public static void clearPlatform()
  {
    // Resets the platform so the next `getPlatform` or `loadPlatform` rebuilds it.
    platform=null;
  }

  public static SessionManager getSessionManager() {
    return sessionManager;
  }
  
  ////////////////////////////////////////////////////////////////
  // Version
  ////////////////////////////////////////////////////////////////

  public static void version()
  {
    // Prints the JVM details before booting, then boots in order to load the "baja" module and
    // read its version fields.
    println("");
    println("Niagara Runtime Environment");
    println("  java.version:      " + System.getProperty("java.version"));
    println("  java.vendor:       " + System.getProperty("java.vendor"));
    println("  java.vm.name:      " + System.getProperty("java.vm.name"));
    println("  java.vm.version:   " + System.getProperty("java.vm.version"));
    println("  java.home:         " + System.getProperty("java.home"));
    println("  baja.home:         " + System.getProperty("baja.home"));
    println("  nre.hostId:        " + getHostId());
    println("  nre.hostModel:     " + getHostModel());
    // The registry log severity is changed before `boot`, so it already applies while boot builds
    // the registry.
    Log.getLog("sys.registry").setSeverity(3);
    boot();
    NModule baja = moduleManager.loadModule("baja");
    println("  nre.bajaVersion:   " + baja.getBajaVersion());
    println("  nre.vendor:        " + baja.getVendor());
    println("  nre.vendorVersion: " + baja.getVendorVersion());
  }

  ////////////////////////////////////////////////////////////////
  // Modules
  ////////////////////////////////////////////////////////////////

  public static void modules(String filter)
  {
    // Lists the modules whose lowercased name matches a glob-style filter, with the name and
    // vendor columns padded to their widest entry.
    boot();

    if ((filter == null) || (filter.length() == 0))
    {
      // An empty or missing filter becomes "*". Both the filter and each name are lowercased, so
      // matching ignores case.
      filter = "*";
    }

    filter = filter.toLowerCase();
    PatternFilter pf = new PatternFilter(filter);

    ModuleInfo[] mods = Sys.getRegistry().getModules();
    Array nres = new Array((moduleInfoClass != null) ? moduleInfoClass : (moduleInfoClass = class_("[Ljavax.baja.registry.ModuleInfo;", false)));
    for(int i=0; i<mods.length; ++i)
    {
      if (pf.accept(mods[i].getModuleName().toLowerCase()))
      {
        nres.add(mods[i]);
      }
    }
    mods = (ModuleInfo[])nres.trim();

    // For example, names "baja" and "alarm" give nameMax 5, so "baja" is padded to five
    // characters.
    int nameMax = 0;
    int vendorMax = 0;
    for(int i=0; i<mods.length; ++i)
    {
      ModuleInfo mod = mods[i];
      nameMax = Math.max(mod.getModuleName().length(), nameMax);
      vendorMax = Math.max(mod.getVendor().length(), vendorMax);
    }

    for(int i=0; i<mods.length; ++i)
    {
      ModuleInfo mod = mods[i];
      println(TextUtil.pad(mod.getModuleName(), nameMax) + "  " +
              TextUtil.pad(mod.getVendor(), vendorMax) + "  " +
              mod.getVendorVersion());
    }
  }

  ////////////////////////////////////////////////////////////////
  // HostId
  ////////////////////////////////////////////////////////////////

  public static void hostId()
  {
    println("HostId: " + getHostId());
  }

  ////////////////////////////////////////////////////////////////
  // Licenses
  ////////////////////////////////////////////////////////////////

  public static void licenses()
  {
    // minimal boot - just enough to load the licenses
    String bajaHome = System.getProperty("baja.home");
    // The local `bajaHome` shadows the static field, hence the explicit `Nre.bajaHome` on the next
    // line.
    if (bajaHome == null) { System.out.println("ERROR:  baja.home not defined"); return; }
    Nre.bajaHome = new File(bajaHome);
    // Sets up only the managers the license manager needs, without `boot`, so `isBooted` stays
    // false and later `boot` calls still run in full.
    bootEnv = new DefaultBootEnv();
    registryManager = new NRegistry();
    schemaManager = new SchemaManager();
    moduleManager = new ModuleManager();
    licenseManager = NLicenseManager.make();
    licenseManager.reload();

    licenseManager.dump();
  }

  /**
   * Replaces the license manager after boot and runs its `postInit`; before boot it does nothing.
   */
  public static void rebootLicenseManager()
  {
    if (!isBooted)
      return;

    licenseManager = NLicenseManager.make();
    licenseManager.postInit();
  }

  public static void buildreg()
  {
    // The flag is set before `boot` so the registry created there sees it; if the system is
    // already booted, `boot` returns false and nothing is rebuilt.
    NRegistry.forceRebuild = true;
    Nre.boot();
  }

  /**
   * The first two parameters give the security directory and the key material name.
   */
  public static void initKm() throws Exception
  {
    if (args.parameters.length < 2)
    {
      throw new Exception("invalid parameters for km");
    }

    // Providers are installed before the key ring is created.
    loadSecurityProviders();
    try
    {
      loadKeyRings(args.parameters[0], args.parameters[1], false);
    }
    catch(RuntimeException e)
    {
      // `loadKeyRings` wraps each failure in a RuntimeException, so the cause is tested too. Only
      // a security failure leads to a retry with re-creation; anything else is rethrown.
      if (!(e instanceof SecurityException) && !(e.getCause() instanceof SecurityException))
        throw e;
      // The retry can proceed because the failed first attempt left `secInfProvider` null.
      loadKeyRings(args.parameters[0], args.parameters[1], true);
    }
  }
  
  /**
   * Allocates up to 1000 one-megabyte blocks, keeps every reference so none can be collected, and
   * prints heap usage after each block. An OutOfMemoryError reaching `main` is logged by its
   * Throwable catch.
   */
  public static void testheap()
  {
    println("Test Heap");
    dumpheap("Start");
    byte[][] mem = new byte[1000][];
    for (int i=0; i<mem.length; ++i)
    {
      mem[i] = new byte[1024*1024];
      dumpheap("Alloc " + i + "MB");
    }
  }
  
  public static void dumpheap(String msg)
  {
    // Used memory is the allocated heap minus its free part; `maxMemory` is not consulted.
    long total = Runtime.getRuntime().totalMemory();
    long free = Runtime.getRuntime().freeMemory();
    long used = total-free;
    System.out.println(msg + " [Total=" + mem(total) + " Used=" + mem(used) + ']');
  }
  
  public static String mem(long v)
  { 
    // Integer division truncates. 1,572,864 bytes prints "1MB" and 524,288 prints "512KB".
    if (v < 1024*1024)
    return ((v / (1024)) + "KB"); 
    else
    return ((v / (1024 * 1024)) + "MB"); 
  }

  ////////////////////////////////////////////////////////////////
  // Print
  ////////////////////////////////////////////////////////////////

  static void println(String s)
  {
    System.out.println(s);
  }

  static void print(Throwable e)
  {
    println("  " + e);
  }

  /**
   * Prints the message, then throws `FatalException`, which `main` swallows, so the launch stops
   * without a second report.
   */
  static void fatal(String msg)
  {
    System.out.println(msg);
    throw new FatalException();
  }

  /**
   * Like `fatal(String)`, but also dumps the throwable to stdout when it is not null.
   */
  static void fatal(String msg, Throwable e)
  {
    println(msg);
    if (e != null)
    {
      ThrowableUtil.dump(System.out, e);
    }
    throw new FatalException();
  }

  static class FatalException extends RuntimeException
  {
  }

  ////////////////////////////////////////////////////////////////
  // Dump
  ////////////////////////////////////////////////////////////////

  public static void dumpThreads()
  {
    NreLib.dumpThreads();
  }

  ////////////////////////////////////////////////////////////////
  // HostId
  ////////////////////////////////////////////////////////////////

  public static String getHostId()
  {
    return NreLib.getHostId();
  }

  public static String getHostModel()
  {
    return NreLib.getHostModel();
  }
  
  ////////////////////////////////////////////////////////////////
  // Class lookup
  ////////////////////////////////////////////////////////////////

  static Class class_(String arrClassName, boolean justArray)
  {
    try
    {
    // `Class.forName` on an array name returns the array class; with justArray = false its
    // component type is returned instead.
    Class cls = Class.forName(arrClassName);
    if (!justArray)
      cls = cls.getComponentType();
    return cls;
    }
    catch (ClassNotFoundException ex)
    {
      String message = ex.getMessage();
      // A missing class becomes an unchecked NoClassDefFoundError, so the cached-lookup
      // expressions need no try block.
      Error err = new NoClassDefFoundError(message);
      throw err;
    }
  }

  /**
   * Captured when this class initializes, which happens before `main` runs.
   */
  public static final long bootTime = System.currentTimeMillis();
  public static BootEnv bootEnv;
  public static CommandLineArguments args;
  /**
   * Set by `main`; null when the system is booted some other way.
   */
  public static String commandLine;
  public static File bajaHome;
  public static File userHome;

  /**
   * Stays null for a station and until `buildCredentialsHome` runs.
   */
  public static File credentialsHome = null;
  /**
   * Non-null only when booted as a station.
   */
  public static File stationHome = null;
  
  public static StdoutManager stdoutManager;
  public static ModuleManager moduleManager;
  public static NRegistry registryManager;
  public static SchemaManager schemaManager;
  public static EngineManager engineManager;
  public static LeaseManager leaseManager;
  public static ServiceManager serviceManager;
  public static NLicenseManager licenseManager;
  public static StationManager stationManager;
  public static ResourceManager resourceManager;
  public static Metrics.Recount metricsRecount;
  public static NSessionManager sessionManager;
  
  public static ThreadGroup mainThreadGroup;
  public static SpyDir spySysManagers;
  /**
   * Kept in step with the default locale by `setDefaultLocale`.
   */
  public static String language = "en";
  public static Auditor  auditor;
  
  public static int unitConversion = 0;
  
  public static String vmUuid;

  public static Class launchedClass;

  /**
   * Shared security state set once by `loadKeyRings` and read through `getSecurityInfoProvider`.
   */
  private static ISecurityInfoProvider secInfProvider;

  static boolean isBooted;
  static boolean isStation = false;
  static boolean isRemote = false;
  static boolean hasBootClass = false;
  /**
   * Read through `getPlatform`, which substitutes `BNullPlatform` when this is null.
   */
  static BIPlatform platform;
  /**
   * Prefix of the marker property that `loadSystemProperties` checks to keep a value instead of
   * overwriting it from the file.
   */
  private static final String NRE_PROP = "cmdline::";

  // cached class lookups
  static Class stringArrayClass;
  /**
   * Lazily filled by `class_` on first use and reused afterwards.
   */
  static Class stringClass;
  static Class nreClass;
  static Class moduleInfoClass;
}
