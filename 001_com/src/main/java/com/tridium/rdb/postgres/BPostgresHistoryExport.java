package com.tridium.rdb.postgres;

import javax.baja.rdb.history.BRdbmsHistoryExport;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPostgresHistoryExport exports a history of this station into tables of a
 * PostgreSQL database.
 */
public class BPostgresHistoryExport
  extends BRdbmsHistoryExport
{
  public Type getType() { return TYPE; }
  /**
   * This adds no behaviour; its type marks the export as one of a PostgreSQL database.
   */
  public static final Type TYPE = Sys.loadType(BPostgresHistoryExport.class);
}
