package com.tridium.eas.function;

import javax.baja.units.BUnit;

/**
 * A population representing a population within a population.
 */
public class Subpopulation extends Range implements Population
{

  public Subpopulation(Population population, int start, int end)
  {
    super(start, end);
    this.population = population;
  }
  
  public Subpopulation(Population population, int[] inv)
  {
    super(inv);
    this.population = population;
  }

  /**
   * Get value at an index.
   */
  public double getSample(int i)
  {
    // Index i is relative to this subrange and is mapped through the range's index table into the
    // parent population.
    return population.getSample(getIndexes()[i]);
  }
  
  /**
   * Return if the value is valid.
   */
  public boolean isValid(int i)
  {
    return population.isValid(getIndexes()[i]);
  }

  /**
   * @return the unit for this vector
   */
  public BUnit getUnit()
  {
    return population.getUnit();
  }

  public boolean isContiguous()
  {
    // A nested subpopulation is contiguous only if this range and every enclosing subrange are
    // contiguous.
    if (population instanceof Subpopulation) return super.isContiguous() && ((Subpopulation)population).isContiguous();
    else return super.isContiguous();
  }

  private Population population;  
}
