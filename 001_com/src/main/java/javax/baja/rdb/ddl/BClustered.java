package javax.baja.rdb.ddl;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BClustered tells whether the index of a key or unique constraint is to be
 * clustered, not clustered, or left to the database (unspecified).
 */
public final class BClustered
  extends BFrozenEnum
{
  private BClustered(int ordinal) { super(ordinal); }

  /**
   * These are the ordinals of a frozen enum. Changing a number changes what saved values mean.
   */
  public static final int UNSPECIFIED = 0;
  public static final int CLUSTERED = 1;
  public static final int NONCLUSTERED = 2;

  public static final BClustered unspecified = new BClustered(UNSPECIFIED);
  public static final BClustered clustered = new BClustered(CLUSTERED);
  public static final BClustered nonclustered = new BClustered(NONCLUSTERED);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BClustered.class);
}
