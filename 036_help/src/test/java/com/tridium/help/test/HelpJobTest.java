package com.tridium.help.test;

import com.tridium.sys.ModuleTestHome;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The jobs of the help part, each through the part's own code as the runtime loads it.
 */
public class HelpJobTest
{
  @Test public void helpVerifierReportsWhichComponentsHaveGuideHelp() throws Throwable
  {
    // The job separates its runs with "----\n": out[0] is the run with a type argument, out[1] the
    // run without one.
    String[] out = ((String)ModuleTestHome.run("help", "com.tridium.help.test.HelpJobs", "helpVerifierMain")).split("----\n");
    assertTrue(out[0], out[0].contains("OK       helpdemo:GoodPoint\n"));
    assertTrue(out[0], out[0].contains("missing  helpdemo:BarePoint\n"));
    assertFalse("abstract types are skipped", out[0].contains("AbstractPoint"));
    // Leaving out the type argument prints only the usage text.
    assertTrue(out[1], out[1].contains("usage: \n  HelpVerifier <module> <isType>\n"));
  }

  @Test public void htmlCheckerReportsBadLinksAndWarnsOfWebLinks() throws Throwable
  {
    String[] out = ((String)ModuleTestHome.run("help", "com.tridium.help.test.HelpJobs", "htmlCheckerMain")).split("----\n");
    String index = "module://helpdemo/doc/index.html";
    // The "near line" numbers are lines of helpdemo's index.html, so editing that page moves them.
    assertTrue(out[0], out[0].contains("ERROR in " + index + ": could not resolve Ord for 'helpdemo-BarePoint.html', near line 7\n"));
    assertTrue(out[0], out[0].contains("WARNING in " + index + ": found 'http://example.com/points', near line 8\n"));
    assertTrue(out[0], out[0].contains("WARNING in " + index + ": found 'mailto:help@example.com', near line 9\n"));
    // A link that resolves prints nothing at all.
    assertFalse(out[0], out[0].contains("'helpdemo-GoodPoint.html'"));
    assertTrue(out[1], out[1].contains("Module 'nosuch' does not exist.\n"));
  }

  @Test public void bajadocViewerDrawsTheClassAndExpandsItsMembers() throws Throwable
  {
    // The viewer needs a real display; without one the test is skipped, not failed.
    org.junit.Assume.assumeFalse("needs a display (xvfb-run)", java.awt.GraphicsEnvironment.isHeadless());
    String out = (String)ModuleTestHome.run("help", "com.tridium.help.test.HelpJobs", "bajadocViewer");
    assertTrue(out, out.startsWith("help:BajadocViewer\n"));
    assertTrue(out, out.contains("BGoodPoint"));
    assertTrue(out, out.contains("reset(double to, String why)") || out.contains("reset(double"));
    // This text appears only once Expand All has shown the member's details.
    assertTrue(out, out.contains("Resets the value."));              // a member's details, expanded
  }

  @Test public void bajadocWebViewAnswersTheClassAsHtml() throws Throwable
  {
    String out = (String)ModuleTestHome.run("help", "com.tridium.help.test.HelpJobs", "bajadocWebView");
    assertTrue(out, out.startsWith("text/html\n"));
    assertTrue(out, out.contains("BGoodPoint"));
    assertTrue(out, out.contains("Resets the value."));
  }

  @Test public void bajadocParserPrintsTheClassItReads() throws Throwable
  {
    String[] out = ((String)ModuleTestHome.run("help", "com.tridium.help.test.HelpJobs", "bajadocParserMain")).split("----\n");
    // The exact header the parser prints, including the two spaces after "public".
    assertTrue(out[0], out[0].startsWith("public  class com.helpdemo.BGoodPoint\n  extends baja:javax.baja.sys.BComponent\n  implements baja:javax.baja.sys.BIService\n{\n"));
    assertTrue(out[0], out[0].contains("// Methods\n  public synchronized void reset(double to, java.lang.String why) throws java.io.IOException\n"));
    assertTrue(out[0], out[0].contains("// Fields\n  public static final baja:javax.baja.sys.Type TYPE\n}\n"));
    // out[1] is the exception thrown for the version 2.0 file.
    assertTrue(out[1], out[1].contains("Only version 1.0 supported"));
    assertEquals("usage: BajadocParser <bajadocFile>\n", out[2]);
  }

  @Test public void findBajadocOpensTheClassPageInTheHelpWindowOrSaysNotFound() throws Throwable
  {
    org.junit.Assume.assumeFalse("needs a display (xvfb-run)", java.awt.GraphicsEnvironment.isHeadless());
    String[] out = ((String)ModuleTestHome.run("help", "com.tridium.help.test.HelpJobs", "findBajadoc")).split("\n");
    // The first prompt finds the class, so no error dialog follows.
    assertEquals("no dialog", out[0]);                 // found: no error
    assertTrue(out[1], out[1].startsWith("File: [Open Ord...] "));
    assertTrue(out[1], out[1].contains(" [Back] [Forward] [Home] [Refresh] [Recent Ords...] [Close]"));
    assertEquals("Search: [Find...] [Find Previous] [Find Next] [Find Bajadoc...]", out[2]);
    assertEquals("Side Bars: [Help Side Bar]", out[3]);   // and no other menu after it
    assertEquals("tool bar: back forward home Separator sideBars", out[4]);
    // out[6], the active view type, is not checked; out[7] is the error dialog of the second
    // prompt.
    assertEquals("module://helpdemo/doc/com/helpdemo/BGoodPoint.bajadoc", out[5]);
    assertEquals("Not found: NoSuchPoint", out[7]);
  }

  @Test public void openHelpOpensTheHelpWindowAndThenReusesIt() throws Throwable
  {
    org.junit.Assume.assumeFalse("needs a display (xvfb-run)", java.awt.GraphicsEnvironment.isHeadless());
    String out = (String)ModuleTestHome.run("help", "com.tridium.help.test.HelpJobs", "openHelpTwice");
    // Both lines start with 1 because the second openHelp reuses the same help window, which
    // switches to rules.html.
    assertEquals("1 local:|module://helpdemo/doc/index.html\n1 local:|module://helpdemo/doc/sub/rules.html\n", out);
  }
}
