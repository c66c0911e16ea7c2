/*
 * Base for evenly spaced series that delegates all time queries to RegularTimeParameters. It also
 * keeps day-of-week and time-of-day inclusion masks, built by setDaysOfWeek and setTimeOfDay and
 * read by isDayIncluded and isTimeOfDayIncluded. Until a mask is built, or when a day holds less
 * than one sample interval, every sample counts as included. Both setters recompute dayLength, the
 * number of samples in one day.
 */
package com.tridium.eas.api;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.baja.timezone.BTimeZone;

public abstract class TSDataRegular implements TSData
{
    private RegularTimeParameters timeParameters;
    /**
     * Seven slots, one per day counted from the day of sample 0, not indexed by calendar weekday.
     */
    private boolean[] dayOfWeekIncluded;
    /**
     * One slot per sample position within a day, starting at sample 0's time of day.
     */
    private boolean[] timeOfDayIncluded;
    private int dayLength;

    public TSDataRegular(RegularTimeParameters timeParameters)
    {
        this.timeParameters = timeParameters;
    }
    /**
     * These rollups return null here; TSDataFloat adds its own rollup methods with more
     * parameters.
     */
    public TSDataFloat rollup(TimeInterval interval, int daysOfWeek, int function)
    {
        return null;
    }
    public TSDataSummary rollup(TimeInterval interval, int daysOfWeek)
    {
        return null;
    }

    public void setDaysOfWeek(int daysOfWeekBitmap)
    {
        dayOfWeekIncluded = new boolean[7];
        // Samples per day: a 15-minute interval gives 96. An interval longer than a day gives 0,
        // which turns both filters off.
        this.dayLength = (int)(TimeInterval.MILLIS_IN_DAY / timeParameters.getInterval().getMilliseconds());
        // A bitmap of -1 includes every day without consulting the calendar.
        if (daysOfWeekBitmap == -1)
        {
            for (int i = 0; i < 7; i++)
                dayOfWeekIncluded[i] = true;
        }
        else
        {
            Calendar cal = Calendar.getInstance((TimeZone) timeParameters.getDefaultTimeZone().tzSupport());
            // Slot i records whether the day i days after sample 0 is included by the bitmap.
            cal.setTime(new Date(getDefaultTime(0)));

            DayOfWeek dow = new DayOfWeek(daysOfWeekBitmap);
            for (int i = 0; i < 7; i++)
            {
                dayOfWeekIncluded[i] = dow.included(cal);
                // advance to the next day
                cal.add(Calendar.MILLISECOND, TimeInterval.MILLIS_IN_DAY);
            }
        }
    }

    public boolean isDayIncluded(int index)
    {
        // Example: with 96 samples per day, index 200 is day 2, so it reads slot 2, and index 700
        // is day 7, which wraps to slot 0.
        return (dayOfWeekIncluded == null || dayLength == 0? true : dayOfWeekIncluded[(index / dayLength) % 7]);
    }

    public void setTimeOfDay(int fromHour, int fromMinute, int toHour, int toMinute, boolean inverse)
    {
        long step = timeParameters.getInterval().getMilliseconds();
        this.dayLength = (int)(TimeInterval.MILLIS_IN_DAY / step);
        timeOfDayIncluded = new boolean[this.dayLength];

        int hour;

        Calendar cal = Calendar.getInstance((TimeZone) timeParameters.getDefaultTimeZone().tzSupport());
        cal.setTime(new Date(getDefaultTime(0)));

        for (int i = 0; i < dayLength; i++)
        {
            hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);

            // Hours strictly inside the window are included and hours outside it are excluded; a
            // boundary hour is decided by its minute, and inverse swaps the result. For 8:30 to
            // 17:00, 8:15 is excluded, 17:00 is included and 17:15 is excluded.
            if (hour < fromHour || hour > toHour)
            {
                timeOfDayIncluded[i] = inverse;
            }
            else
            if (hour > fromHour && hour < toHour)
            {
                timeOfDayIncluded[i] = !inverse;
            }
            else
            if (hour == fromHour && hour == toHour)
            {
                if (minute < fromMinute || minute > toMinute)
                    timeOfDayIncluded[i] = inverse;
                else
                    timeOfDayIncluded[i] = !inverse;
            }
            else
            if (hour == fromHour)
            {
                if (minute < fromMinute)
                    timeOfDayIncluded[i] = inverse;
                else
                    timeOfDayIncluded[i] = !inverse;
            }
            else
            if (hour == toHour)
            {
                if (minute > toMinute)
                    timeOfDayIncluded[i] = inverse;
                else
                    timeOfDayIncluded[i] = !inverse;
            }
            else
            {
                timeOfDayIncluded[i] = true;    // We shouldn't ever get here ...
                System.out.println("Shouldn't ever get here in TSDataRegular!");
            }
            // Advances one sample interval so that slot i matches sample i's time of day.
            cal.add(Calendar.MILLISECOND, (int)step);
        }
    }

    public boolean isTimeOfDayIncluded(int index)
    {
        // Wraps by samples per day, so index 100 with 96 per day reads slot 4.
        return (timeOfDayIncluded == null || dayLength == 0? true : timeOfDayIncluded[index % dayLength]);
    }

    public int getIndexByOffset(long timeOffset)
    {
        return (timeParameters.getIndexByOffset(timeOffset));
    }

    public long getOffsetMillis(int index)
    {
        return (timeParameters.getOffsetMillis(index));
    }

    public BTimeZone getTimeZone()
    {
        return (timeParameters.getDefaultTimeZone());
    }

    public long getDefaultTime(int index)
    {
        return (timeParameters.getDefaultTime(index));
    }

    public long getZonelessTime(int index)
    {
        return (timeParameters.getZonelessTime(index));
    }

    public long getLocalTime(int index)
    {
        return (timeParameters.getLocalTime(index));
    }

    public int getIndex(EasLocalTime time)
    {
        return timeParameters.getIndex(time);
    }

    public RegularTimeParameters getTimeParameters()
    {
        return (timeParameters);
    }

    public EasLocalTime getStart()
    {
        return timeParameters.getStartTime();
    }
}
