/*
 * Holds an evenly spaced series of double samples read through a data Population, plus an optional
 * boolean status Population that overrides per-sample validity. The base class supplies time
 * parameters and the day-of-week and time-of-day filters. Both rollup methods first call
 * setDaysOfWeek and setTimeOfDay, which store filter masks on this object. They then walk the
 * samples into output buckets, either a fixed number of samples per bucket or one calendar month
 * per bucket. One rollup collects DataSummaryElement buckets into a TSDataSummary; the other
 * reduces each bucket with a function code into a new TSDataFloat with per-bucket status flags.
 */
package com.tridium.eas.api;

import com.tridium.eas.function.BooleanPopulation;
import com.tridium.eas.function.CompactBooleanPopulation;
import com.tridium.eas.function.MutablePopulation;
import com.tridium.eas.function.Population;
import com.tridium.eas.function.SimpleBooleanPopulation;
import com.tridium.eas.function.SimpleFloatPopulation;
import com.tridium.eas.util.BoolArray;

import java.util.Calendar;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

public class TSDataFloat extends TSDataRegular
{
    /**
     * Source of every sample value, size and unit; the constructors never leave it null when given
     * a non-null population or array.
     */
    private Population dataPopulation;
    /**
     * When null, isValid falls back to dataPopulation.isValid, while the getPopulation view treats
     * every sample as valid.
     */
    private BooleanPopulation statusPopulation = null;

    /**
     * The sample count for the time parameters is data.length; statuses may be null, which leaves
     * the status population unset.
     */
    public TSDataFloat(EasLocalTime startTime, BTimeZone tz, TimeInterval interval, BUnit units, double[] data, BoolArray statuses)
    {
        this (new RegularTimeParameters(startTime, interval, data.length, tz), units, data, statuses);
    }

    /**
     * Unlike the RegularTimeParameters constructors, the population is stored as given even if it
     * is mutable, and no status population is set.
     */
    public TSDataFloat(EasLocalTime startTime, BTimeZone tz, TimeInterval interval, Population pop)
    {
        super(new RegularTimeParameters(startTime, interval, pop.getSize(), tz));
        this.dataPopulation = pop;
    }

    public TSDataFloat(EasLocalTime startTime, BTimeZone tz, TimeInterval interval, Population dataPop, BooleanPopulation statusPop)
    {
        this(new RegularTimeParameters(startTime, interval, dataPop.getSize(), tz), dataPop, statusPop);
    }

    public TSDataFloat(RegularTimeParameters timeParams, BUnit units, double[] data, BoolArray statuses)
    {
        super(timeParams);

        dataPopulation = new SimpleFloatPopulation(units, data);
        statusPopulation = (statuses == null ? null : new CompactBooleanPopulation(statuses));
    }

    /**
     * Builds the series with no status population, so validity comes from the
     * SimpleFloatPopulation.
     */
    public TSDataFloat(EasLocalTime startTime, BTimeZone tz, TimeInterval interval, BUnit units, double[] data)
    {
        super(new RegularTimeParameters(startTime, interval, data.length, tz));
        dataPopulation = new SimpleFloatPopulation(units, data);
    }

    public TSDataFloat(RegularTimeParameters timeParams, Population pop)
    {
        super(timeParams);
        // A MutablePopulation is wrapped in a new SimpleFloatPopulation; any other population is
        // kept by reference.
        dataPopulation = ((pop instanceof MutablePopulation)? new SimpleFloatPopulation(pop) : pop);
        statusPopulation = null;
    }

    public TSDataFloat(RegularTimeParameters timeParams, Population dataPop, BooleanPopulation statusPop)
    {
        super(timeParams);
        dataPopulation = ((dataPop instanceof MutablePopulation)? new SimpleFloatPopulation(dataPop) : dataPop);
        // A null statusPop fails the instanceof test and is stored as null, so validity falls back
        // to the data population.
        statusPopulation = ((statusPop instanceof MutablePopulation)? new CompactBooleanPopulation(statusPop) : statusPop);
    }

    public int getType()
    {
        return 2;
    }

    public boolean getBool(int index)
    {
        // A float series carries no boolean or string values, so getBool is always false and
        // getString always null.
        return false;
    }

