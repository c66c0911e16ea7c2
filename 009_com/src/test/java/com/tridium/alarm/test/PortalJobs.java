package com.tridium.alarm.test;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.wizard.BWizard;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.view.BWbView;

import com.tridium.alarm.ui.BTrayIcon;
import com.tridium.alarm.ui.portal.BAlarmPortalOptions;
import com.tridium.alarm.ui.portal.BConsoleRecord;
import com.tridium.alarm.ui.portal.BConsoleRecordList;
import com.tridium.alarm.ui.portal.BPortalAlarmConsole;
import com.tridium.sys.TestShots;
import com.tridium.sys.TestStation;
import com.tridium.workbench.service.BWbServiceManager;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The alarm portal's options, run in the runtime that ModuleTestHome boots.
 */
public final class PortalJobs
{
  /**
   * The portal's options start with no console; a list of two consoles reads back from its string
   * form in order, a console saved without its foxs flag reads as plain fox.
   */
  public static void optionsRules() throws Exception
  {
    assertEquals(0, new BAlarmPortalOptions().getConsoleList().size());
    BConsoleRecordList list = BConsoleRecordList.make(new BConsoleRecord(BOrd.make("ip:127.0.0.2"), 1911, false, BOrd.make("slot:/console")));
    list = BConsoleRecordList.add(list, new BConsoleRecord(BOrd.make("ip:plant"), 4911, true, BOrd.make("slot:/Alarms/console")));
    BConsoleRecordList back = (BConsoleRecordList)BConsoleRecordList.DEFAULT.decodeFromString(list.encodeToString());
    assertEquals(2, back.size());
    assertEquals("ip:plant", back.get(1).getHostOrd().toString());
    assertEquals(4911, back.get(1).getPort());
    assertTrue(back.get(1).getUseFoxs());
    assertEquals("slot:/console", back.get(0).getConsoleOrd().toString());
    BConsoleRecord old = (BConsoleRecord)new BConsoleRecord().decodeFromString("ip:plant\\1911\\slot:/console");
    assertFalse(old.getUseFoxs());
  }

  /**
   * The portal opened from the shell's Tools menu shows the consoles of its options (none); the
   * add-console wizard refuses an empty host (step two offers only an ord typed offline) and,
   * given the station a second runtime serves, adds its console, which the portal connects to;
   * two alarms raised at that station show in the portal's console and their counts and sources
   * in alarm in the window, the tray icon's tool tip and the alarm dialog, and follow an ack;
   * the console removed, its alarms leave the portal. The screen is captured to
   * target/alarm-portal.png.
   */
  public static String portalWatchesAStation() throws Exception
  {
    StringBuffer r = new StringBuffer();
    String host = System.getProperty("test.fox.host");
    int port = TestStation.freePort(host);
    TestStation.Served served = TestStation.serve(RemoteConsoleJobs.plant(port, "zoneTemp", "supplyTemp"), host, port);
    ConsoleJobs.startShell();
    WbMain.boot();
    BNiagaraWbFrame frame = WbMain.openFrame(null, BOrd.make("local:|file:!"), WbMain.defaultProfileType);
    try
    {
      // 1. Tools > Alarm Portal
      Command open = null;
      BMenu tools = (BMenu)((BMenuBar)frame.getMenuBar()).get("tools");
      for (BComponent c : tools.getChildComponents())
        if (c instanceof BMenuItem && "Alarm Portal".equals(((BMenuItem)c).getCommand().getLabel())) open = ((BMenuItem)c).getCommand();
      assertNotNull("Alarm Portal in the Tools menu", open);
      open.invoke();
      final BWbView portal = frame.getActiveView();
      assertEquals("alarm:AlarmPortal", portal.getType().toString());
      final BTable monitor = (BTable)TestShots.field(portal, "acMonitor");
      final TableModel m = monitor.getModel();
      final BPortalAlarmConsole console = (BPortalAlarmConsole)TestShots.field(portal, "console");
      ConsoleJobs.await("the portal's console", () -> console.getTable() != null);
      r.append("opened: ").append(frame.getActiveOrd()).append(", ").append(m.getRowCount()).append(" consoles\n");

      // 2. the add-console wizard: an empty host, then the served station
      Command add = (Command)TestShots.field(portal, "addCommand");
      BWidget step = wizard(add, "", port, false);
      r.append("empty host: ").append(text(step)).append('\n');
      assertEquals(0, m.getRowCount());
      step = wizard(add, host, port, true);
      assertEquals(1, m.getRowCount());
      ConsoleJobs.await("connected", () -> "Connected".equals(m.getValueAt(0, 4)));
      r.append("added: ").append(m.getValueAt(0, 0)).append(' ').append(m.getValueAt(0, 1)).append(' ').append(m.getValueAt(0, 3)).append(' ').append(m.getValueAt(0, 4)).append('\n');

      // the portal's service started (as the service manager starts it): the tool itself watches
      // the consoles of the options, for the tray icon and the alarm dialog
      BWbServiceManager.make().start(Sys.getType("alarm:AlarmPortalTool").getTypeInfo());

      // 3. two alarms at the station
      String base = "ip:" + host + "|fox:" + port + "|station:|slot:";
      for (String p : new String[] { "zoneTemp", "supplyTemp" })
      {
        BComponent point = (BComponent)BOrd.make(base + "/" + p).get();
        point.set("out", new BStatusNumeric(91));
        point.invoke(point.getAction("execute"), null);
      }
      ConsoleJobs.await("the station's alarms in the portal", () -> console.getUnackedAlarmCount() == 2);
      Object tool = TestShots.field(portal, "tool");
      // the alarm dialog shows its counts once a second; the tool sets the tray icon's tip after the dialog's counts
      ConsoleJobs.await("the alarm dialog's counts", () -> counts(console, tool).endsWith("0 acked / 2 unacked alarms | dialog: 0 acked / 2 unacked"));
      r.append("alarms: ").append(counts(console, tool)).append('\n');
      r.append("source: ").append(console.getMostRecentRecord().getSource()).append('\n');
      TestShots.shot(new File(System.getProperty("user.dir"), "target/alarm-portal.png"));

      // acknowledge the alarm of the first row
      console.getTable().getSelection().select(0);
      console.acknowledgeAlarms(console.getSelectedAlarms(console.getTable()));
      ConsoleJobs.await("the ack routed back", () -> console.getAckedAlarmCount() == 1);
      ConsoleJobs.await("the alarm dialog's counts", () -> counts(console, tool).endsWith("1 acked / 1 unacked alarms | dialog: 1 acked / 1 unacked"));
      r.append("acked: ").append(counts(console, tool)).append('\n');

      // 4. remove the console
      monitor.getSelection().select(0);
      Method remove = monitor.getController().getClass().getDeclaredMethod("deleteConsoleRecipient");
      remove.setAccessible(true);
      remove.invoke(monitor.getController());
      r.append("removed: ").append(m.getRowCount()).append(" consoles, ").append(console.getAckedAlarmCount() + console.getUnackedAlarmCount())
       .append(" alarms, options ").append(BAlarmPortalOptions.getDefault().getConsoleList().size()).append('\n');
      return r.toString();
    }
    finally
    {
      frame.close();
      r.append(served.stop());
    }
  }

