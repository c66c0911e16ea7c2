/*
 * Holds the settings shared by every report type: the inputs, the report period, a normalization
 * bit set, the normal temperature and its unit, an auto run flag and data cleansing settings.
 * Subclasses add their own fields through loadParams and saveParams, which the final load and save
 * call after the shared fields, so the common part of the stream always comes first. addInputs
 * filters inputs against a report's rules before adding them, and createParametersForId maps a
 * report id to the matching subclass.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.cost.ui.reports.contribution.CostContributionParameters;
import com.tridium.eas.cost.ui.reports.ranking.CostRankingParameters;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * Enterprise Report System
 *
 */
public abstract class ReportParameters implements ReportConst
{
/*-------------------------------------------------------------------------*/

  public ReportParameters()
  {
  }

/*-------------------------------------------------------------------------*/

  /**
   * Uses a normal temperature of 65 fahrenheit and
   * disables auto run.
   */
  public ReportParameters(ReportInput[] inputs,
                          ReportPeriod period,
                          int normalization,
                          Lexicon lexicon,
                          boolean dataCleanse,
                          int dataCleanseWindow,
                          double dataCleansePercentage)
  {
    this(inputs,
          period,
          normalization,
          65.0,
          BUnit.getUnit("fahrenheit"),
          false, // auto run disabled
          lexicon,
          dataCleanse,
          dataCleanseWindow,
          dataCleansePercentage);
  }

  /**
   * Constructor. Uses a normal temperature of 65 fahrenheit.
   */
  public ReportParameters(ReportInput[] inputs,
                          ReportPeriod period,
                          int normalization,
                          boolean autoRun,
                          Lexicon lexicon,
                          boolean dataCleanse,
                          int dataCleanseWindow,
                          double dataCleansePercentage)
  {
    this(inputs,
          period,
          normalization,
          65.0,
          BUnit.getUnit("fahrenheit"),
          autoRun,
          lexicon,
          dataCleanse,
          dataCleanseWindow,
          dataCleansePercentage);
  }

  /**
   * Stores the inputs array as given, without copying it.
   */
  public ReportParameters(ReportInput[] inputs,
                          ReportPeriod period,
                          int normalization,
                          double normTemperature,
                          BUnit normTemperatureUnit,
                          boolean autoRun,
                          Lexicon lex,
                          boolean dataCleanse,
                          int dataCleanseWindow,
                          double dataCleansePercentage)
  {
    this.inputs = inputs;
    this.period = period;
    this.normalization = normalization;
    this.autoRun = autoRun;
    this.normTemperature = normTemperature;
    this.normTemperatureUnit = normTemperatureUnit;
    this.lex = lex;
    this.dataCleanse = dataCleanse;
    this.dataCleanseWindow = dataCleanseWindow;
    this.dataCleansePercentage = dataCleansePercentage;
  }

/*-------------------------------------------------------------------------*/

  /**
   * Adds to the report those inputs that are compatible with it:
   * each input item must be of an allowed type and data point, and
   * aggregates or multiple inputs are only added where the report
   * allows them.  Returns the report's resulting inputs.
   */
  public ReportInput[] addInputs(EasReport report, ReportInput[] inputs)
  {
    ReportInput input;
    // A null array adds nothing; the return value still reflects whatever inputs the report
    // already holds.
    int count = inputs == null ? 0 : inputs.length;

    // Counts only the inputs accepted during this call, so inputs already on the report do not
    // count against allowMultipleInputs.
    int accepted = 0;
    for( int i = 0; i < count; i++ )
    {
      input = inputs[i];
      boolean allowable = true;
      int inputItemCount = input.getInputItemCount();
      // An input passes only if every one of its items is of the report's item class and, for
      // SiteDataPoint items, the report allows that item's data point; the first failing item ends
      // the check.
      for( int j = 0; j < inputItemCount; j++ )
      {
        ReportInputItem inputItem = input.getInputItem(j);
        if ( !isCompatibleItemType(inputItem, report.getInputItemClass()))
        {
          allowable = false;
          break;
        }
        else if ( inputItem instanceof SiteDataPoint )
        {
          SiteDataPoint sdp = (SiteDataPoint)inputItem;
          if ( !report.allowDataPoint( sdp.getDataPoint() ))
          {
            allowable = false;
            break;
          }
        }
      }

      // Inputs with more than one item are rejected when the report does not allow aggregation.
      if ( allowable && ((inputItemCount > 1) && !report.allowAggregation()) )
        allowable = false;

      // When the report forbids multiple inputs, only the first input that passes in this call is
      // added.
      if ( allowable && ((accepted != 0) && !report.allowMultipleInputs()) )
        allowable = false;

      if ( allowable )
      {
        accepted++;
        report.addInput(input, false);
      }
    }

    // Returns the report's full input list after the additions, not just the inputs accepted here.
    return report.getInputList().getModel().getInputs();
  }

