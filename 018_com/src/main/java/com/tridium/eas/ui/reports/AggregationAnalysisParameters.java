/*
 * Report parameters for the monthly aggregation report: the shared settings live in
 * ReportParameters, and this class adds only the charted-value code. loadParams and saveParams
 * persist that code as a single int. load adapts another report's parameters by snapping their
 * period to the whole calendar year in which it starts.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.ReportPeriod;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class AggregationAnalysisParameters
  extends ReportParameters
{
  /**
   * Stays TOTAL unless the full constructor or loadParams sets it.
   */
  private int chartValue = AggregationAnalysis.TOTAL;

  public AggregationAnalysisParameters(Lexicon lex)
  {
    super();
    this.lex = lex;
  }

  public AggregationAnalysisParameters(ReportInput[] inputs,
                                       ReportPeriod period,
                                       int normalization,
                                       double normTemp,
                                       BUnit normTempUnit,
                                       int chartValue,
                                       Lexicon lexicon,
                                       boolean dataCleanse,
                                       int dataCleanseWindow,
                                       double dataCleansePercentage)
  {
    super(inputs, period, normalization, normTemp, normTempUnit, false, lexicon,
          dataCleanse, dataCleanseWindow, dataCleansePercentage);
    this.chartValue = chartValue;
  }

  public int getChartValue()  { return chartValue; }

  public void load(EasReport report,
                   ReportParameters numericIntoTrending)
  {
    // Inputs are rebuilt through addInputs for the target report; chartValue is not copied from
    // the source and keeps its current value.
    ReportInput[] inputs = addInputs(report, numericIntoTrending.getInputs());
    setInputs(inputs);

    int year = numericIntoTrending.getPeriod().getStartTime().getYear();
    // A source period starting 15 March 2022 becomes 1 January 2022 to 1 January 2023.
    setPeriod(new ReportPeriod(new EasLocalTime(year, 0, 1), new EasLocalTime(year+1, 0, 1), 0x007f, lex));
    setNormalization(numericIntoTrending.getNormalization());
    setNormalTemperature(numericIntoTrending.getNormalTemperature());
    setNormalTemperatureUnit(numericIntoTrending.getNormalTemperatureUnit());
    setDataCleanse(numericIntoTrending.getDataCleanse());
    setDataCleanseWindow(numericIntoTrending.getDataCleanseWindow());
    setDataCleansePercentage(numericIntoTrending.getDataCleansePercentage());
  }

  protected boolean loadParams(EasSession session, DataInput input)
      throws IOException, EasException
  {
    // Reads exactly one int, in the same order saveParams writes it, and always reports success.
    chartValue = input.readInt();
    return true;
  }

  protected void saveParams(DataOutput output)
      throws IOException
  {
    output.writeInt(chartValue);
  }
}
