/*
 * Builds and updates the in-memory and on-disk type registry from the module archives in the
 * installation's modules directory, reading each archive's META-INF/module.xml manifest into
 * ModuleBuild and TypeBuild records. A Builder instance runs a fixed pipeline: init assigns ids
 * and merges each module's ord schemes, file extensions, defs, lexicons and adapters into shared
 * maps, then the resolve steps link types to super types and interfaces, flatten each type's
 * ancestry, drop adapters whose endpoints are unknown and attach agents to their targets. A full
 * rebuild writes a checksum and a database file. syncFiles, loadModule, unloadModule and
 * reloadModule instead patch the fields of registry.db while holding the registry's monitor. The
 * static skipFiles set is shared by every call.
 */
package com.tridium.sys.registry;

import com.tridium.sys.Nre;
import com.tridium.util.ArrayUtil;
import com.tridium.util.jar.JarEntry;
import com.tridium.util.jar.JarFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.baja.file.FileUtil;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.util.IntHashMap;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.DependencyInfo;
import javax.baja.registry.LexiconInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.ModuleException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

/**
 * Builder is used to build and rebuild the registry.
 */
class Builder
{
  ////////////////////////////////////////////////////////////////
  // Rebuild
  ////////////////////////////////////////////////////////////////

  /**
   * Rebuild the registry from all the installed modules.
   * @return The number of types in the regsitry.
   */
  static int rebuild(NRegistry registry)
    throws Exception
  {
    // Deleting the registry directory first means write() fills an empty directory, so everything
    // held there before the rebuild is gone once this returns.
    clean(registry);

    // load reads every .jar and .sjar without parsing dependency elements, because a full rebuild
    // does not check dependencies.
    ModuleBuild[] modules = load();

    Builder builder       = new Builder();
    // Module and type ids start at zero because nothing is registered yet; the incremental paths
    // pass the current module and type counts so that new ids continue after the existing ones.
    builder.init(modules, 0, 0);
    // The order of these steps matters: resolveIsTypes walks the superType and interfaces links
    // set by resolveSuperAndInterfaces, and both the adapter and agent steps look specs up in
    // typesBySpecString, which init filled.
    builder.resolveSuperAndInterfaces();
    builder.resolveIsTypes();
    builder.resolveAdapters();
    builder.agentize();
    builder.write(registry);

    // The count covers every TypeBuild read from the manifests, including types whose class entry
    // was missing or whose resolution only logged an error.
    return builder.typeBuilds.size();
  }

  /**
   * Synchonize any indexed data with files out on the installation.
   */
  static void syncFiles(NRegistry registry)
  {
      // newModules maps a module name to its ModuleBuild for modules the registry does not know
      // yet; newModuleDeps maps a dependency's module name to the new builds that depend on it;
      // reloadModules holds reloadable modules whose build time changed.
      HashMap newModules    = new HashMap();
      HashMap newModuleDeps = new HashMap();
      HashMap reloadModules = new HashMap();
    
      // The scan, the reloads and the merge all run while this thread holds the registry's
      // monitor. Java monitors are reentrant, so reloadModule can enter the synchronized blocks of
      // unloadModule and loadModule from inside this one.
      synchronized (registry)
      {
          // try to find any new modules installed but unknown to us
          File[] files = new File(Nre.bajaHome, "modules").listFiles();
          for (int i = 0; i < files.length; ++i)
          {
              File file = files[i];

              // Names already found to be non-installable are in skipFiles and are not reread on
              // later passes; a file that ends in neither .jar nor .sjar is ignored.
              if  (skipFiles.contains(file.getName()) ||
                (!file.getName().endsWith(".jar") &&
                 !file.getName().endsWith(".sjar")))
              {
                  continue;
              }

              // The module name is the file name before its last dot, e.g. "foo.sjar" gives "foo";
              // readModule throws if the manifest declares a different name.
              String moduleName = file.getName().substring(0, file.getName().lastIndexOf('.'));
              NModuleInfo module = (NModuleInfo)registry.db.modulesByName.get(moduleName);
              if (module == null)
              {
                  try
                  {
                      // withDepends is true so that build.info.depends is filled for
                      // checkDependencies; forceLoad is false, so types, defs and lexicons are
                      // read only for autoload or reloadable modules.
                      ModuleBuild build = Builder.readModule(file, true, false);
                      // A null build means the manifest marked the module as not for nre or not
                      // installable.
                      if (build != null)
                      {
                          newModules.put(moduleName,build);

                          // keep track of which new modules depend on each module
                          DependencyInfo[] depends = build.info.depends;
                          // Builds the reverse index: if new module b depends on a and c,
                          // newModuleDeps ends up with a mapped to [b] and c mapped to [b].
                          for (int j=0;j < depends.length;j++)
                          {
                              ArrayList list = (ArrayList)newModuleDeps.get(depends[j].getModuleName());
                              if (list == null)
                              {
                                  newModuleDeps.put(depends[j].getModuleName(), list = new ArrayList());
                              }
                              list.add(build);
                          }
                      }
                      else
                      {
                          // Remembering the file here stops every later sync from reopening an
                          // archive that will always be skipped.
                          Builder.skipFiles.add(file.getName());
                      }

                  }
                  catch (Throwable e)
                  {
                      Builder.log.error("Cannot read module " + file.getName(), e);
                  }
              }
              else if(module.isReloadableModule)
              {
                  try
                  {
                      ModuleBuild build = Builder.readModule(file, true, false);
                      // Only the manifest's buildMillis decides a reload; an archive whose other
                      // content changed but whose build time is the same is not reloaded.
                      if (build.info.getBuildTime() != module.getBuildTime())
                      {
                          reloadModules.put(moduleName, build);
                      }
                  }
                  catch (Throwable e)
                  {
                      Builder.log.error("Cannot read module " + file.getName(), e);
                  }
              }
          }

          // With nothing new or changed, the registry is left exactly as it was.
          if (newModules.size() == 0 && reloadModules.size() == 0) return;

          for(Iterator values = reloadModules.keySet().iterator(); values.hasNext(); )
          {
              String key = (String) values.next();
              // Each reload runs unloadModule then loadModule; a failure is logged and the loop
              // goes on with the next module.
              try
              {
                  Builder.log.trace("Reload module " + key);
                  Builder.reloadModule(registry, key);
              }
              catch (Throwable e)
              {
                  Builder.log.error("Cannot reload module " + key, e);

              }
          }

          // excute this after reload
          for(Iterator values = newModuleDeps.keySet().iterator(); values.hasNext(); )
          {
              String key = (String) values.next();
              // checkDependencies drops from newModules every new module whose dependency on key
              // is not met, and cascades to new modules that depend on a dropped one.
              checkDependencies(key, registry, newModuleDeps, newModules);
          }

          // build the new modules against the current registry
          Builder builder = new Builder();
          // The registry-aware init seeds the builder's maps from registry.db first, so new types
          // resolve super types, interfaces, adapter endpoints and agent targets against types
          // that are already registered.
          builder.init((ModuleBuild[])newModules.values().toArray(new ModuleBuild[newModules.size()]), registry);
          builder.resolveSuperAndInterfaces();
          builder.resolveIsTypes();
          builder.resolveAdapters();
          builder.agentize();

          // merge the lookup data of the new modules into the registry indexes
          NModuleInfo[] newModInfos = builder.sortModules();

          // modules sorted by name
          NModuleInfo[] modules = (NModuleInfo[])ArrayUtil.add(registry.db.modules,newModInfos);
          // names[i] is the name of modules[i], so the two arrays stay index-aligned as the sort
          // keys and their values.
          String[] names = new String[modules.length];
          for (int i=0;i<modules.length;i++)
          {
              names[i] = modules[i].getModuleName();
          }
          SortUtil.sort(names, modules);


          // builder.typesByClass was seeded with every registered type in init, so this array
          // holds old and new types in HashMap order, not by id. A type whose class name clashed
          // with an earlier one was never put there and so also stays out of typesBySpec.
          NTypeInfo[] types = (NTypeInfo[])builder.typesByClass.values().toArray(new NTypeInfo[builder.typesByClass.size()]);
          HashMap typesBySpec = new HashMap();
          for (int i=0;i < types.length;i++)
          {
              typesBySpec.put(types[i].typeSpec.toString(),types[i]);
          }

          // Existing adapters keep their positions and new resolved adapters follow; with 3
          // existing and 2 new, the array has length 5 and the new ones sit at indexes 3 and 4.
          NAdapterInfo[] adapters = new NAdapterInfo[registry.db.adapters.length + builder.adapterBuilds.size()];
          System.arraycopy(registry.db.adapters, 0, adapters, 0, registry.db.adapters.length);
          for (int i=0;i < builder.adapterBuilds.size();i++)
          {
              adapters[i+registry.db.adapters.length] =  ((AdapterBuild)builder.adapterBuilds.get(i)).info;
          }

          // sort off the typesByOrdScheme
          String[] ordSchemes = builder.sortOrdSchemes();

          // sort off the typesByFileExt
          String[] fileExts = builder.sortFileExts();

          // modulesByName
          HashMap modulesByName = new HashMap();
          // Copying first and then overlaying means a new module info replaces any entry under the
          // same name.
          modulesByName.putAll(registry.db.modulesByName);
          for (int i=0;i < newModInfos.length;i++)
          {
              modulesByName.put(newModInfos[i].getModuleName(), newModInfos[i]);
          }

          // add agents whose targets are not in the same module
          for (int i=0;i < builder.moduleBuilds.length;i++)
          {
              // agentTypesByTargetSpec only holds agents whose target was registered before this
              // build; agentToTarget has already put agents aimed at new types straight onto the
              // new TypeBuilds.
              for (Iterator it = builder.moduleBuilds[i].agentTypesByTargetSpec.keySet().iterator();it.hasNext();)
              {
                  String targetSpec = (String)it.next();
                  NTypeInfo target =  (NTypeInfo)typesBySpec.get( targetSpec );
                  NTypeInfo[] agents = (NTypeInfo[])builder.moduleBuilds[i].agentTypesByTargetSpec.get( targetSpec );
                  target.agents = (NTypeInfo[])ArrayUtil.add(target.agents, agents);
              }
          }
          // defs, typesByFileExt, lexicons and typesByOrdScheme are the builder's own maps, seeded
          // from the old db in init, so they carry both old and new entries.
          registry.db.modules = modules;
          registry.db.modulesByName = modulesByName;
          registry.db.types   = types;
          registry.db.typesBySpec = typesBySpec;
          registry.db.defs = builder.defs;
          registry.db.fileExts = fileExts;
          registry.db.typesByFileExt = builder.typesByFileExt;
          registry.db.ordSchemes = ordSchemes;
          registry.db.lexicons = builder.lexicons;
          registry.db.typesByOrdScheme = builder.typesByOrdScheme;
          registry.db.adapters = adapters;
      }


  }

