/*
 * Computes the standard score of one sample: its distance from the population mean divided by the
 * standard deviation. The sample is chosen by the index given as the first scalar.
 */
package com.tridium.eas.function;

public class StandardNormalValue
  implements ScalarFunction
{
  public double getScalar( Parameters parameters )
  {
    // The int cast truncates toward zero, so a scalar of 2.9 selects sample 2.
    return getStandardNormalValue( parameters.getPopulation( 0 ), (int)parameters.getScalar( 0 ) );
  }

  public static double getStandardNormalValue( Population pop, int number )
  {
    // The mean is computed once here and passed on to the standard deviation.
    double mean = Mean.getMean( pop );

    return getStandardNormalValue( pop, mean,
                                   StandardDeviation.getStandardDeviation( pop, mean ),
                                   number );
  }

  /**
   * Example: with mean 10 and standard deviation 2, a sample of 13 gives (13 - 10) / 2 = 1.5.
   */
  public static double getStandardNormalValue( Population pop, double mean, double standardDeviation, int number )
  {
    return ( pop.getSample( number ) - mean ) / standardDeviation;
  }

  public ParameterMetaData getParameterMetaData()
  {
    return PARAMETER_META_DATA;
  }

  public static final ParameterMetaData PARAMETER_META_DATA =
    new ParameterMetaData( 1, 1, new String[] { "Population" } , 1, 1, new String[] { "Value Index" }, 0, 0, new String[0] );
}
