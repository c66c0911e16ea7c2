package com.tridium.eas.function;

/**
 *  The mutable population is an extension of a regular population that allows
 *  the underlying data to be modified after construction.  The "setSample"
 *  method can be used to change samples in an existing population.
 */
public interface MutablePopulation extends Population
{

	/**
	 *  Set the sample value for a given index.
	 */
	public void setSample( int i, double sample, boolean valid );

	/**
	 *  Set the sample value for a given index.
	 */
	public void setSample( int i, double sample );

	/**
	 *  Set the valid indicator for a given index.
	 */
	public void setValid( int i, boolean valid );

	/**
	 *  Add a population listener.
	 */
	public void addPopulationListener( PopulationListener pl );

	/**
	 *  Remove a population listener.
	 */
	public void removePopulationListener( PopulationListener pl );
}
