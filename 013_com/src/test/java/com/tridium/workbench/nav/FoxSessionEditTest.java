package com.tridium.workbench.nav;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.PermissionException;
import javax.baja.space.Mark;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;
import javax.baja.util.Version;
import javax.baja.workbench.commands.ComponentRenameCommand;
import javax.baja.workbench.commands.LinkCommand;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.bql.filter.BFilterSet;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestStation;
import com.tridium.workbench.shell.BGeneralOptions;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;
import com.tridium.workbench.transfer.TransferUtil;
import com.tridium.workbench.util.WbUtil;

/**
 * The shell edits a station that a second runtime serves on loopback, through the proxies of
 * its session: a component inserted (as the new command and a paste do), renamed, reordered,
 * another deleted, a link made as the link pad makes it and a slot's flags changed; each is read
 * back from the station on a fresh session. A user without admin write is refused. The
 * session answers the version of a module the station has, and Version.NULL for one it lacks
 * (the served home is laid out without bql), which the shell names as missing.
 */
@RunWith(ModuleTestHome.InModule.class)
public class FoxSessionEditTest
{
  public static class Checks
  {
    @Test public void shellEditsTheServedStation()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      String host = System.getProperty("test.fox.host");
      int port = TestStation.freePort(host);

      BStation station = TestStation.make("plant", "secret");
      station.setCategoryMask(BCategoryMask.make(new int[] { 1 }), null);
      BComponent services = (BComponent)station.get("Services");
      BUser op = new BUser();
      op.setPassword(BPassword.make("oppass", BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE));
      op.setPermissions(BPermissionsMap.make(new BPermissions[] { BPermissions.none,
        BPermissions.make(BPermissions.OPERATOR_READ | BPermissions.OPERATOR_WRITE | BPermissions.ADMIN_READ) }));
      ((BUserService)services.get("UserService")).add("op", op);
      BFoxService fox = new BFoxService();
      fox.setPort(port);
      services.add("FoxService", fox);
      BFolder building = new BFolder();
      station.add("Building", building);
      building.add("Floor1", new BFolder());
      building.add("Floor2", new BFolder());
      building.add("Old", new BFolder());
      building.add("label", BString.make("north"));
      ((BFolder)building.get("Floor2")).add("label", BString.make(""));

