package com.tridium.modbusAsync.ui;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.util.BFolder;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.modbusAsync.BModbusAsyncDevice;
import com.tridium.modbusAsync.BModbusAsyncNetwork;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;
import com.tridium.sys.TestShots;

/**
 * The serial Modbus device manager opens in the shell (behind the licence check, as the tests
 * boot the runtime) on a network of two devices: its rows are the devices, its columns end with
 * those the async driver adds, and it makes new devices of the async kind.
 */
@RunWith(com.tridium.sys.ModuleTestHome.InModule.class)
public class ModbusAsyncManagerTest
{
  public static class Checks
  {
    @Test public void managerOpensInTheShell()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      BFolder root = new BFolder();
      BModbusAsyncNetwork net = new BModbusAsyncNetwork();
      net.add("boiler", new BModbusAsyncDevice());
      net.add("chiller", new BModbusAsyncDevice());
      root.add("ModbusAsync", net);
      BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
      space.setRootComponent(root);
      BLocalHost.INSTANCE.addNavChild(space);

      WbMain.boot();
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrdList.make(BOrd.make("local:|station:|slot:/ModbusAsync")), WbMain.defaultProfileType);
      try
      {
        for (int i = 0; i < 3000 && !(frame.getActiveView() instanceof BModbusAsyncDeviceManager); ++i) Thread.sleep(10);
        BAbstractManager m = (BAbstractManager)frame.getActiveView();
        assertEquals("modbusAsyncUi:ModbusAsyncDeviceManager", String.valueOf(m.getType()));
        assertEquals(2, m.getModel().getRowCount());
        ArrayList<String> cols = new ArrayList<>();
        for (MgrColumn c : m.getModel().getColumns()) cols.add(c.toString());
        assertEquals("[Poll Frequency, Ping Address, Ping Address Data Type]", cols.subList(cols.size() - 3, cols.size()).toString());
        MgrTypeInfo[] types = m.getModel().getNewTypes();
        assertEquals(1, types.length);
        assertTrue(m.getModel().newInstance(types[0]) instanceof BModbusAsyncDevice);

        String shot = System.getProperty("modbus.screenshot");
        TestShots.shot(shot == null ? null : new File(shot));
      }
      finally
      {
        frame.close();
      }
    }
  }
}
