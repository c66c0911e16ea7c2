/*
 * Describes what the time sync manager shows. Only BTimeSyncClient components are listed, and
 * BTimeSyncClient is the one type offered for creation. The model subscribes two levels deep. The
 * table has a name column followed by nine client property columns.
 */
package com.tridium.timesync.ui;

import javax.baja.sys.Type;
import javax.baja.timesync.BTimeSyncClient;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * TimeSyncModel models all BTimeSyncClient children.
 */
public class TimeSyncModel extends MgrModel
{
  /**
   * Constructor
   */
  public TimeSyncModel(BTimeSyncManager manager)
  {
    super(manager);
  } 
  
////////////////////////////////////////////////////////////////
// MgrModel 
////////////////////////////////////////////////////////////////

  public int getSubscribeDepth() { return 2; }
  /**
   * Components of any other type are left out of the rows.
   */
  public Type[] getIncludeTypes() { return new Type[] { BTimeSyncClient.TYPE }; }
  public MgrTypeInfo[] getNewTypes() { return new MgrTypeInfo[] { MgrTypeInfo.make(BTimeSyncClient.TYPE) }; }

  protected MgrColumn[] makeColumns()
  {
    // The numeric second arguments go to MgrColumn.Prop unchanged, and status is the only property
    // column given none.
    return new MgrColumn[] {
      new MgrColumn.Name(),
      new MgrColumn.Prop(BTimeSyncClient.serverName, 1),
      new MgrColumn.Prop(BTimeSyncClient.status),
      new MgrColumn.Prop(BTimeSyncClient.pollDelta, 4),
      new MgrColumn.Prop(BTimeSyncClient.pollLocalTime, 4),
      new MgrColumn.Prop(BTimeSyncClient.pollServerTime, 4),
      new MgrColumn.Prop(BTimeSyncClient.pollRoundtrip, 6),
      new MgrColumn.Prop(BTimeSyncClient.serverPort, 3),
      new MgrColumn.Prop(BTimeSyncClient.retries, 3),
      new MgrColumn.Prop(BTimeSyncClient.timeout, 3),
    };
  }
}