  /**
   * Checks each new module that depends on moduleName. The available version comes from a new
   * build of that name if there is one, otherwise from the registry. A dependent is removed from
   * newModules when no such module exists or its vendor version is lower than required, and the
   * method then recurses on the removed module's name so its own dependents are checked as well.
   * Recursion only follows a successful remove, so each module is removed and recursed on at most
   * once.
   */
  private static final void checkDependencies(String moduleName, NRegistry registry, Map newModuleDeps, Map newModules)
  {
      ArrayList deps = (ArrayList) newModuleDeps.get(moduleName);
      // A name with no entry means no new module depends on it, so there is nothing to check.
      if (deps == null) return; // no new modules depend on this module

      NModuleInfo info = null;
      ModuleBuild build = (ModuleBuild) newModules.get( moduleName );
      if (build != null)
      {
          info = build.info;
      }
      else
      {
          info = (NModuleInfo)registry.db.modulesByName.get(moduleName);
      }

      for (int i = 0; i < deps.size(); i++)
      {
          build = (ModuleBuild)deps.get(i);  // new module is dependent on moduleName

          String key = build.info.getModuleName();
          // Dependents that an earlier failure already removed are skipped.
          if (newModules.containsKey(key))
          {
              DependencyInfo[] depends = build.info.depends;

              // check all dependencies with my dependency
              for (int j=0;j < depends.length;j++)
              {
                  if (depends[j].getModuleName().equals(moduleName))
                  {
                      // A dependency without a vendor version accepts any version of a module that
                      // exists; one requiring 3.1 is met by 3.2 because compareTo gives a value of
                      // zero or more. A missing module always fails.
                      if (info != null &&
                          ((depends[j].getVendorVersion() == null) ||
                           info.getVendorVersion().compareTo(depends[j].getVendorVersion()) >= 0))
                      {
                          break;
                      }

                      // failed....recursively check for modules that could fail
                      if ((ModuleBuild)newModules.remove(key) != null)
                      {
                          log.error("Cannot load module " + key + ".jar, dependency failed: " + depends[j]);
                          checkDependencies(key, registry, newModuleDeps, newModules);
                      }
                      break;
                  }
              }
          }
      }
  }

  /**
   * Load the named module into the registry.
   */
  static void loadModule(NRegistry registry, String moduleName)
    throws ModuleNotFoundException
  {
      // Only moduleName + ".jar" is looked for here; an .sjar of that name is not found by this
      // method.
      HashMap newModules    = new HashMap();
      HashMap newModuleDeps = new HashMap();

    synchronized (registry)
    {

          File dir = new File(Nre.bajaHome, "modules");
          File file = new File(dir, moduleName + ".jar");

      if (!file.exists())
      {
        throw new ModuleNotFoundException(moduleName);
      }

      NModuleInfo module = (NModuleInfo)registry.db.modulesByName.get(moduleName);
      // only read the module if it is not registered, not autoloaded, or reloadable
      if  (module == null || !module.isAutoloadModule || module.isReloadableModule)
      {
    try
      {
          // forceLoad is true so types, defs and lexicons are read even when the manifest says the
          // module is not autoload.
          ModuleBuild build = Builder.readModule(file, true, true);
          newModules.put(moduleName,build);
          DependencyInfo[] depends = build.info.depends;
          for (int j=0;j < depends.length;j++)
          {
              ArrayList list = (ArrayList)newModuleDeps.get(depends[j].getModuleName());
              if (list == null)
              {
                  newModuleDeps.put(depends[j].getModuleName(), list = new ArrayList());
              }
              list.add(build);
          }
      }
      catch (Throwable e)
      {
            // A read failure is logged and thrown, so the caller learns that the module was not
            // added.
            Builder.log.error("Cannot read module " + file.getName(), e);
            throw new ModuleException("Cannot read module " + file.getName(), e);
      }
      }

          // Dependencies are checked against registry.db as it stands now; if the check removes
          // the module, the build below runs with no modules.
          for(Iterator values = newModuleDeps.keySet().iterator(); values.hasNext(); )
          {
              String key = (String) values.next();
              checkDependencies(key, registry, newModuleDeps, newModules);
          }

          // build the new modules against the current registry
          Builder builder = new Builder();
          // Seeding from registry.db lets the new types resolve against registered ones, and ids
          // continue after the current module and type counts.
          builder.init((ModuleBuild[])newModules.values().toArray(new ModuleBuild[newModules.size()]), registry);
          builder.resolveSuperAndInterfaces();
          builder.resolveIsTypes();
          builder.resolveAdapters();
          builder.agentize();

          // merge the lookup data of the new modules into the registry indexes
          NModuleInfo[] newModInfos = builder.sortModules();

          // modules sorted by name
          NModuleInfo[] modules = registry.db.modules;

          // The class is looked up once and cached. classForName with false returns the component
          // type, so the field holds the NModuleInfo class, and the cast of array.trim() to
          // NModuleInfo[] depends on the Array being created with that element type.
          if (Builder.moduleInfoArrayClass == null)
          {
              Builder.moduleInfoArrayClass = Builder.classForName("[Lcom.tridium.sys.registry.NModuleInfo;",false);
          }
          Array array = new Array(Builder.moduleInfoArrayClass);

          // may be updating an existing reloadable module, so we have to remove the module
          // to be updated since the new info (or same info) will be in newModuleInfos
          if (module != null)
          {
              // Every module except the one being loaded is copied, so a reloaded module's fresh
              // info from newModInfos does not sit beside its stale entry.
              for (int i=0;i<modules.length;i++)
              {
                  if (modules[i].getModuleName().equals(module.getModuleName()) == false)
                  {
                      array.add(modules[i]);
                  }
              }
              modules = (NModuleInfo[])array.trim();
          }

          modules = (NModuleInfo[])ArrayUtil.add(modules,newModInfos);
          String[] names = new String[modules.length];
          for (int i=0;i<modules.length;i++)
          {
              names[i] = modules[i].getModuleName();
          }
          SortUtil.sort(names, modules);


          NTypeInfo[] types = (NTypeInfo[])builder.typesByClass.values().toArray(new NTypeInfo[builder.typesByClass.size()]);
          HashMap typesBySpec = new HashMap();
          for (int i=0;i < types.length;i++)
          {
              typesBySpec.put(types[i].typeSpec.toString(),types[i]);
          }

          NAdapterInfo[] adapters = new NAdapterInfo[registry.db.adapters.length + builder.adapterBuilds.size()];
          System.arraycopy(registry.db.adapters, 0, adapters, 0, registry.db.adapters.length);
          for (int i=0;i < builder.adapterBuilds.size();i++)
          {
              adapters[i+registry.db.adapters.length] =  ((AdapterBuild)builder.adapterBuilds.get(i)).info;
          }

          // sort off the typesByOrdScheme
          String[] ordSchemes = builder.sortOrdSchemes();

          // sort off the typesByFileExt
          String[] fileExts = builder.sortFileExts();

          // modulesByName
          HashMap modulesByName = new HashMap();
          // putAll then put replaces the old name entry of a reloaded module with its new info.
          modulesByName.putAll(registry.db.modulesByName);
          for (int i=0;i < newModInfos.length;i++)
          {
              modulesByName.put(newModInfos[i].getModuleName(), newModInfos[i]);
          }

          // add agents whose targets are not in the same module
          for (int i=0;i < builder.moduleBuilds.length;i++)
          {
              for (Iterator it = builder.moduleBuilds[i].agentTypesByTargetSpec.keySet().iterator();it.hasNext();)
              {
                  String targetSpec = (String)it.next();
                  NTypeInfo target =  (NTypeInfo)typesBySpec.get( targetSpec );
                  NTypeInfo[] agents = (NTypeInfo[])builder.moduleBuilds[i].agentTypesByTargetSpec.get( targetSpec );
                  target.agents = (NTypeInfo[])ArrayUtil.add(target.agents, agents);
              }
          }
          registry.db.modules = modules;
          registry.db.modulesByName = modulesByName;
          registry.db.types   = types;
          registry.db.typesBySpec = typesBySpec;
          registry.db.defs = builder.defs;
          registry.db.fileExts = fileExts;
          registry.db.typesByFileExt = builder.typesByFileExt;
          registry.db.ordSchemes = ordSchemes;
          registry.db.lexicons = builder.lexicons;
          registry.db.typesByOrdScheme = builder.typesByOrdScheme;
          registry.db.adapters = adapters;
      }

  }

