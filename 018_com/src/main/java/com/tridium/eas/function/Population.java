package com.tridium.eas.function;

import javax.baja.units.BUnit;

/**
 * The <code>Population</code> interface defines a population
 * which accesses data through simple accessors.</p>
 */
public interface Population
{
  /**
   * @return the size of the population.
   */
  public int getSize();

  /**
   * Get the 'i'th sample of a population.
   */
  public double getSample( int i );

  /**
   * Get the unit that this population was made on.
   */
  public BUnit getUnit();

  /**
   * Return whether the 'i'th sample is valid or not.
   */
  public boolean isValid( int i );
}
