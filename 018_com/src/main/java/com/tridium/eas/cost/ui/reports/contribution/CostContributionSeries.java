/*
 * Loads reconciliation cost reports for each report input across a run of consecutive billing
 * cycles, with an optional parallel run starting from a baseline cycle, and serves them as chart
 * rows of cost components. load fills the ranking array from the parameters, and every row
 * accessor then reads that array. When baseline is on, row r maps to input r / 2, and odd rows
 * read the baseline reports. Each value sums one cost category over all of an input's reports.
 * Axis bounds are cached in range; load, sortRanking and setUseCalculated clear the cache so the
 * next getMin or getMax recomputes it.
 */
package com.tridium.eas.cost.ui.reports.contribution;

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

public class CostContributionSeries extends Series implements ValueColors {

  /**
   * Indexes into the two-element range array: slot 0 holds the smallest row total, slot 1 the
   * largest.
   */
  private static final int MIN = 0;
  private static final int MAX = 1;

  /**
   * Fallback unit that getValueUnits returns when no loaded report offers a row with cost columns.
   */
  private static final BUnit COST_UNITS = BUnit.make(
    "cost", "cost", BDimension.make(0, 0, 0, 0, 0, 0, 0, 1));

  private CostContributionParameters params;
  /**
   * One entry per report input, in parameter order; an entry stays null when loading it threw, and
   * every reader skips such entries.
   */
  private CostRank[] ranking;
  /**
   * Cached axis bounds built lazily by computeRange; null means they must be recomputed.
   */
  private double[] range;
  private Lexicon lex;
  /**
   * Forwarded to getComponentCost as its useCalculated flag; refreshed from the parameters by the
   * constructor and at the end of each completed load.
   */
  private boolean useCalc = true;
  private String[] componentList = null;
  /**
   * Floor-area mode of the reports in ranking; both the value sums and the unit compounding read
   * it.
   */
  private boolean floorAreaNormalized = false;

  public CostContributionSeries(CostContributionParameters params, Lexicon lex) {
    this.params = params;
    this.lex = lex;
    this.useCalc = params.useCalculated();
  }

  public String getSeriesName() { return null; }

  /**
   * Odd rows under baseline get a renamed copy, so the label prefix never alters the input object
   * shared by the even row and the input list.
   */
  public ReportInput getInput(int row) {
    int i = row;
    if( params.getApplyBaseline() ) {
      i = row / 2;
    }
    // Out-of-range rows and inputs that failed to load yield null.
    if( (ranking != null) && (i < ranking.length) && (ranking[i] != null) ) {
      // if it's an odd row it's a baseline, even is a regular
      if( (params.getApplyBaseline()) && (row % 2 != 0) ) {
        ReportInput copyInput = ranking[i].getInput().getCopy();
        copyInput.setName(lex.getText("baseline") + ": " + copyInput.getName());
        return copyInput;
      }
      return ranking[i].getInput();
    }
    return null;
  }

