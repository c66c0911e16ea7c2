package com.tridium.eas.function;

/**
 * Scalar functions take in Populations and generate a single real number result.
 * <p/>Some examples:
 * Mean, Variance, Min, Max, Population Sizes, Linear Regression Coefficients, R^2
 */
public interface ScalarFunction
  extends Function
{
  /**
   * Return the result of this function based on the parameters passed in.</p>
   */
  public double getScalar( Parameters p );
}
