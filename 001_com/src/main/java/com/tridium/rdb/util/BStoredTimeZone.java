/*
 * Frozen enum that picks the stored time zone: ordinal 0 is the station time zone, which is also
 * DEFAULT, and ordinal 1 is the history config time zone.
 */
package com.tridium.rdb.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The StoredTimezone to use for the Driver/Network.
 * 
 */
 
public final class BStoredTimeZone extends BFrozenEnum
{
    public static final int STATION_TIME_ZONE = 0; // default
    public static final int HISTORY_CONFIG_TIME_ZONE = 1;

    public static final BStoredTimeZone stationTimeZone = new BStoredTimeZone(STATION_TIME_ZONE);
    public static final BStoredTimeZone historyConfigTimeZone = new BStoredTimeZone(HISTORY_CONFIG_TIME_ZONE);


    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BStoredTimeZone.class);



    /**
     * Default is stationTimeZone.
     */
    public static final BStoredTimeZone DEFAULT;
    
    static
    {
        DEFAULT = stationTimeZone;
    }

    public static BStoredTimeZone make(int ordinal)
    {
        // Both factories look the instance up through the range of stationTimeZone, so make(1)
        // returns historyConfigTimeZone.
        return (BStoredTimeZone)BStoredTimeZone.stationTimeZone.getRange().get(ordinal, false);
    }
    public static BStoredTimeZone make(String tag)
    {
        return (BStoredTimeZone)BStoredTimeZone.stationTimeZone.getRange().get(tag);
    }
    private BStoredTimeZone(int ordinal)
    {
        super(ordinal);
    }
}