  // custom parameters objects should override this method
  public void load(EasReport report, ReportParameters param)
  {
    // do nothing by default
  }

/*-------------------------------------------------------------------------*/

  public final boolean load(EasSession session, DataInput in)
    throws IOException, EasException
  {
    // The stream order mirrors save: inputs, then the period, then a version marker or a bare
    // normalization value, then the shared fields, then the subclass fields.
    int count = in.readInt();
    ReportInput input;
    ArrayList tmpInputs = new ArrayList();
    boolean success = true;

    for ( int i = 0; i < count; i++ )
    {
      // Each input receives this object's lexicon, so lex must be set before load is called.
      input = new ReportInput(lex);

      try
      {
        // Because input.load runs before success is tested, every input is still read from the
        // stream after an earlier failure. An input whose load returns false is kept with its
        // loaded items; one that throws, including for having no usable items, is left out. Either
        // case makes the result false.
        success = input.load(session, in) && success;
        tmpInputs.add( input );
      }
      catch( EasException e)
      {
        e.printStackTrace();
        success = false;
      }
    }

    inputs = new ReportInput[tmpInputs.size()];
    tmpInputs.toArray(inputs);

    period = new ReportPeriod(lex);
    period.load(in);

    // The three markers are negative; any other value comes from an older record that stored the
    // normalization itself at this position.
    int paramsLoadVersion = in.readInt();
    boolean usePartitions = paramsLoadVersion == PARTITION_PARAMS_VERSION;
    // For example, -411 and -413 both lead to reading the normalization and the cleansing settings
    // next; -412 does the same and then skips an extra long; a value such as 4 is taken as the
    // normalization, with no cleansing settings to read.
    boolean useExpandedNormalization = usePartitions || paramsLoadVersion == DATA_CLEANSE_PARAMS_VERSION || paramsLoadVersion == PARAMS_VERSION;

    // We check if we saved the extended information; older formats store the normalization in place of the version.
    if(useExpandedNormalization)
      normalization = in.readInt();
    else
      normalization = paramsLoadVersion;

    normTemperature = in.readDouble();
    normTemperatureUnit = BUnit.getUnit( in.readUTF() );
    autoRun = in.readBoolean();

    // Records without these fields keep the current values, which on a newly built object are the
    // field defaults.
    if( useExpandedNormalization )
    {
      dataCleanse = in.readBoolean();
      dataCleanseWindow = in.readInt();
      dataCleansePercentage = in.readDouble();
    }

    if(usePartitions)
    {
      // skip the partition value of that format
      in.readLong();
    }

    // Subclass data is read last even if some inputs failed, which keeps the stream aligned; the
    // result is false if either part failed.
    return loadParams(session, in) && success;
  }

  protected abstract boolean loadParams(EasSession s, DataInput in)
    throws IOException, EasException;

/*-------------------------------------------------------------------------*/

  public final void save(DataOutput out)
    throws IOException
  {
    ReportInput input;
    ArrayList tmpInputs = new ArrayList();

    if ( inputs != null )
    {
      for ( int i = 0; i < inputs.length; i++ )
      {
        // Inputs that have an aggregate parent are skipped, so only top-level inputs are stored.
        if ( inputs[i].getAggregateParent() == null )
        {
          tmpInputs.add( inputs[i] );
        }
      }
    }

    out.writeInt( tmpInputs.size() );

    for ( Iterator iter = tmpInputs.iterator(); iter.hasNext(); )
    {
      input = (ReportInput)iter.next();
      input.save(out);
    }

    period.save(out);
    // Always writes the newest marker, so saved records are read back through the expanded path,
    // with no partition value.
    out.writeInt(PARAMS_VERSION);
    out.writeInt(normalization);
    out.writeDouble(normTemperature);
    // Both normTemperatureUnit and period must be set, because save uses them without a null
    // check.
    out.writeUTF( normTemperatureUnit.getUnitName() );
    out.writeBoolean(autoRun);
    out.writeBoolean( dataCleanse );
    out.writeInt( dataCleanseWindow );
    out.writeDouble( dataCleansePercentage );

    // subclass parameters are always written last
    saveParams(out);
  }

  protected abstract void saveParams(DataOutput out)
    throws IOException;

/*-------------------------------------------------------------------------*/

  public int getInputCount()
  {
    return inputs == null ? 0 : inputs.length;
  }

  public ReportInput[] getInputs()
  {
    return inputs;
  }

  public ReportPeriod getPeriod()
  {
    return period;
  }

  public int getNormalization()
  {
    return normalization;
  }

