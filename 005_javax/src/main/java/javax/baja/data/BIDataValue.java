package javax.baja.data;

import javax.baja.io.BIEncodable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents an immutable data values, but it does not define
 * a specific interface or method mechanism.
 */
public interface BIDataValue
  extends BIEncodable
{
  /**
   * Type handle for data values, which are encodable through BIEncodable.
   */
  public static final Type TYPE = Sys.loadType(BIDataValue.class);
}
