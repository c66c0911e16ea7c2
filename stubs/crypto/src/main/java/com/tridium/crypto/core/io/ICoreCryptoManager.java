// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.io;

/**
 * ICoreCryptoManager gives the key store (this host's own keys and certificates), the trust
 * store (the certificates it trusts), the host exemptions and the installed providers.
 */
public interface ICoreCryptoManager
{
  public ICoreKeyStore getKeyStore() throws Exception;
  public ICoreKeyStore getTrustStore() throws Exception;
  public ICoreExemptionStore getExemptionStore() throws Exception;
  public ICoreProviderInfo getProviderInfo() throws Exception;
  /** Whether what goes to and from the stores is protected on its way (always, for a local one). */
  public boolean isSecure();
}
