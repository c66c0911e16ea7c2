package com.tridium.help.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import com.tridium.help.bajadoc.parser.BajadocParser;
import com.tridium.sys.ModuleTestHome;

/**
 * The jobs of the help part, run through its own code as the runtime loads it (see TestHome):
 * each returns what it printed. The test home holds the module "helpdemo" (src/test/module):
 * three component types, guide help for one, and html pages with good and bad links.
 * HelpVerifier and HtmlChecker end the JVM, so they run in a JVM of their own.
 */
public final class HelpJobs
{
  /** HelpVerifier on helpdemo's components, then with its type argument left out. */
  public static String helpVerifierMain()
    throws Exception
  {
    File dir = Files.createTempDirectory("help").toFile();
    return ModuleTestHome.launch(ModuleTestHome.boot(), dir, new String[0], "help:com.tridium.help.HelpVerifier", "helpdemo", "baja:Component") + "----\n" +
           ModuleTestHome.launch(ModuleTestHome.boot(), dir, new String[0], "help:com.tridium.help.HelpVerifier", "helpdemo");
  }

  /** HtmlChecker on helpdemo's pages, then on a module that is not there. */
  public static synchronized String htmlCheckerMain()
    throws Exception
  {
    if (htmlChecker != null) return htmlChecker;
    File dir = Files.createTempDirectory("help").toFile();
    htmlChecker = ModuleTestHome.launch(ModuleTestHome.boot(), dir, new String[0], "help:com.tridium.help.HtmlChecker", "helpdemo") + "----\n" +
                  ModuleTestHome.launch(ModuleTestHome.boot(), dir, new String[0], "help:com.tridium.help.HtmlChecker", "nosuch");
    return htmlChecker;
  }
  private static String htmlChecker;

  /** BajadocParser on a class's bajadoc file, then on one of a version it does not read. */
  public static String bajadocParserMain()
    throws Exception
  {
    File dir = Files.createTempDirectory("bajadoc").toFile();
    File good = new File(dir, "BGoodPoint.bajadoc");
    Files.write(good.toPath(), GOOD_POINT.getBytes("UTF-8"));
    File bad = new File(dir, "Bad.bajadoc");
    Files.write(bad.toPath(), GOOD_POINT.replace("<bajadoc version=\"1.0\">", "<bajadoc version=\"2.0\">").getBytes("UTF-8"));
    String out = printed(() -> BajadocParser.main(new String[] { good.getPath() }));
    try
    {
      BajadocParser.main(new String[] { bad.getPath() });
      out += "----\nno error";
    }
    catch (Exception e)
    {
      out += "----\n" + e;
    }
    return out + "----\n" + printed(() -> BajadocParser.main(new String[0]));
  }

