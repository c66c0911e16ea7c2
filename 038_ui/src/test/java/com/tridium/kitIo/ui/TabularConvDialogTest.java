package com.tridium.kitIo.ui;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.event.BWidgetEvent;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.kitIo.conv.BTabularConversion;
import com.tridium.ui.UiEnv;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;
import com.tridium.sys.TestShots;

/**
 * The IO kit's tabular conversion dialog opens over the shell's frame (behind the licence check,
 * as the tests boot the runtime) with a row for each point of the conversion given; OK makes the
 * conversion of the rows, in the order of their sources.
 */
@RunWith(com.tridium.sys.ModuleTestHome.InModule.class)
public class TabularConvDialogTest
{
  public static class Checks
  {
    @Test public void dialogOpensOverTheShell()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      Array pts = new Array();
      pts.add(new BTabularConversion.XYPoint(10, 0.5));
      pts.add(new BTabularConversion.XYPoint(0, 0));
      pts.add(new BTabularConversion.XYPoint(20, 4));
      BTabularConversion conv = BTabularConversion.make("Tank level", pts);

      WbMain.boot();
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrdList.make(BOrd.make("local:|file:!modules")), WbMain.defaultProfileType);
      final BTabularConversion[] result = new BTabularConversion[1];
      Thread caller = new Thread(() -> result[0] = BTabularConvDialog.show(frame, conv));
      try
      {
        caller.start();
        BTabularConvDialog dlg = null;
        for (int i = 0; i < 3000 && dlg == null; ++i)
        {
          Thread.sleep(10);
          for (BWidgetShell s : UiEnv.app.getShells()) if (s instanceof BTabularConvDialog && ((BTabularConvDialog)s).isShowing()) dlg = (BTabularConvDialog)s;
        }
        assertNotNull("dialog not open", dlg);
        String shot = System.getProperty("kitio.screenshot");
        TestShots.shot(shot == null ? null : new File(shot));
        final BTabularConvDialog d = dlg;
        EventQueue.invokeAndWait(() -> d.doOkButtonPressed(new BWidgetEvent()));
        caller.join(30000);
        assertEquals("Tank level;0.0,0.0;10.0,0.5;20.0,4.0", result[0].encodeToString());
      }
      finally
      {
        frame.close();
      }
    }
  }
}