  /** The counts in the window, the tray icon's tool tip and the alarm dialog. */
  static String counts(BPortalAlarmConsole console, Object tool) throws Exception
  {
    return console.getAckedAlarmCount() + " acked / " + console.getUnackedAlarmCount() + " unacked, in alarm " + console.sourcesInAlarm()
      + " | tray: " + ((BTrayIcon)TestShots.field(tool, "trayIcon")).getToolTip()
      + " | dialog: " + ((BLabel)TestShots.field(TestShots.field(tool, "alarmDialog"), "status")).getText();
  }

  /**
   * Runs the add command; its wizard gets the host (the ip scheme's address), plain fox at the port and the admin's credentials (kept), and
   * Next. Online (a console table in step two) the first console is taken and Finish pressed,
   * else Cancel. Returns step two.
   */
  static BWidget wizard(final Command add, String host, int port, boolean online) throws Exception
  {
    Thread t = new Thread(() -> { try { add.invoke(); } catch (Exception e) { e.printStackTrace(); } });
    t.start();
    BWizard w = null;
    for (int i = 0; i < 100 && w == null; ++i)
    {
      for (BWidgetShell s : BWidget.getApplication().getShells())
        if (s instanceof BWizard && ((BWizard)s).getModel() != last && ((BWizard)s).isShowing()) w = (BWizard)s;
      if (w == null) Thread.sleep(100);
    }
    assertNotNull("the wizard", w);
    last = w.getModel();
    Object pane = TestShots.field(w.getModel(), "openPane");
    ((BTextField)TestShots.field(TestShots.field(pane, "hostOrdFE"), "bodyField")).setText(host);
    ((BWbEditor)TestShots.field(pane, "useFoxsFE")).loadValue(BBoolean.FALSE);
    ((BWbEditor)TestShots.field(pane, "portFE")).loadValue(BInteger.make(port));
    ((BWbEditor)TestShots.field(pane, "credentialsEditor")).loadValue(new BUsernameAndPassword("admin", BPassword.make("secret")));
    ((BCheckBox)TestShots.field(pane, "saveCredentials")).setSelected(true);
    w.getNextButton().getCommand().invoke();
    BWidget step = w.getCurrentStep();
    if (online)
    {
      BTable consoles = InstructionsJobs.find(step, BTable.class);
      assertNotNull("the station's consoles: " + text(step), consoles);
      consoles.getSelection().select(0);
      w.getFinishButton().getCommand().invoke();
    }
    else
      w.getCancelButton().getCommand().invoke();
    t.join(10000);
    return step;
  }

  static Object last;

  /** The text of the labels of the widget. */
  static String text(BWidget w)
  {
    String s = w instanceof BLabel ? ((BLabel)w).getText() + " | " : "";
    for (BWidget k : w.getChildWidgets()) s += text(k);
    return s;
  }

  /**
   * The shell started with the portal's profile opens on the portal, with the menus and tool
   * bar entries the profile strips taken out.
   */
  public static String profileOpensThePortal() throws Exception
  {
    StringBuffer r = new StringBuffer();
    ConsoleJobs.startShell();
    WbMain.boot();
    BNiagaraWbFrame frame = WbMain.openFrame(null, (BOrdList)null, Sys.getType("alarm:AlarmPortalProfile"));
    try
    {
      r.append("opened: ").append(frame.getActiveOrd()).append(' ').append(frame.getActiveView().getType()).append('\n');
      r.append("menus:");
      for (BComponent menu : ((BMenuBar)frame.getMenuBar()).getChildComponents())
      {
        r.append(' ').append(menu.getName()).append('[');
        for (BComponent c : menu.getChildComponents()) if (c.getName() != null) r.append(' ').append(c.getName());
        r.append(" ]");
      }
      r.append("\ntool bar:");
      for (BComponent c : frame.pane.getToolBar().getChildComponents()) r.append(' ').append(c.getName());
      return r.append('\n').toString();
    }
    finally
    {
      frame.close();
    }
  }
}
