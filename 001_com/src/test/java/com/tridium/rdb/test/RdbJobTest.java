package com.tridium.rdb.test;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.BDriverContainer;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.UnresolvedException;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.rdb.history.BRdbmsHistoryExportMode;
import javax.baja.rdb.history.BRdbmsHistoryImport;
import javax.baja.rdb.point.BRdbmsPointQuery;
import javax.baja.rdb.point.BRdbmsProxyExt;
import javax.baja.security.BPassword;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BMonth;
import javax.baja.sys.BNumber;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Cursor;
import javax.baja.sys.Subscriber;
import javax.baja.ui.BMenu;
import javax.baja.util.BFormat;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.nav.menu.BNavMenuAgent;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.platform.BSystemPlatformService;
import com.tridium.rdb.BRdbmsDiscoveredTable;
import com.tridium.rdb.BResultSetTable;
import com.tridium.rdb.postgres.BPostgresDatabase;
import com.tridium.rdb.postgres.BPostgresHistoryExport;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The jobs of the rdb part against a real PostgreSQL on 127.0.0.1 (port rdb.test.port, 5432 by
 * default; database rdb.test.db, driverrdb; the login of rdb.test.user/password), in a station
 * tree the test mounts (history, job, platform services; a driver container holding the database).
 * Skipped when no database answers there.
 */
@RunWith(com.tridium.sys.ModuleTestHome.InModule.class)
public class RdbJobTest
{
  public static class Checks
  {
    // the shell's widget application starts with the toolkit, as long as no station runs yet
    static { javax.baja.ui.BWidget.getApplication(); }

    BStation station;
    BPostgresDatabase pg;

    @Before public void mount()
      throws Exception
    {
      int port = Integer.getInteger("rdb.test.port", 5432).intValue();
      try (Socket s = new Socket()) { s.connect(new InetSocketAddress("127.0.0.1", port), 1000); }
      catch (Exception e) { Assume.assumeTrue("no PostgreSQL answers on 127.0.0.1:" + port + " (see .ci/run)", false); }
      mount(System.getProperty("rdb.test.password", "alarmrdb"));
      // a fresh database: the tables of earlier runs go
      ArrayList<String> tables = new ArrayList<>();
      try (Connection c = pg.getConnection(); Statement st = c.createStatement())
      {
        ResultSet rs = st.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'");
        while (rs.next()) tables.add(rs.getString(1));
        for (String t : tables) st.executeUpdate("DROP TABLE \"" + t + "\" CASCADE");
        tables.clear();
        rs = st.executeQuery("SELECT sequence_name FROM information_schema.sequences WHERE sequence_schema = 'public'");
        while (rs.next()) tables.add(rs.getString(1));
        for (String t : tables) st.executeUpdate("DROP SEQUENCE \"" + t + "\"");
      }
    }

    void mount(String password)
      throws Exception
    {
      station = new BStation();
      station.setStationName("rdbtest");
      BComponent services = new BComponent();
      services.add("PlatformService", new BSystemPlatformService());
      services.add("HistoryService", new BHistoryService());
      services.add("JobService", new BJobService());
      BDriverContainer drivers = new BDriverContainer();
      BRdbmsNetwork net = new BRdbmsNetwork();
      pg = new BPostgresDatabase();
      pg.setPort(Integer.getInteger("rdb.test.port", 5432).intValue());
      pg.setDatabaseName(System.getProperty("rdb.test.db", "driverrdb"));
      pg.setUserName(System.getProperty("rdb.test.user", "alarmrdb"));
      pg.setPassword(BPassword.make(password));
      net.add("pg", pg);
      drivers.add("RdbmsNetwork", net);
      services.add("Drivers", drivers);
      station.add("Services", services);
      BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
      BLocalHost.INSTANCE.addNavChild(space);
      Station.space = space;
      Station.station = station;
      space.setRootComponent(station);
      Nre.serviceManager.startAllServices();
      station.start();
    }

    @After public void unmount()
      throws Exception
    {
      if (station == null) return;
      station.stop();
      Nre.serviceManager.stopAllServices();
      Nre.serviceManager.clearAllServices();
      BLocalHost.INSTANCE.removeNavChild(Station.space);
      Station.station = null;
    }

    interface Cond { boolean ok() throws Exception; }
    static void await(String what, Cond c) throws Exception
    {
      for (int i = 0; i < 3000; ++i) { if (c.ok()) return; Thread.sleep(10); }
      fail("timed out waiting for " + what);
    }

    void sql(String... statements) throws Exception
    {
      try (Connection c = pg.getConnection(); Statement st = c.createStatement())
      {
        for (String s : statements) st.executeUpdate(s);
      }
    }

