package com.tridium.eas.function;

import com.tridium.eas.BEasService;
import com.tridium.eas.util.BoolArray;

import javax.baja.units.BUnit;

/**
 * SimpleBooleanPopulation is used to define a Boolean Population
 */
public class SimpleBooleanPopulation
  implements BooleanPopulation
{

  /**
   * All values default to true.
   */
  public SimpleBooleanPopulation( int size )
  {
    this( size, true );
  }

  /**
   * @param size The size of this population
   * @param defaultValue Default value for the booleans
   */
  public SimpleBooleanPopulation( int size, boolean defaultValue )
  {
    this.data = new boolean[size];
    for( int i = 0; i < size; ++i )
    {
      this.data[i] = defaultValue;
    }
  }

  /**
   * New SimpleBooleanPopulation given a boolean array.
   * The array is copied, not adopted.
   */
  public SimpleBooleanPopulation( boolean[] booleans )
  {
    int size = booleans.length;
    this.data = new boolean[size];

    for( int i=0; i<size; ++i )
    {
      this.data[i] = booleans[i];
    }
  }

  /**
   * Construct a SimpleBooleanPopulation by adopting the BoolArray
   */
  public SimpleBooleanPopulation( BoolArray array ) {
    // The BoolArray's array is adopted, not copied.
    this.data = array.get();
  }

  /**
   * Copy constructor for speed
   */
  public SimpleBooleanPopulation( SimpleBooleanPopulation population )
  {
    // A mutable source is copied so later writes to it do not leak into this copy. Otherwise the
    // array is shared.
    if( population instanceof MutablePopulation )
    {
      int size = population.getSize();
      this.data = new boolean[size];
      for( int i = 0; i<size; ++i )
        this.data[i] = population.data[i];
    }
    else
    {
      this.data = population.data;
    }
  }

  /**
   * SimpleBooleanPopulation can be constructed from an BooleanPopulation by copying the data
   */
  public SimpleBooleanPopulation( BooleanPopulation population )
  {
    int size = population.getSize();

    this.data = new boolean[size];
    for( int i = 0; i<size; ++i )
    {
      this.data[i] = population.getBoolean( i );
    }
  }

  /**
   * SimpleBooleanPopulation can be constructed from any population.
   * Positive values are set to 'true'
   * @param useValidity If false use sample values, if true use whether a value is valid or not
   */
  public SimpleBooleanPopulation( Population population, boolean useValidity )
  {
    int size = population.getSize();

    this.data = new boolean[size];

    if( useValidity )
    {
      // Validity mode maps to isValid. Otherwise only samples strictly above 0 map to true, so 0
      // and NaN give false.
      for( int i = size; --i >= 0; )
        this.data[i] = population.isValid( i );
    }
    else
    {
      for( int i = size; --i >= 0; )
        this.data[i] = population.getSample( i ) > 0.0d;
    }
  }

  /* Need to implement Population interface */

  /**
   * Boolean Populations use the multistate unit
   */
  public BUnit getUnit()
  {
    return unit;
  }

  /**
   * Boolean Population values are always valid
   */
  public boolean isValid( int i )
  {
    return true;
  }

  /**
   * Return the size of this BooleanPopulation
   */
  public int getSize()
  {
    return this.data.length;
  }

  /**
   * Returns +/-1.0 based on the indexed value
   */
  public double getSample( int i )
  {
    // False maps to -1 rather than 0, so sums and means read as a signed balance.
    return getBoolean( i )?1.0d:-1.0d;
  }

  /**
   * Access the i'th Boolean value of the BooleanPopulation
   * @param i The i'th boolean within the array
   */
  public boolean getBoolean( int i )
  {
    return data[i];
  }

  /**
   * Passes the backing array to BoolArray.
   */
  public BoolArray getBoolArray() {
    return new BoolArray( this.data );
  }

  private boolean[] data;

  private static final BUnit unit = BEasService.MULTISTATE;
}
