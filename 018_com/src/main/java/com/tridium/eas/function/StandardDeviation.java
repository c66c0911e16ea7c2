/*
 * Computes the standard deviation of one population as the square root of its variance. The mean
 * comes from Mean unless the caller passes one in.
 */
package com.tridium.eas.function;

public class StandardDeviation
  implements ScalarFunction
{
  public double getScalar( Parameters parameters )
  {
    return getStandardDeviation( parameters.getPopulation( 0 ) );
  }

  public static double getStandardDeviation( Population pop )
  {
    return getStandardDeviation( pop, Mean.getMean( pop ) );
  }

  /**
   * Lets a caller that already holds the mean reuse it.
   */
  public static double getStandardDeviation( Population pop, double mean )
  {
    return Math.sqrt( Variance.getVariance( pop, mean ) );
  }

  public ParameterMetaData getParameterMetaData()
  {
    return ParameterMetaData.SINGLE_POPULATION;
  }
}
