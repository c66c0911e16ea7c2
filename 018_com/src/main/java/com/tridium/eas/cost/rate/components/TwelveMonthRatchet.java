/*
 * Prices a ratcheted demand charge, charging each billing range on its own peak or, when that is
 * lower, on a baseline peak scaled by a percentage, with the range split in time when a yearly
 * reset falls inside it. computeCostForRange drives the work: getCurrentResetTimestamp and
 * getLastResetTimestamp place the reset boundaries, findPeak builds the baseline from an optional
 * initial peak and earlier readings of a companion series, and getMaxUnitsForPeriod finds the
 * range's own peak. The range's raw peak and its time are cached in the currentCyclePeak fields,
 * which are copied, written to XML and shown in the reconciliation view. The XML methods read and
 * write each of this class's settings by name. The Swing editor keeps its widgets on the instance
 * that built it, while its listeners write edits into whichever component the detail panel has
 * selected, so buildComponentEditor must run before loadComponentEditor.
 */
package com.tridium.eas.cost.rate.components;

import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.cost.ui.CostTextField;
import com.tridium.eas.cost.ui.RateComponentDetailPanel;
import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.cost.util.DoubleRecord;
import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.cost.util.Record;
import com.tridium.eas.cost.util.Result;
import com.tridium.eas.ui.widgets.EasComboBox;
import com.tridium.eas.ui.widgets.EasTimeEditor;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A ratcheted rate component that compares the peak of the current period
 * against a percentage of the peak from the previous twelve months or from
 * the last yearly reset.  An initial peak value can be supplied for the
 * year in which the calculations begin.
 */
public class TwelveMonthRatchet extends Ratchet implements CustomRateComponent
{
    /**
     * Fee frequency codes; their values double as the indexes of the fee-applies combo box, so the
     * combo's item order must match them. Per day multiplies a range's cost by the range's length
     * in days.
     */
    private static final int FEE_APPLIES_PER_BILLING_CYCLE = 0;
    private static final int FEE_APPLIES_PER_DAY = 1;


    //////////////////////////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////////////////////////
    /** The type name for this component.
     */
    public static String TYPE = "TwelveMonthRatchet";

    /** The way the fee applies.  Possible val: FEE_APPLIES_PER_BILLING_CYCLE,
     *  FEE_APPLIES_PER_DAY.  Default val is FEE_APPLIES_PER_BILLING_CYCLE.
     */
    private int feeFrequency = FEE_APPLIES_PER_BILLING_CYCLE;

    /** The percentage to multiply the peak by to determine the contracted
     *  peak level.
     */
    private double percentage = 100.0;

    /** When true the peak never resets and the previous 12 months are used to find the base peak;
     * otherwise the peak resets once a year on the given reset date
     */
    private boolean neverReset = true;

    /** Month of the year that the peak resets */
    private int resetMonth = 0;

    /** Day of the month that the peak resets */
    private int resetDay = 1;

    /** Hour of the day that the peak resets */
    private int resetHour = 0;

    /** Minute of the hour that the peak resets */
    private int resetMinute = 0;

    /** Second of the minute that the peak resets */
    private int resetSecond = 0;

    /** Millisecond of the second that the peak resets */
    private int resetMillisecond = 0;

    /** the initial peak value prior to the start of calculations */
    private double initialPeakValue = 0.0;

    /** the year for which the initial peak value applies */
    private int initialPeakStartYear = EasLocalTime.getCurrentTime().getYear();

    //////////////////////////////////////////////////////////////////////
    // Attribute caching for efficiency
    //////////////////////////////////////////////////////////////////////
    private double currentCyclePeak = 0.0;
    /**
     * Time of the cached peak, -1 when the last range had no reading above its floor; both cache
     * fields are rewritten each time computeCostForRange reaches its peak lookup.
     */
    private long currentCyclePeakTime = -1;


    //////////////////////////////////////////////////////////////////////
    // UI Fields
    //////////////////////////////////////////////////////////////////////
    private CostTextField percentageTextField;
    /**
     * Editor widgets are created by buildComponentEditor on the instance that builds the editor
     * and stay null until then; the listeners read them but write into the panel's selected
     * component.
     */
    private CostTextField initialPeakTextField;
    private NumberTextField initialPeakStartYearTextField;
    private EasComboBox peakApproachComboBox;
    private EasComboBox feeAppliesComboBox;
    private JCheckBox neverResetCheckBox;
    private EasComboBox resetMonthComboBox;
    private EasComboBox resetDayComboBox;
    private EasTimeEditor resetTimeEditor;


    //////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////
    public TwelveMonthRatchet()
    {
    }

    /**
     * Passes the name to the base class; every setting keeps its field default, including an
     * initial peak year equal to the current year at construction.
     */
    public TwelveMonthRatchet(String name)
    {
		super(name);
    }


    //////////////////////////////////////////////////////////////////////
    // Copy
    //////////////////////////////////////////////////////////////////////
	protected RateComponent copyParameters(RateComponent theRateComponent)
	{
        ((TwelveMonthRatchet)theRateComponent).setFeeFrequency(getFeeFrequency());
        ((TwelveMonthRatchet)theRateComponent).setPercentage(getPercentage());
        ((TwelveMonthRatchet)theRateComponent).setNeverReset(getNeverReset());
        ((TwelveMonthRatchet)theRateComponent).setResetMonth(getResetMonth());
        ((TwelveMonthRatchet)theRateComponent).setResetDay(getResetDay());
        ((TwelveMonthRatchet)theRateComponent).setResetHour(getResetHour());
        ((TwelveMonthRatchet)theRateComponent).setResetMinute(getResetMinute());
        ((TwelveMonthRatchet)theRateComponent).setResetSecond(getResetSecond());
        ((TwelveMonthRatchet)theRateComponent).setResetMillisecond(getResetMillisecond());
        ((TwelveMonthRatchet)theRateComponent).setInitialPeakValue(getInitialPeakValue());
        ((TwelveMonthRatchet)theRateComponent).setInitialPeakStartYear(getInitialPeakStartYear());
        ((TwelveMonthRatchet)theRateComponent).setCurrentCyclePeak(getCurrentCyclePeak());
        ((TwelveMonthRatchet)theRateComponent).setCurrentCyclePeakTime(getCurrentCyclePeakTime());

		// Each setting of this class, the cached current-cycle peak included, is copied onto the
		// target first, then the base class copies its own fields and returns the target; the
		// casts throw ClassCastException for any other component type.
		return super.copyParameters(theRateComponent);
	}

    /**
     * Starts from a default-constructed instance, so its construction-time initial peak year is
     * overwritten by this component's value in copyParameters.
     */
    public Object newCopy()
    {
        TwelveMonthRatchet theRateComponent = new TwelveMonthRatchet();

		return copyParameters(theRateComponent);
    }


    //////////////////////////////////////////////////////////////////////
    // Get/Set
    //////////////////////////////////////////////////////////////////////
    public int getFeeFrequency() { return feeFrequency; }
    /**
     * 0 means per billing cycle and 1 per day, the same numbers as the fee-applies combo index.
     */
    public void setFeeFrequency(int feeFrequency) { this.feeFrequency = feeFrequency; }

    public double getPercentage() { return percentage; }
    /**
     * The only setter here that also flags a from-scratch recompute.
     */
    public void setPercentage(double percentage) { this.percentage = percentage; setComputeFromScratch(true); }

    public boolean getNeverReset() {return neverReset;}
    /**
     * When true, getCurrentResetTimestamp returns -1 so no reset splits a range, and the baseline
     * window reaches back one year from the range start.
     */
    public void setNeverReset(boolean val) {neverReset = val;}

