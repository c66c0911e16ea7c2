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

    /**
     * A port is found by its name only when it is not unavailable: a name no port carries, or
     * only an unavailable port, finds none, not some other port; an option card added to a slot
     * not yet mounted, with no station running, goes in with the images of its connectors.
     */
    @Test public void portsAreFoundByNameAndCardsGoInTheirSlot()
      throws Exception
    {
      javax.baja.sys.BStation station = com.tridium.sys.TestStation.make("ports", "secret");
      BHardwareScanService scan = new BHardwareScanService();
      ((BComponent)station.get("Services")).add("HardwareScanService", scan);
      com.tridium.sys.TestStation.mount(station);
      try
      {
        scan.add("COM1", new com.tridium.platHwScan.ports.BPort(com.tridium.platHwScan.enums.BPortTypeEnum.rs232));
        scan.add("COM2", new com.tridium.platHwScan.ports.BPort(com.tridium.platHwScan.enums.BPortTypeEnum.rs232, "", "COM", com.tridium.platHwScan.enums.BHwScanStatusEnum.unavailable));
        assertSame(scan.get("COM1"), scan.getPort("com1"));
        assertNull(scan.getPort("LON1"));
        assertNull(scan.getPort("COM2"));
      }
      finally
      {
        com.tridium.sys.TestStation.unmount(station);
      }

      com.tridium.platHwScan.optionCards.BOptionSlot slot = new com.tridium.platHwScan.optionCards.BOptionSlot(1);
      com.tridium.platHwScan.optionCards.BOptionCard card = new com.tridium.platHwScan.optionCards.BOptionCard("RS485 card");
      card.setConnectors(2);
      slot.addCard(card);
      assertSame(card, slot.getContents());
      assertEquals(BHardwareScanService.lex.getText("OptionCardWidget.twoPortTopImage"), card.getTopViewImage());
    }

    /**
     * The service of a station this runtime mounts, in the shell: the scan view that the shell
     * offers for it shows the base board's px page, the table of its hardware references.
     */
    @Test public void shellShowsTheScanViewOfTheService()
      throws Exception
    {
      org.junit.Assume.assumeFalse("needs a display (xvfb-run)", java.awt.GraphicsEnvironment.isHeadless());
      javax.baja.ui.BWidget.getApplication();   // the shell's application starts before a station runs
      javax.baja.sys.BStation station = com.tridium.sys.TestStation.make("hwscan", "secret");
      BHardwareScanService scan = new BHardwareScanService();
      ((BComponent)station.get("Services")).add("HardwareScanService", scan);
      com.tridium.sys.TestStation.mount(station);
      com.tridium.workbench.shell.BNiagaraWbFrame frame = null;
      try
      {
        scan.doSimulateWindowsCode(BString.make("JZZZ"));
        com.tridium.workbench.shell.WbMain.boot();
        frame = com.tridium.workbench.shell.WbMain.openFrame(null, javax.baja.naming.BOrd.make("local:|station:|slot:/Services/HardwareScanService"), com.tridium.workbench.shell.WbMain.defaultProfileType);
        assertNotNull(frame.viewAgents(scan).get("platHwScan:HardwareScanServiceView"));
        frame.hyperlink(javax.baja.naming.BOrd.make("local:|station:|slot:/Services/HardwareScanService|view:platHwScan:HardwareScanServiceView"));
        com.tridium.workbench.shell.BNiagaraWbFrame f = frame;
        com.tridium.sys.TestStation.await("the scan view", () -> f.getActiveView() instanceof com.tridium.platHwScan.ui.BHardwareScanServiceView);
        javax.baja.ui.px.BPxInclude page = (javax.baja.ui.px.BPxInclude)com.tridium.sys.TestShots.field(frame.getActiveView(), "pxView");
        assertEquals("module://platHwScan/rc/hardwareScan.px", page.getOrd().toString());
        com.tridium.platHwScan.ui.BHardwareScanServiceReferenceTable table = (com.tridium.platHwScan.ui.BHardwareScanServiceReferenceTable)page.getRootWidget();
        com.tridium.sys.TestStation.await("the table's header", () -> table.getChildWidgets().length == 5);
        assertEquals("Reference", ((javax.baja.ui.BLabel)table.getChildWidgets()[0]).getText());
        com.tridium.sys.TestShots.shot("hwscan.shots", "hardware-scan-view");
      }
      finally
      {
        if (frame != null) frame.close();
        com.tridium.sys.TestStation.unmount(station);
      }
    }
  }
}
