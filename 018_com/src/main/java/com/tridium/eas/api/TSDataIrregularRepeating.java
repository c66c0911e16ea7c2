/*
 * Presents a block of baseline samples repeated to fill a requested size. Entry i reads sample i
 * modulo the sample count and is shifted by whole baseline periods, each period being baselineEnd
 * minus baselineStart. The first repetition is placed at the start of timeParams, keeping each
 * sample's offset within the baseline. The inherited start times are replaced so that offsets and
 * index lookups use this shifted timeline.
 */
package com.tridium.eas.api;

import javax.baja.timezone.BTimeZone;

public class TSDataIrregularRepeating extends TSDataIrregular
{
    private int                size           =  0;
    private RegularTimeParameters timeParams     = null;
    private EasLocalTime         baselineStart  = null;
    private EasLocalTime         baselineEnd    = null;

    private long     adjustedDefaultStart;

    public TSDataIrregularRepeating(DataSample[]         data,
                                    BTimeZone            tz,
                                    int                  size,
                                    RegularTimeParameters timeParams,
                                    EasLocalTime         baselineStart,
                                    EasLocalTime         baselineEnd)
    {
        super(data, tz);

        if (getData() != null && getData().length > 0)
        {
            // The new start is the target start plus the first sample's offset into the baseline.
            // A first sample 2 hours after baselineStart begins 2 hours after timeParams' start.
            adjustedDefaultStart = timeParams.getStartTime().getTimestamp(tz) + (data[0].getTime() - baselineStart.getTimestamp(tz));
            setEasStartTime(new EasLocalTime(adjustedDefaultStart, tz));
            setZonelessStart(getStart().getTimestamp(GMT));
            setLocalStart(getStart().getTimestamp(BTimeZone.getLocal()));
        }

        this.size          = size;
        this.timeParams    = timeParams;
        this.baselineStart = baselineStart;
        this.baselineEnd   = baselineEnd;
    }

    public int getSize()
    {
        // The requested size is reported only when there is at least one sample to repeat.
        if (getDataSize() == 0)
        {
            return(0);
        }
        else
        {
            return(size);
        }
    }

    public int getDataSize()
    {
        return(getData() == null ? 0 : getData().length);
    }

    public double getDouble(int index)
    {
        // Entry i reads sample i % dataSize: with 24 samples, entry 50 reads sample 2. An empty
        // array would make the modulo throw ArithmeticException.
        return(getData()[index % getDataSize()].getDouble());
    }

    public boolean getBool(int index)
    {
        return(getData()[index % getDataSize()].getBool());
    }

    public int getStatus(int index)
    {
        return(getData()[index % getDataSize()].getStatus());
    }

    private long getDefaultStart(int index)
    {
        // Counts completed repetitions: with 24 samples, index 50 is in repetition 2.
        int effectiveIndexInt = index / getDataSize();
        // Adds the target start, the repetition count times the baseline length, and the offset of
        // the original first sample from baselineStart.
        return timeParams.getStartTime().getTimestamp(getTimeZone()) + effectiveIndexInt * (baselineEnd.getTimestamp(getTimeZone()) - baselineStart.getTimestamp(getTimeZone())) +
               (getDefaultStart() - baselineStart.getTimestamp(getTimeZone()));
    }

    private long getDataTime(int index)
    {
        // The sample's offset from the original first sample, added to its repetition's start.
        long     dataTime         = getData()[index % getDataSize()].getTime() - getDefaultStart();
        long     newStartTime     = getDefaultStart(index);

        return newStartTime + dataTime;
    }

    public long getOffsetMillis(int index)
    {
        // Offsets are measured from adjustedDefaultStart, matching the start set in the
        // constructor.
        return(getDataTime(index) - adjustedDefaultStart);
    }

    public long getDefaultTime(int index)
    {
        return(getDataTime(index));
    }

    public boolean isValid(int index)
    {
        return(getData()[index % getDataSize()].isValid());
    }

    public int getIndex(EasLocalTime time)
    {
        // Uses adjustedDefaultStart rather than the inherited first-sample time, so lookups follow
        // the repeated timeline.
        return getIndexByOffset(time.getTimestamp(getTimeZone()) - adjustedDefaultStart);
    }
}
