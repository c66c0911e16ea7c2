/*
 * Ranks each configured report input by the summed cost of a chosen cost component over a run of
 * billing cycles, and serves that ranking as chart rows. load fetches one reconciliation report
 * per meter item per cycle, plus a baseline-period report for each when a baseline is applied, and
 * bundles them into one CostRank per input. sortRanking then orders and trims those bundles into
 * ranking, which every chart and table accessor reads. With a baseline applied, each ranked input
 * takes two rows: the even row shows its own results and the odd row shows its baseline. The
 * min/max range is cached in range, and each call that changes which values are shown clears it.
 */
package com.tridium.eas.cost.ui.reports.ranking;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.ui.chart.ChartColors;
import com.tridium.eas.ui.chart.Series;
import com.tridium.eas.ui.chart.ValueColors;
import com.tridium.eas.ui.inputlist.InputList;
import com.tridium.eas.ui.reports.MeterInputItem;
import com.tridium.eas.ui.reports.ReportInput;
import com.tridium.eas.util.CompoundUnitUtil;

import java.awt.Color;

import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.ProgressMonitor;

public class CostRankingSeries extends Series implements ValueColors
{
  
  /**
   * Indexes into the two-element range array.
   */
  private static final int MIN = 0;
  private static final int MAX = 1;
  /**
   * Fallback unit that getValueUnits returns when no ranked report supplies a currency.
   */
  private static final BUnit COST_UNITS = BUnit.make("cost", "cost", BDimension.make(0, 0, 0, 0, 0, 0, 0, 1));

  private CostRankingParameters params;
  
  /**
   * All loaded inputs in input order, or, after a new report, the sorted and trimmed ranking;
   * sortRanking always sorts from this array.
   */
  private CostRank originalRanking[];
  /**
   * Sorted view holding at most the requested result size; a null slot is an input whose loading
   * threw.
   */
  private CostRank ranking[];
    
  /**
   * Computed lazily by computeRange; null means it must be recomputed before use.
   */
  private double range[];
  
  private Lexicon lex;
  
  private String costComp = ReconciliationReport.TOTAL_COST;
  private boolean useCalc = true;
  /**
   * Distinct cost component names, unique ignoring case, gathered only from report rows that show
   * cost columns; load clears and rebuilds it.
   */
  private String componentList[] = null;
  
  /**
   * Set from the parameters only when a load completes, so units and values match the reports
   * actually held rather than the current settings.
   */
  private boolean floorAreaNormalized = false;
  
  public CostRankingSeries(CostRankingParameters params, Lexicon lex)
  { 
    this.params = params;
    this.lex = lex;
    // Seeded here so values can be read before any load; load reads both settings again once it
    // finishes.
    costComp = params.getCostComponent();
    useCalc = params.useCalculated();
  }

  public String getSeriesName()
  {
    return null;
  }

  public ReportInput getInput (int c)
  {
    // with a baseline, every ranked input occupies two consecutive rows
    int idx = c;
    // Example: with a baseline, rows 4 and 5 both map to ranked input 2, and row 5 is its
    // baseline.
    if (params.getApplyBaseline())
      idx /= 2;
      
    if (ranking[idx] == null)
      return null;
    
    if (params.getApplyBaseline() && c % 2 != 0)
    {
      // The copy is renamed and recoloured so that the ranked input keeps its own name and colour.
      ReportInput input = ranking[idx].getInput().getCopy();
      input.setName(lex.getText("baseline") + ": " + input.getName());
      input.setColor(ChartColors.getColor(params.getBaselineColor()));
      return input;
    }

    return ranking[idx].getInput();
  }
  
