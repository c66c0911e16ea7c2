/*
 * Adds String-keyed forms of the ICryptoManager socket-factory methods, so a caller can pass a
 * protocol tag such as a BTlsEnum tag; CertManagerFactory.getInstanceEx returns this type.
 */
package javax.baja.security.crypto;

import com.tridium.crypto.core.io.TlsCipherSuiteGroup;

import javax.baja.io.net.IClientSocketFactory;
import javax.baja.io.net.IServerSocketFactory;

/**
 *  ICryptoManagerEx adds additional functionality to ICryptoManager
 *
 */
public interface ICryptoManagerEx extends ICryptoManager
{

  public IServerSocketFactory getServerSocketFactory( String protocolVersion, boolean requireClientAuth, String clientId )
    throws Exception;

  /**
   * Like the three-argument form, but also takes a cipher suite group.
   */
  public IServerSocketFactory getServerSocketFactory( String protocolVersion, TlsCipherSuiteGroup cipherSuiteGroup, boolean requireClientAuth, String clientId )
    throws Exception;

  public IClientSocketFactory getClientSocketFactory( String protocolVersion )
    throws Exception;

  public String getClientSocketFactoryClass( String protocolVersion )
    throws Exception;
}
