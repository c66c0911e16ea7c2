package com.tridium.eas.cost.rate.components;

import com.tridium.eas.cost.datatypes.TimePeriods;
import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.cost.util.DoubleRecord;
import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.cost.util.Record;
import com.tridium.eas.cost.util.Result;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import javax.baja.timezone.BTimeZone;

/**
 * Ratchet that bills on the highest peak seen in earlier billing cycles, scaled by percentage, as
 * long as that peak is still inside the validity window.
 */
public class HistoricalRatchet extends Ratchet {
    /**
     * Percentage of the historical peak that carries forward; 100 means the whole peak is billed
     * again.
     */
    private double percentage = 100.0d;
    private TimePeriods periodsARatchetIsValid = new TimePeriods(12, 0);

    public static String TYPE = "HistoricalRatchet";

    public HistoricalRatchet() {
        super();

        // Defaults select interval cost data plus its peak data in computeCostForRange; the XML
        // children "applicableData" and "category" can override them.
        setApplicableData(1);
        setCategory(1);
    }

    public HistoricalRatchet(String name) {
        super(name);

        setApplicableData(1);
        setCategory(1);
    }

    protected RateComponent copyParameters(RateComponent to) {
        ((HistoricalRatchet) to).setPercentage(getPercentage());
        ((HistoricalRatchet) to).setPeriodsARatchetIsValid((TimePeriods) getPeriodsARatchetIsValid().newCopy());

        return super.copyParameters(to);
    }

    public Object newCopy() {
        return copyParameters(new HistoricalRatchet());
    }

    public double getPercentage() { return percentage; }
    public void setPercentage(double percentage) {
        this.percentage = percentage;
        // Any parameter change invalidates earlier results, so the next run recomputes from the
        // start.
        super.setComputeFromScratch(true);
    }

    public TimePeriods getPeriodsARatchetIsValid() { return periodsARatchetIsValid; }
    public void setPeriodsARatchetIsValid(TimePeriods periodsARatchetIsValid) {
        this.periodsARatchetIsValid = periodsARatchetIsValid;
        super.setComputeFromScratch(true);
    }

    protected double computeCostForRange(String status, long startTime, long endTime, RawCostData demandCostData,
                                      RawCostData intervalCostData, RawCostData intervalCostPeakData,
                                      boolean correctingLeadTimezoneDiscrepancy, double zoneOffset,
                                      RawCostData wrongIntervalCostData,
                                      RawCostData wrongDerivedIntervalUsageData,
                                      RawCostData auxData,
                                      RawCostData demandUsageData,
                                      RawCostData auxPeakData,
                                      RawCostData wrongDerivedIntervalPeakData) {
        super.setCostStatus("calculating");

        try {
            /* Set the correct active data and active peak data */
            RawCostData usageData = null, usagePeakData = null;
            // Only cases 1, 3 and 5 supply peak data for the historical search; the energy cases
            // (0, 2 and 4) have no series before the range and so no ratchet, and any other value
            // leaves both inputs null.
            switch (getApplicableData()) {
                case 0: {
                    usageData = demandCostData;
                    break;
                }
                case 1: {
                    usageData = intervalCostData;
                    usagePeakData = intervalCostPeakData;
                    break;
                }
                case 2: {
                    usageData = wrongIntervalCostData;
                    break;
                }
                case 3: {
                    usageData = auxData;
                    usagePeakData = auxPeakData;
                    break;
                }
                case 4: {
                    usageData = wrongDerivedIntervalUsageData;
                    break;
                }
                case 5: {
                    usageData = demandUsageData;
                    usagePeakData = wrongDerivedIntervalPeakData;
                    break;
                }
                default:
                    break;
            }

            double currentPeak = 0;
            long currentPeakTime = -1;
            double potentialPeak = 0;
            long potentialPeakTime = -1;
            double billedPeak = 0;
            long billedPeakTime = -1;

            // Determine the ratchet: the highest peak found before this range
            PeakTimePair historicalPeak = usagePeakData == null ? new PeakTimePair(0, -1)
                : getHistoricalPeak(usagePeakData, startTime, correctingLeadTimezoneDiscrepancy, zoneOffset, startTime, endTime);

            // Now deal with the range itself
            MaxPeakTimePairCombo maxPeakTimePairCombo =
                getMaxUnitsForPeriod(usageData, startTime, endTime, historicalPeak.peak, historicalPeak.timestamp, correctingLeadTimezoneDiscrepancy, zoneOffset);
            // Highest of the ratcheted historical peak, the contract peak level and this range's data
            double units = maxPeakTimePairCombo.max;
            long peakTime = maxPeakTimePairCombo.maxTimestamp;

            if (maxPeakTimePairCombo.pair != null) {
                currentPeak = maxPeakTimePairCombo.pair.peak;
                currentPeakTime = maxPeakTimePairCombo.pair.timestamp;
            }
            // Set the total units for this range
            super.setCalculatedUnits(units);

            super.setPeakTime(peakTime);

            // If approach is to not bill outside of range then
            if (super.getDataRangeApproach() == 0) {
                // If this range's maximum data value is less than the minimum then nothing is billable
                if (units < super.getMinDataValue())
                    return 0;
                    // If this range's maximum data value is greater than the allowed maximum then bill only what's in range
                else if (units > super.getMaxDataValue())
                    units = super.getMaxDataValue() - super.getMinDataValue();
                else
                    units -= super.getMinDataValue();
            }  // Otherwise nothing is billed when this range's data value is outside the allowed range
            else if (super.getDataRangeApproach() == 1) {
                // The upper bound is exclusive here: a value equal to the maximum bills nothing,
                // while approach 0 bills it in full.
                if (units < super.getMinDataValue() || units >= super.getMaxDataValue()) {
                    return 0;
                }
            }

            // Example: 150 units with unitsInFee 100 and fee 12 gives 1.5 fees, which is 18.
            double normalizedCost = units / super.getUnitsInFee();

            return super.getFee() * normalizedCost; // Charge for a number of fees worth
        }
        catch (Exception e) {
            // Any failure is logged and the range is billed at 0 rather than stopping the whole
            // rate calculation.
            System.out.println("Caught exception in HistoricalRatchet.computeCostForRange(): ");
            e.printStackTrace();
        }

        return 0.0;
    }