    public double getDouble(int index)
    {
        return dataPopulation.getSample(index);
    }

    public int getInt(int index)
    {
        // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        return (int) dataPopulation.getSample(index);
    }

    public String getString(int index)
    {
        return null;
    }

    public int getSize()
    {
        return dataPopulation.getSize();
    }

    public boolean isValid(int index)
    {
        // A status population, when present, decides validity alone, even for samples the data
        // population marks invalid.
        return (statusPopulation == null? dataPopulation.isValid(index) : statusPopulation.getBoolean(index));
    }

    public BUnit getValueUnit()
    {
        // The unit comes from dataPopulation through the view built by getPopulation.
        return getPopulation().getUnit();
    }

    public Population getPopulation()
    {
        // The view reads the fields on each call, so it reflects a status population created later
        // by getStatusPopulation.
        return(new Population()
        {
            public double getSample(int index)
            {
                return(dataPopulation.getSample(index));
            }
            public boolean isValid(int index)
            {
                return(statusPopulation == null? true : statusPopulation.getBoolean(index));
            }
            public BUnit getUnit()
            {
                return dataPopulation.getUnit();
            }
            public int getSize()
            {
                return dataPopulation.getSize();
            }
        });
    }

    public Population getDataPopulation()
    {
        // A SimpleFloatPopulation is returned directly with its own validity. Any other population
        // is wrapped in a view that reports every sample as valid.
        if (dataPopulation instanceof SimpleFloatPopulation)
        {
            return(dataPopulation);
        }
        else
        {
            return(new Population()
            {
                public double getSample(int index)
                {
                    return(dataPopulation.getSample(index));
                }
                public boolean isValid(int index)
                {
                    return(true);
                }
                public BUnit getUnit()
                {
                    return(dataPopulation.getUnit());
                }
                public int getSize()
                {
                    return(dataPopulation.getSize());
                }
            });
        }
    }

    public BooleanPopulation getStatusPopulation()
    {
        // Creating the status population here is a lasting side effect. After the first call,
        // isValid reads this population instead of dataPopulation.isValid.
        if (statusPopulation == null)
        {
            statusPopulation = new SimpleBooleanPopulation(dataPopulation, true);
        }

        return(statusPopulation);
    }

