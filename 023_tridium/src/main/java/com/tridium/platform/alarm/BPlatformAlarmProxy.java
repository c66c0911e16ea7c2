package com.tridium.platform.alarm;

import java.util.ArrayList;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPlatformAlarmProxy hands the alarm records of one source of a platform service (made by
 * its alarm support) to the listeners added to it.
 */
public class BPlatformAlarmProxy
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformAlarmProxy.class);

  public BPlatformAlarmSupport getAlarmSupport() { return support; }
  public void setAlarmSupport(BPlatformAlarmSupport support) { this.support = support; }

  public synchronized void addPlatformServiceAlarmListener(PlatformServiceAlarmListener listener)
  {
    if (!listeners.contains(listener)) listeners.add(listener);
  }

  public synchronized void removePlatformServiceAlarmListener(PlatformServiceAlarmListener listener)
  {
    listeners.remove(listener);
  }

  public void firePlatformServiceAlarmEvent(BPlatformServiceAlarmRecord record)
  {
    Object[] l;
    synchronized (this) { l = listeners.toArray(); }
    for (int i=0; i<l.length; ++i)
      ((PlatformServiceAlarmListener)l[i]).platformServiceAlarmEvent(record);
  }

  private BPlatformAlarmSupport support;
  private final ArrayList listeners = new ArrayList();
}
