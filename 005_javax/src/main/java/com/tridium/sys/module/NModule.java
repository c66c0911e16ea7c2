package com.tridium.sys.module;

import com.tridium.sys.Nre;
import com.tridium.util.jar.JarFile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BModule;
import javax.baja.sys.ModuleException;
import javax.baja.sys.ModuleIncompatibleException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * NModule is an in-memory nre implementation of an
 * module.  NModule manages its files, classloader,
 * and type instances.
 */
public class NModule
{
  void init()
  {
    this.bmodule = new BModule(this);
  }

  public String getModuleName()
  {
    return name;
  }

  public String getPreferredSymbol()
  {
    return preferredSymbol;
  }

  public Version getBajaVersion()
  {
    return bajaVersion;
  }

  public String getVendor()
  {
    return vendor;
  }

  public Version getVendorVersion()
  {
    return vendorVersion;
  }

  public String getDescription()
  {
    return description;
  }

  public BModule bmodule()
  {
    return (BModule)bmodule;
  }

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  /**
   * Check to see if this module is compatible with
   * the given baja version.  If not throw ModuleIncompatible
   * exception.  If unspecified, pass null.
   */
  public void checkBajaVersion(Version bajaVersion)
    throws ModuleIncompatibleException
  {
    // Passes when no version is required or the required version is at most this module's, e.g.
    // 3.0 required vs 3.1 present.
    if (bajaVersion == null || bajaVersion.compareTo(this.getBajaVersion()) <= 0) return;

    throw new ModuleIncompatibleException(this.getModuleName() + '-' + bajaVersion);
  }

  /**
   * Check to see if this module is compatible with the given
   * vendor and version.  If not throw ModuleIncompatible
   * exception.  If unspecified, pass null.  Vendor match
   * is case-insensitive.
   */
  public void checkVendor(String vendor, Version vendorVersion)
    throws ModuleIncompatibleException
  {
    // Both parts must pass; null skips that part, and vendor compares ignoring case.
    if ((vendor == null || vendor.equalsIgnoreCase(this.getVendor())) &&
        (vendorVersion == null || vendorVersion.compareTo(this.getVendorVersion()) <= 0) )
    {
      return;
    }

    throw new ModuleIncompatibleException(this.getModuleName() + '-' + vendor + '-' + vendorVersion);
  }

  /**
   * Get the class for the given fully qualified class name.
   */
  public Class loadClass(String className)
    throws ClassNotFoundException
  {
    // System jars load classes through the caller's loader.
    if (isSystemJar)
      return Class.forName(className);
    else
      return Class.forName(className, true, classLoader);
  }

  /**
   * Get as resource url for the given resource path
   */
  public URL getResource(String resPath)
  {
    if (isSystemJar)
      return ClassLoader.getSystemResource(resPath);
    else
      return classLoader.getResource(resPath);
  }

  public ModuleClassLoader getClassLoader()
  {
    return classLoader;
  }

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  /**
   * Get list of type names in this module.  Note
   * that the name should be the name as defined in
   * the Types manifest, not the class name.
   */
  public String[] getTypeList()
  {
    // Built lazily from the types map and sorted; synthesizeType appends to it without sorting.
    if (typeList == null)
    {
      typeList = (String[])types.keySet().toArray(new String[types.size()]);
      SortUtil.sort(typeList);
    }
    // A copy is returned so callers cannot change the cached list.
    String[] clone = new String[typeList.length];
    System.arraycopy(typeList, 0, clone, 0, clone.length);
    return clone;
  }

  /**
   * Return the type instance for the given type name.
   * If the type hasn't been loaded it will be loaded.
   * The specified type name should be the one defined
   * in the types manifest, not the class name.
   */
  public Type getType(String typeName)
    throws TypeException
  {
    Object val = types.get(typeName);
    if (val == null) throw new TypeNotFoundException(name + ':' + typeName);
    // Once registered, the entry holds a Type; before that it holds the class name from
    // module.xml.
    if (val instanceof Type) return (Type)val;

    String className = (String)val;
    try
    {
      // load the class - the static initializer
      // of that class should register itself
      this.loadClass(className);
      val = types.get(typeName);
      if (val == null || !(val instanceof Type))
        throw new TypeException("Class loaded, but didn't register a type " + name + ':' + typeName + '=' + className);
      return (Type)val;
    }
    catch(TypeException e)
    {
      throw e;
    }
    catch(ClassNotFoundException e)
    {
      throw new TypeException("Class not found for type " + name + ':' + typeName + '=' + className);
    }
    catch(ExceptionInInitializerError e)
    {
      Throwable cause = e.getException();
      // The initializer's own failure is used as the cause where present.
      if (cause == null) cause = e;
      throw new TypeException(e.toString() + ' ' + name + ':' + typeName + '=' + className, cause);
    }
    catch(Throwable e)
    {
      throw new TypeException(e.toString() + ' ' + name + ':' + typeName + '=' + className, e);
    }
  }

