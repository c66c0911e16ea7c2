package com.tridium.eas.function;

import javax.baja.units.BUnit;

/**
 * The RepeatingPopulation wraps a Population by fanning out or expanding the
 * original Population to achieve an exact desired Population size.
 */
public class RepeatingPopulation implements Population
{
  /**
   * @param basePopulation the Population to wrap
   * @param size the desired size of this Population
   */
  public RepeatingPopulation( Population basePopulation, int size )
  {
    this.basePopulation = basePopulation;
    this.size = size;
  }

  /**
   * @inheritDoc
   */
  public int getSize() { return size; }

  /**
   * @inheritDoc
   */
  public double getSample( int i )
  {
    // A base of size 0 throws ArithmeticException from the modulo.
    return basePopulation.getSample(i % basePopulation.getSize());
  }

  /**
   * @inheritDoc
   */
  public BUnit getUnit()
  {
    return basePopulation.getUnit();
  }

  public boolean isValid( int i )
  {
    return basePopulation.isValid( i % basePopulation.getSize() );
  }

  /**
   * The base Population to wrap
   */
  private Population basePopulation;
  /**
   * The desired size of this Population
   */
  private int size;
}
