package javax.baja.security;

import javax.baja.category.BICategorizable;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIProtected is a marker interface indicating that an object
 * may be protected by role based security.
 *
 */
public interface BIProtected
  extends BICategorizable
{
  /**
   * Get the type of this object.
   */
  public static final Type TYPE = Sys.loadType(BIProtected.class);

  /**
   * Get the permissions on this object, or if the
   * object does not implement BIProtected its enclosing
   * BComponent.
   */
  public BPermissions getPermissions(Context cx);

  /**
   * Callback used internally to canRead checking.
   */
  public boolean canRead(OrdTarget base);

  /**
   * Callback used internally to canWrite checking.
   */
  public boolean canWrite(OrdTarget base);

  /**
   * Callback used internally to canInvoke checking.
   */
  public boolean canInvoke(OrdTarget base);

}
