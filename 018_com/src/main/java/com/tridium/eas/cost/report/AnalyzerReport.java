package com.tridium.eas.cost.report;

import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import java.util.StringTokenizer;

/**
 * AnalyzerReport defines an analysis tool
 * at the analyzer tool model level.
 *
 */
public class AnalyzerReport implements XmlSupport {
    private String name = "-";
    
    //Name of the billing cycle that begins this report cycle.
    // An example of this: Jan2004
    private String startingBillingCycle = "Jan2004";
    
    private int numCycles = 1;
    private int[] meterIds = null;
    
    //The calculated values for this analyzer report, one per billing cycle
    private BillCycleResult[] cycleResults = null;

    private boolean dataCleanse = false;
    private int dataCleanseWindow = 4;
    private double dataCleansePercentage = 100.0;
    
    
    public AnalyzerReport()
    {
    }

    public AnalyzerReport(String name)
    {
        setName(name);
    }
    
    public AnalyzerReport(String name, String startingBillingCycle, int numCycles, int[] meterIds, BillCycleResult[] cycleResults, boolean dataCleanse, int dataCleanseWindow, double dataCleansePercentage)
    {
        setName(name);
        setStartingBillingCycle(startingBillingCycle);
        setNumCycles(numCycles);
        setMeterIds(meterIds);
        setCycleResults(cycleResults);
        setDataCleanse(dataCleanse);
        setDataCleanseWindow(dataCleanseWindow);
        setDataCleansePercentage(dataCleansePercentage);
    }

    // Accessors & Mutators 
    public String getName() { return(name); }
    /**
     * An empty name is stored as "-", matching the default; a null name throws
     * NullPointerException from equals.
     */
    public void setName(String s) 
    {
        if (s.equals(""))
            this.name = "-";
        else
            this.name = s; 
    }

    public String getStartingBillingCycle() { return(startingBillingCycle); }
    public void setStartingBillingCycle(String s) { startingBillingCycle = s; }

    public int getNumCycles() { return(numCycles); }
    public void setNumCycles(int i) { numCycles = i; }

    public int[] getMeterIds() { return(meterIds); }
    
    /**
     * Set the meter ids for this analyzer report
     * @param m Array of meter ids
     */    
    public void setMeterIds(int[] m) 
    { 
        meterIds = m; 
    }

    public void addMeterId(int m)
    {
        // Each add copies into a new array one slot longer, so building n ids costs O(n squared)
        // copying.
        if (meterIds == null)
        {
            meterIds = new int[1];
            meterIds[0] = m;
            
            return;
        }
        else
        {
            int[] newList = new int[meterIds.length + 1];
            for (int i = 0; i < meterIds.length; i++)
                newList[i] = meterIds[i];
            
            newList[meterIds.length] = m;
            meterIds = newList;
        }
    }
    
    /**
     * Only the first matching id is removed; later duplicates stay. An id that is not present
     * leaves the array unchanged.
     */
    public void removeMeterId(int m)
    {
        if (meterIds == null || meterIds.length <= 0)
            return;
        
        int removeIndex = -1;
        for (int i = 0; i < meterIds.length; i++)
        {
            if (meterIds[i] == m)
            {
                removeIndex = i;
                break;
            }
        }
        
        if (removeIndex < 0)
            return;
        
        // Allocate the new array to hold the remaining meter ids.
        int[] newMeterIds = new int[meterIds.length - 1];
        
        // Copy the list without the meter to be deleted
        int j = 0;
        for (int i = 0; i < meterIds.length; i++)
        {
            if (i != removeIndex)
            {
                newMeterIds[j] = meterIds[i];
                j++;
            }
        }
        
        // Removing the last id leaves a zero-length array rather than null; the encoding then
        // writes "0", and decoding a "0" count leaves meterIds as it was.
        setMeterIds(newMeterIds);
    }    
    
    public BillCycleResult[] getCycleResults() { return(cycleResults); }
    
    /**
     * Set the cycle results array
     *
     * @param b Array of the report result data; one per billing month.
     */    
    public void setCycleResults(BillCycleResult[] b) 
    { 
        cycleResults = b; 
    }

    /**
     * Add and set a new bill-cycle result
     *
     * @param b A BillCycleResult object with the programmatically-determined report data for one billing cycle.
     */
    public void addCycleResult(BillCycleResult b)
    {
        if (cycleResults == null)
        {
            cycleResults = new BillCycleResult[1];
            cycleResults[0] = b;
            
            return;
        }
        else
        {
            BillCycleResult[] newList = new BillCycleResult[cycleResults.length + 1];
            for (int i = 0; i < cycleResults.length; i++)
                newList[i] = cycleResults[i];
            
            newList[cycleResults.length] = b;
            cycleResults = newList;
        }
    }
    
    public boolean getDataCleanse() { return(dataCleanse); }
    public void setDataCleanse(boolean b) { dataCleanse = b; }   
     
    public int getDataCleanseWindow() { return(dataCleanseWindow); }
    public void setDataCleanseWindow(int i) { dataCleanseWindow = i; }   
    