  /**
   * Removes a registered module's contributions from registry.db. The archive is reread with
   * forceLoad to learn which defs, file extensions, ord schemes, lexicons and adapters the module
   * declares, and those are removed from the shared maps. The module's slot then gets the fresh
   * info, the old info's types are emptied, and the module manager is told to unload it. The
   * module must be registered, must not be an autoload module unless it is reloadable, and its
   * .jar must exist.
   */
  static void unloadModule(NRegistry registry, String moduleName)
    throws Exception
  {
      NModuleInfo oldInfo = (NModuleInfo)registry.db.modulesByName.get(moduleName);
      if (oldInfo == null)
      {
          throw new Exception("Module not loaded.");
      }
      // autoload=true with reloadable=false is refused; any module with autoload=false, or any
      // reloadable one, may be unloaded.
      if (oldInfo.isAutoloadModule && !oldInfo.isReloadableModule)
      {
          throw new Exception("Module must not be autoload or must be reloadable");
      }

      File dir = new File(Nre.bajaHome, "modules");
      File file = new File(dir, moduleName + ".jar");

      if (!file.exists())
      {
        throw new ModuleNotFoundException(moduleName);
      }

      // The archive is read before the lock is taken, so the file read does not hold the registry
      // monitor.
      ModuleBuild build = readModule(file, true, true);


      synchronized (registry)
    {
          // typesBySpec is the live map of registry.db and is changed in place; every type equal
          // to one of the old info's types is dropped from both the array and that map.
          TypeInfo[] removedTypes = oldInfo.getTypes();
          NTypeInfo[] types  = registry.db.types;
          HashMap  typesBySpec = registry.db.typesBySpec;

          if (Builder.typeInfoArrayClass == null)
          {
              Builder.typeInfoArrayClass = Builder.classForName("[Lcom.tridium.sys.registry.NTypeInfo;",false);
          }
          Array array = new Array(Builder.typeInfoArrayClass);

          for (int i=0;i < types.length;i++)
          {
              boolean found = false;
              for (int j=0;j < removedTypes.length;j++)
              {
                  if (types[i].equals(removedTypes[j]))
                  {
                      found = true;
                      typesBySpec.remove(types[i].getTypeSpec().toString());
                      break;
                  }
              }
              if (found == false)
              {
                  array.add(types[i]);
              }
          }
          types = (NTypeInfo[])array.trim();

          // Only the values this module declares are removed from each def key; a key left with no
          // values is removed.
          HashMap defs = registry.db.defs;
          Iterator it = build.defs.keySet().iterator();
          while(it.hasNext())
          {
              Object key = it.next();
              // Keys the db no longer holds are skipped, so a module declaring a key that was
              // removed already does no harm.
              String[] left = (String[])defs.get(key);
              if (left == null) continue;
              String[] mine = (String[])build.defs.get(key);
              for (int i=0; i<mine.length; ++i) left = (String[])ArrayUtil.removeOne(left, mine[i]);
              if (left.length == 0) defs.remove(key);
              else defs.put(key, left);
          }

          // rebuild fileExts without the module's extensions
          String[] fileExts = registry.db.fileExts;
          HashMap  typesByFileExt = registry.db.typesByFileExt;
          HashMap  removedTypesByFileExt = build.typesByFileExt;

          if (Builder.stringArrayClass == null)
          {
              Builder.stringArrayClass = Builder.classForName("[Ljava.lang.String;",false);
          }
          array = new Array(Builder.stringArrayClass);

          // An extension is dropped from fileExts and from the live typesByFileExt map whenever
          // the reread build maps it, whichever registered type the map currently points to.
          for (int i=0;i < fileExts.length;i++)
          {
              boolean found = false;
              for (Iterator remove = removedTypesByFileExt.keySet().iterator();remove.hasNext();)
              {
                  if (fileExts[i].equals(remove.next()))
                  {
                      typesByFileExt.remove(fileExts[i]);
                      found = true;
                  }
              }

              if (found == false)
              {
                  array.add(fileExts[i]);
              }
          }
          fileExts = (String[])array.trim();

          // rebuild ordSchemes without the module's schemes
          String[] ordSchemes = registry.db.ordSchemes;
          HashMap  typesByOrdScheme = registry.db.typesByOrdScheme;
          HashMap  removedTypesByOrdScheme = build.typesByOrdScheme;

          if (Builder.stringArrayClass == null)
          {
              Builder.stringArrayClass = Builder.classForName("[Ljava.lang.String;",false);
          }
          array = new Array(Builder.stringArrayClass);

          // Same filtering as for file extensions: each ord scheme the reread build maps is
          // removed from the array and from the live typesByOrdScheme map.
          for (int i=0;i < ordSchemes.length;i++)
          {
              boolean found = false;
              for (Iterator remove = removedTypesByOrdScheme.keySet().iterator();remove.hasNext();)
              {
                  if (ordSchemes[i].equals(remove.next()))
                  {
                      typesByOrdScheme.remove(ordSchemes[i]);
                      found = true;
                  }
              }

              if (found == false)
              {
                  array.add(ordSchemes[i]);
              }
          }

          ordSchemes = (String[])array.trim();

          // remove the module's lexicons
          HashMap lexicons = registry.db.lexicons;
          // Lexicon keys are built by readManifest as module name, optional language and container
          // module, so the reread build produces the same keys the module registered.
          it = build.lexicons.keySet().iterator();
          while(it.hasNext())
          {
              lexicons.remove(it.next());
          }

          NAdapterInfo[] adapters = registry.db.adapters;
          ArrayList removeAdapters = build.adapterBuilds;

          if (Builder.adapterInfoArrayClass == null)
          {
              Builder.adapterInfoArrayClass = Builder.classForName("[Lcom.tridium.sys.registry.NAdapterInfo;",false);
          }
          array = new Array(Builder.adapterInfoArrayClass);
          // Adapters are matched with equals against the freshly built NAdapterInfo objects of the
          // reread build, so removal follows how NAdapterInfo defines equality.
          for (int i=0;i < adapters.length;i++)
          {
              boolean found = false;
              for (int j=0;j < removeAdapters.size();j++)
              {
                  if (adapters[i].equals( ((AdapterBuild) removeAdapters.get(j)).info ))
                  {
                      found = true;
                      break;
                  }
              }
              if (found == false)
              {
                  array.add(adapters[i]);
              }
          }

          adapters = (NAdapterInfo[])array.trim();

          // replace the module entry in the database with new info
          NModuleInfo[] modules = registry.db.modules;
          // The modules array is changed in place. modulesByName is not touched, so it still maps
          // the name to oldInfo, which is what a following loadModule sees as the registered
          // module.
          for (int i=0;i<modules.length;i++)
          {
              if (modules[i].getModuleName().equals(oldInfo.getModuleName()))
              {
                  modules[i] = build.info;
      }
          }

          registry.db.modules = modules;
          registry.db.types   = types;
          registry.db.typesBySpec = typesBySpec;
          registry.db.defs = defs;
          registry.db.fileExts = fileExts;
          registry.db.typesByFileExt = typesByFileExt;
          registry.db.ordSchemes = ordSchemes;
          registry.db.typesByOrdScheme = typesByOrdScheme;
          registry.db.lexicons = lexicons;
          registry.db.adapters = adapters;

          // Anyone still holding oldInfo now sees no types for it.
          oldInfo.types = NTypeInfo.noTypes;

          // The module manager is called last, after registry.db no longer lists the module's
          // types, and still under the registry lock.
          Nre.moduleManager.unloadModule(moduleName);
      }
  }

