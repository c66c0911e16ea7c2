/*
 * Stores double samples and per-sample validity flags in two parallel arrays that grow on demand,
 * with one unit shared by all samples. Writes and appends go through setSample, which extends the
 * size and fires a change event naming the index. addAll suppresses those per-sample events and
 * fires one event listing every appended index.
 */
package com.tridium.eas.function;

import com.tridium.eas.util.BoolArray;

import javax.baja.units.BUnit;

/**
 * A simple implementation of population
 */
public class ListPopulation extends DefaultMutablePopulation
{

	public ListPopulation( BUnit unit, double[] data )
	{
		this( unit, data, null );
	}

	public ListPopulation( BUnit unit, double[] data, BoolArray validData )
	{
		// Capacity equals the data length, so copying never grows the arrays; with validData null
		// every sample is valid.
		this( unit, data.length, 10 );
		for ( int i = 0; i < data.length; i++ )
		{
			add( data[ i ], validData == null ? true : validData.get( i ) );
		}
	}

	public ListPopulation( BUnit unit )
	{
		this( unit, 100, 10 );
	}

	/**
	 *  Create a new population which holds a determinate set of data.
	 *
	 *  @param   unit  The unit associated with all of the data.
	 *  @param   initialCapacity   The initial amount of space allocated.
	 *  @param   capacityIncrement  The amount to expand by each time the buffer is
	 *                              expanded.
	 */
	public ListPopulation( BUnit unit, int initialCapacity, int capacityIncrement )
	{
		super();

		samples = new double[ initialCapacity ];
		// Slots created here start invalid until written.
		valid = new boolean[ initialCapacity ];
		this.increment = capacityIncrement;
		size = 0;

		this.unit = unit;
	}

	public ListPopulation( Population p )
	{
		this( p.getUnit() );
		addAll( p );
	}

	public int getSize()
	{
		return size;
	}

	public double getSample( int index )
	{
		return samples[ index ];
	}

	public boolean isValid( int index )
	{
		return valid[ index ];
	}

	/**
	 * Grows both arrays to minimumCapacity plus increment; for example, length 100 with increment
	 * 10 and a write at index 100 gives length 111. Slots added this way start valid.
	 */
	private synchronized void ensureCapacity( int minimumCapacity )
	{
		if ( minimumCapacity > samples.length )
		{
			synchronized ( samples )
			{
				double[] dbuffer = samples;
				samples = new double[ minimumCapacity + increment ];
				System.arraycopy( dbuffer, 0, samples, 0, dbuffer.length );

				boolean[] bbuffer = valid;
				valid = new boolean[ minimumCapacity + increment ];
				System.arraycopy( bbuffer, 0, valid, 0, bbuffer.length );
				for ( int i = bbuffer.length; i < valid.length; i++ )
				{
					valid[ i ] = true;
				}
			}
		}
	}

	public void setSample( int index, double sample, boolean valid )
	{
		ensureCapacity( index + 1 );
		// Writing past the end extends size; skipped indices count toward size with sample 0.0 and
		// whatever flag their slot already held.
		size = Math.max( index + 1, size );
		samples[ index ] = sample;
		this.valid[ index ] = valid;
		firePopulationChanged( new PopulationChangedEvent( this, index ) );
	}

	public void setSample( int index, double sample )
	{
		setSample( index, sample, true );
	}

	public void setSample( int index, double sample, BUnit sampleUnit )
	{
		setSample( index, sample, sampleUnit, true );
	}

	public void setSample( int index, double sample, BUnit sampleUnit, boolean valid )
	{
		// Converts from sampleUnit to this population's unit through the normal form before
		// storing.
		setSample( index, getUnit().fromNormal( sampleUnit.toNormal( sample ) ), valid );
	}

	public void setValid( int index, boolean valid )
	{
		// Only existing indices can change validity; this never extends the population.
		if ( index >= size )
			throw new ArrayIndexOutOfBoundsException();
		else
			this.valid[ index ] = valid;

		firePopulationChanged( new PopulationChangedEvent( this, index ) );
	}

	public BUnit getUnit()
	{
		return unit;
	}

	public void add( int s )
	{
		add( s, true );
	}

	public void add( int s, boolean v )
	{
		add( (double)s, v );
	}

	public void add( long s )
	{
		add( s, true );
	}

	public void add( long s, boolean v )
	{
		add( (double)s, v );
	}

	public void add( double s )
	{
		add( s, true );
	}

	public void add( double s, boolean v )
	{
		// Appends at index size, which setSample then grows by one.
		setSample( size, s, v );
	}

	public void addAll( Population p )
	{
		// Saves the caller's hold flag so an outer hold stays in effect.
		boolean es = holdEvents;
		holdEvents = true;

		ensureCapacity( size + p.getSize() );

		int[] needsUpdate = new int[ p.getSize() ];
		for ( int i = 0; i < p.getSize(); i++ )
		{
			// Records where each sample lands; for example, size 3 plus a two-sample population
			// records 3 and 4.
			needsUpdate[ i ] = size;
			add( p.getSample( i ), p.isValid( i ) );
		}

		holdEvents = es;
		// Fires once for the whole batch, and still drops the event if holdEvents was already
		// true.
		firePopulationChanged( new PopulationChangedEvent( this, needsUpdate ) );
	}

	private double samples[] = null;
	private boolean valid[] = null;
	private int size = 0;
	private int increment = 10;
	private BUnit unit = null;
}
