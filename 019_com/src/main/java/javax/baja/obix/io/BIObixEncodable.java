package javax.baja.obix.io;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIObixEncodable allows an object to implement encoding
 * itself directly to an ObixEncoder.
 */
public interface BIObixEncodable extends BInterface
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIObixEncodable.class);

  /**
   * Encode this object and its children.
   */
  public void encode(ObixEncoder out, Context cx);

}
