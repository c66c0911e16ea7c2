package com.tridium.eas.cost.report;

import com.tridium.eas.cost.rate.components.ChoiceComponentChild;
import com.tridium.eas.cost.rate.components.FlatFeePerUnit;
import com.tridium.eas.cost.rate.components.RateComponent;
import com.tridium.eas.cost.rate.components.ScheduledDemandCharge;
import com.tridium.eas.cost.rate.components.ScheduledFeePerUnit;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

/**
 * AnalyzerAdjustment represents a rate column entry in the 
 * analysis tool table.
 *
 */
public class AnalyzerAdjustment implements XmlSupport {
    //Column name
    private String name = "-";
    
    private boolean feeExists = false;
    private double feePerUnit = 0.0;
    
    //True for FlatFeePerUnit components, whose fee is multiplied by calcUnits
    private boolean unitsExist = false;

    private double calcUnits = 1.0;
    private ReconciliationRow reconciliationRow = null;
    
    //Start and end of time range used in cost calculations
    private long startTime = 0;
    private long endTime = 0;

    
    public AnalyzerAdjustment()
    {
    }
    
    public AnalyzerAdjustment(String name)
    {
        setName(name);
    }    
    
    /**
     * Given the specified reconciliation row and a prepend string, create an adjustment object
     * @param row The ReconciliationRow upon which this AnalyzerAdjustment should be "based"
     * @param nameAddition The string to prepend to the row name when the row
     *        does not show cost columns.
     * @param startTime Start of the time range to use when calculating cost 
     *        for this adjustment
     * @param endTime End of the time range to use when calculating cost 
     *        for this adjustment
     */    
    public AnalyzerAdjustment(ReconciliationRow row, String nameAddition, long startTime, long endTime)
    {
        // The row, start and end are stored before any early return, so resetComponents() can
        // later rebuild the same values from them even when this constructor stops early.
        setReconciliationRow(row);
        setStartTime(startTime);
        setEndTime(endTime);
        
        // With no row the adjustment keeps its defaults: name "-", no fee, and calcUnits of 1.
        if (row == null)
            return;
            
        if (row.getShowCostColumns())
        {
            setName(row.getFullName());
        
            RateComponent rc = row.getRateComponent();

            if (rc == null)
                return;
                
            // Get the flat-fee out of choice components    
            if (rc instanceof ChoiceComponentChild)
            {
                rc = ((ChoiceComponentChild) rc).getRateComponent();
                if (rc == null)
                    return;
            }
                            
            // Any non-null component marks a fee, first taken as its calculated cost for the
            // interval; only FlatFeePerUnit components replace this with a per-unit price below.
            setFeeExists(true);
            setFeePerUnit(rc.getCalculatedCostForInterval());

            if (rc instanceof FlatFeePerUnit)
            {
                setCalcUnits(((FlatFeePerUnit) rc).getCalculatedUnits());
                // Approach 0 bills only the units above the minimum, capped at the band width. For
                // example, with min 100 and max 500, 50 units become 0, 300 become 200 and 700
                // become 400.
                if (((FlatFeePerUnit) rc).getDataRangeApproach() == 0)
                {
                    if (((FlatFeePerUnit) rc).getCalculatedUnits() < ((FlatFeePerUnit) rc).getMinDataValue())
                        setCalcUnits(0);
                    else if (((FlatFeePerUnit) rc).getCalculatedUnits() > ((FlatFeePerUnit) rc).getMaxDataValue())
                        setCalcUnits(((FlatFeePerUnit) rc).getMaxDataValue() - ((FlatFeePerUnit) rc).getMinDataValue());
                    else
                        setCalcUnits(getCalcUnits() - ((FlatFeePerUnit) rc).getMinDataValue());
                }
                else if (((FlatFeePerUnit) rc).getDataRangeApproach() == 1)
                {
                    // Approach 1 keeps the full unit count only while it lies in [min, max);
                    // outside that range it bills nothing.
                    if (((FlatFeePerUnit) rc).getCalculatedUnits() < ((FlatFeePerUnit) rc).getMinDataValue())
                        setCalcUnits(0);
                    else if (((FlatFeePerUnit) rc).getCalculatedUnits() >= ((FlatFeePerUnit) rc).getMaxDataValue())
                        setCalcUnits(0.0);
                }

                // Once unitsExist is set, getAdjustedCost() multiplies the fee by calcUnits, so
                // calcUnits must already hold its final value here.
                setUnitsExist(true);
                
                // Scheduled charges: use the fee in effect for the time range,
                // or an average when the transition falls inside it.
                if (rc instanceof ScheduledFeePerUnit || rc instanceof ScheduledDemandCharge)
                {
                    long transitionTime;
                    double newFee;
                    if (rc instanceof ScheduledFeePerUnit)
                    {
                        transitionTime = ((ScheduledFeePerUnit) rc).getTransitionTime();
                        newFee = ((ScheduledFeePerUnit) rc).getNewFee();
                    }
                    else
                    {
                        transitionTime = ((ScheduledDemandCharge) rc).getTransitionTime();
                        newFee = ((ScheduledDemandCharge) rc).getNewFee();
                    }                    
                    // The ScheduledFeePerUnit and ScheduledDemandCharge casts to FlatFeePerUnit
                    // here assume both extend FlatFeePerUnit, since this block sits inside the
                    // FlatFeePerUnit branch.
                    if (transitionTime < getStartTime())
                    {
                        feePerUnit = newFee / ((FlatFeePerUnit) rc).getUnitsInFee();
                    }
                    else if (transitionTime > getEndTime())
                    {
                        setFeePerUnit(((FlatFeePerUnit) rc).getFee() / ((FlatFeePerUnit) rc).getUnitsInFee());
                    }
                    else
                    {
                        // When the transition falls inside the range, the effective price is the
                        // row's calculated cost spread over the units. For example, 120.0 over 400
                        // units gives 0.30 per unit. With zero units it falls back to the new fee.
                        if (getCalcUnits() != 0.0)
                            setFeePerUnit(getCalculatedCost() / getCalcUnits());
                        else
                            setFeePerUnit(newFee / ((FlatFeePerUnit) rc).getUnitsInFee());
                    }
                }
                else
                {
                    //prorate fee-per-units
                    //    the fee-per-units field of FlatFeePerUnit components 
                    //    specifies dollars per <n> units.  E.g. $5.50 per 100 kWh.
                    //
                    setFeePerUnit(((FlatFeePerUnit) rc).getFee() / ((FlatFeePerUnit) rc).getUnitsInFee());
                    
                    //For "nonfactored" components like Peak Charges per Day
                    //or a Twelve Month Ratchet, derive the units from the
                    //calculated cost divided by the price.
                    if (getFeePerUnit() != 0.0 && (rc.getType().equals("PeakChargePerDay") || rc.getType().equals("TwelveMonthRatchet")))
                    {
                        // This replaces the range-adjusted calcUnits. For example, a cost of 55.0
                        // at 0.055 per unit gives 1000 units, so the adjusted cost matches the
                        // calculated cost at the current price.
                        setCalcUnits(rc.getCalculatedCostForInterval() / getFeePerUnit());
                    }
                }
            }
        }
        else {
            // Rows without cost columns get only a prefixed name; the fee flags stay false, so
            // their adjusted cost is 0.
            setName(nameAddition + row.getFullName());
        }
    }    
    
