/*
 * Builds the workbench manager view for time sync clients. makeModel hands back a TimeSyncModel
 * tied to this manager, and that model supplies the rows, columns and creatable types.
 */
package com.tridium.timesync.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrModel;

/**
 * BTimeSyncManager is the manager for RFC 868 clients.
 */
public class BTimeSyncManager extends BAbstractManager
{
  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// Manager Model
////////////////////////////////////////////////////////////////

  protected MgrModel makeModel()
  {
    // Each call makes a new model and passes this manager into its constructor.
    return new TimeSyncModel(this);  
  }

////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BTimeSyncManager.class);
  
}
