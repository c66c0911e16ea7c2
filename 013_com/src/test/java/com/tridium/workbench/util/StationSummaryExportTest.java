package com.tridium.workbench.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BStation;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.table.TableModel;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestStation;
import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * File > Export on the station summary of a fox session (a second runtime serves the station on
 * loopback) offers the table exporters of the view's table: the CSV one writes the summary's
 * rows to the file the user names.
 */
@RunWith(ModuleTestHome.InModule.class)
public class StationSummaryExportTest
{
  public static class Checks
  {
    @Test public void fileExportWritesTheSummaryTableAsCsv()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", java.awt.GraphicsEnvironment.isHeadless());
      String host = System.getProperty("test.fox.host");
      int port = TestStation.freePort(host);
      BStation station = new BStation();
      station.setString(BStation.stationName, "plant", null);
      BFolder services = new BFolder();
      station.add("Services", services);
      BUserService users = new BUserService();
      // The admin password is stored PBKDF2-encoded, while the session below sends plain "secret".
      users.getAdmin().setPassword(BPassword.make("secret", BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE));
      services.add("UserService", users);
      BFoxService fox = new BFoxService();
      fox.setPort(port);
      services.add("FoxService", fox);
      TestStation.Served served = TestStation.serve(station, host, port);
      BFoxSession session = BFoxSession.make(BHost.getHost(host), port, false);
      // Credentials are set before the frame opens, so opening the station logs in without a login
      // dialog.
      session.setCredentials(new BUsernameAndPassword("admin", BPassword.make("secret")));
      File csv = new File(Files.createTempDirectory("export").toFile(), "summary.csv");
      WbMain.boot();
      // the station first (which logs in), then the summary view of its session
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrd.make("ip:" + host + "|fox:" + port + "|station:|slot:/Services"), WbMain.defaultProfileType);
      try
      {
        assertTrue(session.isConnected());
        frame.hyperlink(BOrd.make("ip:" + host + "|fox:" + port + "|view:workbench:StationSummary"));
        BStationSummary view = (BStationSummary)frame.getActiveView();
        TableModel rows = view.getExportTable().getModel();
        // The summary table has six rows, and the header and row checks below depend on this
        // count.
        assertEquals(6, rows.getRowCount());

        BMenu file = (BMenu)((BMenuBar)frame.pane.getMenuBar()).get("file");
        final Command export = ((BMenuItem)file.get("export")).getCommand();
        assertTrue(export.isEnabled());
        // Export runs off the test thread because it blocks in the exporter and file dialogs that
        // the test answers.
        Thread t = new Thread(() -> { try { export.invoke(); } catch (Exception e) { e.printStackTrace(); } });
        t.start();
        // the exporter: the table's CSV exporter among those offered
        BListDropDown pick = (BListDropDown)waitFor(BListDropDown.class);
        int csvAt = -1;
        for (int i = 0; i < pick.getList().getItemCount(); ++i)
          if (String.valueOf(pick.getList().getItem(i)).contains("Csv")) csvAt = i;
        assertTrue("no CSV exporter offered", csvAt >= 0);
        pick.setSelectedIndex(csvAt);
        // OK is pressed on the dialog that holds the drop-down.
        dialogOf(pick).close(BOptionDialog.OK);
        // the file
        BTextField path = (BTextField)waitFor(BTextField.class);
        // The offered default file name must already end in ".csv".
        assertTrue(path.getText(), path.getText().endsWith(".csv"));
        path.setText(csv.getPath());
        dialogOf(path).close(BOptionDialog.OK);
        t.join(10000);

        List<String> lines = Files.readAllLines(csv.toPath());
        System.out.println(String.join("\n", lines));
        // The file holds one header line plus one line per table row.
        assertEquals(String.valueOf(lines), 1 + rows.getRowCount(), lines.size());
        // Only the first two columns are compared, joined with a bare comma and no quoting.
        assertEquals(rows.getColumnName(0) + "," + rows.getColumnName(1), lines.get(0));
        for (int r = 0; r < rows.getRowCount(); ++r)
          assertEquals(rows.getValueAt(r, 0) + "," + rows.getValueAt(r, 1), lines.get(r + 1));
        // The first row's value is the station name, "plant".
        assertTrue(String.valueOf(lines), lines.get(1).endsWith(",plant"));
      }
      finally
      {
        frame.close();
        session.disconnect();
        BHost.getHost(host).removeNavChild(session);  // the other tests' nav trees show their own sessions only
        served.stop();
      }
    }

    /** Waits for an open option dialog holding a widget of the class, and returns that widget. */
    static BWidget waitFor(Class<?> c) throws Exception
    {
      // This polls 100 times, 100 ms apart, for about 10 seconds. The sleep sits in the update
      // clause, so the first check runs at once.
      for (int i = 0; i < 100; ++i, Thread.sleep(100))
        for (BWidgetShell s : BWidget.getApplication().getShells())
          if (s instanceof BOptionDialog && ((BOptionDialog)s).isShowing())
          {
            BWidget w = find((BWidget)s, c);
            if (w != null) return w;
          }
      throw new AssertionError("no dialog with a " + c.getSimpleName());
    }

    static BWidget find(BWidget w, Class<?> c)
    {
      if (c.isInstance(w)) return w;
      for (BWidget k : w.getChildWidgets()) { BWidget x = find(k, c); if (x != null) return x; }
      return null;
    }

    static BOptionDialog dialogOf(BWidget w)
    {
      while (!(w instanceof BOptionDialog)) w = w.getParentWidget();
      return (BOptionDialog)w;
    }
  }
}
