package com.tridium.eas.function;

/**
 * ScalarUnaryOperation is a scalar function which takes in exactly
 * one scalar parameter and returns a scalar value.
 */
public abstract class ScalarUnaryOperation
  implements ScalarFunction
{
  public double getScalar( Parameters params ) {
    return getScalar( params.getScalar( 0 ) );
  }

  public abstract double getScalar( double s0 );

  /**
   * Lets a subclass reject inputs outside its domain. getScalar(Parameters) does not call it.
   */
  public abstract boolean isValid( double s0 );

  /**
   * Get the parameter meta data which describes that we have one input scalar
   */
  public ParameterMetaData getParameterMetaData() {
    return PARAMETER_META_DATA;
  }

  public static final ParameterMetaData PARAMETER_META_DATA =
    new ParameterMetaData( 0 , 0 , 1, 1, 0, 0 );
}
