package com.tridium.eas.function;

import java.util.Hashtable;

/**
 *  A cache allows the results of a function against a set of parameters to be
 *  cached.
 */
public class FunctionCache
{

	/**
	 *  @param  parameters  Set of parameters to calculate over.
	 */
	public FunctionCache( Parameters parameters )
	{
		this.parameters = parameters;
		this.cache = new Hashtable();
	}

	/**
	 *  Convenience constructor.  Assume that you are considering
	 *  the results of a function over a single population.
	 *
	 *  @param   p  Single population to consider for the cache.
	 */
	public FunctionCache( Population p )
	{
		this( new Population[]
		{
			p
		} );
	}

	/**
	 *  Convenience constructor.  Assume that you are considering
	 *  the results of a function over a single array of populations.
	 *
	 *  @param  p   A set of populations to use as parameters.
	 */
	public FunctionCache( Population[] p )
	{
		this( new Parameters( p ) );

		// A change to any mutable parameter population clears the whole cache.
		PopulationListener pl = new PopulationListener()
		{
			public void populationChanged( PopulationChangedEvent e )
			{
				invalidate();
			}
		};

		// Listen to all population modifications and invalidate the cache
		// accordingly.
		for ( int i = 0; i < p.length; i++ )
			if ( p[ i ] instanceof MutablePopulation )
				( (MutablePopulation)p[ i ] ).addPopulationListener( pl );
	}

	/**
	 * The parameters must match the function's metadata before anything is cached, so a wrong call
	 * never stores a result.
	 */
	public double getResults( ScalarFunction f )
	{
		if ( !( parameters.conformsTo( f.getParameterMetaData() ) ) )
		{
			throw new IllegalArgumentException(
				"Attempted to use function with incompatible signature" );
		}

		// A missing entry leads to computing the value and caching it. A cached NaN is still a hit
		// and is not recomputed.
		Double value = (Double)getCachedResult( f );

		if ( value == null )
		{
			value = new Double( f.getScalar( parameters ) );
			cacheResult( f, value );
		}

		return value.doubleValue();
	}

	public Population getResults( TransformFunction f )
	{
		if ( !( parameters.conformsTo( f.getParameterMetaData() ) ) )
		{
			throw new IllegalArgumentException(
				"Attempted to use function with incompatible signature" );
		}

		Population p = (Population)getCachedResult( f );

		if ( p == null )
		{
			p = f.getPopulation( parameters );
			cacheResult( f, p );
		}

		return p;
	}

	/** Caches a result keyed by a function class rather than a function instance. */
	protected void cacheResult( Class c, Object o )
	{
		getCache().put( c, o );
	}

	protected void cacheResult( Function fn, Object o )
	{
		getCache().put( fn, o );
	}

	protected Object getCachedResult( Function fn )
	{
		return getCache().get( fn );
	}

	protected Object getCachedResult( Class c )
	{
		return getCache().get( c );
	}

	/**
	 * A new table replaces the old one rather than clearing it in place.
	 */
	public void invalidate()
	{
		this.cache = new Hashtable();
	}

	public Parameters getParameters()
	{
		return parameters;
	}

	protected Hashtable getCache()
	{
		return cache;
	}

	private Parameters parameters;
	private Hashtable cache;
}