  /**
   * Register a type.  This should be called
   * by the java class which implements the type
   * in its static initializer.
   */
  public void register(String typeName, Type type)
  {
    types.put(typeName, type);
  }

  /**
   * This method gets called when instrospecting a java type.
   */
  public void register(String typeName, String className)
  {
    types.put(typeName, className);
  }

////////////////////////////////////////////////////////////////
// Other API
////////////////////////////////////////////////////////////////

  public ZipFile getZipFile()
  {
    if (jarFile instanceof JarFile)
      return jarFile.zip;
    else
      return null;
  }

  /**
   * Get and cache a lexicon instance for
   * the given language.
   */
  public final Lexicon getLexicon(String language)
  {
    synchronized(lexicons)
    {
      Lexicon lexicon = (Lexicon)lexicons.get(language);
      if (lexicon == null)
        lexicons.put(language, lexicon=Lexicon.make(this.bmodule(), language));
      return lexicon;
    }
  }

  /**
   * Get and cache a lexicon instance for the current language.
   * If the current language changes, this method picks that up.
   */
  public final Lexicon getLexicon()
  {
    // The cached lexicon is replaced when the system language changes, and the per-language map is
    // reused.
    if (lexicon == null || !lexicon.language.equals(Sys.getLanguage()))
      lexicon = getLexicon(Sys.getLanguage());
    return lexicon;
  }

  public File getFile()
  {
    // Fails for modules with no jar file, such as synthesized ones.
    return this.jarFile.getFile();
  }

  /**
   * Get the classname for the given type name.  Will return null
   * if unknown.
   */
  public String getTypeClassName(String typeName)
  {
    Object val = types.get(typeName);
    if (val == null) return null;
    if (val instanceof String) return (String)val;
    Type t = (Type)val;
    // Once the type is loaded, its class name comes from the Type.
    return t.getTypeClass().getName();
  }

  public boolean isSystemJar()
  {
    return isSystemJar;
  }

  public String toString()
  {
    return name+'-'+vendor+'-'+vendorVersion;
  }

/////////////////////////////////////////////////////////////////
// Utils
/////////////////////////////////////////////////////////////////

  /**
   * Force each type in this module to load its java
   * type implementation.
   */
  public void loadAllTypes()
  {
    String[] names = getTypeList();
    for (int i=0; i<names.length; ++i)
    {
      try
      {
        getType(names[i]);
      }
      catch(TypeException e)
      {
        ModuleManager.log.error("Cannot load type", e);
      }
    }
  }

  /**
   * Return true if this module is a synthetic
   * jar file.  A synthetic jar doesn't actually
   * have any real bytecode files and is just
   * used as a place holder for organizing
   * synthesized types.  Synthetic jars have an
   * extension of "sjar".  Note that embedded
   * jars are always synthetic.
   */
  public boolean isSynthetic()
  {
    // A module with no zip counts as synthetic as well as transient.
    if (this.getZipFile()==null)
      return true;
    else
      return (this.getZipFile().getName().endsWith(".sjar"));
  }

  /**
   * Return true if this module is transient,
   * meaning it has no backing zip file.
   */
  public boolean isTransient()
  {
    boolean result = false;
    if (this.getZipFile()==null)
      result = true;

    return result;
  }

  /**
   * Return true if this module contains the
   * specified package name
   */
  public boolean containsPackage(String pkg)
  {
    // Filled only from types in module.xml; synthesized types add no packages.
    return this.packages.containsKey(pkg);
  }

/////////////////////////////////////////////////////////////////
// XML
/////////////////////////////////////////////////////////////////

  void readXml(XElem elem)
    throws IOException
  {
    readAttributes(elem);
    readDependencies(elem);
    readTypes(elem);
    readExts(elem);

    // post processing
    __postReadXml(elem);
  }

