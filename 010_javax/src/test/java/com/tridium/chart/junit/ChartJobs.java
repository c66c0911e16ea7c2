package com.tridium.chart.junit;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.chart.BChartPane;
import javax.baja.gx.Point;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BStation;
import javax.baja.ui.BFrame;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.view.BWbView;

import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.sys.TestStation;

import com.tridium.ui.UiEnv;

/**
 * The jobs of the chart part, run on the module classes as the runtime loads them (a display
 * is needed: the frames open on it).
 */
public final class ChartJobs
{
  /**
   * Runs each chart test main (rows, maximum value, series count), waits for the frame it
   * opens, and reads the chart pane off the screen: its series are drawn in colours of their own.
   * Returns one line per main.
   */
  public static String openCharts()
    throws Exception
  {
    String[] mains = { "PieTest", "BarTest", "LineTest", "AreaTest", "StackedBarTest", "TimeSeriesTest" };
    Robot robot = new Robot();
    StringBuilder report = new StringBuilder();
    for (String m : mains)
    {
      int before = UiEnv.app == null ? 0 : UiEnv.app.getShells().length;
      Class.forName("com.tridium.chart.test." + m).getMethod("main", String[].class)
        .invoke(null, (Object)new String[] { "12", "100", "3" });
      BFrame frame = null;
      for (int i = 0; i < 300 && frame == null; ++i)
      {
        BWidgetShell[] shells = UiEnv.app.getShells();
        if (shells.length > before && shells[shells.length - 1] instanceof BFrame && ((BFrame)shells[shells.length - 1]).isShowing())
          frame = (BFrame)shells[shells.length - 1];
        else Thread.sleep(100);
      }
      assertNotNull(m + " opened no frame", frame);
      BChartPane pane = find(frame, BChartPane.class);
      assertNotNull(m + ": no chart pane in its frame", pane);
      robot.waitForIdle();
      Thread.sleep(500);
      robot.waitForIdle();
      Point p = pane.translateToScreen(new Point(0, 0));
      Rectangle r = new Rectangle((int)p.x, (int)p.y, (int)pane.getWidth(), (int)pane.getHeight());
      assertTrue(m + ": pane not laid out " + r, r.width > 100 && r.height > 100);
      BufferedImage img = robot.createScreenCapture(r);
      Set<Integer> colours = new HashSet<Integer>();
      for (int y = 0; y < img.getHeight(); y += 2)
        for (int x = 0; x < img.getWidth(); x += 2)
          colours.add(img.getRGB(x, y) & 0xffffff);
      report.append(m).append(": ").append(pane.getCharts()[0].getType().getTypeName())
        .append(' ').append(r.width).append('x').append(r.height)
        .append(", ").append(colours.size()).append(" colours\n");
      assertTrue(m + ": only " + colours.size() + " colours drawn", colours.size() >= 5);
      frame.close();
    }
    return report.toString();
  }

  /**
   * The resource manager, taken from the views the registry offers on a fox session to a station
   * that a second runtime serves, opened on the session in a frame: the agent's type, then the rows
   * of its property table once its first poll came back, and again after its thread polled. Its picture goes to the PNG file "chart.resourceShot" names.
   */
  public static String resourceManagerOnASession()
    throws Exception
  {
    String host = "127.0.0.1";
    int port = TestStation.freePort(host);
    BStation station = TestStation.make("plant", "secret");
    BFoxService fox = new BFoxService();
    fox.setPort(port);
    station.get("Services").asComponent().add("FoxService", fox);
    TestStation.Served served = TestStation.serve(station, host, port);
    BFoxSession session = BFoxSession.make(BHost.getHost(host), port, false);
    BFrame frame = null;
    try
    {
      session.setCredentials(new BUsernameAndPassword("admin", BPassword.make("secret")));
      BOrd.make("station:|slot:/").get(session);
      AgentInfo info = session.getAgents(null).filter(AgentFilter.is(BWbView.TYPE)).get("chart:ResourceManager");
      BWbView view = (BWbView)info.getInstance();
      view.loadValue(session);
      frame = new BFrame("Resources", view);
      frame.setScreenBounds(0, 0, 900, 600);
      frame.open();
      StringBuilder r = new StringBuilder(info.getAgentType().toString()).append('\n');
      TableModel m = find(view, BTable.class).getModel();
      for (int i = 0; i < m.getRowCount(); ++i) r.append(m.getValueAt(i, 0)).append(" = ").append(m.getValueAt(i, 1)).append('\n');
      // the view's thread polls every second: wait (at most 30 s) until a poll brought a later uptime
      String uptime = uptime(m);
      for (int i = 0; i < 300 && uptime.equals(uptime(m)); ++i) Thread.sleep(100);
      String shot = System.getProperty("chart.resourceShot");
      if (shot != null) ImageIO.write(new Robot().createScreenCapture(new Rectangle(0, 0, 900, 600)), "png", new File(shot));
      r.append("after polling:\n");
      for (int i = 0; i < m.getRowCount(); ++i) r.append(m.getValueAt(i, 0)).append(" = ").append(m.getValueAt(i, 1)).append('\n');
      return r.toString();
    }
    finally
    {
      if (frame != null) frame.close();
      session.disconnect();
      served.stop();
    }
  }

  static String uptime(TableModel m)
  {
    for (int i = 0; i < m.getRowCount(); ++i) if ("time.uptime".equals(m.getValueAt(i, 0))) return String.valueOf(m.getValueAt(i, 1));
    return "";
  }

  static <T extends BWidget> T find(BWidget root, Class<T> cls)
  {
    if (cls.isInstance(root)) return cls.cast(root);
    BWidget[] kids = root.getChildWidgets();
    for (int i = 0; i < kids.length; ++i)
    {
      T t = find(kids[i], cls);
      if (t != null) return t;
    }
    return null;
  }
}
