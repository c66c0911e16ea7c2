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

  /**
   * Help > Find Bajadoc in the main window, on a home whose help files index helpdemo's bajadoc
   * (as Load Help writes bajadoc.dat): a class name, then a name not in the index. The help
   * window's menus, their File and Search items, its tool bar and ord; then the error dialog.
   * Its picture goes to help-find-bajadoc.png in the folder that -Dhelp.screens names.
   */
  public static String findBajadoc()
    throws Exception
  {
    java.io.File help = new java.io.File(javax.baja.sys.Sys.getBajaHome(), "help");
    help.mkdirs();
    Files.write(new java.io.File(help, "bajadoc.dat").toPath(), "BGoodPoint|helpdemo:com.helpdemo:BGoodPoint\n".getBytes("UTF-8"));
    com.tridium.workbench.shell.WbMain.boot();
    com.tridium.workbench.shell.BNiagaraWbFrame frame = com.tridium.workbench.shell.WbMain.openFrame(null,
      javax.baja.naming.BOrd.make("local:|module://helpdemo/doc/index.html"), com.tridium.workbench.shell.WbMain.defaultProfileType);
    com.tridium.workbench.shell.BNiagaraWbFrame h = null;
    try
    {
      javax.baja.ui.Command find = ((javax.baja.ui.BMenuItem)((javax.baja.ui.BMenu)((javax.baja.ui.BMenuBar)frame.pane.getMenuBar()).get("help")).get("findBajadoc")).getCommand();
      StringBuilder r = new StringBuilder(prompt(find, "BGoodPoint")).append('\n');
      h = helpFrame();
      for (javax.baja.ui.BWidget m : h.pane.getMenuBar().getChildWidgets())
      {
        r.append(((javax.baja.ui.BMenu)m).getText()).append(':');
        for (javax.baja.ui.BMenuItem i : ((javax.baja.ui.BMenu)m).getMenuItems()) r.append(" [").append(i.getCommand().getLabel()).append(']');
        r.append('\n');
      }
      r.append("tool bar:");
      for (javax.baja.ui.BWidget b : h.pane.getToolBar().getChildWidgets()) r.append(' ').append(b.getName());
      r.append('\n').append(h.getActiveOrd()).append('\n').append(h.getActiveView().getType()).append('\n');
      com.tridium.sys.TestShots.shot("help.screens", "help-find-bajadoc");
      return r.append(prompt(find, "NoSuchPoint")).toString();
    }
    finally
    {
      if (h != null) h.close();
      frame.close();
    }
  }

  /** WbMain.openHelp from the main window on a help page, then on another: the help windows open after each and the ord the last shows. */
  public static String openHelpTwice()
    throws Exception
  {
    com.tridium.workbench.shell.WbMain.boot();
    com.tridium.workbench.shell.BNiagaraWbFrame frame = com.tridium.workbench.shell.WbMain.openFrame(null,
      javax.baja.naming.BOrd.make("local:|module://helpdemo/doc/index.html"), com.tridium.workbench.shell.WbMain.defaultProfileType);
    com.tridium.workbench.shell.BNiagaraWbFrame h = null;
    try
    {
      com.tridium.workbench.shell.WbMain.openHelp(frame, javax.baja.naming.BOrd.make("local:|module://helpdemo/doc/index.html"));
      h = helpFrame();
      StringBuilder r = new StringBuilder().append(helpFrames().size()).append(' ').append(h.getActiveOrd()).append('\n');
      com.tridium.workbench.shell.WbMain.openHelp(frame, javax.baja.naming.BOrd.make("local:|module://helpdemo/doc/sub/rules.html"));
      for (int i = 0; i < 300 && String.valueOf(h.getActiveOrd()).endsWith("index.html"); ++i) Thread.sleep(100);
      return r.append(helpFrames().size()).append(' ').append(h.getActiveOrd()).append('\n').toString();
    }
    finally
    {
      if (h != null) h.close();
      frame.close();
    }
  }

  /** Invokes find on a thread of its own, puts name in its prompt's field and clicks OK: the text of the dialog that follows, if one does. */
  static String prompt(javax.baja.ui.Command find, String name)
    throws Exception
  {
    Thread t = new Thread(() -> { try { find.invoke(); } catch (Exception e) { e.printStackTrace(); } });
    t.start();
    com.tridium.ui.BOptionDialog d = dialog(null, t);
    ((javax.baja.ui.BTextField)d.getContent()).setText(name);
    click(d.getOkButton());
    com.tridium.ui.BOptionDialog next = dialog(d, t);
    if (next == null) return "no dialog";
    String text = String.valueOf(((javax.baja.ui.BLabel)next.getContent()).getText());
    click(next.getOkButton());
    t.join(30000);
    return text;
  }

  /** The option dialog other than not, waited for while t runs; null once t has ended. */
  static com.tridium.ui.BOptionDialog dialog(com.tridium.ui.BOptionDialog not, Thread t) throws Exception
  {
    for (int i = 0; i < 300 && t.isAlive(); ++i)
    {
      for (javax.baja.ui.BWidgetShell s : javax.baja.ui.BWidget.getApplication().getShells())
        if (s instanceof com.tridium.ui.BOptionDialog && s != not && ((com.tridium.ui.BOptionDialog)s).isShowing()) return (com.tridium.ui.BOptionDialog)s;
      Thread.sleep(100);
    }
    return null;
  }

  /** A real click in the middle of the button. */
  static void click(javax.baja.ui.BWidget b) throws Exception
  {
    java.awt.Robot robot = new java.awt.Robot();
    robot.setAutoDelay(30);
    robot.waitForIdle();
    Thread.sleep(300);
    javax.baja.gx.Point p = b.translateToScreen(new javax.baja.gx.Point(b.getWidth() / 2, b.getHeight() / 2));
    robot.mouseMove((int)p.x, (int)p.y);
    robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
  }

  /** The open frame of the help profile, waited for. */
  static com.tridium.workbench.shell.BNiagaraWbFrame helpFrame() throws Exception
  {
    for (int i = 0; i < 300 && helpFrames().isEmpty(); ++i) Thread.sleep(100);
    return helpFrames().get(0);
  }

  /** The open frames of the help profile. */
  static java.util.List<com.tridium.workbench.shell.BNiagaraWbFrame> helpFrames()
  {
    java.util.List<com.tridium.workbench.shell.BNiagaraWbFrame> r = new java.util.ArrayList<>();
    for (javax.baja.ui.BWidgetShell s : javax.baja.ui.BWidget.getApplication().getShells())
      if (s instanceof com.tridium.workbench.shell.BNiagaraWbFrame && ((com.tridium.workbench.shell.BNiagaraWbFrame)s).getProfile() instanceof com.tridium.help.ui.BHelpProfile)
        r.add((com.tridium.workbench.shell.BNiagaraWbFrame)s);
    return r;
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

  /** BGoodPoint's bajadoc, as the helpdemo module holds it. */
  static final String GOOD_POINT = read(System.getProperty("test.srcmodule.helpdemo") + "/resources/doc/com/helpdemo/BGoodPoint.bajadoc");

  static String read(String path)
  {
    try { return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"); }
    catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
  }
}
