/*
 * Pairs a percentage with a value and its display string. Instances sort by percentage and show
 * their value when listed.
 */
package com.tridium.eas.cost.ui.reports.reconciliation;

public class PercentValuePair
    implements Comparable
{
    private Number percent = null;
    private String value = null;
    private String valueString = null;

    public PercentValuePair(Number percent, String value, String valueString)
    {
        this.percent = percent;
        this.value = value;
        this.valueString = valueString;
    }

    public Number getPercent()
    {
        return percent;
    }

    public String getValue()
    {
        return value;
    }

    public String getValueString()
    {
        return valueString;
    }

    public int compareTo(Object o)
    {
        // Orders by percent by casting both Number fields to Comparable. Both percents must
        // therefore be non-null and of the same comparable type, such as two Doubles.
        return ((Comparable)percent).compareTo((Comparable)(((PercentValuePair)o).getPercent()));
    }

    public String toString()
    {
        return getValue();
    }
}
