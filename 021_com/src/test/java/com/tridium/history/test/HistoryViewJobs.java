package com.tridium.history.test;

import static org.junit.Assert.*;

import javax.baja.chart.BChartPane;
import javax.baja.chart.Series;
import javax.baja.control.BNumericPoint;
import javax.baja.history.BIHistory;
import javax.baja.history.ext.BNumericCovHistoryExt;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BObject;
import javax.baja.ui.table.TableModel;

import com.tridium.history.ui.BHistoryChart;
import com.tridium.history.ui.BHistoryTable;
import com.tridium.sys.Nre;

/**
 * The history views on a history that a change-of-value extension records in the runtime that
 * ModuleTestHome boots (the station tree of {@link HistoryJobs}, mounted by the test).
 */
public final class HistoryViewJobs
{
  static final double[] VALUES = { 21.5, 23.25, 19.75 };

  /**
   * Records VALUES through the extension of a numeric point and returns the history (its start
   * record, 0.0, first). The station stays mounted: call stop() when done.
   */
  public static BIHistory recordZoneTemp() throws Exception
  {
    return record("zoneTemp");
  }

  /** As recordZoneTemp, for a point of the name given. */
  static BIHistory record(String name) throws Exception
  {
    HistoryJobs.mountStation();
    BNumericPoint point = new BNumericPoint();
    BNumericCovHistoryExt ext = new BNumericCovHistoryExt();
    ext.setEnabled(true);
    point.add("history", ext);
    HistoryJobs.station.add(name, point);
    Nre.serviceManager.startAllServices();
    HistoryJobs.station.start();
    // as the station's nav does: the local history database is the "history" space of the host
    javax.baja.naming.BLocalHost.INSTANCE.addNavChild(HistoryJobs.service.getDatabase());
    String dev = HistoryJobs.Sys_station();
    HistoryJobs.waitFor(dev, name, 1);
    for (int i = 0; i < VALUES.length; ++i)
    {
      Thread.sleep(100);
      HistoryJobs.set(point, VALUES[i]);
    }
    return HistoryJobs.waitFor(dev, name, VALUES.length + 1);
  }

  /**
   * The history extension manager (a view of the history service) and the device histories view
   * (a view of a device), opened in the shell's main window: the manager lists the station's
   * history extensions and edits the system tags of the one selected through its dialog; the
   * device view lists the histories of the history device its target names. Their
   * pictures go to the PNG files that -Dhistory.screens=<dir> names.
   */
  public static String managerViews() throws Exception
  {
    record("fanCoil");
    com.tridium.workbench.shell.BNiagaraWbFrame frame = null;
    try
    {
      // a component naming the station's history device (the view's target when it is no driver
      // device: the driver module is built after this one)
      javax.baja.sys.BComponent device = new javax.baja.sys.BComponent();
      device.add("historyDeviceName", javax.baja.sys.BString.make(HistoryJobs.Sys_station()));
      HistoryJobs.station.add("demoDevice", device);
      // the station runs in this VM, where the toolkit makes no widget application: the shell's
      synchronized (com.tridium.ui.UiEnv.appLock)
      {
        if (com.tridium.ui.UiEnv.app == null)
        {
          com.tridium.ui.UiEnv.app = new com.tridium.workbench.shell.BWbApplication();
          com.tridium.ui.UiEnv.app.start();
        }
      }
      com.tridium.workbench.shell.WbMain.boot();
      frame = com.tridium.workbench.shell.WbMain.openFrame(null,
        javax.baja.naming.BOrd.make("local:|station:|slot:/Services/HistoryService|view:history:HistoryExtManager"),
        com.tridium.workbench.shell.WbMain.defaultProfileType);
      StringBuilder r = new StringBuilder();
      javax.baja.workbench.view.BWbView manager = frame.getActiveView();
      javax.baja.ui.table.BTable table = (javax.baja.ui.table.BTable)field(manager, "table");
      r.append("extensions: ").append(table.getModel().getRowCount()).append('\n');
      table.getSelection().select(0);
      javax.baja.ui.BMenu menu = ((javax.baja.ui.BMenu[])manager.getClass().getMethod("getViewMenus").invoke(manager))[0];
      final javax.baja.ui.Command edit = ((javax.baja.ui.BMenuItem)menu.get("editSystemTags")).getCommand();
      Thread t = new Thread(() -> { try { edit.invoke(); } catch (Exception e) { e.printStackTrace(); } });
      t.start();
      javax.baja.ui.BDialog dialog = null;
      for (int i = 0; i < 300 && dialog == null; ++i, Thread.sleep(100))
        for (javax.baja.ui.BWidgetShell s : javax.baja.ui.BWidget.getApplication().getShells())
          if (s.getClass().getSimpleName().equals("BHistorySystemTagsDialog")) dialog = (javax.baja.ui.BDialog)s;
      assertNotNull(dialog);
      ((javax.baja.workbench.BWbEditor)field(dialog, "systemTagsEditor")).loadValue(javax.baja.util.BNameList.make(new String[] { "zone" }));
      shot("history-ext-manager");
      dialog.getClass().getMethod("append").invoke(dialog);
      t.join(30000);
      BObject ext = HistoryJobs.station.get("fanCoil").asComponent().get("history");
      r.append("tags: ").append(((javax.baja.history.ext.BHistoryExt)ext).getHistoryConfig().getSystemTags()).append('\n');

      // the view is an agent on driver devices only; here it opens in a frame of its own
      javax.baja.workbench.view.BWbView histories = (javax.baja.workbench.view.BWbView)javax.baja.sys.Sys.getType("history:DeviceHistoriesView").getInstance();
      javax.baja.ui.BFrame hf = new javax.baja.ui.BFrame("Device histories", histories);
      hf.setScreenBounds(60, 60, 700, 400);
      hf.open();
      try
      {
        histories.loadValue(device);
        r.append("device ").append(histories.getType()).append(':');
        javax.baja.nav.BINavNode[] kids = ((com.tridium.workbench.nav.BNavContainerView)histories).getChildren();
        for (int i = 0; i < kids.length; ++i) r.append(' ').append(kids[i].getNavName());
        shot("device-histories");
      }
      finally { hf.close(); }
      return r.append('\n').toString();
    }
    finally
    {
      if (frame != null) frame.close();
      stop();
    }
  }

