package com.tridium.nrio;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BM2mIoNetwork is the Nrio network of the modules of an M2M IO port: a
 * module of it that has no logical address yet has its discovery job
 * submitted when it starts.
 */
public class BM2mIoNetwork
  extends BNrioNetwork
{
  /**
   * Adds no behaviour of its own; it differs from BNrioNetwork only by its type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BM2mIoNetwork.class);
}
