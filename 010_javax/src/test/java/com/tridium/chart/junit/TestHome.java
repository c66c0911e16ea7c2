package com.tridium.chart.junit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.baja.sys.Sys;

/**
 * Boots the runtime once for the tests of this part, behind the licence check as a station-side
 * try does: a home in a temporary folder holds the files of lib/ given by "test.homelib" (the
 * assembled home's), modules/baja.jar (the core) and one jar for each
 * module named by a system property "test.module.&lt;name&gt;" (set in the pom: this part and the
 * stand-ins it needs) or "test.srcmodule.&lt;name&gt;" (a test module compiled from its sources).
 * Their classes stay off the class path, so the runtime loads them as modules.
 * <p>
 * The test bodies (classes of this package whose names end in "Jobs" or "Rules") use the module
 * classes directly, so they are loaded by a loader whose parent is the module's own class loader.
 */
public final class TestHome
{
  public static synchronized File boot()
    throws Exception
  {
    if (home != null) return home;
    File h = Files.createTempDirectory("home").toFile();
    new File(h, "lib").mkdirs();
    File mods = new File(h, "modules");
    mods.mkdirs();
    String lib = System.getProperty("test.homelib");
    File[] libFiles = lib == null ? null : new File(lib).listFiles();
    if (libFiles != null)
      for (File f : libFiles) if (f.isFile()) Files.copy(f.toPath(), new File(h, "lib/" + f.getName()).toPath());
    File core = new File(com.tridium.sys.Nre.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    put(core, new File(mods, "baja.jar"));
    for (Object k : System.getProperties().keySet())
    {
      String key = (String)k;
      if (key.startsWith("test.module."))
        put(new File(System.getProperty(key)), new File(mods, key.substring("test.module.".length()) + ".jar"));
    }
    for (Object k : System.getProperties().keySet())
    {
      String key = (String)k;
      if (key.startsWith("test.srcmodule."))
        compileModule(new File(System.getProperty(key)), core, new File(mods, key.substring("test.srcmodule.".length()) + ".jar"));
    }
    System.setProperty("baja.home", h.getPath());
    com.tridium.sys.Nre.boot();
    Method lk = com.tridium.sys.Nre.class.getDeclaredMethod("loadKeyRings", String.class, String.class, boolean.class);
    lk.setAccessible(true);
    File sec = new File(h, "workbench/security");
    sec.mkdirs();
    lk.invoke(null, sec.getPath(), ".wbkm", false);
    home = h;
    return h;
  }

  /**
   * Runs the public static no-argument method of a test body class of this package, loaded
   * beneath the class loader of the module; returns what it returns. An assertion failure or
   * exception of the body is thrown as it is.
   */
  public static Object run(String module, String bodyClass, String method)
    throws Throwable
  {
    boot();
    ClassLoader loader = loaders.get(module);
    if (loader == null)
    {
      loader = new BodyLoader(Sys.loadClass(module, firstType(module)).getClassLoader());
      loaders.put(module, loader);
    }
    Class c = loader.loadClass(TestHome.class.getPackage().getName() + "." + bodyClass);
    try
    {
      return c.getMethod(method).invoke(null);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }

  private static String firstType(String module)
  {
    String t = System.getProperty("test.type." + module);
    if (t == null) throw new IllegalStateException("set test.type." + module + " to a class of the module");
    return t;
  }

  /**
   * Defines the test body classes itself (from where this class was loaded) and leaves every
   * other class to the module's loader.
   */
  static final class BodyLoader extends URLClassLoader
  {
    BodyLoader(ClassLoader parent) throws Exception
    {
      super(new URL[] { TestHome.class.getProtectionDomain().getCodeSource().getLocation() }, parent);
    }

    protected synchronized Class loadClass(String name, boolean resolve)
      throws ClassNotFoundException
    {
      String pkg = TestHome.class.getPackage().getName() + ".";
      if (name.startsWith(pkg) && !name.equals(TestHome.class.getName()))
      {
        Class c = findLoadedClass(name);
        if (c == null) c = findClass(name);
        if (resolve) resolveClass(c);
        return c;
      }
      return super.loadClass(name, resolve);
    }
  }

  /**
   * A test module from sources: dir/java compiled against the core and the modules under test,
   * with dir/resources (its META-INF/module.xml), in one jar. Its classes are on no class path.
   */
  private static void compileModule(File dir, File core, File jar)
    throws Exception
  {
    File out = Files.createTempDirectory("testmodule").toFile();
    StringBuffer cp = new StringBuffer(core.getPath());
    for (Object k : System.getProperties().keySet())
      if (((String)k).startsWith("test.module.")) cp.append(File.pathSeparator).append(System.getProperty((String)k));
    java.util.ArrayList<String> args = new java.util.ArrayList<String>();
    args.add("-nowarn"); args.add("-source"); args.add("8"); args.add("-target"); args.add("8"); args.add("-Xlint:-options");
    args.add("-cp"); args.add(cp.toString()); args.add("-d"); args.add(out.getPath());
    java.nio.file.Files.walk(new File(dir, "java").toPath()).filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
    int rc = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0]));
    if (rc != 0) throw new IllegalStateException("test module " + dir + " does not compile");
    File res = new File(dir, "resources");
    if (res.isDirectory())
      java.nio.file.Files.walk(res.toPath()).filter(p -> p.toFile().isFile()).forEach(p ->
      {
        try
        {
          File to = new File(out, res.toPath().relativize(p).toString());
          to.getParentFile().mkdirs();
          Files.copy(p, to.toPath());
        }
        catch (Exception e) { throw new RuntimeException(e); }
      });
    put(out, jar);
  }

  private static void put(File from, File to)
    throws Exception
  {
    if (from.isFile()) { Files.copy(from.toPath(), to.toPath()); return; }
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(to)))
    {
      add(out, from, "");
    }
  }

  private static void add(JarOutputStream out, File dir, String prefix)
    throws Exception
  {
    File[] kids = dir.listFiles();
    if (kids == null) return;
    for (File f : kids)
    {
      if (f.isDirectory())
      {
        out.putNextEntry(new JarEntry(prefix + f.getName() + "/"));
        out.closeEntry();
        add(out, f, prefix + f.getName() + "/");
        continue;
      }
      out.putNextEntry(new JarEntry(prefix + f.getName()));
      try (InputStream in = new FileInputStream(f)) { copy(in, out); }
      out.closeEntry();
    }
  }

  private static void copy(InputStream in, OutputStream out)
    throws Exception
  {
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
  }

  private static File home;
  private static final java.util.HashMap<String, ClassLoader> loaders = new java.util.HashMap<String, ClassLoader>();

  private TestHome() {}
}
