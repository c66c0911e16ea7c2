package com.tridium.workbench.shell;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BasicContext;
import javax.baja.sys.BString;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.user.BUser;
import javax.baja.util.BFolder;
import javax.baja.util.BTypeSpec;
import javax.baja.web.BDefaultClientEnvironment;
import javax.baja.web.BIWebProfile;
import javax.baja.web.BWebProfileConfig;
import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;
import javax.baja.workbench.web.BWbWebProfile;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;
import com.tridium.web.WebUtil;

/**
 * The shell's web profiles, behind the web service's licence checks (the web service serves a
 * shell view only with the "ui" and "ui.wb" features, and no licence is shipped): a user whose
 * profile config names a shell web profile gets the shell's web environment, the shell's views
 * of a target that the profile lets through, and the profile's settings as page parameters; the
 * web start shell made from such a page takes the profile's bars and hands links to the page.
 */
@RunWith(ModuleTestHome.InModule.class)
public class WebProfileTest
{
  public static class Checks
  {
    /** The web start page the shell is made in: its parameters, and the documents it is told to show. */
    public static class Page
    {
      public final HashMap<String, String> params = new HashMap<String, String>();
      public final List<String> shown = new ArrayList<String>();
      public String getParameter(String name) { return params.get(name); }
      /**
       * The "port" field is declared below, but instance fields are set at construction, so these
       * methods see it.
       */
      public URL getDocumentBase() throws Exception { return new URL("http://127.0.0.1:" + port + "/ord?station:%7Cslot:/"); }
      public URL getCodeBase() throws Exception { return new URL("http://127.0.0.1:" + port + "/"); }
      /** A loopback port that nothing listens on: no web server answers the shell. */
      final int port = freePort();
      public boolean isActive() { return true; }
      public void showDocument(URL url, String target) { shown.add(url + " " + target); }
      public void showStatus(String msg) {}
    }

    /**
     * Binding port 0 with a backlog of 1 on loopback lets the OS pick a free port. The socket is
     * closed on return, so nothing listens on the number.
     */
    static int freePort() { try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { return s.getLocalPort(); } catch (Exception e) { throw new IllegalStateException(e); } }

