// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.io;

import java.util.ArrayList;
import java.util.List;

/**
 * What TLS settings and cipher suite names mean: the protocol of a setting's tag ("tlsv1",
 * "tlsv1_1", "tlsv1_2": that version or a later one), and the parts of a suite's standard name
 * (key exchange, encryption, its bits, message authentication).
 */
public class CryptoSupport
{
  /** The SSLContext protocol for a tag: the JDK's TLS, which negotiates the highest version both ends have. */
  public static String getProtocolName(String tag)
  {
    return "TLS";
  }

  /** The protocols of those given that the tag allows (its version and later ones). */
  public static String[] getEnabledProtocols(String tag, String[] protocols)
  {
    int min = minor(tag == null ? "" : tag.replace("tlsv", "TLSv").replace('_', '.'));
    List r = new ArrayList();
    for (int i=0; i<protocols.length; ++i)
      if (protocols[i].startsWith("TLSv") && minor(protocols[i]) >= min) r.add(protocols[i]);
    return (String[])r.toArray(new String[r.size()]);
  }

  /** "ECDHE_RSA" of "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"; TLS 1.3 suites exchange keys by ECDHE. */
  public static String getKeyExchangeCipher(String suite)
  {
    int w = suite.indexOf("_WITH_");
    return w < 0 ? "ECDHE" : suite.substring(4, w);
  }

  /** "AES_128_GCM" of "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256". */
  public static String getEncryptionCipher(String suite)
  {
    int w = suite.indexOf("_WITH_");
    String rest = w < 0 ? suite.substring(4) : suite.substring(w + 6);
    int mac = rest.lastIndexOf('_');
    return mac < 0 ? rest : rest.substring(0, mac);
  }

  /** "SHA256" of "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256". */
  public static String getMessageAuthCipher(String suite)
  {
    return suite.substring(suite.lastIndexOf('_') + 1);
  }

  /** The key bits of the suite's encryption: 128 of AES_128, 256 of CHACHA20, 168 of 3DES, 0 of NULL. */
  public static int getEncryptionBits(String suite)
  {
    String enc = getEncryptionCipher(suite);
    if (enc.startsWith("CHACHA20")) return 256;
    if (enc.startsWith("3DES")) return 168;
    String[] parts = enc.split("_");
    for (int i=0; i<parts.length; ++i)
      if (parts[i].matches("\\d+")) return Integer.parseInt(parts[i]);
    return 0;
  }

  private static int minor(String protocol)
  {
    if (!protocol.startsWith("TLSv")) return 0;
    String v = protocol.substring(4);
    return v.equals("1") ? 0 : v.startsWith("1.") ? Integer.parseInt(v.substring(2)) : 0;
  }
}
