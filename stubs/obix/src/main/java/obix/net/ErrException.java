// Stands in for a part this project does not ship: the oBIX toolkit (obix.net).
package obix.net;

import obix.Err;

/**
 * ErrException is thrown where a server answered an oBIX error ("err")
 * instead of the object asked for.
 */
public class ErrException
  extends RuntimeException
{
  public ErrException(Err err)
  {
    super(err.getDisplay() != null ? err.getDisplay() : err.toDisplayString());
    this.err = err;
  }

  /** The error the server answered. */
  public final Err err;
}
