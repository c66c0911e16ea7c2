package com.tridium.bql;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.baja.sys.Sys;

/**
 * Boots the runtime once for the tests of this part, behind the licence check as a station-side
 * try does: a home in a temporary folder holds modules/baja.jar (the core that the tests run
 * on) and one jar for each module under test, built from its classes folder or copied from its
 * jar. The modules named are given as system properties "test.module.&lt;name&gt;" (set in the
 * pom); their classes stay off the class path, so the runtime loads them as modules.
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
    File core = new File(com.tridium.sys.Nre.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    put(core, new File(mods, "baja.jar"));
    for (Object k : System.getProperties().keySet())
    {
      String key = (String)k;
      if (key.startsWith("test.module."))
        put(new File(System.getProperty(key)), new File(mods, key.substring("test.module.".length()) + ".jar"));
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
   * A class of a module under test, loaded as the runtime loads it.
   */
  public static Class cls(String module, String name)
    throws Exception
  {
    boot();
    return Sys.loadClass(module, name);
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
      if (f.isDirectory()) { add(out, f, prefix + f.getName() + "/"); continue; }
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

  private TestHome() {}
}
