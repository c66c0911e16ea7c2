package com.tridium.workbench.nav;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.baja.gx.Point;
import javax.baja.naming.BHost;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.tree.TreeNode;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.NavTreeNode;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestShots;
import com.tridium.sys.TestStation;
import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.auth.BCnxConfigPane;
import com.tridium.workbench.ord.BFoxSessionOrdFE;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.ScreensTest;
import com.tridium.workbench.shell.HyperlinkLoginTest;
import com.tridium.workbench.shell.WbMain;
import com.tridium.workbench.sidebars.BNavSideBar;

/**
 * A right-click with the mouse (button 3 pressed and released) in the nav tree of the shell
 * selects the node and opens one popup menu: on the local host, the host's menu; on the host of
 * a station served on loopback, its menu, whose Open Station opens the connection dialog and,
 * with the port typed, the station after the login dialog (asked again after a wrong password;
 * Cancel: the error display); on a component of the station, the component's menu. With
 * -Dwb.screens=<dir> the menus and dialogs are saved there as nav-popup-*.png, nav-open-station-*.png.
 */
@RunWith(ModuleTestHome.InModule.class)
public class NavTreePopupTest
{
  public static class Checks
  {
    /**
     * The limit is 180 s, so a dialog that never closes ends the run instead of hanging it.
     */
    @Test(timeout = 180000) public void rightClickOpensTheMenusOfTheHostsAndOpensTheStation()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      String host = System.getProperty("test.fox.host");
      int port = TestStation.freePort(host);
      // The login answers below use the password this helper's station expects, secret.
      TestStation.Served served = HyperlinkLoginTest.Checks.serve(host, port);
      BFoxSession session = BFoxSession.make(BHost.getHost(host), port, false);  // not connected: the login is asked
      WbMain.boot();
      // The frame opens on a local file, so no station session is opened first.
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrd.make("local:|file:!modules"), WbMain.defaultProfileType);
      try
      {
        BNavTree tree = (BNavTree)TestShots.field(frame.pane.sideBar.find(BNavSideBar.TYPE), "tree");
        tree.relayout();
        // Rows have no screen positions until the tree has a height.
        TestStation.await("the nav tree laid out", () -> tree.getHeight() > 0);

        // the local host's menu agent: Disconnect, its connection commands (Open Station), the spy
        BMenu menu = rightClick(tree, BLocalHost.INSTANCE, "host");
        String items = items(menu);
        // startsWith and contains, because the items between these vary.
        assertTrue(items, items.startsWith("Disconnect,") && items.contains(",Open Station...,") && items.contains(",Spy"));
        // Open Station... with the mouse: the connection dialog, its host field locked to this host
        // (so the served station opens from its own host's menu below)
        click(item(menu, "Open Station..."), InputEvent.BUTTON1_DOWN_MASK);
        BOptionDialog cnx = HyperlinkLoginTest.Checks.dialog(BCnxConfigPane.class);
        BFoxSessionOrdFE fe = ScreensTest.Checks.find(cnx, BFoxSessionOrdFE.class);
        // The host field shows this host and the editor is read-only.
        assertEquals(BLocalHost.INSTANCE.getHostname(), ((BTextField)TestShots.field(fe, "bodyField")).getText());
        assertTrue(fe.isReadonly());
        click(cnx.getCancelButton(), InputEvent.BUTTON1_DOWN_MASK);
        // The dialog must close before the next right-click, or its window would still be up.
        TestStation.await("the connection dialog closed", () -> !cnx.isShowing());

        // the served station's host (a known session, not connected): Open Station, its port, OK:
        // the login dialog asks, again after a wrong password; the right one opens the station
        openStation(tree, BHost.getHost(host), port);
        // After a wrong answer the login dialog is asked again; a null answer, used further down,
        // is Cancel.
        HyperlinkLoginTest.Checks.answer("wrong", "nav-open-station-login");
        HyperlinkLoginTest.Checks.answer("secret", null);
        // The view shows the session itself, not a component in it.
        TestStation.await("the station", () -> frame.getActiveView() != null && frame.getActiveView().getCurrentValue() == session);
        assertTrue(session.isConnected());
        TestStation.await("the station selected in the nav tree", () -> java.util.Arrays.stream(tree.getModel().getVisibleNodes())
          .anyMatch(n -> ((NavTreeNode)n).getNavNode() == session && tree.getSelection().isSelected(n)));
        TestShots.shot("wb.screens", "nav-open-station");

        // the component menu agent's commands on a component of the station
        BComponent ahuNode = (BComponent)BOrd.make("station:|slot:/ahu").resolve(session).get();
        tree.expandToNavNode(ahuNode);
        tree.relayout();
        menu = rightClick(tree, ahuNode, "component");
        items = items(menu);
        // The menu is closed before the check, so a failure leaves no popup open.
        menu.close();
        assertTrue(items, items.startsWith("Views,Actions,Cut,Copy,Paste") && items.contains(",Link Mark,") && items.contains(",Rename,"));

        // Cancel in the login dialog: the error display
        session.disconnect();
        TestStation.await("disconnect", () -> !session.isConnected());
        openStation(tree, BHost.getHost(host), port);
        HyperlinkLoginTest.Checks.answer(null, null);
        TestStation.await("the error display", () -> frame.getActiveView() == null);
        // The tab's fault field holds the class name of the exception that ended the open.
        assertEquals("javax.baja.security.AuthenticationException", TestShots.field(frame.tab(), "fault"));
        TestShots.shot("wb.screens", "nav-open-station-cancel");
      }
      finally
      {
        HyperlinkLoginTest.Checks.close(frame, session, served);
      }
    }

    /** The menus open in popups. */
    static java.util.List<BMenu> menus()
      throws Exception
    {
      java.util.List<BMenu> menus = new java.util.ArrayList<BMenu>();
      for (Window w : Window.getWindows())
        if (w.isVisible() && w.getClass().getSimpleName().equals("NPopup") && TestShots.field(w, "widget") instanceof BMenu)
          menus.add((BMenu)TestShots.field(w, "widget"));
      return menus;
    }

    /** Right-clicks the row of the nav node; the one menu that opens. */
    static BMenu rightClick(BNavTree tree, Object navNode, String name)
      throws Exception
    {
      TreeNode row = null;
      TreeNode[] rows = tree.getModel().getVisibleNodes();
      // Rows are matched by identity with the nav node.
      for (int i=0; i<rows.length; ++i) if (((NavTreeNode)rows[i]).getNavNode() == navNode) row = rows[i];
      assertNotNull(name + " not in the tree", row);
      Robot robot = new Robot();
      tree.scrollNodeToVisible(row);
      // x is 30 px past the row's indent, into its label. y is the middle of the row: row 3 at
      // height 20 gives 3.5 × 20 = 70.
      Point p = tree.translateToScreen(new Point(tree.getIndent(row.getDepth()) + 30, (tree.getModel().nodeToRow(row) + 0.5) * tree.getRowHeight()));
      click(robot, p, InputEvent.BUTTON3_DOWN_MASK);
      TestStation.await(name + "'s menu", () -> menus().size() > 0);
      // The robot waits until events are handled, so the menu is painted before the screenshot.
      robot.waitForIdle();
      TestShots.shot("wb.screens", "nav-popup-" + name);
      // Exactly one menu may be open after one right-click.
      assertEquals(name + ": menus open", 1, menus().size());
      assertTrue(name + " selected", tree.getSelection().isSelected(row));
      return menus().get(0);
    }

    /** The host's Open Station... picked with the mouse; in its connection dialog the port typed, OK. */
    static void openStation(BNavTree tree, BHost host, int port) throws Exception
    {
      click(item(rightClick(tree, host, "station-host"), "Open Station..."), InputEvent.BUTTON1_DOWN_MASK);
      BOptionDialog cnx = HyperlinkLoginTest.Checks.dialog(BCnxConfigPane.class);
      BTextField field = (BTextField)TestShots.field(ScreensTest.Checks.find(cnx, BFoxSessionOrdFE.class), "port");
      click(field, InputEvent.BUTTON1_DOWN_MASK);
      // The field must have focus before typing, or the keys go elsewhere.
      TestStation.await("the port field focused", () -> field.hasFocus());
      Robot robot = new Robot();
      // Ctrl+A selects the port already there, so the typed digits replace it.
      robot.keyPress(KeyEvent.VK_CONTROL);
      robot.keyPress(KeyEvent.VK_A);
      robot.keyRelease(KeyEvent.VK_A);
      robot.keyRelease(KeyEvent.VK_CONTROL);
      for (char c : String.valueOf(port).toCharArray()) { robot.keyPress(c); robot.keyRelease(c); }  // VK_0..VK_9 are '0'..'9'
      // The dialog's OK is clicked only once the field holds the whole port.
      TestStation.await("the port typed", () -> field.getText().equals(String.valueOf(port)));
      TestShots.shot("wb.screens", "nav-open-station-dialog");
      click(cnx.getOkButton(), InputEvent.BUTTON1_DOWN_MASK);
    }

    /** The texts of the menu's items. */
    static String items(BMenu menu)
    {
      StringBuilder s = new StringBuilder();
      BWidget[] kids = menu.getChildWidgets();
      for (int i=0; i<kids.length; ++i)
        if (kids[i] instanceof BMenuItem) s.append(s.length() == 0 ? "" : ",").append(((BMenuItem)kids[i]).getText());
      return s.toString();
    }

    static BMenuItem item(BMenu menu, String text)
    {
      for (BWidget kid : menu.getChildWidgets())
        if (kid instanceof BMenuItem && text.equals(((BMenuItem)kid).getText())) return (BMenuItem)kid;
      // The failure names the items the menu did have.
      throw new AssertionError(text + " not in " + items(menu));
    }

    /** Clicks the middle of the widget with the button. */
    static void click(BWidget w, int button) throws Exception
    {
      TestStation.await("the widget laid out", () -> w.getWidth() > 0);  // a dialog just opened lays out after it shows
      click(new Robot(), w.translateToScreen(new Point(w.getWidth() / 2, w.getHeight() / 2)), button);
    }

    static void click(Robot robot, Point p, int button)
    {
      // The robot waits 30 ms between events.
      robot.setAutoDelay(30);
      robot.waitForIdle();  // a window just opened is up
      robot.mouseMove((int)p.x, (int)p.y);
      robot.mousePress(button);
      robot.mouseRelease(button);
    }
  }
}
