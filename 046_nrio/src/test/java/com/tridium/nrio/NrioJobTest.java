package com.tridium.nrio;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.BDriverContainer;
import javax.baja.job.BJobService;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.serial.BSerialPortPairService;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrLearn;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.nrio.components.BNrioIOPointEntry;
import com.tridium.nrio.components.BNrioLearnDeviceEntry;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;
import com.tridium.nrio.ui.BFlexBlobFE;
import com.tridium.nrio.ui.BNrioDeviceManager;
import com.tridium.nrio.ui.BNrioModulePointManager;
import com.tridium.sys.TestShots;
import com.tridium.sys.TestStation;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

import devicestandins.NrioModuleBus;

/**
 * The IO module driver's job, in a station the test mounts behind the licence check (job and
 * serial services, an Nrio network on a port whose far end is a line of two stand-in 16 point
 * modules): the device manager discovers the two modules (the discovery gives each a logical
 * address and lists it) and adds them; the point manager of the first lists its channels and adds
 * an input, a voltage input and a relay; the inputs read what the module reports, the relay's
 * write reaches the module, and a module that stops answering goes down.
 */
@RunWith(com.tridium.sys.ModuleTestHome.InModule.class)
public class NrioJobTest
{
  public static class Checks
  {
    static { javax.baja.ui.BWidget.getApplication(); }

    BStation station;
    BNrioNetwork net;
    NrioModuleBus.Module m1, m2;

    @Before public void mount()
      throws Exception
    {
      station = new BStation();
      station.setStationName("nriotest");
      BComponent services = new BComponent();
      services.add("JobService", new BJobService());
      BSerialPortPairService serial = new BSerialPortPairService();
      services.add("SerialService", serial);
      BSerialPortPairService.End line = serial.addPortPair("COM1");
      NrioModuleBus bus = new NrioModuleBus(line.getInputStream(), line.getOutputStream());
      m1 = bus.addModule(new byte[] { 1, 2, 3, 4, 5, 6 }, BNrioDeviceTypeEnum.IO16);
      m2 = bus.addModule(new byte[] { 1, 2, 3, 4, 5, 7 }, BNrioDeviceTypeEnum.IO16);
      bus.start();
      BDriverContainer drivers = new BDriverContainer();
      net = new BNrioNetwork();
      net.getSerialPortConfig().setPortName("COM1");
      net.getMonitor().setPingFrequency(BRelTime.makeSeconds(1));
      drivers.add("NrioNetwork", net);
      services.add("Drivers", drivers);
      station.add("Services", services);
      TestStation.mount(station);
    }

    @After public void unmount()
    {
      TestStation.unmount(station);
    }

    interface Cond { boolean ok() throws Exception; }
    static void await(String what, Cond c) throws Exception
    {
      for (int i = 0; i < 3000; ++i) { if (c.ok()) return; Thread.sleep(10); }
      fail("timed out waiting for " + what);
    }

    static BAbstractManager show(BNiagaraWbFrame frame, String ord, Class<?> view, String shot)
      throws Exception
    {
      frame.hyperlink(BOrd.make(ord));
      await(view.getSimpleName(), () -> view.isInstance(frame.getActiveView()));
      return (BAbstractManager)frame.getActiveView();
    }

    static void screenshot(String name)
      throws Exception
    {
      String shot = System.getProperty("nrio.screenshot");
      TestShots.shot(shot == null ? null : new File(shot + "-" + name + ".png"));
    }

    @Test public void discoversAddsReadsWritesAndGoesDown()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      WbMain.boot();
      String netOrd = "local:|station:|slot:/Services/Drivers/NrioNetwork";
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(netOrd)), WbMain.defaultProfileType);
      try
      {
        // the device manager discovers both modules, giving each a logical address
        BAbstractManager dm = show(frame, netOrd, BNrioDeviceManager.class, "devices");
        dm.getController().doDiscover(null);
        MgrLearn learn = dm.getLearn();
        await("discovery", () -> learn.getJob() != null && learn.getJob().getJobState().isComplete() && learn.getRoots().length == 2);
        Object[] found = learn.getRoots();
        assertEquals(1, ((BNrioLearnDeviceEntry)found[0]).getAddress());
        assertEquals(2, ((BNrioLearnDeviceEntry)found[1]).getAddress());
        assertEquals(BNrioDeviceTypeEnum.io16, ((BNrioLearnDeviceEntry)found[0]).getDeviceType());
        learn.makeAddEdit("Add", found).commit(null);
        BNrio16Module d1 = (BNrio16Module)net.getDevices()[0], d2 = (BNrio16Module)net.getDevices()[1];
        await("modules up", () -> !d1.getHealth().getLastOkTime().isNull() && !d2.getHealth().getLastOkTime().isNull() && !d1.isDown() && !d2.isDown());
        assertEquals(1, m1.address);
        assertEquals(2, m2.address);
        screenshot("devices");

        // the point manager lists the channels of the first module and adds three points
        BAbstractManager pm = show(frame, netOrd + "/" + d1.getName() + "/points", BNrioModulePointManager.class, "points");
        Object[] channels = pm.getLearn().getRoots();
        assertEquals(16, channels.length);
        MgrEdit add = pm.getLearn().makeAddEdit("Add", new Object[] { channels[0], channels[1], channels[8] });
        add.getRows()[1].setType(add.getRows()[1].getTypes()[1]);
        add.commit(null);
        BBooleanPoint ui1 = (BBooleanPoint)d1.getPoints().get("ui1");
        BNumericPoint ui2 = (BNumericPoint)d1.getPoints().get("ui2");
        BBooleanWritable ro1 = (BBooleanWritable)d1.getPoints().get("ro1");
        assertNotNull(ui1);
        assertNotNull(ui2);
        assertNotNull(ro1);
        // a channel in use shows its point
        await("point rows", () -> pm.getModel().getRowCount() == 3);
        assertSame(ui1, pm.getLearn().getExisting(channels[0]));
        assertEquals("ui1", ((BNrioIOPointEntry)channels[0]).getUsedByPoint());
        assertNull(pm.getLearn().getExisting(channels[2]));
        screenshot("points");

        // inputs read what the module reports
        m1.di = 1;
        m1.ai[1] = 2048;
        await("inputs", () -> ui1.getOut().getValue() && Math.abs(ui2.getOut().getValue() - 5.0) < 0.01);
        assertTrue(ui1.getStatus().isOk());

        // the relay's write reaches the module
        ro1.set(BBoolean.TRUE);
        await("relay written", () -> (m1.doBits & 1) == 1);

        // a module that stops answering goes down; the other stays up
        m2.silent = true;
        await("module 2 down", () -> d2.isDown());
        assertFalse(d1.isDown());
      }
      finally
      {
        frame.close();
      }
    }

    @Test public void theBlobEditorSavesTheBytesItShows()
      throws Exception
    {
      // in hex and in ASCII, without the reverse facet
      BFlexBlobFE fe = new BFlexBlobFE();
      BBlob blob = BBlob.make(new byte[] { 0x41, 0x42, 0x43 });
      fe.loadValue(blob, BFacets.NULL);
      assertEquals(blob, fe.saveValue(BFacets.NULL));
      BFacets ascii = BFacets.make("showAscii", true);
      fe.loadValue(blob, ascii);
      assertEquals(blob, fe.saveValue(ascii));
    }
  }
}
