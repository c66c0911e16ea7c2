package com.tridium.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.baja.file.BIFile;

import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.security.BPermissions;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

/**
 * The rules the shell rests on: the history of visited views (back, forward, a new
 * visit drops the forward entries, names of ords) and the field editors' round trips
 * (what loads saves back, input the editor refuses, a password kept until one is typed,
 * permissions made of the boxes checked).
 */
public class WbRulesTest
{
  /**
   * The module home is booted before each test.
   */
  @org.junit.Before
  public void boot() throws Exception
  {
    ModuleTestHome.boot();
  }

  static Class<?> wb(String className) throws Exception
  {
    return ModuleTestHome.cls("workbench", className);
  }

  /** Calls the method of the name that takes the arguments on target (a class: a static method). */
  static Object call(Object target, String name, Object... args) throws Exception
  {
    // A Class target means a static call. The search walks up the superclasses, so inherited
    // private methods are found too.
    Class<?> c = target instanceof Class ? (Class<?>)target : target.getClass();
    for (Class<?> k = c; k != null; k = k.getSuperclass())
      for (Method m : k.getDeclaredMethods())
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length && fits(m.getParameterTypes(), args))
        {
          m.setAccessible(true);
          // invoke wraps what the method throws in an InvocationTargetException, and save unwraps
          // it.
          return m.invoke(target instanceof Class ? null : target, args);
        }
    throw new NoSuchMethodException(c.getName() + "." + name);
  }

  static boolean fits(Class<?>[] types, Object[] args)
  {
    for (int i = 0; i < types.length; ++i)
    {
      // A null argument fits any parameter that is not primitive.
      if (args[i] == null) { if (types[i].isPrimitive()) return false; continue; }
      Class<?> t = types[i];
      // Only int, boolean and double are mapped to their wrappers. An argument of another
      // primitive's wrapper never fits a primitive parameter.
      if (t == int.class) t = Integer.class;
      else if (t == boolean.class) t = Boolean.class;
      else if (t == double.class) t = Double.class;
      if (!t.isInstance(args[i])) return false;
    }
    return true;
  }

  static Object history() throws Exception
  {
    Class<?> h = wb("com.tridium.workbench.shell.WbHistory");
    // The cast passes null as the one constructor argument rather than as the varargs array.
    return h.getConstructor(wb("com.tridium.workbench.shell.BNiagaraWbShell")).newInstance((Object)null);
  }

  @Test
  public void historyBackForwardAndNewVisit() throws Exception
  {
    Object h = history();
    BOrd a = BOrd.make("local:|file:^a"), b = BOrd.make("local:|file:^b"), c = BOrd.make("local:|file:^c");
    // After a, b, c: back gives b, then a, then null. Forward gives b again.
    call(h, "visit", a); call(h, "visit", b); call(h, "visit", c);
    assertEquals(false, call(h, "canForward"));
    assertEquals(b, call(h, "back"));
    assertEquals(a, call(h, "back"));
    assertNull("no entry before the first", call(h, "back"));
    assertEquals(b, call(h, "forward"));
    // a new visit from the middle drops the forward entries
    BOrd d = BOrd.make("local:|file:^d");
    // Visiting d while at b drops c, leaving a, b, d.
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
    assertEquals("docs", call(h, "toName", BOrd.make("local:|file:^docs")));
    // an ord that does not parse (a file path may not end in a slash) is named by its text
    assertEquals("local:|file:^docs/", call(h, "toName", BOrd.make("local:|file:^docs/")));
    // $20 in a slot name stands for a space, so "a$20b" is named "a b".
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
    // Adding a again moves it to the front and keeps the list at two entries: a, b.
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
    call(fieldOf(fe), "setText", text);
  }

  static Object fieldOf(Object fe) throws Exception
  {
    // getDeclaredField looks only in the editor's own class, not its superclasses.
    java.lang.reflect.Field f = fe.getClass().getDeclaredField("field");
    f.setAccessible(true);
    return f.get(fe);
  }

  static Object save(Object fe) throws Exception
  {
    // Unwrapped so that callers catch CannotSaveException itself.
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
  public void passwordEditorKeepsTheLoadedPasswordUntilOneIsTyped() throws Exception
  {
    BPassword secret = BPassword.make("s3cret");
    Object fe = fe(secret, null);
    assertEquals("workbench:PasswordFE", call(fe, "getType").toString());
    assertEquals("the loaded password is not shown", "", call(fieldOf(fe), "getText"));
    assertEquals(secret, save(fe));
    setText(fe, "n3w");
    // The editor is marked modified before saving, and the typed text is saved in place of the
    // loaded password.
    call(fe, "setModified");
    assertEquals("n3w", ((BPassword)save(fe)).getValue());
  }

  @Test
  public void permissionsEditorSavesTheBoxesChecked() throws Exception
  {
    BPermissions p = BPermissions.make(BPermissions.OPERATOR_READ | BPermissions.ADMIN_WRITE);
    assertEquals("workbench:PermissionsFE", call(fe(p, null), "getType").toString());
    Object ed = wb("com.tridium.workbench.fieldeditors.BPermissionsEditor").getConstructor().newInstance();
    call(ed, "loadValue", p);
    assertEquals(p.getMask(), ((BPermissions)save(ed)).getMask());
    java.lang.reflect.Field f = ed.getClass().getDeclaredField("boxes");
    f.setAccessible(true);
    Object[] boxes = (Object[])f.get(ed);
    // With every box cleared the result is none. Checking only box 2 then gives OPERATOR_INVOKE.
    for (Object b : boxes) call(b, "setSelected", false);
    assertEquals(BPermissions.none, save(ed));
    call(boxes[2], "setSelected", true);
    assertEquals(BPermissions.make(BPermissions.OPERATOR_INVOKE), save(ed));
  }

  @Test
  public void renameKeepsAFileInItsFolder() throws Exception
  {
    File dir = new File(Sys.getBajaHome(), "renameDir");
    dir.mkdirs();
    File a = new File(dir, "a.txt"), b = new File(dir, "b.txt");
    Files.write(a.toPath(), "a".getBytes("UTF-8"));
    // b is removed first, so a file left by an earlier run cannot satisfy the check.
    b.delete();
    BIFile f = (BIFile)BOrd.make("local:|file:!renameDir/a.txt").get();
    Class<?> c = wb("javax.baja.workbench.commands.FileRenameCommand");
    Class<?> widget = ModuleTestHome.cls("bajaui", "javax.baja.ui.BWidget");
    call(c.getConstructor(widget, BIFile.class, String.class).newInstance(null, f, "b.txt"), "doInvoke");
    assertTrue(b.exists());
    assertFalse(a.exists());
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
    // saveValue is called directly here, so its exception arrives wrapped.
    try { call(lim, "saveValue", cx); fail(); }
    catch (InvocationTargetException e) { assertTrue(e.getCause().getMessage().contains("max")); }
    setText(lim, "10");
    assertEquals(BInteger.make(10), call(lim, "saveValue", cx));
    // an unchanged load is not modified; typing is
    Object f2 = fe(BInteger.make(3), null);
    assertFalse((Boolean)call(f2, "isModified"));
  }
}