  public void load(EasSession session, InputList inputList, ProgressMonitor monitor, boolean loadDefaultsFromParams) {
    // Every parameter is read once up front so one load uses one consistent set; this
    // floorAreaNormalized local shadows the field until the load commits.
    boolean floorAreaNormalized = params.isNormalizedByFloorArea();
    boolean useForecast = params.isNormalizedByTemperature();
    BUnit norm = params.getNormalTemperatureUnit();
    double normtemp = params.getNormalTemperature();
    boolean applyBaseline = params.getApplyBaseline();
    String baselinePeriod = params.getBaselineBillingCycle();
    boolean dataCleanse = params.getDataCleanse();
    int dataCleanseWindow = params.getDataCleanseWindow();
    double dataCleansePercentage = params.getDataCleansePercentage();

    // Clearing range forces getMin and getMax to recompute from the new reports.
    range = null;
    componentList = null;

    String billPeriod = params.getBillingCycle();
    int numBillMonths = params.getNumBillingCycles();
    ReportInput[] input = params.getInputs();
    // With no inputs the series has no rows at all.
    if ((input == null) || (input.length == 0)) {
      ranking = null;
      return;
    }

    int numRuns = 0;

    // One progress step per meter per billing cycle, doubled for baseline. For example, inputs
    // with 3 and 1 meters over 2 cycles give 8 steps, or 16 with baseline, and the monitor then
    // runs from 1 to steps + 1.
    for (int i = 0; i < input.length; i++) {
      numRuns = numRuns + (input[i].getInputItemCount() * numBillMonths);
    }
    if( applyBaseline ) {
      numRuns = numRuns * 2;
    }
    monitor.setMinimum(1);
    monitor.setMaximum(numRuns + 1);

    int currentStep = 1;
    CostRank[] ranks = new CostRank[input.length];
    for (int currentRank = 0; currentRank < input.length; currentRank++) {
      // Per-input copies of the start periods, advanced one cycle per pass of the month loop, so
      // every input starts from the same cycles.
      String billPeriod_c = billPeriod;
      String baselinePeriod_c = baselinePeriod;
      try {
        // Reports are stored month-major, in slot month * meterCount + meter: with 3 meters, the
        // second cycle's first meter lands in slot 3. The baseline array keeps all its slots null
        // when baseline is off.
        ReconciliationReport[] cs = new ReconciliationReport[input[currentRank].getInputItemCount() * numBillMonths];
        ReconciliationReport[] baseline_cs = new ReconciliationReport[input[currentRank].getInputItemCount() * numBillMonths];

        int ci = 0;
        BUnit floorAreaUnit = null;
        double floorAreaVal = 1;

        for (int currentMonth = 0; currentMonth < numBillMonths; currentMonth++) {
          for (int counter = 0; (counter < input[currentRank].getInputItemCount()) && (!monitor.isCanceled()); counter++) {
            Meter meter = ((MeterInputItem)input[currentRank].getInputItem(counter)).getMeter();
            // The floor-area pair is re-read from each meter until one yields a non-null unit, and
            // that pair is then kept for the whole input.
            if( floorAreaUnit == null ) {
              floorAreaUnit = meter.getFloorAreaUnit();
              floorAreaVal = meter.getFloorAreaValue();
            }
            // The report id is the meter id with a meter prefix; the period-qualified id appends
            // an underscore and the cycle.
            String id = "meter" + meter.getId();
            String id_billPeriod = id + "_" + billPeriod_c;
            String fullId = "meter" + meter.getId();

            StringBuffer note = new StringBuffer();
            if( meter.getSite() != null ) {
              note.append(meter.getSite().getName()).append(": ");
            }
            note.append(meter.getName()).append(" ").append(toBillPeriodString(billPeriod_c, lex));
            // The note names the site, meter and cycle, and progress is set before the report is
            // fetched.
            monitor.setNote(note.toString());
            monitor.setProgress(currentStep);

            boolean hasNormPoint = input[currentRank].hasNormalizingPoint();
            DataPoint normalizingPoint = input[currentRank].getNormalizingPoint();
            cs[ci] = loadMeterReport(session, id, id_billPeriod, billPeriod_c, fullId, floorAreaNormalized, useForecast, norm, normtemp,
                dataCleanse, dataCleanseWindow, dataCleansePercentage, hasNormPoint, normalizingPoint);
            currentStep++;
            // The baseline report covers the same meter and month using the baseline cycle, which
            // advances in step with the regular one.
            if( (applyBaseline) && (!monitor.isCanceled()) ) {
              id_billPeriod = id + "_" + baselinePeriod_c;
              note = new StringBuffer();
              note.append(lex.getText("baseline")).append(": ");
              if( meter.getSite() != null ) {
                note.append(meter.getSite().getName()).append(": ");
              }
              note.append(meter.getName()).append(" ").append(toBillPeriodString(baselinePeriod_c, lex));
              monitor.setNote(note.toString());
              monitor.setProgress(currentStep);

              baseline_cs[ci] = loadMeterReport(session, id, id_billPeriod, baselinePeriod_c, fullId, floorAreaNormalized, useForecast, norm, normtemp,
                  dataCleanse, dataCleanseWindow, dataCleansePercentage, hasNormPoint, normalizingPoint);
              currentStep++;
            }
            ci += 1;
          }
          // A cancel stops the month loop, then the input loop, then the whole load before ranking
          // is replaced, so a cancelled load keeps the earlier ranking.
          if (monitor.isCanceled()) {
            break;
          }
          baselinePeriod_c = getNextBillPeriod(baselinePeriod_c);
          billPeriod_c = getNextBillPeriod(billPeriod_c);
        }
        if (monitor.isCanceled()) {
          break;
        }
        ranks[currentRank] = new CostRank(input[currentRank].getCopy(), cs, baseline_cs, floorAreaVal, floorAreaUnit);

      } catch (Exception e) {
        // Any failure for this input leaves its slot null, and loading moves on to the next input.
        e.printStackTrace();
      }
    }

    if (monitor.isCanceled()) {
      return;
    }

    // Committed only after the loops finish uncancelled, together with ranking.
    this.floorAreaNormalized = floorAreaNormalized;
    ranking = ranks;
    useCalc = params.useCalculated();
    sortRanking(ReconciliationReport.TOTAL_COST, useCalc);

    // On request, the input list is rebuilt from the loaded inputs, each colored by its ranking
    // index; null slots are skipped but still use up an index, so colors stay tied to input
    // position.
    if ( loadDefaultsFromParams && (ranking != null) ) {
      inputList.getModel().removeAllInputs();
      if ( ranking != null ) {
        for (int i = 0; i < ranking.length; i++) {
          if (ranking[i] == null) {
            continue;
          }
          Color c = getChartColorByIndex(i);
          ranking[i].getInput().setColor(c);
          inputList.getModel().addInput(ranking[i].getInput());
        }
      }
    }
  }

