/*
 * Subtracts the second scalar from the first and treats every input pair as valid.
 */
package com.tridium.eas.function;

public class ScalarDiffBinaryOperation
  extends ScalarBinaryOperation
{
  public double getScalar( double s0, double s1 ) {
    return s0 - s1;
  }

  public boolean isValid( double s0, double s1 ) {
    return true;
  }

  public static ScalarDiffBinaryOperation OP = new ScalarDiffBinaryOperation();
}
