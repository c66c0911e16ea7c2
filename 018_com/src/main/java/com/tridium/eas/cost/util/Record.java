/*
 * Abstract base for a timestamped value with an integer status. A subclass reports its kind
 * through getType and overrides the typed getter that matches it. Each other getter throws
 * IllegalStateException naming the actual type. Static helpers name type codes, check them, and
 * build empty records, with create supporting doubles only.
 */
package com.tridium.eas.cost.util;

import java.util.Date;

public abstract class Record implements Cloneable
{
  /**
   * Both fields go through set, so a subclass override of set also applies during construction.
   */
  public Record(long timestamp, int status)
  {
    set(timestamp, status);
  }

  protected Record() { }

  public void set(long timestamp, int status)
  {
    this.timestamp = timestamp;
    this.status = status;
  }

  public Date getDate() { return new Date(getTimestamp()); }

  public long getTimestamp() { return timestamp; }

  public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

  public int getStatus() { return status; }

  public void setStatus(int s) { this.status = s; }

  /**
   * Default throws; only a subclass whose type is double is expected to override it.
   */
  public double getDoubleValue()
  {
    throw new IllegalStateException("Type mismatch: double != "
                                    + typeToString(getType()));
  }

  public int getIntValue()
  {
    throw new IllegalStateException("Type mismatch: int != "
                                    + typeToString(getType()));
  }

  public boolean getBooleanValue()
  {
    throw new IllegalStateException("Type mismatch: boolean != "
                                    + typeToString(getType()));
  }

  public abstract int getType();

  // //////////////////////////////////////////////////////////////////////
  // Utils
  // //////////////////////////////////////////////////////////////////////

  public static String typeToString(int type)
  {
    // TYPE_INTEGER has no case here and so maps to "error", like any other unlisted code.
    switch (type)
    {
    case TYPE_UNKNOWN:
      return "unknown";
    case TYPE_DOUBLE:
      return "double";
    case TYPE_BOOLEAN:
      return "boolean";
    default:
      return "error";
    }
  }

  public static boolean isValidRecordType(int type)
  {
    // Only double and boolean count as valid; unknown and integer do not.
    return (type == TYPE_DOUBLE || type == TYPE_BOOLEAN);
  }

  public static Record create(int type)
  {
    // Only TYPE_DOUBLE can be built; any other code, including boolean, throws
    // IllegalArgumentException.
    switch (type)
    {
    case TYPE_DOUBLE:
      return new DoubleRecord();
    default:
      throw new IllegalArgumentException("Unknown record type: " + type);
    }
  }

  // //////////////////////////////////////////////////////////////////////
  // Fields
  // //////////////////////////////////////////////////////////////////////

  public static final int TYPE_UNKNOWN = 0;
  /**
   * Codes returned by getType and accepted by the static helpers.
   */
  public static final int TYPE_DOUBLE = 1;
  public static final int TYPE_BOOLEAN = 2;
  public static final int TYPE_INTEGER = 3;

  /**
   * Milliseconds since the epoch, as java.util.Date expects in getDate.
   */
  private long timestamp;
  private int status;
}
