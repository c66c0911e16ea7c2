/*
 * Exposes a Population of samples, one every popInterval minutes from startTimestamp, as a Result
 * over a chosen time window. get turns a start and end time into bucket indices by stepping
 * forward from startTimestamp. It then hands those indices to a PopulationResult. That result
 * walks them with first and next, producing one DoubleRecord per bucket, stamped with the bucket's
 * time. Each record's status is FAULT_BIT when the sample is invalid and 0 otherwise.
 */
package com.tridium.eas.cost.util;

import com.tridium.eas.function.Population;

import java.io.IOException;

public class RawCostData
{
    public RawCostData(Population population, long startTimestamp, int popInterval)
    {
        this.population = population;
        this.startTimestamp = startTimestamp;
        this.popInterval = popInterval;
    }

    public synchronized Result get(long start, long end)
        throws IOException
    {
        // Only a window starting before the first sample is rejected; any later start passes this
        // check.
        if (start < startTimestamp)
        {
            throw new IOException("Error in RawCostData: "
        					  + "Start times must be equal (" + startTimestamp
        					  + " != " + start + ").");
        }
        if (start > end)
        {
            throw new IOException("Error in RawCostData: "
        					  + "Start time is after end time ("  + start
        					  + " > " + end  + ").");
        }

		// Convert start & end timestamps into indices in the bucket array.
		// The second loop continues from where the first one stopped.
		int startIndex = 0, endIndex = 0;
		long time = startTimestamp;
		// Stepping by the interval in milliseconds means a time between buckets rounds up to the
		// next bucket. Example: startTimestamp 0 and popInterval 15 give a step of 900000. A start
		// of 1800000 gives startIndex 2, and an end of 3600000 gives endIndex 4.
		for(;
			time < start;
			time += 60 * 1000 * popInterval)
		{
			startIndex++; endIndex++;
		}
		for(;
			time < end;
			time += 60 * 1000 * popInterval)
		{
			endIndex++;
		}

		// With the example indices 2 and 4, the result covers three buckets, since both ends are
		// included.
		return new PopulationResult(population, startTimestamp,
									popInterval, startIndex, endIndex);
    }

    public Record createRecord()
        throws IOException
    {
        return Record.create(Record.TYPE_DOUBLE);
    }

    private class PopulationResult implements Result
    {
        public PopulationResult(Population pop, long start, int interval,
					    int startIndex, int endIndex)
        {
	    	this.pop = pop;
	    	this.start = start;
	    	this.interval = interval;
	    	this.startIndex = startIndex;
	    	this.endIndex = endIndex;
	    	runningIndex = startIndex;
	    	zeroBasedIndex = 0;
        }

		public long getSize()
		{
			if (pop == null) return 0;
			// Both ends are inclusive; with no population the size is 0.
			return endIndex - startIndex + 1;
		}

		public Record extra(Record r, int size)
	    	throws IOException
		{
	    	System.out.println("FIXX - need to implement PopulationResult.extra()");
	    	return null;
		}

        public Record first(Record r)
        	throws IOException
        {
        	// Resetting both cursors lets the same result be walked again from the start.
        	runningIndex = startIndex; zeroBasedIndex = 0;
        	// The walk also stops at the population's own size, even when the window reaches past
        	// it; the passed record r is not reused.
        	if (pop != null && getSize() > 0 && runningIndex < pop.getSize())
        	{
        		Record realR = new DoubleRecord(
        			start + runningIndex * 1000L * 60 * interval,
        			pop.getSample(runningIndex),
        			pop.isValid(runningIndex) ? 0 : FAULT_BIT);
        		runningIndex++; zeroBasedIndex++;
        		return realR;
        	}
        	return null;
        }

        public Record next(Record r)
        	throws IOException
        {
        	// zeroBasedIndex counts records returned so far and caps the walk at getSize.
        	if (pop != null && getSize() > 0 && zeroBasedIndex < getSize() &&
        		runningIndex < pop.getSize())
        	{
        		Record realR = new DoubleRecord(
        			start + runningIndex * 1000L * 60 * interval,
        			pop.getSample(runningIndex),
        			pop.isValid(runningIndex) ? 0 : FAULT_BIT);
        		runningIndex++; zeroBasedIndex++;
        		return realR;
        	}
        	return null;
        }

		private Population pop;
		private long start;
		private int interval;
		private int startIndex;
		private int endIndex;
		private int runningIndex;
		private int zeroBasedIndex;
    }

    private Population population;
    private long startTimestamp;
    private int popInterval;

    /**
     * Value 2, set in a record's status when its sample is invalid.
     */
    private static final byte FAULT_BIT = (1 << 1);
}
