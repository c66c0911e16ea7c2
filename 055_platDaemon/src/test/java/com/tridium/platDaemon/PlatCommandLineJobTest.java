package com.tridium.platDaemon;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import javax.baja.license.FeatureNotLicensedException;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.platform.command.Main;
import com.tridium.sys.ModuleTestHome;
import com.tridium.util.CommandLineArguments;

import platformdaemon.PlatformDaemonStandIn;

/**
 * The plat program (platform:com.tridium.platform.command.Main) on the commands this part
 * registers: its listing, an unknown command, and fput and fdelete by name on the platform daemon
 * stand-in, which the licence check refuses and which then run behind it.
 */
@RunWith(ModuleTestHome.InModule.class)
public class PlatCommandLineJobTest
{
  public static class Checks
  {
    /** What plat prints for args, then its exit code. */
    static String plat(String... args)
      throws Exception
    {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      PrintStream out = System.out;
      // The autoflush stream makes buf hold all the output when read. The finally block restores
      // System.out even when run throws.
      System.setOut(new PrintStream(buf, true));
      // The exit code is appended directly after the output, with no separator added.
      try { int code = Main.run(args); return buf + "exit " + code; }
      finally { System.setOut(out); }
    }

    @Test public void listsTheListedCommandsAndRefusesAnUnknownOne()
      throws Exception
    {
      String list = plat();
      System.out.println(list);
      assertTrue(list, list.contains("  distinstall ") && list.contains("  moduleinstall   install Niagara modules to a remote host"));
      // fput and fdelete are registered, but plat's listing leaves them out.
      assertFalse(list, list.contains("fput") || list.contains("fdelete"));
      assertTrue(list, list.endsWith("exit 0"));
      // An unknown command prints the same listing and exits with 2 instead of 0.
      assertEquals(list.replace("exit 0", "exit 2"), plat("fcopy", "-h:local:"));
    }

    @Test public void fputAndFdeleteByNameCopyAndDeleteTheDaemonsFiles()
      throws Exception
    {
      File home = Files.createTempDirectory("plat-daemon").toFile(), src = Files.createTempDirectory("plat-src").toFile();
      new File(home, "modules").mkdirs();
      Files.write(new File(src, "a.txt").toPath(), "a\n".getBytes());
      Files.write(new File(src, "b.log").toPath(), "b\n".getBytes());
      String p = "-p:" + PlatformDaemonStandIn.start(home, 0).getLocalPort();
      // "!shared" is the daemon home's shared folder, as the checks of home/shared below show.
      String[] put = { "fput", "-h:local:", p, "-o:all", src + "/*", "!shared" }, delete = { "fdelete", "-h:local:", p, "-noprompt", "!shared/*.txt" };
      // The licence refusal comes before anything is written to the daemon's home.
      try { plat(put); fail("fput ran without its licence feature"); }
      catch (FeatureNotLicensedException e) { assertFalse(new File(home, "shared").exists()); }

      // behind the licence check: the commands plat finds by these names, with the rest of the line
      assertEquals(0, Main.commands().get(put[0]).invoke(new CommandLineArguments(Arrays.copyOfRange(put, 1, put.length))));
      // The names are sorted, because File.list returns them in no fixed order.
      assertEquals("[a.txt, b.log]", new TreeSet<String>(Arrays.asList(new File(home, "shared").list())).toString());
      assertEquals(0, Main.commands().get(delete[0]).invoke(new CommandLineArguments(Arrays.copyOfRange(delete, 1, delete.length))));
      // Only the *.txt file is deleted, and b.log stays.
      assertEquals("[b.log]", Arrays.toString(new File(home, "shared").list()));
    }
  }
}
