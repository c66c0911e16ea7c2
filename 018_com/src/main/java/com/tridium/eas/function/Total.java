/*
 * Sums the valid samples of the first parameter population; invalid ones are skipped.
 */
package com.tridium.eas.function;

/**
 * Sum of values of mathematical sets
 */
public class Total implements ScalarFunction
{
  public double getScalar(Parameters parameter)
  {
    return getTotal(parameter.getPopulation(0));
  }

  public static double getTotal(Population p)
  {
    double t = 0.0;
    // With no valid samples the loop adds nothing, so the result is 0.0.
    for(int i=0; i<p.getSize(); ++i)
      if (p.isValid(i)) t += p.getSample(i);
    return t;
  }

  public ParameterMetaData getParameterMetaData()
  {
    return ParameterMetaData.SINGLE_POPULATION;
  }
}
