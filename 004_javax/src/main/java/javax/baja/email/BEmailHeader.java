/*
 * Holds one email header as a name/value pair of string properties, with a shared NULL instance
 * and a make factory that sets both fields. The static block resolves the class through loadClass
 * and registers it with Sys.loadType to obtain TYPE, which getType returns.
 */
package javax.baja.email;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Header.
 */
public class BEmailHeader extends BStruct {

  public static final Property headerName = newProperty(0, "", null);

  public static final Property value = newProperty(0, "", null);

  public static final Type TYPE;
  public static final BEmailHeader NULL;
  static Class cachedClass;
  static

    {
    Class cls = cachedClass;
    if(cls == null)
    {
      // Passing false makes loadClass load the array class named by the descriptor and return its
      // component type, which is this class itself.
      cls = loadClass("[Ljavax.baja.email.BEmailHeader;", false);
      cachedClass = cls;
    }
    TYPE = Sys.loadType(cls);
    // NULL is built after TYPE is assigned, so getType on it already returns the loaded type.
    NULL = new BEmailHeader();
  }

  public String getHeaderName() {
    return getString(headerName);
  }

  public void setHeaderName(String s) {
    setString(headerName, s, null);
  }

  public String getValue() {
    return getString(value);
  }

  public void setValue(String s) {
    setString(value, s, null);
  }

  public Type getType() {
    return TYPE;
  }

  public BEmailHeader() {
  }

  public static BEmailHeader make(String k, String v) {
    BEmailHeader h = new BEmailHeader();
    h.setHeaderName(k);
    h.setValue(v);
    return h;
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
