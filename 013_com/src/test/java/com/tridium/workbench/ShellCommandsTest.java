package com.tridium.workbench;

import static com.tridium.workbench.ScreensTest.Checks.*;
import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.baja.file.BIFile;
import javax.baja.naming.BHost;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.options.BMruTextDropDown;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestStation;
import com.tridium.ui.file.BNFileChooser;
import com.tridium.workbench.auth.BWbLoginPane;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.HyperlinkLoginTest;
import com.tridium.workbench.shell.WbMain;
import com.tridium.workbench.util.BFileIndexer;
import com.tridium.workbench.util.BGotoFile;

/**
 * The shell's File menu commands, run through the items of the frame's menu bar as a user picks
 * them (behind the licence check, as WbFrameTest starts the shell), their dialogs driven as
 * ScreensTest drives them: File > Open (an ord typed in its prompt, a file picked in the chooser,
 * the query builder's error display on the local file system; a station's ord typed with no
 * credentials: the login dialog asks), Recent Ords (a row's letter pressed opens it), Go To File
 * (the index built, a name found or not), and a kiosk profile's bars without Open and Tools. The
 * Open submenu, the Recent Ords list and the login dialog are saved as screenshots (-Dwb.screens).
 */
@RunWith(ModuleTestHome.InModule.class)
public class ShellCommandsTest
{
  /**
   * The tests and their helpers are static members here, so another test can call them as
   * ShellCommandsTest.Checks, as this one calls HyperlinkLoginTest.Checks.
   */
  public static class Checks
  {
    /** The command of the item of the menu of the menu bar; a path of names through submenus. */
    static Command menuItem(BNiagaraWbFrame f, String... path)
    {
      BMenu menu = (BMenu)((BMenuBar)f.pane.getMenuBar()).get(path[0]);
      // The names between the first and the last walk submenus. For ("file", "open", "openOrd")
      // that is the File menu, then its Open submenu, then the Open Ord item. With two names no
      // submenu is walked.
      for (int i = 1; i < path.length - 1; ++i) menu = ((BSubMenuItem)menu.get(path[i])).getMenu();
      return ((BMenuItem)menu.get(path[path.length - 1])).getCommand();
    }

    /** Text files a.txt, b.txt, c.txt in the home, and the frame on the home folder. */
    static BNiagaraWbFrame openOnHome() throws Exception
    {
      // Without a display the test is skipped rather than failed.
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      // The three files are rewritten on every run, each holding its own name and a newline.
      for (String n : new String[] { "a", "b", "c" })
        Files.write(new File(Sys.getBajaHome(), n + ".txt").toPath(), (n + "\n").getBytes("UTF-8"));
      WbMain.boot();
      // The frame starts on "local:|file:!", which is why the Open Ord prompt shows that ord.
      return WbMain.openFrame(null, BOrd.make("local:|file:!"), WbMain.defaultProfileType);
    }

