/*
 * Holds the settings of a correlation report. These are the sampling interval in minutes, the two
 * chosen inputs with a lag for the second, and options for the regression line and forecast, on
 * top of the shared ReportParameters. saveParams writes the fields in a fixed binary order and
 * loadParams reads them back in the same order. The two chosen inputs are stored as positions in
 * the current inputs array, so the inputs must be in place before loading. load copies the shared
 * settings from another report's parameters.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.RegularTimeParameters;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.api.TimeInterval;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class CorrelationReportParameters extends ReportParameters implements ReportConst
{
  public final static int DEFAULT_INTERVAL = 15; // minutes
  
  private int interval = DEFAULT_INTERVAL;
 
  private ReportInput corr1;
  private ReportInput corr2;
  /**
   * Lag of the second input relative to the first, in samples at the report interval.
   */
  private int         corr2lag;
  
  private boolean     showRegression = true;
  private boolean     customRegression = false;
  private double      slope;
  private double      offset;
  private boolean     customForecast = false;
  private double      forecast;
  private boolean     xForecast = true;
  private boolean     yForecast = false;
  /**
   * Starts at -1 until a value is supplied by the constructor or by loadParams.
   */
  private double      granularity = -1;
  private boolean     xGranularity = true;
  private boolean     yGranularity = false;
  
  /**
   * Leaves every report-specific field at its default. The inputs and the other values are
   * expected to come later from load or loadParams.
   */
  public CorrelationReportParameters(Lexicon lex)
  {
    this.lex = lex;
  }
  
  public CorrelationReportParameters(ReportInput[] inputs, ReportPeriod period,
                                     int interval,
                                     int normalization, double normalizingValue, 
                                     BUnit eac,
                                     ReportInput corr1,
                                     ReportInput corr2,
                                     int corr2lag,
                                     boolean customRegression, double slope, double offset,
                                     boolean showRegression,
                                     boolean customForecast, double forecast,
                                     boolean xForecast, boolean yForecast, double granularity,
                                     boolean xGranularity, boolean yGranularity,
                                     Lexicon lex, boolean dataCleanse, int dataCleanseWindow, double dataCleansePercentage)
  {
    super(inputs, period, normalization, normalizingValue, eac, false, lex, dataCleanse, dataCleanseWindow, dataCleansePercentage);
     
    this.interval = interval;
    
    this.corr1 = corr1;
    this.corr2 = corr2;
    this.corr2lag = corr2lag;
    
    this.customRegression = customRegression;
    this.slope = slope;
    this.offset = offset;
    this.showRegression = showRegression;
    
    this.customForecast = customForecast;
    this.forecast = forecast;
    this.xForecast = xForecast;
    this.yForecast = yForecast;
    this.granularity = granularity;
    this.xGranularity = xGranularity;
    this.yGranularity = yGranularity;
  }
  
  public void load(EasReport report, ReportParameters params)
  {
    // Adapts the inputs to this report and rebuilds the period from the other report's custom flag
    // and start and end times. The data-cleanse settings are copied unchanged.
    setInputs(addInputs(report, params.getInputs()));
    ReportPeriod period = params.getPeriod();
    setPeriod(new ReportPeriod(period.getCustomPeriod(), period.getStartTime(), period.getEndTime(), 0x007F, lex));
    int normalization = params.getNormalization();
    // only floor area (2) and weather (4) normalization carry over
    if (normalization == 2 || normalization == 4)
    {
      setNormalization(normalization);
    }
    else
    {
      setNormalization(0);
    }
    setDataCleanse(params.getDataCleanse());
    setDataCleanseWindow(params.getDataCleanseWindow());
    setDataCleansePercentage(params.getDataCleansePercentage());
  }
  
  public ReportInput getCorrelationInput1()
  {
    return corr1;
  }

  public ReportInput getCorrelationInput2()
  {    
    return corr2;
  }
  
  public boolean showRegressionLine()
  {
    return showRegression;
  }

  public int getCorrelation2Lag()
  {
    return corr2lag;
  }
  
  public int getInterval()
  {
    return interval;
  }
  
  public long getIntervalMillis()
  {
    // Converts minutes to milliseconds in long arithmetic, so large intervals cannot overflow an
    // int. Example: 15 gives 15 * 60 * 1000 = 900000.
    return interval * 60L * 1000L;  
  }
  
  /**
   * The zone comes from the data point of the first item of the first input, which must be a
   * SiteDataPoint. With no inputs, or when that lookup throws EasException, the local zone is
   * used.
   */
  public BTimeZone getTimeZone()
  {
    try
    {
      return getInputs() == null || getInputs().length == 0 ? 
                BTimeZone.getLocal() :
                ((SiteDataPoint)getInputs()[0].getInputItem(0)).getDataPoint().getTimeZone();
    }
    catch(EasException e)
    {
      e.printStackTrace();
      return BTimeZone.getLocal();
    }
  }
  
  /**
   * Builds regular sampling over the report period, using the interval in minutes and the zone
   * picked by getTimeZone.
   */
  public RegularTimeParameters getTimeParameters()
  {
    return new RegularTimeParameters(getPeriod().getStartTime(),
                                     getPeriod().getEndTime(), 
                                     new TimeInterval(getInterval(), 3), 
                                     getTimeZone());
  }
  
  public boolean getCustomRegression()
  {
    return customRegression;
  }
  
  public double getSlope() 
  {
    return slope;  
  }

  public double getOffset()
  {
    return offset;
  }
  
  public boolean getCustomForecast()
  {
    return customForecast;    
  }
 
  public double getForecast()
  {
    return forecast;  
  }
  
  public boolean getXForecast()
  {
    return xForecast;
  }
 
  public boolean getYForecast()
  {
    return yForecast;
  }

  public double getGranularity()
  {
    return granularity;
  }
  
  public boolean getXGranularity()
  {
    return xGranularity;  
  }
  
  public boolean getYGranularity()
  {
    return yGranularity;
  }
  
  /**
   * Must read in exactly the order of saveParams, or every later field is misread. A stored index
   * of -1 leaves corr1 or corr2 unchanged rather than clearing it. A stored index is looked up in
   * the current inputs array, so it must be set already and large enough. It always returns true.
   */
  public boolean loadParams(EasSession session, DataInput in) throws IOException, EasException
  {
    ReportInput[] inputs = getInputs();
    int index;
    
    interval = in.readInt();
    
    int bogus1 = 0,
        bogus2 = 0;
    
    index = in.readInt();
    if(index >= 0)
    {
      corr1 = inputs[index];
    }
    index = in.readInt();
    if(index >= 0)
    {
      corr2 = inputs[index];
    }
    
    corr2lag         = in.readInt();
    showRegression   = in.readBoolean();
    customRegression = in.readBoolean();
    slope            = in.readDouble();
    offset           = in.readDouble();
    customForecast   = in.readBoolean();
    forecast         = in.readDouble();
    xForecast        = in.readBoolean();
    yForecast        = in.readBoolean();
    granularity      = in.readDouble();
    xGranularity     = in.readBoolean();
    yGranularity     = in.readBoolean();
    
    return true;
  }
  
  public void saveParams(DataOutput out) throws IOException
  {
    out.writeInt(interval);
    
    out.writeInt(getIndexOf(corr1));
    out.writeInt(getIndexOf(corr2));
    out.writeInt(corr2lag);
    out.writeBoolean(showRegression);
    out.writeBoolean(customRegression);
    out.writeDouble(slope);
    out.writeDouble(offset);
    out.writeBoolean(customForecast);
    out.writeDouble(forecast);
    out.writeBoolean(xForecast);
    out.writeBoolean(yForecast);
    out.writeDouble(granularity);
    out.writeBoolean(xGranularity);
    out.writeBoolean(yGranularity);
  }
  
  /**
   * Matches by reference, not equals. It returns -1 when the inputs are null, when the input is
   * absent, or when it is null. loadParams treats -1 as no selection.
   */
  private int getIndexOf(ReportInput input)
  {
    ReportInput[] inputs = getInputs();
    if(inputs != null)
    {
      for(int i = 0; i < inputs.length; i++)
      {
        if(inputs[i] == input)
        {
          return i;
        }
      }
    }
    
    return -1;
  }

  /**
   * Summarises only the period and normalization. A normalization code other than 0, 1, 2 or 4
   * leaves the text after the label empty.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer(128);
    
    buffer.append("Correlation Report\n");
    buffer.append("  Period       : ").append(getPeriod()).append("\n");
    buffer.append("  Normalization: ");
      
    switch(getNormalization())
    {
      case 0: buffer.append("none");       
        break;
      case 1: buffer.append("baseline");   
        break;
      case 2: buffer.append("floor area");
        break;
      case 4: buffer.append("weather");    
        break;

    }

    return buffer.toString();
  }
}
