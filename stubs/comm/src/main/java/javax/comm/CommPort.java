// Stands in for a part this project does not ship (the Java communications API, javax.comm).
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CommPort is an open port: its streams, receive timeout and threshold.
 */
public abstract class CommPort
{
  public abstract InputStream getInputStream() throws IOException;
  public abstract OutputStream getOutputStream() throws IOException;
  public abstract void close();

  /**
   * Always accepts the timeout in this stub; in javax.comm a port may refuse and throw.
   */
  public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException { receiveTimeout = ms; }
  public void disableReceiveTimeout() { receiveTimeout = -1; }
  public boolean isReceiveTimeoutEnabled() { return receiveTimeout >= 0; }
  public int getReceiveTimeout() { return receiveTimeout; }

  public void enableReceiveThreshold(int n) throws UnsupportedCommOperationException { receiveThreshold = n; }
  public void disableReceiveThreshold() { receiveThreshold = -1; }
  public boolean isReceiveThresholdEnabled() { return receiveThreshold >= 0; }
  public int getReceiveThreshold() { return receiveThreshold; }

  int receiveTimeout = -1;
  int receiveThreshold = -1;
}