    BHistoryDatabase histories() { return ((BHistoryService)station.get("Services").asComponent().get("HistoryService")).getDatabase(); }

    /** A numeric point reading column val of the row of the key, in query q1 of table setpoints. */
    BNumericPoint point(String key)
    {
      BRdbmsPointQuery q = new BRdbmsPointQuery();
      q.setSql(BFormat.make("select name, val from setpoints"));
      q.setKeyColumn1("name");
      pg.getPoints().add("q1", q);
      BNumericPoint p = new BNumericPoint();
      BRdbmsProxyExt ext = new BRdbmsProxyExt();
      ext.setValueColumn("val");
      ext.setKeyValue1(key);
      p.setProxyExt(ext);
      q.add(key, p);
      return p;
    }

    static BDynamicEnum column(int i, String... names) { return BDynamicEnum.make(i, BEnumRange.make(names)); }

    /** The database answers the network's ping; a history is exported into a table, whose rows read back. */
    @Test public void exportsAHistoryIntoATable()
      throws Exception
    {
      pg.ping();
      await("ping", () -> !pg.getHealth().getLastOkTime().isNull());
      assertTrue(pg.getStatus().isOk());

      BHistoryId id = BHistoryId.make("rdbtest", "zoneTemp");
      histories().createHistory(new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec()));
      BIHistory h = histories().getHistory(id);
      BAbsTime t0 = BAbsTime.make(2026, BMonth.march, 1, 8, 0);
      for (int i = 0; i < 3; ++i) h.append(new BNumericTrendRecord().set(t0.add(BRelTime.makeMinutes(15 * i)), 20.5 + i, BStatus.ok));

      BPostgresHistoryExport exp = new BPostgresHistoryExport();
      exp.setHistoryId(id);
      pg.getHistories().add("zoneTemp", exp);
      exp.execute();
      await("export", () -> (!exp.getLastSuccess().isNull() || !exp.getLastFailure().isNull()) && exp.getState() == BDescriptorState.idle);
      assertEquals("", exp.getFaultCause());

      StringBuilder rows = new StringBuilder();
      try (Connection c = pg.getConnection(); Statement st = c.createStatement())
      {
        ResultSet rs = st.executeQuery("SELECT table_name FROM history_config");
        assertTrue(rs.next());
        String table = rs.getString(1);
        rs = st.executeQuery("SELECT * FROM " + table + " ORDER BY timestamp");
        while (rs.next()) rows.append(rs.getDouble("value")).append(' ').append(rs.getString("status_tag")).append(';');
      }
      assertEquals("20.5 ok;21.5 ok;22.5 ok;", rows.toString());
      // a second export sends nothing twice
      BAbsTime first = exp.getLastSuccess();
      Thread.sleep(250);
      exp.execute();
      await("second export", () -> exp.getLastSuccess().isAfter(first));
      assertEquals(3, count("SELECT count(*) FROM rdbtest_zonetemp"));
    }

    int count(String select) throws Exception
    {
      try (Connection c = pg.getConnection(); Statement st = c.createStatement())
      {
        ResultSet rs = st.executeQuery(select);
        rs.next();
        return rs.getInt(1);
      }
    }

    /** Updating the exports' last timestamps from the tables (by history type) gives back its connection. */
    @Test public void updatingTheLastTimestampsClosesItsConnection()
      throws Exception
    {
      pg.setExportMode(BRdbmsHistoryExportMode.byHistoryType);
      sql("CREATE TABLE history_type_map (table_name VARCHAR(50))", "INSERT INTO history_type_map VALUES ('zonetemp')",
          "CREATE TABLE zonetemp (history_id VARCHAR(50), timestamp TIMESTAMP)",
          "INSERT INTO zonetemp VALUES ('/rdbtest/zoneTemp', '2026-03-01 08:00:00')");
      String open = "SELECT count(*) FROM pg_stat_activity WHERE datname = current_database()";
      int before = count(open);
      for (int i = 0; i < 3; ++i) pg.getHistories().doUpdateLastTimestamp();
      // a closed connection's server process leaves pg_stat_activity a moment after the close (also
      // the one that sql() closed, which "before" may still count); a connection kept open stays
      await("the connections given back", () -> count(open) <= before);
    }