  public void load(EasSession session, InputList il, ProgressMonitor monitor, boolean isNewReport)
  {
    boolean normalize = params.isNormalizedByFloorArea();
    boolean temperatureNormalize = params.isNormalizedByTemperature();
    BUnit normalListTemperatureUnit = params.getNormalTemperatureUnit();
    double normalListTemperature = params.getNormalTemperature();
    boolean hasBaseline = params.getApplyBaseline();
    String normalBillingCycle = params.getBaselineBillingCycle();
    boolean dataCleanse = params.getDataCleanse();
    int dataCleanseWindow = params.getDataCleanseWindow();
    double dataCleansePercentage = params.getDataCleansePercentage();
    
    // Clear the cached range and the component list so nothing from an earlier load survives into
    // this one.
    range = null;
    
    componentList = null;
    
    // pull values out of parameters
    String billingCycle = params.getBillingCycle();
    int numberOfCycles = params.getNumBillingCycles();
    ReportInput inputs[] = params.getInputs();
    
    // return if no inputs are defined
    if (inputs == null || inputs.length == 0)
      return;

    // find total number of reports to be run
    int cnt = 0;
    // Progress total: 3 inputs of 2 meter items over 4 cycles gives 24, doubled to 48 with a
    // baseline; the monitor then runs from 1 to 49.
    for (int n=0; n<inputs.length; n++)
      cnt += inputs[n].getInputItemCount() * numberOfCycles;
    if (hasBaseline)
      cnt *= 2;
    
    monitor.setMinimum(1);
    monitor.setMaximum(cnt + 1);
    
    // start loading meter reports
    int meterReportCnt = 1;
    // One slot per input, in input order; an input whose loading throws keeps a null slot and
    // later ranks with a value of 0.
    CostRank newRanking[] = new CostRank[inputs.length];
    
    for (int n = 0; n < inputs.length; n++)
    {
      // Each input starts again from the first cycle, because these local copies are advanced at
      // the end of every cycle below.
      String loadBillingCycle = billingCycle;
      String loadBaselineBillingCycle = normalBillingCycle;
      

      try
      {
        // Results are stored flat and cycle-major: with 2 items and 3 cycles, indexes 0-1 hold
        // cycle one, 2-3 cycle two and 4-5 cycle three; baseline results use the same index.
        ReconciliationReport results[] = new ReconciliationReport[inputs[n].getInputItemCount() * numberOfCycles];
        ReconciliationReport baselineResults[] = new ReconciliationReport[inputs[n].getInputItemCount() * numberOfCycles];
        int resultCnt = 0;
        BUnit floorAreaUnit = null;
        double floorAreaValue = 1.0;


        for (int cycle = 0; cycle < numberOfCycles; cycle++)
        {
          for (int x=0; x<inputs[n].getInputItemCount() && !monitor.isCanceled(); x++)
          {
            Meter mtr = ((MeterInputItem)inputs[n].getInputItem(x)).getMeter();
            
            // Floor area is taken from the input's first meter only; the floor area of later
            // meters is not read.
            if (floorAreaUnit == null)
            {
              floorAreaUnit = mtr.getFloorAreaUnit();
              floorAreaValue = mtr.getFloorAreaValue();
            }
            
            // get table name
            String table = "meter" + mtr.getId();
            String loadingText = table + "_" + loadBillingCycle;
            String baseline_table = "meter" + mtr.getId(); 
  
            monitor.setNote( (mtr.getSite() != null? mtr.getSite().getName() + ": " : "") + mtr.getName() + " " + CostRankingSeries.toBillPeriodString(loadBillingCycle,lex));
            monitor.setProgress(meterReportCnt);
            boolean hasNormPoint = inputs[n].hasNormalizingPoint();
            DataPoint normPoint = inputs[n].getNormalizingPoint();
            
            // run report
            results[resultCnt] = CostRankingSeries.loadMeterReport(session, table, loadingText,
                loadBillingCycle, baseline_table,
                normalize, temperatureNormalize, normalListTemperatureUnit,
                normalListTemperature, dataCleanse, dataCleanseWindow, 
                dataCleansePercentage, hasNormPoint, normPoint);
                                                                 
           // When reloading an existing report, every loaded input contributes its components
           // here; a new report instead collects them after sorting, and only from the inputs that
           // made the ranking.
           if (!isNewReport)
             addComponentsToList(results[resultCnt]);
            meterReportCnt++;
            
            if (hasBaseline)
            {
              // Breaking here leaves this meter without a baseline report and ends the item loop;
              // the checks that follow then abandon the whole load.
              if (monitor.isCanceled())
                break;

              loadingText = table + "_" + loadBaselineBillingCycle;
              monitor.setNote( lex.getText("baseline") + ": " + (mtr.getSite() != null? mtr.getSite().getName() + ": " : "") + mtr.getName() + " " + CostRankingSeries.toBillPeriodString(loadBaselineBillingCycle,lex));
              monitor.setProgress(meterReportCnt);
              
              baselineResults[resultCnt] = CostRankingSeries.loadMeterReport(session, table, loadingText,
                                                                          loadBaselineBillingCycle, baseline_table,
                                                                          normalize, temperatureNormalize, normalListTemperatureUnit,
                                                                          normalListTemperature, dataCleanse, dataCleanseWindow, 
                                                                          dataCleansePercentage, hasNormPoint, normPoint);
            
              meterReportCnt++;
            }
              
            resultCnt++;
          }
          
          if (monitor.isCanceled())
            break;
            
          // Both cycles advance together, so the baseline stays the same number of cycles away;
          // for example, "Dec2010" becomes "Jan2011".
          loadBillingCycle = CostRankingSeries.getNextBillPeriod(loadBillingCycle);
          loadBaselineBillingCycle = CostRankingSeries.getNextBillPeriod(loadBaselineBillingCycle);
        }
      
        // On cancellation all new results are dropped: the early return below leaves the previous
        // ranking and originalRanking in place.
        if (monitor.isCanceled())
          break;
        
        newRanking[n] = new CostRank(inputs[n].getCopy(), results, baselineResults, floorAreaValue, floorAreaUnit);
      }
      catch(Exception err)
      {
        // A failure for one input leaves its slot null; the remaining inputs still load and rank.
        err.printStackTrace();
      }
    }
      
    if (monitor.isCanceled())
      return;
      
    // Set only after a complete, uncancelled load, together with the new data it describes.
    floorAreaNormalized = normalize;
    originalRanking = newRanking;
      
    costComp = params.getCostComponent();
    useCalc = params.useCalculated();

    sortRanking(params.getOrder(), costComp, useCalc, params.getResultSize());  
    
    if (isNewReport)
    {
      // For a new report the trimmed ranking becomes the base, so later re-sorts only reorder the
      // inputs shown. The input list is rebuilt to match, and each input is coloured by its rank
      // position.
      originalRanking = ranking;
      il.getModel().removeAllInputs();      
      
      if (ranking != null)
      {
        for (int n=0; n<ranking.length; n++)
        {
          if (ranking[n] == null)
            continue;
          // Positions beyond the palette all receive the overflow colour.
          ranking[n].getInput().setColor(getChartColorByIndex(n));
          il.getModel().addInput(ranking[n].getInput());
          
          ReconciliationReport report[] = ranking[n].getResult();
          if (report != null)
          {
            for (int x=0; x<report.length; x++)
              addComponentsToList(report[x]);
          }
        }
      }
      
    }
    
  } 
  