    public double getDataCleansePercentage() { return(dataCleansePercentage); }
    public void setDataCleansePercentage(double d) { dataCleansePercentage = d; }   

    
    /**
     * Reset the calculated components of this AnalyzerReport
     */
    public void resetComponents()
    {
        // Every element must be non-null, because each one is dereferenced without a check.
        BillCycleResult[] cycleResults = getCycleResults();
        if (cycleResults == null)
            return;
        
        for (int i = 0; i < cycleResults.length; i++)
            cycleResults[i].resetComponents();
        
    }
    
    
    /**
     * Get the calculated cost of this analyzer tool 
     *   with respect to all cycles
     * @return The calculated cost total
     */
    public double getTotalCalculatedCost()
    {
        BillCycleResult[] cycleResults = getCycleResults();
        
        double total = 0.0;
        if (cycleResults != null)
        {
            for (int i = 0; i < cycleResults.length; i++)
                total += cycleResults[i].getCalculatedCost();
        }
        
        return(total);
    }

    
    /**
     * Get the adjusted cost (as specified by the user) of this 
     *   analyzer tool with respect to all cycles
     * @return The adjusted cost total
     */
    public double getTotalAdjustedCost()
    {
        BillCycleResult[] cycleResults = getCycleResults();

        double total = 0.0;
        if (cycleResults != null)
        {
            for (int i = 0; i < cycleResults.length; i++)
                total += cycleResults[i].getAdjustedCost();
        }
        
        return(total);        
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
        ret.append("\n  startingBillingCycle: " + getStartingBillingCycle());
        ret.append("\n  numCycles: " + getNumCycles());
        
        int[] indentifiers = getMeterIds();
        if (indentifiers != null)
        {
            for (int i = 0; i < indentifiers.length; i++)
                ret.append("\n   meterIds[" + i + "]: " + indentifiers[i]);
        }
        
        BillCycleResult[] results = getCycleResults();
        if (results != null)
        {
            for (int i = 0; i < results.length; i++)
                ret.append("\n    cycleResults[" + i + "]: " + results[i].toDebugString());
        }
        
        ret.append("\n  dataCleanse: " + getDataCleanse());
        ret.append("\n  dataCleanseWindow: " + getDataCleanseWindow());
        ret.append("\n  dataCleansePercentage: " + getDataCleansePercentage());
        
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
     * Cycle results are appended in arrival order, so the decoded order follows the order of the
     * child elements.
     */
    public void addChildObject(XmlSupport xs)
    {
        if (xs == null)
            return;
            
        if (xs instanceof XmlSimple)
        {
            String name = (((XmlSimple) xs).getName());
            String value = (((XmlSimple) xs).getValue());

            if (name.equals("startingBillingCycle"))
                setStartingBillingCycle(value);
            else if (name.equals("numCycles"))
                setNumCycles(Integer.parseInt(value));                    
            else if (name.equals("meterIds"))
            {
                // The format is a count followed by the ids, all separated by semicolons. For
                // example, "3;10;11;12" gives {10, 11, 12}. A count larger than the number of
                // tokens present makes nextToken throw NoSuchElementException.
                StringTokenizer st = new StringTokenizer(value, ";");
                              
                // Get the number of meter ids and create the array
                int numIdentifiers = Integer.parseInt(st.nextToken());
                // This return skips setMeterIds, so a zero count leaves any existing ids in place
                // instead of clearing them.
                if (numIdentifiers <= 0)
                    return;
                
                int[] indentifiers = new int[numIdentifiers];

                // Add each identifier to the array
                for (int i = 0; i < numIdentifiers; i++)                
                    indentifiers[i] = Integer.parseInt(st.nextToken());

                setMeterIds(indentifiers);
            }
            else if (name.equals("dataCleanse"))
                setDataCleanse((Boolean.valueOf(value)).booleanValue());                    
            else if (name.equals("dataCleanseWindow"))
                setDataCleanseWindow(Integer.parseInt(value));                    
            else if (name.equals("dataCleansePercentage"))
                setDataCleansePercentage((Double.valueOf(value)).doubleValue());                    
        }
        else if (xs instanceof BillCycleResult)
        {
            addCycleResult((BillCycleResult) xs);
        }
    }
     
    public XmlSupport[] getChildObjects()
    {
        // The cast changes only the static type; the elements are BillCycleResult objects, which
        // implement XmlSupport.
        XmlSupport[] rows = (XmlSupport[]) getCycleResults();

        XmlSupport[] ar = null;
        
        int numRows = 6;
        if (rows != null)
            numRows += rows.length;

        int[] identifiers = getMeterIds();

        int numIdentifiers = 0;
        if (identifiers != null)
            numIdentifiers = identifiers.length;

        // Peel off the list of meters as a semicolon-delimited string
        StringBuffer meterString = new StringBuffer();
        meterString.append(String.valueOf(numIdentifiers));
        if (identifiers != null)
        {
            for (int j = 0; j < numIdentifiers; j++)
                meterString.append(";" + (String.valueOf(identifiers[j])));
        }
        
        // numRows is always at least 6 here, so the array is always built and never returned as
        // null.
        if (numRows > 0)
        {
            ar = new XmlSupport[numRows];
            ar[0] = new XmlSimple("startingBillingCycle", getStartingBillingCycle());
            ar[1] = new XmlSimple("numCycles", String.valueOf(getNumCycles()));
            ar[2] = new XmlSimple("meterIds", meterString.toString());
            ar[3] = new XmlSimple("dataCleanse", String.valueOf(getDataCleanse()));
            ar[4] = new XmlSimple("dataCleanseWindow", String.valueOf(getDataCleanseWindow()));
            ar[5] = new XmlSimple("dataCleansePercentage", String.valueOf(getDataCleansePercentage()));
            
            // Cycle results follow the six fixed fields, in array order, starting at index 6.
            int index = 6;
            if (rows != null)
            {
                for (int j = 0; j < rows.length; j++)
                {
                    ar[index] = rows[j];
                    index++;        
                }            
            }
        }
        
        return(ar);
    }
    

    public static String TYPE = "AnalyzerReport";    
}
