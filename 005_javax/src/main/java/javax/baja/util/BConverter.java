package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BConverter converts a value of one type to a value of another, for
 * example the value a conversion link carries from its source slot to
 * its target slot.
 */
public abstract class BConverter
  extends BStruct
{
  /**
   * Convert the source into a value for the target: either a new value
   * or the target updated from the source.
   */
  public abstract BObject convert(BObject source, BObject target, Context cx);

  /**
   * Is this the converter which leaves values unchanged? False here.
   */
  public boolean isNull() { return false; }

  /**
   * Subclasses return their own TYPE. Their isNull returns true only for the converter that passes
   * values unchanged.
   */
  public Type getType() { return TYPE; }

  /**
   * Concrete converters extend this abstract type.
   */
  public static final Type TYPE = Sys.loadType(BConverter.class);
}
