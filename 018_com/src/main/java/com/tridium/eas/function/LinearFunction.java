package com.tridium.eas.function;

/**
 *  Linear functions, represented as slope and offset.  For unary operations, it is often
 *  easier to use getSlope() and getOffset() rather than separate calculations for
 *  multiply and add.
 *
 */

public class LinearFunction extends ScalarUnaryOperation
{

	/**
	 *  Initialize to a linear function.
	 */
	public LinearFunction( double slope, double offset )
	{
		this.slope = slope;
		this.offset = offset;
	}

	/**
	 * Returns slope * value + offset; slope 2 and offset 1 map 3 to 7.
	 */
	public double getScalar( double value )
	{
		return getSlope() * value + getOffset();
	}

	/**
	 * Every input is accepted, so no value is marked invalid by this function.
	 */
	public boolean isValid( double value )
	{
		return true;
	}

	/**
	 *  Get the slope of this function.
	 */
	public double getSlope()
	{
		return slope;
	}

	/**
	 *  Get the offset of this function.
	 */
	public double getOffset()
	{
		return offset;
	}

	private double slope;
	private double offset;
}