  /**
   * Places each entry by counting how many other entries beat it: with order 1 a larger value
   * moves it later (ascending); otherwise a smaller value does (descending). Tied entries count to
   * the same slot, so later ones probe forward to the next free slot, which keeps input order
   * among equals. Example, descending with values 5, 3, 5: the first 5 takes slot 0, the 3 has two
   * larger values and takes slot 2, and the second 5 probes from slot 0 to slot 1, giving 5, 5, 3.
   */
  public void sortRanking(int order, String component, boolean useCalc, int resultSize)
  {
    // A new order or component changes the values that are shown, so the cached range is stale.
    range = null;
    
    if (originalRanking == null)
    {
      return;
    }
    
    CostRank sortedRank[] = new CostRank[originalRanking.length];
    
    for (int n=0; n<originalRanking.length; n++)
    {
      double value = getRankValue(originalRanking[n], component, useCalc);
      int yIdx = 0;
      for (int x=0; x<originalRanking.length; x++)
      {
        if (n == x)
          continue;
        if (order == 1)
        {
          if (value > getRankValue(originalRanking[x], component, useCalc))
            yIdx++;
        }
        else if (value < getRankValue(originalRanking[x], component, useCalc))
        {
          yIdx++;
        }
      }

      // The probe stays in bounds because entries tied with this one fill exactly the slots that
      // follow those beating it.
      while (sortedRank[yIdx] != null)
              yIdx++;

      sortedRank[yIdx] = originalRanking[n];
    }
    
    // Keeps the first resultSize entries; when resultSize is at least the number of inputs, every
    // entry is kept.
    if (resultSize < sortedRank.length)
    {
      ranking = new CostRank[resultSize];
      for (int n=0; n<resultSize; n++)
        ranking[n] = sortedRank[n];
    }
    else
    {
      ranking = sortedRank;
    }

  }
  