    @Test public void fileOpenOpensATypedOrdAPickedFileAndTheQueryBuilder() throws Exception
    {
      BNiagaraWbFrame frame = openOnHome();
      try
      {
        // the File menu with its Open submenu open, as a click shows it
        BMenu file = (BMenu)((BMenuBar)frame.pane.getMenuBar()).get("file");
        BSubMenuItem open = (BSubMenuItem)file.get("open");
        // The click lands 12 pixels into the bar, on File. The release below then opens Open's
        // submenu for the screenshot.
        click(frame.pane.getMenuBar(), 12);
        onUi(() -> open.mouseReleased(new BMouseEvent(BMouseEvent.MOUSE_RELEASED, open, 0, 5, 5, 1, false)));
        shot("file-open-menu");
        assertTrue(open.getMenu().isOpen());
        onUi(() -> file.close());

        // Open Ord: the prompt shows the active ord; a typed one is opened
        Thread t = runLater(menuItem(frame, "file", "open", "openOrd"));
        BTextField typed = find(await("com.tridium.ui.BOptionDialog"), BTextField.class);
        assertEquals("local:|file:!", typed.getText());
        typed.setText("local:|file:!b.txt");
        close(typed, BDialog.OK);
        // The join is bounded. A command still blocked after 10 s fails the asserts below instead
        // of hanging the test.
        t.join(10000);
        assertEquals("local:|file:!b.txt", frame.getActiveOrd().toString());
        assertEquals("workbench:TextFileEditor", frame.getActiveView().getType().toString());

        // Open File: a file picked in the chooser's folder and opened
        t = runLater(menuItem(frame, "file", "open", "openFile"));
        BNFileChooser chooser = (BNFileChooser)await("com.tridium.ui.file.BNFileChooser");
        BIFile c = (BIFile)BOrd.make("local:|file:!c.txt").get();
        // The folder is set before the file is selected and chosen, all in one step on the UI
        // thread.
        onUi(() -> { chooser.getModel().setDirectory(c.getNavParent()); chooser.getModel().select(c); chooser.getModel().chooseSelectedFiles(); });
        t.join(10000);
        assertEquals(c.getAbsoluteOrd(), frame.getActiveOrd());
        assertEquals("workbench:TextFileEditor", frame.getActiveView().getType().toString());

        // Open Query on the local file system: no station there (one another test of this runtime
        // mounted steps aside meanwhile), the error display
        javax.baja.nav.BINavNode station = BLocalHost.INSTANCE.getNavChild("station");
        // Any mounted station is taken off for this step. The finally puts it back even when an
        // assert fails, so tests sharing the runtime still find it.
        if (station != null) BLocalHost.INSTANCE.removeNavChild(station);
        try
        {
          t = runLater(menuItem(frame, "file", "open", "openQuery"));
          BWidget error = await("com.tridium.ui.BOptionDialog");
          // texts joins label texts with '|', so this matches the title followed directly by the
          // message.
          assertTrue(texts(error), texts(error).contains("|Cannot open the query builder|The active ord is not in a station.|"));
          close(find(error, BLabel.class), BDialog.OK);
          t.join(10000);
        }
        finally { if (station != null) BLocalHost.INSTANCE.addNavChild(station); }
      }
      finally { frame.close(); }
    }

    /**
     * The timeout bounds the whole login exchange with the served station.
     */
    @Test(timeout = 180000) public void openOrdOfAStationWithNoCredentialsAsksWithTheLoginDialog() throws Exception
    {
      BNiagaraWbFrame frame = openOnHome();
      String host = System.getProperty("test.fox.host");
      int port = TestStation.freePort(host);
      TestStation.Served served = HyperlinkLoginTest.Checks.serve(host, port);
      // With host h and port p, this reads "ip:h|fox:p|station:|slot:/", and a slot path is
      // appended to it.
      String station = "ip:" + host + "|fox:" + port + "|station:|slot:/";
      try
      {
        // the login dialog of the station's session asks; Cancel: the error display
        Thread t = openOrd(frame, station + "ahu");
        String login = texts(HyperlinkLoginTest.Checks.dialog(BWbLoginPane.class));
        assertTrue(login, login.contains("|Realm Name|ip:" + host + "|fox:" + port + "|"));
        HyperlinkLoginTest.Checks.answer(null, "open-ord-login");
        t.join(30000);
        assertNull(frame.getActiveView());
        // After Cancel there is no view. The tab's fault field holds the exception's class name.
        assertEquals("javax.baja.security.AuthenticationException", field(frame.tab(), "fault"));

        // a wrong password asks again; the right one shows the slot's property sheet
        t = openOrd(frame, station + "ahu");
        // Two answers are expected in sequence: the wrong password brings the dialog back.
        HyperlinkLoginTest.Checks.answer("wrong", null);
        HyperlinkLoginTest.Checks.answer("secret", null);
        t.join(30000);
        assertEquals("workbench:PropertySheet", frame.getActiveView().getType().toString());
        HyperlinkLoginTest.Checks.assertAhu(frame);

        // another ord of the station, now logged in: no login dialog
        t = openOrd(frame, station + "Services");
        t.join(30000);
        // The join returns after 30 s even while the command is blocked. A live thread means a
        // dialog is still waiting.
        assertFalse("the login dialog asked", t.isAlive());
        assertEquals("Services", ((BComponent)frame.getActiveView().getCurrentValue()).getName());
      }
      finally
      {
        // Runs even on failure. It closes the frame, the fox session to host and port, and the
        // served station.
        HyperlinkLoginTest.Checks.close(frame, BFoxSession.make(BHost.getHost(host), port, false), served);
      }
    }

