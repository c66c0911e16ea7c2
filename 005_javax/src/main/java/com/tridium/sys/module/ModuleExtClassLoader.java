/*
 * Loads the classes and resources of one extension jar whose entries are stored in a module's jar,
 * as a child of that module's ModuleClassLoader. Names are translated to entry paths through the
 * ModuleExtJar before the module jar is read. By default it locks on the module loader's lock for
 * each name and defines classes through defineExtClass, so the module loader becomes their loader;
 * with the legacy property set it locks and defines in itself. Lookups are cached per name,
 * failures as NOT_FOUND.
 */
package com.tridium.sys.module;

import com.tridium.util.jar.JarEntry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.SecureClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.baja.log.Log;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;

////////////////////////////////////////////////////////////////
// ModuleExtClassLoader
////////////////////////////////////////////////////////////////

public class ModuleExtClassLoader
  extends SecureClassLoader
{

  /**
   * Sentinel for names that were searched and not found.
   */
  static final Object NOT_FOUND = new Object();

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////


  public Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
  {
    Class c = nload(name, resolve);
    if (c == null)
    {
      if (module() != null)
        name = module().name + ':' + name;
      throw new ClassNotFoundException(name);
    }
    return c;
  }

  public Class nload(String name, boolean resolve)
  {
    // Sharing the module loader's lock for the name serializes this lookup with that loader's own
    // loading of the name; legacy mode replaces it with this loader's own lock.
    Object lock = ModuleClassLoader.getLoadClassLock(moduleClassLoader(), name);
    if (ModuleClassLoader.legacyExtClassLoader) lock = ModuleClassLoader.getLoadClassLock(this, name);
    synchronized (lock)
    {
      Object o = cache.get(name);
      if (o == NOT_FOUND) return null;
      Class c = (Class)o;
      if (c == null)
      {
        c = nfind(name, resolve, true);
        // At trace level, logs which module supplied the class, {system} when no module claims it,
        // or NOT FOUND.
        if (log.isTraceOn())
        {
          String s = "NOT FOUND";
          if (c != null)
          {
            BModule m = Sys.getModuleForClass(c);
            s = (m != null) ? m.getModuleName() : "{system}";
          }
          log.trace(module().name+':'+name+" -> "+s);
        }

        // A miss, including one from a read error, is cached and never retried.
        if (c == null) { cache.put(name, NOT_FOUND); return null; }
        cache.put(name, c);
      }
      if (resolve) resolveClass(c);
      return c;
    }
  }

  public URL getResource(String name)
  {
    URL url = getResourceImpl(name);
    if (url != null) return url;
    return getSystemResource(name);
  }

  /**
   * Looks only in the module jar, under the entry path mapped for the name, or under the name
   * itself when no mapping exists.
   */
  URL getResourceImpl(String name)
  {
    name = extJar.getEntryPath(name);
    JarEntry jarEntry = module().jarFile.getJarEntry(name);
    if (jarEntry != null) { URL url = jarEntry.getURL(); return url; }
    return null;
  }

  public InputStream getResourceAsStream(String name)
  {
    try
    {
      URL url = getResource(name);
      if (url == null) return null;
      URLConnection con = url.openConnection();
      con.connect();
      return con.getInputStream();
    }
    catch(IOException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  protected Enumeration findResources(String name)
    throws IOException
  {
    Vector vector = new Vector();
    // At most one URL, because the lookup yields a single entry.
    URL url = getResourceImpl(name);
    if (url != null) vector.add(url);
    return vector.elements();
  }

  public PermissionCollection getPermissions(CodeSource codesource)
  {
    // Uses the module loader's permissions, so ext classes get the same AllPermission set.
    return moduleClassLoader().getPermissions(codesource);
  }

////////////////////////////////////////////////////////////////
// Loading
////////////////////////////////////////////////////////////////

  Class nfind(String name, boolean resolve, boolean checkParentModules)
  {
    // The module loader is searched first; ModuleClassLoader passes false because the call comes
    // from inside its own search for this name.
    if (checkParentModules)
    {
      Class c = moduleClassLoader().nload(name, resolve);
      if (c != null) return c;
    }

    String filename = name.replace('.', '/')+".class";
    // Class entries go through the ext jar's path mapping too.
    filename = extJar.getEntryPath(filename);
    JarEntry jarEntry = module().jarFile.getJarEntry(filename);
    if (jarEntry != null)
    {
      int off = 0, len = 0;
      byte[] b = null;
      try
      {
        int size = (int)jarEntry.getSize();
        InputStream in = jarEntry.getInputStream();
        b = new byte[size];
        int read;
        while (off < size)
        {
          if ((read = in.read(b, off, size-off)) < 0)
            throw new IOException("Unexpected EOF");
          off += read;
        }
        in.close();
        off = 0;
        len = b.length;
        // By default the class is defined in the module loader; legacy mode defines it in this
        // loader.
        if (ModuleClassLoader.legacyExtClassLoader)
          return defineClass(name, b, off, len, codeSource);
        else
          return moduleClassLoader().defineExtClass(name, b, off, len, codeSource);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        return null;
      }
    }

    return null;
  }

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  protected ClassLoader topClassLoader()
  {
    // The module loader's parent.
    return getParent().getParent();
  }

  protected ModuleClassLoader moduleClassLoader()
  {
    return (ModuleClassLoader)getParent();
  }

  protected NModule module()
  {
    return moduleClassLoader().module;
  }

////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////

  static final Log log = Log.getLog("loader");

  /**
   * Supplies this jar's mapping from resource paths to entry paths.
   */
  protected ModuleExtJar extJar;
  private Hashtable cache;
  private CodeSource codeSource;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    cache = new Hashtable();
  }

  ModuleExtClassLoader(ModuleClassLoader moduleClassLoader, ModuleExtJar extJar, CodeSource codeSource)
  {
    super(moduleClassLoader);

    initFields();

    this.extJar = extJar;
    this.codeSource = codeSource;
  }
}
