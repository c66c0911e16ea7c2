package com.tridium.workbench.shell;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BStation;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BWidgetShell;
import javax.baja.util.BFolder;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.NavTreeNode;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestShots;
import com.tridium.sys.TestStation;
import com.tridium.ui.BOptionDialog;
import com.tridium.ui.UiEnv;
import com.tridium.workbench.ScreensTest;
import com.tridium.workbench.auth.BWbLoginPane;
import com.tridium.workbench.sidebars.BNavSideBar;

/**
 * A hyperlink that carries credentials (as the open and connect dialogs hand it) to a station
 * that a second runtime serves on loopback: the right ones open it with no login dialog and the
 * nav tree synced to it; wrong ones make the shell ask with its login dialog until the station
 * takes the login, or show the error display on Cancel.
 */
@RunWith(ModuleTestHome.InModule.class)
public class HyperlinkLoginTest
{
  public static class Checks
  {
    /**
     * Three minutes covers the station start plus up to four 30-second waits on the hyperlink
     * thread.
     */
    @Test(timeout = 180000) public void aHyperlinkLogsInWithItsCredentialsOrAsks() throws Exception
    {
      // The shell opens real windows and dialogs, so the test is skipped rather than failed where
      // there is no display.
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      String host = System.getProperty("test.fox.host");
      int port = TestStation.freePort(host);
      TestStation.Served served = serve(host, port);
      // This is the test's own handle on the fox session for this host and port. It is used only
      // to drop the login between cases and to wait until it is down.
      BFoxSession session = BFoxSession.make(BHost.getHost(host), port, false);
      BOrd ord = BOrd.make("ip:" + host + "|fox:" + port + "|station:|slot:/ahu");
      WbMain.boot();
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrd.make("local:|file:!modules"), WbMain.defaultProfileType);
      try
      {
        // the right user and password: the station opens, no login dialog, the nav tree on ahu
        Thread t = link(frame, ord, "secret");
        // A link that asks blocks its thread in the login dialog, so a thread still alive after 30
        // seconds means the dialog was shown.
        t.join(30000);
        assertFalse("the login dialog asked", t.isAlive());
        assertAhu(frame);
        BNavTree tree = (BNavTree)TestShots.field(frame.pane.sideBar.find(BNavSideBar.TYPE), "tree");
        assertEquals("ahu", ((NavTreeNode)tree.getSelection().getNode()).getNavNode().getNavName());
        // and the tree shows the station's nodes down to ahu after the sync's deep refresh
        assertTrue(java.util.Arrays.stream(tree.getModel().getVisibleNodes()).anyMatch(n -> "ahu".equals(n.getText())));

        // a session already connected keeps its login: a wrong password in the link is not used
        frame.hyperlink(BOrd.make("local:|file:!modules"));
        t = link(frame, ord, "wrong");
        t.join(30000);
        assertFalse("the login dialog asked", t.isAlive());
        assertAhu(frame);

        // a wrong password: the login dialog asks, again after another wrong one, and the right
        // one opens the station
        session.disconnect();
        // Without this wait, the next link could still find the session connected and skip the
        // login.
        TestStation.await("disconnect", () -> !session.isConnected());
        t = link(frame, ord, "wrong");
        // Dialogs are answered in order. The first gets another wrong password and is saved as a
        // shot; the second gets the right one.
        answer("wrong2", "hyperlink-login-dialog");
        answer("secret", null);
        t.join(30000);
        assertAhu(frame);
        TestShots.shot("wb.screens", "hyperlink-login-station");

        // Cancel: the error display
        session.disconnect();
        TestStation.await("disconnect", () -> !session.isConnected());
        t = link(frame, ord, "wrong");
        // A null password cancels the dialog.
        answer(null, null);
        t.join(30000);
        // After Cancel the tab holds no view, only its fault.
        assertNull(frame.getActiveView());
        TestShots.shot("wb.screens", "hyperlink-login-cancel");
        assertEquals("javax.baja.security.AuthenticationException", TestShots.field(frame.tab(), "fault"));
      }
      finally
      {
        // The frame, session and served station are released even when an assertion fails, so
        // later tests start clean.
        close(frame, session, served);
      }
    }

    /** The hyperlink with the credentials admin and the password, on a thread of its own (it may ask). */
    static Thread link(BNiagaraWbFrame frame, BOrd ord, String password)
    {
      // Hyperlinking runs off the test thread because it can block in a login dialog that the test
      // must answer.
      Thread t = new Thread(() -> frame.hyperlink(new NHyperlinkInfo(ord, BHyperlinkMode.replace, true, new BUsernameAndPassword("admin", password))));
      t.start();
      return t;
    }

    /** The station plant (admin, password secret) with ahu, its setpoint 21.5, served by a second runtime. */
    public static TestStation.Served serve(String host, int port) throws Exception
    {
      BStation station = TestStation.make("plant", "secret");
      BFoxService fox = new BFoxService();
      fox.setPort(port);
      ((BComponent)station.get("Services")).add("FoxService", fox);
      BFolder ahu = new BFolder();
      ahu.add("setpoint", BDouble.make(21.5));
      station.add("ahu", ahu);
      return TestStation.serve(station, host, port);
    }

    /** Closes the frame, disconnects the session and takes it off its host, and stops the station. */
    public static void close(BNiagaraWbFrame frame, BFoxSession session, TestStation.Served served) throws Exception
    {
      frame.close();
      session.disconnect();
      session.getHost().removeNavChild(session);  // the other tests' nav trees show their own sessions only
      served.stop();
    }

    public static void assertAhu(BNiagaraWbFrame frame)
    {
      BComponent shown = (BComponent)frame.getActiveView().getCurrentValue();
      assertEquals("ahu", shown.getName());
      assertEquals(21.5, ((BDouble)shown.get("setpoint")).getDouble(), 0);
    }

    /**
     * Answers the next login dialog: admin and the password with OK, or Cancel (password null);
     * the screen is saved as shot.png while it asks (no shot: null).
     */
    public static void answer(String password, String shot) throws Exception
    {
      BOptionDialog d = dialog(BWbLoginPane.class);
      // The dialog is remembered so that the next dialog() call waits for a new one instead of
      // catching this one while it closes.
      answered = d;
      if (shot != null) TestShots.shot("wb.screens", shot);
      if (password == null) { d.close(BOptionDialog.CANCEL); return; }
      // The credentials are loaded into the pane's editor before OK, so OK submits them.
      ScreensTest.Checks.find(d, BWbLoginPane.class).getCredInputPane().getEditor().loadValue(new BUsernameAndPassword("admin", password));
      d.close(BOptionDialog.OK);
    }

    /** The next dialog that shows a pane of the class (not the one answered last). */
    public static BOptionDialog dialog(Class<?> pane) throws Exception
    {
      BOptionDialog[] d = new BOptionDialog[1];
      TestStation.await("the dialog of " + pane.getSimpleName(), () -> {
        for (BWidgetShell s : UiEnv.app.getShells())
          if (s instanceof BOptionDialog && s != answered && ((BOptionDialog)s).isShowing() && ScreensTest.Checks.find((BOptionDialog)s, pane) != null) d[0] = (BOptionDialog)s;
        return d[0] != null;
      });
      return d[0];
    }

    /**
     * This is static, so it carries over between calls and between tests in this class. It is
     * never reset.
     */
    static BOptionDialog answered;
  }
}
