/*
 * Extends FunctionCache so that distribution statistics of one population are keyed by function
 * class instead of by instance. A single pass fills Total, SumSquares, ValidCount, Maximum and
 * Minimum, and Mean, Variance and StandardDeviation are derived from those on request and cached.
 * When a mutable population fires a change, the listener added by the superclass constructor calls
 * the overridden invalidate, which empties the table and clears isValid, so the next
 * getResults(Class) rescans. The class keys are loaded lazily into static fields shared by all
 * instances.
 */
package com.tridium.eas.function;

/**
 *  Distribution functions are functions that depend only on the distribution
 *  of the population and not on the order of the samples within the
 *  population.  Values for these functions can be efficiently calculated by
 *  storing intermediate values.
 *
 *  The base statistics from which the other distribution functions are
 *  calculated are:
 *
 *     <PRE>
 *     Total       - used to calculate mean
 *     Sum Squares - used with total to calculate variance
 *     Valid Count - the number of valid samples in the population (for calculating statistics)
 *     Maximum     - Not used.  Could be used in range calculation
 *     Minimum     - Not used.  Could be used in range calculation.
 *     </PRE>
 *
 */
public class DistributionCache extends FunctionCache
{

	public DistributionCache( Population p )
	{
		super( p );

		// Base statistics are computed eagerly so the first lookup already finds them.
		calculateBaseStats();
	}

	public double getResults( Class c )
	{
		double result;

		// Rescans before any lookup after invalidation, since invalidate discards the base
		// statistics along with everything else in the table.
		if ( !isValid )
		{
			calculateBaseStats();
		}

		Double value = (Double)getCachedResult( c );
		if ( value != null )
			return value.doubleValue();

		// Derived statistics build on each other: StandardDeviation asks for Variance, which asks
		// for Total and SumSquares, and each result is stored under its class so later requests
		// hit the cache. Any class that is neither cached nor one of these three raises
		// IllegalArgumentException.
		if ( c == ( meanClass == null ? ( meanClass = loadClass( "com.tridium.eas.function.Mean" ) ) : meanClass ) )
		{
			// The mean is the cached total divided by ValidCount.getValidCount on the population.
			value = new Double(
				Mean.getMean( getPopulation(),
				getResults(
					totalClass == null ? ( totalClass = loadClass( "com.tridium.eas.function.Total" ) ) : totalClass ) ) );
			cacheResult( meanClass == null
				? ( meanClass = loadClass( "com.tridium.eas.function.Mean" ) ) : meanClass, value );
		}
		else if ( c == ( varianceClass == null
			? ( varianceClass = loadClass( "com.tridium.eas.function.Variance" ) ) : varianceClass ) )
		{
			value = new Double(
				Variance.getVariance( getPopulation(),
				getResults(
					totalClass == null ? ( totalClass = loadClass( "com.tridium.eas.function.Total" ) ) : totalClass ),
				getResults(
					sumSquaresClass
					== null ? ( sumSquaresClass = loadClass( "com.tridium.eas.function.SumSquares" ) )
					: sumSquaresClass ) ) );
			cacheResult( varianceClass == null
				? ( varianceClass = loadClass( "com.tridium.eas.function.Variance" ) ) : varianceClass, value );
		}
		else if ( c
			== ( standardDeviationClass
			== null ? ( standardDeviationClass = loadClass( "com.tridium.eas.function.StandardDeviation" ) )
			: standardDeviationClass ) )
		{
			// Taken as the square root of the cached variance.
			value = new Double( Math.sqrt(
				getResults(
				varianceClass == null
				? ( varianceClass = loadClass( "com.tridium.eas.function.Variance" ) ) : varianceClass ) ) );
			cacheResult( standardDeviationClass
				== null ? ( standardDeviationClass = loadClass( "com.tridium.eas.function.StandardDeviation" ) )
				: standardDeviationClass,
				value );
		}
		else
			throw new IllegalArgumentException( "Illegal class argument" );

		return value.doubleValue();
	}

	public double getResults( ScalarFunction f )
	{
		// Distribution functions are looked up by class and skip the signature check the
		// superclass applies to other functions.
		if ( isDistributionFunction( f.getClass() ) )
		{
			return getResults( f.getClass() );
		}
		else
			return super.getResults( f );
	}

