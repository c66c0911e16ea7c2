package com.tridium.platDaemon;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Sys;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.list.BList;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.BWindow;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.WizardModel;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.install.BPartInstallStatus;
import com.tridium.install.InstallScenario;
import com.tridium.platDaemon.ui.BPlatformAdministration;
import com.tridium.platDaemon.ui.commissioningwizard.CommissioningWizardModel;
import com.tridium.platDaemon.ui.softwaremanager.InstallCommand;
import com.tridium.platDaemon.ui.softwaremanager.InstallerTableModel;
import com.tridium.platDaemon.ui.stationtransfer.BStationCopier;
import com.tridium.platform.daemon.BDaemonAccessLevel;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.BPlatformScheme;
import com.tridium.platform.ui.util.BTextOutputPane;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestShots;
import com.tridium.util.CommandLineArguments;
import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

import platformdaemon.PlatformDaemonStandIn;

/**
 * The platform tools on a session with the platform daemon stand-in, which serves a home folder
 * made here (its modules: the core and demoDriver 1.0; its stations: site2), in the shell behind
 * the licence check: the platform administration view shows the host; the software manager's
 * model marks demoDriver older than the 1.1 file in this home's sw folder and installing it
 * copies the file into the daemon's home; the station copier copies this home's station site1
 * there, refusing the name of a station it has; the commissioning wizard steps through its pages;
 * the user manager lists this machine's accounts and shows the refusal of their changes.
 */
@RunWith(ModuleTestHome.InModule.class)
public class PlatformToolsJobTest
{
  public static class Checks
  {
    static File daemonHome;
    static ServerSocket daemon;
    static BDaemonSession session;
    static BNiagaraWbFrame frame;

    static synchronized BDaemonSession session()
      throws Exception
    {
      if (session != null) return session;
      File home = Sys.getBajaHome();
      write(new File(home, "stations/site1/config.bog"), "<bajaObjectGraph version=\"1.0\">\n<p m=\"b=baja\" t=\"b:Station\">\n<p n=\"d\" m=\"dd=demoDriver\" t=\"dd:Net\"/>\n</p>\n</bajaObjectGraph>\n");
      write(new File(home, "stations/site1/shared/notes.txt"), "site one\n");
      jar(new File(home, "sw/demoDriver/1.1/demoDriver.jar"), "1.1");
      daemonHome = Files.createTempDirectory("daemon-home").toFile();
      Files.createDirectories(new File(daemonHome, "modules").toPath());
      Files.copy(new File(home, "modules/baja.jar").toPath(), new File(daemonHome, "modules/baja.jar").toPath());
      jar(new File(daemonHome, "modules/demoDriver.jar"), "1.0");
      write(new File(daemonHome, "stations/site2/config.bog"), "<bajaObjectGraph version=\"1.0\"/>\n");
      daemon = PlatformDaemonStandIn.start(daemonHome, 0);
      System.setProperty("daemon.port", String.valueOf(daemon.getLocalPort()));
      session = BPlatformScheme.session(BLocalHost.INSTANCE, daemon.getLocalPort());
      return session;
    }

    static synchronized BNiagaraWbFrame frame(String view)
      throws Exception
    {
      session();
      BOrd ord = BOrd.make("local:|platform:|view:platDaemon:" + view);
      if (frame == null)
      {
        WbMain.boot();
        frame = WbMain.openFrame(null, BOrdList.make(new BOrd[] { ord }), WbMain.defaultProfileType);
      }
      else frame.hyperlink(ord);
      for (int i = 0; i < 100 && !frame.getActiveView().getType().getTypeName().equals(view); ++i) Thread.sleep(100);
      return frame;
    }