    /**
     * Zero-based month as used by java.util.Calendar, so 0 is January; this is also the month
     * combo's index.
     */
    public int getResetMonth() {return resetMonth;}
    public void setResetMonth(int val) {resetMonth = val;}

    /**
     * Day of month counted from 1, while the day combo index counts from 0. A day past the month's
     * end is rolled into the following month by the lenient Calendar that builds the reset
     * instant.
     */
    public int getResetDay() {return resetDay;}
    public void setResetDay(int val) {resetDay = val;}

    /**
     * Hour on a 24-hour clock, set into Calendar.HOUR_OF_DAY.
     */
    public int getResetHour() {return resetHour;}
    public void setResetHour(int val) {resetHour = val;}

    public int getResetMinute() {return resetMinute;}
    public void setResetMinute(int val) {resetMinute = val;}

    public int getResetSecond() {return resetSecond;}
    public void setResetSecond(int val) {resetSecond = val;}

    public int getResetMillisecond() {return resetMillisecond;}
    public void setResetMillisecond(int val) {resetMillisecond = val;}

    public double getInitialPeakValue() { return initialPeakValue; }
    /**
     * Baseline floor used when the baseline window starts in initialPeakStartYear; it replaces the
     * prior-year scan in findPeak, but readings inside the window itself can still exceed it.
     */
    public void setInitialPeakValue(double initialPeakValue) { this.initialPeakValue = initialPeakValue; }

    public int getInitialPeakStartYear() { return initialPeakStartYear; }
    /**
     * Compared with the calendar year of the baseline window start, taken in the component's time
     * zone.
     */
    public void setInitialPeakStartYear(int initialPeakStartYear) { this.initialPeakStartYear = initialPeakStartYear; }


// used for caching the peak used in the calculation
    public double getCurrentCyclePeak() { return currentCyclePeak; }
    /**
     * Holds the last range's raw peak, before the percentage, the baseline choice or any data
     * range trimming.
     */
    public void setCurrentCyclePeak(double currentCyclePeak) { this.currentCyclePeak = currentCyclePeak; }

    /**
     * -1 when the last range had no reading above its floor.
     */
    public long getCurrentCyclePeakTime() { return currentCyclePeakTime; }
    public void setCurrentCyclePeakTime(long currentCyclePeakTime) { this.currentCyclePeakTime = currentCyclePeakTime; }


