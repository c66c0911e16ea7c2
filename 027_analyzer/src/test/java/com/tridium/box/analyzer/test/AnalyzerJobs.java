package com.tridium.box.analyzer.test;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.ui.BFrame;
import javax.baja.ui.BWidget;
import javax.baja.ui.table.BTable;

import com.tridium.box.BBoxRecordType;
import com.tridium.box.BBoxService;
import com.tridium.box.analyzer.BBoxAnalyzer;
import com.tridium.box.analyzer.ui.BBoxAnalyzerView;

/**
 * The analyzer view job, run in the runtime that ModuleTestHome boots: a component tree mounted
 * by the test (a box service holding an analyzer that keeps the frames of hosts 10.0.*), the
 * view opened in a frame on the analyzer (a display is needed).
 */
public final class AnalyzerJobs
{
  /**
   * Opens the view on the analyzer, lets the box service report three frames (one from a host
   * the analyzer's pattern leaves out) and returns what the view's table and export show.
   */
  public static String viewOpensOnAnalyzer() throws Exception
  {
    BComponent root = new BComponent();
    BBoxService box = new BBoxService();
    root.add("BoxService", box);
    BBoxAnalyzer analyzer = new BBoxAnalyzer();
    analyzer.setHostPattern("10.0.*");
    box.add("BoxAnalyzer", analyzer);
    BComponentSpace space = new BComponentSpace("analyzerTest", null, BOrd.make("analyzerTest:"));
    space.setRootComponent(root);
    root.start();

    BBoxAnalyzerView view = new BBoxAnalyzerView();
    BFrame frame = new BFrame("Box Analyzer");
    frame.setContent(view);
    frame.setScreenBounds(0, 0, 800, 400);
    frame.open();
    try
    {
      view.loadValue(analyzer);
      BTable table = find(view, BTable.class);
      assertNotNull("no table in the view", table);
      StringBuilder r = new StringBuilder("columns:");
      for (int c = 0; c < table.getModel().getColumnCount(); ++c)
        r.append(' ').append(table.getModel().getColumnName(c));

      box.record(BAbsTime.now(), BBoxRecordType.request, "admin", "10.0.0.5", 3011, "{\"req\":\"read\"}");
      box.record(BAbsTime.now(), BBoxRecordType.request, "guest", "192.168.1.9", 3011, "{\"req\":\"write\"}");
      box.record(BAbsTime.now(), BBoxRecordType.response, "admin", "10.0.0.5", 3011, "{\"ok\":true}");
      long end = System.currentTimeMillis() + 30000;
      while (table.getModel().getRowCount() < 2 && System.currentTimeMillis() < end) Thread.sleep(50);
      Thread.sleep(300);
      r.append("\nframes: ").append(analyzer.getTotalFrames()).append(", rows: ").append(table.getModel().getRowCount()).append('\n');
      StringWriter out = new StringWriter();
      view.writeExport(new PrintWriter(out, true));
      r.append(out);
      assertEquals(r.toString(), 2, analyzer.getTotalFrames());
      assertEquals(r.toString(), 2, table.getModel().getRowCount());
      assertFalse(r.toString(), out.toString().contains("192.168.1.9"));
      return r.toString();
    }
    finally
    {
      frame.close();
      root.stop();
    }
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
