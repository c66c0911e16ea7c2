// Stands in for a part this project does not ship (the fox protocol's use of javax.baja.net).
package javax.baja.net;

import java.io.IOException;

/**
 * NotConnectedException: a message was to go over a connection that is not (or no longer) open.
 */
public class NotConnectedException
  extends IOException
{
  public NotConnectedException() { super("Not connected"); }

  public NotConnectedException(String msg) { super(msg); }
}