  /**
   * The menu the nav tree pops up on a recorded history (its menu agent, as the registry gives it),
   * and the path bar of the history's ord (the path bar agent of its ord scheme, as the shell finds
   * it): the menu's items, then the segments (text and ord).
   */
  public static String menuAndPathBarOfARecordedHistory() throws Exception
  {
    BIHistory h = recordZoneTemp();
    try
    {
      StringBuilder r = new StringBuilder();
      r.append("menu ").append(javax.baja.workbench.nav.menu.BNavMenuAgent.makeFor((BObject)h).getType()).append(':');
      javax.baja.ui.BMenu menu = javax.baja.workbench.nav.menu.NavMenuUtil.makeMenu(new javax.baja.workbench.nav.tree.BNavTree(), h);
      for (javax.baja.ui.BWidget w : menu.getChildWidgets())
        if (w instanceof javax.baja.ui.BSubMenuItem)
        {
          javax.baja.ui.BMenu sub = ((javax.baja.ui.BSubMenuItem)w).getMenu();
          r.append(" [").append(sub.getText()).append(" >");
          for (javax.baja.ui.BWidget v : sub.getChildWidgets())
            if (v instanceof javax.baja.ui.BMenuItem) r.append(' ').append(((javax.baja.ui.BMenuItem)v).getText()).append(';');
          r.append(']');
        }
        else if (w instanceof javax.baja.ui.BMenuItem) r.append(" [").append(((javax.baja.ui.BMenuItem)w).getText()).append(']');
      javax.baja.naming.OrdQuery[] q = h.getAbsoluteOrd().parse();
      javax.baja.naming.OrdQuery last = q[q.length - 1];
      com.tridium.workbench.pathbar.BPathBarAgent pa = (com.tridium.workbench.pathbar.BPathBarAgent)javax.baja.naming.BOrdScheme.lookup(last.getScheme())
        .getAgents().filter(javax.baja.agent.AgentFilter.is(com.tridium.workbench.pathbar.BPathBarAgent.TYPE)).getDefault().getInstance();
      pa.setAgentOrd(javax.baja.naming.BOrd.make(q, 0, q.length - 1), last);
      r.append("\npath bar ").append(pa.getType()).append(':');
      for (com.tridium.workbench.pathbar.BPathBarAgent a : pa.explode())
        r.append(" [").append(a.getAgentText()).append(" ").append(a.getAgentOrd()).append(']');
      return r.append('\n').toString();
    }
    finally
    {
      stop();
    }
  }

  static Object field(Object o, String name) throws Exception { return com.tridium.sys.TestShots.field(o, name); }

  static void shot(String name) throws Exception { com.tridium.sys.TestShots.shot("history.screens", name); }

  /** Unmounts the database and stops the station. */
  public static void stop() throws Exception
  {
    javax.baja.naming.BLocalHost.INSTANCE.removeNavChild(HistoryJobs.service.getDatabase());
    HistoryJobs.stopStation();
  }

  /**
   * The history table view lists the recorded values one row each, and the history chart view
   * plots them as one series. Returns what each view shows.
   */
  public static String viewsShowRecordedValues() throws Exception
  {
    BIHistory h = recordZoneTemp();
    try
    {
      StringBuilder r = new StringBuilder();
      BHistoryTable table = new BHistoryTable();
      table.loadValue((BObject)h);
      TableModel m = table.getTableModel();
      int valueCol = -1;
      for (int c = 0; c < m.getColumnCount(); ++c)
        if (m.getColumnName(c).equals("Value")) valueCol = c;
      assertTrue("no value column in " + java.util.Arrays.asList(m.getColumnNames()), valueCol >= 0);
      assertEquals(VALUES.length + 1, m.getRowCount());
      r.append("table: ").append(m.getRowCount()).append(" rows:");
      for (int i = 0; i < m.getRowCount(); ++i)
        r.append(' ').append(m.getValueAt(i, valueCol));
      // the table shows the values as text
      for (int i = 0; i < VALUES.length; ++i)
        assertEquals(r.toString(), VALUES[i], Double.parseDouble(m.getValueAt(i + 1, valueCol).toString().trim().split(" ")[0]), 0.0);

      BHistoryChart chart = new BHistoryChart();
      chart.loadValue((BObject)h);
      BChartPane pane = chart.getChartPane();
      Series[] s = pane.getCharts()[0].getModel().getAllSeries();
      assertEquals(1, s.length);
      assertEquals(VALUES.length + 1, s[0].getRowCount());
      r.append("\nchart: ").append(pane.getCharts()[0].getType().getTypeName()).append(", series ")
        .append(s[0].getName()).append(':');
      for (int i = 0; i < s[0].getRowCount(); ++i)
        r.append(' ').append(s[0].getValue(i, 1));
      for (int i = 0; i < VALUES.length; ++i)
        assertEquals(VALUES[i], ((BINumeric)s[0].getValue(i + 1, 1)).getNumeric(), 0.0);
      return r.append('\n').toString();
    }
    finally
    {
      stop();
    }
  }
}