  /**
   * An empty rank slot counts as 0, like an input with no loaded reports.
   */
  private double getRankValue(CostRank rank, String component, boolean useCalc)
  {
    if (rank == null)
      return 0.0;
    return getValue(rank.getResult(), component, useCalc, getFloorAreaNorm(), rank.getFloorAreaValue());
  }
  
  private Color getChartColorByIndex(int idx)
  {
    if (idx > ChartColors.getColorCount()-1)
      return ChartColors.getOverflowColor();
    return ChartColors.getColor(idx);    
  }
  
  public void setCostComponent(String component)
  {
    // This clears the range but does not re-sort; ranking keeps its order until sortRanking is
    // called with the new component.
    range = null;
    costComp = component;
  }
  
  public String getCostComponent()
  {
    return costComp;
  }
  
  public void setUseCalculated(boolean useCalc)
  {
    range = null;
    this.useCalc = useCalc;
  }

  public String[] getComponentList()
  {
    return componentList;
  }

/////////////////////////////////////////////////////////////////////////
// Helper methods 
/////////////////////////////////////////////////////////////////////////

  private void addComponentsToList(ReconciliationReport results)
  {            
    // Merges the distinct cost-bearing component names from one report into componentList,
    // skipping names already present in the list or in this report, ignoring case.
    if (results == null || results.getReconciliationRows() == null ||
        results.getReconciliationRows().length <= 0)
    {
      return;
    }
    
    ReconciliationRow rows[] = results.getReconciliationRows();
    
    // Sized for the worst case in which every row is new; cnt tracks how many slots are filled.
    String foundItems[] = new String[rows.length];
    int cnt = 0;
    
    for (int x=0; x<rows.length; x++)
    {
      if (!rows[x].getShowCostColumns())
        continue;
      
      boolean add = true;
      
      // check against currently generated list
      if (componentList != null)
      {
        for (int y=0; y<componentList.length; y++)
        {
          if (componentList[y].equalsIgnoreCase(rows[x].getComponentName()))
          {
            add = false;
            break;
          }
        }
      }
      
      // check against current rows
      if (cnt > 0)
      {
        for (int y=0; y<cnt; y++)
        {
          if (foundItems[y].equalsIgnoreCase(rows[x].getComponentName()))
          {
            add = false;
            break;
          }
        }
      }
      
      if (add)
      {
        foundItems[cnt] = rows[x].getComponentName();
        cnt++;
      }
    }
    
    if (cnt <= 0)
      return;
    
    // if component list is null just allocate
    if (componentList == null)
    {
      componentList = new String[cnt];
      for (int x=0; x<cnt; x++)
        componentList[x] = foundItems[x];
    }
    else
    {
      // allocate new array, and add both arrays
      String newArray[] = new String[componentList.length + cnt];
      
      int x=0;
      for (int n=0; n<componentList.length; n++)
      {
        newArray[x] = componentList[n];
        x++;
      }
      
      for (int n=0; n<cnt; n++)
      {
        newArray[x] = foundItems[n];
        x++;
      }
      
      componentList = newArray;
    }
  }
  
