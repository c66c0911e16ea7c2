/*
 * Abstract base for an email attachment, keeping a file name and a MIME type as string properties;
 * the MIME type starts as text/plain and the file name as an empty string. The static block loads
 * the class through loadClass and obtains TYPE from Sys.loadType.
 */
package javax.baja.email;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An attachment.
 */
public abstract class BEmailPart extends BStruct {

  public static final Property fileName = newProperty(0, "", null);

  public static final Property mimeType = newProperty(0, "text/plain", null);

  public static final Type TYPE;
  static Class cachedClass;
  static

    {
    Class cls = cachedClass;
    if(cls == null)
    {
      cls = loadClass("[Ljavax.baja.email.BEmailPart;", false);
      cachedClass = cls;
    }
    TYPE = Sys.loadType(cls);
  }

  /**
   * Get the fileName property.
   */
  public String getFileName() {
    return getString(fileName);
  }

  /**
   * Set the fileName property.
   */
  public void setFileName(String s) {
    setString(fileName, s, null);
  }

  /**
   * Get the mimeType property.
   */
  public String getMimeType() {
    return getString(mimeType);
  }

  /**
   * Set the mimeType property.
   */
  public void setMimeType(String s) {
    setString(mimeType, s, null);
  }

  /**
   * Get the type for this object.
   */
  public Type getType() {
    return TYPE;
  }

  /**
   * Sets only the file name; the MIME type keeps its default until setMimeType is called.
   */
  public BEmailPart(String name) {
    this.setFileName(name);
  }

  public BEmailPart() {}

  static Class loadClass(String s, boolean flag) {
    Class cls;
    try {
      cls = Class.forName(s);
      // With flag false the array class found by forName is replaced by its component type; a
      // ClassNotFoundException is rethrown below as NoClassDefFoundError with the same message.
      if(!flag)
        cls = cls.getComponentType();
      return cls;
    } catch (ClassNotFoundException _ex) {
      s = _ex.getMessage();
    }
    throw new NoClassDefFoundError(s);
  }
}
