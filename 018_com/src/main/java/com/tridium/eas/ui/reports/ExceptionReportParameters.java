/*
 * Holds the settings of an exception report on top of the shared report parameters. These are the
 * baseline period, rollup interval, lower and upper limits, comparison method, exception cap,
 * temperature options and a day and time-of-day filter. They can be filled from a full
 * constructor, from an existing report's parameters through load, or from a stream through
 * loadParams. saveParams writes the same fields back in the order loadParams reads them. A version
 * marker in that stream tells the newer layout, which carries the time-of-day filter, from an
 * older one that stops at the days value.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.BaselinePeriod;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.ReportPeriod;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.util.Lexicon;

public class ExceptionReportParameters extends ReportParameters
{
    private BaselinePeriod          baselinePeriod;
    /**
     * These initial values stay in effect when only the Lexicon constructor is used, until
     * loadParams or the setters replace them. load applies its own fixed set, which differs in the
     * rollup interval (360 minutes rather than 15).
     */
    private int                     rollupIntervalMinutes = 15;
    private double                  lowerLimit = -0.15,
                                    upperLimit = 0.15;
    private int                     comparisonMethod = 12,
                                    maxExceptions = 1000,
                                    temperatureColor = 6;

    private boolean                 useTemperatureCorrection = false;

    // Time filtering
    private int                     daysOfWeek = 127,
                                    startHr = 0,
                                    startMin = 0,
                                    endHr = 24,
                                    endMin = 0;
    private boolean                 exclusive = false;

    /**
     * Written just before the time-filter block. When this value is read back, it tells loadParams
     * that the newer layout follows, so no stored days value may equal it.
     */
    public final static int         VERSION = -411;

    public ExceptionReportParameters(Lexicon lex)
    {
        this.lex = lex;
    }

    public ExceptionReportParameters(ReportInput[]              inputs,
                                     ReportPeriod               reportPeriod,
                                     BaselinePeriod             baselinePeriod,
                                     int                        rollupIntervalMinutes,
                                     double                     lowerLimit,
                                     double                     upperLimit,
                                     int                        comparisonMethod,
                                     int                        maxExceptions,
                                     boolean                    useTemperatureCorrection,
                                     int                        temperatureColor,
                                     int                        daysOfWeek,
                                     int                        startHr,
                                     int                        startMin,
                                     int                        endHr,
                                     int                        endMin,
                                     boolean                    exclusive,
                                     Lexicon                    lex,
                                     boolean                    dataCleanse,
                                     int                        dataCleanseMinutes,
                                     double                     dataCleansePercent)
    {
        super(inputs, reportPeriod, 0, lex, dataCleanse, dataCleanseMinutes, dataCleansePercent);
        this.baselinePeriod = baselinePeriod;
        this.rollupIntervalMinutes = rollupIntervalMinutes;
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.comparisonMethod = comparisonMethod;
        this.maxExceptions = maxExceptions;
        this.useTemperatureCorrection = useTemperatureCorrection;
        this.temperatureColor = temperatureColor;
        this.daysOfWeek = daysOfWeek;
        this.startHr = startHr;
        this.startMin = startMin;
        this.endHr = endHr;
        this.endMin = endMin;
        this.exclusive = exclusive;
    }

    // Builds a parameters object from report input and report parameters objects
    public void load(EasReport report, ReportParameters reportParms)
    {
        // Inputs, period range, normalization and data-cleanse settings come from the given
        // parameters. The period is rebuilt with 127 in place of the source's own value, and the
        // baseline is a new BaselinePeriod starting at that period's start. Every
        // exception-specific setting is then reset to fixed values, and none are copied from
        // reportParms.
        setInputs(addInputs(report, reportParms.getInputs()));
        ReportPeriod per = reportParms.getPeriod();
        setPeriod(new ReportPeriod(per.getCustomPeriod(),
                                   per.getStartTime(),
                                   per.getEndTime(),
                                   127,
                                   lex));
        setNormalization(reportParms.getNormalization());
        baselinePeriod = new BaselinePeriod(getPeriod(),
                                            getPeriod().getStartTime(),
                                            1,
                                            lex);
        comparisonMethod = 12;
        upperLimit = .15D;
        // The lower limit mirrors the upper one: 0.15 gives -0.15. A zero or negative upper limit
        // would be copied unchanged.
        lowerLimit = (upperLimit > 0) ? -upperLimit : upperLimit;
        maxExceptions = 1000;
        temperatureColor = 6;
        // 6 * 60 gives 360 minutes, which getRollupIntervalMillis turns into 21,600,000 ms.
        rollupIntervalMinutes = 6 * 60;
        daysOfWeek = 0x7F;
        startHr = 0;
        startMin = 0;
        endHr = 24;
        endMin = 0;
        exclusive = false;
        useTemperatureCorrection = false;
        setDataCleanse(reportParms.getDataCleanse());
        setDataCleanseWindow(reportParms.getDataCleanseWindow());
        setDataCleansePercentage(reportParms.getDataCleansePercentage());
    }

    /**
     * Fields are read in exactly the order saveParams writes them, starting with the baseline
     * period. Reordering either method breaks stored data. The method always returns true, and
     * read failures surface as exceptions.
     */
    public boolean loadParams(EasSession session, DataInput input)
        throws IOException, EasException
    {
        baselinePeriod = new BaselinePeriod(lex);
        baselinePeriod.load(input);
        // The baseline is given whatever report period this object holds at the time of the call.
        baselinePeriod.setReportPeriod(getReportPeriod());
        rollupIntervalMinutes = input.readInt();
        lowerLimit = input.readDouble();
        upperLimit = input.readDouble();
        comparisonMethod = input.readInt();
        maxExceptions = input.readInt();
        useTemperatureCorrection = input.readBoolean();
        temperatureColor = input.readInt();

        // This int is either the VERSION marker, in which case the days value and the time window
        // follow, or a days value from the older layout, in which case nothing more is read.
        int i = input.readInt();

        if (i != ExceptionReportParameters.VERSION)
        {
            // first parameter was daysOfWeek
            daysOfWeek = i;
            // An older stream has no time window, so it is reset to 0:00 through 24:00,
            // non-exclusive, the same values as the field defaults.
            startHr = 0;
            startMin = 0;
            endHr = 24;
            endMin = 0;
            exclusive = false;
        }
        else
        {
            daysOfWeek = input.readInt();
            startHr = input.readInt();
            startMin = input.readInt();
            endHr = input.readInt();
            endMin = input.readInt();
            exclusive = input.readBoolean();
        }

        return true;
    }

    /**
     * Always writes the newer layout, with the VERSION marker, so anything saved here is read back
     * through the else branch of loadParams.
     */
    public void saveParams(DataOutput output)
        throws IOException
    {
        baselinePeriod.save(output);
        output.writeInt(rollupIntervalMinutes);
        output.writeDouble(lowerLimit);
        output.writeDouble(upperLimit);
        output.writeInt(comparisonMethod);
        output.writeInt(maxExceptions);
        output.writeBoolean(useTemperatureCorrection);
        output.writeInt(temperatureColor);

        output.writeInt(ExceptionReportParameters.VERSION);
        output.writeInt(daysOfWeek);
        output.writeInt(startHr);
        output.writeInt(startMin);
        output.writeInt(endHr);
        output.writeInt(endMin);
        output.writeBoolean(exclusive);
    }

    public String toString()
    {
        // Lists the period, baseline, rollup, limits, comparison and cap only; the temperature and
        // time-filter settings are left out.
        StringBuffer buffer = new StringBuffer(128);
        buffer.append("Exception Report\n");
        buffer.append("  Report Period       : ").append(getReportPeriod()).append("\n");
        buffer.append("  Baseline Period     : ").append(getBaselinePeriod()).append("\n");
        buffer.append("  Rollup Interval     : ").append(getRollupIntervalMinutes()).append("\n");
        buffer.append("  Lower Limit         : ").append(getLowerLimit()).append("\n");
        buffer.append("  Upper Limit         : ").append(getUpperLimit()).append("\n");
        buffer.append("  Comparison          : ").append(getComparisonMethod()).append("\n");
        buffer.append("  Max                 : ").append(getMaxExceptions()).append("\n");
        return buffer.toString();
    }

    //////////////////////////////////////////////////////////////////
    // Accessors
    //////////////////////////////////////////////////////////////////

    public ReportPeriod getReportPeriod()
    {
        // Same value as getPeriod(); the name only pairs it with getBaselinePeriod.
        return super.getPeriod();
    }

    public void setBaselinePeriod(BaselinePeriod s)
    {
        baselinePeriod = s;
    }
    public BaselinePeriod getBaselinePeriod()
    {
        return baselinePeriod;
    }

    public void setRollupIntervalMinutes(int s)
    {
        rollupIntervalMinutes = s;
    }
    public int getRollupIntervalMinutes()
    {
        return rollupIntervalMinutes;
    }
    public long getRollupIntervalMillis()
    {
        // The minutes are widened to long before multiplying, so large intervals do not overflow
        // int: 15 minutes gives 900,000 ms.
        return (long) getRollupIntervalMinutes() * 60 * 1000;
    }

    public void setLowerLimit(double s)
    {
        lowerLimit = s;
    }
    public double getLowerLimit()
    {
        return lowerLimit;
    }

    public void setUpperLimit(double s)
    {
        upperLimit = s;
    }
    public double getUpperLimit()
    {
        return upperLimit;
    }

    public void setComparisonMethod(int s)
    {
        comparisonMethod = s;
    }
    public int getComparisonMethod()
    {
        return comparisonMethod;
    }

    public void setMaxExceptions(int s)
    {
        maxExceptions = s;
    }
    public int getMaxExceptions()
    {
        return maxExceptions;
    }

    public void setTemperatureColor(int s)
    {
        temperatureColor = s;
    }
    public int getTemperatureColor()
    {
        return temperatureColor;
    }

    public boolean useTemperatureCorrection()
    {
        return useTemperatureCorrection;
    }
    public void setUseTemperatureCorrection(boolean s)
    {
        useTemperatureCorrection = s;
    }

    public void setDaysOfWeek(int s)
    {
        daysOfWeek = s;
    }
    public int getDaysOfWeek()
    {
        return daysOfWeek;
    }

    public void setStartHour(int s)
    {
        startHr = s;
    }
    public int getStartHour()
    {
        return startHr;
    }

    public void setStartMinute(int s)
    {
        startMin = s;
    }
    public int getStartMinute()
    {
        return startMin;
    }

    /**
     * The setters store values as given. The default end of 24:00 together with a start of 0:00
     * spans the whole day.
     */
    public void setEndHour(int s)
    {
        endHr = s;
    }
    public int getEndHour()
    {
        return endHr;
    }

    public void setEndMinute(int s)
    {
        endMin = s;
    }
    public int getEndMinute()
    {
        return endMin;
    }

    public void setExclusive(boolean s)
    {
        exclusive = s;
    }
    public boolean getExclusive()
    {
        return exclusive;
    }
}
