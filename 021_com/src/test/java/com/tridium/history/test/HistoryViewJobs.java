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
