/*
 * Updater that launches the Unicode conversion: getUpdateJob gives each run a new
 * BHistoryUnicodeUpdateJob bound to this updater.
 */
package com.tridium.rdb.util.history;

import com.tridium.rdb.util.BRdbmsUpdater;

import javax.baja.job.BJob;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryUnicodeUpdater
  extends BRdbmsUpdater
{
  public Type getType()
  {
    return TYPE;
  }

  public BJob getUpdateJob()
  {
    return new BHistoryUnicodeUpdateJob(this);
  }

  public static final Type TYPE = Sys.loadType(BHistoryUnicodeUpdater.class);
}
