package com.tridium.install.part;

import com.tridium.install.BVersion;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModulePart is the module part of a platform.
 */
public class BModulePart
  extends BPart
{
  public BModulePart() {}

  public BModulePart(String name, BVersion v) { super(name, v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModulePart.class);
}
