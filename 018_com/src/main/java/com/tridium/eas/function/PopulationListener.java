package com.tridium.eas.function;

/**
 * Callback that receives a PopulationChangedEvent when a population changes.
 */
public interface PopulationListener
{
  /**
   * Called when a change occurs in a population.
   **/
  public void populationChanged( PopulationChangedEvent populationChangedEvent );
}
