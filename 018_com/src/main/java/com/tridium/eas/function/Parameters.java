package com.tridium.eas.function;

import javax.baja.units.BUnit;

/**
 * The parameters passed to a function via a function call.
 */
public class Parameters
{

  /**
   * Create parameters that include only populations
   *
   * @param populations an array of <code>Population</code>s
   */
  public Parameters( Population[] populations ) {
    // Empty arrays are used rather than null, so the count getters and conformsTo never see null
    // for the kinds that are not given.
    this ( populations, new double[0], new BUnit[0], new Range[0] );
  }

  /**
   * Create parameters that include only one population
   *
   * @param population the <code>Population</code>
   */
  public Parameters( Population population ) {
    this ( new Population[] { population }, new double[0], new BUnit[0], new Range[0] );
  }

  /**
   * Create parameters that include only one scalar
   *
   * @param scalar the scalar value
   * @param unit the unit of the scalar value
   */
  public Parameters( double scalar, BUnit unit ) {
    this ( new Population[0], new double[] { scalar }, new BUnit[] { unit }, new Range[0] );
  }

  /**
   * Create parameters that include only one range
   *
   * @param range the range
   */
  public Parameters( Range range ) {
    this ( new Population[0], new double[0], new BUnit[0], new Range[] { range } );
  }

  /**
   * Create <code>Parameters</code> that include populations, scalars,
   * and ranges
   *
   * @param pops an array of <code>Population</code>s
   * @param scalars an array of double scalars
   * @param units an array of units corresponding to the scalars
   * @param ranges an array of <code>Ranges</code>s
   */
  public Parameters( Population[] pops, double[] scalars, BUnit[] units, Range[] ranges )
  {
    // The arrays are kept, not copied, and the getters below return them directly. Callers share
    // the same arrays.
    this.pops = pops;
    this.scalars = scalars;
    // units is read in parallel with scalars, so index i of units is the unit of scalar i.
    this.scalarUnits = units;
    this.ranges = ranges;
  }

  /**
   * Used to get the Population at place 'i'
   * @return the Population at place 'i'
   */
  public Population getPopulation( int i )
  {
    return pops[i];
  }

  /**
   * Used to get the scalar value at place 'i'
   * @return the scalar value at place 'i'
   */
  public double getScalar( int i )
  {
    return scalars[i];
  }

  /**
   * Get the unit of the scalar value at place 'i'
   * @return the unit of the scalar value at place 'i'
   */
  public BUnit getScalarUnit( int i )
  {
    return scalarUnits[i];
  }


  /**
   * Used to get the Range at place 'i'
   * @return the Range at place 'i'
   */
  public Range getRange( int i )
  {
    return ranges[i];
  }

  /**
   * Used to get the list of Populations
   * @return an array of Populations
   */
  public Population[] getPopulations()
  {
    return pops;
  }


  /**
   * Used to get the list of scalars values
   * @return a double array of scalars values
   */
  public double[] getScalars()
  {
    return scalars;
  }


  /**
   * Used to get the scalar value units
   * @return an BUnit array of units for scalars values
   */
  public BUnit[] getScalarUnits()
  {
    return scalarUnits;
  }


  /**
   * Used to get the list of ranges
   * @return an array of Ranges
   */
  public Range[] getRanges()
  {
    return ranges;
  }

  /**
   * Used to get the number of Populations
   * @return the number of Populations
   */
  public int getNumPopulations()
  {
    return pops.length;
  }

  /**
   * Used to get the number of scalars
   * @return the number of scalars
   */
  public int getNumScalars()
  {
    return scalars.length;
  }

  /**
   * Used to get the number of ranges
   * @return the number of ranges
   */
  public int getNumRanges()
  {
    return ranges.length;
  }

  /**
   * @return True if the parameters have a valid size to satisfy ParameterMetaData</p>
   * Note that this is done with MetaData alone, the order of populations are not checked
   */
  public boolean conformsTo( ParameterMetaData metaData ) {
    if( ( this.pops.length < metaData.getMinNumberOfPopulations() ) ) {
      return false;
    }
    if( ( this.pops.length > metaData.getMaxNumberOfPopulations() ) ) {
      return false;
    }
    if( ( this.scalars.length < metaData.getMinNumberOfScalars() ) ) {
      return false;
    }
    if( ( this.scalars.length > metaData.getMaxNumberOfScalars() ) ) {
      return false;
    }
    if( ( this.ranges.length < metaData.getMinNumberOfRanges() ) ) {
      return false;
    }
    if( ( this.ranges.length > metaData.getMaxNumberOfRanges() ) ) {
      return false;
    }
    return true;
  }

  private Population[] pops;
  private double[] scalars;
  private BUnit[] scalarUnits;
  private Range[] ranges;
}
