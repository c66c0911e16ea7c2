/*
 * Counts how many samples of the first parameter population are valid, as an int.
 */
package com.tridium.eas.function;

/**
 * Number of Valid values of mathematical sets
 */
public class ValidCount implements ScalarFunction
{
  public double getScalar(Parameters parameter)
  {
    return getValidCount(parameter.getPopulation(0));
  }

  /**
   * Variance uses this count as n when only a sum and a sum of squares are supplied.
   */
  public static int getValidCount(Population p)
  {
    int t = 0;
    int n = p.getSize();
    // Walks from the last index down to 0; the order does not change the count.
    for(int i=n; --i>=0;)
    {
      if (p.isValid(i))
        ++t;
    }
    return t;
  }
  
  public ParameterMetaData getParameterMetaData()
  {
    return ParameterMetaData.SINGLE_POPULATION;
  }

}
