package com.tridium.eas.function;

import com.tridium.eas.util.CompoundUnitUtil;

import javax.baja.units.BUnit;

/**
 * Transform that divides one population by another sample by sample. Parameter 0 is the divisor
 * and parameter 1 the dividend.
 */
public class NormalizeByPopulation
  implements TransformFunction
{

  /**
   * A new instance of NormalizeByPopulation
   */
  public NormalizeByPopulation() {
  }

  /**
   * Return the result of this function.
   */
  public Population getPopulation( Parameters params ) {
    // The parameters are used in order, so population 0 is the divisor.
    return getNormalizedPopulation( params.getPopulation( 0 ), params.getPopulation( 1 ) );
  }

  /**
   * Return the array of normalized populations of toNormalize using normals
   */
  public static Population[] getNormalizedPopulations( Population[] normals, Population[] toNormalize ) {
    // The result is sized by normals, so toNormalize must be at least as long or the loop throws
    // ArrayIndexOutOfBoundsException.
    Population[] newPops = new Population[normals.length];
    for( int i = 0; i < normals.length; ++i ) {
      newPops[i] = getNormalizedPopulation( normals[i], toNormalize[i] );
    }
    return newPops;
  }

  /**
   * Return the population normalized population of toNormalize using normal
   */
  public static Population getNormalizedPopulation( Population normal, Population toNormalize ) {
    // The result is a live view that divides on each read, so later changes to either source show
    // through.
    return new NormalizedPopulation( normal, toNormalize );
  }

  /**
   * A class to represent a population which is the result of a normalize function
   */
  private static class NormalizedPopulation
    implements Population
  {

    public NormalizedPopulation( Population normal, Population toNormalize ) {
      // Equal sizes are checked once, when the view is built. Sources that change size afterwards
      // are not checked again.
      if( normal.getSize() != toNormalize.getSize() ) {
        throw new IllegalArgumentException( "Cannot normalize populations of different sizes " + normal.getSize() + " != " + toNormalize.getSize() );
      }
      this.normal = normal;
      this.toNormalize = toNormalize;
      // The unit is dividend over divisor. For example, kWh normalized by area gives kWh per area.
      this.unit = CompoundUnitUtil.make( toNormalize.getUnit(), normal.getUnit() );
    }

    /**
     * Return the size of the normal population
     */
    public int getSize() {
      return normal.getSize();
    }

    /**
     * Return the i'th sample of the normalized population
     */
    public double getSample( int i ) {
      // No zero check is made. A zero divisor gives Infinity or NaN by IEEE double rules, and
      // isValid still reports the sample as valid.
      return ( toNormalize.getSample( i ) / normal.getSample( i ) );
    }

    /**
     * Return the unit that this population was made of
     */
    public BUnit getUnit() {
      return unit;
    }

    /**
     * Return whether the i'th value was valid (not missing etc)
     */
    public boolean isValid( int i ) {
      // A sample is valid only when both sources are valid at that index.
      return normal.isValid( i ) && toNormalize.isValid( i );
    }

    /** The normal population */
    private Population normal;

    /** The population to normalize */
    private Population toNormalize;

    /** The units of this population */
    private BUnit unit;
  }
  /**
   * The meta information
   */
  public static final ParameterMetaData PARAMETER_META_DATA =
    new ParameterMetaData( 2, 2,
                           new String[] {"Normal Population", "Population to Normalize" },
                           0, 0, null, 0 , 0 ,null );

  /**
   * Get the parameter meta data which describes that we have two input populations
   */
  public ParameterMetaData getParameterMetaData() {
    return PARAMETER_META_DATA;
  }
}
