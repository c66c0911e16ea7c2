package com.tridium.eas.function;

/**
 * Base for functions taking exactly two scalars. Scalar 0 is s0 and scalar 1 is s1.
 */
public abstract class ScalarBinaryOperation
  implements ScalarFunction
{
  public double getScalar( Parameters params ) {
    return getScalar( params.getScalar( 0 ), params.getScalar( 1 ) );
  }

  public abstract double getScalar( double s0, double s1 );

  public abstract boolean isValid( double s0, double s1 );

  /**
   * Get the parameter meta data which describes that we have two input scalars
   */
  public ParameterMetaData getParameterMetaData() {
    return PARAMETER_META_DATA;
  }

  public static final ParameterMetaData PARAMETER_META_DATA =
    new ParameterMetaData( 0 , 0 , 2, 2, 0, 0 );
}