  /**
   * Each step takes the registry lock on its own, so between the unload and the load another
   * thread can see the module without its types. Both checks here throw before anything is
   * changed.
   */
  static void reloadModule(NRegistry registry, String moduleName)
    throws Exception
  {
      NModuleInfo info = (NModuleInfo)registry.db.modulesByName.get(moduleName);
      if (info == null)
      {
          throw new BajaRuntimeException("Module not loaded");
      }
      if (!info.isReloadableModule)
      {
          throw new BajaRuntimeException("Cannot reload this module");
      }

      // force unload
      Builder.unloadModule(registry, moduleName);

      // load it again
      Builder.loadModule(registry, moduleName);
  }
  ////////////////////////////////////////////////////////////////
  // Clean registry
  ////////////////////////////////////////////////////////////////

  private static final void clean(NRegistry registry)
    throws Exception
  {
    // delete everything
    FileUtil.delete(registry.dir());
  }

  ////////////////////////////////////////////////////////////////
  // Read all modules
  ////////////////////////////////////////////////////////////////

  private static final ModuleBuild[] load()
    throws Exception
  {
    // The trace is guarded so the message is only built when trace logging is on.
    if (Builder.log.isTraceOn())
    {
      Builder.log.trace("Builder.read");
    }

    // sort the module files by name
    File dir = new File(Nre.bajaHome, "modules");
    File[] files = dir.listFiles();
    // Sorting by file name fixes the module order, and init gives ids in that order: with a.jar
    // and b.jar both readable, a gets id 0 and b gets id 1.
    SortUtil.sort(files, files, new Comparator()
    {
      public final int compare(Object a, Object b)
      {
        return ((File)a).getName().compareTo(((File)b).getName());
      }
    });

    // read each module into a module build; we skip
    // ones whose manifest is not for nre or not installable
    ArrayList list = new ArrayList();
    for (int i=0; i<files.length; ++i)
    {
      File file = files[i];
      Builder.skipFiles.clear();
      if (file.getName().endsWith(".jar") || file.getName().endsWith(".sjar"))
      {
        try
        {
          // withDepends is false, so dependency elements are not parsed during a full rebuild.
          ModuleBuild mb = readModule(file, false);
          if (mb == null)
          {
             skipFiles.add(file.getName());
          }
          else
          {
            list.add(mb);
          }
        }
        catch (Throwable e)
        {
          // A module that cannot be read is logged and left out; the rebuild goes on with the
          // others.
          log.error("Cannot read module " + file.getName(), e);

        }
      }
    }

    return (ModuleBuild[]) list.toArray(new ModuleBuild[list.size()]);
  }

  private static final ModuleBuild readModule(File file, boolean withDepends)
    throws Exception
  {
    // Delegates with forceLoad false, so non-autoload, non-reloadable modules yield only their
    // header fields.
    return readModule(file, withDepends, false);
  }

  private static final ModuleBuild readModule(File file, boolean withDepends, boolean forceLoad) throws Exception
  {
    if (Builder.log.isTraceOn())
    {
      Builder.log.trace("Builder.read \"" + file.getName() + "\"...");
    }

    // get manifest inputstream
    JarFile jf = new JarFile(file);
    // The upper-case manifest path is tried first and the lower-case one second; an archive with
    // neither is not a module.
    JarEntry man = jf.getJarEntry("META-INF/module.xml");
    if (man == null)
    {
      //allow for lowercase file name
      man = jf.getJarEntry("meta-inf/module.xml");

    }
    if (man == null)
    {
      throw new ModuleException("Module missing META-INF/module.xml: " + file);
      }

    // parse manifest
    InputStream in = new BufferedInputStream(man.getInputStream());
    XElem xmanifest = XParser.make(in).parse();
    ModuleBuild module = Builder.readManifest(xmanifest, jf, withDepends, forceLoad);
    // The archive is closed before the null return because the caller gets nothing that could
    // close it.
    if (module == null)
    {
      jf.close();
      return null; // not an nre module or not installable
    }

      // The archive extension is stripped, e.g. "foo.jar" or "foo.sjar" both give "foo"; the
      // comparison below is case-sensitive.
      String name = file.getName();
      if (name.endsWith(".jar"))
      {
          name = name.substring(0,name.length()-".jar".length());
      }
      else if(name.endsWith(".sjar"))
      {
          name = name.substring(0,name.length()-".sjar".length());
      }

    if (!name.equals(module.info.moduleName))
    {
      throw new ModuleException("File name does not match manifest: " + name);
    }

    // hasPalette is true when the archive has a module.palette entry at its root.
    module.info.hasPalette = jf.getJarEntry("module.palette") != null;

    // cleanup
    jf.close();

    // fill in snapshot size/timestamp
    module.snapshot.size = file.length();
    // Size and timestamp go into the snapshot that writeChecksum stores under the module name.
    module.snapshot.timestamp = file.lastModified();



    return module;
  }

