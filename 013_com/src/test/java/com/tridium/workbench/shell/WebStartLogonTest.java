package com.tridium.workbench.shell;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import javax.baja.naming.BHost;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BStation;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.util.BFolder;
import javax.baja.web.BWebService;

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
import com.tridium.workbench.auth.BWbLoginPane;
import com.tridium.workbench.propsheet.BPropertySheet;

/**
 * The web start shell's login over fox with the http session of the user's web login, on the
 * web service and fox service of one station mounted here. The shell's page reads its logon
 * properties from the web service's "/wb/logon", which the Workbench licence check refuses (no
 * licence is shipped), so the shell goes on behind it with the properties that page gives: the
 * user name and the session id.
 */
@RunWith(ModuleTestHome.InModule.class)
public class WebStartLogonTest
{
  public static class Checks
  {
    /** The web start page on the web service: its parameters, and the documents it is told to show. */
    public static class Page
    {
      Page(int port) { this.port = port; }
      final int port;
      final HashMap<String, String> params = new HashMap<String, String>();
      public String getParameter(String name) { return params.get(name); }
      public URL getDocumentBase() throws Exception { return new URL("http://127.0.0.1:" + port + "/ord?station:%7Cslot:/ahu"); }
      public URL getCodeBase() throws Exception { return new URL("http://127.0.0.1:" + port + "/"); }
      public boolean isActive() { return true; }
      public void showDocument(URL url, String target) {}
      public void showStatus(String msg) {}
    }

    @Test(timeout = 120000) public void theWebStartShellLogsInWithTheSessionOfTheWebLogin() throws Throwable
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      int webPort = TestStation.freePort("127.0.0.1"), foxPort = TestStation.freePort("127.0.0.1");
      System.setProperty("web.bindAddress", "127.0.0.1");
      com.tridium.sys.Nre.stationHome = java.nio.file.Files.createTempDirectory("plant").toFile();
      BStation station = TestStation.make("plant", "secret");
      BWebService web = new BWebService();
      web.setHttpPort(webPort);
      ((BComponent)station.get("Services")).add("WebService", web);
      BFoxService fox = new BFoxService();
      fox.setPort(foxPort);
      ((BComponent)station.get("Services")).add("FoxService", fox);
      BFolder ahu = new BFolder();
      ahu.add("setpoint", BDouble.make(21.5));
      station.add("ahu", ahu);
      // a station another test of this runtime left mounted steps aside meanwhile
      javax.baja.nav.BINavNode other = BLocalHost.INSTANCE.getNavChild("station");
      if (other != null) BLocalHost.INSTANCE.removeNavChild(other);
      TestStation.mount(station);
      try
      {
        TestStation.await("the web service", () -> { try (Socket s = new Socket("127.0.0.1", webPort)) { return true; } catch (Exception e) { return false; } });
        // the user's web login: the login form posted to the web service, its session cookie back
        HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + webPort + "/login").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write("username=admin&password=secret".getBytes("UTF-8")); }
        assertEquals(302, c.getResponseCode());
        String cookie = c.getHeaderField("Set-Cookie");
        assertTrue(cookie, cookie.startsWith("niagara_session="));
        String session = cookie.substring("niagara_session=".length(), cookie.indexOf(';') < 0 ? cookie.length() : cookie.indexOf(';'));
        WbMain.boot();

        // a made-up session id: the station refuses it and the shell asks in its login pane
        BNiagaraWbWebStartShell shell = start(webPort, foxPort);
        Throwable[] thrown = new Throwable[1];
        Thread logon = new Thread(() -> { try { logon(shell, "admin", "made-up-0042"); } catch (Throwable e) { thrown[0] = e; } });
        logon.start();
        BOptionDialog[] dialog = new BOptionDialog[1];
        TestStation.await("the login pane", () -> {
          for (BWidgetShell s : UiEnv.app.getShells())
            if (s instanceof BOptionDialog && ((BOptionDialog)s).isShowing() && find((BOptionDialog)s, BWbLoginPane.class) != null) dialog[0] = (BOptionDialog)s;
          return dialog[0] != null;
        });
        assertFalse(shell.getFoxSession().isConnected());
        TestShots.shot("wb.screens", "web-start-logon-refused");
        dialog[0].close(BOptionDialog.CANCEL);
        logon.join(30000);
        assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof AuthenticationException);

        // the session of the web login: the station's component in the shell's property sheet
        BNiagaraWbWebStartShell shell2 = start(webPort, foxPort);
        logon(shell2, "admin", session);
        assertTrue(shell2.getFoxSession().isConnected());
        shell2.doHyperlink(new HyperlinkInfo(BOrd.make(shell2.getFoxSession().getNavOrd(), "station:|slot:/ahu|view:workbench:PropertySheet")));
        TestStation.await("the property sheet of ahu", () -> shell2.getActiveView() instanceof BPropertySheet &&
          shell2.getActiveView().getCurrentValue() != null && ((BComponent)shell2.getActiveView().getCurrentValue()).getName().equals("ahu"));
        BComponent shown = (BComponent)shell2.getActiveView().getCurrentValue();
        assertEquals(21.5, ((BDouble)shown.get("setpoint")).getDouble(), 0);
        TestShots.shot("wb.screens", "web-start-logon");
        shell2.getFoxSession().disconnect();
      }
      finally
      {
        for (java.awt.Frame f : frames) f.dispose();
        TestStation.unmount(station);
        if (other != null) BLocalHost.INSTANCE.addNavChild(other);
      }
    }

    /** The web start shell made on its page and mounted in a window, with the fox session appletStart makes. */
    static BNiagaraWbWebStartShell start(int webPort, int foxPort) throws Exception
    {
      Page page = new Page(webPort);
      page.params.put("webstart_user_wb_profile", "true");
      BNiagaraWbWebStartShell shell = BNiagaraWbWebStartShell.make(page);
      java.awt.Frame f = new java.awt.Frame("web start shell");
      frames.add(f);
      java.awt.EventQueue.invokeAndWait(() -> {
        f.add((java.awt.Component)shell.widgetSupport(null));
        f.setBounds(20, 20, 900, 500);
        f.setVisible(true);
      });
      java.lang.reflect.Field foxSession = BNiagaraWbWebShell.class.getDeclaredField("foxSession");
      foxSession.setAccessible(true);
      foxSession.set(shell, BFoxSession.make((BHost)BOrd.make("ip:" + page.getDocumentBase().getHost()).get(), foxPort, false));
      return shell;
    }

    /** The shell's logon with the properties of "/wb/logon": the user name and the http session id. */
    static void logon(BNiagaraWbWebShell shell, String user, String session) throws Throwable
    {
      Properties p = new Properties();
      p.setProperty("username", user);
      p.setProperty("httpSession", session);
      java.lang.reflect.Method logon = BNiagaraWbWebShell.class.getDeclaredMethod("logon", Properties.class);
      logon.setAccessible(true);
      try { logon.invoke(shell, p); }
      catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause(); }
    }

    static final java.util.List<java.awt.Frame> frames = new java.util.ArrayList<java.awt.Frame>();

    static BWidget find(BWidget w, Class<?> c)
    {
      if (c.isInstance(w)) return w;
      for (BWidget k : w.getChildWidgets()) { BWidget f = find(k, c); if (f != null) return f; }
      return null;
    }
  }
}