    /**
     * Gets the maximum units for the specified period as well as the peak time and values min/max enforced.
     * @param usageData Data to find peak of
     * @param rangeStart Range start to search for highest peak
     * @param rangeEnd Range end to search for highest peak
     * @param historicalPeak Historical ratchet peak
     * @param historicalPeakTime Historical ratchet peak time
     * @param correctingLeadTimezoneDiscrepancy Whether or not adjusting times during "fall back" time change
     * @param zoneOffset Passed to isEffective; divides the minimum contract peak level while correcting
     * @return MaxPeakTimePairCombo containing max peak and pair of absolute peak.
     * @throws Exception
     */
    protected MaxPeakTimePairCombo getMaxUnitsForPeriod(RawCostData usageData, long rangeStart, long rangeEnd, double historicalPeak,
                                                        long historicalPeakTime, boolean correctingLeadTimezoneDiscrepancy,
                                                        double zoneOffset) throws Exception {
        Result res = usageData.get(rangeStart, rangeEnd);
        Record r = usageData.createRecord();

        // Example: a historical peak of 200 at 80 percent gives a ratchet of 160 before the
        // contract floor is applied.
        double currentPeak = historicalPeak * (getPercentage() / 100d);
        long currentPeakTime = historicalPeakTime;
        double minDataValue =  getMinimumContractPeakLevel();
        if (correctingLeadTimezoneDiscrepancy)
            minDataValue /= zoneOffset;
        if (currentPeak < minDataValue) {
            currentPeak = minDataValue;
            // A timestamp of -1 marks that the contract floor, not a real reading, set the peak.
            currentPeakTime = -1;
        }

        double potentialPeak = 0;
        long potentialPeakTime = -1;

        // Find the highest peak during the rest of the billing period
        boolean validDataFound = false;
        // Readings only raise the peak; they never go below the ratchet or the floor.
        // potentialPeak keeps this range's own maximum apart from them.
        for (r = res.next(r); r != null; r = res.next(r)) {
            if (r instanceof DoubleRecord){
                long currentTime = r.getTimestamp();
                double currentValue = ((DoubleRecord)r).getDoubleValue();
                if (isEffective(currentTime, currentValue, correctingLeadTimezoneDiscrepancy, zoneOffset, rangeStart, rangeEnd) &&
                    CostTimeUtil.includes(r.getTimestamp(), rangeStart, rangeEnd) &&
                    getParentRate().includes(currentTime, super.getTimeZone())) {
                    if (validStatus(r.getStatus())) {
                        validDataFound = true;
                        if (currentValue > currentPeak) {
                            currentPeak = currentValue;
                            currentPeakTime = currentTime;
                        }
                        if (currentValue > potentialPeak) {
                            potentialPeak = currentValue;
                            potentialPeakTime = currentTime;
                        }
                    }
                }
            }
        }

        // Without any valid data there is nothing to bill
        if (!validDataFound) {
            currentPeak = 0;
            currentPeakTime = -1;
        }

        // max holds the billable peak and pair holds this range's own highest reading.
        return new MaxPeakTimePairCombo(currentPeak, currentPeakTime, new PeakTimePair(potentialPeak, potentialPeakTime));
    }

