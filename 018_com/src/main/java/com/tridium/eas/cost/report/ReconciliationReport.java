/*
 * Builds and holds a cost reconciliation for a meter's bill cycle: rows of calculated
 * rate-component costs beside actual costs that were entered or loaded, plus a miscellaneous
 * actual cost, one billing period per rate and named notes. runReport has a RateHistory compute
 * rates over the stored billing periods, and generateRows then turns each effective rate into a
 * row for the rate followed by one row per component. Earlier actual costs are carried across that
 * rebuild through two caches keyed by row name. The totals, category and component getters sum the
 * rows, using an actual cost where one is set and the calculated cost otherwise, and
 * computeProjectedCosts extrapolates periods that are still running. The report is read and
 * written as an XML object tree, can be merged with other reports by consolidateReconciliations,
 * and stores its actual, miscellaneous and billing-period data per meter, month and year in three
 * database tables.
 */
package com.tridium.eas.cost.report;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.datatypes.RateBillingPeriod;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.RateHistory;
import com.tridium.eas.cost.rate.components.RateComponent;
import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.util.DBSpecific;
import com.tridium.eas.util.Dbx;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.baja.units.BUnit;

/**
 * Implements XmlSupport so the XML layer can rebuild a report through addChildObject and write it
 * through getType and getChildObjects.
 */
public class ReconciliationReport implements XmlSupport
{
  public ReconciliationReport()
  {
  }

  /**
   * Goes through setName so that an empty name becomes "-", the same value as the field default.
   */
  public ReconciliationReport(String name)
  {
    setName(name);
  }

  public String
  getName()
  {
    return name;
  }

  /**
   * An empty string is stored as "-", the value the field starts with, so this setter never leaves
   * an empty name for getName or toString to return.
   */
  public void
  setName(String name)
  {
    if (name.equals("")) this.name = "-";
    else                 this.name = name;
  }

  public RateBillingPeriod[]
  getRateBillingPeriods()
  {
    return rateBillingPeriods;
  }

  public void
  setRateBillingPeriods(RateBillingPeriod[] rateBillingPeriods)
  {
    this.rateBillingPeriods = rateBillingPeriods;
  }

  /**
   * Each call grows the array by one and copies the old entries, and a null array is treated as
   * empty. Names are not checked for duplicates here; consolidateReconciliations does its own name
   * check before it calls this.
   */
  public void
  addRateBillingPeriod(RateBillingPeriod newRateBillingPeriod)
  {
    if(rateBillingPeriods == null)
    {
      rateBillingPeriods = new RateBillingPeriod[1];
      rateBillingPeriods[0] = newRateBillingPeriod;
      return;
    }
    RateBillingPeriod[] tempRateBillingPeriods = new RateBillingPeriod[rateBillingPeriods.length + 1];
    for(int i = 0; i < rateBillingPeriods.length; i++)
      tempRateBillingPeriods[i] = rateBillingPeriods[i];
    tempRateBillingPeriods[rateBillingPeriods.length] = newRateBillingPeriod;
    rateBillingPeriods = tempRateBillingPeriods;
  }

  /**
   * Removes only the first entry that is equal to the argument and keeps the order of the rest.
   * With no match the array is left as it is, and removing the last entry leaves a zero-length
   * array rather than null.
   */
  public void
  removeRateBillingPeriod(RateBillingPeriod rbp)
  {
    if(rateBillingPeriods == null || rateBillingPeriods.length <= 0)
      return;
    int pos = -1;
    for(int i = 0; i < rateBillingPeriods.length; i++)
    {
      if(rateBillingPeriods[i].equals(rbp))
      {
        pos = i;
        break;
      }
    }
    if(pos >= 0)
    {
      RateBillingPeriod[] newArray = new RateBillingPeriod[rateBillingPeriods.length - 1];
      int i = 0;
      for(int ii = 0; ii < rateBillingPeriods.length; ii++)
      {
        if(ii == pos)
          continue;
        newArray[i++] = rateBillingPeriods[ii];
      }
      rateBillingPeriods = newArray;
    }
  }

  /**
   * The stored value is never converted. With doConversion set it is divided by conversionFactor,
   * so 50.0 with a factor of 2.0 gives 25.0. The rest of this class passes false and 1.0 to get
   * the raw value.
   */
  public double
  getMiscCost(boolean doConversion, double conversionFactor)
  {
    double ret = miscCost;
    if(doConversion)
      ret /= conversionFactor;
    return ret;
  }

  public void
  setMiscCost(double miscCost)
  {
    this.miscCost = miscCost;
  }

  /**
   * Reads the name-keyed cache that generateRows uses to seed new rows; a name that was never
   * cached gives 0.0.
   */
  public double
  getActualCost(String rateComponentName)
  {
    Object o = actualCosts.get(rateComponentName);
    if(o == null)
      return 0.0;
    return ((Double)o).doubleValue();
  }

  /**
   * Writes the cache and also every current row with the same name, so the value shows at once and
   * still survives the next generateRows. The loop reads reconciliationRows directly, so it
   * expects the array to be non-null.
   */
  public void
  setActualCost(String rateComponentName, double cost)
  {
    actualCosts.put(rateComponentName, new Double(cost));
    for(int i = 0; i < reconciliationRows.length; i++)
    {
      if(reconciliationRows[i].getName().equals(rateComponentName))
        reconciliationRows[i].setActualCost(cost);
    }
  }

  /**
   * A name that was never cached gives false, so a newly built row starts with its actual cost
   * marked as not entered.
   */
  public boolean
  getActualCostSet(String rateComponentName)
  {
    Object o = actualCostsSet.get(rateComponentName);
    if(o == null)
      return false;
    return ((Boolean)o).booleanValue();
  }

  /**
   * Keeps the flag in both places, as setActualCost does: the cache for later rebuilds and each
   * matching row for the current view. This has the same expectation of a non-null row array.
   */
  public void
  setActualCostSet(String rateComponentName, boolean set)
  {
    actualCostsSet.put(rateComponentName, new Boolean(set));
    for(int i = 0; i < reconciliationRows.length; i++)
    {
      if(reconciliationRows[i].getName().equals(rateComponentName))
        reconciliationRows[i].setActualCostSet(set);
    }
  }

  public ReconciliationRow[]
  getReconciliationRows()
  {
    return reconciliationRows;
  }

  public void
  setReconciliationRows(ReconciliationRow[] reconciliationRows)
  {
    this.reconciliationRows = reconciliationRows;
  }

  /**
   * Uses the same grow-by-one copy as addRateBillingPeriod. Rows keep insertion order, and
   * computeProjectedCosts relies on that order to pair each cost row with the rate row placed
   * before it.
   */
  public void
  addReconciliationRow(ReconciliationRow newRow)
  {
    if(reconciliationRows == null)
    {
      reconciliationRows = new ReconciliationRow[1];
      reconciliationRows[0] = newRow;
      return;
    }
    ReconciliationRow[] tempReconciliationRows = new ReconciliationRow[reconciliationRows.length + 1];
    for(int i = 0; i < reconciliationRows.length; i++)
      tempReconciliationRows[i] = reconciliationRows[i];
    tempReconciliationRows[reconciliationRows.length] = newRow;
    reconciliationRows = tempReconciliationRows;
  }

