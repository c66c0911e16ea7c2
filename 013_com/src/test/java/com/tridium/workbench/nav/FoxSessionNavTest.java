package com.tridium.workbench.nav;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BPassword;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.user.BUserService;
import javax.baja.ui.tree.TreeNode;
import javax.baja.util.BFolder;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.NavTreeNode;
import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestStation;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The shell opens a fox session to a station that a second runtime serves on loopback and
 * browses its components: the frame's view shows the remote component, the nav tree shows the
 * host, the session, its station and the components down to it. A wrong password is refused.
 * With -Dwb.fox.screenshot=<png> the screen is saved once the tree is synced.
 */
@RunWith(ModuleTestHome.InModule.class)
public class FoxSessionNavTest
{
  public static class Checks
  {
    @Test public void shellBrowsesTheRemoteStationInTheNavTree()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      String host = System.getProperty("test.fox.host");
      int port = TestStation.freePort(host);

      BStation station = new BStation();
      station.setString(BStation.stationName, "plant", null);
      BFolder services = new BFolder();
      station.add("Services", services);
      BUserService users = new BUserService();
      users.getAdmin().setPassword(BPassword.make("secret", BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE));
      services.add("UserService", users);
      BFoxService fox = new BFoxService();
      fox.setPort(port);
      services.add("FoxService", fox);
      BFolder building = new BFolder();
      station.add("Building", building);
      BFolder floor = new BFolder();
      building.add("Floor1", floor);
      floor.add("Room101", new BFolder());
      floor.add("Room102", new BFolder());

      TestStation.Served served = TestStation.serve(station, host, port);
      try
      {
        BFoxSession session = BFoxSession.make(BHost.getHost(host), port, false);
        BOrd ord = BOrd.make("ip:" + host + "|fox:" + port + "|station:|slot:/Building/Floor1");

        // a wrong password: the station refuses the login
        session.setCredentials(new BUsernameAndPassword("admin", BPassword.make("wrong")));
        try
        {
          ord.get();
          fail("a wrong password logged in");
        }
        catch (AuthenticationException e)
        {
          assertSame(session, e.getAuthenticationRealm());
          // The cause is printed as the message, so a failure shows what the station actually
          // said.
          assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("Authentication failed"));
        }
        assertFalse(session.isConnected());

        // The right credentials are set before the frame opens, because the frame resolves the ord
        // at once.
        session.setCredentials(new BUsernameAndPassword("admin", BPassword.make("secret")));
        WbMain.boot();
        BNiagaraWbFrame frame = WbMain.openFrame(null, ord, WbMain.defaultProfileType);
        try
        {
          assertTrue(session.isConnected());
          assertEquals("plant", session.getStationName());
          // The view's current value is the proxy of Floor1 from the ord.
          BComponent shown = (BComponent)frame.getActiveView().getCurrentValue();
          assertEquals("Floor1", shown.getName());
          assertEquals("Room101,Room102", names(shown));
          // Floor1's grandparent is the station; its children are listed in the order they were
          // added.
          assertEquals("Services,Building", names((BComponent)shown.getParent().getParent()));

          // the nav tree of the frame's side bar, expanded down to the component shown and then
          // one level more, as a person clicks through it
          java.lang.reflect.Field tree = com.tridium.workbench.sidebars.BNavSideBar.class.getDeclaredField("tree");
          tree.setAccessible(true);
          Object bar = frame.pane.sideBar.find(com.tridium.workbench.sidebars.BNavSideBar.TYPE);
          BNavTree navTree = (BNavTree)tree.get(bar);
          navTree.expandToNavNode(shown);
          ((javax.baja.workbench.nav.tree.NavTreeModel)navTree.getModel()).lookup(shown.getNavOrd()).setExpanded(true);
          // The layout is redone before the visible rows are read.
          navTree.relayout();
          TreeNode[] rows = navTree.getModel().getVisibleNodes();
          StringBuilder s = new StringBuilder();
          for (int i=0; i<rows.length; ++i) s.append(i == 0 ? "" : ",").append(((NavTreeNode)rows[i]).getNavNode().getNavDisplayName(null));
          // endsWith, because the rows above the host vary with the machine. The session shows as
          // fox_ followed by the port.
          assertTrue(s.toString(), s.toString().endsWith(host + ",fox_" + port + ",station,Services,Building,Floor1,Room101,Room102"));

          String shot = System.getProperty("wb.fox.screenshot");
          if (shot != null)
          {
            // The pause lets the screen paint the synced tree before the capture.
            Thread.sleep(1500);
            Rectangle screen = new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
            ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(shot));
          }
        }
        finally
        {
          frame.close();
          // The outer finally stops the served station even if the login checks fail.
          session.disconnect();
        }
      }
      finally
      {
        served.stop();
      }
    }

    static String names(BComponent c)
    {
      // Only child components are listed, in slot order, comma separated.
      BComponent[] kids = c.getChildComponents();
      StringBuilder s = new StringBuilder();
      for (int i=0; i<kids.length; ++i) s.append(i == 0 ? "" : ",").append(kids[i].getName());
      return s.toString();
    }
  }
}
