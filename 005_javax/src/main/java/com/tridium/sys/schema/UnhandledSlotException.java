package com.tridium.sys.schema;

/**
 * UnhandledSlotException is thrown by the slot accessors of a
 * ComplexSlotMap (g, s, invoke ...) when the generated slot map
 * has no storage or method for the slot index asked for.  Callers
 * turn it into a NoSuchSlotException.
 */
public class UnhandledSlotException
  extends RuntimeException
{

  /**
   * Keeps no message or cause; only the catching caller knows the slot index.
   */
  public UnhandledSlotException()
  {
  }

}
