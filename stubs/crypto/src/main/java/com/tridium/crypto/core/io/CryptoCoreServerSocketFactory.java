// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.util.ILogger;
import com.tridium.nre.security.ISecurityInfoProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Makes TLS server sockets that present a key entry of the runtime's key store: the one of the
 * alias given, or (no alias, or one that cannot serve) the first entry that can serve TLS
 * (CertUtils.isValidServerCert).  A cipher suite group limits the suites offered.
 */
public class CryptoCoreServerSocketFactory
  extends SSLServerSocketFactory
{
  public CryptoCoreServerSocketFactory(ISecurityInfoProvider secInfo, String protocol, String alias, ILogger log)
    throws Exception
  {
    this(secInfo, protocol, null, alias, log);
  }

  public CryptoCoreServerSocketFactory(ISecurityInfoProvider secInfo, String protocol, TlsCipherSuiteGroup group, String alias, ILogger log)
    throws Exception
  {
    this.protocol = protocol;
    this.group = group;
    this.log = log;
    ICoreKeyStore ks = CoreCryptoManager.get(secInfo, log).getKeyStore();
    String use = alias != null && ks.containsAlias(alias) && CertUtils.isValidServerCert(alias, ks) ? alias : null;
    for (Enumeration e = ks.aliases(); use == null && e.hasMoreElements(); )
    {
      String a = (String)e.nextElement();
      if (CertUtils.isValidServerCert(a, ks)) use = a;
    }
    if (use == null) throw new IOException("no key entry of the key store can serve TLS" + (alias == null ? "" : " (asked for " + alias + ")"));
    if (alias != null && !use.equals(alias) && log != null) log.warning("certificate " + alias + " cannot serve TLS, using " + use);
    this.alias = use;

    // the entry alone, in a store of this context's own
    char[] pw = Long.toHexString(System.nanoTime()).toCharArray();
    KeyStore one = KeyStore.getInstance("PKCS12");
    one.load(null, pw);
    Key key = ks.getKey(use, null);
    X509Certificate[] chain = ks.getCertificateChain(use);
    one.setKeyEntry(use, key, pw, chain);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(one, pw);
    SSLContext c = SSLContext.getInstance(CryptoSupport.getProtocolName(protocol));
    c.init(kmf.getKeyManagers(), null, null);
    factory = c.getServerSocketFactory();
  }

  /** The alias of the key entry that the sockets present. */
  public String getAlias() { return alias; }

  public ServerSocket createServerSocket(int port) throws IOException { return configure(factory.createServerSocket(port)); }
  public ServerSocket createServerSocket(int port, int backlog) throws IOException { return configure(factory.createServerSocket(port, backlog)); }

  public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress)
    throws IOException
  {
    return configure(factory.createServerSocket(port, backlog, bindAddress));
  }

  public String[] getDefaultCipherSuites() { return group != null ? group.getEnabledCipherSuites() : factory.getDefaultCipherSuites(); }
  public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }

  private ServerSocket configure(ServerSocket s)
  {
    SSLServerSocket ssl = (SSLServerSocket)s;
    ssl.setEnabledProtocols(CryptoSupport.getEnabledProtocols(protocol, ssl.getEnabledProtocols()));
    if (group != null) ssl.setEnabledCipherSuites(group.getEnabledCipherSuites());
    return ssl;
  }

  private final String protocol;
  private final TlsCipherSuiteGroup group;
  private final ILogger log;
  private final String alias;
  private final SSLServerSocketFactory factory;
}
