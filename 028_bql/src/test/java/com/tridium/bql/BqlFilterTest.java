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
import com.tridium.sys.ModuleTestHome;

/**
 * BQL text parsed into queries, the predicates matched against objects, and the value filters
 * that write such predicates.
 */
public class BqlFilterTest
{
  @BeforeClass public static void boot() throws Exception { ModuleTestHome.boot(); }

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

  @Test public void selectsTellExtentAndRangesOfAField() throws Exception
  {
    OrdQuery q = parse("select uuid from openAlarms where count >= 2 and count <= 5 or 9 = count");
    assertEquals("com.tridium.bql.SelectQuery", q.getClass().getName());
    Object select = call(q, "getSelect");
    assertEquals("openAlarms", call(call(select, "getExtent"), "getUnparsed"));
    assertNull(call(q, "getFrom"));
    assertEquals("[[2, 5], [9, 9]]", call(q, "getRange", "count", BInteger.TYPE, false).toString());
    assertEquals("all", call(q, "getRange", "count", BInteger.TYPE, true).toString());
    assertEquals("all", call(q, "getRange", "name", BString.TYPE, false).toString());
    assertEquals("[[3, 3]]", call(parse("where count = '3' and name = 'x'"), "getRange", "count", BInteger.TYPE, true).toString());

    // typed literals: a core type with a slot path escaped encoding, an enum constant
    OrdQuery t = parse("where src = OrdList 'local$3a$7cstation$3a$7cslot$3a$2fa' and day != baja:Weekday.sunday");
    assertEquals("(src = baja:OrdList 'local:|station:|slot:/a' and day != baja:Weekday 'sunday')", call(t, "getWhere").toString());
    assertEquals("[[local:|station:|slot:/a, local:|station:|slot:/a]]", call(t, "getRange", "src", javax.baja.naming.BOrdList.TYPE, true).toString());
    BFolder p = point(1, "");
    p.add("day", javax.baja.sys.BWeekday.monday);
    assertTrue(accepts("where day != baja:Weekday.sunday and day = 'monday'", p));
    assertFalse(accepts("where day = baja:Weekday.sunday", p));

    // a select changed and made into a query again
    call(select, "where", call(parse("where mode = 'heat'"), "getWhere"));
    Object q2 = q.getClass().getConstructor(select.getClass()).newInstance(select);
    assertEquals("bql:select uuid from openAlarms where mode = 'heat'", q2.toString());
    assertEquals(Boolean.TRUE, call(q2, "hasPredicate"));
  }

  @Test public void parsingRefusesBadText()
  {
    String[] bad = { "select", "where a >", "where (a = 1", "where a = 'open", "from nosuch:Type",
                     "from baja:", "from 1x", "where d = baja:Weekday.noday", "where d = baja:String.x", "where a = 1 extra", "where a = 1.2.3" };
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
