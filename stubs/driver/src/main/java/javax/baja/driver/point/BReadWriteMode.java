// Stands in for a part this project does not ship (javax.baja.driver.point).
package javax.baja.driver.point;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BReadWriteMode says whether a proxy point reads its device value, writes
 * it, or both.
 */
public final class BReadWriteMode
  extends BFrozenEnum
{
  public static final int READONLY = 0;
  public static final int READ_WRITE = 1;
  public static final int WRITEONLY = 2;

  public static final BReadWriteMode readonly = new BReadWriteMode(READONLY);
  public static final BReadWriteMode readWrite = new BReadWriteMode(READ_WRITE);
  public static final BReadWriteMode writeonly = new BReadWriteMode(WRITEONLY);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReadWriteMode.class);

  public static BReadWriteMode make(int ordinal) { return (BReadWriteMode)readonly.getRange().get(ordinal, false); }
  public static BReadWriteMode make(String tag) { return (BReadWriteMode)readonly.getRange().get(tag); }

  public boolean isRead() { return getOrdinal() != WRITEONLY; }
  public boolean isWrite() { return getOrdinal() != READONLY; }

  public static final BReadWriteMode DEFAULT = readonly;

  private BReadWriteMode(int ordinal) { super(ordinal); }
}