  private final void readAttributes(XElem elem)
    throws IOException
  {
    this.name = elem.get("name");
    // A missing version attribute goes straight into Version; no null check is made here.
    this.bajaVersion = new Version(elem.get("bajaVersion"));
    this.vendorVersion = new Version(elem.get("vendorVersion"));
    this.description = elem.get("description");
    this.vendor = elem.get("vendor");
    this.preferredSymbol = elem.get("preferredSymbol");
  }

  private final void readDependencies(XElem elem)
    throws IOException
  {
    XElem deps = elem.elem("dependencies");
    if (deps == null) return;

    XElem[] elems = deps.elems("dependency");
    ArrayList list = new ArrayList(elems.length);
    for (int i=0; i<elems.length; ++i)
    {
      XElem e = elems[i];
      String name = e.get("name");
      String bajaVeStr    = e.get("bajaVersion", null);
      String vendor = e.get("vendor", null);
      String vendorVeStr  = e.get("vendorVersion", null);
      // Absent version attributes stay null, which the check methods read as no requirement.
      Version bajaVer = bajaVeStr == null ? null : new Version(bajaVeStr);
      Version vendorVer = vendorVeStr == null ? null : new Version(vendorVeStr);
      list.add(new Dependency(name, bajaVer, vendor, vendorVer));
    }
    this.depends = (Dependency[])list.toArray(new Dependency[list.size()]);
  }

  private final void readTypes(XElem elem)
    throws IOException
  {
    XElem typesElem = elem.elem("types");
    if (typesElem == null) return;

    XElem[] elems = typesElem.elems("type");
    for (int i=0; i<elems.length; ++i)
    {
      XElem e = elems[i];
      String name = e.get("name");
      String cls = e.get("class");
      types.put(name, cls);

      int dindex = cls.lastIndexOf('.');
      // A class with no package maps to the empty package name.
      String pkg = dindex==-1 ? "" : cls.substring(0,dindex);
      if (!packages.containsKey(pkg))
        this.packages.put(pkg, pkg);
    }
  }

  private final void readExts(XElem elem)
    throws IOException
  {
    XElem extFilesElem = elem.elem("extFiles");
    if (extFilesElem==null) return;

    XElem[] extFilesArray = extFilesElem.elems("extFile");
    this.extJars = new ModuleExtJar[extFilesArray.length];
    for(int i=0; i<extFilesArray.length; ++i)
      extJars[i] = new ModuleExtJar(extFilesArray[i]);
  }

  /** __postReadXml: Post processing of module read */
  private final void __postReadXml(XElem elem)
  {
    // See if the module is on a list of unsupported modules
    String[] invalidModules = Nre.registryManager.getInvalidModules();
    if (invalidModules == null) return;

    int size = invalidModules.length;
    for (int i=0; i<size; i++)
    {
      String invalid = invalidModules[i];
      if (this.name.equals(invalid))
      {
        // Cleared and frozen so nothing can register types on a blocked module before the
        // exception goes up.
        this.types.clear();
        this.types = Collections.unmodifiableMap(types);
        this.typeList = null;
        throw new ModuleException("Unsupported " + this.name + " module");
      }
    }
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    this.bajaVersion = Version.ZERO;
    this.vendorVersion = Version.ZERO;
    // Defaults to version zero, so a module with no versions passes only checks that require none.
    this.types = new HashMap(63);
    this.packages = new HashMap(10);
    this.lexicons = new HashMap();
  }

  public NModule()
  {
    initFields();
  }

  protected String name;
  protected Version bajaVersion;
  protected Version vendorVersion;
  protected String description;
  protected String vendor;
  protected String preferredSymbol;

  boolean isSystemJar;        // is this a system module
  public JarFile jarFile;           // jar file of module
  protected Dependency[] depends;   // null if no dependencies
  protected ModuleClassLoader classLoader;  // classloader
  String[] typeList;          // list of type names
  protected Map types;     // String names to Type or String class

  protected Map packages;  // String packages

  ModuleExtJar[] extJars;     // ext jars we depend on

  protected Object bmodule;     // BModule
  Lexicon lexicon;            // cached lexicon instance for current language
  HashMap lexicons;           // all the lang -> Lexicon mappings we've loaded so far
}
