package com.tridium.nrioConversion.ui.tool;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.BDriverContainer;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.ui.BWidgetShell;
import javax.baja.util.BFormat;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.BNrio34Module;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.ext.BLinearCalibrationExt;
import com.tridium.nrio.points.BNrio34PriSecPoints;
import com.tridium.nrio.points.BNrioBooleanInputProxyExt;
import com.tridium.nrio.points.BNrioCounterInputProxyExt;
import com.tridium.nrio.points.BNrioRelayOutputProxyExt;
import com.tridium.nrio.points.BNrioVoltageInputProxyExt;
import com.tridium.nrio.types.BSlidingWindowRateType;
import com.tridium.ui.UiEnv;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;
import com.tridium.sys.TestShots;

/**
 * The conversion tool (behind the licence check, as the tests boot the runtime) opens its dialog
 * from the shell; the dialog converts a station's older IO network (its classes are the Nrio ones
 * under their older names): a new network takes its place, each board becomes a 16 point module
 * or (with a channel past those of a 16 point module) a 34 point module, and each point gets a new
 * proxy of its kind at its instance, with its settings, and a new linear calibration; the Ndio
 * names become Nrio ones.
 */
@RunWith(com.tridium.sys.ModuleTestHome.InModule.class)
public class NrioConversionTest
{
  public static class Checks
  {
    static BControlPoint point(BComponent points, String name, BControlPoint p, javax.baja.control.ext.BAbstractProxyExt ext)
    {
      p.setProxyExt(ext);
      points.add(name, p);
      return p;
    }

    @Test public void convertsAStationsIoNetwork()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      BStation station = new BStation();
      BDriverContainer drivers = new BDriverContainer();
      BNrioNetwork ndio = new BNrioNetwork();
      BNrio16Module board1 = new BNrio16Module(), board2 = new BNrio16Module();
      BNrioBooleanInputProxyExt di = new BNrioBooleanInputProxyExt();
      di.setInstance(3);
      point(board1.getPoints(), "door", new BBooleanPoint(), di);
      BNrioCounterInputProxyExt counter = new BNrioCounterInputProxyExt();
      counter.setInstance(2);
      BSlidingWindowRateType sliding = new BSlidingWindowRateType();
      sliding.setWindows(3);
      sliding.setInterval(BRelTime.makeSeconds(30));
      sliding.setScale(2f);
      counter.setRateCalcType(BSlidingWindowRateType.TYPE.getTypeSpec());
      counter.setRateCalc(sliding);
      point(board1.getPoints(), "flow", new BNumericPoint(), counter);
      BControlPoint temp = point(board1.getPoints(), "temp", new BNumericPoint(), new BNrioVoltageInputProxyExt());
      BLinearCalibrationExt cal = new BLinearCalibrationExt();
      cal.setScale(1.5f);
      temp.add("calibration", cal);
      BNrioRelayOutputProxyExt relay = new BNrioRelayOutputProxyExt();
      relay.setInstance(7);
      point(board2.getPoints(), "fan", new BBooleanWritable(), relay);
      ndio.add("Board1", board1);
      ndio.add("Board2", board2);
      drivers.add("NdioNetwork", ndio);
      drivers.setDisplayName(drivers.getProperty("NdioNetwork"), BFormat.make("Ndio Network"), null);
      station.add("Drivers", drivers);
      BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
      space.setRootComponent(station);
      BLocalHost.INSTANCE.addNavChild(space);

      WbMain.boot();
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrdList.make(BOrd.make("local:|station:|slot:/Drivers")), WbMain.defaultProfileType);
      Thread tool = new Thread(() -> { try { new BNdioToNrioConverter().invoke(frame); } catch (Exception e) { throw new RuntimeException(e); } });
      try
      {
        tool.start();
        BNdioToNrioConverterDialog dlg = null;
        for (int i = 0; i < 500 && dlg == null; ++i)
        {
          Thread.sleep(10);
          for (BWidgetShell s : UiEnv.app.getShells()) if (s instanceof BNdioToNrioConverterDialog) dlg = (BNdioToNrioConverterDialog)s;
        }
        assertNotNull("dialog not open", dlg);
        String shot = System.getProperty("nrioconv.screenshot");
        TestShots.shot(shot == null ? null : new File(shot));

        dlg.process(station);
        BNrioNetwork nrio = (BNrioNetwork)drivers.get("NdioNetwork");
        assertNotSame(ndio, nrio);
        BNrio16Module m1 = (BNrio16Module)nrio.get("Board1");
        BNrio16Module m2 = (BNrio16Module)nrio.get("Board2");
        assertSame(BNrio16Module.class, m1.getClass());
        assertSame(BNrio34Module.class, m2.getClass());
        assertTrue(m2.getPoints() instanceof BNrio34PriSecPoints);

        BControlPoint door = (BControlPoint)m1.getPoints().get("door");
        assertNotSame(di, door.getProxyExt());
        assertEquals(3, ((BNrioBooleanInputProxyExt)door.getProxyExt()).getInstance());
        BNrioCounterInputProxyExt flow = (BNrioCounterInputProxyExt)((BControlPoint)m1.getPoints().get("flow")).getProxyExt();
        assertEquals(2, flow.getInstance());
        assertEquals(BSlidingWindowRateType.TYPE.getTypeSpec(), flow.getRateCalcType());
        assertEquals(3, ((BSlidingWindowRateType)flow.getRateCalc()).getWindows());
        assertEquals(BRelTime.makeSeconds(30), ((BSlidingWindowRateType)flow.getRateCalc()).getInterval());
        assertEquals(2f, flow.getRateCalc().getScale(), 0f);
        BControlPoint t = (BControlPoint)m1.getPoints().get("temp");
        assertNotSame(cal, t.get("calibration"));
        assertEquals(1.5f, ((BLinearCalibrationExt)t.get("calibration")).getScale(), 0f);
        assertEquals(7, ((BNrioRelayOutputProxyExt)((BControlPoint)m2.getPoints().get("fan")).getProxyExt()).getInstance());

        BNdioToNrioConverterDialog.renameToNrio(nrio);
        assertEquals("Nrio Network", drivers.getDisplayName(drivers.getProperty("NdioNetwork"), null));
        dlg.close();
      }
      finally
      {
        frame.close();
      }
    }
  }
}