    @Test public void platformAdministrationShowsTheHost()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      BPlatformAdministration view = (BPlatformAdministration)frame("PlatformAdministration").getActiveView();
      String text = "";
      for (int i = 0; i < 100 && !text.contains("Home directory"); ++i, Thread.sleep(100)) text = find(view, BTextOutputPane.class).getText();
      assertTrue(text, text.contains("Platform summary of "));
      assertTrue(text, text.contains("Host id") && text.contains(Sys.getHostId()));
      assertTrue(text, text.contains("Daemon port") && text.contains(String.valueOf(daemon.getLocalPort())));
      assertTrue(text, text.contains(daemonHome.getAbsolutePath()));
      assertTrue(text, text.contains("demoDriver (bas.runtime 1.0)") || text.contains("demoDriver"));
      TestShots.shot("platDaemon.shots", "platform-administration");
    }

    @Test public void softwareManagerMarksTheOlderModuleAndInstallsTheNewer()
      throws Exception
    {
      InstallerTableModel m = new InstallerTableModel();
      new javax.baja.ui.table.BTable(m);
      m.init(session(), null);
      int row = -1;
      StringBuilder names = new StringBuilder();
      for (int i = 0; i < m.getRowCount(); ++i) { names.append(m.getNameAt(i)).append(' '); if ("demoDriver".equals(m.getNameAt(i))) row = i; }
      assertTrue(names.toString(), names.toString().contains("baja "));
      assertTrue(names.toString(), row >= 0);
      assertEquals(InstallerTableModel.STATUS_EARLIER, m.getStatusAt(row));
      assertEquals("1.0", m.getCurrentVersionAt(row).getVendorVersion().toString());
      assertEquals("1.1", m.getInstallableVersionAt(row).getVendorVersion().toString());
      assertEquals("Upgrade to 1.1 available", String.valueOf(m.getValueAt(row, InstallerTableModel.COMMENT_COL)));

      InstallScenario s = InstallCommand.install(null, m, new int[] { row }, false);
      m.setScenario(s);
      assertEquals(BPartInstallStatus.upgrade, m.getInstallStatusAt(m.indexOf(m.getInstallablePartAt(row).getPartSpec())));
      s.commit(null, (javax.baja.platform.ICancelHint)null);
      byte[] sw = Files.readAllBytes(new File(Sys.getBajaHome(), "sw/demoDriver/1.1/demoDriver.jar").toPath());
      assertArrayEquals(sw, Files.readAllBytes(new File(daemonHome, "modules/demoDriver.jar").toPath()));
      m.init(session(), null);
      for (int i = 0; i < m.getRowCount(); ++i) if ("demoDriver".equals(m.getNameAt(i))) row = i;
      assertEquals(InstallerTableModel.STATUS_SAME, m.getStatusAt(row));
    }

    @Test public void stationCopierCopiesTheStationAndRefusesAnExistingName()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      BStationCopier view = (BStationCopier)frame("StationCopier").getActiveView();
      BList local = (BList)TestShots.field(view, "localList");
      BList remote = (BList)TestShots.field(view, "remoteList");
      for (int i = 0; i < 100 && remote.getModel().getItemCount() == 0; ++i) Thread.sleep(100);
      assertEquals("site2", String.valueOf(remote.getModel().getItem(0)));
      int site1 = -1;
      for (int i = 0; i < local.getModel().getItemCount(); ++i) if ("site1".equals(String.valueOf(local.getModel().getItem(i)))) site1 = i;
      assertTrue(site1 >= 0);
      local.getSelection().select(site1);
      view.doHandleSelectionChanged(new javax.baja.ui.event.BWidgetEvent(0, local));
      TestShots.shot("platDaemon.shots", "station-copier");
      ((BButton)find(view, "Copy >>")).getCommand().invoke();

      BWizard wizard = await(BWizard.class);
      assertTrue(String.valueOf(wizard.getModel()), wizard.getModel() instanceof com.tridium.platDaemon.ui.stationtransfer.StationWizardModel);
      BTextField name = null;
      for (int i = 0; i < 50 && (name = find(wizard, BTextField.class)) == null; ++i) Thread.sleep(100);
      assertEquals("site1", name.getText());
      name.setText("site2");
      press(wizard, WizardModel.NEXT);
      BOptionDialog refused = await(BOptionDialog.class);
      StringBuilder text = new StringBuilder();
      labels(refused, text);
      assertTrue(text.toString(), text.toString().contains("A station named site2 is in"));
      TestShots.shot("platDaemon.shots", "station-copier-refused");
      refused.close(javax.baja.ui.BDialog.OK);

