// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.cert;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

/**
 * NKey moves keys to and from strings, "algorithm:format:base 64 of the encoding" (private keys
 * PKCS#8, public keys X.509, secret keys raw), and describes a key as text.
 */
public class NKey
{
  public static String encodeToString(Key key)
  {
    return key.getAlgorithm() + ':' + key.getFormat() + ':' + Base64.getEncoder().encodeToString(key.getEncoded());
  }

  public static Key decodeFromString(String s)
    throws Exception
  {
    String[] f = s.split(":", 3);
    byte[] der = Base64.getMimeDecoder().decode(f[2]);
    if ("PKCS#8".equals(f[1])) return KeyFactory.getInstance(f[0]).generatePrivate(new PKCS8EncodedKeySpec(der));
    if ("X.509".equals(f[1])) return KeyFactory.getInstance(f[0]).generatePublic(new X509EncodedKeySpec(der));
    return new SecretKeySpec(der, f[0]);
  }

  public static String toString(Key key)
  {
    StringBuilder s = new StringBuilder();
    s.append(key instanceof PrivateKey ? "Private key" : key instanceof PublicKey ? "Public key" : "Secret key");
    s.append(": ").append(key.getAlgorithm());
    int bits = key instanceof PublicKey ? NX509Certificate.keySize((PublicKey)key)
      : key instanceof RSAPrivateCrtKey ? ((RSAPrivateCrtKey)key).getModulus().bitLength() : 0;
    if (bits > 0) s.append(", ").append(bits).append(" bits");
    s.append(", ").append(key.getFormat()).append('\n');
    if (key instanceof PublicKey)
      s.append("SHA1 fingerprint: ").append(NX509Certificate.fingerprint("SHA-1", key.getEncoded())).append('\n');
    return s.toString();
  }
}
