package com.tridium.eas.function;

import com.tridium.eas.util.BoolArray;

/**
 *  A boolean population is a population that consists of Boolean values. 
 */
public interface BooleanPopulation extends Population
{

	/**
	 *  Get the sample at index. 
	 */
	public boolean getBoolean( int index );

	/**
	 *  Convert to a compatible BoolArray. 
	 */
	public BoolArray getBoolArray();
}
