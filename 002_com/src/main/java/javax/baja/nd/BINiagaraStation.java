package javax.baja.nd;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A proxy interface to a remote NiagaraStation.
 *
 */
public interface BINiagaraStation
  extends BInterface
{

  /**
   * Type handle for this proxy interface, loaded once from the class by the Baja type system.
   * isEngaged, both engage methods and disengage all take a hostId, so callers should pass the
   * same identifier form to each. How repeated engages are counted is left to implementations.
   * Both engage methods report failure by throwing, not by a return value.
   */
  public static final Type TYPE = Sys.loadType(BINiagaraStation.class);

  /**
   * Get the name of this station.
   */
  public String getStationName();
  
  /**
   * Return true if an engaged link with the remote host 
   * exists on this proxy chars instance.
   * @param hostId Host identifier such as IP address, host name, 
   *               port number, etc.
   */
  public boolean isEngaged(String hostId);

  /**
   * Establish an engaged link with a remote host on this 
   * proxy chars instance. Engage book keeping is implementation
   * specific.
   * @param hostId Host identifier such as IP address, host name, 
   *               port number, etc.
   * @throws java.lang.Exception when link could not be established.
   */
  public void engageNoRetry(String hostId)
      throws Exception;

  /**
   * Establish an engaged link with a remote host on this 
   * proxy chars instance. Engage book keeping is implementation
   * specific.
   * @param hostId Host identifier such as IP address, host name, 
   *               port number, etc.
   * @throws java.lang.Exception when link could not be established.
   */
  public void engageNoRetry(String hostId, long contextId)
    throws Exception;

  /**
   * Establish an engaged link with a remote host on this 
   * proxy chars instance. Engage book keeping is implementation
   * specific.
   * @param hostId Host identifier such as IP address, host name, 
   *               port number, etc.
   * @throws java.lang.Exception when link could not be established.
   */
  public void engageRetry(String hostId)
      throws Exception;

  /**
   * Release the engaged link with a remote host on this
   * proxy chars instance.
   * @param hostId Host identifier such as IP address, host name, 
   *               port number, etc.
   */
  public void disengage(String hostId);

  /**
   * Invoke an action on the target component.
   * @param ord The target component's ord.
   * @param action Unique action name.
   * @param arg Argument to invoke the action with.
   * @return Result of invoking the action.
   */
  public BValue invokeAction(BOrd ord, String action, BValue arg)
      throws Exception;
  
}
