package com.tridium.workbench;

import static com.tridium.workbench.WbTestHome.call;
import static com.tridium.workbench.WbTestHome.wb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

import org.junit.Test;

/**
 * The rules the shell rests on: the history of visited views (back, forward, a new
 * visit drops the forward entries, names of ords) and the field editors' round trips
 * (what loads saves back, input the editor refuses).
 */
public class WbRulesTest
{
  @org.junit.Before
  public void boot() throws Exception
  {
    WbTestHome.boot();
  }

  static Object history() throws Exception
  {
    Class<?> h = wb("com.tridium.workbench.shell.WbHistory");
    return h.getConstructor(wb("com.tridium.workbench.shell.BNiagaraWbShell")).newInstance((Object)null);
  }

  @Test
  public void historyBackForwardAndNewVisit() throws Exception
  {
    Object h = history();
    BOrd a = BOrd.make("local:|file:^a"), b = BOrd.make("local:|file:^b"), c = BOrd.make("local:|file:^c");
    call(h, "visit", a); call(h, "visit", b); call(h, "visit", c);
    assertEquals(false, call(h, "canForward"));
    assertEquals(b, call(h, "back"));
    assertEquals(a, call(h, "back"));
    assertNull("no entry before the first", call(h, "back"));
    assertEquals(b, call(h, "forward"));
    // a new visit from the middle drops the forward entries
    BOrd d = BOrd.make("local:|file:^d");
    call(h, "visit", d);
    assertEquals(false, call(h, "canForward"));
    assertEquals(d, call(h, "current"));
    assertEquals(b, call(h, "back"));
    // visiting the current ord again adds nothing
    call(h, "visit", b);
    assertEquals(a, call(h, "back"));
  }

  @Test
  public void historyNames() throws Exception
  {
    Class<?> h = wb("com.tridium.workbench.shell.WbHistory");
    assertEquals("readme.txt", call(h, "toName", BOrd.make("local:|file:^docs/readme.txt")));
    assertEquals("docs", call(h, "toName", BOrd.make("local:|file:^docs/")));
    assertEquals("a b", call(h, "toName", BOrd.make("local:|station:|slot:/Drivers/a$20b")));
    assertEquals("readme.txt", call(h, "toName", BOrd.make("local:|file:^docs/readme.txt|view:workbench:TextFileEditor")));
  }

  @Test
  public void recentListKeepsEachOrdOnceNewestFirst() throws Exception
  {
    Object h = history();
    BOrd a = BOrd.make("local:|file:^a"), b = BOrd.make("local:|file:^b");
    call(h, "addRecent", a, null, null);
    call(h, "addRecent", b, null, null);
    call(h, "addRecent", a, null, null);
    Object[] r = (Object[])call(h, "getRecent");
    assertEquals(2, r.length);
    assertEquals(a, r[0].getClass().getField("ord").get(r[0]));
    assertEquals(b, r[1].getClass().getField("ord").get(r[1]));
  }

  static Object fe(BObject v, Context cx) throws Exception
  {
    Class<?> c = wb("javax.baja.workbench.fieldeditor.BWbFieldEditor");
    return c.getMethod("makeFor", BObject.class, Context.class).invoke(null, v, cx);
  }

  static void setText(Object fe, String text) throws Exception
  {
    java.lang.reflect.Field f = fe.getClass().getDeclaredField("field");
    f.setAccessible(true);
    call(f.get(fe), "setText", text);
  }

  static Object save(Object fe) throws Exception
  {
    try { return call(fe, "saveValue"); }
    catch (InvocationTargetException e) { throw (Exception)e.getCause(); }
  }

  @Test
  public void fieldEditorsRoundTrip() throws Exception
  {
    Object ife = fe(BInteger.make(42), null);
    assertEquals("workbench:IntegerFE", call(ife, "getType").toString());
    assertEquals(BInteger.make(42), save(ife));
    Object dfe = fe(BDouble.make(2.5), null);
    assertEquals(BDouble.make(2.5), save(dfe));
    Object bfe = fe(BBoolean.TRUE, null);
    assertEquals(BBoolean.TRUE, save(bfe));
    Object sfe = fe(BString.make("abc"), null);
    assertEquals(BString.make("abc"), save(sfe));
  }

  @Test
  public void fieldEditorsRefuseBadInput() throws Exception
  {
    Object ife = fe(BInteger.make(1), null);
    setText(ife, "12x");
    try { save(ife); fail(); }
    catch (Exception e) { assertEquals("CannotSaveException", e.getClass().getSimpleName()); }
    // limits come from the context's facets
    Context cx = new BasicContext(null, BFacets.make("min", BInteger.make(0), "max", BInteger.make(10)));
    Object lim = fe(BInteger.make(5), cx);
    setText(lim, "11");
    try { call(lim, "saveValue", cx); fail(); }
    catch (InvocationTargetException e) { assertTrue(e.getCause().getMessage().contains("max")); }
    setText(lim, "10");
    assertEquals(BInteger.make(10), call(lim, "saveValue", cx));
    // an unchanged load is not modified; typing is
    Object f2 = fe(BInteger.make(3), null);
    assertFalse((Boolean)call(f2, "isModified"));
  }
}
