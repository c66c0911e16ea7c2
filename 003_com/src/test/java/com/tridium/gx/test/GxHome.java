package com.tridium.gx.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.baja.sys.Sys;

/**
 * Homes for the tests of the gx part, booted behind the launcher's licence check as a
 * station-side try is: modules/baja.jar (the core the tests run on), modules/file.jar (the
 * file types stand-in gx depends on) and modules/gx.jar built from this part's classes, named by the system property test.module.gx (set in the pom; the
 * classes stay off the class path, so the runtime loads them as the module "gx").
 *
 * Test checks that use gx run with {@link InGx}: they are loaded by a loader whose parent is
 * the gx module's class loader, so they link to the gx classes of the module.
 */
public final class GxHome
{

////////////////////////////////////////////////////////////////
// Homes
////////////////////////////////////////////////////////////////

  /** Lays out a home in dir: lib/, modules/baja.jar and modules/gx.jar. */
  public static File make(File dir)
    throws Exception
  {
    new File(dir, "lib").mkdirs();
    File mods = new File(dir, "modules");
    mods.mkdirs();
    File core = new File(com.tridium.sys.Nre.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    jar(core, new File(mods, "baja.jar"));
    String gx = System.getProperty("test.module.gx");
    if (gx == null) throw new IllegalStateException("system property test.module.gx not set");
    jar(new File(gx), new File(mods, "gx.jar"));
    // gx depends on the module "file" (the file types stand-in, a dependency of this part)
    Class<?> fileTypes = Class.forName("com.tridium.file.types.image.BImageFile", false, GxHome.class.getClassLoader());
    jar(new File(fileTypes.getProtectionDomain().getCodeSource().getLocation().toURI()), new File(mods, "file.jar"));
    // The AWT environment reads font names from the lexicon of "bajaui" (the widget part,
    // 014_com); while that part is not in the home, an empty module stands in for it, so the
    // lexicon's defaults apply.
    File ui = new File(mods, "bajaui.jar");
    if (!ui.exists())
    {
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(ui)))
      {
        out.putNextEntry(new JarEntry("META-INF/module.xml"));
        out.write(("<module name=\"bajaui\" preferredSymbol=\"ui\" bajaVersion=\"3.8\" vendor=\"bas.runtime\""
          + " vendorVersion=\"3.8.0\" description=\"empty stand-in for the widget module\">"
          + "<dependencies><dependency name=\"baja\"/></dependencies></module>").getBytes("UTF-8"));
        out.closeEntry();
      }
    }
    return dir;
  }

  /** Boots the runtime in this JVM on a home of its own, once. */
  public static synchronized File boot()
    throws Exception
  {
    if (home != null) return home;
    File h = make(Files.createTempDirectory("gxhome").toFile());
    System.setProperty("baja.home", h.getPath());
    bootRuntime(h);
    home = h;
    return h;
  }

  private static void bootRuntime(File h)
    throws Exception
  {
    com.tridium.sys.Nre.boot();
    Method lk = com.tridium.sys.Nre.class.getDeclaredMethod("loadKeyRings", String.class, String.class, boolean.class);
    lk.setAccessible(true);
    File sec = new File(h, "workbench/security");
    sec.mkdirs();
    lk.invoke(null, sec.getPath(), ".wbkm", false);
  }

  /**
   * Runs "module:class" main with args in a JVM of its own booted on home, in the working
   * directory dir, as a person runs a command line tool of the part; props are extra
   * "-Dname=value" options.  Returns what it printed (out and err).
   */
  public static String launch(File home, File dir, String[] props, String... args)
    throws Exception
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-Djava.awt.headless=true");
    cmd.add("-Dbaja.home=" + home.getPath());
    cmd.addAll(Arrays.asList(props));
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(GxHome.class.getName());
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try (InputStream in = p.getInputStream()) { copy(in, buf); }
    p.waitFor();
    return buf.toString("UTF-8");
  }

  /** Boots on -Dbaja.home and runs the main of args[0] ("module:class") with the rest. */
  public static void main(String[] args)
    throws Exception
  {
    bootRuntime(new File(System.getProperty("baja.home")));
    String spec = args[0];
    int colon = spec.indexOf(':');
    Class<?> c = Sys.loadClass(spec.substring(0, colon), spec.substring(colon+1));
    c.getMethod("main", String[].class).invoke(null, (Object)Arrays.copyOfRange(args, 1, args.length));
    System.out.flush();
    System.exit(0);
  }

////////////////////////////////////////////////////////////////
// Test classes inside the module
////////////////////////////////////////////////////////////////

  /** The named test class loaded with the gx module's loader as parent. */
  static synchronized Class<?> reload(String name)
    throws Exception
  {
    boot();
    if (loader == null)
    {
      ClassLoader gx = Sys.loadClass("gx", "javax.baja.gx.BColor").getClassLoader();
      URL tests = GxHome.class.getProtectionDomain().getCodeSource().getLocation();
      loader = new TestLoader(new URL[] { tests }, gx);
    }
    return loader.loadClass(name);
  }

  /** Child first for the test classes (but this package's helpers), parent first otherwise. */
  static final class TestLoader extends URLClassLoader
  {
    TestLoader(URL[] urls, ClassLoader parent) { super(urls, parent); }

    protected synchronized Class<?> loadClass(String name, boolean resolve)
      throws ClassNotFoundException
    {
      if (name.startsWith("com.tridium.gx.test.")) return getParent().loadClass(name);
      Class<?> c = findLoadedClass(name);
      if (c == null && findResource(name.replace('.', '/') + ".class") != null) c = findClass(name);
      if (c == null) return super.loadClass(name, resolve);
      if (resolve) resolveClass(c);
      return c;
    }
  }

////////////////////////////////////////////////////////////////
// Jars
////////////////////////////////////////////////////////////////

  /** Copies a jar, or jars up a classes folder. */
  public static void jar(File from, File to)
    throws Exception
  {
    if (from.isFile()) { Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); return; }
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