  public boolean isNormalizedByTemperature()
  {
    // Normalization is a bit set: this method tests the bit with value 4 and
    // isNormalizedByFloorArea tests 2, so both can be on at once, as with 6.
    return (getNormalization() & 4) > 0;
  }

  public boolean isNormalizedByFloorArea()
  {
    return (getNormalization() & 2) > 0;
  }

  public boolean isAutoRun()
  {
    return autoRun;
  }

  public void setAutoRun(boolean autoRun)
  {
    this.autoRun = autoRun;
  }

  public double getNormalTemperature()
  {
    return normTemperature;
  }

  public void setNormalTemperature(double normTemperature)
  {
    this.normTemperature = normTemperature;
  }

  public BUnit getNormalTemperatureUnit()
  {
    return normTemperatureUnit;
  }

  public void setNormalTemperatureUnit(BUnit normTemperatureUnit)
  {
    this.normTemperatureUnit = normTemperatureUnit;
  }

  public boolean getDataCleanse()
  {
    return this.dataCleanse;
  }

  public void setDataCleanse( boolean dataCleanse )
  {
   this.dataCleanse = dataCleanse;
  }

  public int getDataCleanseWindow()
  {
    return this.dataCleanseWindow;
  }

  public void setDataCleanseWindow( int dataCleanseWindow )
  {
   this.dataCleanseWindow = dataCleanseWindow;
  }

  public double getDataCleansePercentage()
  {
    return this.dataCleansePercentage;
  }

  public void setDataCleansePercentage( double dataCleansePercentage )
  {
   this.dataCleansePercentage = dataCleansePercentage;
  }

/*-------------------------------------------------------------------------*/

  /**
   * Each report parameter object can be associated with a one
   * (or perhaps more) inputs types.  We determine this match,
   * by default, by comparing the currently expected input item
   * class, intputItemClass, with the class of the object passed in.
   */
  public boolean isCompatibleItemType( ReportInputItem inputItem, Class intputItemClass )
  {
    // Requires an exact class match, so a subclass of the expected item class is not accepted
    // unless this method is overridden.
    return intputItemClass.equals( inputItem.getClass() );
  }

/*-------------------------------------------------------------------------*/

  protected void setPeriod(ReportPeriod period)
  {
    this.period = period;
  }

  protected void setInputs(ReportInput[] inputs)
  {
    this.inputs = inputs;
  }

  protected void setNormalization(int n)
  {
    this.normalization = n;
  }

/*-------------------------------------------------------------------------*/

  public static ReportParameters createParametersForId( String id, Lexicon lexicon )
  {
    // Unknown ids return null, so callers must check the result.
    if ( id.equals("avgProfile") )
    {
      return new AvgProfileParameters(lexicon);
    }
    else if ( id.equals("entRanking") )
    {
      return new EnterpriseRankingParameters(lexicon);
    }
    else if ( id.equals("correlationReport") )
    {
      return new CorrelationReportParameters(lexicon);
    }
    else if ( id.equals("pointTrending") )
    {
      return new PointTrendingParameters(lexicon);
    }
    else if ( id.equals("exception") )
    {
      return new ExceptionReportParameters(lexicon);
    }
    else if ( id.equals("aggAnalysis") )
    {
      return new AggregationAnalysisParameters(lexicon);
    }
    else if ( id.equals("spectrum") )
    {
      return new SpectrumSummaryParameters(lexicon);
    }
    else if ( id.equals("relContribution") )
    {
      return new RelContributionParameters(lexicon);
    }
    else if ( id.equals("equipOp") )
    {
      return new EquipmentOperationParameters(lexicon);
    }
    else if ( id.equals("loadDuration") )
    {
      return new LoadDurationParameters(lexicon);
    }
    else if ( id.equals("costRank") )
    {
      return new CostRankingParameters(lexicon);
    }
    else if ( id.equals("costContribution") )
    {
      return new CostContributionParameters(lexicon);
    }
    return null;
  }

/*-------------------------------------------------------------------------*/

  private static final int PARAMS_VERSION = -413;
  private static final int PARTITION_PARAMS_VERSION = -412;
  private static final int DATA_CLEANSE_PARAMS_VERSION = -411;

/*-------------------------------------------------------------------------*/

  private ReportInput[] inputs;
  private ReportPeriod period;
  private int normalization = 0;
  private boolean autoRun = false;
  private double normTemperature = 65.0;
  private BUnit   normTemperatureUnit = BUnit.getUnit("fahrenheit");

  /**
   * Public, and used by load to build the inputs and the period; the no-argument constructor
   * leaves it null.
   */
  public Lexicon lex;

  private boolean dataCleanse = false;
  /**
   * These defaults remain in effect for records written in formats that lack the cleansing fields.
   */
  private int dataCleanseWindow = 4;
  private double dataCleansePercentage = 100.0;
}
