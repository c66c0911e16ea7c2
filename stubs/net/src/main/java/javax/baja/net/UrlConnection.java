// Stands in for a part this project does not ship: the HTTP support of javax.baja.net.
package javax.baja.net;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.naming.BIpHost;

/**
 * UrlConnection is an HTTP connection whose response body is read as a stream (a video stream,
 * say) until the connection is closed.
 */
public class UrlConnection
  extends HttpConnection
{
  public UrlConnection(BIpHost host, int port, String path)
  {
    super(host, port, path);
  }

  /** True from a successful connect until close. */
  public boolean isOpen() { return open; }

  public void connect(int connectTimeout)
    throws IOException
  {
    super.connect(connectTimeout);
    open = true;
  }

  public InputStream getInputStream()
    throws IOException
  {
    if (!open) throw new IOException("Not connected");
    return super.getInputStream();
  }

  public void close()
  {
    open = false;
    super.close();
  }

  private volatile boolean open;
}
