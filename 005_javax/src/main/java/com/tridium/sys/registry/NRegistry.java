package com.tridium.sys.registry;

import com.tridium.sys.Nre;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.io.ValueDocDecoder;
import javax.baja.log.Log;
import javax.baja.registry.LexiconInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.Registry;
import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;
import javax.baja.xml.XException;

/**
 * NRegistry
 */
public final class NRegistry implements Registry
{

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  /**
   * Get the create timestamp of the registry db.
   */
  public final BAbsTime getLastBuildTime()
  {
    // The timestamp is the registry.db file's modification time, so it changes whenever the file
    // is rewritten, not only on a full build.
    return BAbsTime.make(dbFile().lastModified());
  }

  /**
   * Get information about all loaded modules.
   */
  public final ModuleInfo[] getModules()
  {
    return db().getModules();
  }

  /**
   * Get information about a module.
   *
   * @param moduleName name of the
   *   module to get information for
   * @return the module info
   */
  public final ModuleInfo getModule(String moduleName)
  {
    return db().getModule(moduleName);
  }

  /**
   * Get information about all Types in the database.
   */
  public final TypeInfo[] getTypes()
  {
    return db().getTypes();
  }

  /**
   * Get information about derived types.
   *
   * @param of base type to get derived types for
   */
  public final TypeInfo[] getTypes(TypeInfo of)
  {
    return db().getTypes(of, false);
  }

  /**
   * Get information about concrete derived types.
   *
   * @param of base type to get concrete derived types for
   */
  public final TypeInfo[] getConcreteTypes(TypeInfo of)
  {
    return db().getTypes(of, true);
  }


  /**
   * Lookup a Type by name.
   *
   * @param typeName fully qualifed name of the type
   */
  public final TypeInfo getType(String typeName)
  {
    return db().getType(typeName);
  }

  public final String[] getDefs()
  {
    return db().getDefs();
  }

  public final String[] getDefs(String moduleName)
  {
    return db().getDefs(moduleName);
  }

  public final String getDef(String key)
  {
    return db().getDef(key, null);
  }

  public final String getDef(String key, String def)
  {
    return db().getDef(key, def);
  }

  /**
   * Lookup the AgentList associated with the specifed type.
   *
   * @param base type to lookup agents for
   */
  public final AgentList getAgents(TypeInfo base)
  {
    return db().getAgents(base);
  }

  /**
   * Lookup all agents which are "specific" to the
   * specified baja Type.
   */
  public final AgentList getSpecificAgents(TypeInfo base)
  {
    return db().getSpecificAgents(base);
  }

  /**
   * Return if agent is intended for targetType.
   *
   * @param agent the agent type
   * @param targetType the type of likely target
   */
  public final boolean isAgent(TypeInfo agent, TypeInfo targetType)
  {
    return db().isAgent(agent, targetType);
  }

  /**
   * Return if agent is intended for targetType
   * using the agent is "specific" check outlined
   * in getSpecificAgents.
   */
  public final boolean isSpecificAgent(TypeInfo agent, TypeInfo targetType)
  {
    return db().isSpecificAgent(agent, targetType);
  }


  /**
   * Given a specific type and its facet, get the
   * adapters that correspond to the type combination.
   *
   * @param subjectType type for which you want to get the adapters
   * @param facetType type of the specific adapter you want
   */
  public final TypeInfo[] getAdapters(TypeInfo subjectType, TypeInfo facetType)
  {
    return db().getAdapters(subjectType, facetType);
  }


  /**
   * Get all the known file extensions.
   */
  public final String[] getFileExtensions()
  {
    return db().getFileExtensions();
  }

  /**
   * Get all the known file extensions for this type.
   */
  public final String[] getFileExtensions(TypeInfo ofType)
  {
    return db().getFileExtensions(ofType);
  }

  /**
   * Get the file type for the specified extension.
   */
  public final TypeInfo getFileTypeForExtension(String ext)
  {
    return db().getFileTypeForExtension(ext);
  }

  /**
   * Get the list of available ord schemes.
   */
  public final String[] getOrdSchemes()
  {
    return db().getOrdSchemes();
  }

  /**
   * Get the OrdScheme for the specified name.
   */
  public final TypeInfo getOrdScheme(String scheme)
  {
    return db().getOrdScheme(scheme);
  }

  /**
   * Return true if a BOrdScheme is currently registered for
   * the specified scheme name.
   */
  public final boolean isOrdScheme(String scheme)
  {
    return db().isOrdScheme(scheme);
  }

