package com.tridium.email;

import static org.junit.Assert.*;

import java.io.IOException;

import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;

import org.junit.BeforeClass;
import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * Address lists read and written in their header form.
 */
public class EmailAddressTest
{
  static BSimple proto;

  @BeforeClass public static void boot() throws Exception
  {
    ModuleTestHome.boot();
    // The list type is reached by name and its instance is used only as a decoder, so the test has
    // no compile-time link to the class.
    proto = (BSimple)Sys.getType("email:EmailAddressList").getInstance();
  }

  static String entries(String s) throws Exception
  {
    BSimple list = (BSimple)proto.decodeFromString(s);
    // getAddresses is called through reflection for the same reason.
    BComplex[] a = (BComplex[])list.getClass().getMethod("getAddresses").invoke(list);
    StringBuilder b = new StringBuilder();
    for (BComplex x : a) b.append('[').append(x.get("personal")).append('|').append(x.get("address")).append(']');
    return b.toString();
  }

  @Test public void listsOfPlainNamedAndQuotedEntries() throws Exception
  {
    assertEquals("[|a@x.org][Bob|bob@y.com]", entries("a@x.org, Bob <bob@y.com>"));
    assertEquals("[Doe, Ann|ann@x.org][|c@z.net]", entries("\"Doe, Ann\" <ann@x.org>; c@z.net"));
    assertEquals("[Say \"hi\"|h@x.org]", entries("\"Say \\\"hi\\\"\" <h@x.org>"));
    // Blank input decodes to an empty list, not an error.
    assertEquals("", entries("  "));
  }

  @Test public void encodingRoundTrips() throws Exception
  {
    String[] forms = { "a@x.org, Bob <bob@y.com>", "\"Doe, Ann\" <ann@x.org>", "\"Say \\\"hi\\\"\" <h@x.org>", "", "null" };
    for (String f : forms)
      assertEquals(f, ((BSimple)proto.decodeFromString(f)).encodeToString());
    // The literal "null" gives the null list, while an empty string gives an empty list that is
    // not null.
    assertTrue(proto.decodeFromString("null").isNull());
    assertFalse(proto.decodeFromString("").isNull());
  }

  @Test public void badEntriesAreRefused()
  {
    // Each of these must fail with IOException: a trailing separator, empty brackets, no domain,
    // no local part, two @, a space, an unclosed quote, an unclosed bracket, or text after the
    // bracket.
    String[] bad = { "a@x.org, ", "Ann <>", "ann", "@x.org", "a@", "a@b@c", "a b@x.org", "\"open <a@x.org>", "Ann <a@x.org", "Ann <a@x.org> tail" };
    for (String b : bad)
    {
      try { proto.decodeFromString(b); fail("decoded: " + b); }
      catch (IOException e) { }
    }
  }
}
