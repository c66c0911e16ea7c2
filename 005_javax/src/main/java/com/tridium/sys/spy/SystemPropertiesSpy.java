/*
 * Lists every JVM system property in a table sorted by key.
 */
package com.tridium.sys.spy;

import java.io.IOException;
import java.util.Enumeration;

import javax.baja.nre.util.SortUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;

public class SystemPropertiesSpy extends Spy
{

  public void write(SpyWriter out)
    throws IOException
  {
    // The array is sized from the property count and then filled from the key enumeration. Values
    // are read with getProperty, which returns null for entries whose value is not a String.
    Pair[] pairs = new Pair[System.getProperties().size()];
    Enumeration e = System.getProperties().keys();
    int i = 0;
    while (e.hasMoreElements())
    {
      Pair p = new Pair();
      p.key   = e.nextElement().toString();
      p.value = System.getProperty(p.key);
      pairs[i++] = p;
    }
    SortUtil.sort(pairs);

    out.startProps("System Properties");
    for(i=0; i<pairs.length; ++i)
      out.prop(pairs[i].key, pairs[i].value);
    out.endProps();

  }

  static class Pair implements Comparable
  {
    String key;
    String value;
    /**
     * Ordering uses the key alone, so sorting gives ascending key order.
     */
    public int compareTo(Object o) { return key.compareTo(((Pair)o).key); }
  }

}
