/*
 * Converts a BEmailAddressList into a BString by rendering each address with a BFormat pattern and
 * joining the results with a delimiter. Unlike the status-string converter, the target argument is
 * ignored and a new BString is returned; a null list yields BString.DEFAULT.
 */
package javax.baja.email.converters;

import javax.baja.agent.BIAgent;
import javax.baja.email.BEmailAddress;
import javax.baja.email.BEmailAddressList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BConverter;
import javax.baja.util.BFormat;

/**
 * Marshal list of email addresses to a baja.String
 */
public final class BEmailAddressListToString extends BConverter
    implements BIAgent {

  /**
   * The default pattern quotes the personal name and puts the address in angle brackets; getFormat
   * is read again for every address.
   */
  public static final Property format = newProperty(0, BFormat.make("\"%personal%\" <%address%>"), BFacets.NULL);

  /**
   * Its facets set min, max and fieldWidth to 1.
   */
  public static final Property delimiter = newProperty(0, ",", BFacets.make("min", BInteger.make(1), "max", BInteger.make(1), "fieldWidth", BInteger.make(1)));

  public static final Type TYPE;
  static Class cachedClass;
  static

    {
    Class cls = cachedClass;
    if(cls == null)
    {
      cls = loadClass("[Ljavax.baja.email.converters.BEmailAddressListToString;", false);
      cachedClass = cls;
    }
    TYPE = Sys.loadType(cls);
  }

  public final BFormat getFormat() {
    return (BFormat)get(format);
  }

  public final void setFormat(BFormat bformat) {
    set(format, bformat, null);
  }

  public final String getDelimiter() {
    return getString(delimiter);
  }

  public final void setDelimiter(String s) {
    setString(delimiter, s, null);
  }

  public final Type getType() {
    return TYPE;
  }

  public final BObject convert(BObject from, BObject to, Context cx) {
    BEmailAddressList list = (BEmailAddressList)from;
    if(!list.isNull()) {
      StringBuffer sb = new StringBuffer();
      BEmailAddress addr[] = list.getAddresses();
      // Appends the delimiter only while another address follows, so two addresses x and y give
      // x,y with no trailing comma; an empty non-null list gives an empty BString instead of the
      // default.
      for(int i = 0; i < addr.length; i++) {
        sb.append(getFormat().format(addr[i]));
        if(i + 1 < addr.length)
          sb.append(getDelimiter());
      }

      return BString.make(sb.toString());
    } else {
      return BString.DEFAULT;
    }
  }
  static Class loadClass(String s, boolean flag) {
    Class cls;
    try {
      cls = Class.forName(s);
      if(!flag)
        cls = cls.getComponentType();
      return cls;
    } catch (ClassNotFoundException _ex) {
      s = _ex.getMessage();
    }
    throw new NoClassDefFoundError(s);
  }
}
