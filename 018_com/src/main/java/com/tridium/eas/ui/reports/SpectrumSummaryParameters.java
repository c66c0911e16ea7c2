/*
 * Report parameters for the spectrum summary, made of the base inputs, period and data-cleanse
 * settings plus low, middle and high ValueColors. saveParams writes the colors and loadParams
 * reads them back in the same low, middle, high order, while load converts another report's
 * parameters and resets the colors to blue, white and red.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.ui.widgets.ValueColor;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.util.Lexicon;

public class SpectrumSummaryParameters 
  extends ReportParameters
{
  /**
   * Leaves the colors unset until loadParams or load fills them; createEmptyParameters uses this
   * form.
   */
  public SpectrumSummaryParameters(Lexicon lex)
  {
    this.lex = lex;
  }

  public SpectrumSummaryParameters(
      ReportInput[] inputs, 
      ReportPeriod period, 
      ValueColor low,
      ValueColor middle,
      ValueColor high,
      Lexicon lex,
      boolean dataCleanse, 
      int dataCleanseWindow, 
      double dataCleansePercentage)
  {
    super(inputs, 
        period, 
        0,
        lex, 
        dataCleanse, 
        dataCleanseWindow, 
        dataCleansePercentage);
    this.low = low;
    this.middle = middle;
    this.high = high;
  }

  /**
   * Copies the inputs through addInputs and rebuilds the period from the source's custom period
   * and its start and end times. It keeps the data-cleanse settings but not the source's colors.
   */
  public void load(EasReport report, ReportParameters params)
  {
    ReportInput[] inputs = params.getInputs();
    setInputs(addInputs(report, inputs));

    ReportPeriod period = params.getPeriod();
    setPeriod(new ReportPeriod(period.getCustomPeriod(),
                               period.getStartTime(),
                               period.getEndTime(),
                               127,
                               lex));

    low = new ValueColor(Color.blue);
    middle = new ValueColor(Color.white);
    high = new ValueColor(Color.red);

    setDataCleanse(params.getDataCleanse());
    setDataCleanseWindow(params.getDataCleanseWindow());
    setDataCleansePercentage(params.getDataCleansePercentage());
  }

  public ValueColor getLowValueColor() { return low; }
  public ValueColor getMiddleValueColor() { return middle; }
  public ValueColor getHighValueColor() { return high; }

  /**
   * The reading order must match saveParams exactly; this method always reports success.
   */
  public boolean loadParams(EasSession session, DataInput in)
    throws IOException, EasException
  {
    low = new ValueColor();
    low.load(in);
    middle = new ValueColor();
    middle.load(in);
    high = new ValueColor();
    high.load(in);
    return true;
  }

  public void saveParams(DataOutput out)
    throws IOException
  {
    low.save(out);
    middle.save(out);
    high.save(out);
  }

  private ValueColor low;
  private ValueColor middle;
  private ValueColor high;
}
