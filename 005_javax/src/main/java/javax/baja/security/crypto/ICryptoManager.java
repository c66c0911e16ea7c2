package javax.baja.security.crypto;

import javax.baja.io.net.IClientSocketFactory;
import javax.baja.io.net.IServerSocketFactory;

/**
 * ICryptoManager
 *
 */
public interface ICryptoManager
{

  /** 
   * Return the backing store for trusted certificates.
   * <p/>
   * In a station, the certificate store is a service 
   * and should be called in the following manner <p/>
   * <code>
   *   Type type = Sys.getType("platCrypto:CertManagerService");<br>
   *   ICryptoManager instance = (ICryptoManager)Sys.getService(type);
   * </code>
   *
   */
  public IKeyStore getTrustStore()
    throws Exception;

  /** 
   * Return the backing store for personal certificates.
   * <p/>
   * In a station, the certificate store is a service 
   * and should be called in the following manner <p/>
   * <code>
   *   Type type = Sys.getType("platCrypto:CertManagerService");<br>
   *   ICryptoManager instance = (ICryptoManager)Sys.getService(type);
   * </code>
   *
   */
  public IKeyStore getKeyStore()
    throws Exception;

  /**
   * Get a server socket factory.
   *
   */
  public IServerSocketFactory getServerSocketFactory( BSslTlsEnum protocolVersion, boolean requireClientAuth, String clientId )
    throws Exception;

  /**
   * Get a client socket factory.
   *
   */
  public IClientSocketFactory getClientSocketFactory( BSslTlsEnum protocolVersion )
    throws Exception;

  /**
   * Get a client socket factory class name.
   *
   */
  public String getClientSocketFactoryClass( BSslTlsEnum protocolVersion )
    throws Exception;

}
