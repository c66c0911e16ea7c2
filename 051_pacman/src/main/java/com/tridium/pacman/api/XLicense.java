/*
 * Holds a license's host id, contact details, version and license file text, and converts it to
 * and from an XML element. The fields travel as attributes and the file text travels
 * Base64-encoded in a child element named file, so encode and decode mirror each other.
 * toSubmitString instead renders the fields as an aligned plain-text block, with placeholders for
 * blanks, for a user to send by hand.
 */
package com.tridium.pacman.api;

import javax.baja.nre.util.Base64;
import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;

/**
 * XLicense models a license which might be fetched from
 * the server or uploaded to the server.
 */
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

/**
 * Format this license as text suitable for a
 * paste directly into an email client.
 */
  public String toSubmitString()
  {
    StringBuffer s = new StringBuffer();
    s.append("Email to support@vendor.example\n\n");
    append(s, "hostId",   hostId,    PacmanApi.myHostId);
    append(s, "name",     name,      "<your name>");
    append(s, "company",  company,   "<your company>");
    append(s, "email",    email,     "<your email>");
    append(s, "po",       po,        "<po number if applicable>");
    append(s, "version",  version,   PacmanApi.version+"");
    return s.toString();
  }

  /**
   * Writes one "name:" line, padded so every value starts in the same column; for example "hostId"
   * (6 chars) gets 2 spaces and "company" (7) gets 1. A null or empty value is replaced by
   * blankVal.
   */
  private final void append(StringBuffer s, String name, String val, String blankVal)
  {
    s.append(name).append(':');
    s.append(TextUtil.getSpaces(8-name.length()));
    if (val == null || val.length() == 0)
      s.append(blankVal);
    else
      s.append(val);
    s.append('\n');
  }

/**
 * Encode this as XElem.
 */
  public XElem encode(String name)
  {
    XElem elem = new XElem(name);
    encode(elem, "hostId",  hostId);
    encode(elem, "name",    this.name);
    encode(elem, "company", company);
    encode(elem, "email",   email);
    encode(elem, "po",      po);
    encode(elem, "version", version);
    // The file text is only written when present; otherwise the element has no file child.
    if (file != null)
    {
      XElem file = new XElem("file");
      // getBytes here and new String in decode both use the platform default charset.
      file.addText(Base64.encode(this.file.getBytes(), 70));
      elem.addContent(file);
    }
    return elem;
  }

  private final void encode(XElem elem, String name, String val)
  {
    // Null fields are omitted rather than written empty, so decode reads them back as null.
    if (val != null) elem.addAttr(name, val);
  }

/**
 * Decode XElem into an XLicense.
 */
  public static XLicense decode(XElem elem)
  {
    XLicense lic = new XLicense();
    // Any attribute missing from the element leaves the matching field null, and a missing file
    // child leaves file null.
    lic.hostId  = elem.get("hostId", null);
    lic.name    = elem.get("name", null);
    lic.company = elem.get("company", null);
    lic.email   = elem.get("email", null);
    lic.po      = elem.get("po", null);
    lic.version = elem.get("version", null);
    XElem file = elem.elem("file");
    if (file != null)
      lic.file = new String(Base64.decode(file.string()));
    return lic;
  }

}