    /**
     * Finds the ratchet peak still in force at beginningOfTimeoutRange. After a first search from
     * the rate's start, the code walks forward in windows. Each window starts at the end of the
     * billing cycle that holds the last peak and lasts periodsARatchetIsValid, so an old peak runs
     * out once a full window passes.
     */
    protected PeakTimePair getHistoricalPeak(RawCostData data, long beginningOfTimeoutRange, boolean correctingLeadTimezoneDiscrepancy, double zoneOffset, long rangeStart, long rangeEnd) throws Exception {
        long startingAt = beginningOfTimeoutRange;
        long peakTime = startingAt;

        // The rate's start time is converted from the default zone into this component's zone
        // before it is used as a search bound.
        long searchSince = CostTimeUtil.convertTime(getParentRate().getStartTime(), CostTimeUtil.DEFAULT_TZ, getTimeZone());
        long searchUntil = beginningOfTimeoutRange;

        // Search from the rate's start time until this range to find the max
        PeakTimePair peakPeakTimePair = findPeak(data, searchSince, searchUntil, true, correctingLeadTimezoneDiscrepancy, zoneOffset, rangeStart, rangeEnd);
        double peak = peakPeakTimePair.peak;
        // If no valid reading is found, the peak stays 0 and its time falls back to the range
        // start.
        if (peakPeakTimePair.timestamp >= 0)
            peakTime = peakPeakTimePair.timestamp;

        // Start the window at the end of the billing cycle containing the peak
        long currentWindowStart = CostTimeUtil.getCycleEnd(getTimeZone(), peakTime, getParentRate().getBillingCycleStart(), getParentRate().getBillingCycle(), 0);

        boolean on = true;
        // Only windows that end at or before the range start are walked; a window that would cross
        // into the range is handled as the tail below.
        while (CostTimeUtil.incrementByTimePeriod(getTimeZone(), currentWindowStart, getParentRate().getBillingCycle(), getPeriodsARatchetIsValid(), true) <= searchUntil) {
            // Search the current window for a peak
            peakPeakTimePair = findPeak(data, currentWindowStart, CostTimeUtil.incrementByTimePeriod(getTimeZone(), currentWindowStart, getParentRate().getBillingCycle(), getPeriodsARatchetIsValid(), true), on, correctingLeadTimezoneDiscrepancy, zoneOffset, rangeStart, rangeEnd);
            // Each full window replaces the peak, even with a lower one, because the earlier peak
            // has run out.
            peak = peakPeakTimePair.peak;
            peakTime = peakPeakTimePair.timestamp;

            if (peakTime < 0) {
                // An empty window anchors the next cycle at its own start, so the walk still moves
                // forward.
                peakTime = currentWindowStart;
            }

            // A window starting exactly at the peak ignores the peak itself next time
            if (peakTime == currentWindowStart) {
                // When the window start is used as the peak time, a reading exactly at that
                // instant is skipped on the next pass, so one timestamp cannot renew itself
                // forever.
                on = false;
            }
            else {
                on = true;
            }

            // Advance start time based on billing cycle
            currentWindowStart = CostTimeUtil.getCycleEnd(getTimeZone(), peakTime, getParentRate().getBillingCycleStart(), getParentRate().getBillingCycle(), 0);
        }

        // Find data for the last bit between the current window start time and the end of the ranged (which is the beginning of our requested time range)
        if (currentWindowStart < searchUntil) {
            PeakTimePair tempPeakPeakTimePair = findPeak(data, currentWindowStart, searchUntil, true, correctingLeadTimezoneDiscrepancy, zoneOffset, rangeStart, rangeEnd);
            double tempPeak = tempPeakPeakTimePair.peak;
            long tempPeakTime = tempPeakPeakTimePair.timestamp;

            if (tempPeakTime >= 0 && tempPeak >= peak) {
                peak = tempPeak;
                peakTime = tempPeakTime;
            }
        }

        return new PeakTimePair(peak, peakTime);
    }

    /**
     * Returns the highest valid reading in [start, end], or peak 0 with timestamp -1 if none
     * exist. Because the search starts at 0, zero or negative readings never count as a peak. When
     * on is false, a reading at exactly start is skipped.
     */
    private PeakTimePair findPeak(RawCostData data, long start, long end, boolean on, boolean correctingLeadTimezoneDiscrepancy, double zoneOffset, long rangeStart, long rangeEnd) throws Exception{
        long peakTime = -1;
        double peak = 0.0f;

        Result res = data.get(start, end);
        Record r = data.createRecord();
        r = res.next(r);

        for (; r != null; r = res.next(r)) {
            if (r instanceof DoubleRecord) {
                long currentTime = r.getTimestamp();
                double currentValue = ((DoubleRecord)r).getDoubleValue();

                if (currentTime == start && !on) {
                    continue;
                }
                else {
                    if (isEffective(currentTime, currentValue, correctingLeadTimezoneDiscrepancy, zoneOffset, rangeStart, rangeEnd) &&
                        CostTimeUtil.includes(currentTime, start, end) &&
                        getParentRate().includes(currentTime, super.getTimeZone()) &&
                        validStatus(r.getStatus())) {
                        // Strict comparison keeps the earliest time among equal readings.
                        if (currentValue > peak) {
                            peak = currentValue;
                            peakTime = currentTime;
                        }
                    }
                }
            }
        }

        return new PeakTimePair(peak, peakTime);
    }

