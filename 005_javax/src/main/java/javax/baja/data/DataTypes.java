package javax.baja.data;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

/**
 * DataTypes lists the types which are data types: the simples
 * which have a one character data type symbol (Type.getDataTypeSymbol),
 * used to tag values in marshalled and encoded tables.
 */
public final class DataTypes
{

  /**
   * Get the data type for the specified symbol, or null if
   * no data type has that symbol.
   */
  public static Type getBySymbol(char symbol)
  {
    // A linear scan; if two types shared a symbol, the first one listed would win.
    for (int i=0; i<types.length; ++i)
      if (types[i].getDataTypeSymbol() == symbol) return types[i];
    return null;
  }

  /**
   * Get all the data types.
   */
  public static Type[] getTypes()
  {
    // A copy, so callers cannot change the shared table.
    return types.clone();
  }

  private static final Type[] types =
  {
    BBoolean.TYPE,
    BInteger.TYPE,
    BLong.TYPE,
    BFloat.TYPE,
    BDouble.TYPE,
    BString.TYPE,
    BDynamicEnum.TYPE,
    BEnumRange.TYPE,
    BAbsTime.TYPE,
    BRelTime.TYPE,
    BTimeZone.TYPE,
    BUnit.TYPE,
  };

  /**
   * Static helpers only; no instances.
   */
  private DataTypes() {}
}
