package com.tridium.snmp;

/**
 * NullVarException is thrown when a NULL variable is read as a value.
 */
public class NullVarException
  extends RuntimeException
{
  public NullVarException()
  {
  }
}
