package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BNullConverter indicates that no conversion is needed. Its
 * convert() method returns the source unchanged and its isNull()
 * method returns true.
 */
public class BNullConverter
  extends BConverter
{
  public Type getType() { return TYPE; }

  /**
   * Returns true since this is the BNullConverter.
   */
  public boolean isNull() { return true; }

  /**
   * The target is ignored; the source is returned as is.
   */
  public BObject convert(BObject source, BObject target, Context cx)
  {
    return source;
  }

  /**
   * Static Type reference.
   */
  public static final Type TYPE;
  static  {
    TYPE = Sys.loadType(BNullConverter.class);
  }
}