  private static String toBillPeriodString(String billingCycle, Lexicon lex)
  {
    // Expects a three-letter month key followed by the year; "Mar2011" gives the lexicon text for
    // "Mar", a space and "2011".
    String month = billingCycle.substring(0,3);
    String year = billingCycle.substring(3);
    
    return lex.getText(month) + " " + year;
  }
  
  private static ReconciliationReport loadMeterReport(EasSession session, 
        String table, String loadingText, String billingCycle,
        String baseline_table, boolean normalize, 
        boolean temperatureNormalize, BUnit normalTemperatureUnit, 
        double normalTemperature, boolean dataCleanse, int dataCleanseWindow, 
        double dataCleansePercentage, boolean hasNormPoint, 
        DataPoint normPoint)
  {
    try
    {
      // Tries the composed table and cycle loading text first, then retries with the bare table
      // name. An exception is printed and yields null, which later sums as zero cost.
      ReconciliationReport results = EasCostClient.retrieveReconciliationReport(session, 
                                table, loadingText,
                                billingCycle, true, true, baseline_table,
                                normalize, temperatureNormalize, normalTemperatureUnit, 
                                normalTemperature, dataCleanse, 
                                dataCleanseWindow, dataCleansePercentage, hasNormPoint, 
                                normPoint);
       
      if (results == null)
      {
        // if no report was found, retry using the table name as the loading text
        results = EasCostClient.retrieveReconciliationReport(session, 
          table, table, billingCycle, true, true, 
          baseline_table, normalize, temperatureNormalize, 
          normalTemperatureUnit, normalTemperature, 
          dataCleanse, dataCleanseWindow, dataCleansePercentage, hasNormPoint, 
          normPoint);
      }
      
      return results;
    }
    catch (Exception err)
    {
      err.printStackTrace();
    }
    
    return null;
  }
  
  private static String getNextBillPeriod(String billingCycle)
  {
    // The year starts at -2 so that an unparsable year stays negative even after the December
    // increment; the original year text is then kept unchanged. "Dec2010" gives "Jan2011", and an
    // unrecognised month is returned unchanged.
    int year = -2;
    String month = billingCycle.substring(0,3);
    String yearStr = billingCycle.substring(3);
    
    try
    {
      year = Integer.parseInt(yearStr);
    }
    catch (Exception err) { /* ignore */ }
    
    String nextMonth = month;
    
    if (month.equals("Jan")) nextMonth = "Feb";
    else if (month.equals("Feb")) nextMonth = "Mar";
    else if (month.equals("Mar")) nextMonth = "Apr";
    else if (month.equals("Apr")) nextMonth = "May";
    else if (month.equals("May")) nextMonth = "Jun";
    else if (month.equals("Jun")) nextMonth = "Jul";
    else if (month.equals("Jul")) nextMonth = "Aug";
    else if (month.equals("Aug")) nextMonth = "Sep";
    else if (month.equals("Sep")) nextMonth = "Oct";
    else if (month.equals("Oct")) nextMonth = "Nov";
    else if (month.equals("Nov")) nextMonth = "Dec";
    else if (month.equals("Dec")) 
    {
      nextMonth = "Jan";
      year++;
    }
    
    if (year >= 0)
    {
      yearStr = String.valueOf(year);
    }

    return nextMonth + yearStr;
  }
  
  public int getRowCount()
  {
    if (ranking == null)
      return 0;
    // Two rows per ranked input when a baseline is applied.
    return (params.getApplyBaseline() ? ranking.length*2 : ranking.length);
  }
  
  
  public String getRowName(int row)
  {
    if (ranking == null)
      return null;
      
    int idx = row;
    if (params.getApplyBaseline())
      idx /= 2;
      
    // A row outside the ranking throws inside this block, is printed, and reads as "Error".
    try
    {
      // apply a baseline designator to baseline rows
      if (ranking[idx] == null)
        return null;
      return (params.getApplyBaseline() && (row % 2 != 0) ? lex.getText("baseline") + ": " : "") + ranking[idx].getInput().getName();
    }
    catch(Exception err)
    {
      err.printStackTrace();
    }
    
    return "Error";
  }
  