    /**
     * Fills one DataSummaryElement per output interval, passing every sample with a flag that
     * combines the day filter, the time-of-day filter and validity.
     */
    public TSDataSummary rollup(TimeInterval interval, int daysOfWeek, int startHour, int startMinute, int endHour, int endMinute, boolean inverse)
    {
        Calendar month = null;

        // These calls must run before the loop because isDayIncluded and isTimeOfDayIncluded read
        // the masks they build, and the masks stay on this object afterwards.
        setDaysOfWeek(daysOfWeek);
        setTimeOfDay(startHour, startMinute, endHour, endMinute, inverse);

        long step = getTimeParameters().getInterval().getMilliseconds();

        DataSummaryElement[] bucket;
        int outputSamples         = 0;
        int maxIndex              = 0;
        int samplesPerIntervalInt = 0;

        if (interval.getUnit() == 7)    // monthly intervals
        {
            // For monthly output, the bucket count is the month index of the last sample, counted
            // from the series start, plus one.
            maxIndex = new RegularTimeParameters(getStart(), interval, 0, getTimeZone()).getIndex(new EasLocalTime(getDefaultTime(getSize() - 1), getTimeZone()));
            outputSamples = maxIndex + 1;
            month = getStart().getCalendar(getTimeZone());
        }
        else
        {
            // Integer division gives samples per bucket: a 15-minute source rolled up hourly gives
            // 4. A target interval shorter than the source gives 0, and the next line then throws
            // ArithmeticException.
            samplesPerIntervalInt = (int)(interval.getMilliseconds() / getTimeParameters().getInterval().getMilliseconds());
            // Rounds the bucket count up: 10 samples with 4 per bucket give 9 / 4 + 1 = 3 buckets,
            // and the last bucket holds 2 samples.
            outputSamples = (getSize() - 1) / samplesPerIntervalInt + 1;
        }
        bucket = new DataSummaryElement[outputSamples];

        int startSample = 0;
        int currentSample = 0;
        // Stays 0 for monthly output, where each bucket's end comes from the first day of the next
        // month instead.
        int samplesInBucket = samplesPerIntervalInt;
        // The timestamp is read once for sample 0 and then advanced by step per sample, not read
        // again for each sample.
        long time = getDefaultTime(currentSample);

        for (int i = 0; i < outputSamples; ++i)
        {
            bucket[i] = new DataSummaryElement();
            // currentSample is the exclusive end index of bucket i.
            currentSample += samplesInBucket;

            if (interval.getUnit() == 7)
            {
                month.add(Calendar.MONTH, 1);
                currentSample = this.getIndex(new EasLocalTime(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1));
            }

            // Clamps the last bucket so the loop never reads past the series.
            if (currentSample > getSize())
            {
                currentSample = getSize();
            }
            // An ArrayIndexOutOfBoundsException silently ends this bucket's fill, and startSample
            // stays at the failing index.
            try
            {
                for (; startSample < currentSample; startSample++)
                {
                    // Excluded or invalid samples are still added, flagged false, so the element
                    // receives every sample and its time.
                    bucket[i].add(getDouble(startSample), time, isDayIncluded(startSample) && isTimeOfDayIncluded(startSample) && isValid(startSample));
                    time += step;
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
            }
        }  // for (int i = 0; i < outputSamples; ++i)

        return(new TSDataSummary(getStart(), getTimeZone(), interval, getValueUnit(), bucket));
    }

    /**
     * Reduces each output interval to one value with the function code and returns a new series
     * whose status bit for a bucket is set only when at least one sample passed the filters.
     */
    public TSDataFloat rollup(TimeInterval interval, int daysOfWeek, int function, int startHour, int startMinute, int endHour, int endMinute, boolean inverse)
    {
        Calendar month = null;

        setDaysOfWeek(daysOfWeek);
        setTimeOfDay(startHour, startMinute, endHour, endMinute, inverse);

        double min                        = Double.MAX_VALUE;
        double max                        = -Double.MAX_VALUE;
        int outputSamples                 = 0;
        int samplesPerIntervalInt         = 0;
        int maxIndex                      = 0;

        // Used only in the monthly case, to find the month index of the last sample.
        RegularTimeParameters timeParams = new RegularTimeParameters(getStart(), interval, 0, getTimeZone());

        if (interval.getUnit() == 7)    // monthly intervals
        {
            maxIndex = timeParams.getIndex(new EasLocalTime(getDefaultTime(getSize() - 1), getTimeZone()));
            outputSamples = maxIndex + 1;
            month = getStart().getCalendar(getTimeZone());
        }
        else
        {
            samplesPerIntervalInt = (int)(interval.getMilliseconds() / getTimeParameters().getInterval().getMilliseconds());
            outputSamples = (getSize() - 1) / samplesPerIntervalInt + 1;
        }
        double [] roll = new double[outputSamples];
        // Statuses start false, so buckets with no included sample stay invalid even after they
        // receive a carried-over value below.
        BoolArray statuses = new BoolArray(outputSamples);
        statuses.setAll(false);
        // last index of the leading run of intervals without valid samples, or -1
        int avgSamplesUnset = -1;

        int startSample = 0;
        int currentSample = 0;
        int samplesInBucket = samplesPerIntervalInt;
        double bucket = 0;
        double diff = 0;
        double value = 0;
        int sampleCount = 0;

        for (int i = 0; i < outputSamples; ++i)
        {
            currentSample += samplesInBucket;

            if (interval.getUnit() == 7)
            {
                month.add(Calendar.MONTH, 1);
                currentSample = this.getIndex(new EasLocalTime(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1));
            }

            bucket = 0;
            diff = 0;
            value = 0;
            min = Double.MAX_VALUE;
            max = -Double.MAX_VALUE;
            sampleCount = 0;
            // Seeds minimum and maximum with the opposite extreme, so the first included value
            // always replaces it.
            switch(function)
            {
                case 3:    // minimum
                    bucket = Double.MAX_VALUE;
                    break;
                case 2:    // maximum
                    bucket = -Double.MAX_VALUE;
                    break;
            }

            if (currentSample > getSize())
            {
                currentSample = getSize();
            }
            try
            {
                for (; startSample < currentSample; startSample++)
                {
                    // Every sample is read, but only samples that pass both filters and are valid
                    // take part.
                    value = getDouble(startSample);
                    if (isDayIncluded(startSample) && isTimeOfDayIncluded(startSample) && isValid(startSample))
                    {
                        sampleCount++;
                        switch (function)
                        {
                            case 3:    // minimum
                                if (value < bucket)
                                    bucket = value;
                                break;
                            case 2:    // maximum
                                if (value > bucket)
                                    bucket = value;
                                break;
                            case 1:    // sum
                                bucket += value;
                                break;
                            case 4:    // average
                                bucket += value;
                                break;
                            case 5:    // standard deviation
                                bucket += value;
                                // The sum of squares, together with the sum in bucket, feeds the
                                // sample standard deviation computed after the loop.
                                diff += (value * value);
                                break;
                            case 0:    // midpoint of minimum and maximum
                                if (value < min)
                                {
                                    min = value;
                                }
                                if (value > max)
                                {
                                    max = value;
                                }
                                break;
                            case 8:    // average flow
                                bucket += value;
                                break;
                        }
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
            }

            // Code 7 has no case in the loop above and only uses sampleCount; any code with no
            // case leaves roll[i] at 0 while its status is still set.
            if (sampleCount > 0)
            {
                statuses.sett(i);
                switch(function)
                {
                    case 0:
                        // Any included value other than an extreme sets both min and max, so these
                        // guards act only when a sample equals plus or minus Double.MAX_VALUE.
                        if (max == -Double.MAX_VALUE)
                        {
                            max = min;
                        }
                        else if (min == Double.MAX_VALUE)
                        {
                            min = max;
                        }
                        // Example: a minimum of 2 and a maximum of 8 give 5.
                        roll[i] = (max + min) / 2.0;
                        break;
                    case 4:
                    case 8:
                        // Codes 4 and 8 both divide the sum by the count of included samples only,
                        // not by the bucket width.
                        roll[i] = (bucket / (double)sampleCount);
                        break;
                    case 1:
                        // Scales the sum to a full bucket, so 3 valid samples summing 30 in a
                        // 4-sample bucket give 30 * 4 / 3 = 40; monthly buckets, where
                        // samplesInBucket is 0, keep the plain sum.
                        roll[i] = (samplesInBucket > 0 ? bucket * (double)samplesInBucket/(double)sampleCount : bucket);
                        break;
                    case 2:
                    case 3:
                        roll[i] = bucket;
                        break;
                    case 5:
                        // Computes sqrt((sum of squares − sum² / n) / (n − 1)). For 2, 4 and 6
                        // this is sqrt((56 − 144 / 3) / 2) = 2. A single sample gives 0.
                        roll[i] = (sampleCount > 1 ? Math.sqrt((diff - (bucket * bucket / (double)sampleCount)) / (double)(sampleCount - 1)) : 0.0);
                        break;
                    case 7:    // sample count
                        roll[i] = sampleCount;
                        break;
                }
                // Backfills a leading run of empty buckets with the first computed value. If
                // buckets 0 and 1 are empty and bucket 2 gives 7, roll[0..2] all become 7, while
                // statuses 0 and 1 stay false.
                if (avgSamplesUnset >= 0)
                {
                    for (int j = 0; j <= avgSamplesUnset; j++)
                    {
                        roll[j] = roll[i];
                    }
                    avgSamplesUnset = -1;
                }
            }
            else    // No valid samples in this interval
            {
                // A later empty bucket copies the previous bucket's value. An empty bucket 0, or
                // one inside the leading run, extends the run instead. If every bucket is empty,
                // all values stay 0.
                if (i > 0 && avgSamplesUnset < 0)
                {
                    roll[i] = roll[i-1];
                }
                else
                {
                    avgSamplesUnset = i;
                }
            }
        }  // for (int i = 0; i < outputSamples; ++i)

        // The result starts at this series' start and uses the new interval, so its sample count
        // equals the bucket count.
        return new TSDataFloat(getStart(), getTimeZone(), interval, getValueUnit(), roll, statuses);
    }
}
