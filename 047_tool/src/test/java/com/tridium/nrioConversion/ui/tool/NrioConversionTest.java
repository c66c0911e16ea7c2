package com.tridium.nrioConversion.ui.tool;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.BDriverContainer;
import javax.baja.naming.BHost;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.ui.BWidgetShell;
import javax.baja.util.BFormat;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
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
import com.tridium.sys.TestStation;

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

    /** The tool's dialog, opened from the frame as the tool opens it. */
    static BNdioToNrioConverterDialog open(BNiagaraWbFrame frame)
      throws Exception
    {
      Thread tool = new Thread(() -> { try { new BNdioToNrioConverter().invoke(frame); } catch (Exception e) { throw new RuntimeException(e); } });
      tool.start();
      BNdioToNrioConverterDialog dlg = null;
      for (int i = 0; i < 3000 && dlg == null; ++i)
      {
        Thread.sleep(10);
        for (BWidgetShell s : UiEnv.app.getShells()) if (s instanceof BNdioToNrioConverterDialog) dlg = (BNdioToNrioConverterDialog)s;
      }
      assertNotNull("dialog not open", dlg);
      return dlg;
    }

    /**
     * A station that a second runtime serves on loopback: the dialog, given its host, port and
     * the admin's credentials, connects, finds the station's nrio module and converts its network
     * over the connection; read back from the station on a fresh session. A wrong password is
     * refused first.
     */
    @Test public void convertsAServedStationsIoNetwork()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      String host = System.getProperty("test.fox.host");
      int port = TestStation.freePort(host);
      BStation station = TestStation.make("io", "secret");
      BFoxService fox = new BFoxService();
      fox.setPort(port);
      ((BComponent)station.get("Services")).add("FoxService", fox);
      BDriverContainer drivers = new BDriverContainer();
      BNrioNetwork ndio = new BNrioNetwork();
      BNrio16Module board1 = new BNrio16Module(), board2 = new BNrio16Module();
      BNrioBooleanInputProxyExt di = new BNrioBooleanInputProxyExt();
      di.setInstance(3);
      point(board1.getPoints(), "door", new BBooleanPoint(), di);
      BNrioRelayOutputProxyExt relay = new BNrioRelayOutputProxyExt();
      relay.setInstance(7);
      point(board2.getPoints(), "fan", new BBooleanWritable(), relay);
      ndio.add("Board1", board1);
      ndio.add("Board2", board2);
      drivers.add("NdioNetwork", ndio);
      drivers.setDisplayName(drivers.getProperty("NdioNetwork"), BFormat.make("Ndio Network"), null);
      station.add("Drivers", drivers);
      TestStation.Served served = TestStation.serve(station, host, port);
      BFoxSession session = BFoxSession.make(BHost.getHost(host), port, false);

      WbMain.boot();
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrdList.make(BOrd.make("local:|station:|slot:/Drivers")), WbMain.defaultProfileType);
      try
      {
        BNdioToNrioConverterDialog dlg = open(frame);
        dlg.hostFE.setText(host);
        dlg.portFE.setText(String.valueOf(port));
        dlg.useTlsFE.loadValue(BBoolean.FALSE);
        java.lang.reflect.Field creds = BNdioToNrioConverterDialog.class.getDeclaredField("credsFE");
        creds.setAccessible(true);
        BWbFieldEditor credsFE = (BWbFieldEditor)creds.get(dlg);
        credsFE.loadValue(new BUsernameAndPassword("admin", "wrong"));
        dlg.convert();
        assertEquals(BNdioToNrioConverterDialog.getLexWrapped("NdioToNrioConverter.authFail", 60), text(dlg));

        credsFE.loadValue(new BUsernameAndPassword("admin", "secret"));
        dlg.convert();
        assertEquals(BNdioToNrioConverterDialog.getLexWrapped("NdioToNrioConverter.result.conversionSuccess", 60), text(dlg));
        dlg.close();

        session.disconnect();
        TestStation.await("disconnect", () -> !session.isConnected());
        Thread.sleep(300);
        BComponent d = (BComponent)BOrd.make("station:|slot:/Drivers").get(session);
        d.lease(5);
        BNrioNetwork nrio = (BNrioNetwork)d.get("NdioNetwork");
        BNrio16Module m1 = (BNrio16Module)nrio.get("Board1");
        BNrio16Module m2 = (BNrio16Module)nrio.get("Board2");
        assertSame(BNrio16Module.class, m1.getClass());
        assertSame(BNrio34Module.class, m2.getClass());
        BNrioBooleanInputProxyExt doorExt = (BNrioBooleanInputProxyExt)((BControlPoint)m1.getPoints().get("door")).getProxyExt();
        BNrioRelayOutputProxyExt fanExt = (BNrioRelayOutputProxyExt)((BControlPoint)m2.getPoints().get("fan")).getProxyExt();
        doorExt.lease();
        fanExt.lease();
        assertEquals(3, doorExt.getInstance());
        assertEquals(7, fanExt.getInstance());
      }
      finally
      {
        frame.close();
        session.disconnect();
        served.stop();
      }
    }

    /** The text of the dialog's results. */
    static String text(BNdioToNrioConverterDialog dlg)
      throws Exception
    {
      java.lang.reflect.Field f = BNdioToNrioConverterDialog.class.getDeclaredField("resultsPane");
      f.setAccessible(true);
      return ((javax.baja.ui.pane.BTextEditorPane)f.get(dlg)).getText();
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
      try
      {
        BNdioToNrioConverterDialog dlg = open(frame);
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
