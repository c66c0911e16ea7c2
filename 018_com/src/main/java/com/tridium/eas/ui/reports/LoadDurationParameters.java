/*
 * Holds the settings for the load duration report on top of the shared report parameters: the
 * display interval, the number of plotted points, and the baseline settings (period, source input,
 * its renamed copy, apply flag and color index). load pulls the shared settings from another
 * ReportParameters. The two time-parameter getters build regular time parameters in the time zone
 * of the first input's first data point. saveParams and loadParams must write and read fields in
 * the same order, and loadParams needs the inputs already set, because the baseline source is
 * stored as an index into them.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.BaselineReportPeriod;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.RegularTimeParameters;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.api.TimeInterval;
import com.tridium.eas.ui.chart.ChartColors;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * Handles transition of parameters between load duration screens
 */
public class LoadDurationParameters
    extends ReportParameters
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    public static final int DEFAULT_INTERVAL = LoadDurationSeries.HOURS;
    /**
     * Holds one of the LoadDurationSeries constants MINUTES, HOURS, DAYS or PERCENTAGE.
     */
    private int interval           = DEFAULT_INTERVAL;
    private int numPlottedPoints   = 100;

    private BaselineReportPeriod baselinePeriod = null;
    private ReportInput baselineSource          = null;
    private ReportInput baseline                = null;
    private boolean     applyBaseline           = true;
    /**
     * This is a palette index, later turned into a color by ChartColors.getColor; the default is
     * the last palette entry.
     */
    private int         baselineColor           = ChartColors.getColorCount()-1;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

    public LoadDurationParameters(Lexicon lex)
    {
        this.lex = lex;
    }

    /** Create parameters with all fields */
    public LoadDurationParameters(ReportInput[] inputs, ReportPeriod period, int interval, int numPlottedPoints,
                                  int normalization, double normTemp, BUnit normTempUnit,
                                  BaselineReportPeriod baselinePeriod, ReportInput baselinePointLocator,
                                  ReportInput baseline, boolean applyBaseline, int baselineColor, Lexicon lex,
                                  boolean dataCleanse, int dataCleanseWindow, double dataCleansePercentage)
    {
        super(inputs, period, normalization, normTemp, normTempUnit, false, lex, dataCleanse, dataCleanseWindow,
              dataCleansePercentage);

        this.interval         = interval;
        this.numPlottedPoints = numPlottedPoints;

        this.baselinePeriod    = baselinePeriod;
        // baselineSource is the input the baseline came from; baseline is a separate object that
        // carries its own name and color.
        this.baselineSource    = baselinePointLocator;
        this.baseline          = baseline;
        this.applyBaseline     = applyBaseline;
        this.baselineColor     = baselineColor;
    }

