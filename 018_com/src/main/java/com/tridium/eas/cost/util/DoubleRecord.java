/*
 * Holds one timestamped double reading with a record id. It reports type 1 and prints as its date
 * followed by the value.
 */
package com.tridium.eas.cost.util;

import java.util.Date;

public class DoubleRecord
    extends Record
{
    private double value = 0.0;

    public DoubleRecord(long date, double value, int recordId)
    {
        super(date, recordId);
        this.value = value;
    }

    protected DoubleRecord()
    {
    }
    public double getDoubleValue()
    {
        return value;
    }

    public int getType()
    {
        return 1;
    }

    public String toString()
    {
        StringBuffer strBuff = new StringBuffer();
        // Date.toString formats the timestamp in the JVM's default time zone. A reading of 2.5
        // prints as that date, two spaces, then 2.5.
        strBuff.append(new Date(getTimestamp()));
        strBuff.append("  ");
        strBuff.append(value);
        return strBuff.toString();
    }
}