  private static final ModuleBuild readManifest(XElem x, JarFile file, boolean withDepends, boolean forceLoad)
  {
    // make sure manifest is for nre and installable
    if (!x.getb("nre", true) || !x.getb("installable", true))
    {
      return null;
    }

    // map module substance to a NModuleInfo
    ModuleBuild mb = new ModuleBuild();
    mb.info.moduleName     = x.get("name");
    mb.info.bajaVersion    = new Version(x.get("bajaVersion"));
    mb.info.vendor         = x.get("vendor");
    mb.info.vendorVersion  = new Version(x.get("vendorVersion"));
    mb.info.description    = x.get("description");
    // A missing buildMillis counts as 0; a non-numeric value throws NumberFormatException out of
    // this method to the caller's handler.
    mb.info.buildTime      = Long.parseLong(x.get("buildMillis", "0"));
    mb.info.moduleContent  = x.get("archiveInstall", "doc");
    // autoload defaults to true and reloadable to false when the attributes are absent.
    mb.info.isAutoloadModule = x.getb("autoload", true);
    mb.info.isReloadableModule = x.getb("reloadable", false);

    // also map module name into snapshot
    mb.snapshot.name = mb.info.moduleName;

      // if autoload mode, or reloadable, or forced, we load more details
      if (mb.info.isAutoloadModule || forceLoad || mb.info.isReloadableModule)
      {
        // extract defs
      XElem xdefs = x.elem("defs");
      if (xdefs != null)
      {
        // Repeated def names collect their values: two def elements named x with values 1 and 2
        // give x mapped to [1, 2]. A bad def element is logged and skipped.
        for (int i=0, len = xdefs.contentSize(); i<len; ++i)
        {
          try
          {
            XElem xdef = xdefs.elem(i);
            if (!xdef.name().equals("def")) continue;
            String key = xdef.get("name");
            String val = xdef.get("value");
            String[] a = (String[]) mb.defs.get(key);
            if (a != null) a = (String[])ArrayUtil.addOne(a, val);
            else a = new String[] { val };
            mb.defs.put(key, a);
          }
          catch (Exception e) { Builder.log.error("Error on def in \"" + mb.info.moduleName + "\"", e); }
        }
      }

        // extract lexicons
        XElem xlexicons = x.elem("lexicons");
        if (xlexicons != null)
        {
          // Every lexicon in the element shares the one brand, which is empty when the attribute
          // is missing.
          String brand = xlexicons.get("brand", "");
          XElem[] xlexicon = xlexicons.elems("lexicon");
          for (int i=0; i<xlexicon.length; ++i)
          {
            try
            {
              XElem e = xlexicon[i];
              LexiconInfo info = new NLexiconInfo(e, brand, mb.info.moduleName);
              String key = info.getModuleName();
              String lang = info.getLanguage();
              String lexName = info.getContainerModuleName();
              // The lexicon's last-modified time is the archive's, since the lexicon is read from
              // it.
              info.setLastModified(file.getFile().lastModified());

              // The key is module, optional language, then container, e.g. module foo, language fr
              // and container bar give "foo-fr-bar", and with no language "foo-bar".
              if (lang != null && lang.length() > 0)
              {
                key += '-' + lang;
              }
              key += '-' + lexName;

              mb.lexicons.put(key,info);
            }
            catch (Exception e) { Builder.log.error("Error on lexicon in \"" + mb.info.moduleName + "\"", e); }
          }
        }

        // extract routes for types in this module
        XElem xtypes = x.elem("types");
        if (xtypes != null)
        {
          XElem[] xtype = xtypes.elems("type");
          // The array is sized to the number of type elements, then trimmed to the types that were
          // read, in step with typeBuilds.
          mb.info.types = new NTypeInfo[xtype.length];
          for (int i=0; i<xtype.length; ++i)
          {
            try
            {
              TypeBuild tb = Builder.readType(file, mb, xtype[i]);
              // Writing at typeBuilds.size() keeps info.types index-aligned with typeBuilds, which
              // init relies on; with 3 type elements where the second throws, slots 0 and 1 are
              // filled and the array is trimmed to length 2.
              mb.info.types[mb.typeBuilds.size()] = tb.info;
              mb.typeBuilds.add(tb);
            }
            catch (Throwable e) { Builder.log.error("Error on type \"" + mb.info.moduleName + ":" + xtype[i].get("name", "???") + '"', e); }
          }
          NTypeInfo[] read = new NTypeInfo[mb.typeBuilds.size()];
          System.arraycopy(mb.info.types, 0, read, 0, read.length);
          mb.info.types = read;
        }
      }

      // extract dependencies
      if (withDepends)
      {
        XElem xdepends = x.elem("dependencies");
        if (xdepends != null)
        {
          XElem[] xd = xdepends.elems("dependency");
          // One NDependencyInfo per dependency element, each pointing back to its owner module;
          // without a dependencies element the array is empty.
          mb.info.depends = new NDependencyInfo[xd.length];
          for (int i=0; i<xd.length; ++i)
          {
            mb.info.depends[i]= new NDependencyInfo(xd[i]);

              // set the owner module of the dependency
              ((NDependencyInfo)mb.info.depends[i]).module = mb.info;
          }
        }
        else mb.info.depends = new NDependencyInfo[0];
      }

    return mb;
  }

  private static final TypeBuild readType(JarFile file, ModuleBuild mb, XElem x)
    throws Exception
  {
    // create type build and type info
    String name = x.get("name");
    TypeBuild tb = new TypeBuild(mb, BTypeSpec.make(mb.info.moduleName, name));

    // map ordScheme
    String ordScheme = x.get("ordScheme", null);
    if (ordScheme != null)
    {
      // Ord schemes are stored in lower case. Within one module the first type to claim a scheme
      // keeps it in the map and later ones only log a warning, though tb.ordScheme is still set
      // for each.
      ordScheme = TextUtil.toLowerCase(ordScheme);
      tb.ordScheme = ordScheme;
      if (mb.typesByOrdScheme.get(ordScheme) != null)
      {
        Builder.log.warning("Multiple types registered for ordScheme \"" + ordScheme + '"');
      }
      else
      {
        mb.typesByOrdScheme.put(ordScheme, tb.info);
      }
    }

    // map file representation
    XElem file2 = x.elem("file");
    if (file2 != null) Builder.readFile(tb, file2);

    // map agent
    XElem agent = x.elem("agent");
    if (agent != null) Builder.readAgent(tb, agent);

    // map adapter
    XElem adapter = x.elem("adapter");
    if (adapter != null) Builder.readAdapter(tb, adapter);

    // extract class modifiers, super class, and interfaces
    tb.info.className = x.get("class");
    // A .jar type gets its modifiers, super class and interfaces from scanning its class file; an
    // .sjar type gets them from manifest attributes; any other archive name throws.
    if (file.getFile().getName().endsWith(".jar"))
    {
      // The class name becomes an entry path, e.g. a.b.C is looked up as a/b/C.class.
      JarEntry e = file.getJarEntry(tb.info.className.replace('.','/')+".class");
      if (e == null)
      {
        Builder.log.error("Missing class for \"" + tb + '"');
        // On a missing class the TypeBuild is returned early, without modifiers or super class and
        // without being put into the module's spec and class maps, but readManifest still adds it
        // to typeBuilds.
        return tb;
      }
      ClassScanner scanner = new ClassScanner();
      scanner.scan(e.getInputStream());
      tb.info.modifiers = scanner.modifiers;
      tb.superClass = scanner.superClass;
      tb.interfaceClasses = scanner.interfaces;
      // The type is kept even without a loadType call; only an error is logged.
      if (!scanner.hasLoadType)
      {
        Builder.log.error("Missing Sys.loadType() " + tb);
      }
    }
    else if (file.getFile().getName().endsWith(".sjar"))
    {
      // no class file to scan, so default the super class to BComponent
      if (componentArrayClass == null)
      {
        // With array false classForName returns BComponent's Class, and its getName gives the
        // fully qualified class name used as the default for the extends attribute.
        componentArrayClass = classForName("[Ljavax.baja.sys.BComponent;",false);
      }

      tb.superClass = x.get("extends", componentArrayClass.getName());

      // read interfaces from the manifest
      Builder.readInterfaces(tb, x);

      // assume the type is public
      int mod = Modifier.PUBLIC;

      // check if the type is abstract
      String abstractApi = x.get("abstract", "false");
      if (abstractApi.equalsIgnoreCase("true")) {
        mod |= Modifier.ABSTRACT;
      }

      // check if the type is final
      String finalApi = x.get("final", "false");
      if (finalApi.equalsIgnoreCase("true")) {
        mod |= Modifier.FINAL;
      }

      // assign the modifier flag
      tb.info.modifiers = mod;
    }
    else throw new IllegalStateException();

    // map to maps
    NTypeInfo e = (NTypeInfo)mb.typesBySpec.get(tb.toString());
    // Within one module the first type with a spec or a class name keeps the map entry; a
    // duplicate is logged but is still returned and kept in typeBuilds.
    if (e != null) Builder.log.error("Duplicate typespec " + e + " & " + tb);
    else mb.typesBySpec.put(tb.toString(), tb.info);

    e = (NTypeInfo)mb.typesByClass.get(tb.info.className);
    if (e != null) Builder.log.error("Duplicate classes " + e + " & " + tb);
    else mb.typesByClass.put(tb.info.className, tb.info);

    return tb;
  }

  private static final void readFile(TypeBuild tb, XElem file)
  {
    try
    {
      // Only ext children count; names are lowered, and the first type in the module to claim an
      // extension keeps it.
      for (int i=0, len = file.contentSize(); i<len; ++i)
      {
        XElem e = file.elem(i);
        if (e.name().equals("ext"))
        {
          String ext = TextUtil.toLowerCase( e.get("name") );
          NTypeInfo e2 = (NTypeInfo)tb.moduleBuild.typesByFileExt.get(ext);
          if (e2 != null)
          {
            Builder.log.warning("Duplicate files for ext \"" + ext + "\": " + e2 + " & " + tb);
          }
          else
          {
            tb.moduleBuild.typesByFileExt.put(ext, tb.info);
          }
        }
      }
    }
    catch (Throwable e) { Builder.log.error("Cannot map type as file \"" + tb + '"', e); }
  }