    public String toDebugString() {

        StringBuffer ret = new StringBuffer();
        ret.append(super.toDebugString());

        ret.append("\n      percentage: " + getPercentage());
        ret.append("\n      periodsARatchetIsValid: " + getPeriodsARatchetIsValid());

        return ret.toString();
    }

    public String getType() {
        return HistoricalRatchet.TYPE;
    }

    public void addChildObject(XmlSupport child) {
        if (child == null)
            return;

        if (child instanceof XmlSimple) {
            String childName = ((XmlSimple)child).getName();
            String childValue = ((XmlSimple)child).getValue();

            // Every numeric child is parsed with no guard, so text that cannot be parsed throws
            // out of this method.
            if (childName.equals("timezone"))
                setTimeZone(BTimeZone.getTimeZone(XmlEncoder.decodeXmlString(childValue)));
            else if (childName.equals("applicableData"))
                setApplicableData(Integer.parseInt(childValue));
            else if (childName.equals("category"))
                setCategory(Integer.parseInt(childValue));
            else if (childName.equals("fee"))
                setFee(Double.valueOf(childValue).doubleValue());
            else if (childName.equals("minDataValue"))
                setMinDataValue(Double.valueOf(childValue).doubleValue());
            else if (childName.equals("maxDataValue"))
                setMaxDataValue(Double.valueOf(childValue).doubleValue());
            else if (childName.equals("unitsInFee"))
                setUnitsInFee(Integer.parseInt(childValue));
            else if (childName.equals("peakTime"))
                setPeakTime(Long.parseLong(childValue));
            else if (childName.equals("minimumContractPeakLevel"))
                setMinimumContractPeakLevel(Double.valueOf(childValue).doubleValue());
            else if (childName.equals("percentage"))
                setPercentage(Double.valueOf(childValue).doubleValue());
            else if (childName.equals("calculatedCostForInterval"))
                setCalculatedCostForInterval(Double.valueOf(childValue).doubleValue());
            else if (childName.equals("calculatedUnits"))
                setCalculatedUnits(Double.valueOf(childValue).doubleValue());
            else if (childName.equals("dataRangeApproach"))
                setDataRangeApproach(Integer.parseInt(childValue));
            else
                super.addChildObject(child);
        }
        else if (child instanceof TimePeriods)
            setPeriodsARatchetIsValid((TimePeriods)child);
        else
            super.addChildObject(child);
    }

    public String encodeToString() {
        return null;
    }

    public void decodeFromString(String s) {

    }

    public XmlSupport[] getChildObjects() {
        // Get a list of all our parent's XmlSupport children
        XmlSupport[] parentsChildList = super.getChildObjects();

        // We have one object (i.e. TimePeriods), plus whatever our parent says:
        int numChildren = 1;
        if (parentsChildList != null)
            numChildren += parentsChildList.length;
        XmlSupport[] myChildList = new XmlSupport[numChildren];
        // Order written out: percentage, the TimePeriods, then the parent's children.
        // addChildObject accepts them in any order.
        myChildList[0] = (XmlSupport)getPeriodsARatchetIsValid();

        if (parentsChildList != null)
            for (int i=0; i<parentsChildList.length; i++)
                myChildList[i+1] = parentsChildList[i];

        // Now put the 'plain' percentage child in front of the other children
        XmlSupport[] encodedParentChildList = new XmlSupport[myChildList.length + 1];
        // Percentage is written as a plain child and read back by the "percentage" branch of
        // addChildObject.
        encodedParentChildList[0] = new XmlSimple("percentage", String.valueOf(getPercentage()));

        for (int i=0; i<myChildList.length; i++)
            encodedParentChildList[i+1] = myChildList[i];

        return encodedParentChildList;
    }

    private class MaxPeakTimePairCombo {
        public double max = 0.0;
        public long maxTimestamp = -1;
        public PeakTimePair pair = null;

        public MaxPeakTimePairCombo(double max, long maxTimestamp, PeakTimePair pair) {
            this.max = max;
            this.maxTimestamp = maxTimestamp;
            this.pair = pair;
        }
    }

    private class PeakTimePair {
        public double peak = 0.0;
        public long timestamp = -1;

        public PeakTimePair(double peak, long timestamp) {
            this.peak = peak;
            this.timestamp = timestamp;
        }
    }

}