    // Accessors & Mutators
    public String getName() { return(name); }
    public void setName(String s) { name = s; }

    public boolean getFeeExists() { return(feeExists); }
    public void setFeeExists(boolean b) { feeExists = b; }

    public double getFeePerUnit() { return(feePerUnit); }
    public void setFeePerUnit(double d) { feePerUnit = d; }

    public boolean getUnitsExist() { return(unitsExist); }
    public void setUnitsExist(boolean b) { unitsExist = b; }

    public double getCalcUnits() { return(calcUnits); }
    public void setCalcUnits(double d) { calcUnits = d; }
    
    public ReconciliationRow getReconciliationRow() { return reconciliationRow; }
    public void setReconciliationRow(ReconciliationRow r) { reconciliationRow = r; }
    
    public long getStartTime() { return(startTime); }
    public void setStartTime(long startTime) { this.startTime = startTime; }
       
    public long getEndTime() { return(endTime); }
    public void setEndTime(long endTime) { this.endTime = endTime; }

        
    /**
     * Reset the calculated components of this AnalyzerAdjustment
     */
    public void resetComponents()
    {
        // These defaults match the field initializers, so a row that yields no component leaves
        // the same state as a freshly built adjustment.
        feeExists = false;

        feePerUnit = 0.0;
        unitsExist = false;
        calcUnits = 1.0;
        
        // This repeats the constructor's derivation from the stored row and time range. It does
        // not touch the name, and the two copies must be kept in step.
        ReconciliationRow rr = getReconciliationRow();
        if (rr == null)
            return;
        if (rr.getShowCostColumns())
        {
            RateComponent rc = rr.getRateComponent();
            if (rc == null)
                return;
                
            // Get the flat-fee out of choice components    
            if (rc instanceof ChoiceComponentChild)
            {
                rc = ((ChoiceComponentChild) rc).getRateComponent();
                if (rc == null)
                    return;
            }
                            
            setFeeExists(true);
            setFeePerUnit(rc.getCalculatedCostForInterval());

            if (rc instanceof FlatFeePerUnit)
            {
                setCalcUnits(((FlatFeePerUnit) rc).getCalculatedUnits());
                if (((FlatFeePerUnit) rc).getDataRangeApproach() == 0)
                {
                    if (((FlatFeePerUnit) rc).getCalculatedUnits() < ((FlatFeePerUnit) rc).getMinDataValue())
                        setCalcUnits(0);
                    else if (((FlatFeePerUnit) rc).getCalculatedUnits() > ((FlatFeePerUnit) rc).getMaxDataValue())
                        setCalcUnits(((FlatFeePerUnit) rc).getMaxDataValue() - ((FlatFeePerUnit) rc).getMinDataValue());
                    else
                        setCalcUnits(getCalcUnits() - ((FlatFeePerUnit) rc).getMinDataValue());
                }
                else if (((FlatFeePerUnit) rc).getDataRangeApproach() == 1)
                {
                    if (((FlatFeePerUnit) rc).getCalculatedUnits() < ((FlatFeePerUnit) rc).getMinDataValue())
                        setCalcUnits(0);
                    else if (((FlatFeePerUnit) rc).getCalculatedUnits() >= ((FlatFeePerUnit) rc).getMaxDataValue())
                        setCalcUnits(0.0);
                }

                setUnitsExist(true);
                
                // Scheduled charges: use the fee in effect for the time range,
                // or an average when the transition falls inside it.
                if (rc instanceof ScheduledFeePerUnit || rc instanceof ScheduledDemandCharge)
                {
                    long transitionTime = 0;
                    double newFee = 0.0;
                    if (rc instanceof ScheduledFeePerUnit)
                    {
                        transitionTime = ((ScheduledFeePerUnit) rc).getTransitionTime();
                        newFee = ((ScheduledFeePerUnit) rc).getNewFee();
                    }
                    else
                    {
                        transitionTime = ((ScheduledDemandCharge) rc).getTransitionTime();
                        newFee = ((ScheduledDemandCharge) rc).getNewFee();
                    }                    
                    if (transitionTime < getStartTime())
                    {
                        feePerUnit = newFee / ((FlatFeePerUnit) rc).getUnitsInFee();
                    }
                    else if (transitionTime > getEndTime())
                    {
                        setFeePerUnit(((FlatFeePerUnit) rc).getFee() / ((FlatFeePerUnit) rc).getUnitsInFee());
                    }
                    else
                    {
                        if (getCalcUnits() != 0.0)
                            setFeePerUnit(getCalculatedCost() / getCalcUnits());
                        else
                            setFeePerUnit(newFee / ((FlatFeePerUnit) rc).getUnitsInFee());
                    }
                }
                else
                {
                    //prorate fee-per-units
                    //    the fee-per-units field of FlatFeePerUnit components 
                    //    specifies dollars per <n> units.  E.g. $5.50 per 100 kWh.
                    //
                    setFeePerUnit(((FlatFeePerUnit) rc).getFee() / ((FlatFeePerUnit) rc).getUnitsInFee());
                    
                    //For "nonfactored" components like Peak Charges per Day
                    //or a Twelve Month Ratchet, derive the units from the
                    //calculated cost divided by the price.
                    if (getFeePerUnit() != 0.0 && (rc.getType().equals("PeakChargePerDay") || rc.getType().equals("TwelveMonthRatchet")))
                    {
                        setCalcUnits(rc.getCalculatedCostForInterval() / getFeePerUnit());
                    }
                }
            }
        }        
    }

    
    /**
     * Get the calculated cost of the underlying reconciliation row
     * @return The calculated cost, or 0 if there is no row
     */
    public double getCalculatedCost()
    {
        double cost = 0.0; 
        if (getReconciliationRow() != null)
        {
            cost = getReconciliationRow().getCalculatedCost();
        }
        
        return(cost);
    }    

