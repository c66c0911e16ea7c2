package com.tridium.eas.function;

/**
 *  The basic definition of a function.  At the very least, a function must
 *  know what kind of arguments it takes.  This is checked by the function
 *  cache before the function is applied.
 */
public interface Function
{

	/**
	 * FunctionCache checks its parameters against this metadata before applying the function.
	 */
	public ParameterMetaData getParameterMetaData();
}
