/*
 * Computes the Pearson correlation of two equal-size populations over indices where both are
 * valid, either from running sums or from standardized values given precomputed means and
 * deviations.
 */
package com.tridium.eas.function;

/**
 * Compute the correlation of two populations over the indices where both samples are valid.
 */
public class Correlation implements ScalarFunction
{

	public double getScalar( Parameters p )
	{
		return getCorrelation( p.getPopulation( 0 ), p.getPopulation( 1 ) );
	}

	public static double getCorrelation( Population x, Population y )
	{
		// Sizes must match even though validity is then checked per index.
		if ( x.getSize() != y.getSize() )
		{
			throw new IllegalArgumentException( "Cannot correlate populations of different sizes "
				+ x.getSize() + " != " + y.getSize() );
		}

		double ex = 0, ey = 0, exy = 0, ex2 = 0, ey2 = 0;
		int validCount = 0;

		for ( int i = 0; i < x.getSize(); i++ )
		{
			if ( x.isValid( i ) && y.isValid( i ) )
			{
				validCount++;
				ex += x.getSample( i );
				ex2 += x.getSample( i ) * x.getSample( i );
				ey += y.getSample( i );
				ey2 += y.getSample( i ) * y.getSample( i );
				exy += x.getSample( i ) * y.getSample( i );
			}
		}

		// Example: x = 1,2,3 and y = 2,4,6 give ex 6, ey 12, exy 28, ex2 14, ey2 56, so (28 - 24)
		// / sqrt((14 - 12) * (56 - 48)) = 4 / 4 = 1. With no jointly valid index validCount is 0
		// and the result is NaN.
		return ( exy - ( ex * ey / validCount ) )
			/ Math.sqrt( ( ex2 - ( ex * ex / validCount ) )
			* ( ey2 - ( ey * ey / validCount ) ) );
	}

	// This is actually only part of the equation. The rest should be factored out and done in an expression.
	public static double getCorrelation( Population x, double mx, double sx, Population y, double my, double sy )
	{
		double correlation = 0;
		int validCount = 0;

		if ( x.getSize() != y.getSize() )
		{
			throw new IllegalArgumentException( "Cannot correlate populations of different sizes "
				+ x.getSize() + " != " + y.getSize() );
		}

		for ( int i = 0; i < x.getSize(); i++ )
		{
			if ( x.isValid( i ) && y.isValid( i ) )
			{
				validCount++;
				correlation +=
					StandardNormalValue.getStandardNormalValue( x, mx, sx, i )
					* StandardNormalValue.getStandardNormalValue( y, my, sy, i );
			}
		}

		// Averages over the jointly valid indices only, not over the full size.
		return correlation
			/ validCount;
	}

	public ParameterMetaData getParameterMetaData()
	{
		return PARAMETER_META_DATA;
	}

	public static final ParameterMetaData PARAMETER_META_DATA = new ParameterMetaData( 2, 2, 0, 0, 0, 0 );
}