  private static final void readAgent(TypeBuild tb, XElem agent)
  {
    try
    {
      tb.info.agentInfo = new NAgentInfo(tb.info);

      // Without requiredPermissions the agent requires adminWrite.
      String reqPerms = agent.get("requiredPermissions", null);
      if (reqPerms != null)
         tb.info.agentInfo.permissions = BPermissions.make(reqPerms);
      else
    tb.info.agentInfo.permissions = BPermissions.adminWrite;

      tb.info.agentInfo.appName = agent.get("app", null);

      String bDefault = agent.get("default", null);

      // defaultPreferrence becomes 1 for "true" and 2 for "false", in any case; any other value or
      // no attribute leaves it as it was.
      if (bDefault!=null && bDefault.equalsIgnoreCase("true"))
        tb.info.agentInfo.defaultPreferrence = 1;
      else if (bDefault!=null && bDefault.equalsIgnoreCase("false"))
        tb.info.agentInfo.defaultPreferrence = 2;

      for (int i=0; i<agent.contentSize(); ++i)
      {
        XElem on = agent.elem(i);
        // The on elements only record target spec strings; agentToTarget resolves them after every
        // module has been read.
        if (on.name().equals("on")) tb.addAgentOn(on.get("type"));
      }
    }
    catch(XException e)
    {
      Builder.log.error("Cannot map type as agent \"" + tb + "\": " + e);
      // Clearing both fields on failure keeps a half-read agent out of agentToTarget and out of
      // the registry.
      tb.info.agentInfo = null;
      tb.agentsOn = null;
    }
    catch (Throwable e)
    {
      Builder.log.error("Cannot map type as agent \"" + tb + '"', e);
      tb.info.agentInfo = null;
      tb.agentsOn = null;
    }
  }


  private static final void readAdapter(TypeBuild tb, XElem adapter)
  {
    try
    {
      AdapterBuild ab = new AdapterBuild(tb);
      ab.fromSpec = adapter.get("from");
      ab.toSpec   = adapter.get("to");
      // The add comes last, so an adapter whose attributes fail to read never reaches
      // adapterBuilds.
      tb.moduleBuild.adapterBuilds.add(ab);
    }
    catch(XException e)
    {
      Builder.log.error("Cannot map type as adapter \"" + tb + "\": " + e);
    }
    catch (Throwable e)
    {
      Builder.log.error("Cannot map type as adapter \"" + tb + '"', e);
    }
  }

  private static final void readInterfaces(TypeBuild tb, XElem x)
  {
    XElem ifaces = x.elem("interfaces");
    if (ifaces != null)
    {
      XElem[] id = ifaces.elems("interface");
      String[] names = new String[id.length];
      // Interface class names come from the manifest; with no interfaces element the type gets an
      // empty array.
      for (int i=0; i<id.length; ++i) names[i] = id[i].get("class");
      tb.interfaceClasses = names;
    }
    else
    {
      tb.interfaceClasses = new String[0];
    }
  }

  ////////////////////////////////////////////////////////////////
  // Build up maps
  ////////////////////////////////////////////////////////////////

  private final void init(ModuleBuild[] moduleBuilds, NRegistry registry)
  {
    // init the reverse lookup maps with current known types
    typesByFileExt.putAll(registry.db.typesByFileExt);
    typesByOrdScheme.putAll(registry.db.typesByOrdScheme);
    typesBySpecString.putAll(registry.db.typesBySpec);
    defs.putAll(registry.db.defs);
    lexicons.putAll(registry.db.lexicons);

    for (int i=0;i < registry.db.types.length;i++)
    {
        typesByClass.put(registry.db.types[i].className, registry.db.types[i]);
    }


    // init the remainder
    init(moduleBuilds, registry.db.modules.length, registry.db.types.length);
  }

