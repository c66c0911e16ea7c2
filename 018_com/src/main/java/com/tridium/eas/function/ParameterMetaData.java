package com.tridium.eas.function;

/**
 * The ParameterMetaData class is used to hold information concerning
 * what type and how many parameters that a function can take.
 */
public class ParameterMetaData
{

  /**
   * Each min and max pair bounds the count of one kind of parameter. Parameters.conformsTo checks
   * these bounds.
   */
  private int minNumberOfPopulations;
  private int maxNumberOfPopulations;
  private int minNumberOfScalars;
  private int maxNumberOfScalars;
  private int minNumberOfRanges;
  private int maxNumberOfRanges;
  private String[] populationNames;
  private String[] scalarNames;
  private String[] rangeNames;


  /**
   * This form sets no names, so every name getter returns null.
   */
  public ParameterMetaData( int minNumberOfPopulations,
                            int maxNumberOfPopulations,
                            int minNumberOfScalars,
                            int maxNumberOfScalars,
                            int minNumberOfRanges,
                            int maxNumberOfRanges )
  {
    this.minNumberOfPopulations = minNumberOfPopulations;
    this.maxNumberOfPopulations = maxNumberOfPopulations;
    this.minNumberOfScalars = minNumberOfScalars;
    this.maxNumberOfScalars = maxNumberOfScalars;
    this.minNumberOfRanges = minNumberOfRanges;
    this.maxNumberOfRanges = maxNumberOfRanges;
  }

  public ParameterMetaData( int minNumberOfPopulations,
                            int maxNumberOfPopulations,
                            String[] populationNames,
                            int minNumberOfScalars,
                            int maxNumberOfScalars,
                            String[] scalarNames,
                            int minNumberOfRanges,
                            int maxNumberOfRanges,
                            String[] rangeNames )
  {
    this( minNumberOfPopulations, maxNumberOfPopulations, minNumberOfScalars,
          maxNumberOfScalars, minNumberOfRanges, maxNumberOfRanges );

    this.populationNames = populationNames;
    this.scalarNames = scalarNames;
    this.rangeNames = rangeNames;
  }

  /**
   * get the minimum number of populations
   */
  public int getMinNumberOfPopulations() {
    return minNumberOfPopulations;
  }

  /**
   * get the maximum number of populations
   */
  public int getMaxNumberOfPopulations() {
    return maxNumberOfPopulations;
  }

  /**
   * get the minimum number of scalars
   */
  public int getMinNumberOfScalars() {
    return minNumberOfScalars;
  }

  /**
   * get the maximum number of scalars
   */
  public int getMaxNumberOfScalars() {
    return maxNumberOfScalars;
  }

  /**
   * get the minimum number of ranges
   */
  public int getMinNumberOfRanges() {
    return minNumberOfRanges;
  }

  /**
   * get the maximum number of ranges
   */
  public int getMaxNumberOfRanges() {
    return maxNumberOfRanges;
  }

  /**
   * Get the name of the population at 'index'
   */
  public String getPopulationName( int index ) {
    if( populationNames == null ) {
      return null;
    }
    // Indexes above the minimum all share the name at position minNumberOfPopulations, so optional
    // extra inputs share one trailing name. With min 1 and names {"A","B"}, index 3 gives "B".
    // Index equal to min falls through to populationNames[index], which is the same slot.
    return ( index > minNumberOfPopulations ) ? populationNames[minNumberOfPopulations] : populationNames[index];
  }

  /**
   * Get the name of the scalar at 'index'
   */
  public String getScalarName( int index ) {
    if( scalarNames == null ) {
      return null;
    }
    // Uses the same min-index fallback as getPopulationName. The array needs minNumberOfScalars +
    // 1 entries once an index passes the minimum.
    return ( index > minNumberOfScalars ) ? scalarNames[minNumberOfScalars] : scalarNames[index];
  }

  /**
   * Get the name of the range at 'index'
   */
  public String getRangeName( int index ) {
    if( rangeNames == null ) {
      return null;
    }
    // Uses the same min-index fallback as getPopulationName, applied to range names.
    return ( index > minNumberOfRanges ) ? rangeNames[minNumberOfRanges] : rangeNames[index];
  }


  /* Some commonly needed MetaData Definitions */

  /**
   * Meta data that says that a function has one population for an input and that is required
   */
  public static final ParameterMetaData SINGLE_POPULATION =
    new ParameterMetaData( 1, 1, 0, 0, 0, 0 );

  /**
   * Meta data that says that a function has one scalar for an input and that is required
   */
  public static final ParameterMetaData SINGLE_SCALAR =
    new ParameterMetaData( 0, 0 , 1, 1, 0, 0 );

  /**
  * Meta data that says that a function takes one range and that is it
  */
  public static final ParameterMetaData SINGLE_RANGE =
    new ParameterMetaData( 0, 0, 0, 0, 1, 1 );

}
