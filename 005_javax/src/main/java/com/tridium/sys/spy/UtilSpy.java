/*
 * A spy directory holding utility pages. One forces a garbage collection and reports memory before
 * and after. Another asks the runtime to dump threads. The constructor also tries to load a JMX
 * info page by class name. It adds that page only if the class loads, instantiates and is a Spy;
 * any failure is silently ignored.
 */
package com.tridium.sys.spy;

import com.tridium.sys.Nre;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

public class UtilSpy extends SpyDir
{

  public void write(SpyWriter out)
    throws Exception
  {
    // The inherited directory listing is written first, followed by a rule.
    super.write(out);
    out.println("<hr>");
  }

////////////////////////////////////////////////////////////////
// GC
////////////////////////////////////////////////////////////////

  static class GC extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      long bTotal = Runtime.getRuntime().totalMemory() / 1024;
      long bFree = Runtime.getRuntime().freeMemory() / 1024;
      // The collection is only requested, so "freed" is used-before minus used-after and can be
      // negative; for example, 5000kb used before and 3000kb after reports 2000kb.
      System.gc();
      long aTotal = Runtime.getRuntime().totalMemory() / 1024;
      long aFree = Runtime.getRuntime().freeMemory() / 1024;

      out.startProps("Force Garbage Collection");

      out.trTitle("Before GC", 2);
      out.prop("totalMemory",  bTotal + "kb");
      out.prop("freeMemory",   bFree + "kb");
      out.prop("usedMemory",   (bTotal-bFree) + "kb");

      out.trTitle("After GC", 2);
      out.prop("totalMemory",  aTotal + "kb");
      out.prop("freeMemory",   aFree + "kb");
      out.prop("usedMemory",   (aTotal-aFree) + "kb");

      out.trTitle("Freed", 2);
      out.prop("freed", (bTotal-bFree- (aTotal-aFree)) + "kb");

      out.endProps();
    }
  }

////////////////////////////////////////////////////////////////
// Thread Dump
////////////////////////////////////////////////////////////////

  static class ForceThreadDump extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      Nre.dumpThreads();
      out.println("The thread dump has been performed.  Access to the dump");
      out.println("cannot be provided via the spy utility since it is done");
      out.println("by native code.  Try using the Platform Manager.");
    }
  }

  /**
   * With array false, this returns the component type of the named array class, so
   * "[Ljavax.baja.spy.Spy;" yields the Spy class, while a non-array name would yield null.
   */
  static Class loadClass(String name, boolean array)
  {
    try
    {
      Class x = Class.forName(name);
      if (!array)
        x = x.getComponentType();
      return x;
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      // The checked exception is rethrown as an error carrying the same message.
      throw new NoClassDefFoundError(msg);
    }
  }


////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////
    static Class spyClass;

  public UtilSpy()
  {
    add("gc",               new GC());
    add("forceThreadDump",  new ForceThreadDump());

    try
    {
      // Any failure to find or build this class is caught below, and the page is then simply left
      // out.
      Object obj = Class.forName("com.tridium.sys.spy.se.JmxInfo").newInstance();

      // The Spy class is resolved once and cached in the static field for later constructions.
      if (spyClass == null) spyClass = loadClass("[Ljavax.baja.spy.Spy;", false);
      if (spyClass.isAssignableFrom(obj.getClass())) add("JMX Info"      ,   (Spy) obj);
    }
    catch (Throwable t) {}
  }

}
