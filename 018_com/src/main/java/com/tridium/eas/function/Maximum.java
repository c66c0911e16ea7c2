/*
 * Returns the largest sample of the first population, over valid samples by default or over all
 * samples when validOnly is false.
 */
package com.tridium.eas.function;

/**
 * Compute the maximum of a population.
 */
public class Maximum implements ScalarFunction
{

	public double getScalar( Parameters p )
	{
		return getMaximum( p.getPopulation( 0 ) );
	}

	public static double getMaximum( Population p )
	{
		return getMaximum( p, true );
	}

	public static double getMaximum( Population p, boolean validOnly )
	{
		double max = -Double.MAX_VALUE;
		boolean foundStat = false;

		for ( int i = 0; i < p.getSize(); i++ )
		{
			if ( p.isValid( i ) || !validOnly )
			{
				max = Math.max( max, p.getSample( i ) );
				foundStat = true;
			}
		}

		// When no sample was considered, as with an empty population, the result is 0, not
		// -Double.MAX_VALUE.
		if ( foundStat == false )
			return 0;
		return max;
	}

	public ParameterMetaData getParameterMetaData()
	{
		return ParameterMetaData.SINGLE_POPULATION;
	}
}