  public int getValueCount()
  {
    if (ranking == null)
      return 0;
      
    return (params.getApplyBaseline() ? ranking.length*2 : ranking.length);
  }

  public int getValueType()
  {
    return 0;
  }

  public double getValue(int row, int index)
  {
    // Only the diagonal cell, where row equals index, carries a value and every other cell reads
    // 0, so each row charts a single bar. With a baseline applied, odd indexes read the baseline
    // results.
    int idx = index;
    if (params.getApplyBaseline())
      idx /= 2;
    
    if (ranking != null && row == index && ranking[idx] != null)    
    {
      ReconciliationReport results[] = (params.getApplyBaseline() && (index % 2 != 0)? ranking[idx].getBaselineResult() : ranking[idx].getResult());
        
      if (results == null)
        return 0.0;
      // Sums the component cost over every cycle and meter item of this input.
      return getValue(results, costComp, useCalc, getFloorAreaNorm(), ranking[idx].getFloorAreaValue());
    }
    
    return 0.0;
  }
  
  /**
   * Null reports are skipped, so a failed or cancelled cycle adds nothing rather than breaking the
   * sum.
   */
  private static double getValue(ReconciliationReport results[], String costComp, 
    boolean useCalc, boolean floorAreaNorm, double floorAreaValue)
  {
    double value = 0.0;
    
    if (results != null)
    { 
      for (int n=0; n<results.length; n++)
      {
        if (results[n] == null)
          continue;
        
        value += results[n].getComponentCost(costComp, useCalc, floorAreaNorm, floorAreaValue);
      }
    }
    
    return value;
  }

/////////////////////////////////////////////////////////////////////////
// ValueColors implementation
/////////////////////////////////////////////////////////////////////////

  public Color getValueColor(int index)
  {
    // Colours follow the same row mapping as getInput: baseline rows use the configured baseline
    // colour and other rows the input's own colour, with black for an empty slot.
    int idx = index;
    if (params.getApplyBaseline())
      idx /= 2;
    
    if (ranking != null && ranking[idx] != null)
    {
      if (params.getApplyBaseline() && (index % 2 != 0))
        return ChartColors.getColor(params.getBaselineColor());
      else
        return ranking[idx].getInput().getColor();
    }
      
    return Color.black;
  }
  
  public double getMin(int index)
  {
    if (range == null)
      computeRange();
    return range[MIN];
  }
  
  public double getMax(int index)
  {
    if (range == null)
      computeRange();
    return range[MAX];
  }
  
  private void computeRange()
  {
    // Starts from opposite extremes so that the first value scanned sets both bounds.
    range = new double[2];
    range[MIN] = Double.MAX_VALUE;
    range[MAX] = -Double.MAX_VALUE;
    
    int cnt = getValueCount();
    
    for (int n=0; n<cnt; n++)
    {
      double value = getValue(n, n);
      range[MIN] = Math.min(range[MIN], value);
      range[MAX] = Math.max(range[MAX], value);
    }

    // When every value is equal, including the case of a single bar, the maximum is raised by 100
    // so the axis has a nonzero span.
    if (range[MIN] == range[MAX])
      range[MAX]+=100.0;
  } 
  
  public double getMinRowTotal()
  {
    return getMin();
  }
  
  public double getMaxRowTotal()
  {
    return getMax();
  }  