    @Test public void aUsersShellWebProfileGivesItsViewsSettingsAndShell() throws Exception
    {
      BFolder root = new BFolder();
      BFolder ahu = new BFolder();
      root.add("ahu", ahu);
      BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
      space.setRootComponent(root);
      // a station another test of this runtime left mounted steps aside meanwhile
      javax.baja.nav.BINavNode other = BLocalHost.INSTANCE.getNavChild("station");
      if (other != null) BLocalHost.INSTANCE.removeNavChild(other);
      BLocalHost.INSTANCE.addNavChild(space);
      try
      {
        BUser user = new BUser();
        BWebProfileConfig config = new BWebProfileConfig();
        config.setTypeSpec(BTypeSpec.make("workbench:DefaultWbWebProfile"));
        user.add("web_WebProfileConfig", config);
        root.add("operator", user);
        // The context carries the user, so the lookups below read that user's web_WebProfileConfig
        // slot.
        WebOp op = new WebOp(BOrd.make("local:|station:|slot:/ahu").resolve(null, new BasicContext(user, "en")), null, null, null);

        // the web service's client environment takes the environment of the configured profile
        IWebEnv env = new BDefaultClientEnvironment().getWebEnv(op);
        // The environment must be exactly the shell's shared web environment, not a copy.
        assertSame(BWbWebProfile.webEnv, env);
        BIWebProfile profile = env.getWebProfile(op);
        assertEquals("workbench:DefaultWbWebProfile", profile.getType().toString());
        AgentList views = env.getViews(op);
        assertTrue(views.size() > 0);
        // Every view offered must be a shell view. The view's own text is the failure message.
        for (int i = 0; i < views.size(); ++i)
          assertTrue(views.get(i).toString(), views.get(i).getAgentType().is(javax.baja.workbench.view.BWbView.TYPE.getTypeInfo()));
        // The filter applies the profile's rules to this target, ahu.
        AgentList shown = views.filter(new WebUtil.ProfileFilter(profile, ahu));
        assertTrue(shown.get("workbench:PropertySheet") != null);

        // the basic profile hides the admin views (all of these require admin write)
        config.setTypeSpec(BTypeSpec.make("workbench:BasicWbWebProfile"));
        profile = env.getWebProfile(op);
        assertEquals("workbench:BasicWbWebProfile", profile.getType().toString());
        // The same unfiltered view list is reused, so only the profile changes between this check
        // and the one above.
        assertEquals(0, views.filter(new WebUtil.ProfileFilter(profile, ahu)).size());

        // a profile that is no shell web profile: the default one serves
        config.setTypeSpec(BTypeSpec.make("workbench:WbProfile"));
        assertEquals("workbench:DefaultWbWebProfile", env.getWebProfile(op).getType().toString());

        // its settings become the config's slots, which the page hands to the shell as parameters
        config.setTypeSpec(BTypeSpec.make("workbench:BasicWbWebProfile"));
        // syncFrom copies the settings of a freshly made profile into the config's slots. The
        // basic profile turns the back and forward buttons off.
        config.syncFrom((javax.baja.sys.BObject)config.makeWebProfile());
        assertEquals(BBoolean.FALSE, config.get("showBackAndForwardsButtons"));

        // the web start shell of a page that names the profile
        Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
        WbMain.boot();
        Page page = new Page();
        page.params.put("profile", "workbench:BasicWbWebProfile");
        // These are the same settings the config holds, now passed as page parameters.
        page.params.put("webstart_user_wb_profile", "true");
        page.params.put("showBackAndForwardsButtons", "false");
        final BNiagaraWbWebStartShell shell = BNiagaraWbWebStartShell.make(page);
        // as the web start page mounts the shell's peer and starts it: its logon at the web
        // server, which no licensed server answers here, fails and the shell shows why
        final java.awt.Frame f = new java.awt.Frame("web start shell");
        // The peer is added and shown on the AWT event thread and must be visible before
        // appletStart.
        java.awt.EventQueue.invokeAndWait(() -> {
          f.add((java.awt.Component)shell.widgetSupport(null));
          f.setBounds(20, 20, 900, 500);
          f.setVisible(true);
        });
        // Starting the shell is what applies the page's profile and bars, which are checked next.
        shell.appletStart();
        assertEquals("workbench:BasicWbWebProfile", shell.getProfile().getType().toString());
        // The basic profile has no menu bar and no tool bar but keeps the locator bar.
        assertNull(shell.getProfile().makeMenuBar());
        assertNull(shell.getProfile().makeToolBar());
        assertNotNull(shell.getProfile().makeLocatorBar());
        assertTrue(shell.hasWebStartAddressBar());
        // useBrowserBar is private and is reached by reflection, so renaming it fails only at run
        // time.
        java.lang.reflect.Method browserBar = BNiagaraWbWebStartShell.class.getDeclaredMethod("useBrowserBar");
        browserBar.setAccessible(true);
        assertEquals(Boolean.FALSE, browserBar.invoke(shell));

        // with no station session a link goes to the page, as the address of the ord servlet
        shell.hyperlink(new HyperlinkInfo(BOrd.make("local:|station:|slot:/ahu")));
        // Exactly one document must be shown. The list is the failure message.
        assertEquals(page.shown.toString(), 1, page.shown.size());
        System.out.println("shown: " + page.shown);
        // The link leaves through the page's code base, the loopback port where nothing listens.
        assertTrue(page.shown.get(0), page.shown.get(0).startsWith("http://127.0.0.1:" + page.port + "/ord?"));
        com.tridium.sys.TestShots.shot("wb.screens", "web-start-shell");
        f.dispose();
      }
      finally
      {
        // Our space is removed before any station set aside earlier is put back, since both mount
        // under the same name.
        BLocalHost.INSTANCE.removeNavChild(space);
        if (other != null) BLocalHost.INSTANCE.addNavChild(other);
      }
    }

    /**
     * The application file view of a file of another application in this host's file system: its
     * name and the note that it opens in its own application, with the command that launches it.
     */
    @Test public void anApplicationFileShowsItsNameAndItsLaunchCommand() throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      // The ".doc" suffix gives the file the type of another application's file. deleteOnExit
      // removes it when the JVM exits.
      java.io.File f = java.io.File.createTempFile("plant", ".doc");
      f.deleteOnExit();
      // The URI path uses forward slashes on every platform, so the ord text is the same
      // everywhere.
      javax.baja.file.BIFile found = (javax.baja.file.BIFile)BOrd.make("local:|file:" + f.toURI().getPath()).get();
      // The application file is built on the store of the file the ord found.
      javax.baja.file.types.application.BApplicationFile file = new javax.baja.file.types.application.BApplicationFile(found.getStore());
      com.tridium.workbench.util.BGenericAppFileView view = new com.tridium.workbench.util.BGenericAppFileView();
      view.loadValue(file);
      javax.baja.ui.BFrame frame = new javax.baja.ui.BFrame("application file", view);
      frame.setScreenBounds(20, 20, 600, 200);
      frame.open();
      try
      {
        List<String> texts = new ArrayList<String>();
        texts(view, texts);
        System.out.println("application file view: " + texts);
        assertTrue(texts.toString(), texts.contains(f.getName()));
        assertTrue(texts.toString(), texts.contains("This file is opened by its own application. Launch it to open it there."));
        assertTrue(texts.toString(), texts.contains("Launch"));
        com.tridium.sys.TestShots.shot("wb.screens", "application-file-view");
      }
      finally
      {
        frame.close();
      }
    }

    /** The texts of the labels and buttons under the widget. */
    static void texts(javax.baja.ui.BWidget w, List<String> texts)
    {
      // Only BLabel texts are collected. The walk continues into every child regardless.
      if (w instanceof javax.baja.ui.BLabel) texts.add(((javax.baja.ui.BLabel)w).getText());
      for (javax.baja.ui.BWidget k : w.getChildWidgets()) texts(k, texts);
    }
  }
}
