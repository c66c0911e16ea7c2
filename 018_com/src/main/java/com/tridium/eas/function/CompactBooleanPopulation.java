/*
 * Holds a fixed-size set of boolean samples in a BoolArray, reports every sample valid with the
 * MULTISTATE unit, and exposes the samples both as booleans and as doubles.
 */
package com.tridium.eas.function;

import com.tridium.eas.BEasService;
import com.tridium.eas.util.BoolArray;

import javax.baja.units.BUnit;

/**
 *  A compact representation of a population.  All members of the population are
 *  valid, but there is no way to filter members of the population out.
 */
public class CompactBooleanPopulation implements BooleanPopulation
{

	/**
	 * Every sample starts as value.
	 */
	public CompactBooleanPopulation( int size, boolean value )
	{
		data = new BoolArray( size );
		data.setAll( value );
	}

	public CompactBooleanPopulation( int size )
	{
		data = new BoolArray( size );
	}

	public CompactBooleanPopulation( boolean[] data )
	{
		this.data = new BoolArray( data );
	}

	public CompactBooleanPopulation( BoolArray data )
	{
		this.data = new BoolArray( data );
	}

	/**
	 * Shares the source's BoolArray unless the source is also a MutablePopulation, in which case
	 * the data is copied so later changes there do not show here.
	 */
	public CompactBooleanPopulation( CompactBooleanPopulation copy )
	{
		if ( copy instanceof MutablePopulation )
		{
			this.data = new BoolArray( copy.data );
		}
		else
		{
			this.data = copy.data;
		}
	}

	/**
	 * Starts with all entries true and passes each index whose source sample is false to setf; the
	 * source's validity flags are not carried over.
	 */
	public CompactBooleanPopulation( BooleanPopulation copy )
	{
		int size = copy.getSize();
		data = new BoolArray( size );
		data.setAll( true );

		for ( int i = 0; i < size; i++ )
		{
			if ( !(copy.getBoolean( i ) ) )
				data.setf( i );
		}
	}

	public BUnit getUnit()
	{
		return unit;
	}

	public boolean isValid( int index )
	{
		return true;
	}

	public int getSize()
	{
		return data.size();
	}

	public double getSample( int index )
	{
		// True maps to 1.0 and false to -1.0, not 0.
		return getBoolean( index ) ? 1.0 : -1.0;
	}

	public boolean getBoolean( int index )
	{
		return data.get( index );
	}

	public SimpleBooleanPopulation getSimpleBooleanPopulation()
	{
		return new SimpleBooleanPopulation( data );
	}

	/**
	 * Returns a new BoolArray built from the data, never the internal one.
	 */
	public BoolArray getBoolArray()
	{
		return new BoolArray( data );
	}

	private BoolArray data;
	private static final BUnit unit = BEasService.MULTISTATE;
}
