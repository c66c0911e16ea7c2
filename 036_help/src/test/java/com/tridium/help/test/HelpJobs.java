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