  /**
   * Get all the lexicons.
   */
  public final LexiconInfo[] getLexicons()
  {
    return db().getLexicons();
  }

  /**
   * Get a list of the lexicons available for
   * a particular module.
   */
  public final LexiconInfo[] getLexicons(String moduleName)
  {
    return db().getLexicons(moduleName);
  }

  /**
   * Get a list of the lexicons available for
   * a particular module/language combo.
   */
  public final LexiconInfo[] getLexicons(String moduleName, String language)
  {
    return db().getLexicons(moduleName, language);
  }

  /**
   * Get a particular lexicon.
   */
  public final LexiconInfo getLexicon(String moduleName, String language, String locale)
  {
    return db().getLexicon(moduleName, language, locale);
  }

  ////////////////////////////////////////////////////////////////
// Configuration
////////////////////////////////////////////////////////////////

  /**
   * Return if all the configured modules match the
   * installed modules, i.e. whether the database
   * can be used without a rebuild.
   */
  public final boolean isRegistryUpToDate()
  {
    // on the remote platform we cannot check up-to-ness - return true to
    // assume that whole world is always up-to-date
    if (Nre.bootEnv.isRemote()) return true;

    // The forceRebuild flag wins over the no-rebuild marker file, so a forced rebuild still
    // happens in standby mode.
    if (forceRebuild)
    {
      log.message("Force rebuild");
      return false;
    }

    // The presence of no-rebuild.dummy skips the checksum comparison entirely and reports the
    // database as current.
    if (dummyFile().exists())
    {
      log.message("*** No Rebuild ***");
      return true;
    }

    long start = System.currentTimeMillis();
    try
    {
      // first part of check is through Checksum
      File f = chkFile();
      // A missing checksum file counts as out-of-date, since nothing proves the database matches
      // the installed modules.
      if (!f.exists())
        throw new RegistryException("Missing \"" + f + '"');
      RegistryChecksum chk = new RegistryChecksum();
      chk.read(f);
      // Every file in the modules directory is checked; checkUpToDate ignores anything not ending
      // in .jar or .sjar and removes each matching module from the snapshot map.
      File[] jars = new File(Nre.bajaHome, "modules").listFiles();
      for(int i=0; i<jars.length; i++)
        chk.checkUpToDate(jars[i]);
      // Any snapshot left after all jars are checked names a module that was in the database but
      // is no longer installed; only the first is reported.
      if (chk.modules.size() > 0)
      {
        String removedModule = ((RegistryChecksum.ModuleSnapshot)chk.modules.values().toArray()[0]).name;
        throw new RegistryException("Module removed \"" + removedModule + '"');
      }
    }
    catch (RegistryException e)
    {
      log.message("Out-of-date: " + e.getMessage());
      return false;
    }
    catch (Throwable e)
    {
      log.message("Out-of-date", e);
      return false;
    }
    long end = System.currentTimeMillis();
    log.message("Up-to-date [" + (end-start) + "ms]");
    return true;
  }

  /**
   * Rebuild the database from scratch.  This typically
   * occurs when {@link #isRegistryUpToDate } returns false.
   * Types which declare themselves as agents without
   * implementing BIAgent are reported as warnings.
   */
  public final void rebuild()
  {
    try
    {
      log.message("Rebuilding registry...");
      long start = System.currentTimeMillis();

      // remember whether "no-rebuild" mode (standby mode) was on
      File dummy  = dummyFile();
      // The marker's existence is read before Builder.rebuild runs, because the rebuild may clear
      // the registry directory; the file is recreated afterwards from this saved flag.
      boolean noRebuild = dummy.exists();
      int cnt = Builder.rebuild(this);

      // check that declared agents implement BIAgent
      TypeInfo[] concretes = getConcreteTypes(BObject.TYPE.getTypeInfo());
      // Only concrete subtypes of BObject are scanned, so abstract types or interfaces listing
      // agentOn are never warned about.
      for(int i=0; i<concretes.length; ++i)
      {
        NTypeInfo t = (NTypeInfo)concretes[i];
        if (t.agentOn.length > 0 && !t.is(BIAgent.TYPE))
        {
          log.warning(t.getTypeSpec() + " declares itself as an agent, but does not implement BIAgent.");
        }
      }

      if (noRebuild) // restore no-rebuild mode!!
      {
        PrintWriter out = new PrintWriter(new FileWriter(dummy));
        out.write("no-rebuild.dummy " + new Date());
        out.close();
      }

      // output timer stats
      long end = System.currentTimeMillis();
      log.message("Rebuilt: " + cnt + " types [" + (end-start) + "ms]");
    }
    catch (Throwable e)
    {
      log.error("Cannot rebuild", e);
    }
  }

