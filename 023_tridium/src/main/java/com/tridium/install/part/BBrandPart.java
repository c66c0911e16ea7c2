package com.tridium.install.part;

import com.tridium.install.BVersion;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBrandPart is the brand part of a platform.
 */
public class BBrandPart
  extends BPart
{
  /**
   * The no-argument constructor lets the type system create instances, as getProvidedParts does.
   */
  public BBrandPart() {}

  public BBrandPart(String name, BVersion v) { super(name, v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBrandPart.class);
}