      name.setText("site1b");
      press(wizard, WizardModel.NEXT);
      text = new StringBuilder();
      for (int i = 0; i < 300 && !text.toString().contains("To: "); ++i, Thread.sleep(100)) { text = new StringBuilder(); labels(wizard, text); }
      assertTrue(text.toString(), text.toString().contains("site1b"));
      press(wizard, WizardModel.FINISH);
      File copied = new File(daemonHome, "stations/site1b");
      for (int i = 0; i < 300 && !(new File(copied, "shared/notes.txt").isFile() && new File(copied, "config.bog").isFile()); ++i) Thread.sleep(100);
      assertArrayEquals(Files.readAllBytes(new File(Sys.getBajaHome(), "stations/site1/config.bog").toPath()), Files.readAllBytes(new File(copied, "config.bog").toPath()));
      assertEquals("site one\n", new String(Files.readAllBytes(new File(copied, "shared/notes.txt").toPath()), "UTF-8"));
      assertTrue(new File(daemonHome, "stations/site2/config.bog").isFile());
    }

    @Test public void commissioningWizardStepsThroughItsPages()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      final BWidget owner = frame("PlatformAdministration").getActiveView();
      final CommissioningWizardModel model = new CommissioningWizardModel(owner, session(), false);
      new Thread(() -> BWizard.open(owner, model)).start();
      BWizard wizard = await(BWizard.class);
      StringBuilder steps = new StringBuilder();
      String last = null;
      for (int i = 0; i < 30; ++i)
      {
        for (int w = 0; w < 50 && model.getCurrentStep() == null; ++w) Thread.sleep(100);
        String step = model.getCurrentStep().getStepName();
        if (!step.equals(last)) steps.append(step).append(' ');
        if (step.equals("review")) break;
        last = step;
        if (step.equals("module")) TestShots.shot("platDaemon.shots", "commissioning-modules");
        press(wizard, WizardModel.NEXT);
        // the next step becomes current only once its enter() returns: pressing again before would skip or race it
        for (int w = 0; w < 100 && model.getCurrentStep() != null && model.getCurrentStep().getStepName().equals(step); ++w) Thread.sleep(100);
      }
      System.out.println("commissioning wizard steps: " + steps);
      assertTrue(steps.toString(), steps.toString().startsWith("first "));
      assertTrue(steps.toString(), steps.toString().endsWith("review "));
      TestShots.shot("platDaemon.shots", "commissioning-review");
      press(wizard, WizardModel.CANCEL);
      BOptionDialog confirm = await(BOptionDialog.class);
      confirm.close(4);  // yes: leave the wizard
      for (int i = 0; i < 50 && wizard.isShowing(); ++i) Thread.sleep(100);
      assertFalse(wizard.isShowing());
    }

    /**
     * Only the module content chosen, another kind than the host's: the review has a change;
     * back on its page with the host's kind chosen again, it has none.
     */
    @Test public void commissioningWizardReviewsAChangedModuleContent()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      final BWidget owner = frame("PlatformAdministration").getActiveView();
      final CommissioningWizardModel model = new CommissioningWizardModel(owner, session(), false);
      new Thread(() -> BWizard.open(owner, model)).start();
      BWizard wizard = await(BWizard.class);  // open once the first step is entered
      ((BButton)find(wizard, "Clear all")).getCommand().invoke();
      ((BToggleButton)find(wizard, "Choose the module content")).setSelected(true);
      BModuleContent host = session().getHostProperties().getModuleContent();
      BModuleContent other = host == BModuleContent.runtime ? BModuleContent.doc : BModuleContent.runtime;
      BModuleContent[] kinds = { other, host };
      String[] review = new String[2];
      for (int pass = 0; pass < 2; ++pass)
      {
        step(model, wizard, "moduleContent", pass == 0 ? WizardModel.NEXT : WizardModel.BACK);
        ((BToggleButton)find(model.getCurrentStep().getWidget(), kinds[pass].getDisplayTag(null))).setSelected(true);
        step(model, wizard, "review", WizardModel.NEXT);
        StringBuilder text = new StringBuilder();
        labels(model.getCurrentStep().getWidget(), text);
        review[pass] = text.toString();
      }
      assertFalse(review[0], review[0].contains("Nothing is changed on the host."));
      assertTrue(review[1], review[1].contains("Nothing is changed on the host."));
      press(wizard, WizardModel.CANCEL);
      await(BOptionDialog.class).close(4);  // yes: leave the wizard
      for (int i = 0; i < 50 && wizard.isShowing(); ++i) Thread.sleep(100);
      assertFalse(wizard.isShowing());
    }

    /** A refused delete of a host's station leaves the copier following the selection. */
    @Test public void stationCopierFollowsTheSelectionAfterARefusedDelete()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      BStationCopier view = (BStationCopier)frame("StationCopier").getActiveView();
      BList local = (BList)TestShots.field(view, "localList"), remote = (BList)TestShots.field(view, "remoteList");
      for (int i = 0; i < 100 && remote.getModel().getItemCount() == 0; ++i) Thread.sleep(100);
      remote.getSelection().select(0);
      view.doHandleSelectionChanged(new javax.baja.ui.event.BWidgetEvent(0, remote));
      BButton copy = (BButton)find(view, "Copy >>"), delete = (BButton)find(view, "Delete");
      new Thread(() -> delete.getCommand().invoke()).start();
      BOptionDialog confirm = await(BOptionDialog.class);
      confirm.close(4);
      message(await(BOptionDialog.class), confirm);
      closeShowing();
      // the delete's thread ends after its dialogs, then gives the commands back the states they had before it (copy: off)
      for (int i = 0; i < 100 && !delete.getCommand().isEnabled(); ++i) Thread.sleep(100);
      local.getSelection().select(0);
      view.doHandleSelectionChanged(new javax.baja.ui.event.BWidgetEvent(0, local));
      assertTrue(copy.getCommand().isEnabled());
    }

    /** The task handler waits for the task whose dialog it shows. */
    @Test public void taskHandlerWaitsForTheRunningTask()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      com.tridium.platDaemon.ui.DaemonSessionTaskHandler h = new com.tridium.platDaemon.ui.DaemonSessionTaskHandler(frame("PlatformAdministration").getActiveView());
      com.tridium.platform.daemon.task.DaemonSessionTask task = new com.tridium.platform.daemon.task.DaemonSessionTask("t", "m");
      h.taskStarted(task);
      Thread w = new Thread(h::waitAllTasks);
      w.start();
      w.join(1000);
      boolean waited = w.isAlive();
      h.taskFinished(task);
      w.join(5000);
      assertTrue(waited);
      assertFalse(w.isAlive());
    }

    /** Saving a station's output ends with the output's stream. */
    @Test public void streamOutputWorkerEndsAtTheEndOfTheOutput()
      throws Exception
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      com.tridium.platDaemon.ui.appsurrogate.StreamOutputCommand.Worker w = new com.tridium.platDaemon.ui.appsurrogate.StreamOutputCommand.Worker(null, new BLabel(), "out.txt", new java.io.ByteArrayInputStream("log\n".getBytes()), out);
      w.start();
      w.join(5000);
      boolean ended = !w.isAlive();
      w.stopWorker();
      assertTrue(ended);
      assertEquals("log\n", out.toString());
    }

    /** The application director lists the daemon's stations; starting one is refused by the stand-in, and the refusal shown. */
    @Test public void applicationDirectorListsTheStationsAndShowsTheRefusedStart()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      com.tridium.platDaemon.ui.appsurrogate.BAppSurrogateView view = (com.tridium.platDaemon.ui.appsurrogate.BAppSurrogateView)frame("AppSurrogateView").getActiveView();
      BList list = find(view, BList.class);
      int site2 = -1;
      for (int i = 0; i < 100 && site2 < 0; ++i, Thread.sleep(100))
        for (int j = 0; j < list.getModel().getItemCount(); ++j) if ("site2".equals(String.valueOf(list.getModel().getItem(j)))) site2 = j;
      assertTrue(site2 >= 0);
      BButton start = (BButton)find(view, "Start"), stop = (BButton)find(view, "Stop");
      assertFalse(start.getCommand().isEnabled());
      list.getSelection().select(site2);
      view.doHandleSelectionChanged(null);
      assertEquals("site2", view.getSelectedApp().getAppName());
      assertTrue(start.getCommand().isEnabled());
      assertFalse(stop.getCommand().isEnabled());
      TestShots.shot("platDaemon.shots", "application-director");
      new Thread(() -> start.getCommand().invoke()).start();
      BOptionDialog refused = await(BOptionDialog.class);
      StringBuilder text = new StringBuilder();
      labels(refused, text);
      assertTrue(text.toString(), text.toString().contains("Start failed."));
      TestShots.shot("platDaemon.shots", "application-director-refused");
      refused.close(javax.baja.ui.BDialog.OK);
    }

    /** fput copies the files a wildcard names, and a folder's tree, into the daemon's home; fdel deletes by wildcard. */
    @Test public void filePutAndDeleteCommandsWorkOnTheDaemonsFiles()
      throws Exception
    {
      session();
      File src = Files.createTempDirectory("fput").toFile();
      write(new File(src, "a.txt"), "a\n");
      write(new File(src, "b.txt"), "b\n");
      write(new File(src, "c.log"), "c\n");
      write(new File(src, "sub/d.txt"), "d\n");
      String h = "-h:local:", p = "-p:" + daemon.getLocalPort();
      assertEquals(0, com.tridium.platDaemon.command.BFilePutCommand.INSTANCE.invoke(new CommandLineArguments(new String[] { h, p, "-o:all", src + "/*.txt", "!shared" })));
      assertEquals("[a.txt, b.txt]", new java.util.TreeSet<>(java.util.Arrays.asList(new File(daemonHome, "shared").list())).toString());
      assertEquals(0, com.tridium.platDaemon.command.BFilePutCommand.INSTANCE.invoke(new CommandLineArguments(new String[] { h, p, "-o:all", "-r", src.getPath(), "!tree" })));
      assertEquals("d\n", new String(Files.readAllBytes(new File(daemonHome, "tree/sub/d.txt").toPath()), "UTF-8"));
      assertTrue(new File(daemonHome, "tree/c.log").isFile());
      assertEquals(2, com.tridium.platDaemon.command.BFilePutCommand.INSTANCE.invoke(new CommandLineArguments(new String[] { h, p, "-o:maybe", src.getPath(), "!tree" })));
      assertEquals(0, com.tridium.platDaemon.command.BFileDeleteCommand.INSTANCE.invoke(new CommandLineArguments(new String[] { h, p, "-noprompt", "!tree/*.txt" })));
      assertEquals("[c.log, sub]", new java.util.TreeSet<>(java.util.Arrays.asList(new File(daemonHome, "tree").list())).toString());
    }

    /**
     * The user manager lists this machine's users and groups and the members of the group
     * selected; groups change only on a session of full access; a group without a name is refused
     * before anything is sent, and the stand-in's refusal of a new group or member is shown.
     */
    @Test public void userManagerListsTheHostsAccountsAndShowsTheRefusedChanges()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      BWidget view = frame("UserManager").getActiveView();
      javax.baja.ui.table.BTable users = find(view, com.tridium.platDaemon.ui.acctmgt.BNativeUserTable.class);
      com.tridium.platDaemon.ui.acctmgt.BNativeGroupTable groups = find(view, com.tridium.platDaemon.ui.acctmgt.BNativeGroupTable.class);
      com.tridium.platDaemon.ui.acctmgt.BNativeGroupMemberTable members = groups.getMemberTable();
      java.util.List<String> passwd = Files.readAllLines(new File("/etc/passwd").toPath()), group = Files.readAllLines(new File("/etc/group").toPath());
      // the view loads the users, then the groups: wait for both tables
      for (int i = 0; i < 100 && (users.getModel().getRowCount() < passwd.size() || groups.getModel().getRowCount() < group.size()); ++i) Thread.sleep(100);
      String names = java.util.Arrays.toString(users.getModel().getColumnValues(0));
      assertEquals(names, passwd.size(), users.getModel().getRowCount());
      assertTrue(names, names.contains("root") && names.contains(System.getProperty("user.name")));
      assertEquals(group.size(), groups.getModel().getRowCount());
      BButton addGroup = (BButton)find(view, "Add Group..."), addMember = (BButton)find(view, "Add Member...");
      assertFalse("the stand-in's session is of restricted access", addGroup.getCommand().isEnabled());

      int root = -1;
      for (int i = 0; i < groups.getModel().getRowCount(); ++i) if ("root".equals(String.valueOf(groups.getGroup(i)))) root = i;
      press(groups, root);
      assertEquals("[root]", java.util.Arrays.toString(members.getModel().getColumnValues(0)));
      StringBuilder text = new StringBuilder();
      labels(view, text);
      assertTrue(text.toString(), text.toString().contains("Members of root"));
      assertFalse(addMember.getCommand().isEnabled());

      // a session of full access (as a daemon serving reboot gives it): groups may be changed
      BHostProperties hp = session().getHostProperties();
      hp.setAccessLevel(BDaemonAccessLevel.full);
      try
      {
        groups.loadSession(session());
        assertTrue(addGroup.getCommand().isEnabled());
        new Thread(() -> addGroup.getCommand().invoke()).start();
        BOptionDialog add = await(BOptionDialog.class);
        assertNotNull(find(add, javax.baja.ui.list.BCheckList.class));
        find(add, BTextField.class).setText("  ");
        add.close(javax.baja.ui.BDialog.OK);
        String refused = message(await(BOptionDialog.class), add);
        assertTrue(refused, refused.contains("A group name is required."));
        closeShowing();

        new Thread(() -> addGroup.getCommand().invoke()).start();
        add = await(BOptionDialog.class);
        find(add, BTextField.class).setText("operators");
        add.close(javax.baja.ui.BDialog.OK);
        refused = message(await(BOptionDialog.class), add);
        assertTrue(refused, refused.contains("acctmgt?update=addgrp&group=operators") && refused.contains("403"));
        TestShots.shot("platDaemon.shots", "user-manager-refused");
        closeShowing();

        for (int i = 0; i < groups.getModel().getRowCount(); ++i) if ("root".equals(String.valueOf(groups.getGroup(i)))) root = i;
        press(groups, root);
        assertTrue(addMember.getCommand().isEnabled());
        new Thread(() -> addMember.getCommand().invoke()).start();
        add = await(BOptionDialog.class);
        javax.baja.ui.list.BCheckList candidates = find(add, javax.baja.ui.list.BCheckList.class);
        StringBuilder offered = new StringBuilder();
        for (int i = 0; i < candidates.getModel().getItemCount(); ++i) offered.append(candidates.getModel().getItem(i)).append(", ");
        assertFalse("a member is not offered again: " + offered, offered.toString().contains("root (user)"));
        assertTrue(offered.toString(), offered.toString().contains("daemon (user)"));
        for (int i = 0; i < candidates.getModel().getItemCount(); ++i) if (String.valueOf(candidates.getModel().getItem(i)).equals("daemon (user)")) candidates.setChecked(i, true);
        add.close(javax.baja.ui.BDialog.OK);
        refused = message(await(BOptionDialog.class), add);
        assertTrue(refused, refused.contains("acctmgt?update=addgrpmbr&group=root&member=daemon") && refused.contains("403"));
        closeShowing();
        TestShots.shot("platDaemon.shots", "user-manager");
      }
      finally
      {
        hp.setAccessLevel(BDaemonAccessLevel.restricted);
      }
    }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

    /** Presses the row of a table as the mouse does, once the table is laid out. */
    static void press(javax.baja.ui.table.BTable t, int row) throws Exception
    {
      // rows just loaded are laid out later on the shell's thread (scroll bar, top row): a place
      // worked out before then is read against the new top row, on another row or on none
      for (int i = 0; i < 100 && t.needsLayout(); ++i) Thread.sleep(100);
      t.scrollToRow(row);
      double y = t.getHeaderHeight() + (row - t.getTopRow() + 0.5) * t.getRowHeight();
      t.mousePressed(new javax.baja.ui.event.BMouseEvent(javax.baja.ui.event.BMouseEvent.MOUSE_PRESSED, t, javax.baja.ui.event.BMouseEvent.BUTTON1_MASK, 5, y, 1, false));
    }

    /** The text of a dialog that opened over another one (which closed), once it shows. */
    static String message(BOptionDialog d, BOptionDialog not) throws Exception
    {
      for (int i = 0; i < 100 && d == not; ++i, Thread.sleep(100)) d = await(BOptionDialog.class);
      StringBuilder text = new StringBuilder();
      labels(d, text);
      return text.toString().trim();
    }

    /** Closes the dialog showing on top. */
    static void closeShowing() throws Exception
    {
      await(BOptionDialog.class).close(javax.baja.ui.BDialog.OK);
      Thread.sleep(300);
    }

    static void write(File f, String text) throws Exception
    {
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /** A module jar demoDriver of the version, depending on the core. */
    static void jar(File f, String version) throws Exception
    {
      f.getParentFile().mkdirs();
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f)))
      {
        out.putNextEntry(new ZipEntry("META-INF/module.xml"));
        out.write(("<module name=\"demoDriver\" preferredSymbol=\"dd\" bajaVersion=\"3.8\" vendor=\"bas.runtime\" vendorVersion=\"" + version +
          "\" description=\"Demo driver\">\n <dependencies>\n  <dependency name=\"baja\" vendor=\"bas.runtime\" vendorVersion=\"3.8\"/>\n </dependencies>\n</module>\n").getBytes("UTF-8"));
      }
    }

    /** Presses a wizard button off this thread (a step may open a modal dialog). */
    static void press(BWizard wizard, int which)
    {
      BButton b = which == WizardModel.NEXT ? wizard.getNextButton() : which == WizardModel.FINISH ? wizard.getFinishButton()
        : which == WizardModel.BACK ? wizard.getBackButton() : wizard.getCancelButton();
      new Thread(() -> b.getCommand().invoke()).start();
    }

    /** Presses the wizard button until the step of the name is current, each time once the step before is entered. */
    static void step(CommissioningWizardModel model, BWizard wizard, String name, int which) throws Exception
    {
      for (int i = 0; i < 30 && !model.getCurrentStep().getStepName().equals(name); ++i)
      {
        Object was = model.getCurrentStep();
        press(wizard, which);
        // the next step becomes current only once its enter() returns
        for (int w = 0; w < 300 && model.getCurrentStep() == was; ++w) Thread.sleep(100);
      }
      assertEquals(name, model.getCurrentStep().getStepName());
    }

    static <T extends BWindow> T await(Class<T> c) throws Exception
    {
      for (int i = 0; i < 100; ++i, Thread.sleep(100))
      {
        BWidgetShell[] s = BWidget.getApplication().getShells();
        for (int j = s.length - 1; j >= 0; --j) if (c.isInstance(s[j]) && c.cast(s[j]).isShowing()) return c.cast(s[j]);
      }
      throw new AssertionError("no " + c.getSimpleName() + " opened");
    }

    static <T> T find(BWidget w, Class<T> c)
    {
      if (c.isInstance(w)) return c.cast(w);
      for (BWidget k : w.getChildWidgets()) { T x = find(k, c); if (x != null) return x; }
      return null;
    }

    static BWidget find(BWidget w, String buttonText)
    {
      if (w instanceof BAbstractButton && buttonText.equals(((BAbstractButton)w).getText())) return w;
      for (BWidget k : w.getChildWidgets()) { BWidget x = find(k, buttonText); if (x != null) return x; }
      return null;
    }

    static void labels(BWidget w, StringBuilder r)
    {
      if (w instanceof BLabel) r.append(((BLabel)w).getText()).append('\n');
      for (BWidget k : w.getChildWidgets()) labels(k, r);
    }
  }
}
