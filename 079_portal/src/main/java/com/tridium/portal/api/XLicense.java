/*
 * Holds a license request as six fixed fields, extra key/value pairs and optional file text. It
 * can turn this into an editable text form, or into an XML element and back. get looks at the
 * fixed fields before the extra pairs. encode writes all of them as attributes plus a base64
 * "file" child, and decode restores only the fixed fields and the file.
 */
package com.tridium.portal.api;

import java.util.ArrayList;

import javax.baja.nre.util.Base64;
import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;

public class XLicense
{
  public static final String NOT_FOUND = "Not Found";
  public static final String PENDING   = "Pending";
  public static final String ACTIVE    = "Active";
  public static final String EXPIRED   = "Expired";
  public static final String REVOKED   = "Revoked";

  public String hostId;
  public String name;
  public String company;
  public String email;
  public String po;
  public String version;
  public String file;

  public void add(String key, String val)
  {
    // Duplicate keys are kept in the list, and get returns whichever was added first.
    dynamic.add(new String[] { key, val });
  }

  public String get(String key)
  {
    // The fixed keys are checked first, so an extra pair added under one of these names is never
    // returned by get. "file" is not among them.
    if (key.equals("hostId")) return hostId;
    if (key.equals("name")) return name;
    if (key.equals("company")) return company;
    if (key.equals("email")) return email;
    if (key.equals("po")) return po;
    if (key.equals("version")) return version;

    for (int i = 0, size = dynamic.size(); i < size; ++i)
    {
      String[] entry = (String[])dynamic.get(i);
      if (entry[0].equals(key))
        return entry[1];
    }

    return null;
  }

  public String toSubmitString()
  {
    StringBuffer s = new StringBuffer();
    // When hostId or version is empty, it defaults to this machine's host id or to the portalApi
    // module's vendor version; the other fields default to prompt text.
    append(s, "hostId", this.hostId, PortalApi.myHostId);
    append(s, "name", this.name, "<your name>");
    append(s, "company", this.company, "<your company>");
    append(s, "email", this.email, "<your email>");
    append(s, "po", this.po, "<po number if applicable>");
    append(s, "version", this.version, String.valueOf(PortalApi.version));
    return s.toString();
  }

  private final void append(StringBuffer s, String key, String val, String defaultVal)
  {
    s.append(key).append(':');
    // Pads the key to eight characters so the values line up: "po:" gets six spaces and "company:"
    // gets one, so each value starts at column ten.
    s.append(TextUtil.getSpaces(8 - key.length()));
    if (val == null || val.length() == 0)
      s.append(defaultVal);
    else
      s.append(val);
    s.append('\n');
  }

  public XElem encode(String name)
  {
    XElem elem = new XElem(name);
    encode(elem, "hostId", this.hostId);
    encode(elem, "name", this.name);
    encode(elem, "company", this.company);
    encode(elem, "email", this.email);
    encode(elem, "po", this.po);
    encode(elem, "version", this.version);

    // Extra pairs follow the fixed fields as attributes, and any null field is left out.
    for (int i = 0, size = dynamic.size(); i < size; ++i)
    {
      String[] entry = (String[])dynamic.get(i);
      encode(elem, entry[0], entry[1]);
    }

    if (file != null)
    {
      XElem f = new XElem("file");
      // getBytes and the String constructor in decode both use the platform default charset.
      f.addText(Base64.encode(file.getBytes(), 70));
      elem.addContent(f);
    }

    return elem;
  }

  private final void encode(XElem elem, String key, String val)
  {
    if (val != null) elem.addAttr(key, val);
  }

  public static XLicense decode(XElem elem)
  {
    XLicense license = new XLicense();
    license.hostId   = elem.get("hostId", null);
    license.name     = elem.get("name", null);
    license.company  = elem.get("company", null);
    license.email    = elem.get("email", null);
    license.po       = elem.get("po", null);
    license.version  = elem.get("version", null);

    XElem file = elem.elem("file");
    if (file != null)
      license.file = new String(Base64.decode(file.string()));

    return license;
  }

  private final void initDynamic()
  {
    dynamic  = new ArrayList(8);
  }

  public XLicense() { initDynamic(); }

  private ArrayList dynamic; // of String[]
}
