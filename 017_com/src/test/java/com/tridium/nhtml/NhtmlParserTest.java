package com.tridium.nhtml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.junit.Test;

/**
 * An nhtml page is html whose comments starting with '#' are macros; every other comment and
 * all text pass through as they are written.
 */
public class NhtmlParserTest
{
  /**
   * Reads elements until next() returns null.
   */
  static ArrayList<Elem> parse(String page) throws Exception
  {
    NhtmlParser p = new NhtmlParser(new NhtmlTokenizer(new ByteArrayInputStream(page.getBytes("UTF-8"))));
    ArrayList<Elem> elems = new ArrayList<Elem>();
    for (Elem e; (e = p.next()) != null; ) elems.add(e);
    return elems;
  }

  @Test public void macrosAreFoundAndOtherCommentsPassThrough() throws Exception
  {
    ArrayList<Elem> elems = parse("<h1>Plant</h1><!--#format %displayName%--><!-- plain note -->end");
    StringWriter text = new StringWriter();
    PrintWriter out = new PrintWriter(text);
    int macros = 0;
    for (Elem e : elems)
    {
      // The one FormatMacro is counted and not written; no other macro element may appear.
      if (e instanceof FormatMacro) { macros++; continue; }
      assertFalse(e.toString(), e instanceof MacroElem);
      e.write(null, null, out);
    }
    out.flush();
    assertEquals(1, macros);
    assertEquals("<h1>Plant</h1><!-- plain note -->end", text.toString());
  }

  @Test public void aMacroCommentMustEndAfterItsText() throws Exception
  {
    try
    {
      // Only IllegalStateException passes; any other exception fails the test.
      parse("<p><!--#format %a% <b>unclosed");
      fail("an unclosed macro comment is an error");
    }
    catch (IllegalStateException e)
    {
    }
  }
}
