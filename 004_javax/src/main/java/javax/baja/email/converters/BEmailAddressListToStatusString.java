/*
 * Converts a BEmailAddressList into a BStatusString by rendering each address with a BFormat
 * pattern and joining the results with a delimiter. The output object passed in is filled and
 * returned instead of a new one being made; a null list leaves its value as it was and sets only
 * the null status.
 */
package javax.baja.email.converters;

import javax.baja.agent.BIAgent;
import javax.baja.email.BEmailAddress;
import javax.baja.email.BEmailAddressList;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BConverter;
import javax.baja.util.BFormat;

/**
 * Marshal list of email addresses to a statusString
 */
public final class BEmailAddressListToStatusString extends BConverter
    implements BIAgent {

  /**
   * Each address is rendered through this pattern, which by default puts the personal name in
   * quotes before the address in angle brackets.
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
      cls = loadClass("[Ljavax.baja.email.converters.BEmailAddressListToStatusString;", false);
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
    BStatusString str = (BStatusString)to;
    if(!list.isNull()) {
      StringBuffer sb = new StringBuffer();
      BEmailAddress addr[] = list.getAddresses();
      // The delimiter goes only between entries: for three addresses it is appended after indices
      // 0 and 1 but not after 2, giving A,B,C with the default comma. An empty but non-null list
      // yields an empty string with ok status.
      for(int i = 0; i < addr.length; i++) {
        sb.append(getFormat().format(addr[i]));
        if(i + 1 < addr.length)
          sb.append(getDelimiter());
      }

      str.setStatus(BStatus.ok);
      str.setValue(sb.toString());
    } else {
      str.setStatus(BStatus.nullStatus);
    }
    return str;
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
