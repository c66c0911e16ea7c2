package com.tridium.eas.function;

/**
 * Transform Function.
 */
public interface TransformFunction extends Function
{

/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////
  
  /**
   * Get population of transformed vector.
   */
  public Population getPopulation(Parameters parameter);

}
