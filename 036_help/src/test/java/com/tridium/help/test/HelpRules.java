package com.tridium.help.test;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import com.tridium.help.bajadoc.ClassDoc;
import com.tridium.help.bajadoc.Description;
import com.tridium.help.bajadoc.MethodDoc;
import com.tridium.help.bajadoc.PackageDoc;
import com.tridium.help.bajadoc.parser.BajadocParser;

/**
 * The rules that the help jobs rest on, run through the part's code as the runtime loads it.
 */
public final class HelpRules
{
  /**
   * Link checking: links are resolved against the page's folder (".." goes up), tag and
   * attribute names in any case and values with or without quotes are read, a link inside a
   * comment is not checked, the line of a tag over several lines is the line it starts on, and
   * only http: and mailto: links are left as warnings.
   */
  public static void linkChecking()
    throws Exception
  {
    // Reuses the cached htmlChecker output instead of launching the checker again.
    String out = HelpJobs.htmlCheckerMain();
    String rules = "module://helpdemo/doc/sub/rules.html";
    // From sub/rules.html, "../index.html" goes up to doc/index.html, so it resolves and gives no
    // error.
    assertFalse(out, out.contains("in " + rules + ": could not resolve Ord for '../index.html'"));
    assertFalse(out, out.contains("'../helpdemo-GoodPoint.html'"));
    assertFalse(out, out.contains("commented-out.html"));
    assertTrue(out, out.contains("ERROR in " + rules + ": could not resolve Ord for 'nowhere.html', near line 5\n"));
    // https: is not warned of but checked as an ord (the help part loads web, and so the https: scheme)
    assertFalse(out, out.contains("'https://example.com/secure'"));
    // the absolute module link of index.html resolves; the link to the page that is not there does not
    assertFalse(out, out.contains("'module://helpdemo/doc/helpdemo-GoodPoint.html'"));
    // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
    // occurrences. The two errors are nowhere.html here and the BarePoint link of index.html. The
    // two warnings are the http: and mailto: links of index.html.
    assertEquals(out, 2, out.split("ERROR in ", -1).length - 1);
    assertEquals(out, 2, out.split("WARNING in ", -1).length - 1);
  }

  /**
   * Bajadoc: the summary is the first sentence without its markup, members are read with their
   * modifiers, parameters and exceptions, overloads get anchors of their own, tags are kept, and
   * a package document is read as one.
   */
  public static void bajadocParsing()
    throws Exception
  {
    ClassDoc c = (ClassDoc)new BajadocParser().parse(new ByteArrayInputStream(HelpJobs.GOOD_POINT.getBytes("UTF-8")));
    assertEquals("A point with guide help.", c.summary());
    // The markup is stripped and the newline with its indent becomes one space. The summary ends
    // at the first ". ".
    assertEquals("A point with guide help.", Description.parseSummary("A point with <b>guide</b>\n  help. It has a value."));
    // The period in "1.2" is followed by a digit and ends no sentence. With no sentence end, the
    // whole text is the summary.
    assertEquals("Version 1.2 is out", Description.parseSummary("Version 1.2 is out"));
    assertEquals("", Description.parseSummary(null));

    MethodDoc[] methods = c.methods();
    // Methods keep the file's order: reset(double, String) first, reset() second.
    assertEquals(3, methods.length);
    assertEquals("public synchronized void reset(double to, java.lang.String why) throws java.io.IOException", methods[0].toString());
    assertEquals("reset(double, java.lang.String)", methods[0].anchor());
    assertEquals("reset()", methods[1].anchor());
    assertEquals("1.1", methods[0].tag("since").text);
    // A tag the member lacks gives null.
    assertNull(methods[1].tag("since"));
    assertEquals("public static final baja:javax.baja.sys.Type TYPE", c.fields()[0].toString());
    assertEquals("public BGoodPoint()", c.constructors()[0].toString());

    // The String overload of parse; single-quoted attribute values are read as well.
    PackageDoc p = (PackageDoc)new BajadocParser().parse(
      "<bajadoc version='1.0'><package module='helpdemo' name='com.helpdemo'>" +
      "<class qualifiedName='com.helpdemo.BGoodPoint'>A point.</class>" +
      "<class qualifiedName='com.helpdemo.IPoint' category='interface'>An interface.</class>" +
      "<description>The demo package. Points.</description></package></bajadoc>");
    assertEquals("com.helpdemo", p.name());
    assertEquals("The demo package.", p.summary());
    // classes() counts the interface too; interfaces() counts only category 'interface'.
    assertEquals(2, p.classes().length);
    assertEquals(1, p.interfaces().length);
  }
}
