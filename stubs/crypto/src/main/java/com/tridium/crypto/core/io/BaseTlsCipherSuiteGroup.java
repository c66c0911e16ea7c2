// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.io;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * BaseTlsCipherSuiteGroup: the strong suites first, then the CBC
 * suites (with and without forward secrecy) that older clients need.
 */
public class BaseTlsCipherSuiteGroup
  extends TlsCipherSuiteGroup
{
  public String[] getCipherSuites()
  {
    ArrayList<String> acc = new ArrayList<String>(Arrays.asList(new StrongTlsCipherSuiteGroup().getCipherSuites()));
    acc.addAll(Arrays.asList(new String[]
    {
      "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
      "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
      "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
      "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
      "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
      "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
      "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
      "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
      "TLS_RSA_WITH_AES_256_GCM_SHA384",
      "TLS_RSA_WITH_AES_128_GCM_SHA256",
      "TLS_RSA_WITH_AES_256_CBC_SHA256",
      "TLS_RSA_WITH_AES_128_CBC_SHA256",
      "TLS_RSA_WITH_AES_256_CBC_SHA",
      "TLS_RSA_WITH_AES_128_CBC_SHA",
    }));
    return acc.toArray(new String[acc.size()]);
  }
}
