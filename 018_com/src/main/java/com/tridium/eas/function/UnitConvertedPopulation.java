package com.tridium.eas.function;

import javax.baja.units.BUnit;

/**
 * A population with new unit.
 */
public class UnitConvertedPopulation implements Population
{

  /**
   * Constructor
   */
  public UnitConvertedPopulation(Population p, BUnit u)
  {
    // Fails at construction so getSample never meets a unit pair that cannot be converted.
    if (!u.isConvertible(p.getUnit()))
      throw new IllegalArgumentException("Cannot convert from "+p.getUnit()+" to "+u);
    this.pop = p;
    this.unit = u;
  }
  
  /**
   * @return the value.
   */
  public double getSample(int index)
  {
    // Converts through the normal unit: source value to normal, then normal to the target unit.
    return unit.fromNormal(pop.getUnit().toNormal(pop.getSample(index)));
  }

  /**
   * @return the unit for this vector
   */
  public BUnit getUnit()
  {
    return unit;
  }

  /**
   * Size of the population.
   * @return the size of the vector 1=scalar.
   */
  public int getSize()
  {
    return pop.getSize();
  }
  
  /**
   * If a value is valid.
   * This should return false for missing samples or samples with errors.
   * @return true if value is valid, false if it is invalid (has an error).
   */
  public boolean isValid(int index)
  {
    return pop.isValid(index);
  }

  private BUnit unit;
  private Population pop;


}