    //////////////////////////////////////////////////////////////////////
	// Compute Cost
    //////////////////////////////////////////////////////////////////////
	/**
	 * Calculates the cost attributed to TwelveMonthRatchet for the time
	 * period between startTime and endTime.  The calculated units and the
	 * peak time are stored on the component.
	 * @param startTime  First timestamp of the range
     * @param endTime    Second timestamp of the range
	 * @return a double precision floating point representing the cost for the range
	 */
	protected double computeCostForRange(String rcosId, long startTime, long endTime,
            RawCostData rawOutsideAirEnthalpies, RawCostData rawTemperatures, RawCostData rawPower,
            boolean needToConvertOAValues, double conversionFactor,
            RawCostData rawGas, RawCostData rawWater, RawCostData rawLighting,
            RawCostData rawElectricalServiceAmperage, RawCostData rawElectricalServicePower, RawCostData rawDemandLevel)
    {
		// Works in four steps: choose the charged series and its companion from the
		// applicable-data index, place the reset boundary and the baseline window, find the scaled
		// baseline and the range's own peak, then charge fee per unitsInFee on the higher one, or
		// on a time-weighted mix of both when the baseline is higher and a reset falls inside the
		// range. Any exception is printed and the range costs 0.0.
		setCostStatus("calculating"); 

        try
        {
            //---- Temporary---------------------------
            RawCostData applicableCostData = null;
            // Series the baseline peak is read from; it stays null for the indexes that have no
            // companion series, which skips the baseline search and leaves the baseline at zero.
            RawCostData costDataToRetrieveConversionValuesFrom = null;

            //---- Determine which data to use for the rate component----------------------------
            switch (getApplicableData())
            {
                // Indexes 1, 3 and 5 pair the charged series with power, electrical service power
                // and demand level respectively as the baseline source.
                case 0:
                    applicableCostData = rawOutsideAirEnthalpies;
                    break;

                case 1:
                    applicableCostData = rawTemperatures;
                    costDataToRetrieveConversionValuesFrom = rawPower;
                    break;

                case 2:
                    applicableCostData = rawGas;
                    break;

                case 3:
                    applicableCostData = rawLighting;
                    costDataToRetrieveConversionValuesFrom = rawElectricalServicePower;
                    break;

                case 4:
                    applicableCostData = rawWater;
                    break;

                case 5:
                    applicableCostData = rawElectricalServiceAmperage;
                    costDataToRetrieveConversionValuesFrom = rawDemandLevel;
                    break;
                    
                // Any other index leaves the charged series null, so reading it in
                // getMaxUnitsForPeriod throws and the catch below returns 0.0.
                default:
                    break;
            }

            // Working values, where a time of -1 marks no reading: current is what gets charged,
            // base is the scaled baseline, and on-present is the range's own peak.
            double maxUnitsCurrent = 0.0;
            long timeCurrent = -1;
            double maxUnitsBase = 0.0;
            long timeBase = -1;
            double maxUnitsOnPresent = 0.0;
            long timeOnPresent = -1;

// find the reset time that is applicable to the current date
            long resetTimeForCurrentPeriod = getCurrentResetTimestamp(startTime);
            boolean resetOccursInTimeRange = false;
            // A reset counts only when it lies strictly between startTime and endTime; one exactly
            // on either bound, or -1 in never-reset mode, leaves the range unsplit.
            if (resetTimeForCurrentPeriod >= 0 && resetTimeForCurrentPeriod > startTime && resetTimeForCurrentPeriod < endTime) resetOccursInTimeRange = true;

// now find the reset time that is required for setting the baseline peak
            long baseStartTime = getLastResetTimestamp(startTime);
            // The baseline is read from the rate's series back to its start; the selections that
            // have none (cases 0, 2 and 4) have no baseline.
            if (baseStartTime <= startTime && costDataToRetrieveConversionValuesFrom != null)
            {
                // The window runs from the last reset, or from one year back, up to the range
                // start; the guard above skips it when getLastResetTimestamp returns a rate start
                // later than startTime. Passing true puts a reading exactly at the window start
                // into the since-reset scan rather than the prior-year scan, and the billing range
                // is passed on so isEffective judges readings against it.
                PeakTimePair peaks = findPeak(costDataToRetrieveConversionValuesFrom, baseStartTime, startTime, true, needToConvertOAValues, conversionFactor, startTime, endTime);

                if (peaks != null)
                {
                    // Scales the baseline peak by the percentage: a peak of 200 at 80 percent
                    // gives a baseline of 160.
                    maxUnitsBase = (peaks.peak * (this.getPercentage() / 100.0));
                    timeBase = peaks.timestamp;
                }
            }

// now look up the current peak 
            PeakTimePair peaks = getMaxUnitsForPeriod(applicableCostData, startTime, endTime, needToConvertOAValues, conversionFactor);
            // Peak of the charged series over the range itself, floored at the minimum contract
            // peak level.
            maxUnitsOnPresent = peaks.peak;
            timeOnPresent = peaks.timestamp;

            // Cached before any baseline choice or data range trimming, so the reconciliation view
            // shows the range's raw peak.
            setCurrentCyclePeak(maxUnitsOnPresent);
            setCurrentCyclePeakTime(timeOnPresent);


 	    	// getMaxUnitsForPeriod returns a negative time when no reading rose above its floor;
 	    	// the range is then charged from zero units and the baseline is not used.
 	    	if (timeOnPresent < 0) 
            { // this is the beginning so it is assumed to be 0
                 maxUnitsCurrent = 0;
                 timeCurrent = -1;
            }
            else if (maxUnitsOnPresent >= maxUnitsBase) // just take the highest peak as the current
            {
                // The range's own peak meets or beats the scaled baseline, so it and its time set
                // the charge.
                maxUnitsCurrent = maxUnitsOnPresent;
                timeCurrent = timeOnPresent;
            }
            else if (resetOccursInTimeRange) // we may have to split the periods now that it has reset in between
            {
                // Records the raw present peak as the bill's units before either value is trimmed
                // to the data range.
                setCalculatedUnits(maxUnitsOnPresent);
                setPeakTime(timeOnPresent);

                // Approach 0 clips each value into the min-max band and measures it from the
                // minimum: with min 50 and max 500, 160 becomes 110, 600 becomes 450 and 30
                // becomes 0.
                if (getDataRangeApproach() == 0) 
                {
                    if (maxUnitsBase < getMinDataValue()) maxUnitsBase = 0.0;
                    else if (maxUnitsBase > getMaxDataValue()) maxUnitsBase = getMaxDataValue() - getMinDataValue();
                    else maxUnitsBase = maxUnitsBase - getMinDataValue();
                    if (maxUnitsOnPresent < getMinDataValue()) maxUnitsOnPresent = 0.0;
                    else if (maxUnitsOnPresent > getMaxDataValue()) maxUnitsOnPresent = getMaxDataValue() - getMinDataValue();
                    else maxUnitsOnPresent = maxUnitsOnPresent - getMinDataValue();
                }
                else if (getDataRangeApproach() == 1) 
                {
                    // Approach 1 keeps a value only inside [min, max); a value outside counts as
                    // zero for its share instead of making the whole range cost 0.0 as the unsplit
                    // path does.
                    if (maxUnitsBase < getMinDataValue() || maxUnitsBase >= getMaxDataValue()) maxUnitsBase = 0.0;
                    if (maxUnitsOnPresent < getMinDataValue() || maxUnitsOnPresent >= getMaxDataValue()) maxUnitsOnPresent = 0.0;
                }

// now we need to split the calculation over both periods
                double percentageOfTimeOnBase = (double)(resetTimeForCurrentPeriod - startTime) / (double)(endTime - startTime);
                // The share before the reset is charged on the baseline and the rest on the
                // present peak; a 30-day range with the reset 12 days in gives shares of 0.4 and
                // 0.6. The strict reset check above keeps endTime minus startTime above zero here.
                double percentageOfTimeOnPresent = (double)(endTime - resetTimeForCurrentPeriod) / (double)(endTime - startTime);
                // unitsInFee is the quantity one fee covers, so 160 units with unitsInFee 10 gives
                // 16 fee units.
                double unitsBase = maxUnitsBase / getUnitsInFee();
                double unitsPresent = maxUnitsOnPresent / getUnitsInFee();

                // With fee 10, unitsInFee 1, baseline 160, present 100 and shares 0.4 and 0.6:
                // 10*160*0.4 + 10*100*0.6 = 1240.
                double cost = getFee() * unitsBase * percentageOfTimeOnBase + getFee() * unitsPresent * percentageOfTimeOnPresent;

                // Same per-day scaling as the unsplit path: a 30-day range multiplies the cost by
                // 30.
                if (getFeeFrequency() == FEE_APPLIES_PER_DAY) 
                {
                    long amountOfTime = endTime - startTime;
                    // Taking the absolute value keeps a reversed range from producing a negative
                    // day count.
                    if (amountOfTime < 0) amountOfTime = amountOfTime * -1;
                    // scale by the number of days in the range
                    cost = cost * (((double)amountOfTime) / 86400000.0);
                }
                // Returns before the shared code below, so calculated units and peak time keep the
                // present peak's values set above.
                return cost;

            }
            else // it just uses the baseline peak
            {
                // The scaled baseline is charged; its time is the baseline reading's time, the
                // window start when the initial peak supplied it, or -1 when neither did.
                maxUnitsCurrent = maxUnitsBase;
                timeCurrent = timeBase;
            }

            // set properties of range for bills
            setCalculatedUnits(maxUnitsCurrent);
            // Units and peak time are recorded before the data range trimming below, so bills show
            // the untrimmed value.
            setPeakTime(timeCurrent);

            // Approach 0 charges only the part above the minimum, capped at max minus min; below
            // the minimum the range costs nothing.
            if (getDataRangeApproach() == 0) 
            {
                if (maxUnitsCurrent < getMinDataValue()) 
                    return 0.0;

                if (maxUnitsCurrent > getMaxDataValue()) 
                {
                    maxUnitsCurrent = getMaxDataValue() - getMinDataValue();
                } 
                else maxUnitsCurrent = maxUnitsCurrent - getMinDataValue();
            }
            else if (getDataRangeApproach() == 1) 
            {
                // Approach 1 charges the full value only inside [min, max), otherwise nothing.
                if (maxUnitsCurrent < getMinDataValue() || maxUnitsCurrent >= getMaxDataValue()) return 0.0;
            }

            // Example: 400 units with unitsInFee 100 and fee 5 costs 5 * 4 = 20 for the range, or
            // 20 times its length in days when charged per day.
            double units = maxUnitsCurrent / getUnitsInFee();

            double cost = getFee() * units;

            // 86,400,000 ms per day turns the range length into days, so a 12-hour range
            // multiplies the cost by 0.5.
            if (getFeeFrequency() == FEE_APPLIES_PER_DAY) 
            {
                long amountOfTime = endTime - startTime;
                if (amountOfTime < 0) amountOfTime = amountOfTime * -1;
                // scale by the number of days in the range
                cost = cost * (((double)amountOfTime) / 86400000.0);
            }

            return cost;
        }
        catch (Exception e)
        {
            // Failures are printed rather than thrown, and the caller receives 0.0.
            System.out.println("Caught exception in TwelveMonthRatchet.computeCostForRange(): ");
            e.printStackTrace();
        }

        return 0.0;
    }

    /**
     * Returns the reset instant in the calendar year of startTime, in the component's time zone,
     * or -1 when the peak never resets. The instant may fall before or after startTime;
     * computeCostForRange uses it only when it lies inside the range.
     */
    private long getCurrentResetTimestamp(long startTime) // everything resets on a yearly basis, so just apply the reset date to the year of the current time
    {
        if (getNeverReset()) return -1;

        // Only the year is taken from startTime; every other field comes from the reset settings.
        Calendar curCal = Calendar.getInstance((TimeZone)getTimeZone().tzSupport());
        curCal.setTime(new Date(startTime));

        int year = curCal.get(Calendar.YEAR);

        // Every field from year to millisecond is set, so nothing of the current time this
        // Calendar starts with survives into the result.
        Calendar resetCal = Calendar.getInstance((TimeZone)getTimeZone().tzSupport());
        resetCal.set(Calendar.YEAR, year);
        resetCal.set(Calendar.MONTH, getResetMonth());
        // The lenient Calendar normalises out-of-range days: day 31 in a 30-day month lands on the
        // 1st of the next month.
        resetCal.set(Calendar.DATE, getResetDay());
        resetCal.set(Calendar.HOUR_OF_DAY, getResetHour());
        resetCal.set(Calendar.MINUTE, getResetMinute());
        resetCal.set(Calendar.SECOND, getResetSecond());
        resetCal.set(Calendar.MILLISECOND, getResetMillisecond());

        return resetCal.getTime().getTime();
    }

