/*
 * Returns the smallest sample of the first population, over valid samples by default or over all
 * samples when validOnly is false.
 */
package com.tridium.eas.function;

/**
 * Compute the minimum of a population.
 */
public class Minimum implements ScalarFunction
{

	public double getScalar( Parameters p )
	{
		return getMinimum( p.getPopulation( 0 ) );
	}

	public static double getMinimum( Population p )
	{
		return getMinimum( p, true );
	}

	public static double getMinimum( Population p, boolean validOnly )
	{
		double min = Double.MAX_VALUE;
		boolean foundStat = false;

		for ( int i = 0; i < p.getSize(); i++ )
		{
			if ( p.isValid( i ) || !validOnly )
			{
				min = Math.min( min, p.getSample( i ) );
				foundStat = true;
			}
		}

		// When no sample was considered, as with an empty population, the result is 0, not
		// Double.MAX_VALUE.
		if ( foundStat == false )
			return 0;
		return min;
	}

	public ParameterMetaData getParameterMetaData()
	{
		return ParameterMetaData.SINGLE_POPULATION;
	}
}
