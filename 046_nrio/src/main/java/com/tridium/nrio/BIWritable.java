package com.tridium.nrio;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIWritable is a proxy that writes a value to its module (see
 * NrioWriteAsyncRequest).
 */
public interface BIWritable
  extends BInterface
{
  /**
   * Called with the value to send to the module for this proxy.
   */
  public void writeData(BStatusValue value);

  public static final Type TYPE = Sys.loadType(BIWritable.class);
}
