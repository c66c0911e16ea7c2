/*
 * Produces a new ListPopulation holding the samples, validity flags and unit of the first
 * parameter population.
 */
package com.tridium.eas.function;

public class CopyTransform implements TransformFunction
{
	public Population getPopulation( Parameters p )
	{
		return getPopulation( p.getPopulation( 0 ) );
	}

	public static Population getPopulation( Population src )
	{
		return new ListPopulation( src );
	}

	public ParameterMetaData getParameterMetaData()
	{
		return ParameterMetaData.SINGLE_POPULATION;
	}
}
