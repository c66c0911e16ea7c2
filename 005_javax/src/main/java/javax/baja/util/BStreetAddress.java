package javax.baja.util;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStreetAddress is a component suitable for containing an address such
 * as found on a mailing label or for a building, made of two address
 * lines, city, state and zip.
 */
public class BStreetAddress
  extends BStruct
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "address1"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the "address 1" property.
   * @see #getAddress1
   * @see #setAddress1
   */
  public static final Property address1 = newProperty(0, "", null);

  /**
   * Get the "address 1" property.
   * @see #address1
   */
  public String getAddress1() { return getString(address1); }

  /**
   * Set the "address 1" property.
   * @see #address1
   */
  public void setAddress1(String v) { setString(address1, v, null); }

////////////////////////////////////////////////////////////////
// Property "address2"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the "address 2" property.
   * @see #getAddress2
   * @see #setAddress2
   */
  public static final Property address2 = newProperty(0, "", null);

  /**
   * Get the "address 2" property.
   * @see #address2
   */
  public String getAddress2() { return getString(address2); }

  /**
   * Set the "address 2" property.
   * @see #address2
   */
  public void setAddress2(String v) { setString(address2, v, null); }

////////////////////////////////////////////////////////////////
// Property "city"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the "city" property.
   * @see #getCity
   * @see #setCity
   */
  public static final Property city = newProperty(0, "", null);

  /**
   * Get the "city" property.
   * @see #city
   */
  public String getCity() { return getString(city); }

  /**
   * Set the "city" property.
   * @see #city
   */
  public void setCity(String v) { setString(city, v, null); }

////////////////////////////////////////////////////////////////
// Property "state"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the "state" property.
   * @see #getState
   * @see #setState
   */
  public static final Property state = newProperty(0, "", null);

  /**
   * Get the "state" property.
   * @see #state
   */
  public String getState() { return getString(state); }

  /**
   * Set the "state" property.
   * @see #state
   */
  public void setState(String v) { setString(state, v, null); }

////////////////////////////////////////////////////////////////
// Property "zip"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the "zip" property.
   * @see #getZip
   * @see #setZip
   */
  public static final Property zip = newProperty(0, "", null);

  /**
   * Get the "zip" property.
   * @see #zip
   */
  public String getZip() { return getString(zip); }

  /**
   * Set the "zip" property.
   * @see #zip
   */
  public void setZip(String v) { setString(zip, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }


  /**
   * Static Type reference.
   */
  public static final Type TYPE;
  static  {
    TYPE = Sys.loadType(BStreetAddress.class);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
