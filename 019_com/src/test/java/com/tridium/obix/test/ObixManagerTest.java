package com.tridium.obix.test;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;
import java.util.concurrent.Callable;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.obix.driver.BObixClient;
import javax.baja.security.BPassword;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The managers of the oBIX network open in the shell's frame (behind the shell's licence check):
 * the client manager of the network, whose one client is a client of this runtime's own server,
 * the point manager (whose discovery lists the server's lobby), and the history, alarm and
 * schedule managers. With -Dobix.screenshot=&lt;prefix&gt; each is saved as prefix-n.png.
 */
@RunWith(ModuleTestHome.InModule.class)
public class ObixManagerTest
{
  public static class Checks
  {
    // the shell's widget application starts with the toolkit, as long as no station runs yet
    static { javax.baja.ui.BWidget.getApplication(); }

    static void await(String what, Callable<Boolean> c)
      throws Exception
    {
      // Polls up to 1500 times with 20 ms sleeps, so it waits about 30 s before failing.
      for (int i = 0; i < 1500; ++i) { if (c.call()) return; Thread.sleep(20); }
      fail("timed out waiting for " + what);
    }

    @Test public void managersOpenInTheShell()
      throws Exception
    {
      // Skipped rather than failed without a display, because the frame and the Robot capture need
      // one.
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      ObixStation.mount();
      BObixClient self = new BObixClient();
      self.setLobby(ObixStation.lobby());
      self.setAuthUser("admin");
      self.setAuthPass(BPassword.make(ObixStation.PASSWORD));
      ObixStation.network.add("self", self);
      // Pinged before the shell opens so the managers find the client already attached.
      self.doPing();
      assertTrue(self.getState().isAttached());

      WbMain.boot();
      String base = "local:|station:|slot:/Drivers/ObixNetwork";
      String[] ords = { base, base + "/self/points", base + "/self/histories", base + "/self/alarms", base + "/self/schedules" };
      String[] views = { "obixDriver:ObixClientManager", "obixDriver:ObixPointManager", "obixDriver:ObixHistoryManager",
                         "obixDriver:ObixAlarmManager", "obixDriver:ObixScheduleManager" };
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(ords[0])), WbMain.defaultProfileType);
      try
      {
        for (int i = 0; i < ords.length; ++i)
        {
          frame.hyperlink(BOrd.make(ords[i]));
          final int n = i;
          // The lambda needs an effectively final copy of the loop index.
          try { await(views[i], () -> frame.getActiveView() != null && views[n].equals(String.valueOf(frame.getActiveView().getType()))); }
          catch (AssertionError e)
          {
            // On a timeout the tab's private "fault" field is read by reflection, so the failure
            // names why the view did not come up.
            java.lang.reflect.Field f = Class.forName("com.tridium.workbench.shell.BViewTab").getDeclaredField("fault");
            f.setAccessible(true);
            throw new AssertionError(views[i] + " not shown: " + f.get(frame.tab()));
          }
          BAbstractManager m = (BAbstractManager)frame.getActiveView();
          // The client manager lists just the one client, "self", added above.
          if (i == 0) assertEquals(1, m.getModel().getRows().length);
          if (i == 1)
          {
            // the point manager discovers from the lobby of the client's server
            m.getController().doDiscover(null);
            await("discovery", () -> m.getLearn().getRoots().length > 0);
          }
          String shot = System.getProperty("obix.screenshot");
          if (shot != null)
          {
            // Gives the view time to paint before the screen is captured.
            Thread.sleep(1500);
            Rectangle screen = new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
            ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(shot + "-" + i + ".png"));
          }
        }
      }
      finally
      {
        // Closed even when a check fails, so a failed run leaves no frame open.
        frame.close();
      }
    }
  }
}
