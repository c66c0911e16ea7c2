package com.tridium.eas.function;

import com.tridium.eas.util.CompoundUnitUtil;

import javax.baja.units.BUnit;

/**
 * Transform that divides every sample of one population by a single scalar, with the scalar's own
 * unit.
 */
public class NormalizeByScalar
  implements TransformFunction
{

  /**
   * A new instance of NormalizeByScalar
   */
  public NormalizeByScalar() {
  }

  /**
   * Return the result of this function.
   */
  public Population getPopulation( Parameters p ) {
    // Uses scalar 0 and its unit as the divisor, and population 0 as the dividend.
    return getNormalizedPopulation( p.getScalar( 0 ), p.getScalarUnit( 0 ), p.getPopulation( 0 ) );
  }

  /**
   * Return the Array of normalized populations of toNormalize using normals with the given unit
   */
  public static Population[] getNormalizedPopulations( double[] normals, BUnit unit, Population[] toNormalize ) {
    // One shared unit serves every scalar. toNormalize must be at least as long as normals.
    Population[] newPops = new Population[normals.length];
    for( int i = 0; i < normals.length; ++i ) {
      newPops[i] = getNormalizedPopulation( normals[i], unit, toNormalize[i] );
    }
    return newPops;
  }

  /**
   * Return the population normalized population of toNormalize using normal
   * using the given unit
   */
  public static Population getNormalizedPopulation( double normal, BUnit unit, Population toNormalize ) {
    return new NormalizedPopulation( normal, unit, toNormalize );
  }

  /**
   * A class to represent a population which is the result of a normalize function
   */
  private static class NormalizedPopulation
    implements Population
  {

    public NormalizedPopulation( double normal, BUnit unit, Population toNormalize ) {
      this.normal = normal;
      this.toNormalize = toNormalize;
      // The unit is the population unit over the scalar unit.
      this.unit = CompoundUnitUtil.make( toNormalize.getUnit(), unit );
    }

    /**
     * Return the size of the population to normalize
     */
    public int getSize() {
      return toNormalize.getSize();
    }

    /**
     * Return the i'th sample of the normalized population
     */
    public double getSample( int i ) {
      // A zero divisor gives Infinity or NaN by IEEE double rules, and isValid still reports the
      // sample as valid.
      return ( toNormalize.getSample( i ) / normal );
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
      // Validity comes only from the source population, since the scalar has no validity of its
      // own.
      return toNormalize.isValid( i );
    }

    /** The 'normal' value */
    private double normal;

    /** The population to normalize */
    private Population toNormalize;

    /** The units of this population */
    private BUnit unit;
  }

  /**
   * The meta information
   */
  public static final ParameterMetaData PARAMETER_META_DATA =
    new ParameterMetaData( 1, 1,
                           new String[] {"Population to Normalize"}, 1 ,1 , new String[] {"Normal Value"} , 0 , 0 ,null );

  /**
   * Get the parameter meta data which describes that we have one input population and one input scalar
   */
  public ParameterMetaData getParameterMetaData() {
    return PARAMETER_META_DATA;
  }
}