      // the served home lacks the bql module
      String bql = System.clearProperty("test.module.bql");
      TestStation.Served served;
      try { served = TestStation.serve(station, host, port); }
      finally { System.setProperty("test.module.bql", bql); }
      BFoxSession session = BFoxSession.make(BHost.getHost(host), port, false);
      try
      {
        session.setCredentials(new BUsernameAndPassword("admin", BPassword.make("secret")));
        WbMain.boot();
        BGeneralOptions.make().setPromptForNameOnInsert(false);
        BOrd ord = BOrd.make("ip:" + host + "|fox:" + port + "|station:|slot:/Building");
        BNiagaraWbFrame frame = WbMain.openFrame(null, ord, WbMain.defaultProfileType);
        try
        {
          BComponent b = (BComponent)ord.get();
          b.lease();

          // new (insert of a copy of a palette's folder with a child), rename, reorder, delete
          BFolder proto = new BFolder();
          proto.add("Room", new BFolder());
          TransferUtil.insert(frame, 16, new Mark(proto, "Floor3"), b, null, null);
          assertNotNull("the proxy shows the insert", b.get("Floor3"));
          new ComponentRenameCommand(frame, new BComponent[] { b }, new Property[] { b.getProperty("Floor3") }, new String[] { "Roof" }).doInvoke();
          Property[] order = { b.getProperty("Roof"), b.getProperty("Floor2"), b.getProperty("Floor1"), b.getProperty("Old"), b.getProperty("label") };
          b.reorder(order, null);
          TransferUtil.delete(frame, new Mark((BComponent)b.get("Old")));

          // the link pad's link from Building.label to Floor2.label, and Floor1 hidden
          BComponent floor2 = (BComponent)b.get("Floor2");
          floor2.lease();
          new LinkCommand(frame, b, b.getSlot("label"), floor2, floor2.getSlot("label")).doInvoke();
          Context cx = Transaction.start(b, null);
          b.setFlags(b.getProperty("Floor1"), Flags.HIDDEN, cx);
          Transaction.end(b, cx);
          assertEquals("Roof,Floor2,Floor1", FoxSessionNavTest.Checks.names(b));

          // the module versions the station has and lacks
          assertEquals(Version.NULL, session.fw(404, "bql", null, null, null));
          assertFalse(((Version)b.fw(404, "fox", null, null, null)).isNull());
          assertTrue(WbUtil.isRemoteModuleAvailable("fox", session));
          assertFalse(WbUtil.isRemoteModuleAvailable("bql", session));

          // a paste of a component of bql: the shell names the missing module and pastes nothing
          Thread paste = new Thread(() ->
          {
            try { TransferUtil.insert(frame, 16, new Mark(new BFilterSet(), "Filters"), b, null, null); }
            catch (Exception e) { throw new RuntimeException(e); }
          });
          paste.start();
          BDialog dlg = null;
          for (int i = 0; i < 600 && dlg == null; ++i)
          {
            Thread.sleep(50);
            for (BWidgetShell s : BWidget.getApplication().getShells()) if (s instanceof BDialog && ((BDialog)s).isShowing()) dlg = (BDialog)s;
          }
          assertNotNull("no missing modules dialog", dlg);
          assertTrue(text(dlg), text(dlg).contains("The target does not have the module(s): bql"));
          dlg.close();
          paste.join(10000);
          assertNull(b.get("Filters"));
        }
        finally
        {
          frame.close();
        }

        // read back on a fresh session
        disconnect(session);
        BComponent b = (BComponent)ord.get();
        b.lease(2);
        assertEquals("Roof,Floor2,Floor1", FoxSessionNavTest.Checks.names(b));
        assertNull(b.get("Old"));
        assertNotNull(((BComponent)b.get("Roof")).get("Room"));
        assertEquals(Flags.HIDDEN, b.getFlags(b.getProperty("Floor1")) & Flags.HIDDEN);
        BComponent floor2 = (BComponent)b.get("Floor2");
        BLink[] links = floor2.getLinks();
        assertEquals(1, links.length);
        assertEquals("label", links[0].getSourceSlotName());
        assertSame(b, links[0].getSourceComponent());
        TestStation.await("the link carries the value", () -> "north".equals(floor2.get("label").toString()));

        // a user without admin write: refused, nothing changes
        disconnect(session);
        session.setCredentials(new BUsernameAndPassword("op", BPassword.make("oppass")));
        BComponent ob = (BComponent)ord.get();
        ob.lease();
        try
        {
          ob.add("Floor4", new BFolder());
          fail("op added a component");
        }
        catch (PermissionException e) {}
        try
        {
          ob.rename(ob.getProperty("Roof"), "Attic");
          fail("op renamed a component");
        }
        catch (PermissionException e) {}
        assertEquals("Roof,Floor2,Floor1", FoxSessionNavTest.Checks.names(ob));
      }
      finally
      {
        session.disconnect();
        served.stop();
      }
    }

    /** The texts of the labels in the widget. */
    static String text(BWidget w)
    {
      StringBuilder s = new StringBuilder(w instanceof BLabel ? ((BLabel)w).getText() : "");
      for (BWidget k : w.getChildWidgets()) s.append(' ').append(text(k));
      return s.toString();
    }

    /** Disconnect and wait until the session's proxies went with the connection. */
    static void disconnect(BFoxSession session)
      throws Exception
    {
      session.disconnect();
      TestStation.await("disconnect", () -> !session.isConnected());
      // the connection's reader drops the proxies after it closed: a connect before then loses its own
      TestStation.await("the proxies dropped", () -> session.getNavChild("station") == null
        || com.tridium.sys.TestShots.field(session.getNavChild("station"), "root") == null);
    }
  }
}