    /** The rows of a table become the records of a history; a later execute adds the new rows only. */
    @Test public void importsTheRowsOfATableIntoAHistory()
      throws Exception
    {
      sql("CREATE TABLE outdoor (ts TIMESTAMP, temp DOUBLE PRECISION)",
          "INSERT INTO outdoor VALUES ('2026-03-01 08:00:00', 4.5), ('2026-03-01 09:00:00', 5.0), ('2026-03-01 10:00:00', 6.25)");
      BRdbmsHistoryImport imp = new BRdbmsHistoryImport();
      imp.setRdbTableName("outdoor");
      imp.getTimestampColumn().setColumn(column(0, "ts", "temp"));
      imp.getValueColumn().setColumn(column(1, "ts", "temp"));
      imp.setHistoryId(BHistoryId.make("pg", "outdoor"));
      pg.getHistories().add("outdoor", imp);
      imp.execute();
      await("import", () -> (!imp.getLastSuccess().isNull() || !imp.getLastFailure().isNull()) && imp.getState() == BDescriptorState.idle);
      assertEquals("", imp.getFaultCause());
      assertEquals("4.5 5.0 6.25 ", values(histories().getHistory(BHistoryId.make("pg", "outdoor"))));

      sql("INSERT INTO outdoor VALUES ('2026-03-01 11:00:00', 7.0)");
      BAbsTime first = imp.getLastSuccess();
      Thread.sleep(250);
      imp.execute();
      await("second import", () -> imp.getLastSuccess().isAfter(first));
      assertEquals("4.5 5.0 6.25 7.0 ", values(histories().getHistory(BHistoryId.make("pg", "outdoor"))));
    }

    static String values(BIHistory h)
    {
      StringBuilder s = new StringBuilder();
      for (Cursor c = h.scan(); c.next();) s.append(((BNumericTrendRecord)c.get()).getValue()).append(' ');
      return s.toString();
    }

    /** The database's tables are discovered; a proxy point on a query follows its row. */
    @Test public void discoversTablesAndAPointFollowsItsRow()
      throws Exception
    {
      sql("CREATE TABLE setpoints (name VARCHAR(20), val DOUBLE PRECISION)",
          "INSERT INTO setpoints VALUES ('sp1', 20.5), ('sp2', 18.0)");
      BJob job = (BJob)pg.getHistories().submitRdbTableDiscoveryJob().get(station);
      await("discovery", () -> job.getJobState().isComplete());
      BRdbmsDiscoveredTable[] found = (BRdbmsDiscoveredTable[])job.getChildren(BRdbmsDiscoveredTable.class);
      String names = "";
      for (BRdbmsDiscoveredTable t : found) names += t.getTableName() + " ";
      assertTrue(names, names.contains("setpoints"));

      BNumericPoint p = point("sp2");
      BRdbmsPointQuery q = (BRdbmsPointQuery)p.getParent();
      BRdbmsProxyExt ext = (BRdbmsProxyExt)p.getProxyExt();
      Subscriber sub = new Subscriber() { public void event(BComponentEvent e) {} };
      sub.subscribe(p);
      await("first read", () -> p.getOut().getValue() == 18.0);
      sql("UPDATE setpoints SET val = 19.5 WHERE name = 'sp2'");
      q.execute();
      await("new value", () -> p.getOut().getValue() == 19.5);
      assertTrue(p.getOut().getStatus().isOk());
      // a key no row holds faults the point
      ext.setKeyValue1("sp9");
      await("no row", () -> p.getOut().getStatus().isFault());
      assertEquals("No value found.", ext.getFaultCause());
      sub.unsubscribeAll();
    }

    /** sql: resolves a select against the database the ord names; a blacklisted column is refused. */
    @Test public void sqlOrdResolvesAQuery()
      throws Exception
    {
      sql("CREATE TABLE setpoints (name VARCHAR(20), val DOUBLE PRECISION)",
          "INSERT INTO setpoints VALUES ('sp1', 20.5), ('sp2', 18.0)");
      BResultSetTable t = (BResultSetTable)BOrd.make("station:|slot:/Services/Drivers/RdbmsNetwork/pg|sql:select name, val from setpoints order by name").get(station);
      String rows = "";
      for (Cursor c = t.cursor(); c.next();) rows += ((BComponent)c.get()).get("name") + "=" + ((BNumber)((BComponent)c.get()).get("val")).getDouble() + " ";
      assertEquals("sp1=20.5 sp2=18.0 ", rows);
      try
      {
        BOrd.make("station:|slot:/Services/Drivers/RdbmsNetwork/pg|sql:select pinnumber from setpoints").get(station);
        fail("blacklisted column resolved");
      }
      catch (UnresolvedException e) {}
    }

