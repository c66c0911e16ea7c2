package javax.baja.obix.io;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Agent that supports processing Writes
 *
 */
public interface BIObixWritable extends BInterface
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIObixWritable.class);

  /**
   * Write the decoded value.
   */
  public void write(ObixDecoder in);

}
