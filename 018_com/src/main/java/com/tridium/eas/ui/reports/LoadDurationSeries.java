/*
 * Presents an array of duration/value pairs as a chart series. getValue gives a row's value, and
 * getDouble converts its duration to minutes, hours, days or a percentage of the overall duration,
 * depending on the interval. getDoubleUnits returns the unit that matches that conversion. The min
 * and max helpers read the two ends of the array, so they are right only when values fall and
 * durations rise along it.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.chart.FloatSeries;

import javax.baja.units.BUnit;

public class LoadDurationSeries
    extends FloatSeries
{
    private DurationValuePair[] data;
    private BUnit units;

    private int interval;
    private ReportInput input;
    /**
     * Divisor for PERCENTAGE; it must be in the same time unit as the pair durations.
     */
    private long overallDuration;

    //Possible interval setting for the length of the lowest valued column.
    public static final int MINUTES = 0x00000000;
    public static final int HOURS = 0x00000001;
    public static final int DAYS = 0x00000002;
    public static final int PERCENTAGE = 0x00000003;

    private static final BUnit MINUTE_UNITS = BUnit.getUnit("minute");
    private static final BUnit HOUR_UNITS = BUnit.getUnit("hour");
    private static final BUnit DAY_UNITS = BUnit.getUnit("day");
    private static final BUnit PERCENTAGE_UNITS = BUnit.getUnit("percent");


    public LoadDurationSeries(DurationValuePair[] data, ReportInput in,
                              BUnit uts, int in_interval,
                              long duration)
    {
        interval = in_interval;
        this.data = data;
        input = in;
        units = uts;
        overallDuration = duration;
    }

    public void setInterval(int in_interval)
    {
        interval = in_interval;
    }

    public ReportInput getInput()
    {
        return input;
    }

    public int getRowCount()
    {
        if (data == null)
            return 0;
        return data.length;
    }

    /**
     * Always empty; table headers take the input's name instead.
     */
    public String getSeriesName()
    {
        return "";
    }

    public int getValueType()
    {
        return 0;
    }

    public BUnit getValueUnits()
    {
        return units;
    }

    /**
     * reqValue is ignored, so every request returns the pair's single value.
     */
    public double getValue(int rowIdx, int reqValue)
    {
        return data[rowIdx].getValue();
    }

    public double getDouble(int rowIdx)
    {
        double returnValue = 0.0;
        double realValue = data[rowIdx].getDuration();

        switch(interval)
        {
            case MINUTES:
                // Durations are taken as milliseconds; for example, 5,400,000 ms gives 90 minutes,
                // 1.5 hours or 0.0625 days.
                returnValue = (realValue / (60 * 1000));
                break;
            case HOURS:
                returnValue = (realValue / (60 * 60 * 1000));
                break;
            case DAYS:
                returnValue = (realValue / (24 * 60 * 60 * 1000));
                break;
            case PERCENTAGE:
                // Example: 5,400,000 out of an overall 21,600,000 gives 25.0 percent.
                returnValue = realValue / overallDuration * 100.0;
                break;
            // Any unrecognized interval is treated as hours, the same fallback getDoubleUnits
            // uses.
            default:
                returnValue = (realValue / (60 * 60 * 1000));
                break;
        }

        return returnValue;
    }

    public BUnit getDoubleUnits()
    {
        switch (interval)
        {
            case MINUTES:
                return MINUTE_UNITS;
            case HOURS:
                return HOUR_UNITS;
            case DAYS:
                return DAY_UNITS;
            case PERCENTAGE:
                return PERCENTAGE_UNITS;
            default:
                return HOUR_UNITS;
        }
    }

    /**
     * Reads the first row, taking it as the shortest duration.
     */
    public double getMinDouble()
    {
        return getDouble(0);
    }

    public double getMaxDouble()
    {
        if (data != null && data.length > 0)
            return getDouble(data.length-1);
        return 0;
    }

    /**
     * The minimum value is the last row and the maximum the first, the reverse of the duration
     * ends.
     */
    public double getMin(int reqValue)
    {
        if (data != null && data.length > 0)
            return getValue(data.length - 1, reqValue);
        return 0;
    }
    public double getMax(int reqValue)
    {
        return getValue(0, reqValue);
    }
}
