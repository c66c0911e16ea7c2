package com.tridium.eas.cost.util;

import com.tridium.eas.cost.datatypes.TimePeriods;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.baja.timezone.BTimeZone;

/**
 * The CostTimeUtil class provides static time calculation helpers.
 */
public final class CostTimeUtil
{

    /**
     * Codes for time units. CYCLE_TIME means stepping by the whole TimePeriods length, not by one
     * unit.
     */
    public final static int CYCLE_TIME = 0;
    public final static int MINUTE = 1;
    public final static int HOUR = 2;
    public final static int DAY = 3;
    public final static int WEEK = 4;
    public final static int MONTH = 5;
    public final static int YEAR = 6;

    public final static long MILLIS_IN_SECOND = 1000;
    public final static long MILLIS_IN_MINUTE = 60 * MILLIS_IN_SECOND;
    public final static long MILLIS_IN_HOUR = 60 * MILLIS_IN_MINUTE;
    public final static long MILLIS_IN_DAY = 24 * MILLIS_IN_HOUR;
    public final static long MILLIS_IN_WEEK = 7 * MILLIS_IN_DAY;


    /**
     * The base time zone is GMT.
     */
    public final static BTimeZone DEFAULT_TZ = BTimeZone.getTimeZone("GMT");

    /**
     * Returns the start time of the current cycle based on the provided parameters.
     *
     * @param rollover rollover date.  the user's specified date
     * @param logPeriod time period for the data log (minute, hour, day, week, month, etc.)
     * @param currentTime time used to calculate our cycle start time.
     * @param timePeriod the reset time period whose objects are incremented by logging time unit
     * @return the cycle start time.
     */
    public final static long getCycleStart(
        BTimeZone tzInfo,
        long currentTime,
        long rollover,
        TimePeriods timePeriod,
        int logPeriod)
    {
        // When the rollover is in the future, the code steps back from it one period at a time,
        // stopping at the last boundary after currentTime, or at currentTime itself if it falls
        // exactly on a boundary.
        if (currentTime < rollover)
        {
            long cycleStart = rollover;
            long i = rollover;
            while (currentTime < i)
            {
                cycleStart = i;
                i = decrementTime(tzInfo,  i, timePeriod, logPeriod);
                if (currentTime == i)
                {
                    cycleStart = i;
                }
            }
            return cycleStart;
        }
        else if (currentTime > rollover)
        {
            long cycleStart = rollover;
            while (currentTime > cycleStart)
            {
                cycleStart = incrementTime(tzInfo,  cycleStart, timePeriod, logPeriod);
            }
            return cycleStart;
        }
        else
        {
            return currentTime;
        }
    }

    /**
     * Returns the end time of the current cycle based on the provided parameters.
     *
     * @param rollover rollover date.  the user's specified date
     * @param logPeriod time period for the data log (minute, hour, day, week, month, etc.)
     * @param currentTime time used to calculate our cycle start time.
     * @param timePeriod the reset time period whose objects are incremented by logging time unit
     * @return the cycle end time.
     */
    public final static long getCycleEnd(
        BTimeZone tzInfo,
        long currentTime,
        long rollover,
        TimePeriods timePeriod,
        int logPeriod)
    {
        // getCycleStart already returns a boundary that is not before currentTime. A step is added
        // only when currentTime lies exactly on a boundary, so the end is always after
        // currentTime.
        long endTime = getCycleStart(tzInfo,  currentTime, rollover, timePeriod, logPeriod);
        if(endTime==currentTime)
            endTime = incrementTime(tzInfo,  endTime, timePeriod, logPeriod);
        return endTime;
    }

