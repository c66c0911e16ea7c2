package com.tridium.rdb.util.history;

import com.tridium.rdb.util.BRdbmsUpdater;
import com.tridium.rdb.util.BStoredTimeZone;

import javax.baja.job.BJob;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Updater whose job converts history timestamps to UTC, choosing the initial DB zone from
 * currentTimestampStoragePolicy.
 */
public class BHistoryTimezoneUpdater
  extends BRdbmsUpdater
{
  ////////////////////////////////////////////////////////////////
// Convenience Accessors
////////////////////////////////////////////////////////////////

  /**
   * Property getter for "currentTimestampStoragePolicy".
   * Determines how to store time zone data in the history database.
   * See slot definition for the different options and how
   * each affects time zone usage.
   */
  public BStoredTimeZone getCurrentTimestampStoragePolicy()
  {
    // The job reads this policy only while adding DB_TIMEZONE to a meta table that lacks it;
    // already-upgraded tables ignore it.
    return (BStoredTimeZone)get(currentTimestampStoragePolicy);
  }

  /**
   * Property setter for "currentTimestampStoragePolicy".
   * @see #getCurrentTimestampStoragePolicy
   */
  public void setCurrentTimestampStoragePolicy(BStoredTimeZone storage)
  {
    set(currentTimestampStoragePolicy, storage, null);
  }

  /**
   * Determines how to store time zone data in the history database.
   * The default is historyConfigTimeZone.
   *
   * historyConfig = The default way of upgrading
      * Set DB timestamp time zone to HistoryConfig.timeZone
   *
   * stationTimeZone =
      * Set DB timestamp time zone to Station's timezone
   */
  public static final Property currentTimestampStoragePolicy =
    newProperty(0, BStoredTimeZone.historyConfigTimeZone, null);

  public static final Type TYPE = Sys.loadType(BHistoryTimezoneUpdater.class);

  public Type getType()
  {
    return TYPE;
  }

  protected BJob getUpdateJob()
  {
    // A new job is created on each call and bound to this updater, which supplies the storage
    // policy.
    return new BHistoryTimezoneUpdateJob(this);
  }
}
