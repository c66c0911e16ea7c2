package com.tridium.eas.function;

/**
 * This class defines a total of populations
 */
public class PopulationSum
  implements TransformFunction
{
  public Population getPopulation( Parameters params ) {
    return getPopulationSum( params.getPopulations() );
  }

  /**
   * Sums samples index by index into the unit of the first population. Each value is converted
   * through normal units, so mixed but compatible units add correctly. Needs at least one
   * population. Result length is the first population's size; extra samples of a longer later
   * population are ignored. Validity is ignored.
   */
  public static Population getPopulationSum( Population[] populations ) {
    ListPopulation sum = new ListPopulation( populations[0].getUnit() );
    double[] sums = new double[populations[0].getSize()];

    for( int i = 0; i < populations.length; ++i ) {
      for( int j = 0; j < populations[i].getSize() && j < sums.length; ++j ) {
        sums[j] += sum.getUnit().fromNormal( populations[i].getUnit().toNormal( populations[i].getSample( j ) ) );
      }
    }

    for( int i = 0; i < sums.length; ++i ) {
      sum.add( sums[i] );
    }

    return sum;
  }


  public static final ParameterMetaData PARAMETER_META_DATA =
    new ParameterMetaData( 1 , 16, null, 0 , 0, null, 0, 0, null );

  public ParameterMetaData getParameterMetaData() {
    return PARAMETER_META_DATA;
  }
}