  /**
   * Ignores both arguments and only drops the cached range, so ranking stays in parameter order.
   */
  public void sortRanking(String category, boolean useCalc) {
    range = null;
  }

  /**
   * Every index past the palette shares the overflow color.
   */
  private Color getChartColorByIndex(int col) {
    if (col > (ChartColors.getColorCount()-1)) {
      return (ChartColors.getOverflowColor());
    }
    return (ChartColors.getColor(col));
  }

  /**
   * Clearing range makes the axis bounds follow the new flag on the next read.
   */
  public void setUseCalculated(boolean useCalculated) {
    this.range = null;
    this.useCalc = useCalculated;
  }

  /**
   * Needs at least three characters: the first three are the lexicon key for the month and the
   * rest is appended as the year.
   */
  private static String toBillPeriodString(String billPeriod, Lexicon lex) {
    String s1 = billPeriod.substring(0,3);     // month
    String s2 = billPeriod.substring(3);     // year
    return lex.getText(s1) + " " + s2;
  }

  /**
   * Returns null when both lookups find nothing or a call throws; the exception is only printed.
   */
  private static ReconciliationReport loadMeterReport(
  EasSession session,
  String uid,
  String billPeriod1,
  String billPeriod2,
  String units,
  boolean floorAreaNormalized,
  boolean useForecast,
  BUnit normTempUnit,
  double normTempVal,
  boolean dataCleanse,
  int dataCleanseWindow,
  double dataCleansePercentage,
  boolean adjustByDataPoint,
  DataPoint normalizingPoint)
  {
    ReconciliationReport rtnVal = null;

    try  {
      rtnVal = EasCostClient.retrieveReconciliationReport(
      session,
      uid,
      billPeriod1,
      billPeriod2,
      true,
      true,
      units,
      floorAreaNormalized,
      useForecast,
      normTempUnit,
      normTempVal,
      dataCleanse,
      dataCleanseWindow,
      dataCleansePercentage,
      adjustByDataPoint,
      normalizingPoint);
      // If the period-qualified id finds no report, the lookup is retried with the bare id in that
      // position.
      if( rtnVal == null ) {
        rtnVal = EasCostClient.retrieveReconciliationReport(session, uid, uid, billPeriod2,
          true, true, units, floorAreaNormalized, useForecast, normTempUnit, normTempVal,
          dataCleanse, dataCleanseWindow, dataCleansePercentage, adjustByDataPoint,
          normalizingPoint);
      }

    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return rtnVal;
  }

  /**
   * Advances a period string made of a three-letter month and a year to the next month; only Dec
   * rolls the year forward.
   */
  private static String getNextBillPeriod(String bp) {
    // year starts at -2 so that a year that failed to parse stays negative even after the Dec
    // increment, and the original year text is then kept.
    int year = -2;
    String m = bp.substring(0,3);     // month
    String y = bp.substring(3);     // year
    try {
      year = Integer.parseInt(y);
    }
    catch (Exception e) {
    }
    if (m.equals("Jan")) {
      m = "Feb";
    }
    else if (m.equals("Feb")) {
      m = "Mar";
    }
    else if (m.equals("Mar")) {
      m = "Apr";
    }
    else if (m.equals("Apr")) {
      m = "May";
    }
    else if (m.equals("May")) {
      m = "Jun";
    }
    else if (m.equals("Jun")) {
      m = "Jul";
    }
    else if (m.equals("Jul")) {
      m = "Aug";
    }
    else if (m.equals("Aug")) {
      m = "Sep";
    }
    else if (m.equals("Sep")) {
      m = "Oct";
    }
    else if (m.equals("Oct")) {
      m = "Nov";
    }
    else if (m.equals("Nov")) {
      m = "Dec";
    }
    else if (m.equals("Dec")) {
      m = "Jan";
      year++;
    }

    // A parsed year is rewritten from the number, so year text 07 comes back as 7; an unknown
    // month keeps its letters unchanged.
    if (year >= 0) {
      y = String.valueOf(year);
    }

    return m + y;
  }

  /**
   * With baseline each input spans two rows, so 3 inputs give 6 rows.
   */
  public int getRowCount() {
    if( ranking == null ) {
      return 0;
    }
    return( (params.getApplyBaseline()) ? (ranking.length * 2) : ranking.length );
  }

  public String getRowName(int row) {
    if( ranking == null ) {
      return null;
    }
    int i = row;
    if( params.getApplyBaseline() ) {
      i = row / 2;
    }
    // Index errors and other failures are printed and shown as the label Error.
    try {
      return (ranking[i] == null) ? null :
        // if it's an odd row it's a baseline, even is a regular
        ((params.getApplyBaseline()) && (row % 2 != 0)) ?
          (lex.getText("baseline") + ": " + ranking[i].getInput().getName()) :
          ranking[i].getInput().getName();
    } catch(Exception e) {
      e.printStackTrace();
      return "Error";
    }
  }

  public int getValueCount() {
    // Seven components, matching cases 0 to 6 in getValue: consumption, demand, other and four
    // user-defined costs.
    return 7;
  }

  public int getValueType() {
    return 0;
  }

  /**
   * value picks component 0 to 6; any other value, a missing input or missing reports give 0.
   */
  public double getValue(int row, int value) {
    int i = row;
    if( params.getApplyBaseline() ) {
      i = row / 2;
    }
    if( (ranking == null) || (i >= ranking.length) || (ranking[i] == null) ) {
      return 0;
    }
    // if it's an odd row it's a baseline, even is a regular
    ReconciliationReport[] cs = ((params.getApplyBaseline()) && (row % 2 != 0)) ?
      ranking[i].getBaselineResult() : ranking[i].getResult();
    if (cs == null) {
      return 0;
    }

    switch( value ) {
    case 0:
      return getValue(cs, ReconciliationReport.CATEGORY_CONSUMPTION_COST, useCalc, getFloorAreaNorm(), ranking[i].getFloorAreaValue());
    case 1:
      return getValue(cs, ReconciliationReport.CATEGORY_DEMAND_COST, useCalc, getFloorAreaNorm(), ranking[i].getFloorAreaValue());
    case 2:
      return getValue(cs, ReconciliationReport.CATEGORY_OTHER_COST, useCalc, getFloorAreaNorm(), ranking[i].getFloorAreaValue());
    case 3:
      return getValue(cs, ReconciliationReport.CATEGORY_USER_DEF1_COST, useCalc, getFloorAreaNorm(), ranking[i].getFloorAreaValue());
    case 4:
      return getValue(cs, ReconciliationReport.CATEGORY_USER_DEF2_COST, useCalc, getFloorAreaNorm(), ranking[i].getFloorAreaValue());
    case 5:
      return getValue(cs, ReconciliationReport.CATEGORY_USER_DEF3_COST, useCalc, getFloorAreaNorm(), ranking[i].getFloorAreaValue());
    case 6:
      return getValue(cs, ReconciliationReport.CATEGORY_USER_DEF4_COST, useCalc, getFloorAreaNorm(), ranking[i].getFloorAreaValue());
    default:
      break;
    }
    return 0;
  }

  /**
   * Uses the same row mapping as getValue(int, int), but takes the category directly and ignores
   * value.
   */
  public double getValue(int row, int value, String category) {
    int i = row;
    if( params.getApplyBaseline() ) {
      i = row / 2;
    }
    if( (ranking == null) || (i >= ranking.length) || (ranking[i] == null) ) {
      return 0;
    }
    // if it's an odd row it's a baseline, even is a regular
    ReconciliationReport[] cs = ((params.getApplyBaseline()) && (row % 2 != 0)) ?
        ranking[i].getBaselineResult() : ranking[i].getResult();
    if (cs == null) {
      return 0;
    }
    return getValue(cs, category, useCalc, getFloorAreaNorm(), ranking[i].getFloorAreaValue());
  }

  /**
   * Sums the category over every non-null report, so one value covers all meters and all cycles of
   * an input; a null array or slot adds nothing.
   */
  private static double getValue(
  ReconciliationReport[] cs,
  String category,
  boolean useCalculated,
  boolean floorAreaNormalized,
  double floorAreaValue) {

    double totalCost = 0;
    if( cs != null ) {
      for( int i = 0; i < cs.length; i++ ) {
        if( cs[i] != null ) {
          totalCost = totalCost +
            cs[i].getComponentCost(category, useCalculated, floorAreaNormalized, floorAreaValue);
        }
      }
    }
    return( totalCost );
  }

  public Color getValueColor(int row) {
    return( getChartColorByIndex(row) );
  }

  /**
   * The row argument is unused, because every row shares one range.
   */
  public double getMin(int row) {
    if( range == null )
      computeRange();
    return range[MIN];
  }

  public double getMax(int row) {
    if( range == null )
      computeRange();
    return range[MAX];
  }

  private void computeRange() {
    // The bounds start inverted so the first total sets both; with no rows they stay at MAX_VALUE
    // and -MAX_VALUE. When all totals are equal the span is widened: totals that are all 50 give
    // 50 to 150.
    range = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE };
    int n = getRowCount();
    for( int i = 0; i < n; i++ ) {
      // The three-argument getValue ignores its second argument.
      double totalCost = getValue(i, i, ReconciliationReport.TOTAL_COST);
      range[MIN] = Math.min(range[MIN], totalCost);
      range[MAX] = Math.max(range[MAX], totalCost);
    }
    if( range[MIN] == range[MAX] )
      range[MAX] += 100.D;
  }

