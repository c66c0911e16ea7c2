/*
 * Loads classes and resources for one module, searching in a fixed order: generated classes from a
 * buffer, the parent loader, any extension jar claiming the path, the module's own jar (or, for
 * synthetic modules, the buffer), and then each non-system dependency's loader. Each result is
 * cached per class name, failures included, under a lock obtained reflectively for that name, so a
 * name is searched once per loader. The constructor builds one ModuleExtClassLoader per extension
 * jar and indexes it under every resource path that jar declares. Class and resource lookups
 * consult that index before the module jar. A static map counts the classes and bytes defined per
 * module, and LoaderSpy renders it as HTML tables.
 */
package com.tridium.sys.module;

import com.tridium.asm.Buffer;
import com.tridium.util.jar.JarEntry;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;

////////////////////////////////////////////////////////////////
// ModuleClassLoader
////////////////////////////////////////////////////////////////

public class ModuleClassLoader
  extends SecureClassLoader
{

////////////////////////////////////////////////////////////////
// ConstantsKit
////////////////////////////////////////////////////////////////

  private static final DecimalFormat DF = new DecimalFormat("###,###,###");

  /**
   * True only when the system property equals "true", ignoring case; extension loaders then lock
   * on themselves and define classes in themselves instead of through this loader.
   */
  final static boolean legacyExtClassLoader = Boolean.getBoolean("niagara.classLoader.ext");

/////////////////////////////////////////////////////////////////////////
// JDK 7's ClassLoader.registerAsParallelCapable() fixer
/////////////////////////////////////////////////////////////////////////

  final static boolean parallelCapableClassLoader = Boolean.getBoolean("niagara.classLoader.parallelCapable");

  /**
   * Runs once when this class is initialized, so the property must already be set by then for the
   * reflective registration to happen.
   */
  static
  {
    if (parallelCapableClassLoader) registerAsParallelCapableFix();
  }

  /**
   * Sentinel cached for names that could not be found, because a Hashtable cannot hold null; later
   * requests for such a name return null without searching again.
   */
  static final Object NOT_FOUND = new Object();

////////////////////////////////////////////////////////////////
// LoaderSpy
////////////////////////////////////////////////////////////////

  public static class LoaderSpy extends Spy
  {
    /**
     * Writes one HTML row holding the module name, class count and byte total, with the numbers
     * grouped through DF, e.g. 1234567 becomes 1,234,567 in a locale that groups with commas.
     */
    private final void row(SpyWriter out, String name, int classes, int bytes)
    {
      out.w("<tr>");
      out.w("<td align='left' nowrap='true'>").w(name).w("</td>");
      out.w("<td align='right' nowrap='true'>").w(DF.format(classes)).w("</td>");
      out.w("<td align='right' nowrap='true'>").w(DF.format(bytes)).w("</td>");
      out.w("</tr>\n");
    }

    private final void summary(SpyWriter out, String name, int value)
    {
      out.w("<tr>");
      out.w("<td align='left' nowrap='true'>").w(name).w("</td>");
      out.w("<td align='right' nowrap='true'>").w(DF.format(value)).w("</td>");
      out.w("</tr>\n");
    }

    /**
     * Writes one row per module recorded by addClassToSpy and sums both columns as it goes, then
     * writes a second table with the totals.
     */
    public void write(SpyWriter out)
      throws Exception
    {
      String name;
      int[] tot = {0, 0};
      out.startTable(true);
      out.w("<tr>");
      out.thTitle("Class Loader");
      out.thTitle("Classes");
      out.thTitle("Bytes Loaded");
      out.w("</tr>");
      // HashMap iteration, so module rows come out in no particular order.
      for(Iterator keys = spyMap.keySet().iterator(); keys.hasNext();)
      {
        name = (String)keys.next();
        int[] data = (int[])spyMap.get(name);
        row(out, name, data[0], data[1]);
        tot[0] += data[0];
        tot[1] += data[1];
      }
      out.endTable();
      out.w("<p/>");
      out.startTable(true);
      out.trTitle("Summary", 2);
      summary(out, "Total Classes", tot[0]);
      summary(out, "Total Bytes Loaded", tot[1]);
      out.endTable();
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////


  public Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
  {
    // nload returns null rather than throwing; the module name is prefixed to the message so a
    // failure shows which module was asked, e.g. mod:com.x.Foo.
    Class c = nload(name, resolve);
    if (c == null)
    {
      if (module != null)
        name = module.name + ':' + name;
      throw new ClassNotFoundException(name);
    }
    return c;
  }

  /**
   * Returns the class or null. The cache is checked and filled under the per-name lock, so
   * concurrent requests for one name run nfind once; a null from nfind, including one caused by a
   * read error, is cached as NOT_FOUND and never retried.
   */
  public Class nload(String name, boolean resolve)
  {
    synchronized (getLoadClassLock(this, name))
    {
      Object o = cache.get(name);
      if (o == NOT_FOUND) return null;
      Class c = (Class)o;
      if (c == null)
      {
        c = nfind(name, resolve);
        if (c == null) { cache.put(name, NOT_FOUND); return null; }
        cache.put(name, c);
      }
      // Resolution happens on every call that asks for it, cache hits included.
      if (resolve) resolveClass(c);
      return c;
    }
  }

  /**
   * Returns the lock object that ClassLoader.getClassLoadingLock gives for the name, called
   * reflectively; if the method is missing or the call fails for any reason, the loader itself is
   * the lock, which serializes all loads on that loader.
   */
  static final Object getLoadClassLock(ClassLoader loader, String className)
  {
    Object o = loader;
    try {
      Class clazz = classOfClassLoader;
      // classForName with arrayType false returns the component type, so these resolve to
      // ClassLoader and String; both are kept in static fields for later calls.
      if (clazz == null) { clazz = classOfClassLoader = classForName("[Ljava.lang.ClassLoader;", false); }
      Class stringClass = classOfString;
      if (stringClass == null) { stringClass = classOfString = classForName("[Ljava.lang.String;", false); }
      Method concurrentLock = clazz.getDeclaredMethod("getClassLoadingLock", new Class[] {stringClass});
      if (concurrentLock != null) {
        o = concurrentLock.invoke(loader, className);
      }
    } catch (Throwable _ignore) {
    }
    return o;
  }

  /**
   * Lets an extension loader define a class in this loader, so the class belongs to this module's
   * loader and its code source.
   */
  Class defineExtClass(String name, byte[] b, int off, int len, CodeSource cs)
  {
    return defineClass(name, b, 0, b.length, cs);
  }

  protected Class nfind(String name, boolean resolve)
  {
    // Generated classes take their bytes from the buffer, which is only set while loadAutoClass
    // runs.
    if (name.startsWith("auto."))
    {
      addClassToSpy(module.name, name, buffer.count);
      return defineClass(name, buffer.bytes, 0, buffer.count, codeSource);
    }

    // search the parent first
    try
    {
      // Parent delegation comes first; a ClassNotFoundException just moves the search on.
      return getParent().loadClass(name);
    }
    catch (ClassNotFoundException ex)
    {
    }

    // Turns the class name into its jar entry name, e.g. com.x.Foo becomes com/x/Foo.class.
    String filename = name.replace('.', '/')+".class";

    ArrayList mods = (ArrayList)extClassLoadersByResourcePath.get(filename);
    // A path claimed by extension jars is loaded only by the first loader registered for it, and
    // its result, even null, ends the search; checkParentModules is false because asking this
    // loader again would recurse back into this method.
    if (mods != null) return ((ModuleExtClassLoader)mods.get(0)).nfind(name, resolve, false);

    if (!module.isSynthetic())
    {
      JarEntry jarEntry = module.jarFile.getJarEntry(filename);
      if (jarEntry != null)
      {
        int off = 0, len = 0;
        byte[] b = null;
        try
        {
          // Reads exactly the entry's declared size; a stream that ends early throws, and that
          // IOException is printed and turned into a null result.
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
          // Counts the class and its byte length for LoaderSpy before defining it.
          addClassToSpy(module.name, name, len);
          return defineClass(name, b, off, len, codeSource);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          return null;
        }
      }
    }
    else // special case for synthetic modules
    {
      // Drops the dot and the one character after it, e.g. a.b.XFoo gives Foo, which is looked up
      // as a type of the synthetic module.
      String shortName = name.substring(name.lastIndexOf('.') + 2);
      if (module.getTypeClassName(shortName) != null)
      {
        addClassToSpy(module.name, name, buffer.count);
        // The bytes come from the same buffer that loadAutoClass sets for generated classes.
        Class c = defineClass(name, buffer.bytes, 0, buffer.count, codeSource);
        try
        {
          // force initialization of the defined class
          Class.forName(c.getName(), true, c.getClassLoader());
        }
        catch (ClassNotFoundException explicitLoadFailed)
        {
        }
        // A failure of the initializing lookup is ignored and the defined class is still returned.
        return c;
      }
    }

    // search the dependencies
    if (module.depends != null)
    {
      int i = name.lastIndexOf('.');
      // Package of the requested class, e.g. com.x.Foo gives com.x; a name with no dot gives the
      // empty string.
      String packageName = i == -1 ? "" : name.substring(0, i);

      // The first pass asks only dependencies that contain the package; the second pass asks every
      // dependency, and those already asked answer from their cached NOT_FOUND.
      for (i=0; i<module.depends.length; i++)
      {
        NModule m = module.depends[i].resolution;
        if (m.isSystemJar) continue; // always skip over system modules
        if (m.containsPackage(packageName))
        {
          Class c = m.classLoader.nload(name, resolve);
          if (c != null) return c;
        }
      }

      for (i=0; i<module.depends.length; i++)
      {
        NModule m = module.depends[i].resolution;
        if (m.isSystemJar) continue; // always skip over system modules
        Class c = m.classLoader.nload(name, resolve);
        if (c != null) return c;
      }

      return null;
    }
    else
    {
      return null;
    }
  }

  /**
   * Falls back to the system class path when the extension jars, the module jar and the
   * dependencies have no entry.
   */
  public URL getResource(String name)
  {
    URL url = getResourceImpl(name);
    if (url != null) return url;
    return getSystemResource(name);
  }

  private final URL getResourceImpl(String name)
  {
    ArrayList mods = (ArrayList)extClassLoadersByResourcePath.get(name);
    // An extension jar claiming the path answers alone, and the first one registered wins, even
    // when it returns null.
    if (mods != null) return ((ModuleExtClassLoader)mods.get(0)).getResourceImpl(name);
    // A module without a jar file has no entry of its own to look up.
    JarEntry jarEntry = module.jarFile == null ? null : module.jarFile.getJarEntry(name);
    if (jarEntry != null) { URL url = jarEntry.getURL(); return url; }
    // Dependencies are searched depth first in declaration order, each through its own extension
    // index, jar and dependencies.
    if (module.depends != null)
    {
      for (int i=0; i<module.depends.length; i++)
      {
        NModule m = module.depends[i].resolution;
        if (m.isSystemJar) continue; // always skip over system modules
        URL url = m.classLoader.getResourceImpl(name);
        if (url != null) return url;
      }
      return null;
    }
    else
    {
      return null;
    }
  }

  public InputStream getResourceAsStream(String name)
  {
    try
    {
      URL url = getResource(name);
      if (url == null) return null;
      // The stream comes from the URL's connection; an IOException is printed and reported as
      // null.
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

  /**
   * Returns one result per extension loader registered for the path, in registration order;
   * otherwise it returns at most the single URL that getResourceImpl finds.
   */
  protected Enumeration findResources(String name)
    throws IOException
  {
    ArrayList mods = (ArrayList)extClassLoadersByResourcePath.get(name);
    Vector vector = new Vector();
    if (mods != null)
    {
      Iterator it = mods.iterator();
      while(it.hasNext())
      {
        vector.add(((ModuleExtClassLoader)it.next()).getResourceImpl(name));
      }
      return vector.elements();
    }
    else
    {
      URL url = getResourceImpl(name);
      if (url != null) vector.add(url);
      return vector.elements();
    }
  }

  public PermissionCollection getPermissions(CodeSource codesource)
  {
    // Every code source gets this same collection, which holds AllPermission.
    return permissions;
  }

////////////////////////////////////////////////////////////////
// Auto Classes
////////////////////////////////////////////////////////////////

  Class loadAutoClass(String name, Buffer buffer)
    throws ClassNotFoundException
  {
    // The buffer is visible to nfind only for the length of this call; a name already cached
    // returns its cached class without reading the buffer.
    this.buffer = buffer;
    Class c = loadClass(name);
    this.buffer = null;
    return c;
  }

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  private static final Map spyMap = new HashMap();

  /**
   * Keeps per-module totals in an int pair, with the count at index 0 and the bytes at index 1,
   * and creates the pair on the module's first class.
   */
  protected static void addClassToSpy(String module, String className, int len)
  {
    int[] data = (int[])spyMap.get(module);
    if (data == null)
    {
      spyMap.put(module, data = new int[2]);
    }
    data[0]++;
    data[1] += len;
  }

  public String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append(getClass().getName());
    s.append(" for ").append(module).append(" [");
    // Identity hash in base 36 tells loader instances apart, e.g. 1295 prints as zz.
    s.append(Integer.toString(System.identityHashCode(this), 36));
    s.append(']');
    return s.toString();
  }

/////////////////////////////////////////////////////////////////////////
// Registers ClassLoader as parallel capable via reflection
/////////////////////////////////////////////////////////////////////////
  public static void registerAsParallelCapableFix()
  {
    {
      try
      {
        Class clazz = classOfClassLoader;
        if (clazz == null) { clazz = classOfClassLoader = classForName("[Ljava.lang.ClassLoader;", false); }
        // clazz is ClassLoader itself, not an array class, so the parameter list is null and the
        // no-argument method is looked up; any failure, including the method being absent, is
        // ignored.
        Method registerAsParallel = clazz.getDeclaredMethod("registerAsParallelCapable", clazz.isArray() ? new Class[] {} : null);
        if (registerAsParallel != null) {
          registerAsParallel.setAccessible(true);
          registerAsParallel.invoke(null, clazz.isArray() ? new Object[] {} : null);
        }
      } catch (Throwable _ignore) {

      }
    }
  }

  /**
   * Lazily filled static caches for String and ClassLoader, shared by getLoadClassLock and
   * registerAsParallelCapableFix.
   */
  static Class classOfString;
  static Class classOfClassLoader;

  // loads the named class; unless arrayType is set, returns its component type
  static Class classForName(String name, boolean arrayType)
  {
    try {
      Class c = Class.forName(name);
      if (!arrayType) c = c.getComponentType();
      return c;
    } catch (ClassNotFoundException e) {
      // A ClassNotFoundException becomes a NoClassDefFoundError that carries the same message.
      String s = e.getMessage();
      throw new NoClassDefFoundError(s);
    }
  }

////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////

  public final NModule module;
  /**
   * Maps a class name to its Class or to NOT_FOUND.
   */
  private Hashtable cache;
  private Buffer buffer; // the buffer to use to load this class from
  /**
   * Built from the module jar's URL, which is null when there is no jar, and carries no
   * certificates.
   */
  protected CodeSource codeSource;
  private Permissions permissions;
  /**
   * Maps a resource path to the extension loaders that declare it, in the order of module.extJars.
   */
  private Hashtable extClassLoadersByResourcePath;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    cache = new Hashtable();
    extClassLoadersByResourcePath = new Hashtable();
  }

  ModuleClassLoader(NModule module)
  {
    // The parent is the loader of the NModule object's class, and nfind asks it before anything
    // else.
    super(module.getClass().getClassLoader());

    initFields();

    this.module = module;

    URL url = null;
    if (module.jarFile != null)
      url = module.jarFile.getFileURL();

    this.codeSource = new CodeSource(url, (Certificate[])null);

    permissions = new Permissions();
    permissions.add(new AllPermission());

    if (module.extJars != null)
    {
      for (int i=0; i<module.extJars.length; i++) {
        // Creates one extension loader per ext jar, each sharing this loader's code source.
        ModuleExtClassLoader extClassLoader = new ModuleExtClassLoader(this, module.extJars[i], codeSource);
        Iterator iter = module.extJars[i].resourcePaths.iterator();
        while (iter.hasNext()) {
          String resourcePath = (String)iter.next();
          ArrayList mods = (ArrayList)extClassLoadersByResourcePath.get(resourcePath);
          // A path declared by several jars collects each of their loaders; lookups use the first
          // one added.
          if (mods == null) extClassLoadersByResourcePath.put(resourcePath, mods = new ArrayList());
          mods.add(extClassLoader);
        }
      }
    }

  }
}