    /**
     * Returns the start of the baseline window for a range starting at startTime: in never-reset
     * mode the same instant one year earlier, but not before the parent rate's start; otherwise
     * the latest reset instant at or before startTime.
     */
    private long getLastResetTimestamp(long startTime) // we need to see if we have crossed the reset date in the current period 
    {
        // first get the current year
        Calendar curCal = Calendar.getInstance((TimeZone)getTimeZone().tzSupport());
        curCal.setTime(new Date(startTime));
        int year = curCal.get(Calendar.YEAR);

        if (getNeverReset()) // if we need to include the entire last year, ignore the rest of the date and just get the last year
        {
            curCal.set(Calendar.YEAR, year - 1);
            // The rate start is converted from the default zone into the component's zone before
            // the comparison; when the rate starts after startTime the result exceeds startTime,
            // and computeCostForRange then skips the baseline.
            return Math.max(curCal.getTime().getTime(), CostTimeUtil.convertTime(getParentRate().getStartTime(), CostTimeUtil.DEFAULT_TZ, getTimeZone()));
        }

        // we have a specified date, get the reset date in the current year.
        Calendar resetCal = Calendar.getInstance((TimeZone)getTimeZone().tzSupport());
        // Builds this year's reset instant the same way as getCurrentResetTimestamp.
        resetCal.set(Calendar.YEAR, year);
        resetCal.set(Calendar.MONTH, getResetMonth());
        resetCal.set(Calendar.DATE, getResetDay());
        resetCal.set(Calendar.HOUR_OF_DAY, getResetHour());
        resetCal.set(Calendar.MINUTE, getResetMinute());
        resetCal.set(Calendar.SECOND, getResetSecond());
        resetCal.set(Calendar.MILLISECOND, getResetMillisecond());
        long resetTs = resetCal.getTime().getTime();

        // we have now found the reset timestamp in the current year.  If it is later than the time that we have been passed, move it one year earlier
        if (resetTs > startTime)
        {
            // A reset later in the year than startTime has not happened yet, so the previous
            // year's reset is used; a reset exactly at startTime is kept.
            resetCal.set(Calendar.YEAR, year - 1);
            resetTs = resetCal.getTime().getTime();
        }
        return resetTs;
    }




    // computes the max for the entire range
    protected PeakTimePair getMaxUnitsForPeriod(RawCostData data, long startTime, long endTime, boolean needToConvertOAValues,
        double conversionFactor) throws Exception
    {
        // Scans the range for its highest reading, starting from the minimum contract peak level
        // as the floor. A reading counts only if isEffective accepts it, it lies in the range and
        // in the parent rate's active times, and its status is valid. Only a reading strictly
        // above the running maximum replaces it, so ties keep the earlier time.
        Result result = data.get(startTime, endTime);
        Record rawRecord = data.createRecord();

        boolean foundAValue = false;
        long actualtime = -1;
        // When readings exist but none exceeds this floor, the floor itself is returned with time
        // -1.
        double minimumContractPeakLevel = getMinimumContractPeakLevel();
        // Divided by the conversion factor when conversion is requested, as findPeak does with the
        // initial peak.
        if (needToConvertOAValues) minimumContractPeakLevel = minimumContractPeakLevel / conversionFactor;

        // Each record is passed back into result.next, which returns the following one or null at
        // the end.
        rawRecord = result.next(rawRecord);
        while (rawRecord != null)
        {
            // Records that are not DoubleRecord are skipped.
            if (rawRecord instanceof DoubleRecord)
            {
                long timestamp = rawRecord.getTimestamp();
                double inputsValue = ((DoubleRecord)rawRecord).getDoubleValue();

                if (isEffective(timestamp, inputsValue, needToConvertOAValues, conversionFactor, startTime, endTime))
                {
                    if (CostTimeUtil.includes(timestamp, startTime, endTime) && getParentRate().includes(timestamp, getTimeZone()))
                    {
                        if (validStatus(rawRecord.getStatus()))
                        {
                            // Set for any valid reading, even one at or below the floor; it only
                            // decides whether zero is returned instead of the floor.
                            foundAValue = true;

                            if (inputsValue > minimumContractPeakLevel)
                            {
                                minimumContractPeakLevel = inputsValue;
                                actualtime = timestamp;
                            }
                        }
                    }
                }
            }

            rawRecord = result.next(rawRecord);
        }

        // With no valid reading the peak is zero, not the floor.
        if (!foundAValue)
        {
            minimumContractPeakLevel = 0;
            actualtime = -1;
        } 

        return new PeakTimePair(minimumContractPeakLevel, actualtime);
    }

    /**
     * Pairs a peak value with its time, where -1 means no reading supplied the value.
     */
    private class PeakTimePair
    {
        public double peak = 0.0;
        public long timestamp = -1;

        public PeakTimePair(double peak, long timestamp)
        {
            this.peak = peak;
            this.timestamp = timestamp;
        }
    }

// find the peak value
    private PeakTimePair findPeak(RawCostData data, long startTime, long endTime, boolean excludeStartTime, boolean needToConvertOAValues,
        double conversionFactor, long startTimeForCPandBase, long endTimeForPandBase) throws Exception
    {
        // Returns the highest baseline value for the window from startTime to endTime. The
        // starting floor is the initial peak value when the window starts in initialPeakStartYear,
        // otherwise the highest reading from up to a year before the window in reset mode,
        // otherwise zero; readings inside the window can then raise it. isEffective is judged
        // against the billing range given by the last two arguments, not against the scan windows.
        double maxInputsValue = 0.0;
        long actualtime = -1;

// check to see if this is the year of the initial peak
        Calendar curCal = Calendar.getInstance((TimeZone)getTimeZone().tzSupport());
        curCal.setTime(new Date(startTime));
        // Year of the window start, in the component's time zone.
        int year = curCal.get(Calendar.YEAR);

        if (year == getInitialPeakStartYear())
        {
            maxInputsValue = getInitialPeakValue();
            // Divided by the conversion factor, the same way as the minimum contract peak level in
            // getMaxUnitsForPeriod.
            if (needToConvertOAValues) maxInputsValue = maxInputsValue / conversionFactor;
            // The window start stands in as the peak time for the seeded value.
            actualtime = startTime;
        }
        else if (!getNeverReset()) // find the previous 12th month peak
        {
            // Reset mode also looks back one further year before the window start, clamped to the
            // rate start, so the baseline can come from before the last reset; in never-reset mode
            // the window from getLastResetTimestamp already reaches back one year.
            curCal.set(Calendar.YEAR, year - 1);
            long startTimeFor12thMonth = Math.max(curCal.getTime().getTime(), CostTimeUtil.convertTime(getParentRate().getStartTime(), CostTimeUtil.DEFAULT_TZ, getTimeZone()));

            Result result = data.get(startTimeFor12thMonth, startTime);
            Record rawRecord = data.createRecord();

            rawRecord = result.next(rawRecord);
            while (rawRecord != null)
            {
                if (rawRecord instanceof DoubleRecord)
                {
                    long timestamp = rawRecord.getTimestamp();
                    double inputsValue = ((DoubleRecord)rawRecord).getDoubleValue();

                    // With excludeStartTime true, a reading exactly at the window start is left to
                    // the second scan, so it is not counted in both.
                    if (timestamp == startTime && excludeStartTime)
                    {
                        rawRecord = result.next(rawRecord);
                        continue;
                    }
                    else if (isEffective(timestamp, inputsValue, needToConvertOAValues, conversionFactor, startTimeForCPandBase, endTimeForPandBase))
                    {
                        // The prior-year bounds are checked with CostTimeUtil.includes, so the
                        // inclusivity of each end follows that method.
                        if (CostTimeUtil.includes(timestamp, startTimeFor12thMonth, startTime) && getParentRate().includes(timestamp, getTimeZone()))
                        {
                            // Readings with an invalid status are passed over without ending the
                            // scan.
                            if (!validStatus(rawRecord.getStatus()))
                            {
                                // have to just ignore this level
                            }
                            else if (inputsValue > maxInputsValue)
                            {
                                maxInputsValue = inputsValue;
                                actualtime = timestamp;
                            }
                        }
                    }
                }

                rawRecord = result.next(rawRecord);
            }
        }

        // An empty window, start equal to end, skips the second scan and returns the floor found
        // so far.
        if (startTime != endTime)
        {
            Result result = data.get(startTime, endTime);
            Record rawRecord = data.createRecord();

            rawRecord = result.next(rawRecord);
            while (rawRecord != null)
            {
                if (rawRecord instanceof DoubleRecord)
                {
                    long timestamp = rawRecord.getTimestamp();
                    double inputsValue = ((DoubleRecord)rawRecord).getDoubleValue();

                    // Mirror of the first scan's rule: with excludeStartTime false, the
                    // window-start reading belongs to the first scan instead.
                    if (timestamp == startTime && !excludeStartTime)
                    {
                        rawRecord = result.next(rawRecord);
                        continue;
                    }
                    else
                    {
                        if (isEffective(timestamp, inputsValue, needToConvertOAValues, conversionFactor, startTimeForCPandBase, endTimeForPandBase))
                        {
                            if (CostTimeUtil.includes(timestamp, startTime, endTime) && getParentRate().includes(timestamp, getTimeZone()))
                            {
                                if (validStatus(rawRecord.getStatus()))
                                {
                                    if (inputsValue > maxInputsValue)
                                    {
                                        maxInputsValue = inputsValue;
                                        actualtime = timestamp;
                                    }
                                }
                            }
                        }
                    }
                }

                rawRecord = result.next(rawRecord);
            }
        }

        // The time stays -1 when neither the initial peak nor any reading above zero supplied the
        // value.
        return new PeakTimePair(maxInputsValue, actualtime);
    }