    /** A refused login (wrong password): the ping fails, the database goes down, exports are refused. */
    @Test public void aRefusedLoginPutsTheDatabaseDown()
      throws Exception
    {
      unmount();
      mount("not the password");
      pg.ping();
      await("ping", () -> pg.getHealth().getDown() && pg.getStatus().isDown());
      assertTrue(pg.getStatus().isDown());
      assertTrue(pg.getHealth().getLastFailCause(), pg.getHealth().getLastFailCause().contains("password authentication failed"));
      BPostgresHistoryExport exp = new BPostgresHistoryExport();
      exp.setHistoryId(BHistoryId.make("rdbtest", "zoneTemp"));
      pg.getHistories().add("zoneTemp", exp);
      exp.execute();
      assertEquals("Device is down", exp.getFaultCause());
    }

    /** The point query, point and history managers and the query view open in the shell's frame on the database. */
    @Test public void managersOpenInTheShell()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      sql("CREATE TABLE setpoints (name VARCHAR(20), val DOUBLE PRECISION)", "INSERT INTO setpoints VALUES ('sp1', 20.5)");
      point("sp1");
      BRdbmsHistoryImport imp = new BRdbmsHistoryImport();
      imp.setRdbTableName("setpoints");
      imp.setHistoryId(BHistoryId.make("pg", "setpoints"));
      pg.getHistories().add("setpoints", imp);

      WbMain.boot();
      // the network's right-click menu offers the update wizard beside the component commands
      BRdbmsNetwork net = (BRdbmsNetwork)pg.getParent();
      BMenu menu = BNavMenuAgent.makeFor(net).makeMenu(null, net);
      assertEquals("rdb:RdbmsMenuAgent", BNavMenuAgent.makeFor(net).getType().toString());
      assertNotNull(menu.get("updateWizard"));
      assertNull(BNavMenuAgent.makeFor(pg).makeMenu(null, pg).get("updateWizard"));
      // the point query's field editor, as the registry gives it for the query: its SQL edited and saved
      BRdbmsPointQuery q1 = (BRdbmsPointQuery)pg.getPoints().get("q1");
      javax.baja.workbench.fieldeditor.BWbFieldEditor fe = javax.baja.workbench.fieldeditor.BWbFieldEditor.makeFor(q1);
      assertEquals("rdb:RdbmsPointQueryFE", fe.getType().toString());
      javax.baja.ui.text.BTextEditor text = (javax.baja.ui.text.BTextEditor)com.tridium.sys.TestShots.field(fe, "queryEditor");
      assertEquals("select name, val from setpoints", text.getText());
      text.setText("select name, val from setpoints where val > 0");
      fe.saveValue();
      assertEquals("select name, val from setpoints where val > 0", q1.getSql().getFormat());
      String base = "local:|station:|slot:/Services/Drivers/RdbmsNetwork/pg/";
      String[] ords = { base + "points", base + "points/q1|view:rdb:RdbmsPointQueryManager", base + "histories", base + "points/q1|view:rdb:RdbmsQueryView" };
      String[] views = { "rdb:RdbmsPointDeviceExtManager", "rdb:RdbmsPointQueryManager", "rdb:RdbmsHistoryImportManager", "rdb:RdbmsQueryView" };
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(ords[0])), WbMain.defaultProfileType);
      try
      {
        for (int i = 0; i < ords.length; ++i)
        {
          frame.hyperlink(BOrd.make(ords[i]));
          final int n = i;
          try { await(views[i], () -> frame.getActiveView() != null && views[n].equals(String.valueOf(frame.getActiveView().getType()))); }
          catch (AssertionError e)
          {
            java.lang.reflect.Field f = Class.forName("com.tridium.workbench.shell.BViewTab").getDeclaredField("fault");
            f.setAccessible(true);
            throw new AssertionError(views[i] + " not shown: " + f.get(frame.tab()));
          }
          String shot = System.getProperty("rdb.screenshot");
          if (shot != null)
          {
            Thread.sleep(1500);
            Rectangle screen = new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
            ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(shot + "-" + i + ".png"));
          }
          if (i == 3)
          {
            // the query view ran its query: the row of the table in its results
            com.tridium.workbench.util.BCollectionTable results = (com.tridium.workbench.util.BCollectionTable)com.tridium.sys.TestShots.field(frame.getActiveView(), "resultsTable");
            assertEquals(1, results.getTable().getModel().getRowCount());
          }
          if (i != 1) continue;
          // the query manager discovers the rows of its query; one is added as a point keyed by its row
          BAbstractManager m = (BAbstractManager)frame.getActiveView();
          m.getController().doDiscover(null);
          Object[] found = m.getLearn().getRoots();
          assertEquals(1, found.length);
          m.getLearn().makeAddEdit("Add", found).commit(null);
          BControlPoint[] points = pg.getPoints().getPoints();
          assertEquals(2, points.length);
          assertEquals("sp1", ((BRdbmsProxyExt)points[1].getProxyExt()).getKeyValue1());
        }
      }
      finally
      {
        frame.close();
      }
    }
  }
}
