package javax.baja.email;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEmailAddress is one mailbox: its address ("name@host") and the personal name shown with it.
 */
public class BEmailAddress
  extends BStruct
{
  public static final Property address = newProperty(0, "", null);
  public static final Property personal = newProperty(0, "", null);

  public String getAddress() { return getString(address); }
  public void setAddress(String v) { setString(address, v, null); }

  public String getPersonal() { return getString(personal); }
  public void setPersonal(String v) { setString(personal, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAddress.class);

  public BEmailAddress() {}

  /**
   * make does no checking of the address. BEmailAddressList.make(String) checks it through
   * checkAddress.
   */
  public static BEmailAddress make(String address, String personal)
  {
    BEmailAddress a = new BEmailAddress();
    a.setAddress(address);
    a.setPersonal(personal);
    return a;
  }

  public static BEmailAddress make(String address)
  {
    return make(address, "");
  }

  /**
   * "personal &lt;address&gt;", or the address alone when there is no personal name.
   */
  public String toString()
  {
    // With no personal name, the bare address is written, which parses back as an address alone.
    if (getPersonal().length() == 0) return getAddress();
    return BEmailAddressList.quotePersonal(getPersonal()) + " <" + getAddress() + ">";
  }
}