  public double getMinRowTotal() {
    return getMin();
  }

  public double getMaxRowTotal() {
    return getMax();
  }

  /**
   * Returns the units of the values for all values.
   */
  public BUnit getValueUnits() {
    // Only regular results are scanned, and the search ends early when the first entry is missing.
    if( (ranking == null) || (ranking.length == 0) || (ranking[0] == null) ) {
      return( COST_UNITS );
    }
    for( int i = 0; i < ranking.length; i++ ) {
      if( ranking[i] == null ) {
        continue;
      }
      ReconciliationReport[] reports = ranking[i].getResult();
      if( reports == null ) {
       continue;
      }
      for( int r = 0; r < reports.length; r++ ) {
        if( reports[r] == null ) {
          continue;
        }
        ReconciliationRow[] rows = reports[r].getReconciliationRows();
        if( rows == null ) {
          continue;
        }
        for( int j = 0; j < rows.length; j++ ) {
          // The currency comes from the first row that shows cost columns, and that one unit
          // stands for every value.
          if( !rows[j].getShowCostColumns() )
            continue;
          BUnit unit = rows[j].getCurrency();
          try {
            // A failure composing with the normalizing point's unit is printed, and the plain
            // currency is kept.
            if( ranking[i].getInput().hasNormalizingPoint() ) {
              unit = CompoundUnitUtil.make(unit, ranking[i].getInput().getNormalizingPoint().getUnit());
            }
          } catch(Exception e) {
            e.printStackTrace();
          }
          // The floor-area unit is compounded only when the last completed load was floor-area
          // normalized.
          if( floorAreaNormalized )
            unit = CompoundUnitUtil.make(unit, ranking[i].getFloorAreaUnit());
          return (unit);
        }
      }
    }
    return( COST_UNITS );
  }

