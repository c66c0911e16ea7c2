package com.tridium.platHwScan;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;

/**
 * The hardware scan of a Windows host's model (simulated, as the service's action does): a
 * model that no installed board part knows is looked up in the home's platform jars file that
 * the test wrote, and the scan names the module the board needs; a model the file does not
 * name either is reported unrecognized.
 */
@RunWith(ModuleTestHome.InModule.class)
public class HardwareScanJobTest
{
  public static class Checks
  {
    @Test public void scanReadsThePlatformJarsFileOfTheHome()
      throws Exception
    {
      Files.write(new File(Sys.getBajaHome(), "lib/platHwScanPlatformJars.xml").toPath(),
        ("<hwScanPlatformJars>\n <platform code=\"JNXQ\" module=\"platHwScanQuantum\"/>\n <platform module=\"noCode\"/>\n</hwScanPlatformJars>\n").getBytes("UTF-8"));
      BHardwareScanService scan = new BHardwareScanService();
      BComponent root = new BComponent();
      root.add("HardwareScanService", scan);
      new BComponentSpace("station", null, null).setRootComponent(root);

      scan.doSimulateWindowsCode(BString.make("jnxq"));
      assertEquals("This board needs the module platHwScanQuantum: add it to the station's host.", scan.getBaseBoardType().getProductModel());
      assertEquals(BBaseBoard.TYPE, scan.getBaseBoardType().getType());

      scan.doSimulateWindowsCode(BString.make("JZZZ"));
      assertEquals("Base board JZZZ not recognized by HardwareScanService.", scan.getBaseBoardType().getProductModel());
    }
  }
}
