// Stands in for a part this project does not ship (com.tridium.bacnet.stack).
package com.tridium.bacnet.stack;

/**
 * BacnetException: a BACnet request that failed: answered with an error (its error class
 * and code), rejected or aborted (its reason), or not answered (class and code -1).
 */
public class BacnetException
  extends Exception
{
  public static final int ERROR = 5, REJECT = 6, ABORT = 7;

  public BacnetException(String msg) { this(msg, 0, -1, -1); }

  public BacnetException(String msg, int pduType, int errorClass, int errorCode)
  {
    super(msg);
    this.pduType = pduType;
    this.errorClass = errorClass;
    this.errorCode = errorCode;
  }

  /** The error answer: property (2) / unknown property (32) and the like. */
  public static BacnetException error(int errorClass, int errorCode)
  {
    return new BacnetException("BACnet error class " + errorClass + " code " + errorCode, ERROR, errorClass, errorCode);
  }

  /** The reject answer of the reason (9: unrecognized service). */
  public static BacnetException reject(int reason)
  {
    return new BacnetException("BACnet reject reason " + reason, REJECT, reason, -1);
  }

  public final int pduType;
  public final int errorClass;
  public final int errorCode;
}