  /**
   * Per-row variant: it reads that row's baseline or regular reports and returns null rather than
   * COST_UNITS when none offers a cost row; value is unused.
   */
  public BUnit getValueUnits(int row, int value) {
    int i = row;
    if( params.getApplyBaseline() ) {
      i = row / 2;
    }
    if( (ranking == null) || (i >= ranking.length) || (ranking[i] == null) ) {
      return null;
    }
    // if it's an odd row it's a baseline, even is a regular
    ReconciliationReport[] cs = ((params.getApplyBaseline()) && (row % 2 != 0)) ?
        ranking[i].getBaselineResult() : ranking[i].getResult();
    if (cs == null) {
      return( null );
    }
    if( cs != null ) {
      for( int j = 0; j < cs.length; j++ ) {
        if( cs[j] == null ) {
          continue;
        }
        ReconciliationRow[] rows = cs[j].getReconciliationRows();
        if( rows == null ) {
          continue;
        }
        for( int k = 0; k < rows.length; k++ ) {
          if( !rows[k].getShowCostColumns() )
            continue;
          BUnit unit = rows[k].getCurrency();
          try {
            if( ranking[i].getInput().hasNormalizingPoint() ) {
              unit = CompoundUnitUtil.make(unit, ranking[i].getInput().getNormalizingPoint().getUnit());
            }
          } catch(Exception e) {
            e.printStackTrace();
          }
          if( floorAreaNormalized )
            unit = CompoundUnitUtil.make(unit, ranking[i].getFloorAreaUnit());
          return (unit);
        }
      }
    }
    return( null );
  }