  public final void syncModules()
  {
    // on the remote platform modules are not synced
    if (Nre.bootEnv.isRemote()) return;

    // These operations require the database to have been loaded through db(); they do not trigger
    // a lazy load themselves.
    if (db == null) throw new IllegalStateException("Can't syncModules() on uninitialized registry");

    Builder.syncFiles(this);
  }

  public final void loadModule(String moduleName)
    throws Exception
  {
    // for now, just don't support this in device vm
    if (Nre.bootEnv.isRemote()) return;

    if (db == null) throw new IllegalStateException("Can't loadModule("+moduleName+") on uninitialized registry");

    Builder.loadModule(this, moduleName);
  }

  public final void unloadModule(String moduleName)
    throws Exception
  {
    // for now, just don't support this in device vm
    if (Nre.bootEnv.isRemote()) return;

    if (db == null) throw new IllegalStateException("Can't unloadModule("+moduleName+") on uninitialized registry");

    Builder.unloadModule(this, moduleName);
  }

  public final void reloadModule(String moduleName)
    throws Exception
  {
    // for now, just don't support this in device vm
    if (Nre.bootEnv.isRemote()) return;

    if (db == null) throw new IllegalStateException("Can't reloadModule("+moduleName+") on uninitialized registry");

    Builder.reloadModule(this, moduleName);
  }

////////////////////////////////////////////////////////////////
// Post-initiailization
////////////////////////////////////////////////////////////////

  /**
   * Post initialization: rebuilds the registry if it is
   * out-of-date and checks for invalid modules.
   */
  public final void postInit()
  {
    // The rebuild must finish before checkNSedona runs, because that check reads module and type
    // information from the database.
    if (!isRegistryUpToDate())
    {
      rebuild();
    }

    //added for checking of invalid modules, currently only nsedona 1.x
    try
    {
      checkNSedona();
    }
    catch (RegistryException e)
    {
      ((NRegistryTypeResolver)typeResolver).registryException = new RegistryException(e.getMessage());
      invalidModules = new String[] { ((NRegistryTypeResolver)typeResolver).invalidModuleName };
    }
    // add debug pages
    Nre.spySysManagers.add("registryManager", new Debug.SummaryPage());
  }

  public final String[] getInvalidModules()
  {
    return invalidModules;
  }

  private final void checkNSedona() throws RegistryException
  {
    NRegistryTypeResolver resolver = (NRegistryTypeResolver)typeResolver;

    try
    {
      // Set before any lookup so that a version or type failure below is attributed to nsedona;
      // the type scan further down overwrites it with the offending module's name.
      resolver.invalidModuleName = "nsedona";

      ModuleInfo nsedonaModInfo = this.getModule("nsedona");
      String msg = "nsedona " + nsedonaModInfo.getVendorVersion() + " not supported: ";

      // Vendor versions below 1.1 are rejected.
      if (nsedonaModInfo.getVendorVersion().compareTo(new Version("1.1")) < 0)
        throw new RegistryException(msg + "baja " + this.getModule("baja").getVendorVersion());

      try
      {
        // The module must provide DaspTunnel and must not provide SedonaNetwork; the bracketed
        // codes in the messages tell these cases apart.
        getType("nsedona:DaspTunnel");
      }
      catch (TypeNotFoundException tnfe)
      {
        throw new RegistryException(msg + "[0]");
      }

      try
      {
        getType("nsedona:SedonaNetwork");
        throw new RegistryException(msg + "[1]");
      }
      catch (TypeNotFoundException tnfe) {}
      // ok
    }
    catch (ModuleNotFoundException e)
    {
      // nsedona not installed
    }

    // This scan runs whether or not nsedona is installed, and stops at the first type whose class
    // is in the listed sedona packages.
    TypeInfo[] allTypes = this.getTypes();
    // if an old module uses an new engine api
    // a runtime error is generated
    // theses modules must be removed
    for (int i=0; i < allTypes.length; i++)
    {
      String cname = allTypes[i].getTypeClassName();
      if (cname.startsWith("javax.baja.sedona.driver.") ||
          cname.startsWith("com.tridium.sedona."))
      {
        resolver.invalidModuleName = allTypes[i].getModuleName();
        throw new RegistryException(allTypes[i] +": [2]");
      }
    }
  }

////////////////////////////////////////////////////////////////
// TypeSynthesizer
////////////////////////////////////////////////////////////////

