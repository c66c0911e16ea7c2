// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.io;

/**
 * StrongTlsCipherSuiteGroup: forward-secret (ECDHE/DHE) AEAD suites
 * only, and the TLS 1.3 suites.
 */
public class StrongTlsCipherSuiteGroup
  extends TlsCipherSuiteGroup
{
  public String[] getCipherSuites()
  {
    return new String[]
    {
      "TLS_AES_256_GCM_SHA384",
      "TLS_AES_128_GCM_SHA256",
      "TLS_CHACHA20_POLY1305_SHA256",
      "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
      "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
      "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
      "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
      "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
      "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
      "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
      "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
    };
  }
}
