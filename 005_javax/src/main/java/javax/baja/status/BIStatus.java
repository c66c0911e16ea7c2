package javax.baja.status;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIStatus is implemented by objects which report a BStatus.
 */
public interface BIStatus
  extends BInterface
{
  /**
   * Get the current status.
   */
  public BStatus getStatus();

  /**
   * The type of this interface, loaded once.
   */
  public static final Type TYPE = Sys.loadType(BIStatus.class);
}
