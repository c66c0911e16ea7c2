// Stands in for a part this project does not ship (javax.baja.lonworks).
package javax.baja.lonworks;

import com.tridium.lonworks.netmessages.NetMessages;

import javax.baja.lonworks.datatypes.LonAddress;
import javax.baja.lonworks.io.AppBuffer;

/**
 * LonComm is the LonWorks stack of a network: it sends messages through the network's link
 * layer, matches answers to them and hands unsolicited messages to listeners.
 */
public interface LonComm
{
  /**
   * Messages of the message code from the source (any source when null) go to the listener;
   * messageClass is the LonMessage they decode into.
   */
  public void registerLonListener(NetMessages listener, int messageCode, LonAddress source, Class messageClass);

  /** A link layer hands over a buffer it received. */
  public void receive(AppBuffer buf);
}