  public final Type synthesizeType(BTypeSpec spec,
                                   String className,
                                   TypeInfo base,
                                   TypeInfo[] interfaces,
                                   AgentInfo[] agents,
                                   boolean isSerializable,
                                   boolean isAgent)
  {
    return db().synthesizeType(spec, className, base,
                               interfaces, agents,
                               isSerializable, isAgent);
  }

  public final BModule synthesizeModule(String moduleName,
                                        Version version,
                                        String vendor,
                                        Version vendorVersion,
                                        String license)
  {
    return db().synthesizeModule(moduleName, version,
                                 vendor, vendorVersion,
                                 license);
  }

////////////////////////////////////////////////////////////////
// Registry Database
////////////////////////////////////////////////////////////////

  /**
   * Get the RegistryDatabase, loading it on first use.
   */
  final RegistryDatabase db()
  {
    RegistryDatabase d = db;
    return (d != null) ? d : loadDb();
  }

  private synchronized RegistryDatabase loadDb()
  {
    // Loaded lazily on first access and cached; a failed load leaves db unset, so a later call
    // retries the load.
    if (db == null)
    {
      try
      {
        // load
        long start = System.currentTimeMillis();
        RegistryDatabase loaded = new RegistryDatabase();
        // Remote boot environments read the database through bootEnv at a fixed path; local ones
        // read registry.db under the baja home.
        InputStream in = Nre.bootEnv.isRemote() ?
                      Nre.bootEnv.read(dbRemote()) :
                      (InputStream)new BufferedInputStream(new FileInputStream(dbFile()));
        loaded.read(in);
        db = loaded;
        long end = System.currentTimeMillis();
        log.message("Loaded [" + (end-start) + "ms]");
      }
      catch (Throwable e)
      {
        throw new RegistryException("Cannot load registry", e);
      }
    }
    return db;
  }

////////////////////////////////////////////////////////////////
// File Utils
////////////////////////////////////////////////////////////////

  public final File dir()          { return new File(Nre.bajaHome, "registry"); }
  public final File dbFile()       { return new File(dir(), "registry.db"); }
  public final String dbRemote()   { return "/registry/registry.db"; }
  public final File chkFile()      { return new File(dir(), "registry.chk"); }
  public final File dummyFile()    { return new File(dir(), "no-rebuild.dummy"); }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  volatile RegistryDatabase db;
  public ValueDocDecoder.ITypeResolver typeResolver;
 private String[] invalidModules;

////////////////////////////////////////////////////////////////
// NRegistryTypeResolver
////////////////////////////////////////////////////////////////


  private static class NRegistryTypeResolver extends ValueDocDecoder.BogTypeResolver
  {

    String invalidModuleName;
    RegistryException registryException;

    public final BModule loadModule(ValueDocDecoder binDecoder, BComplex parent, String tagName,
                              String moduleTag, String modulePath)
    {


      // Module tags are screened only after checkNSedona has recorded both an exception and a
      // module name; otherwise decoding goes straight to the base resolver.
      if(registryException!=null && invalidModuleName!=null)
      {
         //just included here for completeness, if module tag is invalid, it'll be thrown by super.load
         String mName = null;
         try
         {
           // The module name is the text after the first '=' in the tag; with no '=' the whole tag
           // is used.
           mName = moduleTag.substring(moduleTag.indexOf('=')+1).trim();
         }
         catch(Exception e)
         {
           super.loadModule(binDecoder, parent, tagName, moduleTag, modulePath);
           throw new XException("Invalid module attribute '" + moduleTag + '\'',
               ((ValueDocDecoder.BogDecoderPlugin)binDecoder.getPlugin()).getXmlParser());
         }

         // Any bog content that references the invalid module fails with the stored exception.
         if(mName.equals(invalidModuleName))
         {
          throw registryException;
         }
      }
      return super.loadModule(binDecoder, parent, tagName, moduleTag, modulePath);
    }

    private NRegistryTypeResolver()
    {
      initFields();
    }

  private final void initFields()
  {
    invalidModuleName = null;
    registryException = null;
  }
 }


////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public NRegistry()
  {
    initFields();
  }


////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////

    private final void initFields()
    {
      // Each registry owns its own resolver instance, which checkNSedona and postInit cast back to
      // NRegistryTypeResolver.
      typeResolver = new NRegistryTypeResolver();
      invalidModules = null;
    }

  /**
   * Force a rebuild of the registry.
   */
  public static boolean forceRebuild = false;


////////////////////////////////////////////////////////////////
// Log
////////////////////////////////////////////////////////////////

  public final static Log log = Log.getLog("sys.registry");
}
