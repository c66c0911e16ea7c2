package com.tridium.backup;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.util.BServiceContainer;

import org.junit.BeforeClass;
import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The backup service zips a station folder of a home (and the home's platform files) as a
 * station's backup does; the station is mounted by the test, as no station starts here.
 */
public class BackupServiceTest
{
  /**
   * Set once in station() and shared by every test; stationHome is stations/demo under the home.
   */
  static File home, stationHome;

  @BeforeClass public static void station() throws Exception
  {
    home = ModuleTestHome.boot();
    stationHome = new File(home, "stations/demo");
    write(new File(stationHome, "config.bog"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<bajaObjectGraph version=\"1.0\"/>\n");
    write(new File(stationHome, "shared/notes.txt"), "boiler 2 serviced\n");
    // The lock, the console log and the old copy are written only so the zip can be shown to leave
    // them out.
    write(new File(stationHome, "station.lock"), "");
    write(new File(stationHome, "console.log"), "old console\n");
    write(new File(stationHome, "config.bog.backup1"), "old copy\n");
    write(new File(home, "lexicon/en/baja.lexicon"), "x=y\n");
    write(new File(home, "lib/system.properties"), "# none\n");
    // Set before the station is built, so the service zips this folder.
    com.tridium.sys.Nre.stationHome = stationHome;
    BStation st = new BStation();
    st.setStationName("demo");
    // the station's platform services: the manifest takes the host's TCP/IP settings from them
    BComponent services = new BServiceContainer();
    BComponent platform = (BComponent)Sys.getType("platform:PlatformServiceContainer").getInstance();
    platform.add("TcpIpPlatformService", (BComponent)Sys.getType("platform:TcpIpPlatformService").getInstance());
    services.add("PlatformServices", platform);
    st.add("Services", services);
    // The root is set before start, the services start after the station, and Station.station is
    // set last, once all of it is running.
    BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
    com.tridium.sys.station.Station.space = space;
    space.setRootComponent(st);
    st.start();
    com.tridium.sys.Nre.serviceManager.startAllServices();
    com.tridium.sys.station.Station.station = st;
  }

  /**
   * Makes the parent folders first; an existing file is overwritten.
   */
  static void write(File f, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  @Test public void stationFolderIsZippedAsTheServiceMakesIt() throws Exception
  {
    BComponent service = (BComponent)Sys.getType("backup:BackupService").getInstance();
    File zip = new File(home, "demo-backup.dist");
    // Found by reflection; the BJob parameter type comes from the baja module's class loader, so
    // it matches the service's own.
    Method m = service.getClass().getMethod("zip", ModuleTestHome.cls("baja", "javax.baja.job.BJob"), java.io.OutputStream.class, boolean.class);
    // Called with no job; the stream is the zip file the checks below read.
    m.invoke(service, null, new FileOutputStream(zip), true);

    TreeSet<String> names = new TreeSet<>();
    String manifest;
    try (ZipFile z = new ZipFile(zip))
    {
      for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();) names.add(e.nextElement().getName());
      // Read inside the try, as the entries can only be read while the ZipFile is open.
      manifest = new String(z.getInputStream(z.getEntry("META-INF/dist.xml")).readAllBytes(), "UTF-8");
      assertEquals("boiler 2 serviced\n", new String(z.getInputStream(z.getEntry("stations/demo/shared/notes.txt")).readAllBytes(), "UTF-8"));
    }
    assertTrue(names.toString(), names.contains("stations/demo/config.bog"));
    assertTrue(names.toString(), names.contains("lexicon/en/baja.lexicon"));
    assertTrue(names.toString(), names.contains("lib/system.properties"));
    // the service's exclude patterns: locks, consoles and old backups stay out
    assertFalse(names.toString(), names.contains("stations/demo/station.lock"));
    assertFalse(names.toString(), names.contains("stations/demo/console.log"));
    assertFalse(names.toString(), names.contains("stations/demo/config.bog.backup1"));
    assertTrue(manifest, manifest.contains("name=\"backupdist\""));
    // Either escaping of the quotes in the manifest is accepted.
    assertTrue(manifest, manifest.contains("Online backup of station &quot;demo&quot;") || manifest.contains("Online backup of station \"demo\""));
    assertTrue(manifest, manifest.contains("<dependency name=\"nre\""));
  }

  /** A distribution I wrote that needs a module the home lacks is refused before any restore. */
  @Test public void restoreReportsTheUnmetDependencyOfItsManifest() throws Exception
  {
    File dist = new File(home, "needs-more.dist");
    try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new FileOutputStream(dist)))
    {
      z.putNextEntry(new ZipEntry("META-INF/dist.xml"));
      z.write(("<dist name=\"backupdist\" version=\"Tridium 0\">\n"
        + " <dependency name=\"baja\" version=\"1.0\" relation=\"atLeast\" type=\"platform:ModulePart\"/>\n"
        + " <dependency name=\"boilerControl\" version=\"2.1\" relation=\"atLeast\" type=\"platform:ModulePart\"/>\n"
        + "</dist>\n").getBytes("UTF-8"));
    }
    BComponent service = (BComponent)Sys.getType("backup:BackupService").getInstance();
    // Names the distribution just written under the home.
    Object file = javax.baja.file.BFileSystem.INSTANCE.findFile(new javax.baja.file.FilePath("!needs-more.dist"));
    Method m = service.getClass().getMethod("restoreFiles", ModuleTestHome.cls("baja", "javax.baja.file.BIFile"));
    try
    {
      m.invoke(service, file);
      fail("an unmet dependency stops the restore");
    }
    catch (java.lang.reflect.InvocationTargetException e)
    {
      String msg = e.getCause().getMessage();
      // Only the unmet dependency is named; baja 1.0 is met, so it is left out of the message.
      assertTrue(msg, msg.contains("boilerControl>=2.1"));
      assertFalse(msg, msg.contains("baja>="));
    }
    // The station's files are untouched, since the check comes before any restore.
    assertTrue(new File(stationHome, "config.bog").exists());
  }

  @Test public void backupChannelPrintsItsUsage() throws Exception
  {
    Method main = ModuleTestHome.cls("backup", "com.tridium.backup.BBackupChannel").getMethod("main", String[].class);
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Output is caught in buf, and the finally puts System.out back even if main throws.
    System.setOut(new PrintStream(buf, true));
    // Two of the five arguments, so main prints only its usage.
    try { main.invoke(null, (Object)new String[] { "localhost", "1911" }); }
    finally { System.setOut(old); }
    // Line endings are made the same, so the check holds on Windows as well.
    assertEquals("usage: BackupChannel <host> <port> <user> <pass> <outfile>\n", buf.toString().replace("\r\n", "\n"));
  }
}
