package com.tridium.install.part;

import com.tridium.install.BVersion;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BArchPart is the processor architecture part of a platform.
 */
public class BArchPart
  extends BPart
{
  /**
   * The no-argument constructor lets the type system create instances, as getProvidedParts does.
   */
  public BArchPart() {}

  public BArchPart(String name, BVersion v) { super(name, v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BArchPart.class);
}
