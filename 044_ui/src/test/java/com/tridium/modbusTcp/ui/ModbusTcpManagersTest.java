package com.tridium.modbusTcp.ui;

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

import com.tridium.modbusTcp.BModbusTcpDevice;
import com.tridium.modbusTcp.BModbusTcpGateway;
import com.tridium.modbusTcp.BModbusTcpGatewayDevice;
import com.tridium.modbusTcp.BModbusTcpNetwork;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;
import com.tridium.sys.TestShots;

/**
 * The Modbus TCP and TCP gateway device managers open in the shell (behind the licence check,
 * as the tests boot the runtime), each on a network of two devices: the gateway columns come
 * first and the TCP device's own follow them, and each makes new devices of its own kind.
 */
@RunWith(com.tridium.sys.ModuleTestHome.InModule.class)
public class ModbusTcpManagersTest
{
  public static class Checks
  {
    @Test public void managersOpenInTheShell()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      BFolder root = new BFolder();
      BModbusTcpNetwork tcp = new BModbusTcpNetwork();
      BModbusTcpDevice meter = new BModbusTcpDevice();
      meter.setIpAddress("127.0.0.1");
      tcp.add("meter", meter);
      tcp.add("vfd", new BModbusTcpDevice());
      root.add("ModbusTcp", tcp);
      BModbusTcpGateway gw = new BModbusTcpGateway();
      gw.add("ahu1", new BModbusTcpGatewayDevice());
      gw.add("ahu2", new BModbusTcpGatewayDevice());
      root.add("Gateway", gw);
      BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
      space.setRootComponent(root);
      BLocalHost.INSTANCE.addNavChild(space);

      WbMain.boot();
      String[] ords = { "local:|station:|slot:/ModbusTcp", "local:|station:|slot:/Gateway" };
      Class<?>[] managers = { BModbusTcpDeviceManager.class, BModbusTcpGatewayDeviceManager.class };
      String[] lastCols = { "[Poll Frequency, Ping Address, Ping Address Data Type, Ip Address, Port, Socket Status]",
                            "[Poll Frequency, Ping Address, Ping Address Data Type]" };
      Class<?>[] made = { BModbusTcpDevice.class, BModbusTcpGatewayDevice.class };
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(ords[0])), WbMain.defaultProfileType);
      try
      {
        for (int n = 0; n < ords.length; ++n)
        {
          frame.hyperlink(BOrd.make(ords[n]));
          for (int i = 0; i < 3000 && !managers[n].isInstance(frame.getActiveView()); ++i) Thread.sleep(10);
          BAbstractManager m = (BAbstractManager)frame.getActiveView();
          assertSame(managers[n], m.getClass());
          assertEquals(2, m.getModel().getRowCount());
          ArrayList<String> cols = new ArrayList<>();
          for (MgrColumn c : m.getModel().getColumns()) cols.add(c.toString());
          int k = n == 0 ? 6 : 3;
          assertEquals(lastCols[n], cols.subList(cols.size() - k, cols.size()).toString());
          MgrTypeInfo[] types = m.getModel().getNewTypes();
          assertEquals(1, types.length);
          assertSame(made[n], m.getModel().newInstance(types[0]).getClass());

          String shot = System.getProperty("modbus.screenshot");
          TestShots.shot(shot == null ? null : new File(shot + "-" + n + ".png"));
        }
      }
      finally
      {
        frame.close();
      }
    }
  }
}
