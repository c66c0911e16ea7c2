// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.TridiumX509TrustManager;
import com.tridium.crypto.core.util.ILogger;
import com.tridium.nre.security.ISecurityInfoProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Makes TLS client sockets that trust what the trust manager (TridiumX509TrustManager over the
 * runtime's trust store and exemptions) approves for the host connected to.  Subclasses may make
 * their context otherwise (createSSLContext).
 */
public class CryptoCoreClientSocketFactory
  extends SSLSocketFactory
{
  public CryptoCoreClientSocketFactory(ISecurityInfoProvider secInfo, String protocol, ILogger log)
    throws Exception
  {
    this.secInfo = secInfo;
    this.protocol = protocol;
    this.log = log;
  }

  /** The context of the sockets: the protocol's, trusting what trustMgr approves, with no client key. */
  protected SSLContext createSSLContext(String protocol)
    throws Exception
  {
    SSLContext c = SSLContext.getInstance(CryptoSupport.getProtocolName(protocol));
    trustMgr = new TridiumX509TrustManager(secInfo, log);
    c.init(null, new TrustManager[] { trustMgr }, null);
    return c;
  }

  protected synchronized SSLSocketFactory factory()
    throws IOException
  {
    if (factory == null)
    {
      try { factory = createSSLContext(protocol).getSocketFactory(); }
      catch (IOException e) { throw e; }
      catch (Exception e) { throw new IOException("cannot make the TLS context: " + e, e); }
    }
    return factory;
  }

////////////////////////////////////////////////////////////////
// Sockets
////////////////////////////////////////////////////////////////

  public Socket createSocket(Socket s, String host, int port, boolean autoClose)
    throws IOException
  {
    SSLSocket ssl;
    synchronized (this)
    {
      SSLSocketFactory f = factory();
      if (trustMgr != null) trustMgr.setHost(host, port);
      ssl = (SSLSocket)f.createSocket(s, host, port, autoClose);
    }
    ssl.setEnabledProtocols(CryptoSupport.getEnabledProtocols(protocol, ssl.getEnabledProtocols()));
    return ssl;
  }

  public Socket createSocket(String host, int port) throws IOException { return createSocket(host, port, 0); }
  public Socket createSocket(InetAddress address, int port) throws IOException { return createSocket(address, port, 0); }

  public Socket createSocket(String host, int port, int timeout)
    throws IOException
  {
    Socket s = new Socket();
    s.connect(new InetSocketAddress(host, port), timeout);
    return createSocket(s, host, port, true);
  }

  public Socket createSocket(InetAddress address, int port, int timeout)
    throws IOException
  {
    Socket s = new Socket();
    s.connect(new InetSocketAddress(address, port), timeout);
    return createSocket(s, address.getHostName(), port, true);
  }

  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
    throws IOException
  {
    Socket s = new Socket();
    s.bind(new InetSocketAddress(localAddress, localPort));
    s.connect(new InetSocketAddress(host, port));
    return createSocket(s, host, port, true);
  }

  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
    throws IOException
  {
    Socket s = new Socket();
    s.bind(new InetSocketAddress(localAddress, localPort));
    s.connect(new InetSocketAddress(address, port));
    return createSocket(s, address.getHostName(), port, true);
  }

  public String[] getDefaultCipherSuites()
  {
    try { return factory().getDefaultCipherSuites(); }
    catch (IOException e) { return new String[0]; }
  }

  public String[] getSupportedCipherSuites()
  {
    try { return factory().getSupportedCipherSuites(); }
    catch (IOException e) { return new String[0]; }
  }

  protected ISecurityInfoProvider secInfo;
  protected TridiumX509TrustManager trustMgr;
  protected final String protocol;
  protected final ILogger log;
  private SSLSocketFactory factory;
}
