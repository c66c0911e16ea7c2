package com.tridium.weather.test;

import com.tridium.sys.ModuleTestHome;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.Sys;

/**
 * Runs a main of a module ("module:class args...") in a JVM of its own, booted on a test home
 * as TestHome does, in the working folder given: for mains that read files relative to it.
 */
public final class RunMain
{
  public static void main(String[] args)
    throws Exception
  {
    ModuleTestHome.boot();
    String[] mc = args[0].split(":");
    Sys.loadClass(mc[0], mc[1]).getMethod("main", String[].class).invoke(null, (Object)Arrays.copyOfRange(args, 1, args.length));
  }

  /** Starts the JVM in dir with the test class path and settings; returns what it printed. */
  static String inJvm(File dir, String timeZone, String... args)
    throws Exception
  {
    List<String> cmd = new ArrayList<>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    for (Object k : System.getProperties().keySet())
    {
      String key = (String)k;
      if (key.startsWith("test.") || key.endsWith(".proxyHost") || key.endsWith(".proxyPort"))
        cmd.add("-D" + key + "=" + System.getProperty(key));
    }
    if (timeZone != null) cmd.add("-Duser.timezone=" + timeZone);
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(RunMain.class.getName());
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
    try (InputStream in = p.getInputStream())
    {
      byte[] b = new byte[8192];
      for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
    }
    p.waitFor();
    return buf.toString("UTF-8").replace("\r\n", "\n");
  }
}
