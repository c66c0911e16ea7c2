// Stands in for a part this project does not ship (javax.baja.lonworks.io).
package javax.baja.lonworks.io;

/**
 * LonLinkLayer carries application buffers between the LonWorks stack and a channel. It hands
 * what it receives to its LonComm.
 */
public interface LonLinkLayer
{
  public void start()
    throws Exception;

  public void stop();

  /** Sends buf; for a service that expects an answer, repeats until one comes or retries end. */
  public void send(AppBuffer buf);
}
