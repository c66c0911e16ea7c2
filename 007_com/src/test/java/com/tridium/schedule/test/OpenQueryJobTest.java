package com.tridium.schedule.test;

import static org.junit.Assert.*;

import org.junit.Assume;
import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

/**
 * The shell's File > Open > Open Query on a station a second runtime serves on loopback: the
 * query builder opens on the station, and the query it builds opens in the collection table.
 * It runs in this part's home because the builder's type chooser names the control, alarm,
 * program and schedule types, which the shell's own test home lacks.
 */
public class OpenQueryJobTest
{
  @Test public void openQueryBuildsAQueryOfTheServedStationAndShowsItsRows() throws Throwable
  {
    Assume.assumeFalse("needs a display (xvfb-run)", java.awt.GraphicsEnvironment.isHeadless());
    String report = (String)ModuleTestHome.run("schedule", OpenQueryJobTest.class.getName() + "$Job", "openQuery");
    System.out.print(report);
    assertTrue(report, report.contains("|fox:") && report.contains("|station:|slot:/|bql:select * from baja:Component view workbench:CollectionTable"));
    assertTrue(report, report.contains(" slot:/Building\n"));
  }

  /** Run beneath the schedule module's class loader, which sees the shell's classes. */
  public static class Job
  {
    public static String openQuery() throws Exception
    {
      String host = System.getProperty("test.fox.host", "127.0.0.2");
      int port = com.tridium.sys.TestStation.freePort(host);
      javax.baja.sys.BStation station = com.tridium.sys.TestStation.make("plant", "secret");
      com.tridium.fox.sys.BFoxService fox = new com.tridium.fox.sys.BFoxService();
      fox.setPort(port);
      ((javax.baja.util.BFolder)station.get("Services")).add("FoxService", fox);
      station.add("Building", new javax.baja.util.BFolder());
      com.tridium.sys.TestStation.Served served = com.tridium.sys.TestStation.serve(station, host, port);
      com.tridium.fox.sys.BFoxSession session = com.tridium.fox.sys.BFoxSession.make(javax.baja.naming.BHost.getHost(host), port, false);
      session.setCredentials(new javax.baja.security.BUsernameAndPassword("admin", javax.baja.security.BPassword.make("secret")));
      com.tridium.workbench.shell.WbMain.boot();
      com.tridium.workbench.shell.BNiagaraWbFrame frame = com.tridium.workbench.shell.WbMain.openFrame(null,
        javax.baja.naming.BOrd.make("ip:" + host + "|fox:" + port + "|station:|slot:/Building"), com.tridium.workbench.shell.WbMain.defaultProfileType);
      try
      {
        // File > Open > Open Query, picked in the frame's menu bar; the builder's OK pressed
        javax.baja.ui.BMenu file = (javax.baja.ui.BMenu)((javax.baja.ui.BMenuBar)frame.pane.getMenuBar()).get("file");
        javax.baja.ui.Command cmd = ((javax.baja.ui.BMenuItem)((javax.baja.ui.BSubMenuItem)file.get("open")).getMenu().get("openQuery")).getCommand();
        Thread t = new Thread(() -> { try { cmd.invoke(); } catch (Exception e) { e.printStackTrace(); } });
        t.start();
        javax.baja.ui.BWidget builder = null;
        for (int i = 0; i < 300 && builder == null; ++i, Thread.sleep(100))
          for (javax.baja.ui.BWidgetShell s : javax.baja.ui.BWidget.getApplication().getShells())
            if (builder == null) builder = find(s, com.tridium.workbench.bql.builder.BBqlQueryBuilder.class);
        if (builder == null) return "no query builder opened";
        javax.baja.ui.BWidget w = builder;
        while (!(w instanceof com.tridium.ui.BOptionDialog)) w = w.getParentWidget();
        ((com.tridium.ui.BOptionDialog)w).close(com.tridium.ui.BOptionDialog.OK);
        t.join(30000);
        StringBuilder out = new StringBuilder("opened: " + frame.getActiveOrd() + " view " + (frame.getActiveView() == null ? null : frame.getActiveView().getType()) + "\n");
        javax.baja.ui.table.TableModel rows = ((com.tridium.workbench.util.BCollectionTable)frame.getActiveView()).getTable().getModel();
        for (int r = 0; r < rows.getRowCount(); ++r) out.append("row: ").append(rows.getValueAt(r, 0)).append('\n');
        return out.toString();
      }
      finally
      {
        frame.close();
        session.disconnect();
        served.stop();
      }
    }

    static javax.baja.ui.BWidget find(javax.baja.ui.BWidget w, Class<?> c)
    {
      if (c.isInstance(w)) return w;
      for (javax.baja.ui.BWidget k : w.getChildWidgets()) { javax.baja.ui.BWidget x = find(k, c); if (x != null) return x; }
      return null;
    }
  }
}
