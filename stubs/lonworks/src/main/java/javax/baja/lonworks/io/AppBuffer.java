// Stands in for a part this project does not ship (javax.baja.lonworks.io).
package javax.baja.lonworks.io;

/**
 * AppBuffer is one LonWorks application message as the stack hands it between its layers.
 */
public interface AppBuffer
{
  /** The message code (first byte of the application data), -1 when there is none. */
  public int getMessageCode();
}
