// Stands in for a part this project does not ship (javax.baja.driver.point).
package javax.baja.driver.point;

import java.io.IOException;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BProxyConversion turns a device value into the value of its proxy point
 * and back. Two conversions are equal when they are of one class and encode
 * alike.
 */
public abstract class BProxyConversion
  extends BSimple
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProxyConversion.class);

  /** Set proxyValue (value and status) from deviceValue. */
  public abstract void convertDeviceToProxy(BProxyExt ext, BStatusValue deviceValue, BStatusValue proxyValue)
    throws Exception;

  /** Set deviceValue (value and status) from proxyValue. */
  public abstract void convertProxyToDevice(BProxyExt ext, BStatusValue proxyValue, BStatusValue deviceValue)
    throws Exception;

  public int hashCode()
  {
    try { return getClass().hashCode() ^ encodeToString().hashCode(); }
    catch (IOException e) { return getClass().hashCode(); }
  }

  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (obj == null || obj.getClass() != getClass()) return false;
    try { return encodeToString().equals(((BProxyConversion)obj).encodeToString()); }
    catch (IOException e) { return false; }
  }
}