  public BUnit getValueUnits()
  {    
    // The first row that shows cost columns in the ranked reports sets the unit for the whole
    // series: its currency, combined with the input's normalizing point unit and, after a
    // floor-area-normalized load, the floor area unit. A null first slot returns the fallback even
    // if later slots hold data.
    if (ranking == null || ranking.length == 0 || ranking[0] == null)
      return COST_UNITS;
    
    for (int n=0; n<ranking.length; n++)
    {
      if (ranking[n] == null)
        continue;
      ReconciliationReport results[] = ranking[n].getResult();
      
      if (results == null)
        continue;
      
      for (int x=0; x<results.length; x++)
      {
        if (results[x] == null)
          continue;
          
        ReconciliationRow rows[] = results[x].getReconciliationRows();
        
        if (rows == null)
          continue;
          
        for (int y=0; y<rows.length; y++)
        {
          if (!rows[y].getShowCostColumns())
            continue;
            
          BUnit unit = rows[y].getCurrency();
          
          try
          {
            // compound unit with point unit if it exists
            if (ranking[n].getInput().hasNormalizingPoint())
              unit = CompoundUnitUtil.make(unit, ranking[n].getInput().getNormalizingPoint().getUnit());
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          
          if (floorAreaNormalized)
            unit = CompoundUnitUtil.make(unit, ranking[n].getFloorAreaUnit());
          
          return unit;
        }
      }
      
    }
    
    return COST_UNITS;
  }
  
  public BUnit getValueUnits(int row, int index)
  {
    // Derives the unit in the same way as the overall unit, but only for the diagonal cell's
    // input; it returns null for other cells, for empty slots and when no row shows cost columns.
    int idx = index;
    if (params.getApplyBaseline())
      idx /= 2;
    
    if (ranking != null && row == index && ranking[idx] != null)    
    {
      ReconciliationReport results[] = (params.getApplyBaseline()? ranking[idx].getBaselineResult() : ranking[idx].getResult());

      if (results == null)
        return null;
      
      if (results == null)
        return null;
      
      for (int x=0; x<results.length; x++)
      {
        if (results[x] == null)
          continue;
          
        ReconciliationRow rows[] = results[x].getReconciliationRows();
        
        if (rows == null)
          continue;
          
        for (int y=0; y<rows.length; y++)
        {
          if (!rows[y].getShowCostColumns())
            continue;
            
          BUnit unit = rows[y].getCurrency();
          
          try
          {
            // compound unit with point unit if it exists
            if (ranking[idx].getInput().hasNormalizingPoint())
              unit = CompoundUnitUtil.make(unit, ranking[idx].getInput().getNormalizingPoint().getUnit());
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          
          if (floorAreaNormalized)
            unit = CompoundUnitUtil.make(unit, ranking[idx].getFloorAreaUnit());
          
          return unit;
        }
      }
    }
    return null;
  }  
  
  public boolean getFloorAreaNorm()
  {
    return floorAreaNormalized;
  }  
  
  public boolean hasNormalizingPoint(int idx)
  {
    // Uses the same row-to-input mapping as the other row accessors; an index outside the ranking
    // returns false instead of throwing.
    if (params.getApplyBaseline())
      idx /= 2;
    
    if (ranking == null || idx >= ranking.length || ranking[idx] == null)
      return false;
    
    return ranking[idx].getInput().hasNormalizingPoint();      
  }
  
/////////////////////////////////////////////////////////////////////////
// Helper Classes
/////////////////////////////////////////////////////////////////////////   

  private class CostRank
  {
    /**
     * One input's loaded data. result and baselineResult use the same flat cycle-major indexing,
     * with null entries where loading failed, was cancelled or no baseline was requested.
     */
    private ReportInput input;
    private ReconciliationReport result[];
    private ReconciliationReport baselineResult[];
    private double floorAreaValue;
    private BUnit floorAreaUnit;
    
    public CostRank(ReportInput input, ReconciliationReport result[], 
      ReconciliationReport baselineResult[], double floorAreaValue, 
      BUnit floorAreaUnit)
    {
      this.input = input;
      this.result = result;
      this.baselineResult = baselineResult;
      this.floorAreaValue = floorAreaValue;
      this.floorAreaUnit = floorAreaUnit;
    }
    
    public ReportInput getInput()
    {
      return input;
    }
    
    public ReconciliationReport[] getResult()
    {
      return result;
    }
    
    public ReconciliationReport[] getBaselineResult()
    {
      return baselineResult;
    }
    
    public double getFloorAreaValue()
    {
      return floorAreaValue;
    }
    
    public BUnit getFloorAreaUnit()
    {
      return floorAreaUnit;
    }
  }
}
