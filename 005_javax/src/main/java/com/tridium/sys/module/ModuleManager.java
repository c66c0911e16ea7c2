package com.tridium.sys.module;

import com.tridium.asm.Buffer;
import com.tridium.sys.Nre;
import com.tridium.sys.registry.NModuleInfo;
import com.tridium.sys.schema.SyntheticCompiler;
import com.tridium.util.ArrayUtil;
import com.tridium.util.jar.JarEntry;
import com.tridium.util.jar.JarFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;

import javax.baja.log.Log;
import javax.baja.nre.util.SortUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.ModuleException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class ModuleManager
{
  public static ModuleManager instance; // set by ctor

  public static final Log log = Log.getLog("sys.module");

/////////////////////////////////////////////////////////////////
// Find & Cache
/////////////////////////////////////////////////////////////////

  /**
   * Get all the modules which are currently loaded.
   */
  public synchronized NModule[] getModules()
  {
    NModule[] mods = new NModule[moduleArray.length];
    System.arraycopy(moduleArray, 0, mods, 0, mods.length);
    return mods;
  }

  /**
   * Get the module which defines the specified class.
   */
  public NModule getModuleForClass(Class c)
  {
    // cheat
    ClassLoader loader = c.getClassLoader();
    if (loader instanceof ModuleClassLoader)
      return ((ModuleClassLoader)loader).module;

    // manual resolve
    if (c.isPrimitive()) return null;
    String name = c.getName();
    if (c.isArray())
      name = name.substring(name.indexOf('L') + 1);

    // cheat it
    if (name.startsWith("javax.baja.")         ||
        name.startsWith("com.tridium.asm.")    ||
        name.startsWith("com.tridium.collection.")  ||
        name.startsWith("com.tridium.data.")   ||
        name.startsWith("com.tridium.sys.")    ||
        name.startsWith("com.tridium.timezone.") ||
        name.startsWith("com.tridium.util."))
    {
      return baja;
    }

    // return null in case of embedded class
    // that can never return a true mapping
    return null;
  }

  /**
   * Load and return given module for the specified
   *   name.  If already loaed, the cache is used.
   */
  public synchronized NModule loadModule(String moduleName)
    throws ModuleNotFoundException, ModuleException
  {
    // Cache hit by exact name; a name that differs only in case misses here and is rejected later
    // in doLoad.
    NModule module = (NModule)moduleTable.get(moduleName);
    if (module != null) return module;

    // module might fail validations
    try
    {
      // validate existence before getting
      // into security sandbox, or we won't
      // get the exception we expect
      if (Nre.bootEnv.isRemote())
        Nre.bootEnv.findModule(moduleName);
    }
    catch (Exception e)
    {
      // Failures surface as a runtime exception carrying the module name rather than as
      // ModuleNotFoundException.
      throw new BajaRuntimeException("Missing module: " + moduleName, e);
    }

    // now we need to just load the class
    return new PrivilegedLoader().load(moduleName);
  }

  /**
   * Force an unload of the module from the manager.
   *
   * @param moduleName of the module.
   */
  public synchronized void unloadModule(String moduleName)
    throws ModuleException
  {
    NModule module = (NModule)moduleTable.get(moduleName);
    if (module == null) return;  // not loaded

    try
    {
      // Closing the jar first means a failed close leaves the module registered and still
      // reachable.
      module.jarFile.close();
    }
    catch (IOException e)
    {
      throw new ModuleException("Cannot close " + module.jarFile, e);
    }

    // Array and table must stay in step: both are updated here and in add, under the same lock.
    moduleArray = (NModule[])ArrayUtil.removeOne(moduleArray, module);
    moduleTable.remove(module.name);
  }

  class PrivilegedLoader implements PrivilegedExceptionAction
  {
    NModule load(String name)
      throws ModuleException
    {
      this.name = name;

      try
      {
        // The load runs with this class's own permissions, so module jars can be opened whatever
        // the caller's permissions are.
        return (NModule)AccessController.doPrivileged(this);
      }
      catch (PrivilegedActionException pae)
      {
        Exception e = pae.getException();
        // ModuleException passes through unchanged; any other checked failure is wrapped as a
        // runtime exception.
        if (e instanceof ModuleException)
          throw (ModuleException)e;
        else
          throw new BajaRuntimeException(e);
      }
    }

    public Object run() throws Exception
    {
      return doLoad(name);
    }

    String name;
  }

  NModule doLoad(String moduleName)
    throws ModuleException
  {
    NModule module = find(moduleName);

    // enforce valid case
    if (!module.name.equals(moduleName))
      throw new ModuleException("Invalid case \"" + moduleName + "\" != \"" + module.name + '"');

    // resolve depends
    resolve(module);

    // now finish init for the module
    if (!module.isSystemJar)
    {
      // System jars get no loader; NModule then uses the system class path for classes and
      // resources.
      module.classLoader = module.isSynthetic() ?
          new SyntheticModuleClassLoader(module) :
          new ModuleClassLoader(module);
    }

    add(module);

    return module;
  }

  /**
   * Load the specified system jar file for the given
   * module name.  If the jar file isn't accessible or
   * doesn't exist then IllegalStateException, if any
   * other exception is unexpected occurs then null is
   * returned.
   */
  private final NModule loadSystemModule(String moduleName)
  {
    // first try to find it in boot env classpath
    File file = null;
    try
    {
      file = Nre.bootEnv.findModule(moduleName);
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException("Missing system module: " + moduleName, e);
    }

    // most likely find won't work in development environment
    // so when that is the case, we will configure the file
    // explicitly using running directory
    if (file == null || !file.exists())
    {
      String path = Nre.bajaHome + File.separator +
                    "lib" + File.separator +
                    moduleName + ".jar";
      file = new File(path);
    }

    // if file doesn't exist throw IllegalStateException
    if (!file.exists())
      throw new IllegalStateException("Missing system module: " + file);

    // try to open module
    try
    {
      NModule module = makeModule(file);
      module.isSystemJar = true;
      // A system module is registered directly, with no dependency resolution and no name-case
      // check.
      add(module);
      return module;
    }
    catch (Exception e)
    {
      log.error("Cannot load system jar file: " + file, e);
      // A system jar that exists but cannot be opened or parsed is logged and yields null, so baja
      // can end up null.
      return null;
    }
  }

  /**
   * Find the specified module for the given name.
   * This method will talk to the boot NEnv to resolve
   * the module name.  This method automatically assigns
   * the file to NModule, but doesn't do dependency resolution.
   */
  private final NModule find(String moduleName)
    throws ModuleException
  {
    // See if the module is on a list of unsupported modules
    String[] invalidModules = Nre.registryManager.getInvalidModules();
    // A null list means no module is blocked.
    if (invalidModules != null)
      for (int i=0; i<invalidModules.length; i++)
        if (moduleName.equals(invalidModules[i]))
          throw new ModuleException("Unsupported " + moduleName + " module");

    // talk to boot env to find module
    File file = null;
    try
    {
      file = Nre.bootEnv.findModule(moduleName);
    }
    catch (Exception e)
    {
      throw new ModuleNotFoundException(moduleName, e);
    }

    // if we found module file - return the module
    if (file != null && file.exists())
      return makeModule(file);

    // otherwise error
    throw new ModuleNotFoundException(moduleName);
  }

  /**
   * Convert a java jar or sjar file into a NModule instance.
   */
  public NModule makeModule(File file)
    throws ModuleException
  {
    // read the jar file, note that when we read the
    // jar header, we don't actually know moduleName,
    // so we cannot use the module registry for boot
    NModule module = new NModule();
    try
    {
      module.jarFile = new JarFile(file);
    }
    catch(IOException e)
    {
      throw new ModuleException("Cannot open jar: " + file, e);
    }

    // parse the info
    JarFile jf = module.jarFile;
    JarEntry ent = jf.getJarEntry("META-INF/module.xml");
    // A lowercase entry name is accepted as a second choice.
    if (ent == null) ent = jf.getJarEntry("meta-inf/module.xml"); // be forgiving with foolish tools
    if (ent == null)
      throw new ModuleException("Module missing META-INF/module.xml: " + file);
    try
    {
      XElem elem = XParser.make(new BufferedInputStream(ent.getInputStream())).parse();
      module.readXml(elem);
    }
    catch (Exception e)
    {
      log.error("Cannot parse XML: " + file, e);
      throw new ModuleException("Cannot parse XML: " + file, e);
    }

    // this happens if this jar was created
    // once the ModuleManager is in post init
    if (postInit)
      module.init();

    // return parsed module
    return module;
  }

  /**
   * On a load, resolve all the dependencies.
   */
  private final void resolve(NModule module)
    throws ModuleException
  {
    // shortcut invalid case and no dependencies
    if (module.depends == null) return;

    // check for circular dependencies
    for (int i=0; i<resolving.size(); ++i)
    {
      // Any module already on the stack with the same name means this load re-entered itself
      // through its dependencies.
      NModule orig = (NModule)resolving.get(i);
      if (orig.name.equals(module.name))
        throw new ModuleException("Circular dependency: " + module);
    }

    // map me into stack for checking circular deps
    resolving.add(module);

    // try to resolve each dependency
    try
    {
      for (int i=0; i<module.depends.length; ++i)
      {
        // get dependency
        Dependency dep = module.depends[i];
        if (dep == null) continue;
        log.trace("Resolve: " + module + " -> " + dep);
        try
        {
          // resolve it for its name
          dep.resolution = loadModule(dep.name);

          // check that it meets versioning requirements
          dep.resolution.checkBajaVersion(dep.bajaVersion);
          dep.resolution.checkVendor(dep.vendor, dep.vendorVersion);
        }
        catch (Exception e)
        {
          String msg = "Cannot resolve dependency " + dep + " for " + module;
          // Every failure here, version checks included, is reported as a ModuleException naming
          // both ends of the dependency.
          throw new ModuleException(msg, e);
        }
      }
    }
    finally
    {
      // always remove me from dependency stack
      resolving.remove(module);
    }
  }

  /**
   * Builds a module with no jar, no dependencies and no types; with a null jar it counts as
   * transient.
   */
  public NModule synthesizeModule(NModuleInfo nmodule)
  {
    NModule module = new NModule();

    module.name = nmodule.getModuleName();
    module.bajaVersion = nmodule.getBajaVersion();
    module.vendorVersion = nmodule.getVendorVersion();
    module.description = nmodule.getDescription();
    module.vendor = nmodule.getVendor();
    module.preferredSymbol = nmodule.getModuleName();
    module.isSystemJar = false;
    module.depends = new Dependency[0];
    module.typeList = new String[0];
    module.types = new HashMap();
    module.jarFile = null;

    // Synthesized modules always get a plain ModuleClassLoader, not the synthetic one.
    module.classLoader = new ModuleClassLoader(module);
    if (postInit)
      module.init();
    add(module);

    return module;
  }

  public void synthesizeType(BTypeSpec tSpec,
                                      String               className,
                                      TypeInfo             superType,
                                      TypeInfo[]           interfaces,
                                      boolean              isAbstract,
                                      boolean              isFinal)
  {
    NModule module = Nre.moduleManager.loadModule(tSpec.getModuleName());

    Buffer buf = SyntheticCompiler.compile(tSpec, superType, interfaces, isAbstract, isFinal, true);

    // The type name is appended even if already present, so the list can hold duplicates.
    module.typeList = (String[]) ArrayUtil.addOne(module.typeList, tSpec.getTypeName());
    module.types.put(tSpec.getTypeName(), className);

    // The class is compiled here and defined through the module's loader under the given class
    // name.
    try { module.getClassLoader().loadAutoClass(className, buf); }
    catch(ClassNotFoundException cnfe) { throw new BajaRuntimeException(cnfe); }
  }

/////////////////////////////////////////////////////////////////
// Utils
/////////////////////////////////////////////////////////////////

  private final synchronized void add(NModule module)
  {
    log.trace("Loaded: " + module);
    // A new array is built on every change, so arrays already handed out by getModules never
    // change.
    NModule[] a = new NModule[moduleArray.length+1];
    System.arraycopy(moduleArray, 0, a, 0, moduleArray.length);
    a[moduleArray.length] = module;
    moduleArray = a;
    moduleTable.put(module.name, module);
  }

/////////////////////////////////////////////////////////////////
// Spy
/////////////////////////////////////////////////////////////////

  public void postInit()
  {
    Nre.spySysManagers.add("moduleManager", new Page());
    // Set before the init loop so modules made during it also call init in makeModule.
    postInit = true;
    NModule[] mods = getModules();
    for (int i=0; i<mods.length; ++i)
      mods[i].init();
  }

  public class Page extends SpyDir
  {
    public Spy find(String name)
    {
      // Looking up a spy page loads the named module if it is not yet loaded.
      NModule module = loadModule(name);
      return new ModulePage(module);
    }
    public void write(SpyWriter out)throws Exception
    {
      NModule[] mods = getModules();
      // Sorted by module name for display; anything other than an NModule compares as equal.
      SortUtil.sort(mods, mods, new Comparator()
        {
          public final int compare(Object x, Object y)
          {
            if (x instanceof NModule && y instanceof NModule)
              return ((NModule)x).getModuleName().compareTo(((NModule)y).getModuleName());
            else return 0;
          }
        });
      out.startTable(true);
      for(int i=0; i<mods.length; ++i)
      {
        NModule m = mods[i];
        String moduleName = m.getModuleName();
        String linkName = "<a href='" + moduleName + "'>" + moduleName + "</a>";
        out.tr(linkName, m.getBajaVersion(), m.getVendor(), m.getVendorVersion(), m.getDescription());
      }
      out.endTable();
    }
  }

  public class ModulePage extends Spy
  {
    NModule module;

    public void write(SpyWriter out)throws Exception
    {
      module.bmodule().spy(out);
    }

    ModulePage(NModule module)
    {
      this.module = module;
    }
  }

/////////////////////////////////////////////////////////////////
// Initialization
/////////////////////////////////////////////////////////////////

  public ModuleManager()
  {
    initFields();
    // Instance is published before baja loads, so code reached during that load can see it.
    instance = this;
    
    // Requires the boot environment to be ready; a missing baja jar makes construction fail with
    // IllegalStateException.
    baja = loadSystemModule("baja");
  }

  private final void initFields()
  {
    this.moduleArray = new NModule[0];
    this.moduleTable = new Hashtable();
    this.resolving = new ArrayList();

    this.postInit = false;
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private NModule baja;             // system jar file
  private NModule[] moduleArray;    // all our jar files
  private Hashtable moduleTable;    // table by name
  private ArrayList resolving;      // used for cyclic checks
  private boolean postInit;
}
