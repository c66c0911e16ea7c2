/*
 * Holds an irregular series as an array of DataSample, each carrying its own timestamp. Times are
 * expressed as offsets from the first sample's timestamp and re-based onto start times converted
 * through EasLocalTime to GMT and to the host's local zone. Index lookup scans the samples for the
 * first offset at or after the requested one. Protected setters let a subclass replace the start
 * times after construction.
 */
package com.tridium.eas.api;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

public class TSDataIrregular implements TSData
{
    private EasLocalTime easStartTime;
    private BTimeZone    tz;
    private long         zonelessStart;
    private long         defaultStart;
    private long         localStart;
    private DataSample[] data;
    private BUnit        valueUnit;

    protected static final BTimeZone GMT = BTimeZone.getTimeZone("GMT");

    public TSDataIrregular()
    {
    }

    public TSDataIrregular(DataSample[] data, BTimeZone tz)
    {
        this.data = data;

        this.tz = tz;

        // With null or empty data, every start field stays 0 and easStartTime stays null, so
        // getStart returns null.
        if (data != null && data.length > 0)
        {
            defaultStart  = data[0].getTime();
            easStartTime = new EasLocalTime(defaultStart, tz);
            // The same start moment converted through EasLocalTime into GMT and into the local
            // zone, so zoneless and local times share one offset per sample.
            zonelessStart = easStartTime.getTimestamp(GMT);
            localStart    = easStartTime.getTimestamp(BTimeZone.getLocal());
        }
    }

    public int getSize()
    {
        return(data == null ? 0 : data.length);
    }

    public double getDouble(int index)
    {
        return(data[index].getDouble());
    }

    public boolean getBool(int index)
    {
        return(data[index].getBool());
    }

    public int getStatus(int index)
    {
        return(data[index].getStatus());
    }

    public long getOffsetMillis(int index)
    {
        // Offset from the first sample's time: samples stamped 1000 and 4000 give offsets 0 and
        // 3000.
        return(data[index].getTime() - defaultStart);
    }

    public long getZonelessTime(int index)
    {
        return zonelessStart + getOffsetMillis(index);
    }

    public long getDefaultTime(int index)
    {
        return(data[index].getTime());
    }

    public long getLocalTime(int index)
    {
        return localStart + getOffsetMillis(index);
    }

    public BTimeZone getTimeZone()
    {
        return tz;
    }

    public void setValueUnit(BUnit valueUnit)
    {
        this.valueUnit = valueUnit;
    }

    public BUnit getValueUnit()
    {
        return valueUnit;
    }

    public EasLocalTime getStart()
    {
        return(easStartTime);
    }

    public boolean isValid(int index)
    {
        return(data[index].isValid());
    }

    public int getType()
    {
        return 2;
    }

    public int getIndexByOffset(long timeOffset)
    {
        // A linear scan that returns the first index whose offset is at least timeOffset, or -1
        // when every offset is smaller or the series is empty.
        for (int i = 0 ; i < getSize() ; ++i)
        {
            if (getOffsetMillis(i) >= timeOffset)
            {
                return(i);
            }
        }

        return(-1);
    }

    public int getIndex(EasLocalTime time)
    {
        // Converts the time in this series' zone and measures it from the first sample before
        // scanning.
        return getIndexByOffset(time.getTimestamp(tz) - defaultStart);
    }

    public DataSample[] getData()
    {
        return(data);
    }

    protected void setEasStartTime(EasLocalTime easStartTime)
    {
        this.easStartTime = easStartTime;
    }

    protected void setZonelessStart(long zonelessStart)
    {
        this.zonelessStart = zonelessStart;
    }

    protected long getDefaultStart()
    {
        return(defaultStart);
    }

    protected void setLocalStart(long localStart)
    {
        this.localStart = localStart;
    }
}
