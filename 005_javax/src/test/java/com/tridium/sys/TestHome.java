package com.tridium.sys;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.tridium.util.CommandLineArguments;

/**
 * A home for tests: target/test-home with modules/baja.jar (packaged before the tests run),
 * and the runtime booted in this JVM behind the launcher's licence check, as a launched class
 * would be, without launching one.
 */
public class TestHome
{
  /**
   * When the basedir property is unset, the working folder is taken as the project folder, so
   * target resolves against wherever the JVM was started.
   */
  public static final File TARGET = new File(System.getProperty("basedir", "."), "target");
  public static final File HOME = new File(TARGET, "test-home");

  /** Lays out the home once: modules/baja.jar and the nre stand-in beside it in lib/. */
  public static synchronized File make() throws Exception
  {
    File modules = new File(HOME, "modules");
    modules.mkdirs();
    new File(HOME, "lib").mkdirs();
    // REPLACE_EXISTING lets make run again in the same JVM or on a later run over an existing home
    // without a FileAlreadyExistsException.
    Files.copy(new File(TARGET, "baja.jar").toPath(), new File(modules, "baja.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
    return HOME;
  }

  /** Boots the runtime on the test home once for this JVM. */
  public static synchronized void boot() throws Exception
  {
    // Later test classes in the same JVM reuse the runtime booted by the first one.
    if (Nre.isBooted) return;
    make();
    System.setProperty("baja.home", HOME.getPath());
    Nre.args = new CommandLineArguments(new String[] { "test" });
    Nre.boot();
  }

  /** Runs the launcher in its own JVM on the test home, as the README starts it; returns its output. */
  public static String launch(String... args) throws Exception
  {
    make();
    List<String> cmd = new ArrayList<>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-Dbaja.home=" + HOME.getPath());
    cmd.add("-cp");
    // The home's baja.jar comes first on the class path, so its classes win over the same names on
    // the test class path.
    cmd.add(new File(HOME, "modules/baja.jar").getPath() + File.pathSeparator + System.getProperty("java.class.path"));
    cmd.add("com.tridium.sys.Nre");
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    byte[] out;
    // All output is read before waitFor; otherwise the child could block on a full pipe and never
    // exit.
    try (InputStream in = p.getInputStream()) { out = readAll(in); }
    p.waitFor();
    return new String(out, "UTF-8");
  }

  static byte[] readAll(InputStream in) throws Exception
  {
    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
    byte[] b = new byte[8192];
    // The loop ends at end of stream (-1); read never returns 0 here because the buffer is not
    // empty.
    for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
    return buf.toByteArray();
  }
}