    /**
     * Get the adjusted cost (really, the adjusted cost times the number of units)
     * @return The adjusted cost
     */
    public double getAdjustedCost()
    {
        // With no fee the result is 0. A fee without units is returned as is, which is the
        // calculated cost taken for non-FlatFeePerUnit components.
        double adjusted = 0.0;             
        
        if (getFeeExists())
        {
            adjusted = getFeePerUnit();
            
            if (getUnitsExist())
                adjusted *= getCalcUnits();
        }
        
        return(adjusted);
    }

    
    /**
     * Get the name of this object which also happens to be a good
     * single-line description of the object and its values
     */
    public String toString()
    {
        return(getName());
    }
    
    
     /**
     * Get a multi-line debug description of this object using
     * recursion to traverse lower-level subcomponent
     * structures.
     */
    public String toDebugString()
    {
        StringBuffer ret = new StringBuffer();

        ret.append("\nname: " + getName());            
        ret.append("\n  feeExists: " + getFeeExists());
        ret.append("\n  feePerUnit: " + getFeePerUnit());
        ret.append("\n  unitsExist: " + getUnitsExist());
        ret.append("\n  calcUnits: " + getCalcUnits());
        ret.append("\n  reconciliationRow: " + (getReconciliationRow() != null ? getReconciliationRow().toDebugString() : "null"));
        ret.append("\n  startTime: " + getStartTime());
        ret.append("\n  endTime: " + getEndTime());

        return(ret.toString());
    }
    
    
    // XML Support Method Implementations
    public String getType()     
    {
        return(TYPE);
    }
     
