package com.tridium.eas.function;

/**
 * Names a source population and the indexes in it that changed. An empty index array is used when
 * no specific index is given.
 */
public class PopulationChangedEvent
{

  /**
   * Create a new instance of PopulationChangedEvent
   *
   * @param population The population that changed.
   */
  public PopulationChangedEvent( Population population ) {
    // An empty array rather than null, so getIndexes never returns null from this constructor.
    this( population, new int[0] );
  }

  /**
   * Create a new instance of PopulationChangedEvent
   *
   * @param population The population that changed.
   * @param index the index IN THE SOURCE POPULATION that was changed
   */
  public PopulationChangedEvent( Population population, int index ) {
    this( population, new int[] {index} );
  }

  /**
   * Create a new instance of PopulationChangedEvent
   *
   * @param source The population that changed.
   * @param indexes a list of indexes IN THE SOURCE POPULATION that was changed
   */
  public PopulationChangedEvent( Population source, int[] indexes ) {
    this.source = source;
    // The array is kept, not copied.
    this.indexes = indexes;
  }

  /**
   * @return The source population for this PopulationChangedEvent
   */
  public Population getSource() {
    return source;
  }


  /**
   * @return The source indexes for this PopulationChangedEvent
   */
  public int[] getIndexes() {
    return indexes;
  }

  /** The source population */
  private Population source;

  /** The indexes changed */
  private int[] indexes;
}
