// Stands in for a part this project does not ship: the HTTP support of javax.baja.net.
package javax.baja.net;

import javax.baja.naming.BIpHost;

/**
 * HttpsConnection is an HttpConnection over TLS, with the JVM's default trust.
 */
public class HttpsConnection
  extends HttpConnection
{
  public HttpsConnection(BIpHost host, int port, String path)
  {
    super(host, port, path, "https");
  }
}
