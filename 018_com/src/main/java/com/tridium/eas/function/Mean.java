package com.tridium.eas.function;

/**
 * Compute the mean of a population. Actually, compute the mean and then divide by the valid count. The division
 * should be done by an arithmetic expression. This is just for testing and future efficiency in calculating
 * various base statistics.
 */
public class Mean implements ScalarFunction
{

	public double getScalar( Parameters p )
	{
		return getMean( p.getPopulation( 0 ) );
	}

	/**
	 * With no valid samples, this divides by zero and returns NaN, or an infinite value when
	 * nothing is summed.
	 */
	public static double getMean( Population p )
	{
		int validCount = p.getSize();
		double sum = 0;

		for ( int i = p.getSize(); --i >= 0; )
		{
			if ( p.isValid( i ) )
			{
				sum += p.getSample( i );
			}

			else
				validCount--;
		}

		return sum / validCount;
	}

	// Request a mean given the total.  This is used in cached distribution calculations.
	public static double getMean( Population p, double total )
	{
		return total / ValidCount.getValidCount( p );
	}

	public ParameterMetaData getParameterMetaData()
	{
		return ParameterMetaData.SINGLE_POPULATION;
	}
}