	/**
	 * Builds a debugging description of this component.
	 * @return a String representing the state of the RateComponent object.
	 */
	public String toDebugString()
	{
		// Appends this class's settings and cached peak to the base description, one per line.
		StringBuffer result = new StringBuffer();
		result.append(super.toDebugString());
        result.append("\n      percentage: "+getPercentage());
        result.append("\n      feeFrequency: "+getFeeFrequency());
        result.append("\n      neverReset: "+getNeverReset());
        result.append("\n      resetMonth: "+getResetMonth());
        result.append("\n      resetDay: "+getResetDay());
        result.append("\n      resetHour: "+getResetHour());
        result.append("\n      resetMinute: "+getResetMinute());
        result.append("\n      resetSecond: "+getResetSecond());
        result.append("\n      resetMillisecond: "+getResetMillisecond());
        result.append("\n      initialPeakValue: "+getInitialPeakValue());
        result.append("\n      initialPeakStartYear: "+getInitialPeakStartYear());
        result.append("\n      currentCyclePeak: "+getCurrentCyclePeak());
        result.append("\n      currentCyclePeakTime: "+getCurrentCyclePeakTime());

        return result.toString();
    }


	public double getProjectedCost(double coincidentFactor)
	{
		// Per billing cycle returns the stored interval cost unchanged; any other frequency
		// multiplies it by coincidentFactor.
		if (getFeeFrequency() == FEE_APPLIES_PER_BILLING_CYCLE) return getCalculatedCostForInterval();
        else return getCalculatedCostForInterval() * coincidentFactor;
	}


    //////////////////////////////////////////////////////////////////////
	// XML encoding and decoding
    //////////////////////////////////////////////////////////////////////
    public String getType()
    {
        // The shared TYPE name for this component.
        return TYPE;
    }

    /**
     * Applies one decoded XML element: a simple name-value pair with a known name sets that
     * property, and anything else goes to the base class. The names must stay in step with
     * getChildObjects, and malformed numbers raise NumberFormatException to the caller.
     */
    public void addChildObject(XmlSupport theObject)
    {
        if (theObject == null)
            return;

        if (theObject instanceof XmlSimple)
        {
            String name = ((XmlSimple)theObject).getName();
            String val = ((XmlSimple)theObject).getValue();

            // The time zone id is XML-decoded before lookup, reversing the encoding in
            // getChildObjects.
            if (name.equals("timezone"))
                setTimeZone(BTimeZone.getTimeZone(XmlEncoder.decodeXmlString(val)));
            else if (name.equals("applicableData"))
                setApplicableData(Integer.parseInt(val));
            else if (name.equals("category"))
                setCategory(Integer.parseInt(val));
            else if (name.equals("fee"))
                setFee(Double.valueOf(val).doubleValue());
            else if (name.equals("minDataValue"))
                setMinDataValue(Double.valueOf(val).doubleValue());
            else if (name.equals("maxDataValue"))
                setMaxDataValue(Double.valueOf(val).doubleValue());
            else if (name.equals("unitsInFee"))
                setUnitsInFee(Integer.parseInt(val));
            else if (name.equals("peakTime"))
                setPeakTime(Long.parseLong(val));
            else if (name.equals("minimumContractPeakLevel"))
                setMinimumContractPeakLevel(Double.valueOf(val).doubleValue());
            else if (name.equals("feeFrequency"))
                setFeeFrequency(Integer.parseInt(val));
            else if (name.equals("percentage"))
                setPercentage(Double.valueOf(val).doubleValue());
            else if (name.equals("neverReset"))
                setNeverReset(Boolean.valueOf(val).booleanValue());
            else if (name.equals("resetMonth"))
                setResetMonth(Integer.parseInt(val));
            else if (name.equals("resetDay"))
                setResetDay(Integer.parseInt(val));
            else if (name.equals("resetHour"))
                setResetHour(Integer.parseInt(val));
            else if (name.equals("resetMinute"))
                setResetMinute(Integer.parseInt(val));
            else if (name.equals("resetSecond"))
                setResetSecond(Integer.parseInt(val));
            else if (name.equals("resetMillisecond"))
                setResetMillisecond(Integer.parseInt(val));
            else if (name.equals("initialPeakValue"))
                setInitialPeakValue(Double.valueOf(val).doubleValue());
            else if (name.equals("initialPeakStartYear"))
                setInitialPeakStartYear(Integer.parseInt(val));
            else if (name.equals("currentCyclePeak"))
                setCurrentCyclePeak(Double.valueOf(val).doubleValue());
            else if (name.equals("currentCyclePeakTime"))
                setCurrentCyclePeakTime(Long.parseLong(val));
            else if (name.equals("calculatedCostForInterval"))
                setCalculatedCostForInterval(Double.valueOf(val).doubleValue());
            else if (name.equals("calculatedUnits"))
                setCalculatedUnits(Double.valueOf(val).doubleValue());
            else if (name.equals("dataRangeApproach"))
                setDataRangeApproach(Integer.parseInt(val));
            else
                super.addChildObject(theObject);
        }
        else
            super.addChildObject(theObject);
    }