    public String encodeToString() 
    {
        return(null);
    }
    
    public void decodeFromString(String s)
    {
    }

    /**
     * Unknown names are ignored. A malformed number makes Double.valueOf or Long.parseLong throw
     * NumberFormatException, and a null name or value makes equals or the parse throw.
     */
    public void addChildObject(XmlSupport xs)
    {
        if (xs == null)
            return;
           
        if (xs instanceof XmlSimple)
        {
            String name = (((XmlSimple) xs).getName());
            String value = (((XmlSimple) xs).getValue());

            if (name.equals("feeExists"))
                setFeeExists((Boolean.valueOf(value)).booleanValue());
            else if (name.equals("feePerUnit"))
                setFeePerUnit((Double.valueOf(value)).doubleValue());
            else if (name.equals("unitsExist"))
                setUnitsExist((Boolean.valueOf(value)).booleanValue());
            else if (name.equals("calcUnits"))
                setCalcUnits((Double.valueOf(value)).doubleValue());
            
           else if (name.equals("startTime"))
                setStartTime((Long.parseLong(value)));                              
            else if (name.equals("endTime"))
                setEndTime((Long.parseLong(value)));                              
           
        }
        else if (xs instanceof ReconciliationRow)
        {
            setReconciliationRow((ReconciliationRow) xs);
        }
    }
     
    public XmlSupport[] getChildObjects()
    {
        // Six fixed XmlSimple entries come first, in the order addChildObject reads by name, with
        // the row appended last only when present.
        int numRows = 6;
        
        if (getReconciliationRow() != null)
            numRows++;

        XmlSupport[] trl = new XmlSupport[numRows];
        trl[0] = new XmlSimple("feeExists", String.valueOf(getFeeExists()));
        trl[1] = new XmlSimple("feePerUnit", String.valueOf(getFeePerUnit()));
        trl[2] = new XmlSimple("unitsExist", String.valueOf(getUnitsExist()));
        trl[3] = new XmlSimple("calcUnits", String.valueOf(getCalcUnits()));
        trl[4] = new XmlSimple("startTime", String.valueOf(getStartTime()));
        trl[5] = new XmlSimple("endTime", String.valueOf(getEndTime()));
        
        if (getReconciliationRow() != null)
            trl[6] = getReconciliationRow();
        
        return(trl);
    }
    

    /**
     * This is a non-final public static field, so any code can reassign it and change what
     * getType() returns.
     */
    public static String TYPE = "AnalyzerAdjustment";    
}
