// Stands in for a part this project does not ship (javax.baja.control.ext).
package javax.baja.control.ext;

import javax.baja.control.BPointExtension;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractProxyExt is the extension in a control point's proxyExt slot that
 * ties the point to where its value comes from; it hears when the point is
 * subscribed and unsubscribed.
 */
public abstract class BAbstractProxyExt
  extends BPointExtension
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractProxyExt.class);

  /** The point got its first subscriber. */
  public void pointSubscribed() {}

  /** The point lost its last subscriber. */
  public void pointUnsubscribed() {}
}