  /**
   * Removes the first equal row and keeps the order of the others. The name caches are not
   * touched, so a later generateRows can still bring back that row's actual cost.
   */
  public void
  removeReconciliationRow(ReconciliationRow row)
  {
    if(reconciliationRows == null || reconciliationRows.length <= 0)
      return;
    int pos = -1;
    for(int i = 0; i < reconciliationRows.length; i++)
    {
      if(reconciliationRows[i].equals(row))
      {
        pos = i;
        break;
      }
    }
    if(pos >= 0)
    {
      ReconciliationRow[] newArray = new ReconciliationRow[reconciliationRows.length - 1];
      int i = 0;
      for(int ii = 0; ii < reconciliationRows.length; ii++)
      {
        if(ii == pos)
          continue;
        newArray[i++] = reconciliationRows[ii];
      }
      reconciliationRows = newArray;
    }
  }

  public ReconciliationNote[]
  getReconciliationNotes()
  {
    return reconciliationNotes;
  }

  public void
  setReconciliationNotes(ReconciliationNote[] reconciliationNotes)
  {
    this.reconciliationNotes = reconciliationNotes;
  }

  /**
   * A null note is ignored, and the first note creates a one-element array.
   */
  public void
  addNote(ReconciliationNote newNote)
  {
    if(newNote == null)
      return;

    if(reconciliationNotes == null)
    {
      reconciliationNotes = new ReconciliationNote[1];
      reconciliationNotes[0] = newNote;
      return;
    }

    // a note with the same name replaces the existing one
    ReconciliationNote[] newNotes = new ReconciliationNote[reconciliationNotes.length + 1];
    // On a name match the note is put into the existing array in place and the partly filled copy
    // is dropped, so the count stays the same. Otherwise the copy is filled and the new note goes
    // at the end.
    for(int i = 0; i < reconciliationNotes.length; i++)
    {
      if(newNote.getName().equals(reconciliationNotes[i].getName()))
      {
        reconciliationNotes[i] = newNote;
        return;
      }
      newNotes[i] = reconciliationNotes[i];
    }
    newNotes[reconciliationNotes.length] = newNote;
    reconciliationNotes = newNotes;
  }

  /**
   * Removes the first note equal to the argument by equals, not by name, and keeps the order of
   * the rest; with no match nothing changes.
   */
  public void
  removeNote(ReconciliationNote note)
  {
    if(reconciliationNotes == null || reconciliationNotes.length <= 0)
      return;
    int pos = -1;
    for(int i = 0; i < reconciliationNotes.length; i++)
    {
      if(reconciliationNotes[i].equals(note))
      {
        pos = i;
        break;
      }
    }
    if(pos >= 0)
    {
      ReconciliationNote[] newArray = new ReconciliationNote[reconciliationNotes.length - 1];
      int i = 0;
      for(int ii = 0; ii < reconciliationNotes.length; ii++)
      {
        if(ii == pos)
          continue;
        newArray[i++] = reconciliationNotes[ii];
      }
      reconciliationNotes = newArray;
    }
  }

  /**
   * Computes the rates for one meter over this report's billing periods, then rebuilds the rows.
   * The order matters because generateRows reads rh.getComputedRates, so the rows always reflect
   * whatever rh computed last.
   */
  public void runReport(
    String allRatesName,
    RateHistory rh,
    Meter meter, 
    boolean showCosts, boolean lockActualCosts, boolean distCalcCosts,
    BUnit destCurr,
    double taxPercentage,
    boolean computeMiscCosts,
    int separationCode,
    double toleranceInMinutes,
    boolean defaultWhenNoService,
    DataPoint powerCalcComponent
  )
  {
    rh.computeForInterval(allRatesName, getRateBillingPeriods(),
                          meter,
                          showCosts, lockActualCosts, distCalcCosts,
                          destCurr,
                          taxPercentage, computeMiscCosts,
                          separationCode,
                          toleranceInMinutes,
                          defaultWhenNoService,
                          powerCalcComponent);
    generateRows(rh);
  }


  /**
   * Multi-meter variant: the same two steps, but the whole meter array goes to rh and there is no
   * distCalcCosts flag.
   */
  public void runReport(
    String allRatesName,
    RateHistory rh,
    Meter[] meters, 
    boolean showCosts, boolean lockActualCosts,
    BUnit destCurr,
    double taxPercentage,
    boolean computeMiscCosts,
    int separationCode,
    double toleranceInMinutes,
    boolean defaultWhenNoService,
    DataPoint powerCalcComponent
  )
  {
    rh.computeForInterval(allRatesName, getRateBillingPeriods(),
                          meters,
                          showCosts, lockActualCosts,
                          destCurr,
                          taxPercentage, computeMiscCosts,
                          separationCode,
                          toleranceInMinutes,
                          defaultWhenNoService,
                          powerCalcComponent);
    generateRows(rh);
  }

  /**
   * Rebuilds the rows from the computed rates, keeping previously entered actual costs.
   */
  public void generateRows(RateHistory rh)
  {
    // This must run before the rows are cleared. It copies each current row's actual cost and set
    // flag into the caches, so entered values survive the rebuild.
    cacheActual();

    // Starting from null lets addReconciliationRow build a fresh array. If rh has no computed
    // rates the report is left with no rows at all.
    setReconciliationRows(null);
    Rate[] rates = rh.getComputedRates();
    if(rates == null)
      return;
    for(int i = 0; i < rates.length; i++)
    {
      String rateName = rates[i].getName();
      // A rate gets rows only when there is a billing period with exactly its name and the rate is
      // effective within that period's start and end. Otherwise both the rate and its components
      // are skipped.
      RateBillingPeriod rbp = findMatchingRateBillingPeriod(getRateBillingPeriods(), rateName);
      if(rbp != null && rates[i].isEffective(rbp.getStartTime(), rbp.getEndTime()))
      {
        // The rate row is named with the rate name alone and is added ahead of the rate's
        // component rows; a rate without components gets only this row.
        addReconciliationRow(new ReconciliationRow(rates[i].getName()));

        RateComponent[] rateComponents = rates[i].getRateComponents();
        if(rateComponents == null)
          continue;
        String tempRateNameStr = rates[i].getName();
        int  tempRateNameStrLength = tempRateNameStr.length();
        BUnit consumptionPriceUnits  = rates[i].getCurrency();
        BUnit consumptionUnits = rates[i].getConsumptionUnits();
        BUnit demandUnits = rates[i].getDemandUnits();
        BUnit reactiveConsumptionUnits = rates[i].getReactiveEnergyUnits();
        BUnit apparentEnergyUnits = rates[i].getApparentEnergyUnits();
        BUnit reactivePowerUnits = rates[i].getReactivePowerUnits();
        BUnit apparentPowerUnits = rates[i].getApparentPowerUnits();
        for(int j = 0; j < rateComponents.length; j++)
        {
          // A component row's key is the rate name followed directly by the component name, so
          // rate "Summer" with component "Energy" gives "SummerEnergy". The rate-name length goes
          // along with the key and marks where the rate part ends. loadActualFromRdb builds the
          // same key to match stored costs.
          String tempRateComponentNameStr =
            new StringBuffer().append(tempRateNameStr).append(rateComponents[j].getName()).toString();
          BUnit units = null;
          // Picks the unit that matches what the component applies to, using codes 0 to 5; any
          // other code leaves units null.
          switch(rateComponents[j].getApplicableData())
          {
            case 0: units = consumptionUnits; break;
            case 1: units = demandUnits; break;
            case 2: units = reactiveConsumptionUnits; break;
            case 3: units = reactivePowerUnits; break;
            case 4: units = apparentEnergyUnits; break;
            case 5: units = apparentPowerUnits; break;
          }

          // The row gets the result of newCopy instead of the rate's own component object. Its
          // actual cost and flag come from the caches, so a component seen before keeps its
          // entered value while a new one starts at 0.0 and unset.
          addReconciliationRow(
            new ReconciliationRow(tempRateComponentNameStr, tempRateNameStrLength,
                                  (RateComponent)rateComponents[j].newCopy(),
                                  getActualCost(tempRateComponentNameStr),
                                  getActualCostSet(tempRateComponentNameStr),
                                  consumptionPriceUnits, units));
        }
      }
    }
  }

