package com.tridium.workbench.shell;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;
import java.nio.file.Files;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BFolder;
import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;

/**
 * The shell's main window, opened as WbMain opens it once its licence check has passed (the
 * test boots the runtime behind that check): the shell boots, a frame opens with a tab for each
 * ord given, each tab shows a view of what its ord names (a text file, a component, a folder),
 * and an ord that does not resolve shows an error in its tab instead of a view.  With -Dwb.screenshot=<png> the screen is saved once
 * the frame is up.
 */
@RunWith(ModuleTestHome.InModule.class)
public class WbFrameTest
{
  public static class Checks
  {
    /** The fault the tab shows, or null. */
    static String fault(BViewTab tab)
      throws Exception
    {
      java.lang.reflect.Field f = BViewTab.class.getDeclaredField("fault");
      f.setAccessible(true);
      return (String)f.get(tab);
    }

    @Test public void mainWindowOpensWithAViewPerTab()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      File home = Sys.getBajaHome();
      Files.write(new File(home, "notes.txt").toPath(), "first line\nsecond line\n".getBytes("UTF-8"));

      // a station of one user, mounted under the local host
      BFolder root = new BFolder();
      BUser bob = new BUser();
      bob.setFullName("Bob Jones");
      root.add("bob", bob);
      BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
      space.setRootComponent(root);
      BLocalHost.INSTANCE.addNavChild(space);

      WbMain.boot();
      BOrdList ords = BOrdList.make(new BOrd[] { BOrd.make("local:|file:!notes.txt"), BOrd.make("local:|station:|slot:/bob"), BOrd.make("local:|file:!modules") });
      BNiagaraWbFrame frame = WbMain.openFrame(null, ords, WbMain.defaultProfileType);
      try
      {
        assertTrue(frame.isOpen());
        assertEquals(3, frame.pane.views.getTabs().length);
        // each tab shows a view of its ord: the text file in the text editor, the user in a
        // property sheet, the folder as a list of its nav children (the last tab opened is the
        // active one)
        BViewTab[] tabs = frame.pane.views.getTabs();
        for (int i=0; i<tabs.length; ++i) assertNotNull(fault(tabs[i]), tabs[i].getView());
        assertEquals("workbench:TextFileEditor", String.valueOf(tabs[0].getView().getType()));
        assertEquals("local:|file:!notes.txt", tabs[0].getOrd().toString());
        assertEquals("workbench:PropertySheet", String.valueOf(tabs[1].getView().getType()));
        assertSame(bob, tabs[1].getView().getCurrentValue());
        assertEquals("workbench:NavContainerView", String.valueOf(tabs[2].getView().getType()));
        assertSame(tabs[2].getView(), frame.getActiveView());
        assertEquals("local:|file:!modules", frame.getActiveOrd().toString());

        String shot = System.getProperty("wb.screenshot");
        if (shot != null)
        {
          Thread.sleep(1500);
          Rectangle screen = new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
          ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(shot));
        }

        // an ord that does not resolve shows its fault in the active tab instead of a view
        frame.hyperlink(BOrd.make("local:|file:!no/such/file.txt"));
        assertEquals(3, frame.pane.views.getTabs().length);
        assertNull(frame.getActiveView());
        assertNotNull(fault(frame.tab()));
      }
      finally
      {
        frame.close();
        BLocalHost.INSTANCE.removeNavChild(space);  // ScreensTest mounts a station of its own
      }
      assertFalse(frame.isOpen());
    }
  }
}
