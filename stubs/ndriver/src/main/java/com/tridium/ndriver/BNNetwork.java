// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver;

import java.util.HashMap;

import com.tridium.ndriver.datatypes.BNCommConfig;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.license.Feature;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BNNetwork is a network of the network driver framework: it starts the comms its comm
 * configuration properties make and stops them with itself, runs work posted to it on a thread of
 * its own, and counts its licence feature's limits: fw(501, "&lt;name&gt;.limit") counts one more
 * use of the limit and answers why it cannot be had (null when it can).
 */
public abstract class BNNetwork
  extends BDeviceNetwork
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNNetwork.class);

  /** The licence feature the network runs under. */
  public Feature getLicenseFeature()
  {
    return null;
  }

  public void started()
    throws Exception
  {
    super.started();
    loadLimits();
    worker = new Worker(queue = new Queue());
    worker.start("NNetwork:" + getName());
    SlotCursor c = getProperties();
    while (c.next())
    {
      BValue v = (BValue)c.get();
      if (v instanceof BNCommConfig)
      {
        try { ((BNCommConfig)v).startComm(); }
        catch (Exception e) { getLog().error("Cannot start " + c.property().getName() + " of " + getName(), e); }
      }
    }
  }

  public void stopped()
    throws Exception
  {
    SlotCursor c = getProperties();
    while (c.next()) if (c.get() instanceof BNCommConfig) ((BNCommConfig)c.get()).stopComm();
    if (worker != null) worker.stop();
    worker = null;
    super.stopped();
  }

  /** Runs r on the network's thread. */
  public IFuture postAsync(Runnable r)
  {
    if (worker == null) { r.run(); return null; }
    queue.enqueue(r);
    return null;
  }

  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x == 501) return checkLimit((String)a);
    return super.fw(x, a, b, c, d);
  }

  /** Counts one more use of the limit; returns why it is refused, or null. */
  String checkLimit(String key)
  {
    if (limits == null) return "Unlicensed: " + key;
    synchronized (limits)
    {
      int[] l = limits.get(key);
      if (l == null) return "Unlicensed: " + key;
      if (++l[0] > l[1]) return "Exceeded " + key + " of " + l[1];
      return null;
    }
  }

  /** The ".limit" attributes of the licence feature ("none": no limit); none without the feature. */
  private void loadLimits()
  {
    limits = null;
    try
    {
      Feature f = getLicenseFeature();
      if (f == null) return;
      HashMap<String, int[]> m = new HashMap<>();
      String[] keys = f.list();
      for (int i = 0; i < keys.length; ++i)
      {
        if (!keys[i].endsWith(".limit")) continue;
        String v = f.get(keys[i]);
        m.put(keys[i], new int[] { 0, v == null || v.equalsIgnoreCase("none") ? Integer.MAX_VALUE : Integer.parseInt(v) });
      }
      limits = m;
    }
    catch (Exception e)
    {
      configFatal("Unlicensed: " + e);
    }
  }

  private HashMap<String, int[]> limits;
  private Worker worker;
  private Queue queue;
}
