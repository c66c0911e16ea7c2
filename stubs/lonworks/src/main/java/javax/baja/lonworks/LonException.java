// Stands in for a part this project does not ship (javax.baja.lonworks).
package javax.baja.lonworks;

import javax.baja.sys.BajaRuntimeException;

/**
 * LonException reports a failure of the LonWorks stack: a message that cannot be read or
 * written, a device that does not answer, a link that cannot be opened.
 */
public class LonException
  extends BajaRuntimeException
{
  public LonException(String msg) { super(msg); }
}
