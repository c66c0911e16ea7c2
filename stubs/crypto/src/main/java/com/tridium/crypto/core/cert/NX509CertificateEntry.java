// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.cert;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * NX509CertificateEntry is an entry of a key store: its alias, its certificate chain (the
 * entry's own certificate first) and, where it is at hand, the private key of the first
 * certificate.  It travels as a string without the key: the alias, then each certificate,
 * separated by spaces.
 */
public class NX509CertificateEntry
{
  public static NX509CertificateEntry make(String alias, X509Certificate[] chain, PrivateKey key)
  {
    return new NX509CertificateEntry(alias, chain, key);
  }

  public static NX509CertificateEntry decodeFromString(String s)
    throws Exception
  {
    String[] f = s.split(" ");
    X509Certificate[] chain = new X509Certificate[f.length - 1];
    for (int i=1; i<f.length; ++i) chain[i-1] = NX509Certificate.decodeFromString(f[i]);
    return new NX509CertificateEntry(URLDecoder.decode(f[0], "UTF-8"), chain, null);
  }

  public String encodeToString()
    throws Exception
  {
    StringBuilder s = new StringBuilder(URLEncoder.encode(alias == null ? "" : alias, "UTF-8"));
    for (int i=0; i<chain.length; ++i) s.append(' ').append(NX509Certificate.encodeToString(chain[i]));
    return s.toString();
  }

  public String getAlias() { return alias; }
  public PrivateKey getPrivateKey() { return key; }
  public X509Certificate[] getCertificateChain() { return chain; }
  public int getCertificateCount() { return chain.length; }
  public NX509Certificate getCertificate(int i) { return NX509Certificate.make(chain[i]); }
  public String toString() { return alias; }

  private NX509CertificateEntry(String alias, X509Certificate[] chain, PrivateKey key)
  {
    this.alias = alias;
    this.chain = chain;
    this.key = key;
  }

  private final String alias;
  private final X509Certificate[] chain;
  private final PrivateKey key;
}
