// Stands in for a part this project does not ship (javax.baja.serial).
package javax.baja.serial;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISerialService is the station service that hands out the serial ports of
 * the host: one owner at a time.
 */
public interface BISerialService
  extends BInterface
{
  /** Open the port for the owner. */
  public BISerialPort openPort(String portName, String owner)
    throws PortNotFoundException, PortDeniedException;

  /** The names of the host's ports. */
  public String[] getPortNames();

  /** Who holds the port now ("none" when free). */
  public String getCurrentOwner(String portName)
    throws PortNotFoundException;

  /** The shortest receive timeout the ports keep, in milliseconds. */
  public int getMinTimeout();

  public static final Type TYPE = Sys.loadType(BISerialService.class);
}
