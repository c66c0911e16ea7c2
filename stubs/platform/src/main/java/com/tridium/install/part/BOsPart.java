// Stands in for a part this project does not ship (the platform daemon and installation model).
package com.tridium.install.part;

import com.tridium.install.BVersion;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOsPart is the operating system part of a platform.
 */
public class BOsPart
  extends BPart
{
  public BOsPart() {}

  public BOsPart(String name, BVersion v) { super(name, v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOsPart.class);
}
