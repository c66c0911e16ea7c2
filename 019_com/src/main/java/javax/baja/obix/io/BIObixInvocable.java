package javax.baja.obix.io;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIObixInvocable declares oBIX invoke support.
 */
public interface BIObixInvocable extends BInterface
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIObixInvocable.class);

  /**
   * Invoke with the decoded input, encoding the result.
   */
  public void invoke(ObixDecoder in, ObixEncoder out);

}
