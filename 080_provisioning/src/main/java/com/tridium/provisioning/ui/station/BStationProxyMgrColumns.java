/*
 * Supplies four manager columns for station proxies: the station status with a lexicon label,
 * current CPU usage, overall CPU usage and free physical memory. Its lexicon is made from the
 * BStationProxy class, which is loaded by name once and cached in a static field. getColumns
 * returns this instance's array.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.provisioning.station.BStationProxy;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BMixinMgrAgent;
import javax.baja.workbench.mgr.MgrColumn;

public class BStationProxyMgrColumns extends BMixinMgrAgent
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationProxyMgrColumns.class);

  static Class stationProxyClass;

  //////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////

  public BStationProxyMgrColumns(){}

  public MgrColumn[] getColumns()
  {
    // The same array instance comes back on every call.
    return cols;
  }

  /**
   * Static fields are set up in the order they are written, so lex has to stay above lexStatus,
   * which reads from it.
   */
  private static Lexicon lex = Lexicon.make(BStationProxyMgrColumns.stationProxyClass == null ? (BStationProxyMgrColumns.stationProxyClass = loadClass("com.tridium.provisioning.station.BStationProxy")) : BStationProxyMgrColumns.stationProxyClass);

  private static String lexStatus = lex.getText("stationProxy.status");

  /**
   * Only the status column is given a lexicon label; the other three are built without one.
   */
  private MgrColumn statusCol = new MgrColumn.MixinProp(
    BStationProxy.TYPE,
    lexStatus,
    new Property[]{BStationProxy.stationStatus},
    4);

  private MgrColumn curCpuCol = new MgrColumn.MixinProp(
    BStationProxy.TYPE,
    new Property[]{BStationProxy.currentCpuUsage},
    6);

  private MgrColumn ovCpuCol = new MgrColumn.MixinProp(
    BStationProxy.TYPE,
    new Property[]{BStationProxy.overallCpuUsage},
    6);

  private MgrColumn freeMemCol = new MgrColumn.MixinProp(
    BStationProxy.TYPE,
    new Property[]{BStationProxy.freePhysicalMemory},
    6);

  /**
   * The columns are returned in this array's order.
   */
  private MgrColumn[] cols = new MgrColumn[] {
    statusCol,
    curCpuCol,
    ovCpuCol,
    freeMemCol
  };

  //////////////////////////////////////////////////////////////////////////
  // Local Helpers
  //////////////////////////////////////////////////////////////////////////
  static Class loadClass(String name)
  {
    // A missing class becomes NoClassDefFoundError, which is raised while the static lexicon is
    // being set up.
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
