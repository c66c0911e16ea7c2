package com.tridium.workbench.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.baja.sys.Sys;

/**
 * A home for the tests of the desktop shell, booted behind the launcher's licence check as a
 * station-side try is: modules/baja.jar (the core the tests run on) and the modules named by
 * the system property test.modules, a list "name=path" joined by the path separator (path a
 * jar or a classes folder; those classes stay off the class path, so the runtime loads them as
 * the modules of those names; "workbench" among them).
 *
 * Checks run with {@link InWb}: they are loaded by a loader whose parent is the workbench
 * module's class loader, so they link to the classes of the module.  The widget application,
 * which the shell provides when it runs, is provided by {@link auto.WbApp}.
 */
public final class WbHome
{
  public static File make(File dir)
    throws Exception
  {
    new File(dir, "lib").mkdirs();
    File mods = new File(dir, "modules");
    mods.mkdirs();
    File core = new File(com.tridium.sys.Nre.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    jar(core, new File(mods, "baja.jar"));
    String list = System.getProperty("test.modules");
    if (list == null) throw new IllegalStateException("system property test.modules not set");
    String[] items = list.split(File.pathSeparator);
    for (int i=0; i<items.length; ++i)
    {
      String item = items[i].trim();
      if (item.length() == 0) continue;
      int eq = item.indexOf('=');
      jar(new File(item.substring(eq+1)), new File(mods, item.substring(0, eq) + ".jar"));
    }
    return dir;
  }

  /** Boots the runtime in this JVM on a home of its own, once, and installs the application. */
  public static synchronized File boot()
    throws Exception
  {
    if (home != null) return home;
    File h = make(Files.createTempDirectory("wbhome").toFile());
    System.setProperty("baja.home", h.getPath());
    com.tridium.sys.Nre.boot();
    Method lk = com.tridium.sys.Nre.class.getDeclaredMethod("loadKeyRings", String.class, String.class, boolean.class);
    lk.setAccessible(true);
    File sec = new File(h, "workbench/security");
    sec.mkdirs();
    lk.invoke(null, sec.getPath(), ".wbkm", false);
    home = h;
    reload("auto.WbApp").getMethod("install").invoke(null);
    return h;
  }

  /** The named test class loaded with the workbench module's loader as parent. */
  public static synchronized Class<?> reload(String name)
    throws Exception
  {
    boot();
    if (loader == null)
    {
      ClassLoader wb = Sys.loadClass("workbench", "javax.baja.workbench.mgr.MgrModel").getClassLoader();
      URL tests = WbHome.class.getProtectionDomain().getCodeSource().getLocation();
      loader = new TestLoader(new URL[] { tests }, wb);
    }
    return loader.loadClass(name);
  }

  /**
   * Boots on a home of its own and runs a main: args[0] is "module:class" for a main of a
   * module, or a test class name whose main runs inside the workbench module; the rest are its
   * arguments.
   */
  public static void main(String[] args)
    throws Exception
  {
    boot();
    String spec = args[0];
    int colon = spec.indexOf(':');
    Class<?> c = colon > 0 ? Sys.loadClass(spec.substring(0, colon), spec.substring(colon+1)) : reload(spec);
    String[] rest = new String[args.length-1];
    System.arraycopy(args, 1, rest, 0, rest.length);
    c.getMethod("main", String[].class).invoke(null, (Object)rest);
    System.out.flush();
  }

  /** Child first for the test classes (but the helpers loaded from the class path), parent first otherwise. */
  static final class TestLoader extends URLClassLoader
  {
    TestLoader(URL[] urls, ClassLoader parent) { super(urls, parent); }

    protected synchronized Class<?> loadClass(String name, boolean resolve)
      throws ClassNotFoundException
    {
      if (name.equals(WbHome.class.getName()) || name.startsWith(WbHome.class.getName() + "$") ||
          name.equals(InWb.class.getName()))
        return WbHome.class.getClassLoader().loadClass(name);
      Class<?> c = findLoadedClass(name);
      if (c == null && findResource(name.replace('.', '/') + ".class") != null) c = findClass(name);
      if (c == null) return super.loadClass(name, resolve);
      if (resolve) resolveClass(c);
      return c;
    }
  }

  /** Copies a jar, or jars up a classes folder. */
  public static void jar(File from, File to)
    throws Exception
  {
    if (from.isFile()) { Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING); return; }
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
    for (int i=0; i<kids.length; ++i)
    {
      File f = kids[i];
      String name = prefix + f.getName();
      if (f.isDirectory()) { add(out, f, name + "/"); continue; }
      out.putNextEntry(new JarEntry(name));
      try (InputStream in = new FileInputStream(f))
      {
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
      }
      out.closeEntry();
    }
  }

  private static File home;
  private static URLClassLoader loader;
}