    /**
     * Returns the date of the next data interval based on the provided range.
     *
     * @param time the current time.
     * @param timePeriod The specified time to be converted.
     * @param timeUnit the unit of time to add to the time parameter.
     *
     * @return the data period range.
     */
    public final static long incrementTime(
        BTimeZone tzInfo,
        long time,
        TimePeriods timePeriod,
        int timeUnit)
    {
        Calendar calendar =
            Calendar.getInstance((TimeZone)tzInfo.tzSupport());

        calendar.setTime(new Date(time));

        // Any unit code not listed here leaves the time unchanged.
        switch(timeUnit)
        {
            case MINUTE:
            case HOUR:
            case DAY:
            case WEEK:
            case MONTH:
            case YEAR:
            if (timeUnit==MINUTE)
            {
                calendar.add(Calendar.MINUTE, 1);
            }
            else if (timeUnit==HOUR)
            {
                // Calendar.HOUR added as a field gives one elapsed hour, the same as HOUR_OF_DAY.
                calendar.add(Calendar.HOUR, 1);
            }
            else if (timeUnit==DAY)
            {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            else if (timeUnit==WEEK)
            {
                calendar.add(Calendar.DAY_OF_MONTH, 7);
            }
            else if (timeUnit==MONTH)
            {
                calendar.add(Calendar.MONTH, 1);
            }
            else if (timeUnit==YEAR)
            {
                calendar.add(Calendar.YEAR, 1);
            }
            break;
            case CYCLE_TIME:
            // A cycle-time step multiplies the period by itself. Both arguments are the same
            // period, so this gives one whole period of its own unit.
            return incrementByTimePeriod(tzInfo,  time, timePeriod, timePeriod, false);
        }
        return calendar.getTime().getTime();
    }

    /**
     * Returns the date of the previous data interval based on the provided range.
     *
     * @param time the current time.
     * @param timePeriod The reset interval.
     * @param timeUnit the unit of time to add to the time parameter.
     *
     * @return the data period range.
     */
    public final static long decrementTime(
        BTimeZone tzInfo,
        long time,
        TimePeriods timePeriod,
        int timeUnit)
    {
        Calendar calendar =
            Calendar.getInstance((TimeZone)tzInfo.tzSupport());

        calendar.setTime(new Date(time));

        switch(timeUnit)
        {
            case MINUTE:
            case HOUR:
            case DAY:
            case WEEK:
            case MONTH:
            case YEAR:
            if (timeUnit==MINUTE)
            {
                calendar.add(Calendar.MINUTE, -1);
            }
            else if (timeUnit==HOUR)
            {
                calendar.add(Calendar.HOUR, -1);
            }
            else if (timeUnit==DAY)
            {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }
            else if (timeUnit==WEEK)
            {
                calendar.add(Calendar.DAY_OF_MONTH, -7);
            }
            else if (timeUnit==MONTH)
            {
                calendar.add(Calendar.MONTH, -1);
            }
            else if (timeUnit==YEAR)
            {
                calendar.add(Calendar.YEAR, -1);
            }
            break;
            case CYCLE_TIME:
            return decrementByTimePeriod(tzInfo,  time, timePeriod, timePeriod);
        }
        return calendar.getTime().getTime();
    }

    /**
     * Returns the date of the specified offset added onto an existing date based
     * on the provided range.
     *
     * @param time the current time.
     * @param timePeriod The reset interval.  This is the interval to be incremented
     *  by the logging interval.
     * @param logPeriod The time period used to log data.
     *
     * @return the data period range.
     */
    public final static long incrementByTimePeriod(
            BTimeZone tzInfo,
            long time,
            TimePeriods timePeriod,
            TimePeriods logPeriod,
            boolean removeSecond)
    {
        // A null log period means no step is taken.
        if (logPeriod==null) return time;

        Calendar calendar =
            Calendar.getInstance((TimeZone)tzInfo.tzSupport());

        calendar.setTime(new Date(time));

        // optionally advance by one unit less than the log period
        int number = logPeriod.getNumber();
        // With removeSecond set, the step is one unit shorter. For example, a 3-day log period
        // advances by 2 days, and a count of 0 is kept as 0.
        if (removeSecond && number > 0)
           number--;

        switch (logPeriod.getTimeUnits())
        {
        case CYCLE_TIME:
            // The step is logPeriod count times the timePeriod count, in timePeriod's unit. For
            // example, 2 times 3 weeks gives 42 days. A nested CYCLE_TIME unit adds nothing.
            switch(timePeriod.getTimeUnits())
            {
                case MINUTE:
                calendar.add(Calendar.MINUTE, number*timePeriod.getNumber());
                break;
                case HOUR:
                calendar.add(Calendar.HOUR, number*timePeriod.getNumber());
                break;
                case DAY:
                calendar.add(Calendar.DAY_OF_MONTH, number*timePeriod.getNumber());
                break;
                case WEEK:
                calendar.add(Calendar.DAY_OF_MONTH, number*7*timePeriod.getNumber());
                break;
                case MONTH:
                calendar.add(Calendar.MONTH, number*timePeriod.getNumber());
                break;
                case YEAR:
                calendar.add(Calendar.YEAR, number*timePeriod.getNumber());
                break;
                case CYCLE_TIME:
            }
            break;
        case MINUTE:
            calendar.add(Calendar.MINUTE, number);
            break;
        case HOUR:
            calendar.add(Calendar.HOUR, number);
            break;
        case DAY:
            calendar.add(Calendar.DAY_OF_MONTH, number);
            break;
        case WEEK:
            calendar.add(Calendar.DAY_OF_MONTH, number*7);
            break;
        case MONTH:
            calendar.add(Calendar.MONTH, number);
            break;
        case YEAR:
            calendar.add(Calendar.YEAR, number);
            break;
        default:
            break;
        }
        return calendar.getTime().getTime();
    }

    /**
     * Returns the date of the specified offset added onto an existing date based
     * on the provided range.
     *
     * @param time the current time.
     * @param timePeriod The reset interval.
     * @param logPeriod The time period used to log data.
     *
     * @return the data period range.
     */
    public final static long decrementByTimePeriod(
            BTimeZone tzInfo,
            long time,
            TimePeriods timePeriod,
            TimePeriods logPeriod)
    {
        // This is the mirror of incrementByTimePeriod without the removeSecond option. The step is
        // always the full log period count.
        if (logPeriod==null) return time;

        Calendar calendar =
            Calendar.getInstance((TimeZone)tzInfo.tzSupport());

        calendar.setTime(new Date(time));

        switch (logPeriod.getTimeUnits())
        {
        case CYCLE_TIME:
            switch(timePeriod.getTimeUnits())
            {
                case MINUTE:
                calendar.add(Calendar.MINUTE, -1*logPeriod.getNumber()*timePeriod.getNumber());
                break;
                case HOUR:
                calendar.add(Calendar.HOUR, -1*logPeriod.getNumber()*timePeriod.getNumber());
                break;
                case DAY:
                calendar.add(Calendar.DAY_OF_MONTH, -1*logPeriod.getNumber()*timePeriod.getNumber());
                break;
                case WEEK:
                calendar.add(Calendar.DAY_OF_MONTH, -1*logPeriod.getNumber()*7*timePeriod.getNumber());
                break;
                case MONTH:
                calendar.add(Calendar.MONTH, -1*logPeriod.getNumber()*timePeriod.getNumber());
                break;
                case YEAR:
                calendar.add(Calendar.YEAR, -1*logPeriod.getNumber()*timePeriod.getNumber());
                break;
                case CYCLE_TIME:
            }
            break;
        case MINUTE:
            calendar.add(Calendar.MINUTE, -1*logPeriod.getNumber());
            break;
        case HOUR:
            calendar.add(Calendar.HOUR, -1*logPeriod.getNumber());
            break;
        case DAY:
            calendar.add(Calendar.DAY_OF_MONTH, -1*logPeriod.getNumber());
            break;
        case WEEK:
            calendar.add(Calendar.DAY_OF_MONTH, -1*logPeriod.getNumber()*7);
            break;
        case MONTH:
            calendar.add(Calendar.MONTH, -1*logPeriod.getNumber());
            break;
        case YEAR:
            calendar.add(Calendar.YEAR, -1*logPeriod.getNumber());
            break;
        default:
            break;
        }
        return calendar.getTime().getTime();
    }

    /**
    * Returns the portion of the time period currently in use within
    * the log period.
    *
    */
    public final static double percentOfIntervalUsed(
            BTimeZone tzInfo,
            long firstTime,
            long secondTime,
            int time_unit)
    {
        long pastTime = firstTime;
        long presTime = secondTime;

        // The arguments may be given in either order, because they are swapped so that the
        // difference is never negative.
        if (presTime < pastTime)
        {
            presTime = pastTime;
            pastTime = secondTime;
        }

        long difference = presTime - pastTime;

        double diffInUnits = 0;

        int year = 0;
        int dayOfYear = 0;

        switch (time_unit)
        {
        // CYCLE_TIME has no fixed length, so it returns 0.
        case CYCLE_TIME:
            break;
        case MINUTE:
            // Minute through week divide fixed milliseconds, so a day crossing a daylight-saving
            // change counts as 23 or 25 hours.
            diffInUnits = (double)difference / MILLIS_IN_MINUTE;
            break;
        case HOUR:
            diffInUnits = (double)difference / MILLIS_IN_HOUR;
            break;
        case DAY:
            diffInUnits = (double)difference / MILLIS_IN_DAY;
            break;
        case WEEK:
            diffInUnits = (double)difference / MILLIS_IN_WEEK;
            break;
        case MONTH:
            {
            Calendar past = Calendar.getInstance((TimeZone)tzInfo.tzSupport());
            past.setTime(new Date(pastTime));

            Calendar pres = Calendar.getInstance((TimeZone)tzInfo.tzSupport());
            pres.setTime(new Date(presTime));

            // Month and year use calendar fields in tzInfo. Only whole days count, and the time of
            // day is ignored.
            year = pres.get(Calendar.YEAR) - past.get(Calendar.YEAR);

            int pastMonth = past.get(Calendar.MONTH);
            int presMonth = pres.get(Calendar.MONTH);

            int pastdayOfMonth = past.get(Calendar.DAY_OF_MONTH);
            int presdayOfMonth = pres.get(Calendar.DAY_OF_MONTH);

            int daysInPast = getDaysInMonth(past);
            int daysInPres = getDaysInMonth(pres);

            int daysRemainingInMonth = daysInPast - pastdayOfMonth;

            if (year <= 0)
            {
                int monthLength = presMonth - pastMonth;
                if (monthLength == 0)
                {
                    //difference is in the same month
                    diffInUnits = ((double)presdayOfMonth - pastdayOfMonth)/daysInPast;
                }
                else if (monthLength == 1)
                {
                    //difference is over two consecutive months
                    diffInUnits = ((double)daysRemainingInMonth / daysInPast) +
                                  ((double)presdayOfMonth / daysInPres);
                }
                else
                {
                    diffInUnits = ((double)daysRemainingInMonth / daysInPast) +
                                  ((double)presdayOfMonth / daysInPres) +
                                  (double)(monthLength - 1);
                }
            }
            else
            {
                // Across years, the whole months left after pastMonth are counted, plus presMonth
                // whole months of the last year, plus 12 for each full year in between.
                int monthsRemainingInYear = 12 - 1 - pastMonth;
                diffInUnits = ((double)daysRemainingInMonth / (double)daysInPast) +
                              ((double)presdayOfMonth / (double)daysInPres) +
                              ((year - 1) * 12) + ((double)monthsRemainingInYear) +
                              ((double)presMonth);

            }
            }
            break;
        case YEAR:
            {
            Calendar past = Calendar.getInstance((TimeZone)tzInfo.tzSupport());
            past.setTime(new Date(pastTime));

            Calendar pres = Calendar.getInstance((TimeZone)tzInfo.tzSupport());
            pres.setTime(new Date(presTime));

            year = pres.get(Calendar.YEAR) - past.get(Calendar.YEAR);

            dayOfYear = past.get(Calendar.DAY_OF_YEAR);
            int presDayOfYear = pres.get(Calendar.DAY_OF_YEAR);
            int daysInPastYear = getDaysInYear(past);
            int daysInPresYear = getDaysInYear(pres);

            // Year fractions are weighted by the length of each year, so leap years divide by 366.
            if (year == 0)
            {
                //difference occurs within the same year
                diffInUnits = ((double)presDayOfYear - dayOfYear) / daysInPastYear;
            }
            else if (year == 1)
            {
                diffInUnits = ((double)daysInPastYear - dayOfYear) / daysInPastYear +
                               (double)presDayOfYear / daysInPresYear;
            }
            else
            {
                diffInUnits = ((double)daysInPastYear - dayOfYear) / daysInPastYear +
                               (double)presDayOfYear / daysInPresYear +
                               (double)(year - 1);
            }
            }
            break;
        }
        return diffInUnits;
    }


    /**
     * Returns the portion of the logging interval currently in use within
     * the reset interval.
     *
     * @param currentTime the current time used to calculate the start of a cycle
     * @param currentCycleStart start time of the current data accumulation cycle
     * @param logCycleEnd end time of the current data logging cycle
     * @param resetCycleEnd end time of the current data accumulation cycle
     *
     */
    public final static double percentOfIntervalUsed(
            long currentTime,
            long currentCycleStart,
            long logCycleEnd,
            long resetCycleEnd)
    {
        double thisLogIntervalPercentage = 0;

        // The result is the distance from the cycle start to now, divided by the length of the
        // reset interval, from the cycle start to the reset end.
        double logIntervalLength =
            currentTime - currentCycleStart;
        if (logIntervalLength < 0)
            logIntervalLength *= -1;

        double resetIntervalLength =
            resetCycleEnd - currentCycleStart;
        if (resetIntervalLength < 0)
            resetIntervalLength *= -1;

        thisLogIntervalPercentage =
            logIntervalLength / resetIntervalLength;

        return thisLogIntervalPercentage;
    }

    /**
     * True if the time is within the specified range.
     * @param time The time to be tested.
     * @param beginTime The beginning time of the range.
     * @param endTime The ending time of the range.
     * @return boolean true if time >= beginTime && time < endTime
     */
    public static boolean includes(long time, long beginTime, long endTime)
    {
        // The range includes beginTime and excludes endTime.
        return beginTime <= time && endTime > time;
    }

    /**
     * Returns the number of days in the month of a given calendar instance.
     * This method does not support the resetting of a calendar instance
     * when the calendar fields are retrieved.
     *
     * @param calendar the calendar instance
     * @return the maximum number of days in the month
     */
    public static int getDaysInMonth(Calendar calendar)
    {
        int month = calendar.get(Calendar.MONTH); //zero based
        int maxDayOfMonth = calendar.getMaximum(Calendar.DAY_OF_MONTH); //one based
        int calendarMonth = -1;
        // The loop counts down from the largest day any month can have, until setting the day does
        // not roll over into the next month. For a February in a leap year, 31 and 30 roll into
        // March, and it stops at 29.
        for(int i=maxDayOfMonth; (calendarMonth != month); i--)
        {
            Calendar cal = (Calendar)calendar.clone();
            cal.set(Calendar.DAY_OF_MONTH, i);
            // getTime forces the calendar to recompute, so the month read next reflects any
            // rollover.
            Date unused = cal.getTime();
            calendarMonth = cal.get(Calendar.MONTH);
            maxDayOfMonth = i;
        }
        return maxDayOfMonth;
    }

    /**
     * Returns the number of days in the year of a given calendar instance.
     * This method does not support the resetting of a calendar instance
     * when the calendar fields are retrieved.
     *
     * @param calendar the calendar instance
     * @return the maximum number of days in the year
     */
    public static int getDaysInYear(Calendar calendar)
    {
        int year = calendar.get(Calendar.YEAR);
        int maxDayOfYear = calendar.getMaximum(Calendar.DAY_OF_YEAR); //one based
        int currentYear = -1;

        // The same countdown is used for days of the year, giving 366 in a leap year and 365
        // otherwise.
        for(int i = maxDayOfYear; (currentYear != year); i--)
        {
            Calendar cal = (Calendar)calendar.clone();
            cal.set(Calendar.DAY_OF_YEAR, i);
            Date unused = cal.getTime();
            currentYear = cal.get(Calendar.YEAR);
            maxDayOfYear = i;
        }
        return maxDayOfYear;
    }


    /**
     * Convert time between timezones
     */
    public static long convertTime(long time, BTimeZone from, BTimeZone to)
    {
        // Keeps the wall-clock fields and changes the zone, so the instant moves. For example,
        // 12:00 in GMT becomes 12:00 in the target zone.
        if (from.isEquivalent(to)) return time;

        Calendar c1 = Calendar.getInstance((TimeZone)from.tzSupport());
        c1.setTime(new Date(time));

        Calendar c2 = Calendar.getInstance((TimeZone)to.tzSupport());
        // Every field is set from year down to millisecond, so nothing is left over from the
        // current time in the new calendar.
        c2.set(Calendar.YEAR, c1.get(Calendar.YEAR));
        c2.set(Calendar.MONTH, c1.get(Calendar.MONTH));
        c2.set(Calendar.DAY_OF_MONTH, c1.get(Calendar.DAY_OF_MONTH));
        c2.set(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY));
        c2.set(Calendar.MINUTE, c1.get(Calendar.MINUTE));
        c2.set(Calendar.SECOND, c1.get(Calendar.SECOND));
        c2.set(Calendar.MILLISECOND, c1.get(Calendar.MILLISECOND));

        return c2.getTime().getTime();
    }

}
