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

  /**
   * Does the daemon of a host of this operating system serve files outside the home? Windows
   * hosts do, so a distribution for them names its files by absolute path.
   */
  public boolean allowGlobalFileAccess()
  {
    // A case-insensitive prefix test: "Windows" and "win32" match, while "darwin" does not.
    return getPartName().toLowerCase().startsWith("win");
  }

  /** "name version". */
  public String getDescription() { return getPartName() + " " + getVersion(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOsPart.class);
}