  /**
   * Copies the raw actual cost (no conversion) and the set flag of every non-null row into the
   * caches under the row name, overwriting older entries with the same name. With no rows it does
   * nothing.
   */
  private void cacheActual()
  {
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows == null)
      return;
    for(int i = 0; i < rows.length; i++)
    {
      if(rows[i] != null)
      {
        actualCosts.put(rows[i].getName(),    new Double(rows[i].getActualCost(false, 1.0)));
        actualCostsSet.put(rows[i].getName(), new Boolean(rows[i].getActualCostSet()));
      }
    }
  }

  /**
   * Linear search that returns the first period whose name equals rateName exactly, case included.
   * It returns null when the array is null or nothing matches.
   */
  public static RateBillingPeriod findMatchingRateBillingPeriod(RateBillingPeriod[] rbps,
                                                         String rateName)
  {
    if(rbps == null) return null;
    for(int j = 0; j < rbps.length; j++)
    {
      if(rbps[j].getName().equals(rateName))
        return rbps[j];
    }
    return null;
  }

  /**
   * Sums the calculated cost of every row, rate rows included. It applies no conversion and leaves
   * out the miscellaneous cost.
   */
  public double getTotalCalculatedCost()
  {
    double cost = 0.0;
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows == null)
      return cost;
    for(int i = 0; i < rows.length; i++)
      cost += rows[i].getCalculatedCost();
    return cost;
  }

  /**
   * For each row it takes the actual cost when the flag is set and the calculated cost otherwise,
   * then adds the misc cost. Only actual values are divided by conversionFactor; calculated costs
   * are added unconverted. Example without conversion: rows calc 10 (actual 12, set) and calc 5
   * (not set) plus misc 3 give 12 + 5 + 3 = 20.
   */
  public double getTotalActualCost(boolean doConversion, double conversionFactor)
  {
    double cost = 0.0;
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows != null)
    {
      for(int i = 0; i < rows.length; i++)
      {
        cost += rows[i].getActualCostSet() ? rows[i].getActualCost(doConversion, conversionFactor) :
                                             rows[i].getCalculatedCost();
      }
    }
    return (cost + getMiscCost(doConversion, conversionFactor));
  }

  /**
   * Calculated total minus the actual-with-fallback total, so the misc cost pushes the delta down.
   * With the numbers above the result is 15 - 20 = -5.
   */
  public double getTotalDeltaCost(boolean doConversion, double conversionFactor)
  {
    return (getTotalCalculatedCost() - getTotalActualCost(doConversion, conversionFactor));
  }

  /**
   * Adds absolute calculated costs, so negative rows add instead of cancelling: rows of 10 and -4
   * give 14, not 6.
   */
  public double getAbsoluteTotalCalculatedCost()
  {
    double cost = 0.0;
    double origCost;
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows == null)
      return cost;
    for(int i = 0; i < rows.length; i++)
    {
      origCost = rows[i].getCalculatedCost();
      if(origCost < 0.0)
        origCost *= -1.0;
      cost += origCost;
    }
    return cost;
  }

  /**
   * Uses the same per-row choice as getTotalActualCost, but every row and the misc cost enter as
   * absolute values. Rows of 12 and -4 with misc -1 give 17.
   */
  public double getAbsoluteTotalActualCost(boolean doConversion, double conversionFactor)
  {
    double cost = 0.0;
    double origCost;
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows != null)
    {
      for(int i = 0; i < rows.length; i++)
      {
        origCost = rows[i].getActualCostSet() ? rows[i].getActualCost(doConversion, conversionFactor) :
                                                rows[i].getCalculatedCost();
        if(origCost < 0.0)
          origCost *= -1.0;
        cost += origCost;
      }
    }

    origCost = getMiscCost(doConversion, conversionFactor);
    if(origCost < 0.0)
      origCost *= -1.0;
    return (cost + origCost);
  }

  /**
   * Sums the absolute difference per row. Rows with no actual set add zero, and the misc cost is
   * left out. Example: calc 10 against actual 12 and calc 5 against actual 3 give 2 + 2 = 4, while
   * their signed totals would differ by 0 before misc.
   */
  public double getAbsoluteTotalDeltaCost(boolean doConversion, double conversionFactor)
  {
    double cost = 0.0;
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows != null)
    {
      for(int i = 0; i < rows.length; i++)
      {
        double origCost = rows[i].getCalculatedCost() -
                          (rows[i].getActualCostSet() ? rows[i].getActualCost(doConversion, conversionFactor) :
                                                        rows[i].getCalculatedCost());
        if(origCost < 0.0)
          origCost *= -1.0;
        cost += origCost;
      }
    }
    return cost;
  }

  /**
   * Sums rows whose component has category 0 and skips rows that have no component. With
   * showOnlyCalculatedCost the calculated cost is used even when an actual is set; otherwise an
   * entered actual wins and only it is converted. The misc cost is not included.
   */
  public double getTotalConsumptionCost(boolean showOnlyCalculatedCost, boolean doConversion, double conversionFactor)
  {
    double cost = 0.0;
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows == null)
      return cost;
    for(int i = 0; i < rows.length; i++)
    {
      if(rows[i].getRateComponent() != null &&
         rows[i].getRateComponent().getCategory() == 0)
      {
        cost += showOnlyCalculatedCost || !rows[i].getActualCostSet() ? rows[i].getCalculatedCost() :
                                                                        rows[i].getActualCost(doConversion, conversionFactor);
      }
    }
    return cost;
  }

  /**
   * Uses the same rule as the consumption total, for category 1.
   */
  public double getTotalDemandCost(boolean showOnlyCalculatedCost, boolean doConversion, double conversionFactor)
  {
    double cost = 0.0;
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows == null)
      return cost;
    for(int i = 0; i < rows.length; i++)
    {
      if(rows[i].getRateComponent() != null &&
         rows[i].getRateComponent().getCategory() == 1)
      {
        cost += showOnlyCalculatedCost || !rows[i].getActualCostSet() ? rows[i].getCalculatedCost() :
                                                                        rows[i].getActualCost(doConversion, conversionFactor);
      }
    }
    return cost;
  }

  /**
   * Uses the same rule for category 2.
   */
  public double getTotalOtherCost(boolean showOnlyCalculatedCost, boolean doConversion, double conversionFactor)
  {
    double cost = 0.0;
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows == null)
      return cost;
    for(int i = 0; i < rows.length; i++)
    {
      if(rows[i].getRateComponent() != null &&
         rows[i].getRateComponent().getCategory() == 2)
      {
        cost += showOnlyCalculatedCost || !rows[i].getActualCostSet() ? rows[i].getCalculatedCost() :
                                                                        rows[i].getActualCost(doConversion, conversionFactor);
      }
    }
    return cost;
  }

  /**
   * Uses the same rule for category 3.
   */
  public double getTotalUserDef1Cost(boolean showOnlyCalculatedCost, boolean doConversion, double conversionFactor)
  {
    double cost = 0.0;
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows == null)
      return cost;
    for(int i = 0; i < rows.length; i++)
    {
      if(rows[i].getRateComponent() != null &&
         rows[i].getRateComponent().getCategory() == 3)
      {
        cost += showOnlyCalculatedCost || !rows[i].getActualCostSet() ? rows[i].getCalculatedCost() :
                                                                        rows[i].getActualCost(doConversion, conversionFactor);
      }
    }
    return cost;
  }

  /**
   * Uses the same rule for category 4.
   */
  public double getTotalUserDef2Cost(boolean showOnlyCalculatedCost, boolean doConversion, double conversionFactor)
  {
    double cost = 0.0;
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows == null)
      return cost;
    for(int i = 0; i < rows.length; i++)
    {
      if(rows[i].getRateComponent() != null &&
         rows[i].getRateComponent().getCategory() == 4)
      {
        cost += showOnlyCalculatedCost || !rows[i].getActualCostSet() ? rows[i].getCalculatedCost() :
          rows[i].getActualCost(doConversion, conversionFactor);
      }
    }
    return cost;
  }

  /**
   * Uses the same rule for category 5.
   */
  public double getTotalUserDef3Cost(boolean showOnlyCalculatedCost, boolean doConversion, double conversionFactor)
  {
    double cost = 0.0;
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows == null)
      return cost;
    for(int i = 0; i < rows.length; i++)
    {
      if(rows[i].getRateComponent() != null &&
         rows[i].getRateComponent().getCategory() == 5)
      {
        cost += showOnlyCalculatedCost || !rows[i].getActualCostSet() ? rows[i].getCalculatedCost() :
                                                                        rows[i].getActualCost(doConversion, conversionFactor);
      }
    }
    return cost;
  }

  /**
   * Uses the same rule for category 6.
   */
  public double getTotalUserDef4Cost(boolean showOnlyCalculatedCost, boolean doConversion, double conversionFactor)
  {
    double cost = 0.0;
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows == null)
      return cost;
    for(int i = 0; i < rows.length; i++)
    {
      if(rows[i].getRateComponent() != null &&
         rows[i].getRateComponent().getCategory() == 6)
      {
        cost += showOnlyCalculatedCost || !rows[i].getActualCostSet() ? rows[i].getCalculatedCost() :
          rows[i].getActualCost(doConversion, conversionFactor);
      }
    }
    return cost;
  }

  /**
   * Sentinel names are tried first with case-sensitive equals. TOTAL_COST gives the calculated
   * total without misc when showOnlyCalculatedCost is set, and the actual total with misc
   * otherwise. MISC_COST ignores showOnlyCalculatedCost.
   */
  public double getComponentCost(String rateComponentName, 
                                 boolean showOnlyCalculatedCost, boolean doConversion, double conversionFactor)
  {
    if(rateComponentName.equals(TOTAL_COST))
    {
      if(showOnlyCalculatedCost)
        return getTotalCalculatedCost();
      else
        return getTotalActualCost(doConversion, conversionFactor);
    }
    else if(rateComponentName.equals(MISC_COST))
      return getMiscCost(doConversion, conversionFactor);
    else if(rateComponentName.equals(CATEGORY_CONSUMPTION_COST))
      return getTotalConsumptionCost(showOnlyCalculatedCost, doConversion, conversionFactor);
    else if(rateComponentName.equals(CATEGORY_DEMAND_COST))
      return getTotalDemandCost(showOnlyCalculatedCost, doConversion, conversionFactor);
    else if(rateComponentName.equals(CATEGORY_OTHER_COST))
      return getTotalOtherCost(showOnlyCalculatedCost, doConversion, conversionFactor);
    else if(rateComponentName.equals(CATEGORY_USER_DEF1_COST))
      return getTotalUserDef1Cost(showOnlyCalculatedCost, doConversion, conversionFactor);
    else if(rateComponentName.equals(CATEGORY_USER_DEF2_COST))
      return getTotalUserDef2Cost(showOnlyCalculatedCost, doConversion, conversionFactor);
    else if(rateComponentName.equals(CATEGORY_USER_DEF3_COST))
      return getTotalUserDef3Cost(showOnlyCalculatedCost, doConversion, conversionFactor);
    else if(rateComponentName.equals(CATEGORY_USER_DEF4_COST))
      return getTotalUserDef4Cost(showOnlyCalculatedCost, doConversion, conversionFactor);

    // Any other name is matched against component names without regard to case across all rates,
    // so components with the same name in two rates both count. No match gives 0.0.
    double cost = 0.0;
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows == null)
      return cost;
    for(int i = 0; i < rows.length; ++i)
    {
      if(rows[i].getComponentName().equalsIgnoreCase(rateComponentName))
      {
        cost += showOnlyCalculatedCost || !rows[i].getActualCostSet() ? rows[i].getCalculatedCost() :
                                                                        rows[i].getActualCost(doConversion, conversionFactor);
      }
    }
    return cost;
  }

  public String toString()
  {
    return getName();
  }

  /**
   * Multi-line text listing the name, the raw misc cost, each billing period and each row's own
   * debug string with its index.
   */
  public String toDebugString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(new StringBuffer().append("\nname: ").append(getName()).toString());

    sb.append(new StringBuffer().append("\n  miscCost: ").append(getMiscCost(false, 1.0)).toString());

    RateBillingPeriod[] rbps = getRateBillingPeriods();
    if(rbps != null)
    {
      for(int i = 0; i < rbps.length; i++)
        sb.append(new StringBuffer().append("\n   rateBillingPeriod[").append(i).append("]: ").append(rbps[i].toString()).toString());
    }

    ReconciliationRow[] rows = getReconciliationRows();
    if(rows != null)
    {
      for(int i = 0; i < rows.length; i++)
        sb.append(new StringBuffer().append("\n    row[").append(i).append("]: ").append(rows[i].toDebugString()).toString());
    }
    return sb.toString();
  }

  /**
   * The report counts as partial when it has no billing periods, or when the current time in
   * CostTimeUtil.DEFAULT_TZ is before the end of any non-null period. It returns false only once
   * every such period has ended.
   */
  public boolean isPartialReport()
  {
    long currTime = EasLocalTime.getCurrentTime().getTimestamp(CostTimeUtil.DEFAULT_TZ);
    RateBillingPeriod[] rbps = getRateBillingPeriods();
    if(rbps == null || rbps.length <= 0)
      return true;
    for(int i = 0; i < rbps.length; i++)
    {
      if(rbps[i] != null && currTime < rbps[i].getEndTime())
        return true;
    }
    return false;
  }

  /**
   * Extrapolates the costs of each component row over its rate's billing period.
   */
  public ProjectedCostInfo computeProjectedCosts(long currTime)
  {
    // With no rows the cached projection is cleared as well, so getProjectedCosts then gives null
    // and getTotalProjectedCost gives 0.0.
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows == null)
    {
      lastProjection = null;
      return lastProjection;
    }

    RateBillingPeriod[] rbps = getRateBillingPeriods();
    // rateName is taken from each row that shows no cost columns and is then used for the cost
    // rows after it, so the rows must keep the order generateRows gives them. Cost rows before any
    // such row look up an empty name.
    String rateName = "";
    ProjectedCostInfo[] pcis = new ProjectedCostInfo[rows.length];
    for(int i = 0; i < rows.length; i++)
    {
      if(rows[i] == null) continue;
      if(rows[i].getShowCostColumns())
      {
        RateBillingPeriod rbp = findMatchingRateBillingPeriod(rbps, rateName);
        if(rbp == null) continue;

        double cost_factor = 1.0;
        double conf_factor = 0.0;
        // Inside the period, cost is scaled by total over elapsed time and confidence is elapsed
        // over total. After the end, cost is unscaled with confidence 1.0. Before the start, cost
        // is unscaled with confidence 0.0. Example: period 0..100 and currTime 25 give factor
        // 100/25 = 4.0 and confidence 0.25.
        if(currTime >= rbp.getStartTime() && currTime < rbp.getEndTime())
        {
          double intsPassed = currTime - rbp.getStartTime();
          double totalInts  = rbp.getEndTime() - rbp.getStartTime();
          cost_factor = totalInts / intsPassed;
          conf_factor = intsPassed / totalInts;
        }
        else if(currTime >= rbp.getEndTime())
          conf_factor = 1.0;

        // The row computes its projected cost from the factor, with this report passed in; rows
        // with no matching period keep a null slot and are left out below.
        pcis[i] = new ProjectedCostInfo(rows[i].computeProjectedCost(cost_factor, this),
                                        conf_factor);

      }
      else
        rateName = rows[i].getName();
    }

    double projCost  = 0.0;
    double projConf  = 0.0;
    double tempConf  = 0.0;
    int numNotNull = 0;
    // The projected cost is the plain sum over the rows that got a projection. Confidence is their
    // unweighted mean, so a small row weighs as much as a large one. If no row qualified, both
    // values stay at 0.0.
    for(int i = 0; i < pcis.length; i++)
    {
      if(pcis[i] != null)
      {
        projCost += pcis[i].getProjectedCost();
        tempConf += pcis[i].getConfidenceFactor();
        numNotNull++;
      }
    }
    if(numNotNull > 0)
      projConf = tempConf / numNotNull;
    // Kept so that getProjectedCosts and getTotalProjectedCost return the last result without
    // recomputing; they change only when this method runs again.
    lastProjection = new ProjectedCostInfo(projCost, projConf);
    return lastProjection;
  }

  public ProjectedCostInfo getProjectedCosts()
  {
    return lastProjection;
  }


  public double getTotalProjectedCost()
  {
    double costs = 0.0;

    if(lastProjection != null)
      costs = lastProjection.getProjectedCost();
    
    return costs;
  }

  /************************************************
   * XmlSupport interface
   ***********************************************/

  public String
  getType()
  {
    return TYPE;
  }

  /**
   * Rebuilds the report from parsed XML children by checking each child's runtime type. Children
   * of other types, and simple children not named miscCost, are ignored. Double.valueOf throws if
   * the miscCost text is not a number.
   */
  public void
  addChildObject(XmlSupport childObject)
  {
    if(childObject == null)
      return;
    if(childObject instanceof XmlSimple)
    {
      String tagName = ((XmlSimple)childObject).getName();
      String cData   = ((XmlSimple)childObject).getValue();
      if(tagName.equals("miscCost"))
        setMiscCost(Double.valueOf(cData).doubleValue());
    }
    else if(childObject instanceof ReconciliationRow)
    {
      ReconciliationRow rr = (ReconciliationRow)childObject;
      addReconciliationRow(rr);
      // Seeds the caches from the loaded row, as cacheActual would, so that a later generateRows
      // keeps its actual cost and flag.
      actualCosts.put(rr.getName(),    new Double(rr.getActualCost(false, 1.0)));
      actualCostsSet.put(rr.getName(), new Boolean(rr.getActualCostSet()));
    }
    else if(childObject instanceof RateBillingPeriod)
    {
      addRateBillingPeriod((RateBillingPeriod)childObject);
    }
    else if(childObject instanceof ReconciliationNote)
    {
      addNote((ReconciliationNote)childObject);
    }
  }

  /**
   * Emits the misc cost first as a simple child named miscCost, then all rows, billing periods and
   * notes in that order. addChildObject reads them back through the same type checks.
   */
  public XmlSupport[]
  getChildObjects()
  {
    XmlSupport[] rrc = (XmlSupport[])getReconciliationRows();
    XmlSupport[] rbp = (XmlSupport[])getRateBillingPeriods();
    XmlSupport[] notes = (XmlSupport[])getReconciliationNotes();

    // The count starts at 1 for the miscCost child.
    int objCount = 1;
    if(rrc != null)
      objCount += rrc.length;
    if(rbp != null)
      objCount += rbp.length;
    if(notes != null)
      objCount += notes.length;
    if(objCount <= 0)
      return null;

    XmlSupport[] xmlSupports = new XmlSupport[objCount];
    xmlSupports[0] = new XmlSimple("miscCost", String.valueOf(getMiscCost(false, 1.0)));

    int i = 1;
    if(rrc != null)
    {
      for(int j = 0; j < rrc.length; j++)
      {
        xmlSupports[i] = rrc[j];
        i++;
      }
    }
    if(rbp != null)
    {
      for(int j = 0; j < rbp.length; j++)
      {
        xmlSupports[i] = rbp[j];
        i++;
      }
    }
    if(notes != null)
    {
      for(int j = 0; j < notes.length; j++)
      {
        xmlSupports[i] = notes[j];
        i++;
      }
    }

    return xmlSupports;
  }

  public String
  encodeToString()
  {
    // The report has no string form of its own; its data is carried by its child objects.
    return null;
  }

  /**
   * Takes a bare number as the misc cost. Null or text that cannot be parsed leaves miscCost
   * unchanged, because the parse exception is swallowed.
   */
  public void
  decodeFromString(String str)
  {
    if(str == null)
      return;
    try
    {
      setMiscCost(Double.valueOf(str).doubleValue());
    }
    catch(Exception e) {}
  }

  /************************************************
   * Statics
   ***********************************************/

  public static final ReconciliationReport
  consolidateReconciliations(ReconciliationReport[] rcrp)
  {
    // Merges all reports into the first one and returns it, so rcrp[0] is changed in place and the
    // other reports hand over their objects by reference. A one-report array returns that report
    // untouched; null or empty gives null.
    if(rcrp == null || rcrp.length <= 0)
      return null;
    if(rcrp.length == 1)
      return rcrp[0];

    ReconciliationReport rcrpRet = rcrp[0];
    // Misc costs are summed raw, without conversion.
    for(int i = 1; i < rcrp.length; i++)
    {
      // consolidate misc costs
      rcrpRet.setMiscCost(rcrpRet.getMiscCost(false, 1.0) +
                          rcrp[i].getMiscCost(false, 1.0));

      // consolidate billing periods
      RateBillingPeriod[] rbps = rcrp[i].getRateBillingPeriods();
      if(rbps != null && rbps.length > 0)
      {
        // A period is added only if no period with the same name is already there, so for a shared
        // rate the first report's dates win. prbps is read once per report, so two same-named
        // periods from one source report are both added.
        RateBillingPeriod[] prbps = rcrpRet.getRateBillingPeriods();
        for(int j = 0; j < rbps.length; j++)
        {
          if(rbps[j] == null)
            continue;
          boolean matchFound = false;
          if(prbps != null && prbps.length > 0)
          {
            for(int k = 0; k < prbps.length; k++)
            {
              if(prbps[k] != null &&
                 prbps[k].getName().equals(rbps[j].getName()))
              {
                matchFound = true;
                break;
              }
            }
          }
          if(!matchFound)
          {
            rcrpRet.addRateBillingPeriod(rbps[j]);
          }
        }
      }

      // consolidate reconciliation rows
      ReconciliationRow[] rrs = rcrp[i].getReconciliationRows();
      if(rrs != null && rrs.length > 0)
      {
        // prrs is a snapshot taken before this report's rows are merged, so each incoming row is
        // compared only with rows that were already there.
        ReconciliationRow[] prrs = rcrpRet.getReconciliationRows();
        for(int j = 0; j < rrs.length; j++)
        {
          if(rrs[j] == null)
            continue;
          boolean matchFound = false;

          if(prrs != null && prrs.length > 0)
          {
            for(int k = 0; k < prrs.length; k++)
            {
              if(prrs[k] != null)
              {
                String rrsName = prrs[k].getName();
                if(rrsName.equals(rrs[j].getName()))
                {
                  matchFound = true;
                  // For a matched row that shows cost columns, the calculated costs are summed
                  // into the kept row's component, and the actual costs are summed through
                  // setActualCost, which also updates the cache. The set flag becomes true if
                  // either side had it. Example: calc 10 and 7 give 17, and actual 12 (set) with 0
                  // (unset) gives 12, set. Matched rows without cost columns are left as they are.
                  if(prrs[k].getShowCostColumns())
                  {
                    RateComponent rc = prrs[k].getRateComponent();
                    // If the kept row has no component its calculated cost is not changed, though
                    // the actual cost and flag below are still merged.
                    if(rc != null)
                      rc.setCalculatedCostForInterval(prrs[k].getCalculatedCost() + rrs[j].getCalculatedCost());
                    rcrpRet.setActualCost(rrsName, prrs[k].getActualCost(false, 1.0) + rrs[j].getActualCost(false, 1.0));
                    rcrpRet.setActualCostSet(rrsName, (prrs[k].getActualCostSet() || rrs[j].getActualCostSet()));
                  }
                  break;
                }
              }
            }
          }

          if(!matchFound)
          {
            rcrpRet.addReconciliationRow(rrs[j]);
            // A new row is written straight into the caches, as addChildObject does, so a later
            // generateRows on the merged report keeps its actual cost.
            rcrpRet.actualCosts.put(rrs[j].getName(), new Double(rrs[j].getActualCost(false, 1.0)));
            rcrpRet.actualCostsSet.put(rrs[j].getName(), new Boolean(rrs[j].getActualCostSet()));
          }
        }
      }

      // consolidate notes
      ReconciliationNote[] notes = rcrp[i].getReconciliationNotes();
      if(notes != null && notes.length > 0)
      {
        for(int j = 0; j < notes.length; j++)
        {
          if(notes[j] == null)
            continue;
          // addNote replaces a note with the same name, so a later report's note overrides an
          // earlier one.
          rcrpRet.addNote(notes[j]);
        }
      }
    }
    return rcrpRet;
  }


  /********************************************
  * Database access
  *******************************************/

  /**
   * Save to database
   */
  public void
  saveToRdb( int         meterId,
             String      billCycle,
             Statement   stmt,
             DBSpecific dbSpecific
            )
    throws SQLException
  {
    // The month and year parsed from billCycle, together with the meter id, key all three tables;
    // actual costs and billing cycles are also keyed by rate name.
    int billCycleMonth = Dbx.parseBillCycleMonth(billCycle);
    int billCycleYear  = Dbx.parseBillCycleYear(billCycle);

    // Runs the three saves in order. Each one writes through the shared Statement, and any
    // SQLException from an update or insert stops the remaining steps.
    saveActualToRdb(      meterId, billCycleMonth, billCycleYear, stmt, dbSpecific);
    saveMiscToRdb(        meterId, billCycleMonth, billCycleYear, stmt, dbSpecific);
    saveBillCyclesToRdb(  meterId, billCycleMonth, billCycleYear, stmt, dbSpecific);
  }


  private void
  saveActualToRdb( int       meterId,
                   int       billCycleMonth,
                   int       billCycleYear,
                   Statement stmt,
                   DBSpecific dbSpecific
                 )
    throws SQLException
  {
    // Only rows that show cost columns and have an entered actual are stored, under the row's rate
    // and component names. Calculated costs and unset actuals are never written, and this method
    // deletes no stored rows.
    ReconciliationRow[] rows = getReconciliationRows();
    if(rows == null)
      return;
    for(int i = 0; i < rows.length; i++)
    {
      ReconciliationRow row = rows[i];
      if(!(row.getShowCostColumns() && row.getActualCostSet()))
        continue;
      String rateName = row.getRateName();
      String compName = row.getComponentName();
      double cost     = row.getActualCost(false, 1.0);

      boolean exists = false;
      ResultSet rs = null;
      // Upsert by lookup: a select decides between update and insert. A failing select is printed
      // and treated as no match, which leads to an insert. The update or insert itself throws
      // SQLException to the caller.
      try
      {
        rs = stmt.executeQuery(new StringBuffer().append("select COST from ")
                                                                                                                       .append(dbSpecific.getFullTableName("EAS", "ACTUAL_COSTS"))
                                                                                                                       .append(" where METER_ID=").append(meterId)
                                                                                                                       .append(" and MONTH=").append(billCycleMonth)
                                                                                                                       .append(" and YEAR=").append(billCycleYear)
                                                                                                                       .append(" and RATE_NAME=").append(Dbx.str2db(rateName))
                                                                                                                       .append(" and COMP_NAME=").append(Dbx.str2db(compName)).toString()
                                 );
        if(rs.next())
        {
          double cost2  = rs.getDouble(1);
          exists = true;
        }
      }
      catch (SQLException e) { e.printStackTrace(); }
      finally
      {
        if(rs != null)
          try { rs.close(); } catch (SQLException e) { e.printStackTrace(); }
      }

      if(exists)
      {
        stmt.executeUpdate(new StringBuffer().append("update ").append(dbSpecific.getFullTableName("EAS", "ACTUAL_COSTS"))
                                                                                                  .append(" set COST=").append(cost)
                                                                                                  .append(" where METER_ID=").append(meterId)
                                                                                                  .append(" and MONTH=").append(billCycleMonth)
                                                                                                  .append(" and YEAR=").append(billCycleYear)
                                                                                                  .append(" and RATE_NAME=").append(Dbx.str2db(rateName))
                                                                                                  .append(" and COMP_NAME=").append(Dbx.str2db(compName)).toString()
                          );
      }
      else
      {
        stmt.executeUpdate(new StringBuffer().append("insert into ").append(dbSpecific.getFullTableName("EAS", "ACTUAL_COSTS"))
                                                                                                  .append(" (METER_ID,MONTH,YEAR,RATE_NAME,COMP_NAME,COST)")
                                                                                                  .append(" values (").append(meterId).append(",")
                                                                                                  .append(billCycleMonth).append(",").append(billCycleYear).append(",")
                                                                                                  .append(Dbx.str2db(rateName)).append(",").append(Dbx.str2db(compName)).append(",")
                                                                                                  .append(cost).append(")").toString()
                          );
      }
    }
  }


  private void
  saveMiscToRdb(int       meterId,
                int       billCycleMonth,
                int       billCycleYear,
                Statement stmt,
                DBSpecific dbSpecific)
    throws SQLException
  {
    // There is one misc row per meter, month and year, written with the same
    // lookup-then-update-or-insert pattern as the actual costs.
    boolean exists = false;
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery(new StringBuffer().append("select MISC_COST from ").append(dbSpecific.getFullTableName("EAS", "MISC_COSTS"))
                                                                                  .append(" where METER_ID=").append(meterId)
                                                                                  .append(" and MONTH=").append(billCycleMonth)
                                                                                  .append(" and YEAR=").append(billCycleYear).toString()
                            );
      if(rs.next())
      {
        double cost  = rs.getDouble(1);
        exists = true;
      }
    }
    catch (SQLException e) { e.printStackTrace(); }
    finally
    {
      if(rs != null)
        try { rs.close(); } catch (SQLException e) { e.printStackTrace(); }
    }

    if(exists)
    {
      stmt.executeUpdate(new StringBuffer().append("update ").append(dbSpecific.getFullTableName("EAS", "MISC_COSTS"))
                                                                    .append(" set MISC_COST=").append(getMiscCost(false, 1.0))
                                                                    .append(" where METER_ID=").append(meterId)
                                                                    .append(" and MONTH=").append(billCycleMonth)
                                                                    .append(" and YEAR=").append(billCycleYear).toString()
                        );
    }
    else
    {
      stmt.executeUpdate(new StringBuffer().append("insert into ").append(dbSpecific.getFullTableName("EAS", "MISC_COSTS"))
                                                                    .append(" (METER_ID,MONTH,YEAR,MISC_COST)")
                                                                    .append(" values (").append(meterId).append(",")
                                                                    .append(billCycleMonth).append(",").append(billCycleYear).append(",")
                                                                    .append(getMiscCost(false, 1.0)).append(")").toString()
                        );
    }
  }


  private void
  saveBillCyclesToRdb(int        meterId,
                      int        billCycleMonth,
                      int        billCycleYear,
                      Statement  stmt,
                      DBSpecific dbSpecific
                     )
    throws SQLException
  {
    // There is one billing-cycle row per rate name, holding the period's start and end as raw long
    // values; a null array saves nothing.
    RateBillingPeriod[] rbps = getRateBillingPeriods();

    if(rbps == null)
      return;
    for(int i = 0; i < rbps.length; i++)
    {
      RateBillingPeriod rbp = rbps[i];
      String rateName  = rbp.getName();
      long startTime = rbp.getStartTime();
      long endTime   = rbp.getEndTime();

      // Same lookup pattern: a select failure is printed and leads to an insert rather than an
      // update.
      boolean exists = false;
      ResultSet rs = null;
      try
      {
        rs = stmt.executeQuery(new StringBuffer().append("select START_TIME, END_TIME from ").append(dbSpecific.getFullTableName("EAS", "BILLING_CYCLES"))
                                                                                                                              .append(" where METER_ID=").append(meterId)
                                                                                                                              .append(" and MONTH=").append(billCycleMonth)
                                                                                                                              .append(" and YEAR=").append(billCycleYear)
                                                                                                                              .append(" and RATE_NAME=").append(Dbx.str2db(rateName)).toString()
                                 );
        if(rs.next())
        {
          long start  = rs.getLong(1);
          long end    = rs.getLong(2);
          exists = true;
        }
      }
      catch (SQLException e) { e.printStackTrace(); }
      finally
      {
        if(rs != null)
          try { rs.close(); } catch (SQLException e) { e.printStackTrace(); }
      }

      if(exists)
      {
        stmt.executeUpdate((new StringBuffer()).append("update ").append(dbSpecific.getFullTableName("EAS", "BILLING_CYCLES"))
                                                                                                  .append(" set START_TIME=").append(startTime)
                                                                                                  .append(",END_TIME=").append(endTime)
                                                                                                  .append(" where METER_ID=").append(meterId)
                                                                                                  .append(" and MONTH=").append(billCycleMonth)
                                                                                                  .append(" and YEAR=").append(billCycleYear)
                                                                                                  .append(" and RATE_NAME=").append(Dbx.str2db(rateName)).toString()
                          );
      }
      else
      {
        stmt.executeUpdate(new StringBuffer().append("insert into ").append(dbSpecific.getFullTableName("EAS", "BILLING_CYCLES"))
                                                                                                  .append(" (METER_ID,MONTH,YEAR,RATE_NAME,START_TIME,END_TIME)")
                                                                                                  .append(" values (").append(meterId).append(",")
                                                                                                  .append(billCycleMonth).append(",").append(billCycleYear).append(",")
                                                                                                  .append(Dbx.str2db(rateName)).append(",").append(startTime).append(",")
                                                                                                  .append(endTime).append(")").toString()
                          );
      }
    }
  }


  /**
   * Loads a reconciliation report from the corresponding db tables
   * NOTE: must be called on a report that has been already ran and therefore
   *       contains rateBillingPeriods and rows
   */
  public static ReconciliationReport
  loadFromRdb(ReconciliationReport recons,
              int meterId,
              String billCycle,
              Statement stmt,
              DBSpecific dbSpecific
             )
    throws SQLException
  {
    // A null report is returned as is, without touching the database.
    if(recons == null)
      return recons;

    // Loads actual costs, then misc cost, then billing cycles. Unlike the save path, any
    // SQLException from these queries reaches the caller, and steps already done keep their
    // changes.
    int billCycleMonth = Dbx.parseBillCycleMonth(billCycle);
    int billCycleYear  = Dbx.parseBillCycleYear(billCycle);

    // loadFromRdb actual
    recons = loadActualFromRdb(recons, meterId, billCycleMonth, billCycleYear, stmt, dbSpecific);

    // loadFromRdb miscellaneous costs
    recons = loadMiscFromRdb(recons, meterId, billCycleMonth, billCycleYear, stmt, dbSpecific);

    // loadFromRdb billing cycles
    recons = loadBillCyclesFromRdb(recons, meterId, billCycleMonth, billCycleYear, stmt, dbSpecific);

    return recons;
  }


  private static ReconciliationReport
  loadActualFromRdb(ReconciliationReport recons,
                    int meterId,
                    int billCycleMonth,
                    int billCycleYear,
                    Statement stmt,
                    DBSpecific dbSpecific)
    throws SQLException
  {
    // Nothing is read when the report has no rows, since stored costs are only applied to rows
    // that already exist.
    ReconciliationRow[] rows = recons.getReconciliationRows();
    if(rows == null)
      return recons;

    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery(new StringBuffer().append("select RATE_NAME, COMP_NAME, COST from ").append(dbSpecific.getFullTableName("EAS", "ACTUAL_COSTS"))
                                                                                                    .append(" where METER_ID=").append(meterId)
                                                                                                    .append(" and MONTH=").append(billCycleMonth)
                                                                                                    .append(" and YEAR=").append(billCycleYear).toString()
                            );
      while(rs.next())
      {
        String rateName = rs.getString(1);
        String compName = rs.getString(2);
        double cost     = rs.getDouble(3);
        // Rebuilds the key as rate name followed by component name, the form generateRows uses.
        // Every row with that exact, case-sensitive name gets the cost and is marked set; stored
        // costs with no matching row are dropped.
        String rowName  = new StringBuffer().append(rateName).append(compName).toString();
        for(int i = 0; i < rows.length; i++)
        {
          ReconciliationRow row = rows[i];
          if(row.getName().equals(rowName))
          {
            row.setActualCost(cost);
            row.setActualCostSet(true);
          }
        }
      }
    }
    catch (SQLException e) { throw e; }
    finally
    {
      if(rs != null)
        try { rs.close(); } catch (SQLException e) { e.printStackTrace(); }
    }
    return recons;
  }


  private static ReconciliationReport
  loadMiscFromRdb(ReconciliationReport recons,
                  int meterId,
                  int billCycleMonth,
                  int billCycleYear,
                  Statement stmt,
                  DBSpecific dbSpecific)
    throws SQLException
  {
    ResultSet rs = null;
    try
    {
      // Only the first returned row is used; when there is none, miscCost keeps its current value.
      rs = stmt.executeQuery(new StringBuffer().append("select MISC_COST from ").append(dbSpecific.getFullTableName("EAS", "MISC_COSTS"))
                                                                                  .append(" where METER_ID=").append(meterId)
                                                                                  .append(" and MONTH=").append(billCycleMonth)
                                                                                  .append(" and YEAR=").append(billCycleYear).toString()
                            );
      if(rs.next())
      {
        double cost  = rs.getDouble(1);
        recons.setMiscCost(cost);
      }
    }
    catch (SQLException e) { throw e; }
    finally
    {
      if(rs != null)
        try { rs.close(); } catch (SQLException e) { e.printStackTrace(); }
    }
    return recons;
  }


  private static ReconciliationReport
  loadBillCyclesFromRdb(ReconciliationReport recons,
                        int meterId,
                        int billCycleMonth,
                        int billCycleYear,
                        Statement stmt,
                        DBSpecific dbSpecific
                       )
    throws SQLException
  {
    // Overwrites the start and end of existing periods matched by rate name. Stored cycles for
    // rates not in the report are skipped, and no period is created here.
    RateBillingPeriod[] rbps = recons.getRateBillingPeriods();
    if(rbps == null)
      return recons;

    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery((new StringBuffer()).append("select RATE_NAME, START_TIME, END_TIME from ").append(dbSpecific.getFullTableName("EAS", "BILLING_CYCLES"))
                                                                                                            .append(" where METER_ID=").append(meterId)
                                                                                                            .append(" and MONTH=").append(billCycleMonth)
                                                                                                            .append(" and YEAR=").append(billCycleYear).toString()
                            );
      while(rs.next())
      {
        String rateName = rs.getString(1);
        long   startPd  = rs.getLong(2);
        long   endPd    = rs.getLong(3);
        RateBillingPeriod rbp = findMatchingRateBillingPeriod(rbps, rateName);
        if(rbp == null)
          continue;
        rbp.setStartTime(startPd);
        rbp.setEndTime(endPd);
      }
    }
    catch(SQLException e) { throw e; }
    finally
    {
      if(rs != null)
        try { rs.close(); } catch (SQLException e) { e.printStackTrace(); }
    }
    return recons;
  }


  /**
   * Deletes the meter's rows for the bill cycle from the actual-cost, misc-cost and billing-cycle
   * tables, in that order. The statements run one by one, so a failure part-way leaves earlier
   * deletes in effect unless the caller's connection runs them in a transaction.
   */
  public static void
  deleteFromRdb(int        meterId,
                String     billCycle,
                Statement  stmt,
                DBSpecific dbSpecific
               )
    throws SQLException
  {
    int billCycleMonth = Dbx.parseBillCycleMonth(billCycle);
    int billCycleYear  = Dbx.parseBillCycleYear(billCycle);

    stmt.executeUpdate(new StringBuffer().append("delete from ").append(dbSpecific.getFullTableName("EAS", "ACTUAL_COSTS"))
                                                                  .append(" where METER_ID=").append(meterId)
                                                                  .append(" and MONTH=").append(billCycleMonth)
                                                                  .append(" and YEAR=").append(billCycleYear).toString()
                      );
    stmt.executeUpdate(new StringBuffer().append("delete from ").append(dbSpecific.getFullTableName("EAS", "MISC_COSTS"))
                                                                  .append(" where METER_ID=").append(meterId)
                                                                  .append(" and MONTH=").append(billCycleMonth)
                                                                  .append(" and YEAR=").append(billCycleYear).toString()
                      );
    stmt.executeUpdate(new StringBuffer().append("delete from ").append(dbSpecific.getFullTableName("EAS", "BILLING_CYCLES"))
                                                                  .append(" where METER_ID=").append(meterId)
                                                                  .append(" and MONTH=").append(billCycleMonth)
                                                                  .append(" and YEAR=").append(billCycleYear).toString()
                      );
  }


  /************************************************
   * Attributes
   ***********************************************/

  private String                        name                    = "-";
  /**
   * One period per rate name, looked up by name during row generation, projection and loading;
   * null until one is added.
   */
  private RateBillingPeriod[]           rateBillingPeriods      = null;
  /**
   * Raw miscellaneous actual cost, never stored converted; it is added into the actual totals
   * only.
   */
  private double                        miscCost                = 0.0;
  /**
   * Actual cost per row name (Double), kept apart from the rows so that values survive
   * generateRows rebuilding them.
   */
  private Hashtable                     actualCosts             = new Hashtable();
  /**
   * Whether that actual cost was entered (Boolean), under the same keys as actualCosts.
   */
  private Hashtable                     actualCostsSet          = new Hashtable();
  /**
   * Rows in generateRows order, each rate row followed by its component rows; null when the report
   * has no rows.
   */
  private ReconciliationRow[]           reconciliationRows      = null;
  private ReconciliationNote[]          reconciliationNotes     = null;
  /**
   * Result of the last computeProjectedCosts call; null before any call, or after a call on a
   * report with no rows.
   */
  private ProjectedCostInfo             lastProjection          = null;

  /************************************************
   * Statics
   ***********************************************/

  public static String TYPE                         = "ReconciliationReport";
  /**
   * Sentinel names that getComponentCost checks before treating a name as a component name. A
   * component named exactly like one of these would get the sentinel's total instead.
   */
  public static String TOTAL_COST                   = "Total Cost 12345";
  public static String MISC_COST                    = "Miscellaneous Actual Cost 12345";
  public static String CATEGORY_CONSUMPTION_COST    = "Category Consumption Cost 12345";
  public static String CATEGORY_DEMAND_COST         = "Category Demand Cost 12345";
  public static String CATEGORY_OTHER_COST          = "Category Other Cost 12345";
  public static String CATEGORY_USER_DEF1_COST      = "Category UserDef1 Cost 12345";
  public static String CATEGORY_USER_DEF2_COST      = "Category UserDef2 Cost 12345";
  public static String CATEGORY_USER_DEF3_COST      = "Category UserDef3 Cost 12345";
  public static String CATEGORY_USER_DEF4_COST      = "Category UserDef4 Cost 12345";

}