    /** File > Open > Open Ord on a thread of its own (it may ask), the ord typed in its prompt, OK. */
    static Thread openOrd(BNiagaraWbFrame frame, String ord) throws Exception
    {
      Thread t = runLater(menuItem(frame, "file", "open", "openOrd"));
      BTextField typed = find(await("com.tridium.ui.BOptionDialog"), BTextField.class);
      typed.setText(ord);
      close(typed, BDialog.OK);
      // The thread is returned without a join, so the caller can first answer any login dialog.
      return t;
    }

    @Test public void theOpenSubmenuStaysOpenUnderTheMouseUntilOpenOrdIsClicked() throws Exception
    {
      BNiagaraWbFrame frame = openOnHome();
      try
      {
        // with a real mouse: File clicked, the pointer rests on Open, on Open again with a click,
        // then on Open Ord in the submenu, each past the submenu's 300 ms timer
        BMenu file = (BMenu)((BMenuBar)frame.pane.getMenuBar()).get("file");
        BSubMenuItem open = (BSubMenuItem)file.get("open");
        BWidget openOrd = (BWidget)open.getMenu().get("openOrd");
        click(frame.pane.getMenuBar(), 12);
        // The robot's click arrives asynchronously, so the test polls until File is open.
        TestStation.await("the File menu open", () -> file.isOpen());
        hover(open);
        // hover waits a second, past the 300 ms timer. A submenu that closes on that timer would
        // already be closed here.
        assertTrue("the submenu closed as it laid out", open.getMenu().isOpen());
        click(open, 20);
        assertTrue("a click on Open ran the submenu's item", open.getMenu().isOpen());
        hover(openOrd);
        assertTrue("the submenu closed under the pointer", open.getMenu().isOpen());
        shot("file-open-submenu-mouse");
        click(openOrd, 20);
        BTextField typed = find(await("com.tridium.ui.BOptionDialog"), BTextField.class);
        assertEquals("local:|file:!", typed.getText());
        // Cancel leaves the active ord unchanged.
        close(typed, BDialog.CANCEL);
      }
      finally { frame.close(); }
    }

    /** The mouse moved onto the widget, 20 pixels in, and left there a second. */
    static void hover(BWidget w) throws Exception
    {
      javax.baja.gx.Point p = w.translateToScreen(new javax.baja.gx.Point(20, w.getHeight() / 2));
      new Robot().mouseMove((int)p.x, (int)p.y);
      Thread.sleep(1000);
    }

    /** A click of the mouse on the widget, x pixels in, half way down. */
    static void click(BWidget w, double x) throws Exception
    {
      // Each click first waits half a second. waitForIdle returns once the AWT event queue has
      // handled the press and release.
      Thread.sleep(500);
      javax.baja.gx.Point p = w.translateToScreen(new javax.baja.gx.Point(x, w.getHeight() / 2));
      Robot r = new Robot();
      r.mouseMove((int)p.x, (int)p.y);
      r.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
      r.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
      r.waitForIdle();
    }

    @Test public void recentOrdsListsTheVisitedOrdsAndALetterOpensItsRow() throws Exception
    {
      BNiagaraWbFrame frame = openOnHome();
      try
      {
        // Visited in the order a, b, c, so the newest-first list reads c, b, a.
        for (String n : new String[] { "a", "b", "c" }) onUi(() -> frame.hyperlink(BOrd.make("local:|file:!" + n + ".txt")));
        // picked in the menu: the command runs on the UI thread
        Command recent = menuItem(frame, "file", "recentOrds");
        // Exceptions are printed, because the Runnable cannot throw checked ones.
        java.awt.EventQueue.invokeLater(() -> { try { recent.invoke(); } catch (Exception e) { e.printStackTrace(); } });
        BWidget list = await("com.tridium.workbench.shell.BRecentList");
        Object[] rows = (Object[])field(list, "rows");
        assertEquals("c.txt b.txt a.txt", field(rows[0], "name") + " " + field(rows[1], "name") + " " + field(rows[2], "name"));
        shot("recent-ords");
        Robot r = new Robot();
        // Letters follow the rows, A for the first. So B opens the second row, b.txt.
        r.keyPress(KeyEvent.VK_B);
        r.keyRelease(KeyEvent.VK_B);
        // String.valueOf keeps the poll from failing while there is no active ord.
        TestStation.await("row B opened", () -> "local:|file:!b.txt".equals(String.valueOf(frame.getActiveOrd())));
      }
      finally { frame.close(); }
    }

