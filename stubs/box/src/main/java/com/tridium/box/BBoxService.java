// Stands in for a part this project does not ship (the box service, com.tridium.box).
package com.tridium.box;

import java.util.ArrayList;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBoxService is the station service that serves box (JSON) clients. The stand-in keeps the
 * listeners of the frames it handles: record(...) tells every registered listener of one
 * frame, in registration order.
 */
public class BBoxService
  extends BAbstractService
{
  /**
   * IBoxListener is told of each frame the service handles.
   */
  public interface IBoxListener
  {
    public void newRecord(BAbsTime timestamp, BBoxRecordType type, String user, String host, int port, String data);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxService.class);

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  public void registerListener(IBoxListener l)
  {
    synchronized (listeners)
    {
      if (!listeners.contains(l)) listeners.add(l);
    }
  }

  public void unregisterListener(IBoxListener l)
  {
    synchronized (listeners)
    {
      listeners.remove(l);
    }
  }

  /**
   * Report one frame to the listeners.
   */
  public void record(BAbsTime timestamp, BBoxRecordType type, String user, String host, int port, String data)
  {
    IBoxListener[] ls;
    synchronized (listeners)
    {
      ls = (IBoxListener[])listeners.toArray(new IBoxListener[listeners.size()]);
    }
    for (int i = 0; i < ls.length; ++i) ls[i].newRecord(timestamp, type, user, host, port, data);
  }

  private final ArrayList listeners = new ArrayList();
}
