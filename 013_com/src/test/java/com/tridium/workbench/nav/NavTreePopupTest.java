package com.tridium.workbench.nav;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;

import javax.baja.gx.Point;
import javax.baja.naming.BHost;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BStation;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.ui.tree.TreeNode;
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
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;
import com.tridium.workbench.sidebars.BNavSideBar;

/**
 * A right-click with the mouse (button 3 pressed and released) in the nav tree of the shell
 * selects the node and opens one popup menu: on the local host, the host's menu; on a component
 * of a station served on loopback, the component's menu. With -Dwb.screens=<dir> each open menu
 * is saved there as nav-popup-host.png and nav-popup-component.png.
 */
@RunWith(ModuleTestHome.InModule.class)
public class NavTreePopupTest
{
  public static class Checks
  {
    @Test public void rightClickOpensTheMenuOfTheHostAndOfAComponent()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      String host = System.getProperty("test.fox.host");
      int port = TestStation.freePort(host);
      BStation station = TestStation.make("plant", "secret");
      BFoxService fox = new BFoxService();
      fox.setPort(port);
      ((BComponent)station.get("Services")).add("FoxService", fox);
      BFolder ahu = new BFolder();
      ahu.add("setpoint", BDouble.make(21.5));
      station.add("ahu", ahu);

      TestStation.Served served = TestStation.serve(station, host, port);
      BFoxSession session = BFoxSession.make(BHost.getHost(host), port, false);
      session.setCredentials(new BUsernameAndPassword("admin", BPassword.make("secret")));
      WbMain.boot();
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrd.make("ip:" + host + "|fox:" + port + "|station:|slot:/ahu"), WbMain.defaultProfileType);
      try
      {
        BNavTree tree = (BNavTree)TestShots.field(frame.pane.sideBar.find(BNavSideBar.TYPE), "tree");
        BComponent shown = (BComponent)frame.getActiveView().getCurrentValue();
        tree.expandToNavNode(shown);
        tree.relayout();
        TestStation.await("the nav tree laid out", () -> tree.getHeight() > 0);

        // the local host's menu agent: Disconnect, its connection commands (Open Station), the spy
        String items = rightClick(tree, BLocalHost.INSTANCE, "host");
        assertTrue(items, items.startsWith("Disconnect,") && items.contains(",Open Station...,") && items.contains(",Spy"));
        // the component menu agent's commands on the remote component
        items = rightClick(tree, shown, "component");
        assertTrue(items, items.startsWith("Views,Actions,Cut,Copy,Paste") && items.contains(",Link Mark,") && items.contains(",Rename,"));
      }
      finally
      {
        frame.close();
        session.disconnect();
        BHost.getHost(host).removeNavChild(session);  // the other tests' nav trees show their own sessions only
        served.stop();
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

    /** Right-clicks the row of the nav node; the items of the one menu that opens, which is closed. */
    static String rightClick(BNavTree tree, Object navNode, String name)
      throws Exception
    {
      TreeNode row = null;
      TreeNode[] rows = tree.getModel().getVisibleNodes();
      for (int i=0; i<rows.length; ++i) if (((NavTreeNode)rows[i]).getNavNode() == navNode) row = rows[i];
      assertNotNull(name + " not in the tree", row);
      Robot robot = new Robot();
      robot.setAutoDelay(30);
      tree.scrollNodeToVisible(row);
      Point p = tree.translateToScreen(new Point(tree.getIndent(row.getDepth()) + 30, (tree.getModel().nodeToRow(row) + 0.5) * tree.getRowHeight()));
      robot.mouseMove((int)p.x, (int)p.y);
      robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
      TestStation.await(name + "'s menu", () -> menus().size() > 0);
      robot.waitForIdle();
      TestShots.shot("wb.screens", "nav-popup-" + name);
      assertEquals(name + ": menus open", 1, menus().size());
      assertTrue(name + " selected", tree.getSelection().isSelected(row));
      BMenu menu = menus().get(0);
      StringBuilder s = new StringBuilder();
      BWidget[] kids = menu.getChildWidgets();
      for (int i=0; i<kids.length; ++i)
        if (kids[i] instanceof BMenuItem) s.append(s.length() == 0 ? "" : ",").append(((BMenuItem)kids[i]).getText());
      menu.close();
      return s.toString();
    }
  }
}