	public void calculateBaseStats()
	{
		Population p = getPopulation();
		double total = 0;
		double sumSquares = 0;
		// With no valid samples, the cached Maximum and Minimum stay at -Double.MAX_VALUE and
		// Double.MAX_VALUE, unlike Maximum.getMaximum and Minimum.getMinimum, which return 0.
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		int validCount = 0;

		for ( int i = 0; i < p.getSize(); i++ )
		{
			if ( p.isValid( i ) )
			{
				validCount++;
				total += p.getSample( i );
				sumSquares += p.getSample( i ) * p.getSample( i );
				max = Math.max( p.getSample( i ), max );
				min = Math.min( p.getSample( i ), min );
			}
		}

		cacheResult( maximumClass == null
			? ( maximumClass = loadClass( "com.tridium.eas.function.Maximum" ) ) : maximumClass, new Double( max ) );
		cacheResult( minimumClass == null
			? ( minimumClass = loadClass( "com.tridium.eas.function.Minimum" ) ) : minimumClass, new Double( min ) );
		cacheResult( totalClass == null
			? ( totalClass = loadClass( "com.tridium.eas.function.Total" ) ) : totalClass, new Double( total ) );
		cacheResult( sumSquaresClass
			== null ? ( sumSquaresClass = loadClass( "com.tridium.eas.function.SumSquares" ) ) : sumSquaresClass,
			new Double( sumSquares ) );
		cacheResult( validCountClass == null
			? ( validCountClass = loadClass( "com.tridium.eas.function.ValidCount" ) ) : validCountClass,
			new Double( validCount ) );

		isValid = true;
	}

	public void invalidate()
	{
		super.invalidate();
		isValid = false;
	}

	/**
	 * Unlike invalidate, this recomputes the base statistics at once instead of on the next
	 * lookup.
	 */
	public void revalidate()
	{
		invalidate();
		calculateBaseStats();
	}

	/**
	 * True for the eight classes whose results this cache stores under class keys.
	 */
	public boolean isDistributionFunction( Class c )
	{
		return
			c == ( meanClass == null ? ( meanClass = loadClass( "com.tridium.eas.function.Mean" ) ) : meanClass )
			|| c == ( varianceClass == null
			? ( varianceClass = loadClass( "com.tridium.eas.function.Variance" ) ) : varianceClass )
			|| c
			== ( standardDeviationClass
			== null ? ( standardDeviationClass = loadClass( "com.tridium.eas.function.StandardDeviation" ) )
			: standardDeviationClass )
			|| c
			== ( maximumClass == null ? ( maximumClass = loadClass( "com.tridium.eas.function.Maximum" ) )
			: maximumClass )
			|| c
			== ( minimumClass == null ? ( minimumClass = loadClass( "com.tridium.eas.function.Minimum" ) )
			: minimumClass )
			|| c
			== ( sumSquaresClass
			== null ? ( sumSquaresClass = loadClass( "com.tridium.eas.function.SumSquares" ) ) : sumSquaresClass )
			|| c
			== ( validCountClass
			== null ? ( validCountClass = loadClass( "com.tridium.eas.function.ValidCount" ) ) : validCountClass )
			|| c == ( totalClass == null ? ( totalClass = loadClass( "com.tridium.eas.function.Total" ) ) : totalClass );
	}

	/**
	 * Keys distribution functions by class so every instance of, say, Mean shares one entry.
	 */
	protected void cacheResult( Function c, Object value )
	{
		if ( isDistributionFunction( c.getClass() ) )
			cacheResult( c.getClass(), value );
		else
			super.cacheResult( c, value );
	}

	protected Object getCachedResult( Function f )
	{
		boolean b = isDistributionFunction( f.getClass() );
		if ( b )
			return getCachedResult( f.getClass() );
		else
			return super.getCachedResult( f );
	}

	public Population getPopulation()
	{
		// The population is the first parameter, the one given to the constructor.
		return getParameters().getPopulation( 0 );
	}

	private boolean isValid = false;

	// Lazily loaded classes of the distribution functions, used as cache keys.
	static Class meanClass;
	static Class totalClass;
	static Class varianceClass;
	static Class sumSquaresClass;
	static Class standardDeviationClass;
	static Class maximumClass;
	static Class minimumClass;
	static Class validCountClass;

	/** Loads a class by name, failing with NoClassDefFoundError if it is missing. */
	static Class loadClass( String className )
	{
		try
		{
			Class c = Class.forName( className );
			return c;
		}
		catch ( ClassNotFoundException e )
		{
			// A missing class becomes an unchecked error, so callers need no try block.
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

}