  public boolean getFloorAreaNorm() { return floorAreaNormalized; }

  /**
   * True when the row's input, whether on a regular or a baseline row, carries a normalizing
   * point.
   */
  public boolean hasNormalizingPoint(int row) {
    int i = row;
    if( params.getApplyBaseline() ) {
      i = row / 2;
    }
    if( (ranking == null) || (i >= ranking.length) || (ranking[i] == null) ) {
      return false;
    }
    return ranking[i].getInput().hasNormalizingPoint();
  }

/* holds the loaded reports of one report input
 */
  private class CostRank {
    private ReportInput input;
    /**
     * Reports in month-major order, one per meter per cycle; a slot is null when its lookup found
     * nothing.
     */
    private ReconciliationReport[] result;
    /**
     * Parallel to result; every slot is null when baseline was off.
     */
    private ReconciliationReport[] baselineResult;
    /**
     * Passed to getComponentCost for every report of this input.
     */
    private double floorAreaValue;
    private BUnit floorAreaUnit;

    public CostRank(ReportInput input, ReconciliationReport[] result, ReconciliationReport[] baselineResult
    , double floorAreaVal, BUnit floorAreaUnit) {
      this.input = input;
      this.result = result;
      this.baselineResult = baselineResult;
      this.floorAreaValue = floorAreaVal;
      this.floorAreaUnit = floorAreaUnit;
    }

    public ReportInput getInput() { return this.input; }
    public ReconciliationReport[] getResult() { return this.result; }
    public ReconciliationReport[] getBaselineResult() { return this.baselineResult; }
    public double getFloorAreaValue() { return this.floorAreaValue; }
    public BUnit getFloorAreaUnit() { return this.floorAreaUnit; }
  }

 }