    @Test public void goToFileOpensAnIndexedFileAndSaysWhenANameIsNotFound() throws Exception
    {
      BNiagaraWbFrame frame = openOnHome();
      // The file sits in docs/plant, but only docs is indexed, so finding pump.txt shows that
      // subfolders are indexed too.
      File docs = new File(Sys.getBajaHome(), "docs/plant");
      docs.mkdirs();
      Files.write(new File(docs, "pump.txt").toPath(), "pump\n".getBytes("UTF-8"));
      try
      {
        // no index yet: the name cannot be entered until Build Index has indexed the docs folder
        Thread t = runLater(menuItem(frame, "file", "gotoFile"));
        BGotoFile go = (BGotoFile)await("com.tridium.workbench.util.BGotoFile");
        assertFalse(((BWidget)field(go, "ok")).isEnabled());
        // build waits on the indexer dialog, so it gets its own thread while this one fills in the
        // folder and presses OK.
        Thread build = new Thread(go::build);
        build.start();
        BFileIndexer indexer = (BFileIndexer)await("com.tridium.workbench.util.BFileIndexer");
        ((BList)field(indexer, "folderList")).addItem(BOrd.make("local:|file:!docs"));
        onUi(indexer::ok);
        build.join(20000);
        assertTrue(((BWidget)field(go, "ok")).isEnabled());
        ((BMruTextDropDown)field(go, "fileNameMru")).setText("pump.txt");
        onUi(go::ok);
        t.join(10000);
        assertEquals("workbench:TextFileEditor", frame.getActiveView().getType().toString());
        // Canonical files are compared, so differences in how the home path is spelled do not fail
        // the check.
        assertEquals(new File(docs, "pump.txt").getCanonicalFile(), javax.baja.file.BFileSystem.INSTANCE.pathToLocalFile(((BIFile)frame.getActiveView().getCurrentValue()).getFilePath()).getCanonicalFile());

        // a name nothing in the index has
        t = runLater(menuItem(frame, "file", "gotoFile"));
        BGotoFile again = (BGotoFile)await("com.tridium.workbench.util.BGotoFile");
        ((BMruTextDropDown)field(again, "fileNameMru")).setText("fan.txt");
        onUi(again::ok);
        t.join(10000);
        assertEquals("Not found: fan.txt", ((BLabel)field(frame.pane.getStatusBar(), "label")).getText());
      }
      finally { frame.close(); }
    }

    @Test public void aKioskFrameOpensWithoutFileOpenToolsAndTheOpenButton() throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      WbMain.boot();
      // This is the kiosk profile, not WbMain.defaultProfileType.
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrd.make("local:|file:!"), Sys.getType("workbench:DefaultKioskProfile"));
      try
      {
        assertTrue(frame.isOpen());
        assertEquals("local:|file:!", frame.getActiveOrd().toString());
        BMenuBar bar = (BMenuBar)frame.pane.getMenuBar();
        assertNull(bar.get("tools"));
        assertNull(((BMenu)bar.get("file")).get("open"));
        assertNotNull(((BMenu)bar.get("file")).get("recentOrds"));
        assertNull(((BToolBar)frame.pane.getToolBar()).get("open"));
        assertNotNull(((BToolBar)frame.pane.getToolBar()).get("back"));
      }
      finally { frame.close(); }
    }

    /**
     * Depth first, each label's text is followed by '|'. A dialog with title T and message M gives
     * "T|M|".
     */
    static String texts(BWidget w)
    {
      StringBuilder s = new StringBuilder();
      if (w instanceof BLabel) s.append(((BLabel)w).getText()).append('|');
      for (BWidget k : w.getChildWidgets()) s.append(texts(k));
      return s.toString();
    }
  }
}