    /**
     * Writes each setting as a named XmlSimple in a fixed order, followed by the rate schedule
     * when there is one.
     */
    public XmlSupport[] getChildObjects()
    {
        // The 25 fixed entries fill indexes 0 to 24; adding a property means raising this count
        // and moving the schedule's index with it.
        int noOfItems = 25;

        if (getRateSchedule() != null) noOfItems++;

        XmlSupport[] theChildXmls = new XmlSupport[noOfItems];
        // The id is XML-encoded here and decoded again in addChildObject.
        theChildXmls[0] = new XmlSimple("timezone", XmlEncoder.encodeXmlString(String.valueOf(getTimeZone().getId())));
        theChildXmls[1] = new XmlSimple("applicableData", String.valueOf(getApplicableData()));
        theChildXmls[2] = new XmlSimple("category", String.valueOf(getCategory()));
        theChildXmls[3] = new XmlSimple("fee", String.valueOf(getFee()));
        theChildXmls[4] = new XmlSimple("minDataValue", String.valueOf(getMinDataValue()));
        theChildXmls[5] = new XmlSimple("maxDataValue", String.valueOf(getMaxDataValue()));
        theChildXmls[6] = new XmlSimple("unitsInFee", String.valueOf(getUnitsInFee()));
        theChildXmls[7] = new XmlSimple("peakTime", String.valueOf(getPeakTime()));
        theChildXmls[8] = new XmlSimple("minimumContractPeakLevel", String.valueOf(getMinimumContractPeakLevel()));
        theChildXmls[9] = new XmlSimple("calculatedCostForInterval", String.valueOf(getCalculatedCostForInterval()));
        theChildXmls[10] = new XmlSimple("calculatedUnits", String.valueOf(getCalculatedUnits()));
        theChildXmls[11] = new XmlSimple("dataRangeApproach", String.valueOf(getDataRangeApproach()));
        theChildXmls[12] = new XmlSimple("feeFrequency", String.valueOf(getFeeFrequency()));
        theChildXmls[13] = new XmlSimple("percentage", String.valueOf(getPercentage()));
        theChildXmls[14] = new XmlSimple("neverReset", String.valueOf(getNeverReset()));
        theChildXmls[15] = new XmlSimple("resetMonth", String.valueOf(getResetMonth()));
        theChildXmls[16] = new XmlSimple("resetDay", String.valueOf(getResetDay()));
        theChildXmls[17] = new XmlSimple("resetHour", String.valueOf(getResetHour()));
        theChildXmls[18] = new XmlSimple("resetMinute", String.valueOf(getResetMinute()));
        theChildXmls[19] = new XmlSimple("resetSecond", String.valueOf(getResetSecond()));
        theChildXmls[20] = new XmlSimple("resetMillisecond", String.valueOf(getResetMillisecond()));
        theChildXmls[21] = new XmlSimple("initialPeakValue", String.valueOf(getInitialPeakValue()));
        theChildXmls[22] = new XmlSimple("initialPeakStartYear", String.valueOf(getInitialPeakStartYear()));
        theChildXmls[23] = new XmlSimple("currentCyclePeak", String.valueOf(getCurrentCyclePeak()));
        theChildXmls[24] = new XmlSimple("currentCyclePeakTime", String.valueOf(getCurrentCyclePeakTime()));

        // The schedule takes the one extra slot reserved above.
        if (getRateSchedule() != null) theChildXmls[25] = getRateSchedule();

        return theChildXmls;
    }

    public boolean supportsRateSchedule()
    {
        return true;
    }

    public boolean supportsAdvancedProperties()
    {
        return true;
    }