  /**
   * The bajadoc viewer on BGoodPoint's bajadoc file in the shell's main window: the text its
   * HTML canvases draw, and how many panes show their details after Expand All. Its picture goes
   * to the PNG file that -Dhelp.screenshot names.
   */
  public static String bajadocViewer()
    throws Exception
  {
    java.io.File f = new java.io.File(javax.baja.sys.Sys.getBajaHome(), "BGoodPoint.bajadoc");
    Files.write(f.toPath(), GOOD_POINT.getBytes("UTF-8"));
    com.tridium.workbench.shell.WbMain.boot();
    final com.tridium.workbench.shell.BNiagaraWbFrame frame = com.tridium.workbench.shell.WbMain.openFrame(null,
      javax.baja.naming.BOrd.make("local:|file:!BGoodPoint.bajadoc|view:help:BajadocViewer"), com.tridium.workbench.shell.WbMain.defaultProfileType);
    try
    {
      javax.baja.workbench.view.BWbView view = frame.getActiveView();
      StringBuilder r = new StringBuilder(view.getType().toString()).append('\n');
      ((javax.baja.ui.BMenuItem)((javax.baja.ui.BMenu[])view.getClass().getMethod("getViewMenus").invoke(view))[0].get("expandAll")).getCommand().invoke();
      java.util.List<com.tridium.html.canvas.BHtmlCanvas> canvases = new java.util.ArrayList<>();
      canvases(view, canvases);
      for (com.tridium.html.canvas.BHtmlCanvas c : canvases) r.append(c.getText().replace('\n', ' ')).append('\n');
      String shot = System.getProperty("help.screenshot");
      if (shot != null)
      {
        Thread.sleep(1500);
        javax.imageio.ImageIO.write(new java.awt.Robot().createScreenCapture(new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize())), "png", new java.io.File(shot));
      }
      return r.toString();
    }
    finally
    {
      frame.close();
    }
  }

  static void canvases(javax.baja.ui.BWidget w, java.util.List<com.tridium.html.canvas.BHtmlCanvas> acc)
  {
    if (w instanceof com.tridium.html.canvas.BHtmlCanvas) acc.add((com.tridium.html.canvas.BHtmlCanvas)w);
    for (javax.baja.ui.BWidget k : w.getChildWidgets()) canvases(k, acc);
  }

  /** The web view of BGoodPoint's bajadoc file: the status, type and HTML it answers a GET with. */
  public static String bajadocWebView()
    throws Exception
  {
    java.io.File f = new java.io.File(javax.baja.sys.Sys.getBajaHome(), "BGoodPoint.bajadoc");
    Files.write(f.toPath(), GOOD_POINT.getBytes("UTF-8"));
    javax.baja.naming.OrdTarget target = javax.baja.naming.BOrd.make("local:|file:!BGoodPoint.bajadoc").resolve();
    java.io.StringWriter body = new java.io.StringWriter();
    java.io.PrintWriter writer = new java.io.PrintWriter(body);
    String[] type = new String[1];
    javax.servlet.http.HttpServletRequest req = (javax.servlet.http.HttpServletRequest)java.lang.reflect.Proxy.newProxyInstance(HelpJobs.class.getClassLoader(),
      new Class[] { javax.servlet.http.HttpServletRequest.class }, (p, m, a) ->
        m.getName().equals("getMethod") ? "GET" : m.getName().equals("hashCode") ? (Object)System.identityHashCode(p) : null);
    javax.servlet.http.HttpServletResponse res = (javax.servlet.http.HttpServletResponse)java.lang.reflect.Proxy.newProxyInstance(HelpJobs.class.getClassLoader(),
      new Class[] { javax.servlet.http.HttpServletResponse.class }, (p, m, a) ->
    {
      switch (m.getName())
      {
        case "getWriter": return writer;
        case "setContentType": type[0] = (String)a[0]; return null;
        case "hashCode": return System.identityHashCode(p);
        default: return null;
      }
    });
    javax.baja.web.BServletView view = (javax.baja.web.BServletView)target.get().getAgents(null).get("help:BajadocServletView").getInstance();
    view.service(new javax.baja.web.WebOp(target, new javax.baja.web.BWebService(), req, res));
    writer.flush();
    return type[0] + "\n" + body;
  }

  interface Body { void run() throws Exception; }

  static String printed(Body body)
    throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try { body.run(); }
    finally { System.setOut(old); }
    return buf.toString("UTF-8").replace("\r\n", "\n");
  }

  static final String GOOD_POINT =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
    "<bajadoc version=\"1.0\">\n" +
    "  <class module=\"helpdemo\" qualifiedName=\"com.helpdemo.BGoodPoint\" public=\"true\">\n" +
    "    <description>A point with &lt;b&gt;guide&lt;/b&gt; help. It has a value and a reset.</description>\n" +
    "    <extends module=\"baja\" class=\"javax.baja.sys.BComponent\"/>\n" +
    "    <implements module=\"baja\" class=\"javax.baja.sys.BIService\"/>\n" +
    "    <constructor name=\"BGoodPoint\" public=\"true\"><description>Makes a point at 0.</description></constructor>\n" +
    "    <method name=\"reset\" public=\"true\" synchronized=\"true\">\n" +
    "      <parameter name=\"to\" class=\"double\">the new value</parameter>\n" +
    "      <parameter name=\"why\" class=\"java.lang.String\">a note</parameter>\n" +
    "      <return class=\"void\"/>\n" +
    "      <throws class=\"java.io.IOException\">when the note cannot be kept</throws>\n" +
    "      <description>Resets the value.</description>\n" +
    "      <tag name=\"since\">1.1</tag>\n" +
    "    </method>\n" +
    "    <method name=\"reset\" public=\"true\"><return class=\"void\"/></method>\n" +
    "    <method name=\"getValue\" public=\"true\" final=\"true\"><return class=\"double\"/></method>\n" +
    "    <field name=\"TYPE\" public=\"true\" static=\"true\" final=\"true\"><type module=\"baja\" class=\"javax.baja.sys.Type\"/></field>\n" +
    "  </class>\n" +
    "</bajadoc>\n";
}
