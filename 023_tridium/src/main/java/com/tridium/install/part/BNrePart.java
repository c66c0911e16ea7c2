package com.tridium.install.part;

import com.tridium.install.BVersion;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrePart is the runtime part of a platform.
 */
public class BNrePart
  extends BPart
{
  /**
   * The no-argument constructor lets the type system create instances, as getProvidedParts does.
   */
  public BNrePart() {}

  public BNrePart(String name, BVersion v) { super(name, v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrePart.class);
}