  /**
   * Ids follow the order of moduleBuilds: with 40 modules and 900 types registered and new modules
   * of 3 and 2 types, the modules get ids 40 and 41 and their types 900 to 904.
   */
  private final void init(ModuleBuild[] moduleBuilds, int moduleStart, int typeStart)
  {
    // assign module ids and collect the module data
    this.moduleBuilds = moduleBuilds;
    for (int i=0; i<moduleBuilds.length; ++i)
    {
      ModuleBuild m = moduleBuilds[i];
      m.info.id = i + moduleStart;

      // types
      for (int j=0; j<m.info.types.length; ++j)
      {
        NTypeInfo s = m.info.types[j];
        // This relies on info.types[j] and typeBuilds.get(j) describing the same type, which
        // readManifest keeps true.
        TypeBuild t = (TypeBuild) m.typeBuilds.get(j);
        // Type ids are typeStart plus positions in typeBuilds, which holds only the types of this
        // build.
        s.id = typeStart + typeBuilds.size();
        typeBuilds.add(t);
        typesBySpecString.put(s.typeSpec.toString(), t.info);
        typeBuildsBySpecString.put(s.typeSpec.toString(), t);
      }

      // ordSchemes
      Iterator it = m.typesByOrdScheme.keySet().iterator();
      while(it.hasNext())
      {
        String key = (String) it.next();
        // Across modules the first one in moduleBuilds order keeps an ord scheme; that order is
        // file-name order in a rebuild and HashMap order on the incremental paths.
        if (typesByOrdScheme.containsKey(key))
        {
          Builder.log.warning("Multiple types registered for ordScheme \"" + key + '"');
        }
        else
        {
          typesByOrdScheme.put(key, m.typesByOrdScheme.get(key));
        }
      }

      // file exts
      it = m.typesByFileExt.keySet().iterator();
      while(it.hasNext())
      {
        String ext = (String) it.next();
        NTypeInfo e1 = (NTypeInfo)typesByFileExt.get(ext);
        NTypeInfo t2 = (NTypeInfo)m.typesByFileExt.get(ext);
        if (e1 != null)
        {
          Builder.log.warning("Duplicate files for ext \"" + ext + "\": " + e1 + " & " + t2);
        }
        else
        {
          typesByFileExt.put(ext, t2);
        }
      }

      // class maps
      it = m.typesByClass.keySet().iterator();
      while(it.hasNext())
      {
        String cls = (String) it.next();
        NTypeInfo e2 = (NTypeInfo)m.typesByClass.get(cls);
        NTypeInfo e1 = (NTypeInfo)typesByClass.get(cls);
        if (e1 != null)
        {
          Builder.log.error("Duplicate classes " + e1 + " & " + e2);
        }
        else
        {
          typesByClass.put(cls, e2);
        }
      }

      // defs
      it = m.defs.keySet().iterator();
      while(it.hasNext())
      {
        String key = (String) it.next();
        String[] a2 = (String[]) m.defs.get(key);
        String[] a1 = (String[]) defs.get(key);
        // Def values from several modules are concatenated under the shared key rather than
        // replaced.
        if (a1 == null) defs.put(key, a2);
        else defs.put(key, (String[])ArrayUtil.add(a1, a2));
      }

      // lexicons
      it = m.lexicons.keySet().iterator();
      while(it.hasNext())
      {
        String key = (String) it.next();
        LexiconInfo info = (LexiconInfo) m.lexicons.get(key);
        if (info != null)
        {
          // A later module with the same lexicon key replaces the earlier entry.
          lexicons.put(key, info);
        }
      }

      // adapters
      adapterBuilds.addAll(m.adapterBuilds);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Resolve super types and interfaces.
  ////////////////////////////////////////////////////////////////

  private final void resolveSuperAndInterfaces()
  {
    // Each type is resolved on its own, so one failure is logged without stopping the others.
    for (int i=0, timesLen=typeBuilds.size(); i<timesLen; ++i)
    {
      TypeBuild tb = (TypeBuild) typeBuilds.get(i);
      try
      {
        resolveSuperAndInterfaces(tb);
      }
      catch (Throwable e)
      {
        Builder.log.error("Cannot resolve type \"" + tb + '"', e);
      }
    }
  }

  private final void resolveSuperAndInterfaces(TypeBuild tb)
    throws Exception
  {
    // map super class
    if (!tb.info.isInterface() && tb.superClass != null)
    {
      // Super classes are found by class name in typesByClass, which includes registered types on
      // the incremental paths; only the class with the root name BObject may have no super type
      // without an error.
      tb.info.superType = (NTypeInfo)typesByClass.get(tb.superClass);
      if (tb.info.superType == null &&
          !tb.info.className.equals("javax.baja.sys.BObject"))
      {
        Builder.log.error("Missing super type \"" + tb.superClass + "\" for \"" + tb + '"');
      }
    }

    // map interface classes
    ArrayList ifaces = null;
    if (tb.interfaceClasses != null)
    for (int i=0, len = tb.interfaceClasses.length; i<len; ++i)
    {
      String ic = tb.interfaceClasses[i];
      NTypeInfo t = (NTypeInfo)typesByClass.get(ic);
      if (t == null)
      {
        // only report missing interfaces whose simple name starts with "BI"
        int sep = ic.lastIndexOf('$');
        if (sep < 0) sep = ic.lastIndexOf('.');
        if (sep > 0 && sep < ic.length()-3)
        {
          if (ic.charAt(sep+1) == 'B' && ic.charAt(sep+2) == 'I')
          Builder.log.error("Missing interface type \"" + ic + "\" for \"" + tb + '"');
        }
      }
      else
      {
        if (ifaces == null) ifaces = new ArrayList();
        ifaces.add(t);
      }
    }

    // finalize interface types
    if (ifaces != null)
    {
      // When no interface resolved, info.interfaces is left as it was.
      tb.info.interfaces = (NTypeInfo[]) ifaces.toArray(new NTypeInfo[ifaces.size()]);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Resolve all isTypes
  ////////////////////////////////////////////////////////////////

  private final void resolveIsTypes()
  {
    for (int i=0, timesLen=typeBuilds.size(); i<timesLen; ++i)
    {
      TypeBuild tb = (TypeBuild) typeBuilds.get(i);
      try
      {
        resolveIsTypes(tb);
      }
      catch (Throwable e)
      {
        Builder.log.error("Cannot resolve type \"" + tb + '"', e);
      }
    }
  }

  private final void resolveIsTypes(TypeBuild tb)
    throws Exception
  {
    Builder.IsMap map = new Builder.IsMap();

    // super classes
    for (NTypeInfo s=tb.info; s != null; s=s.superType)
    {
      map.add(s);
    }

    // interfaces of the type and its super classes
    for (NTypeInfo s = tb.info; s != null; s=s.superType)
    {
      mapInterfaces(map, s);
    }

    tb.info.is = map.toArray();
  }

  private final void mapInterfaces(Builder.IsMap map, NTypeInfo s)
  {
    // Interfaces are added when met and their super interfaces are followed recursively; an
    // interface type itself is already in the map from the first loop, so the second add is
    // ignored.
    if (s.isInterface()) map.add(s);
    for (int j=0, k1 = s.interfaces.length; j<k1; ++j)
    {
      mapInterfaces(map, s.interfaces[j]);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Adapters
  ////////////////////////////////////////////////////////////////

  private final void resolveAdapters()
  {
    int len = adapterBuilds.size();
    ArrayList remaining = new ArrayList(len);
    for (int i=0; i<len; ++i)
    {
      AdapterBuild ab = (AdapterBuild) adapterBuilds.get(i);
      try
      {
        // Only adapters whose from and to specs both resolve are kept; the new list replaces
        // adapterBuilds.
        if (resolveAdapter(ab))
          remaining.add(ab);
      }
      catch (Throwable e)
      {
        Builder.log.error("Cannot resolver adapter \"" + ab.info.type + '"', e);
      }
    }
    adapterBuilds = remaining;
  }

  private final boolean resolveAdapter(AdapterBuild ab)
  {
    NTypeInfo src = (NTypeInfo)typesBySpecString.get(ab.fromSpec);
    if (src == null)
    {
      Builder.log.error("Cannot find from type \"" + ab.fromSpec + "\" for \"" + ab.info.type + '"');
      return false;
    }
    // from is set before to is checked, but an adapter whose to type is missing is still dropped.
    ab.info.from = src;

    NTypeInfo dest = (NTypeInfo)typesBySpecString.get(ab.toSpec);
    if (dest == null)
    {
      Builder.log.error("Cannot find to type \"" + ab.toSpec + "\" for \"" + ab.info.type + '"');
      return false;
    }
    ab.info.to = dest;
    return true;
  }

  ////////////////////////////////////////////////////////////////
  // Agent
  ////////////////////////////////////////////////////////////////

  private final void agentize()
  {
    // Targets must collect their agents in agentsList before agentsToArray copies those lists into
    // the infos.
    agentsToTarget();
    agentsToArray();
  }

  private final void agentsToTarget()
  {
    for (int i=0, timesLen=typeBuilds.size(); i<timesLen; ++i)
    {
      TypeBuild tb = (TypeBuild) typeBuilds.get(i);
      try
      {
        agentToTarget(tb);
      }
      catch (Throwable e)
      {
        Builder.log.error("Cannot agentize \"" + tb + '"', e);
      }
    }
  }

  private final void agentToTarget(TypeBuild agent)
    throws Exception
  {
    ArrayList agentsOn = agent.agentsOn;

    if (agentsOn == null) return;


    for (int j=0; j<agentsOn.size(); ++j)
    {
      String targetSpec = (String)agentsOn.get(j);
      NTypeInfo target = (NTypeInfo)typesBySpecString.get(targetSpec);

      if (target == null)
      {
        Builder.log.error("Cannot find agent target type \"" + targetSpec + "\" for \"" + agent + '"');
        continue;
      }

      // targets outside this build are recorded on the agent's module
      TypeBuild tb = (TypeBuild)typeBuildsBySpecString.get(targetSpec);
      if (tb == null)
      {
        agent.moduleBuild.addAgent(agent.info, target);
      }
      else
      {
        tb.addAgent(agent.info);
      }
    }
  }

  private final void agentsToArray()
  {
    for (int i=0, timesLen=typeBuilds.size(); i<timesLen; ++i)
    {
      TypeBuild tb = (TypeBuild) typeBuilds.get(i);
      try
      {
        // info.agents is replaced only when the list has entries; agents aimed at registered
        // targets were handled through the module instead.
        if (tb.agentsList != null && tb.agentsList.size() > 0)
        {
          NTypeInfo[] agents = (NTypeInfo[])tb.agentsList.toArray(new NTypeInfo[tb.agentsList.size()]);
          tb.info.agents = agents;
        }
      }
      catch (Throwable e)
      {
        Builder.log.error("Cannot map agent to array \"" + tb + '"', e);
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Persist
  ////////////////////////////////////////////////////////////////

  private final void write(NRegistry registry)
    throws Exception
  {
    // make registry directory
    registry.dir().mkdirs();

    // write checksum and database
    writeChecksum(registry);
    writeDatabase(registry);
  }

  private final void writeChecksum(NRegistry registry)
    throws Exception
  {
    // get snapshots
    int len = moduleBuilds.length;
    // Snapshots are keyed by module name, one per module read in this build.
    HashMap mods = new HashMap(len*3);
    for (int i=0; i<len; ++i)
    {
      mods.put(moduleBuilds[i].snapshot.name, moduleBuilds[i].snapshot);
    }

    // setup checksum
    RegistryChecksum chk = new RegistryChecksum();
    chk.modules = mods;

    // write checksum file
    chk.write(registry.chkFile());
  }

  private final void writeDatabase(NRegistry registry)
    throws Exception
  {
    // make database
    RegistryDatabase db = new RegistryDatabase();
    // The database lists modules sorted by name, while their ids were assigned earlier in init.
    db.modules = sortModules();

    // map modules by name
    db.modulesByName = new HashMap(db.modules.length*2);
    for (int i=0; i<db.modules.length; ++i)
    {
      db.modulesByName.put(db.modules[i].moduleName, db.modules[i]);
    }

    // types
    db.types = new NTypeInfo[typeBuilds.size()];
    for (int i=0; i<typeBuilds.size(); ++i)
      db.types[i] = ((TypeBuild)typeBuilds.get(i)).info;
    // In a full rebuild the map holds only this build's types, each under its spec string.
    db.typesBySpec = typesBySpecString;

    // metadata
    db.defs = defs;

    // files
    db.fileExts = sortFileExts();
    db.typesByFileExt = typesByFileExt;

    // ord schemes
    db.ordSchemes = sortOrdSchemes();
    db.typesByOrdScheme = typesByOrdScheme;

    // lexicons
    db.lexicons = lexicons;

    // adapters
    db.adapters = new NAdapterInfo[adapterBuilds.size()];
    for (int i=0; i<adapterBuilds.size(); ++i)
    {
      db.adapters[i] = ((AdapterBuild)adapterBuilds.get(i)).info;
    }

    // write database file
    db.write(registry.dbFile());
  }

  private final NModuleInfo[] sortModules()
  {
    // keys[i] is the name of vals[i], so sorting keeps the two arrays index-aligned.
    String[] keys = new String[moduleBuilds.length];
    NModuleInfo[] vals = new NModuleInfo[moduleBuilds.length];
    for (int i=0; i<keys.length; ++i)
    {
      keys[i] = moduleBuilds[i].info.moduleName;
      vals[i] = moduleBuilds[i].info;
    }
    SortUtil.sort(keys, vals);
    return vals;
  }

  private final String[] sortFileExts()
  {
    // The sorted key array is what the database stores as its list of file extensions.
    String[] a = (String[])typesByFileExt.keySet().toArray(new String[typesByFileExt.size()]);
    SortUtil.sort(a);
    return a;
  }

  private final String[] sortOrdSchemes()
  {
    String[] a = (String[])typesByOrdScheme.keySet().toArray(new String[typesByOrdScheme.size()]);
    SortUtil.sort(a);
    return a;
  }

  ////////////////////////////////////////////////////////////////
  // Utility
  ////////////////////////////////////////////////////////////////

  static Class moduleInfoArrayClass = null;
  /**
   * Like moduleInfoArrayClass, each of these fields is filled lazily through classForName with
   * array false, so it holds the element class, not the array class.
   */
  static Class typeInfoArrayClass = null;

  static Class stringArrayClass = null;
  static Class adapterInfoArrayClass = null;
  static Class componentArrayClass = null;


  /**
   * Load a class by name; when array is false, the component type of the named array class is returned.
   */
  static Class classForName(String name, boolean array)
  {
    // With array false the component type is returned, e.g. "[Ljava.lang.String;" gives
    // String.class, while true gives String[].class; a missing class becomes a
    // NoClassDefFoundError with the same message.
    try
    {
      Class cls = Class.forName(name);
      if( !array)
      {
        cls = cls.getComponentType();
      }
      return cls;
    }
    catch(ClassNotFoundException ex)
    {
      String result = ex.getMessage();
      throw new NoClassDefFoundError(result);
    }
  }

  ////////////////////////////////////////////////////////////////
  // ModuleBuild
  ////////////////////////////////////////////////////////////////

  /**
   * Builder maps modules to this internal representation.
   */
  static class ModuleBuild
  {
      /**
       * info and snapshot describe the module; the maps and lists are filled by readManifest and
       * readType and then merged into the Builder's maps by init.
       */
      NModuleInfo info;
      RegistryChecksum.ModuleSnapshot snapshot;
      HashMap defs;
      HashMap lexicons;
      ArrayList typeBuilds;
      HashMap typesByOrdScheme;
      HashMap typesBySpec;
      HashMap typesByClass;
      HashMap typesByFileExt;
      ArrayList adapterBuilds;

      // target spec string to NTypeInfo[] of agents
      HashMap agentTypesByTargetSpec;

    /**
     * Agents are appended per target spec string, so several agents on one registered target end
     * up in one array in the order they were added.
     */
    public void addAgent(NTypeInfo agent, NTypeInfo target)
    {
        NTypeInfo[] array = (NTypeInfo[])agentTypesByTargetSpec.get(target.typeSpec.toString());
        if (array == null)
            array = new NTypeInfo[] {agent};
        else
            array = (NTypeInfo[])ArrayUtil.addOne(array, agent);

        agentTypesByTargetSpec.put(target.typeSpec.toString(), array);

    }


    public String toString()
    {
      return info.toString();
    }

    private final void initFields()
    {
      this.defs = new HashMap();
      this.lexicons = new HashMap();
      this.typeBuilds = new ArrayList();
      this.typesByOrdScheme = new HashMap();
      this.typesBySpec = new HashMap();
      this.typesByClass = new HashMap();
      this.typesByFileExt = new HashMap();
      this.adapterBuilds = new ArrayList();
      this.agentTypesByTargetSpec = new HashMap();
    }

    {
      // This instance initializer runs before any constructor body, so every field is set; id
      // stays -1 until init assigns one.
      initFields();
      this.info = new NModuleInfo(-1);
      this.snapshot = new RegistryChecksum.ModuleSnapshot();
    }
  }

  ////////////////////////////////////////////////////////////////
  // AdapterBuild
  ////////////////////////////////////////////////////////////////

  static class AdapterBuild
  {
    TypeBuild typeBuild;
    NAdapterInfo info;
    String fromSpec;
    String toSpec;

    public String toString()
    {
      return info.toString();
    }

    AdapterBuild(TypeBuild typeBuild)
    {
      this.typeBuild = typeBuild;
      this.info = new NAdapterInfo();
      // The adapter's info names its own type; from and to are filled only when resolveAdapter
      // finds both specs.
      this.info.type = typeBuild.info;
    }
  }

  ////////////////////////////////////////////////////////////////
  // TypeBuild
  ////////////////////////////////////////////////////////////////

  /**
   * Builder utility for storing information about this type
   * which is link to registry.
   */
  static class TypeBuild
  {
      ModuleBuild moduleBuild;
      NTypeInfo info;
      /**
       * superClass and interfaceClasses hold class names that resolveSuperAndInterfaces turns into
       * type infos; agentsOn holds the target specs this type is an agent on, and agentsList
       * collects agents that target this type.
       */
      String superClass;      // used by builder
      String[] interfaceClasses;                   // used by builder
      String ordScheme;
      ArrayList agentsOn;
      ArrayList agentsList;

    public void addAgentOn(String spec)
    {
      // The list is created on first use, so a type that declares no agent targets keeps agentsOn
      // null and agentToTarget skips it.
      if  (agentsOn == null)
        agentsOn = new ArrayList();
      agentsOn.add(spec);
    }

    public void addAgent(NTypeInfo agent)
    {
      if (agentsList == null)
        agentsList = new ArrayList();
      agentsList.add(agent);
    }


    public String toString()
    {
      return info.toString();
    }

    TypeBuild(ModuleBuild moduleBuild, BTypeSpec typeName)
    {
      this.moduleBuild = moduleBuild;
      // The id stays -1 until init assigns it from the build's type count.
      this.info = new NTypeInfo(-1, typeName);
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // IsMap
  //////////////////////////////////////////////////////////////////////////

  static class IsMap
  {
    void add(NTypeInfo s)
    {
      // Repeats are detected by type id and ignored, so the first position a type takes is kept
      // and insertion order is preserved.
      if (byId.get(s.id) != null) return;
      list.add(s);
      byId.put(s.id, s);
    }

    NTypeInfo[] toArray()
    {
      return (NTypeInfo[]) list.toArray(new NTypeInfo[list.size()]);
    }
    private final void initFields()
    {
      this.list = new ArrayList();
      this.byId = new IntHashMap();
    }

    {
      initFields();
    }

    private ArrayList list;
    private IntHashMap byId;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  static final Log log = Log.getLog("sys.registry");
  /**
   * Static and shared across calls, so a file added during one syncFiles pass is skipped by later
   * passes.
   */
  static HashSet skipFiles = new HashSet();

  /**
   * Working state of one build: moduleBuilds and typeBuilds hold only the modules and types being
   * added, while the maps may also hold registered entries copied in by init.
   */
  ModuleBuild[] moduleBuilds;
  ArrayList typeBuilds;
  ArrayList adapterBuilds;
  HashMap typeBuildsBySpecString;
  HashMap typesByFileExt;
  HashMap typesByOrdScheme;
  HashMap typesBySpecString;
  HashMap typesByClass;
  HashMap defs;
  HashMap lexicons;
  private final void initFields()
  {
    this.typeBuilds = new ArrayList();
    this.adapterBuilds = new ArrayList();
    this.typeBuildsBySpecString = new HashMap();
    this.typesByFileExt = new HashMap();
    this.typesByOrdScheme = new HashMap();
    this.typesBySpecString = new HashMap();
    this.typesByClass = new HashMap();
    this.defs = new HashMap();
    this.lexicons = new HashMap();
  }

  /**
   * Only the static methods create a Builder, each for one build that runs init and then the
   * resolve steps in order.
   */
  private Builder()
  {
    initFields();
  }

}
