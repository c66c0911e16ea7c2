package com.tridium.obix.test;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.control.enums.BPriorityLevel;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrLearn;
import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.obix.driver.export.BObixExport;
import com.tridium.sys.ModuleTestHome;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The export manager of the oBIX network's exports, in the shell: it discovers the station's
 * writable points and adds an export of the supply temperature, which links itself to the point's
 * input at priority 10; the export is read back and written over oBIX (the lobby's
 * continuousControl), and the write commands the point. A second export of the same point and level is
 * refused (the input is already linked). Screenshot: -Dobix.screenshot=&lt;prefix&gt;, prefix-export.png.
 */
@RunWith(ModuleTestHome.InModule.class)
public class ObixExportManagerTest
{
  public static class Checks
  {
    static { javax.baja.ui.BWidget.getApplication(); }

    static void await(String what, Callable<Boolean> c)
      throws Exception
    {
      for (int i = 0; i < 1500; ++i) { if (c.call()) return; Thread.sleep(20); }
      fail("timed out waiting for " + what);
    }

    static Object child(MgrLearn learn, Object parent, String name)
    {
      for (Object o : learn.getChildren(parent))
        if (name.equals(((BComponent)o).getName())) return o;
      throw new AssertionError(name + " not discovered under " + parent);
    }

    @Test public void exportManagerExportsAPointReadBackOverObix()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      ObixStation.mount();
      WbMain.boot();
      String ord = "local:|station:|slot:/Drivers/ObixNetwork/exports";
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(ord)), WbMain.defaultProfileType);
      try
      {
        await("export manager", () -> frame.getActiveView() != null && "obixDriver:ObixExportManager".equals(String.valueOf(frame.getActiveView().getType())));
        BAbstractManager m = (BAbstractManager)frame.getActiveView();
        m.getController().doDiscover(null);
        MgrLearn learn = m.getLearn();
        await("discovery", () -> learn.getRoots().length == 1);
        Object plant = child(learn, learn.getRoots()[0], "Plant");
        assertEquals(2, learn.getChildren(plant).length);   // the writables; the program is no point
        learn.makeAddEdit("Add", new Object[] { child(learn, plant, "supplyTemp") }).commit(null);

        // this home has no licence: the network is in fault ("Unlicensed"); its exports are the
        // station's, served by the server's servlet, and work regardless
        assertTrue(ObixStation.network.getFaultCause(), ObixStation.network.getStatus().isFault() && ObixStation.network.getFaultCause().startsWith("Unlicensed"));
        BObixExport export = (BObixExport)ObixStation.network.getExports().get("supplyTemp");
        assertNotNull(export);
        assertEquals(BPriorityLevel.level_10, export.getPriority());
        // the export configures itself on the engine thread: it adds out, links it to in10, links
        // the point's out to its feedback (which a read serves), and takes the point's facets last
        await("configured", () -> (export.get("out") != null && ObixStation.supplyTemp.isLinkTarget(ObixStation.supplyTemp.getProperty("in10"))
          && ObixStation.supplyTemp.getFacets().equals(export.getFacets())) || export.getStatus().isFault());
        assertEquals("", export.getFaultReason());
        assertTrue(ObixStation.supplyTemp.isLinkTarget(ObixStation.supplyTemp.getProperty("in10")));
        await("manager row", () -> m.getModel().getRowCount() == 1);

        // read back over oBIX, from the lobby's continuousControl (the network's exports): the point's
        // value (its fallback, no level commanding yet)
        String lobby = ObixStation.get("/obix/");
        Matcher ref = Pattern.compile("<ref name=\"continuousControl\" href=\"([^\"]*)\"").matcher(lobby);
        assertTrue(lobby, ref.find());
        String exports = new java.net.URL(new java.net.URL(ObixStation.lobby()), ref.group(1)).getPath().replaceAll("/?$", "/");
        String read = ObixStation.get(exports + "supplyTemp/");
        assertTrue(read, read.startsWith("200") && read.contains("val=\"21.5\"") && read.contains("obix:WritablePoint"));

        // written over oBIX: level 10 now commands the point
        String w = ObixStation.request("POST", exports + "supplyTemp/writePoint/", "admin", ObixStation.PASSWORD, "<real val='30.0'/>");
        assertTrue(w, w.startsWith("200") && w.contains("val=\"30.0\""));
        await("point commanded", () -> ObixStation.supplyTemp.getOut().getValue() == 30.0);
        read = ObixStation.get(exports + "supplyTemp/");
        assertTrue(read, read.contains("val=\"30.0\""));

        // a second export of the same point at the same level is refused
        learn.makeAddEdit("Add", new Object[] { child(learn, plant, "supplyTemp") }).commit(null);
        BObixExport again = (BObixExport)ObixStation.network.getExports().get("supplyTemp1");
        assertNotNull(again);
        await("refused", () -> again.getStatus().isFault());
        assertTrue(again.getFaultReason(), again.getFaultReason().contains("already linked"));

        String shot = System.getProperty("obix.screenshot");
        if (shot != null)
        {
          Thread.sleep(1500);
          Rectangle screen = new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
          ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(shot + "-export.png"));
        }
      }
      finally
      {
        frame.close();
      }
    }
  }
}
