package com.tridium.eas.function;

import javax.baja.units.BUnit;

/**
 * SimpleFloatPopulation is used to define immutable Populations
 */
public class SimpleFloatPopulation
  implements Population
{

  /**
   * SimpleFloatPopulation may be created with a fixed size array.
   * The size of the population is the min of the data's length and <code> size </code>
   */
  public SimpleFloatPopulation( BUnit unit, double [] data, int size )
  {
    // The size is clamped to data.length, so an oversized size cannot overrun. A negative size
    // throws when the array is allocated.
    this.size = Math.min( data.length, size );
    this.unit = unit;
    this.data = new double[this.size];

    for( int i=0; i<this.size; ++i )
    {
      this.data[i] = data[i];
    }
  }

  /**
   * Construct a SimpleFloatPopulation by copying 'data'
   */
  public SimpleFloatPopulation( BUnit unit, double [] data )
  {
    this( unit, data, data.length );
  }

  /**
   * SimpleFloatPopulation can be constructed from an Population by copying the data
   */
  public SimpleFloatPopulation( Population population )
  {
    this.size = population.getSize();
    this.unit = population.getUnit();

    this.data = new double[size];
    for( int i = 0; i<size; ++i )
    {
      this.data[i] = population.getSample( i );
    }
  }

  /**
   * Copy constructor for speed
   */
  public SimpleFloatPopulation( SimpleFloatPopulation population )
  {
    this.size = population.getSize();
    this.unit = population.getUnit();

    // A mutable source is copied. An immutable one shares its array, which is safe only while
    // nothing writes to it.
    if( population instanceof MutablePopulation )
    {
      this.data = new double[size];
      for( int i = 0; i<size; ++i )
        this.data[i] = population.data[i];
    }
    else
    {
      this.data = population.data;
    }
  }

  /* Need to implement Population interface */

  public int getSize()
  {
    return size;
  }

  public double getSample( int i )
  {
    return data[i];
  }

  public BUnit getUnit()
  {
    return unit;
  }

  /**
   * Float Population values are always valid
   */
  public boolean isValid( int i )
  {
    return true;
  }


  private double[] data;
  private BUnit unit = null;
  private int size;
}
