/*
 * Frozen enumeration of four ways to store timestamps in a database: the dialect's default, a
 * local timestamp, a UTC timestamp, or UTC milliseconds. Each option is a single shared instance
 * built from its ordinal constant, dialectDefault is the default, and both make methods look
 * instances up through the enum's range.
 */
package javax.baja.rdb;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BRdbmsTimestampStorage
  extends BFrozenEnum
{

  public static final int DIALECT_DEFAULT = 0;
  public static final int LOCAL_TIMESTAMP = 1;  
  public static final int UTC_TIMESTAMP = 2;
  public static final int UTC_MILLIS = 3;

  public static final BRdbmsTimestampStorage dialectDefault = new BRdbmsTimestampStorage(DIALECT_DEFAULT);
  public static final BRdbmsTimestampStorage localTimestamp = new BRdbmsTimestampStorage(LOCAL_TIMESTAMP);
  public static final BRdbmsTimestampStorage utcTimestamp = new BRdbmsTimestampStorage(UTC_TIMESTAMP);
  public static final BRdbmsTimestampStorage utcMillis = new BRdbmsTimestampStorage(UTC_MILLIS);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsTimestampStorage.class);
  
  /**
   * DEFAULT is the same object as dialectDefault, so either compares equal by identity.
   */
  public static final BRdbmsTimestampStorage DEFAULT = dialectDefault;

  public static BRdbmsTimestampStorage make(int ordinal)
  {
    // Ordinals 0 to 3 map to the four constants, so make(2) returns utcTimestamp.
    return (BRdbmsTimestampStorage)dialectDefault.getRange().get(ordinal, false);
  }

  public static BRdbmsTimestampStorage make(String tag)
  {
    return (BRdbmsTimestampStorage)dialectDefault.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private BRdbmsTimestampStorage(int ordinal) { super(ordinal); }
}