////////////////////////////////////////////////////////////////
// Access methods
////////////////////////////////////////////////////////////////

    public void load(EasReport report, ReportParameters params)
    {
        // Copies only the shared report settings, passing inputs through addInputs with the given
        // report; interval, point count and baseline fields keep their current values.
        setInputs(addInputs(report, params.getInputs()));
        setPeriod(params.getPeriod());
        setNormalization(params.getNormalization());
        setNormalTemperature(params.getNormalTemperature());
        setNormalTemperatureUnit(params.getNormalTemperatureUnit());
        setDataCleanse(params.getDataCleanse());
        setDataCleanseWindow(params.getDataCleanseWindow());
        setDataCleansePercentage(params.getDataCleansePercentage());
    }

    public int getInterval() { return interval; }

    public int getNumPlottedPoints() { return numPlottedPoints; }

    public BaselineReportPeriod getBaselinePeriod() { return baselinePeriod; }

    public ReportInput getBaselineSource() { return baselineSource; }

    public ReportInput getBaseline() { return baseline; }

    public boolean getApplyBaseline() { return applyBaseline; }

    public int getBaselineColor() { return baselineColor; }

    public RegularTimeParameters getTimeParameters()
    {
        // Needs a non-null period; both the start and end times come from it.
        return new RegularTimeParameters(getPeriod().getStartTime(), getPeriod().getEndTime(),
                                         new TimeInterval(15L, 3),
                                         getTimeZone());
    }

    public RegularTimeParameters getBaselineTimeParameters()
    {
        // Needs baselinePeriod to be set, which after the Lexicon-only constructor happens only
        // once loadParams has run.
        return new RegularTimeParameters(getBaselinePeriod().getStartTime(),
                                         getBaselinePeriod().getEndTime(),
                                         new TimeInterval(15L, 3),
                                         getTimeZone());
    }

    private BTimeZone getTimeZone()
    {
        // With no inputs there is no data point to ask, so the local time zone is used.
        if((getInputs() == null) || (getInputs().length == 0))
            return BTimeZone.getLocal();
        try
        {
            ReportInput input = getInputs()[0];
            // Only the first item of the first input decides the zone, and it is cast to
            // SiteDataPoint; an EasException is printed and the local zone is used instead.
            SiteDataPoint pt = (SiteDataPoint)input.getInputItem(0);
            return pt.getDataPoint().getTimeZone();
        }
        catch(EasException ee)
        {
            ee.printStackTrace();
            return BTimeZone.getLocal();
        }
    }


    //////////////////////////////////////////////////////////////////////
    // Persistance
    //////////////////////////////////////////////////////////////////////

    public boolean loadParams(EasSession session, DataInput in)
        throws IOException, EasException
    {
        //Note: by the time this is called, the ReportInputs have been loaded
        interval = in.readInt();
        // Read order must mirror saveParams: interval, point count, baseline period, apply flag,
        // color index, the null flag, then the index and name when a source exists.
        numPlottedPoints = in.readInt();

        //baseline stuff
        baselinePeriod = new BaselineReportPeriod(lex);
        baselinePeriod.load(in);
        // Ties the baseline period to the report period that was loaded with the inputs before
        // this call.
        baselinePeriod.setReferencePeriod(getPeriod());
        applyBaseline = in.readBoolean();
        baselineColor = in.readInt();

        // True means no baseline source was saved, and nothing more follows in the stream.
        boolean baselineSourceIsNull = in.readBoolean();
        if (!baselineSourceIsNull)
        {
            int inputIndex = in.readInt();
            // A negative index means the source was not among the inputs at save time. The name
            // string is still written in that case, so it is read and discarded.
            if (inputIndex >= 0)
            {
                // Rebuilds the baseline as a copy of the saved input; for example, index 1 copies
                // the second input, then applies the saved name and the color from the index read
                // above.
                baselineSource = getInputs()[inputIndex];
                baseline = baselineSource.getCopy();
                baseline.setName(in.readUTF());
                baseline.setColor(ChartColors.getColor(getBaselineColor()));
            }
            else
                in.readUTF();
        }

        // Returns true whenever it finishes; problems are reported only by the declared
        // exceptions.
        return true;
    }

    public void saveParams(DataOutput out)
        throws IOException
    {
        // Write order is the contract that loadParams reads back.
        out.writeInt(interval);
        out.writeInt(numPlottedPoints);

        //baseline stuff
        baselinePeriod.save(out);
        out.writeBoolean(applyBaseline);
        out.writeInt(baselineColor);

        // The flag is written as true for "no source", matching the check in loadParams.
        if (baselineSource == null)
        {
            out.writeBoolean(true);
        }
        else
        {
            out.writeBoolean(false);
            // Returns -1 when the source is no longer among the inputs. loadParams then reads the
            // name and discards it.
            out.writeInt(getIndexOf(baselineSource));
            out.writeUTF(baseline.getName());
        }
    }

    /**
     * Matches by reference, not equals, so only the exact input instance held in the inputs array
     * is found.
     */
    private int getIndexOf(ReportInput find)
    {
        ReportInput[] ins = getInputs();
        if (ins != null)
            for (int i = 0; i < ins.length; i++)
                if (ins[i] == find)
                    return i;
        return -1;
    }
}