    //////////////////////////////////////////////////////////////////////
	// Editor
    //////////////////////////////////////////////////////////////////////
	public JComponent buildComponentEditor(RateComponentDetailPanel theSuperPanel, Lexicon lex)
    {
		// Builds a five-row grid: percentage, fee frequency, reset date controls, initial peak
		// value and initial peak year. The widgets are kept in fields for loadComponentEditor and
		// the listeners; the text fields start with this instance's values, while the combo boxes
		// and checkbox get theirs only from loadComponentEditor.
		JPanel thePanel = new JPanel(new GridBagLayout(), false);
        GridBagConstraints c = new GridBagConstraints();

        int row = 0;

        // The same constraints object is reused for every add, so the insets set here apply to
        // every cell and each row only moves gridy and the per-cell fields.
        c.gridy = row++;
        c.weighty = 0; // no vertical space
        c.insets = new Insets (3, 3, 0, 0); //top padding

        // percentage
        c.gridx = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        thePanel.add(new JLabel(lex.getText("percentage")), c);
        
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;

        // Accepts up to five decimals and no negative value; every edit goes to the selected
        // component through MyDocumentListener.
        percentageTextField = new CostTextField(10, false);
        percentageTextField.setMaximumFractionDigits(5);
        percentageTextField.setAllowNegative(false);
        percentageTextField.setUseLabelAppearanceWhenDisabled(true);
        percentageTextField.getDocument().addDocumentListener(new MyDocumentListener(theSuperPanel));
        percentageTextField.addFocusListener(theSuperPanel);
        percentageTextField.setText(getPercentage());
        thePanel.add(percentageTextField, c);

        c.gridy = row++;

        // fee applies
        c.gridx = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        thePanel.add(new JLabel(lex.getText("feeApplies")), c);
        
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;

        // Item order gives index 0 for per billing cycle and 1 for per day, the fee frequency
        // codes.
        feeAppliesComboBox = new EasComboBox(new String[] { lex.getText("perBillingCycle"), lex.getText("perDay")});
        feeAppliesComboBox.addActionListener(new FeeAppliesActionListener(theSuperPanel));
        thePanel.add(feeAppliesComboBox.getPanel(), c);

        c.gridy = row++;

        // reset date
        c.gridx = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        thePanel.add(new JLabel(lex.getText("resetDate")), c);
        
        c.gridx = 1;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;

        // Checked means never reset; the month, day and time controls beside it are hidden while
        // it is checked.
        neverResetCheckBox = new JCheckBox(lex.getText("never12MonthRolling"));
        neverResetCheckBox.addActionListener(new NeverResetCheckBoxListener(theSuperPanel));
        thePanel.add(neverResetCheckBox, c);

        c.gridx = 2;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;

        // Twelve months in Calendar order, so the selected index is the zero-based reset month.
        resetMonthComboBox = new EasComboBox(new String[] { lex.getText("january.short"), lex.getText("february.short"), 
                lex.getText("march.short"), lex.getText("april.short"), lex.getText("may.short"), lex.getText("june.short"), 
                lex.getText("july.short"), lex.getText("august.short"), lex.getText("september.short"), lex.getText("october.short"), 
                lex.getText("november.short"), lex.getText("december.short")});
        resetMonthComboBox.addActionListener(new ResetMonthActionListener(theSuperPanel));
        thePanel.add(resetMonthComboBox, c);

        c.gridx = 3;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;

        // Days 1 to 31; the listener stores index plus one, and nothing ties the choice to the
        // chosen month's length.
        resetDayComboBox = new EasComboBox(new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"});
        resetDayComboBox.addActionListener(new ResetDayActionListener(theSuperPanel));
        thePanel.add(resetDayComboBox, c);

        c.gridx = 4;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;

        // Starts at 00:00:00.000, with its two icons taken from the panel's resource manager.
        resetTimeEditor = new EasTimeEditor(true, 0, 0, 0, 0, new ImageIcon(theSuperPanel.getResourceManager().getIconImage(312)), new ImageIcon(theSuperPanel.getResourceManager().getIconImage(313)));
        resetTimeEditor.addActionListener(new ResetTimeActionListener(theSuperPanel));
        thePanel.add(resetTimeEditor, c);

        c.gridx = 5;
        // An empty label with a large horizontal weight takes the spare width, keeping the reset
        // controls packed to the left.
        c.weightx = 100.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;

        thePanel.add(new JLabel(""), c);

        c.gridy = row++;

        // initial peak
        c.gridx = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        thePanel.add(new JLabel(lex.getText("initialPeakValue")), c);
        
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;

        // Up to five decimals; edits go to the selected component through
        // InitialPeakDocumentListener.
        initialPeakTextField = new CostTextField(10, false);
        initialPeakTextField.setMaximumFractionDigits(5);
        initialPeakTextField.setUseLabelAppearanceWhenDisabled(true);
        initialPeakTextField.getDocument().addDocumentListener(new InitialPeakDocumentListener(theSuperPanel));
        initialPeakTextField.addFocusListener(theSuperPanel);
        initialPeakTextField.setText(getInitialPeakValue());
        thePanel.add(initialPeakTextField, c);

        c.gridy = row++;


        // initial peak start year
        c.gridx = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        thePanel.add(new JLabel(lex.getText("initialPeakStartYear")), c);
        
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;

        // Six-wide integer field with negatives disabled; each edit is written to the selected
        // component as the initial peak year.
        initialPeakStartYearTextField = new NumberTextField(6, true);
        initialPeakStartYearTextField.setAllowNegative(false);
        initialPeakStartYearTextField.setUseLabelAppearanceWhenDisabled(true);
        initialPeakStartYearTextField.setText(getInitialPeakStartYear());
        initialPeakStartYearTextField.getDocument().addDocumentListener(new InitialPeakStartYearDocumentListener(theSuperPanel));
        initialPeakStartYearTextField.addFocusListener(theSuperPanel);
        thePanel.add(initialPeakStartYearTextField, c);

        return thePanel;
    }

	/**
	 * Fills the widgets from the given component, which must be a TwelveMonthRatchet, and needs
	 * buildComponentEditor to have created them first.
	 */
	public void loadComponentEditor(CustomRateComponent theRateComponent)
	{
        percentageTextField.setText(((TwelveMonthRatchet)theRateComponent).getPercentage());
        initialPeakTextField.setText(((TwelveMonthRatchet)theRateComponent).getInitialPeakValue());
        initialPeakStartYearTextField.setText(((TwelveMonthRatchet)theRateComponent).getInitialPeakStartYear());
        // Fee frequency and reset month are used directly as combo indexes.
        feeAppliesComboBox.setSelectedIndex(((TwelveMonthRatchet)theRateComponent).getFeeFrequency());
        neverResetCheckBox.setSelected(((TwelveMonthRatchet)theRateComponent).getNeverReset());
        resetMonthComboBox.setSelectedIndex(((TwelveMonthRatchet)theRateComponent).getResetMonth());
        // The day is stored from 1, so the combo index is one less.
        resetDayComboBox.setSelectedIndex(((TwelveMonthRatchet)theRateComponent).getResetDay() - 1);
        resetTimeEditor.setValues(((TwelveMonthRatchet)theRateComponent).getResetHour(), ((TwelveMonthRatchet)theRateComponent).getResetMinute(), ((TwelveMonthRatchet)theRateComponent).getResetSecond(), ((TwelveMonthRatchet)theRateComponent).getResetMillisecond());
        
        // Same visibility rule as NeverResetCheckBoxListener, applied on load.
        if (neverResetCheckBox.isSelected())
        {
            resetMonthComboBox.setVisible(false);
            resetDayComboBox.setVisible(false);
            resetTimeEditor.setVisible(false);

        }
        else
        {
            resetMonthComboBox.setVisible(true);
            resetDayComboBox.setVisible(true);
            resetTimeEditor.setVisible(true);
        }
	            
    }

    //////////////////////////////////////////////////////////////////////
    // overridden reconciliation view methods
    //////////////////////////////////////////////////////////////////////
    public void buildReconciliationDetails(ReconciliationRow rcosRecord, JPanel parent,
        GridBagConstraints constraints, Lexicon lex)
    {
       // Adds seven label rows to the caller's grid, starting at its current gridy; gridy is left
       // on the last row used.
       int row = constraints.gridy;

        // Current Peak
        constraints.gridy = row++;
        constraints.gridx = 0;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        parent.add(new JLabel(lex.getText("currentCyclePeak")), constraints);

        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 1;

        // Formats the cached raw peak with the lexicon's cost pattern.
        DecimalFormat outputFormat = new DecimalFormat(lex.getText("costValueFormat"));

        // Positive peaks below 0.01 switch to the extended pattern.
        if (getCurrentCyclePeak() > 0.0 && getCurrentCyclePeak() < 0.01) outputFormat = new DecimalFormat(lex.getText("extendedCostValueFormat"));
        String numStr = outputFormat.format(getCurrentCyclePeak());
        String unitsStr = rcosRecord.getUnits().toString();
        
        parent.add(new JLabel(numStr + " " + unitsStr, SwingConstants.RIGHT), constraints);

        // peak time
        constraints.gridy = row++;
        constraints.gridx = 0;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        parent.add(new JLabel(lex.getText("currentCyclePeakTime")), constraints);

        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 1;

        // The peak time is formatted in the component's time zone, using the lexicon's pattern and
        // language.
        SimpleDateFormat sdf = new SimpleDateFormat(lex.getText("peakTimeFormat"), new Locale(lex.language, ""));
        sdf.setTimeZone((TimeZone)getTimeZone().tzSupport());

        parent.add(new JLabel(sdf.format(new Date(getCurrentCyclePeakTime())), SwingConstants.RIGHT), constraints);

        // percentage
        constraints.gridy = row++;
        constraints.gridx = 0;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        parent.add(new JLabel(lex.getText("percentage")), constraints);

        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 1;

        parent.add(new JLabel(String.valueOf(getPercentage()), SwingConstants.RIGHT), constraints);

        // fee applies
        constraints.gridy = row++;
        constraints.gridx = 0;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        parent.add(new JLabel(lex.getText("feeApplies")), constraints);

        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 1;

        // Any frequency other than per day is shown as per billing cycle.
        String str = lex.getText("perBillingCycle");
        if (getFeeFrequency() == FEE_APPLIES_PER_DAY) str = lex.getText("perDay");

        parent.add(new JLabel(str, SwingConstants.RIGHT), constraints);

        // Reset Date
        constraints.gridy = row++;
        constraints.gridx = 0;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        parent.add(new JLabel(lex.getText("resetDate")), constraints);

        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 1;

        // Never-reset mode shows only the rolling-year label; otherwise month, day and HH:mm are
        // shown, without seconds or milliseconds.
        String resetStr = lex.getText("never12MonthRolling");

        if (!getNeverReset())
        {
            String month = new String();
            // A month index outside 0 to 11 leaves the month name empty.
            switch (getResetMonth())
            {
            case 0:
                month = lex.getText("january.short");
                break;
            case 1:
                month = lex.getText("february.short");
                break;
            case 2:
                month = lex.getText("march.short");
                break;
            case 3:
                month = lex.getText("april.short");
                break;
            case 4:
                month = lex.getText("may.short");
                break;
            case 5:
                month = lex.getText("june.short");
                break;
            case 6:
                month = lex.getText("july.short");
                break;
            case 7:
                month = lex.getText("august.short");
                break;
            case 8:
                month = lex.getText("september.short");
                break;
            case 9:
                month = lex.getText("october.short");
                break;
            case 10:
                month = lex.getText("november.short");
                break;
            case 11:
                month = lex.getText("december.short");
                break;
            }

            String hour = null;
            String minute = null;

            // Pads hour and minute to two digits: hour 7 and minute 5 give 07:05.
            if (getResetHour() < 10) hour = "0" + getResetHour();
            else hour = "" + getResetHour();

            if (getResetMinute() < 10) minute = "0" + getResetMinute();
            else minute = "" + getResetMinute();

            resetStr = month + " " + getResetDay() + ", " + hour + ":" + minute;
        }


        parent.add(new JLabel(resetStr, SwingConstants.RIGHT), constraints);

        // initial peak value
        constraints.gridy = row++;
        constraints.gridx = 0;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        parent.add(new JLabel(lex.getText("initialPeakValue")), constraints);

        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 1;

        parent.add(new JLabel(String.valueOf(getInitialPeakValue()), SwingConstants.RIGHT), constraints);

        // initial peak start year
        constraints.gridy = row++;
        constraints.gridx = 0;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        parent.add(new JLabel(lex.getText("initialPeakStartYear")), constraints);

        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 1;

        parent.add(new JLabel(String.valueOf(getInitialPeakStartYear()), SwingConstants.RIGHT), constraints);
    }

    //////////////////////////////////////////////////////////////////////
    // Internal GUI Classes
    //////////////////////////////////////////////////////////////////////
    private class MyDocumentListener implements DocumentListener
    {
        /**
         * Panel whose selected component receives the edits and which is told of each change.
         */
        private RateComponentDetailPanel parentPanel;

        public MyDocumentListener(RateComponentDetailPanel parentPanel)
        {
            this.parentPanel = parentPanel;
        }
        
        /**
         * Inserts and removals both route to changedUpdate, so every edit is handled the same way.
         */
        public void insertUpdate(DocumentEvent evt)
        {
            this.changedUpdate(evt);
        }
        
        public void removeUpdate(DocumentEvent evt)
        {
            this.changedUpdate(evt);
        }
        
        public void changedUpdate(DocumentEvent evt)
        {
            // Skips while the panel is loading widgets, so setText calls from loadComponentEditor
            // do not write back.
            if (parentPanel.getInitializingComponents()) return;

            // Text that does not parse leaves the previous percentage in place; the panel is still
            // told of a change.
            try
            {
                ((TwelveMonthRatchet)parentPanel.getSelectedRateComponentBase()).setPercentage(percentageTextField.getDoubleValue());
            }
            catch (NumberFormatException ex)
            {
            }

            parentPanel.handleRateComponentChange(false);
        }
    }

    /**
     * Same pattern as MyDocumentListener, for the initial peak value.
     */
    private class InitialPeakDocumentListener implements DocumentListener
    {
        private RateComponentDetailPanel parentPanel;

        public InitialPeakDocumentListener(RateComponentDetailPanel parentPanel)
        {
            this.parentPanel = parentPanel;
        }
        
        public void insertUpdate(DocumentEvent evt)
        {
            this.changedUpdate(evt);
        }
        
        public void removeUpdate(DocumentEvent evt)
        {
            this.changedUpdate(evt);
        }
        
        public void changedUpdate(DocumentEvent evt)
        {
            if (parentPanel.getInitializingComponents()) return;

            try
            {
                ((TwelveMonthRatchet)parentPanel.getSelectedRateComponentBase()).setInitialPeakValue(initialPeakTextField.getDoubleValue());
            }
            catch (NumberFormatException ex)
            {
            }

            parentPanel.handleRateComponentChange(false);
        }
    }

    /**
     * Same pattern as MyDocumentListener, for the initial peak year read as an integer.
     */
    private class InitialPeakStartYearDocumentListener implements DocumentListener
    {
        private RateComponentDetailPanel parentPanel;

        public InitialPeakStartYearDocumentListener(RateComponentDetailPanel parentPanel)
        {
            this.parentPanel = parentPanel;
        }
        
        public void insertUpdate(DocumentEvent evt)
        {
            this.changedUpdate(evt);
        }
        
        public void removeUpdate(DocumentEvent evt)
        {
            this.changedUpdate(evt);
        }
        
        public void changedUpdate(DocumentEvent evt)
        {
            if (parentPanel.getInitializingComponents()) return;

            try
            {
                ((TwelveMonthRatchet)parentPanel.getSelectedRateComponentBase()).setInitialPeakStartYear(initialPeakStartYearTextField.getIntValue());
            }
            catch (NumberFormatException ex)
            {
            }

            parentPanel.handleRateComponentChange(false);
        }
    }


    /**
     * Stores the combo index as the fee frequency code.
     */
    private class FeeAppliesActionListener implements ActionListener
    {
        private RateComponentDetailPanel parentPanel;

        public FeeAppliesActionListener(RateComponentDetailPanel parentPanel)
        {
            this.parentPanel = parentPanel;
        }
        
        public void actionPerformed(ActionEvent evt)
        {
            if (parentPanel.getInitializingComponents()) return;

            ((TwelveMonthRatchet)parentPanel.getSelectedRateComponentBase()).setFeeFrequency(feeAppliesComboBox.getSelectedIndex());
            parentPanel.handleRateComponentChange(false);
        }
	}


    /**
     * Stores the checkbox state, then shows or hides the reset controls to match.
     */
    private class NeverResetCheckBoxListener implements ActionListener
    {
        private RateComponentDetailPanel parentPanel;

        public NeverResetCheckBoxListener(RateComponentDetailPanel parentPanel)
        {
            this.parentPanel = parentPanel;
        }
       
        public void actionPerformed(ActionEvent evt)
        {
            if (parentPanel.getInitializingComponents()) return;
            
            ((TwelveMonthRatchet)parentPanel.getSelectedRateComponentBase()).setNeverReset(neverResetCheckBox.isSelected());

            if (neverResetCheckBox.isSelected())
            {
                resetMonthComboBox.setVisible(false);
                resetDayComboBox.setVisible(false);
                resetTimeEditor.setVisible(false);
            }
            else
            {
                resetMonthComboBox.setVisible(true);
                resetDayComboBox.setVisible(true);
                resetTimeEditor.setVisible(true);
            }

            // Revalidate and repaint make the layout pick up the changed visibility.
            parentPanel.revalidate();
            parentPanel.repaint();

            parentPanel.handleRateComponentChange(false);
        }
    }


    /**
     * Stores the combo index as the zero-based reset month.
     */
    private class ResetMonthActionListener implements ActionListener
    {
        private RateComponentDetailPanel parentPanel;

        public ResetMonthActionListener(RateComponentDetailPanel parentPanel)
        {
            this.parentPanel = parentPanel;
        }
        
        public void actionPerformed(ActionEvent evt)
        {
            if (parentPanel.getInitializingComponents()) return;

            ((TwelveMonthRatchet)parentPanel.getSelectedRateComponentBase()).setResetMonth(resetMonthComboBox.getSelectedIndex());
            parentPanel.handleRateComponentChange(false);
        }
    }


    /**
     * Stores index plus one as the reset day.
     */
    private class ResetDayActionListener implements ActionListener
    {
        private RateComponentDetailPanel parentPanel;

        public ResetDayActionListener(RateComponentDetailPanel parentPanel)
        {
            this.parentPanel = parentPanel;
        }
        
        public void actionPerformed(ActionEvent evt)
        {
            if (parentPanel.getInitializingComponents()) return;

            ((TwelveMonthRatchet)parentPanel.getSelectedRateComponentBase()).setResetDay(resetDayComboBox.getSelectedIndex() + 1);
            parentPanel.handleRateComponentChange(false);
        }
    }


    /**
     * Copies all four time parts from the time editor in one action.
     */
    private class ResetTimeActionListener implements ActionListener
    {
        private RateComponentDetailPanel parentPanel;

        public ResetTimeActionListener(RateComponentDetailPanel parentPanel)
        {
            this.parentPanel = parentPanel;
        }
        
        public void actionPerformed(ActionEvent evt)
        {
            if (parentPanel.getInitializingComponents()) return;

            // Fetched once so all four parts go to the same component.
            TwelveMonthRatchet rateToUpdate = (TwelveMonthRatchet)parentPanel.getSelectedRateComponentBase();

            rateToUpdate.setResetHour(resetTimeEditor.getHour());
            rateToUpdate.setResetMinute(resetTimeEditor.getMinute());
            rateToUpdate.setResetSecond(resetTimeEditor.getSecond());
            rateToUpdate.setResetMillisecond(resetTimeEditor.getMillisecond());

            parentPanel.handleRateComponentChange(false);
        }
    }
}
