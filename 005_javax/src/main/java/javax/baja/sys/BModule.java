package javax.baja.sys;

import com.tridium.sys.module.BModuleTypesContainer;
import com.tridium.sys.module.NModule;

import java.net.URL;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.zip.BZipSpace;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.registry.ModuleInfo;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

public final class BModule
  extends BZipSpace
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get this module's type.
   */
  public final Type getType() { return TYPE; }

  /** 
   * Get the Host of the module space this module is part of.
   */
  public final BHost getHost() 
  { 
    return BModuleSpace.INSTANCE.getHost(); 
  }

  /**
   * Get the session of the module space this module is part of.
   */
  public final BISession getSession() 
  { 
    return BModuleSpace.INSTANCE.getSession(); 
  }  

  protected final BOrd appendFilePathToOrd(BOrd ord, FilePath path)
  {
    // A null ord stays null. An empty ord becomes the path itself, and otherwise the path body is
    // appended to the ord text.
    if (ord == null) return null;
    if (ord.toString().length() == 0) return BOrd.make(path);
    return BOrd.make(ord.toString() + path.getBody());
  }
  

  public final BINavNode getNavParent() 
  { 
    return BModuleSpace.INSTANCE; 
  }

  public final BINavNode getNavChild(String name)
  {
    // The name "types" is matched case-insensitively and always reaches the types container, even
    // if the zip holds an entry with that name.
    if (name.equalsIgnoreCase("types"))
      return BModuleTypesContainer.get(this);

    return super.getNavChild(name);
  }
  
  public final BINavNode[] getNavChildren()
  {
    // The returned array is one longer than the file list. Slot 0 holds the types container and
    // the files fill slots 1 and up in listing order, so an empty module still yields one child.
    BIFile[] kids = listFiles();
    BINavNode[] x = new BINavNode[kids.length+1];
    System.arraycopy(kids, 0, x, 1, kids.length);
    
    x[0] =  BModuleTypesContainer.get(this);
    return x;
  }
  
////////////////////////////////////////////////////////////////
// Module
////////////////////////////////////////////////////////////////

  /** 
   * Get the qualified name of this module.
   */
  public final String getModuleName() { return module.getModuleName(); }

  /** 
   * Return the preferred symbol for the module.
   */
  public final String getPreferredSymbol() { return module.getPreferredSymbol(); }
  
  /** 
   * Get the version of baja which this
   * module was built implementing.
   */
  public final Version getBajaVersion() { return module.getBajaVersion(); }

  /** 
   * Get the vendor of this module.
   */
  public final String getVendor() { return module.getVendor(); }

  /** 
   * Get the vendor's release version of this module.
   */
  public final Version getVendorVersion() { return module.getVendorVersion(); }

  /** 
   * If this module's bajaVersion is not compatible
   * with the specified version then throw 
   * ModuleIncompatibleException.
   */ 
  public final BModule checkBajaVersion(Version version)
    throws ModuleIncompatibleException
  {
    module.checkBajaVersion(version);
    return this;
  }

  /**
   * If this module is not from the specified vendor,
   * or if its vendor version is not compatible then
   * throw ModuleIncompatibleException.
   */
  public final BModule checkVendor(String vendor, Version compatible)
    throws ModuleIncompatibleException
  {
    module.checkVendor(vendor, compatible);
    return this;
  }

  /** 
   * Get a description of the module.
   */
  public final String getDescription() { return module.getDescription(); }
  
  /**
   * Get the ModuleInfo from the registry.  This is the same as executing
   * <code>Sys.getRegistry().getModule(module.getModuleName())</code>.
   */
  public final ModuleInfo getModuleInfo() { return Sys.getRegistry().getModule(getModuleName()); }    
  
  /** 
   * Get the Type for the specified type name
   * defined within this module.
   */
  public final Type getType(String name) throws TypeNotFoundException, TypeException
  {
    return module.getType(name);
  }
  
  /**
   * Load the class with the specified name from this module.
   */
  public final Class loadClass(String className) throws ClassNotFoundException
  {
    return module.loadClass(className);
  }

  /**
   * Get the resource with the specified name from this module.
   */
  public final URL getResource(String name)
  {
    return module.getResource(name);
  }
  
  /**
   * Get the Lexicon with default translations for this module.
   */
  public final Lexicon getLexicon() { return module.getLexicon(); }
  
  /**
   * Get the Lexicon with translations for this module for the
   * specified language.
   */
  public final Lexicon getLexicon(String locale) { return module.getLexicon(locale); }
  
  /**
   * Is this module a synthetic module?
   */
  public final boolean isSynthetic() { return module.isSynthetic(); }
  
  /**
   * Is this module transient?
   */
  public final boolean isTransient() { return module.isTransient(); }

  /** 
   * Return "Module "qualifiedName" [vendor version] sizekb".
   */
  public final String toString(Context cx) 
  { 
    // Integer division truncates the size, so a 1500-byte file reports as 1kb and anything under
    // 1024 bytes reports as 0kb.
    long kb = module.getFile().length() / 1024L;
    return "Module \"" + getModuleName() + 
           "\" [" + getVendor() + " " + getVendorVersion() + "] " + kb + "kb"; 
  }
  
  /**
   * Requests with any other id fall through to the superclass unchanged.
   */
  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // id 405 hands out the underlying NModule
    if (id == 405)
      return module;
    else
      return super.fw(id, a, b, c, d);
  }

  public final BIcon getIcon() { return isSynthetic() ? synthIcon : icon; }

///////////////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////////////

  /**
   * Create a module for the given NModule.
   */
  public BModule(Object preload) 
  {
    // The argument must be an NModule, or the cast throws ClassCastException. Its zip file becomes
    // the space content, and its name forms the ord.
    super(BOrd.make("module://" + ((NModule)preload).getModuleName()),  ((NModule)preload).getZipFile());
    this.module = (NModule)preload;    
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  private NModule module;

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  /** This is the type. */
  public static final Type TYPE;

  static Class loadClassLiteral(String sig, boolean b)
  {
    try
    {
      Class c = Class.forName(sig);
      // When b is false, sig must name an array class, and the component type is returned.
      if (!b) return c.getComponentType();
      return c;
    }
    catch(ClassNotFoundException x)
    {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }

  static Class bModuleClass;

  static
  {
     // The class is loaded from its array signature and cached in bModuleClass. TYPE is then
     // loaded from it.
     Class c = (bModuleClass != null ? bModuleClass : (bModuleClass = loadClassLiteral("[Ljavax.baja.sys.BModule;", false)));
     TYPE = Sys.loadType(c);

     // cache it so we don't lookup a million times
     icon = BIcon.std("module.png");
     // The synthetic icon is the standard module-style image with a beaker badge layered on it.
     // Both icons are built once here and shared by every instance.
     synthIcon = BIcon.make(BIcon.std("syntheticModule.png"), BIcon.std("badges/beaker.png"));
  }
  private static final BIcon icon;
  private static final BIcon synthIcon;
}
