package com.tridium.install.part;

import com.tridium.install.BVersion;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BGenericPart is a part of a platform that its daemon reports by name, vendor, version and
 * description.
 */
public class BGenericPart
  extends BPart
{
  public static final Property description = newProperty(0, "", null);
  public String getDescription() { return getString(description); }
  public void setDescription(String v) { setString(description, v, null); }

  public BGenericPart() {}

  /** The part of a daemon's part element. */
  public static BGenericPart make(XElem x)
  {
    BGenericPart p = new BGenericPart();
    p.setPartName(x.get("name"));
    // A missing vendor is "" and a missing version is "0".
    p.setVersion(new BVersion(x.get("vendor", ""), x.get("version", "0")));
    p.setDescription(x.get("desc", ""));
    return p;
  }

  /**
   * Without a description, this falls back to the part's standard text.
   */
  public String toString() { return getDescription().length() == 0 ? super.toString() : getDescription(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGenericPart.class);
}
