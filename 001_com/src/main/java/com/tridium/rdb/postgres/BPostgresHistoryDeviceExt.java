package com.tridium.rdb.postgres;

import javax.baja.rdb.history.BRdbmsHistoryDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPostgresHistoryDeviceExt holds the history exports and imports of a
 * PostgreSQL database.
 */
public class BPostgresHistoryDeviceExt
  extends BRdbmsHistoryDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPostgresHistoryDeviceExt.class);

  /**
   * Only PostgreSQL databases take this extension.
   */
  public Type getDeviceType() { return BPostgresDatabase.TYPE; }

  /**
   * New exports under it are PostgreSQL exports.
   */
  public Type getExportDescriptorType() { return BPostgresHistoryExport.TYPE; }
}
