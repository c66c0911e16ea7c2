package com.tridium.eas.function;

/**
 *  Compute the linear regression function from two populations.  This really
 *  should be a valuating object.
 *
 */
public class LinearRegression implements Function
{

	/**
	 *  Get the regression line for two populations.
	 */
	public static LinearFunction getLinearRegressionFunction( Population x, Population y )
	{
		// The count starts at the full size and drops by one for each index invalid in either
		// population.
		int validCount;

		if ( x.getSize() != y.getSize() )
		{
			throw new IllegalArgumentException( "Populations have different sizes" );
		}

		double ex = 0, ey = 0, exy = 0, ex2 = 0;
		validCount = x.getSize();

		// Gather necessary statistics over the sample.
		for ( int i = x.getSize(); --i >= 0; )
		{
			double xv;
			double yv;

			if ( x.isValid( i ) && y.isValid( i ) )
			{
				xv = x.getSample( i );
				yv = y.getSample( i );
				ex += xv;
				ey += yv;
				exy += xv * yv;
				ex2 += xv * xv;
			}
			else
			{
				validCount--;
			}
		}

		double averageX = ex / validCount;
		double averageY = ey / validCount;

		// Least-squares slope: (Σxy − Σx·Σy/n) / (Σx² − (Σx)²/n). If all x are equal, the
		// denominator is 0 and the result is not finite.
		double coeff = ( exy - ey * averageX ) / ( ex2 - ex * averageX );

		// y =~ a + bx, where a = averageY - coeff*averageX and b = coeff.
		return new LinearFunction( coeff, averageY - coeff * averageX );
	}

	// This should be removed in favor of FunctionCache.
	public static LinearFunction getLinearRegressionFunction(
		Population x, double xMean,
		Population y, double yMean )
	{
		if ( x.getSize() != y.getSize() )
		{
			throw new IllegalArgumentException( "Populations have different sizes" );
		}

		double exy = 0;
		double ex2 = 0;

		// The caller's means are taken as given. y is not centred, which matches the centred form
		// once x is centred, because Σ(x−x̄) = 0.
		for ( int i = 0; i < x.getSize(); i += 1 )
		{
			double xv;
			double yv;

			if ( x.isValid( i ) && y.isValid( i ) )
			{
				xv = x.getSample( i ) - xMean;
				ex2 += xv * xv;
				exy += xv * y.getSample( i );
			}
		}

		double coeff = exy / ex2;

		// y =~ a + bx, where a = yMean - coeff*xMean and b = coeff.
		return new LinearFunction( coeff, yMean - coeff * xMean );
	}

	public ParameterMetaData getParameterMetaData()
	{
		return PARAMETER_META_DATA;
	}

	public static final ParameterMetaData PARAMETER_META_DATA = new ParameterMetaData( 2, 2, 0, 0, 0, 0 );
}
