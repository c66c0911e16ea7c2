package com.tridium.ui.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.baja.sys.Sys;

/**
 * Homes for the tests of the widget toolkit, booted behind the launcher's licence check as a
 * station-side try is: modules/baja.jar (the core the tests run on) and one modules/<name>.jar
 * for each system property test.module.<name> (set in the pom: bajaui, and the modules it
 * needs, gx and file; those classes stay off the class path, so the runtime loads them as
 * modules).
 *
 * Checks that use the toolkit run with {@link InUi}: they are loaded by a loader whose parent
 * is the bajaui module's class loader, so they link to the classes of the module.  The widget
 * application, which the desktop shell provides when it runs, is provided here by
 * {@link auto.UiApp} (installed before the first widget is made).
 */
public final class UiHome
{

  /** Lays out a home in dir: lib/, modules/baja.jar and the modules named by test.module.*. */
  public static File make(File dir)
    throws Exception
  {
    new File(dir, "lib").mkdirs();
    File mods = new File(dir, "modules");
    mods.mkdirs();
    // The jar or classes folder holding Nre becomes the core baja.jar.
    File core = new File(com.tridium.sys.Nre.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    jar(core, new File(mods, "baja.jar"));
    // Fails early, before anything is copied, if gx or bajaui is not set.
    prop("test.module.gx");
    prop("test.module.bajaui");
    for (String name : System.getProperties().stringPropertyNames())
      if (name.startsWith("test.module."))
        jar(new File(System.getProperty(name)), new File(mods, name.substring("test.module.".length()) + ".jar"));
    return dir;
  }

  private static String prop(String name)
  {
    String s = System.getProperty(name);
    if (s == null) throw new IllegalStateException("system property " + name + " not set");
    return s;
  }

  /** Boots the runtime in this JVM on a home of its own, once, and installs the application. */
  public static synchronized File boot()
    throws Exception
  {
    // Boots only once per JVM; later calls return the same home.
    if (home != null) return home;
    File h;
    // A home given by baja.home is reused only when it already holds bajaui.jar; otherwise a fresh
    // temporary one is laid out.
    if (System.getProperty("baja.home") != null && new File(System.getProperty("baja.home"), "modules/bajaui.jar").isFile())
      h = new File(System.getProperty("baja.home"));
    else
      h = make(Files.createTempDirectory("uihome").toFile());
    // Set before booting, so the runtime boots on this home.
    System.setProperty("baja.home", h.getPath());
    com.tridium.sys.Nre.boot();
    // loadKeyRings is private, hence the reflection. It gets the workbench/security folder, which
    // is made here when absent.
    Method lk = com.tridium.sys.Nre.class.getDeclaredMethod("loadKeyRings", String.class, String.class, boolean.class);
    lk.setAccessible(true);
    File sec = new File(h, "workbench/security");
    sec.mkdirs();
    lk.invoke(null, sec.getPath(), ".wbkm", false);
    // home is set before reload, because reload calls boot again and must then return at once
    // instead of recursing.
    home = h;
    // UiApp is loaded through the test loader so it links to the module's classes, and it is
    // installed before any widget is made.
    reload("auto.UiApp").getMethod("install").invoke(null);
    return h;
  }

  /** The named test class loaded with the bajaui module's loader as parent. */
  public static synchronized Class<?> reload(String name)
    throws Exception
  {
    boot();
    if (loader == null)
    {
      // The loader of the module's UiEnv becomes the parent, so test classes see the module's
      // classes.
      ClassLoader ui = Sys.loadClass("bajaui", "com.tridium.ui.UiEnv").getClassLoader();
      URL tests = UiHome.class.getProtectionDomain().getCodeSource().getLocation();
      loader = new TestLoader(new URL[] { tests }, ui);
    }
    return loader.loadClass(name);
  }

  /**
   * Boots on -Dbaja.home and runs a main: args[0] is "module:class" for a main of a module,
   * or a test class name whose main runs inside the module; the rest are its arguments.
   */
  public static void main(String[] args)
    throws Exception
  {
    boot();
    String spec = args[0];
    int colon = spec.indexOf(':');
    // A colon after the first character splits module from class, so "m:a.B" means module m and
    // class a.B. No colon, or a leading one, names a test class.
    Class<?> c = colon > 0 ? Sys.loadClass(spec.substring(0, colon), spec.substring(colon+1)) : reload(spec);
    // The cast to Object passes the array as the single argument rather than spreading it as
    // varargs.
    c.getMethod("main", String[].class).invoke(null, (Object)Arrays.copyOfRange(args, 1, args.length));
    System.out.flush();
  }

  /** Child first for the test classes (but the helpers loaded from the class path), parent first otherwise. */
  static final class TestLoader extends URLClassLoader
  {
    TestLoader(URL[] urls, ClassLoader parent) { super(urls, parent); }

    protected synchronized Class<?> loadClass(String name, boolean resolve)
      throws ClassNotFoundException
    {
      // UiHome and InUi always come from the class path loader, so the test classes share its
      // single static home and loader instead of loading copies.
      if (name.equals(UiHome.class.getName()) || name.startsWith(UiHome.class.getName() + "$") ||
          name.equals(InUi.class.getName()))
        return UiHome.class.getClassLoader().loadClass(name);
      Class<?> c = findLoadedClass(name);
      // A class found in the test location is defined here, child first, so it links against the
      // module through this loader's parent.
      if (c == null && findResource(name.replace('.', '/') + ".class") != null) c = findClass(name);
      // Everything else, toolkit and core, is asked of the parent.
      if (c == null) return super.loadClass(name, resolve);
      if (resolve) resolveClass(c);
      return c;
    }
  }

  /** Copies a jar, or jars up a classes folder. */
  public static void jar(File from, File to)
    throws Exception
  {
    // A jar is copied as it is, replacing any earlier copy.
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
    // listFiles gives null for a folder it cannot read, and such a folder is skipped.
    if (kids == null) return;
    // Sorted, so the entries always go in the same order.
    Arrays.sort(kids);
    for (File f : kids)
    {
      if (f.isDirectory()) { add(out, f, prefix + f.getName() + "/"); continue; }
      out.putNextEntry(new JarEntry(prefix + f.getName()));
      try (InputStream in = new FileInputStream(f)) { copy(in, out); }
      out.closeEntry();
    }
  }

  static void copy(InputStream in, OutputStream out)
    throws Exception
  {
    byte[] b = new byte[8192];
    for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
  }

  private static File home;
  private static TestLoader loader;
}
