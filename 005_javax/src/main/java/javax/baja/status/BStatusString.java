package javax.baja.status;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusString is a string value with a status.
 */
public final class BStatusString
  extends BStatusValue
{

  /**
   * Slot for the "value" property.
   */
  public static final Property value = newProperty(0, "", null);

  public String getValue() { return getString(value); }

  public void setValue(String v) { setString(value, v, null); }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BStatusString.class);

  /**
   * Starts with the default string value and status ok.
   */
  public BStatusString() {}

  public BStatusString(String value) { setValue(value); }

  /**
   * The value is set first, then the status.
   */
  public BStatusString(String value, BStatus status)
  {
    setValue(value);
    setStatus(status);
  }
}
