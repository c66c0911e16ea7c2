package com.tridium.ak255;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.BDriverContainer;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetApplication;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.mgr.BAbstractManager;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.ui.device.BDdfDeviceManager;
import com.tridium.ddf.ui.point.BDdfPointManager;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestShots;
import com.tridium.sys.TestStation;
import com.tridium.ui.UiEnv;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The AK255 network's device manager (two controllers) and a controller's point manager (two
 * points) open in the shell. Screenshots target/ak255-device-manager.png and
 * target/ak255-point-manager.png.
 */
@RunWith(ModuleTestHome.InModule.class)
public class ManagersTest
{
  public static class Checks
  {
    @Test public void deviceAndPointManagersOpenInTheShell()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      BStation station = new BStation();
      BComponent services = new BComponent();
      BDriverContainer drivers = new BDriverContainer();
      BAk255Network net = new BAk255Network();
      net.getAlarmService().setAlarmTcpIpPort(TestStation.freePort("127.0.0.1"));
      BAk255Device rack = device("127.0.0.1:8081");
      net.add("rackA", rack);
      net.add("rackB", device("127.0.0.1:8082"));
      rack.getPoints().add("suction", new BNumericPoint());
      rack.getPoints().add("relay", new BBooleanWritable());
      ((BNumericPoint)rack.getPoints().get("suction")).setProxyExt(Ak255JobsTest.Checks.proxy("sensor", "Suction temp"));
      ((BBooleanWritable)rack.getPoints().get("relay")).setProxyExt(Ak255JobsTest.Checks.proxy("relay", "Case lights"));
      drivers.add("Ak255Network", net);
      services.add("Drivers", drivers);
      station.add("Services", services);
      TestStation.mount(station);
      BNiagaraWbFrame frame = null;
      try
      {
        BWidget.getApplication();
        if (UiEnv.app == null) (UiEnv.app = (BWidgetApplication)BTypeSpec.make("workbench", "WbApplication").getInstance()).start();
        WbMain.boot();
        frame = WbMain.openFrame(null, BOrd.make(net.getNavOrd() + "|view:ddf:DdfDeviceManager"), WbMain.defaultProfileType);
        frame.frame.setBounds(0, 0, 1260, 760);
        BNiagaraWbFrame f = frame;
        TestStation.await("device manager", () -> f.getActiveView() instanceof BDdfDeviceManager &&
          ((BAbstractManager)f.getActiveView()).getModel().getRowCount() == 2);
        TestShots.shot("ak255.screenshot", "ak255-device-manager");

        frame.hyperlink(BOrd.make(rack.getPoints().getNavOrd() + "|view:ddf:DdfPointManager"));
        TestStation.await("point manager", () -> f.getActiveView() instanceof BDdfPointManager &&
          ((BAbstractManager)f.getActiveView()).getModel().getRowCount() == 2);
        TestShots.shot("ak255.screenshot", "ak255-point-manager");
      }
      finally
      {
        if (frame != null) frame.close();
        TestStation.unmount(station);
      }
    }

    static BAk255Device device(String url)
    {
      BAk255Device d = new BAk255Device();
      ((BAk255DeviceId)d.getDeviceId()).setUrlAddress(url);
      return d;
    }
  }
}
