/*
 * Holds the settings of an average profile report. These are the inherited inputs, period,
 * normalization and data cleansing, plus a sampling interval in minutes and a baseline definition:
 * its period, source input, renamed copy, apply flag and chart colour index. saveParams writes a
 * versioned record and loadParams reads it back. loadParams also accepts older records whose first
 * int is the interval instead of the version marker. The baseline source is stored as an index
 * into the inputs, so the inputs and period must be set before loadParams runs.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.BaselineReportPeriod;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.ui.chart.ChartColors;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * Report parameters for an average profile report.
 *
 */
public class AvgProfileParameters
  extends ReportParameters
{

public AvgProfileParameters(Lexicon lex)
{
  this.lex = lex;
}


public AvgProfileParameters(ReportInput[] inputs,
                            ReportPeriod period,
                            int interval,
                            int normalization,
                            double normalTemperature,
                            BUnit normalTemperatureUnit,
                            BaselineReportPeriod baselinePeriod,
                            ReportInput baselineSource,
                            ReportInput baseline,
                            boolean applyBaseline,
                            int baselineColor,
                            Lexicon lex,
                            boolean dataCleanse,
                            int dataCleanseWindow,
                            double dataCleansePercentage)
{
  super(inputs, period, normalization, normalTemperature,
        normalTemperatureUnit, false, lex, dataCleanse, dataCleanseWindow,
        dataCleansePercentage);
  this.interval = interval;
  this.baselinePeriod = baselinePeriod;
  this.baselineSource = baselineSource;
  this.baseline = baseline;
  this.applyBaseline = applyBaseline;
  this.baselineColor = baselineColor;
}


/**
 * Load parameters from an average profile report.
 */
public void load(EasReport report, ReportParameters params)
{
  // Copies only the inherited settings from another report's parameters; the interval and every
  // baseline field keep their current values.
  setInputs(addInputs(report, params.getInputs()));
  setPeriod(params.getPeriod());
  setNormalization(params.getNormalization());
  setNormalTemperature(params.getNormalTemperature());
  setNormalTemperatureUnit(params.getNormalTemperatureUnit());
  setDataCleanse(params.getDataCleanse());
  setDataCleanseWindow(params.getDataCleanseWindow());
  setDataCleansePercentage(params.getDataCleansePercentage());
}


/**
 * Get the interval (in minutes) for an average profile report.
 */
public int getInterval()
{
  return interval;
}


public BaselineReportPeriod getBaselinePeriod()
{
  return baselinePeriod;
}


public ReportInput getBaselineSource()
{
  return baselineSource;
}


public ReportInput getBaseline()
{
  return baseline;
}


public boolean getApplyBaseline()
{
  return applyBaseline;
}


/**
 * Get the baseline color as index into the chart colors.
 */
public int getBaselineColor()
{
  return baselineColor;
}


public boolean loadParams(EasSession s, DataInput in)
  throws IOException, EasException
{
  // Any value other than VERSION is taken as the interval written in the older layout, which
  // carried no other fields.
  int ver = in.readInt();
  if (ver == VERSION)
  {
    interval = in.readInt();
    baselinePeriod = new BaselineReportPeriod(lex);
    baselinePeriod.load(in);
    // Ties the baseline period to the report period, which must therefore already be loaded.
    baselinePeriod.setReferencePeriod(getPeriod());
    applyBaseline = in.readBoolean();
    baselineColor = in.readInt();
    boolean nullBaseline = in.readBoolean();
    if (!nullBaseline)
    {
      // The index refers to the inputs array, which must already be loaded; -1 (source not found
      // when saving) leaves no baseline, and the saved name is then read and discarded.
      int index = in.readInt();
      if (index >= 0)
      {
        this.baselineSource = getInputs()[index];
        // The baseline is a copy of the source input, renamed from the record and recoloured from
        // the stored index; for example, a saved index of 2 selects getInputs()[2].
        this.baseline = this.baselineSource.getCopy();
        this.baseline.setName(in.readUTF());
        this.baseline.setColor(ChartColors.getColor(getBaselineColor()));
      }
      else
        in.readUTF();
    }
  }
  else
  {
    // old file format, backward compatibility
    interval = ver;
    baselinePeriod = null;
    // Older records carry no baseline, so the defaults match the field initializers: apply is on,
    // the colour is the last chart colour, and there is no source.
    applyBaseline = true;
    baselineColor = ChartColors.getColorCount() - 1;
    baselineSource = null;
    baseline = null;
  }
  // Always reports success; read failures surface as IOException or EasException.
  return true;
}


public void saveParams(DataOutput out)
  throws IOException
{
  // The write order must match the read order in loadParams: version, interval, baseline period,
  // apply flag, colour, null marker, then index and name.
  out.writeInt(VERSION);
  out.writeInt(interval);
  // One read from the older format is null, so a default baseline period is written instead.
  BaselineReportPeriod bp = baselinePeriod;
  if (bp == null)
  {
    bp = new BaselineReportPeriod(lex);
    bp.setReferencePeriod(getPeriod());
  }
  bp.save(out);
  out.writeBoolean(applyBaseline);
  out.writeInt(baselineColor);
  if (baselineSource == null)
    out.writeBoolean(true);
  else
  {
    out.writeBoolean(false);
    // Matches inputs by identity; a source that is not among the inputs is written as -1, which
    // loadParams reads as no baseline while skipping the name.
    out.writeInt(getIndexOf(baselineSource));
    out.writeUTF(baseline.getName());
  }
}


private int getIndexOf(ReportInput input)
{
  ReportInput[] inputs = getInputs();
  if (inputs != null)
  {
    for (int i = 0; i < inputs.length; i++)
    {
      if (inputs[i] == input)
        return i;
    }
  }
  return -1;
}


/**
 * Get the time zone for these parameters.
 */
public BTimeZone getTimeZone()
{
  // The zone comes from the first item of the first input; with no inputs, or on any failure such
  // as an item that is not a SiteDataPoint, the local zone is used.
  if (getInputs() == null || getInputs().length == 0)
    return BTimeZone.getLocal();
  try
  {
    SiteDataPoint sp = (SiteDataPoint)getInputs()[0].getInputItem(0);
    return sp.getDataPoint().getTimeZone();
  }
  catch (Exception ex)
  {
    ex.printStackTrace();
    return BTimeZone.getLocal();
  }
}


//------------------------------------------------------------------------
// Attributes
//------------------------------------------------------------------------

private int interval = DEFAULT_INTERVAL;
private BaselineReportPeriod baselinePeriod = null;
private ReportInput baselineSource = null;
private ReportInput baseline = null;
private boolean applyBaseline = true;
private int baselineColor = ChartColors.getColorCount() - 1;

/**
 * In minutes; at 15, a day's profile has 24 * (60 / 15) = 96 rows.
 */
public static final int DEFAULT_INTERVAL = 15;
/**
 * Written first by saveParams, and it is how loadParams tells the current layout from the older
 * one.
 */
public static final int VERSION = 411;

}
