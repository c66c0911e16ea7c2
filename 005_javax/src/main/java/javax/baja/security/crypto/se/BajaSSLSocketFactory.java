package javax.baja.security.crypto.se;

import java.io.IOException;

import javax.baja.security.crypto.BTlsEnum;
import javax.baja.security.crypto.CertManagerFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class implements the abstract class javax.net.ssl.SSLSocketFactory by
 * delegating to the client socket factory provided by the certificate manager
 * for the default TLS protocol version.
 *
 */
public class BajaSSLSocketFactory extends SSLSocketFactory {
  
  /** The reference to the encapsulated platform socket factory */
  private SSLSocketFactory factory;
  
    
  /**
   * Overrides the implentation in SSLSocketFactory to
   * return the baja SSLSocketFactory, falling back to the
   * default SSLSocketFactory if it cannot be created.
   *
   */
  public static javax.net.SocketFactory getDefault() {
    try {
      // Any constructor failure lands here. That includes no certificate manager, a station not
      // yet running (null instance), or a factory that is not an SSLSocketFactory.
      return new BajaSSLSocketFactory();
    } catch( Exception e )  {
      e.printStackTrace();
      // This fallback uses the JVM's default SSL setup, not the certificate manager's stores.
      return SSLSocketFactory.getDefault();
    }
  }
  
  /**
   * Creates a Baja SSL Socket from plaintext socket
   *
   */
  public java.net.Socket createSocket(java.net.Socket s,
                                      java.lang.String host,
                                      int port,
                                      boolean autoClose)
    throws IOException 
  {
    // Layers TLS over an already connected socket. With autoClose true, closing the SSL socket
    // also closes s.
    return factory.createSocket(s, host, port, autoClose);
  }
  
  /**
   * Creates a Baja SSL Socket when given the specified hostname and port.
   *
   */
  public java.net.Socket createSocket(java.lang.String host, int port)
    throws IOException 
  , java.net.UnknownHostException {
    return factory.createSocket( host, port );
  }
  
  /**
   * Creates a Baja SSL Socket when given the specified address and port.
   *
   */
  public java.net.Socket createSocket(java.net.InetAddress address, int port)
    throws IOException {
    return factory.createSocket( address, port );
  }
  
  /**
   * Creates a Baja SSL Socket when given the host and port to connect to
   * as well as the local host and port to bind to.
   */
  public java.net.Socket createSocket(java.lang.String host,
                                      int port, 
                                      java.net.InetAddress localHost,
                                      int localPort)
    throws IOException 
  , java.net.UnknownHostException {
    return factory.createSocket( host, port, localHost, localPort );
  }
  
  /**
   * Creates a Baja SSL Socket when given the address and port to connect to
   * as well as the local address and port to bind to.
   */
  public java.net.Socket createSocket(java.net.InetAddress address,
                                      int port,
                                      java.net.InetAddress localAddress,
                                      int localPort)
    throws IOException {
    return factory.createSocket( address, port, localAddress, localPort );
  }

  //-------------------------------------------------
  
  public String[] getDefaultCipherSuites()
  {
    return factory.getDefaultCipherSuites();  
  }

  public String[] getSupportedCipherSuites()
  {
    return factory.getSupportedCipherSuites();
  }
  
  /* ------------------------------------------------------------------------
   * Object methods delegate to the encapsulated factory.
   * ------------------------------------------------------------------------ */
  
  public int hashCode () { return factory.hashCode(); }
  
  public boolean equals (Object object) { return factory.equals(object); }
  
  public String toString () { return factory.toString(); }

  // ----------------------------------------------------


  
  /**
   * Initialize factory
   *
   */
  private final void initFactory()
  {
    this.factory=null;
  }


  
  /**
   * Construct factory
   *
   */
  public BajaSSLSocketFactory ()
    throws Exception
  {
    super (); 
    initFactory();
    // Uses the string overload with the tag of BTlsEnum.DEFAULT (tlsv1). The cast fails if the
    // manager's factory is not an SSLSocketFactory.
    this.factory = 
      (SSLSocketFactory)CertManagerFactory.getInstanceEx().getClientSocketFactory(BTlsEnum.DEFAULT.getTag());
  }
  
}
