/*
 * Holds one DataSummaryElement per regular interval, such as the buckets built by TSDataFloat's
 * rollup. It can merge all elements into one, fold them into a repeating cycle, or expose average
 * demand, peak demand or total consumption as Population views. Validity comes from each element.
 */
package com.tridium.eas.api;

import com.tridium.eas.function.Population;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

public class TSDataSummary extends TSDataRegular
{
    private DataSummaryElement[] summaries;
    private BUnit valueUnit;

    public TSDataSummary(RegularTimeParameters timeParameters, BUnit valueUnit, DataSummaryElement[] summaries)
    {
        super(timeParameters);
        // A null array becomes an empty one, so getSize returns 0 instead of failing.
        this.summaries = (summaries == null ? new DataSummaryElement[0] : summaries);
        this.valueUnit = valueUnit;
    }

    public TSDataSummary(EasLocalTime start, BTimeZone tz, TimeInterval interval, BUnit valueUnit, DataSummaryElement[] summaries)
    {
        // The time parameters take their sample count from the summaries array, with 0 for null.
        super(new RegularTimeParameters(start, interval, (summaries == null ? 0 : summaries.length), tz));
        this.summaries = (summaries == null ? new DataSummaryElement[0] : summaries);
        this.valueUnit = valueUnit;
    }

    public int getType()
    {
        return 6;
    }

    public DataSummaryElement getDataSummary(int index)
    {
        return(summaries[index]);
    }

    public int getSize()
    {
        return(summaries == null ? 0 : summaries.length);
    }

    public boolean isValid(int index)
    {
        return(summaries[index].isValid());
    }

    public DataSummaryElement rollup()
    {
        // Starts from a new element built from the first one, so merging adds into that element
        // and not into index 0 of this series. An empty series gives a new default element.
        DataSummaryElement result = (getSize() > 0 ? new DataSummaryElement(getDataSummary(0)) : new DataSummaryElement());

        for (int i = 1 ;  i < getSize(); i++)
            result.add(getDataSummary(i));

        return result;
    }

    public TSDataSummary applyCycle(int modulo)
    {
        // Folds entry i into slot i % modulo: 72 hourly summaries with modulo 24 give 24 slots,
        // each merging 3 entries. A modulo of 0 makes the modulo throw ArithmeticException when
        // there are entries.
        int size = Math.min(modulo, getSize());
        DataSummaryElement summaries[] = new DataSummaryElement[size];
        for (int i = 0; i < getSize(); i++)
        {
            if (summaries[i % modulo] == null)
                summaries[i % modulo] = new DataSummaryElement(getDataSummary(i));
            else
                summaries[i % modulo].add(getDataSummary(i));
        }

        // Counts only whole cycles: 50 entries with modulo 24 give 2. Fewer entries than modulo
        // give 0, which is raised to 1.
        int numCycles = getSize() / modulo;
        if (numCycles == 0)
            numCycles = 1;

        for (int i = 0; i < size; i++)
        {
            summaries[i].setNumberOfCycles(numCycles);
        }

        // The cycle keeps this series' start, zone and interval, with one entry per slot.
        return(new TSDataSummary(getStart(), getTimeZone(), getTimeParameters().getInterval(), getValueUnit(), summaries));
    }

    public void dump()
    {
        int size = getSize();
        for (int i = 0; i < size; i++)
        {
            System.out.println(i + ": " + getDataSummary(i).getTotalConsumption());
        }
    }

    /**
     * Converts the element in place from this series' unit, while the stored valueUnit stays
     * unchanged.
     */
    protected void convertUnit(int index, BUnit toUnit)
    {
        summaries[index].convertUnit(getValueUnit(), toUnit);
    }

    public Population getMeanPopulation()
    {
        // These views read the summaries array on each call, so later changes such as convertUnit
        // show through.
        return (new Population()
        {
            public BUnit getUnit()
            {
                return getValueUnit();
            }
            public int getSize()
            {
                return TSDataSummary.this.getSize();
            }
            public double getSample(int index)
            {
                return(summaries[index].getAvgDemand());
            }
            public boolean isValid(int index)
            {
                return TSDataSummary.this.isValid(index);
            }
        });
    }

    public Population getDemandPopulation()
    {
        return (new Population()
        {
            public BUnit getUnit()
            {
                return getValueUnit();
            }
            public int getSize()
            {
                return TSDataSummary.this.getSize();
            }
            public double getSample(int index)
            {
                return(summaries[index].getPeakDemand());
            }
            public boolean isValid(int index)
            {
                return TSDataSummary.this.isValid(index);
            }
        });
    }

    public Population getConsumptionPopulation()
    {
        return (new Population()
        {
            public BUnit getUnit()
            {
                return getValueUnit();
            }
            public int getSize()
            {
                return TSDataSummary.this.getSize();
            }
            public double getSample(int index)
            {
                return(summaries[index].getTotalConsumption());
            }
            public boolean isValid(int index)
            {
                return TSDataSummary.this.isValid(index);
            }
        });
    }

    public BUnit getValueUnit()
    {
        return valueUnit;
    }

    public DataSummaryElement[] getSummaries()
    {
        return (summaries);
    }
}
