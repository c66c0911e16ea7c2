package com.tridium.bql;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.baja.agent.AgentInfo;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SyntaxException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BDouble;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BQL text parsed into queries, the predicates matched against objects, and the value filters
 * that write such predicates.
 */
public class BqlFilterTest
{
  @BeforeClass public static void boot() throws Exception { TestHome.boot(); }

  static OrdQuery parse(String body) { return BOrd.make("bql:" + body).parse()[0]; }

  static Object call(Object target, String method, Object... args) throws Exception
  {
    for (Method m : target.getClass().getMethods())
      if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
        return m.invoke(target, args);
    throw new NoSuchMethodException(method);
  }

  static boolean accepts(String body, BObject obj) throws Exception
  {
    return (Boolean)call(parse(body), "accept", obj);
  }

  static BFolder point(double temp, String mode)
  {
    BFolder f = new BFolder();
    f.add("temp", BDouble.make(temp));
    f.add("mode", BString.make(mode));
    f.add("count", BInteger.make(3));
    return f;
  }

  @Test public void parsingKeepsClausesAndPrecedence() throws Exception
  {
    OrdQuery q = parse("SELECT name, out.value FROM baja:Folder WHERE a = 1 or b > 2 and not c < 'x''y'");
    assertEquals("bql", q.getScheme());
    assertArrayEquals(new String[] { "name", "out.value" }, (String[])call(q, "getColumns"));
    assertEquals(BFolder.TYPE, call(q, "getFrom"));
    assertEquals("(a = 1 or (b > 2 and not (c < 'x''y')))", call(q, "getWhere").toString());
    assertArrayEquals(new String[] { "slotPath" }, (String[])call(parse("where x = true"), "getColumns"));
    assertEquals("t >= baja:AbsTime '2024-03-01T10:00:00.000Z'",
      call(parse("where t >= baja:AbsTime '2024-03-01T10:00:00.000Z'"), "getWhere").toString().replace("+00:00", "Z"));
  }

  @Test public void parsingRefusesBadText()
  {
    String[] bad = { "select", "where a >", "where (a = 1", "where a = 'open", "from nosuch:Type",
                     "from baja:", "from 1x", "where a = 1 extra", "where a = 1.2.3" };
    for (String b : bad)
    {
      try { parse(b); fail("parsed: " + b); }
      catch (SyntaxException e) { }
    }
  }

  @Test public void predicatesMatchByValueType() throws Exception
  {
    BFolder p = point(21.5, "cool");
    assertTrue(accepts("where temp > 21 and temp <= 21.5", p));
    assertFalse(accepts("where temp != 21.5", p));
    assertTrue(accepts("where count = 3.0 and count == 3", p));
    assertTrue(accepts("where mode = 'cool' and mode like 'c?o*'", p));
    assertFalse(accepts("where mode like 'co'", p));
    assertTrue(accepts("where mode < 'heat' or missing = 1", p));
    assertFalse(accepts("where missing > 0", p));
    assertTrue(accepts("where not (missing > 0)", p));
    assertTrue(accepts("from baja:Folder", p));
    assertFalse(accepts("from baja:Folder", BString.make("x")));
  }

  @Test public void valueFiltersAreAgentsThatWritePredicates() throws Exception
  {
    AgentInfo agent = Sys.getRegistry().getAgents(BInteger.TYPE.getTypeInfo()).getDefault();
    BComponent f = (BComponent)agent.getInstance();
    assertEquals("bql:IntegerFilter", f.getType().toString());
    assertNull(call(f, "getPredicate", "count"));
    call(f, "setMinEnabled", true);
    call(f, "setMinValue", 2);
    call(f, "setMaxEnabled", true);
    call(f, "setMaxValue", 5);
    assertEquals("count >= 2 and count <= 5", call(f, "getPredicate", "count"));
    assertTrue((Boolean)call(f, "accept", BInteger.make(5)));
    assertFalse((Boolean)call(f, "accept", BInteger.make(6)));
    // the predicate it writes is BQL that selects the same values
    assertTrue(accepts("where " + call(f, "getPredicate", "count"), point(0, "")));
    call(f, "setMaxValue", 2);
    assertFalse(accepts("where " + call(f, "getPredicate", "count"), point(0, "")));
  }
}
