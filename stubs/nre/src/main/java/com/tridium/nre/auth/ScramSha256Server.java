// Stands in for a part this project does not ship (the boot library's authentication).
package com.tridium.nre.auth;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server side of SCRAM-SHA-256 (RFC 5802, RFC 7677) without channel binding: the user's
 * key, as the key factory gives it, is "salt:iterationCount:saltedPassword" with salt and
 * salted password in hex (a PBKDF2-HMAC-SHA256 password hash). createServerFinalMessage
 * throws when the client's proof does not match.
 */
public class ScramSha256Server
{
  /** Gives the key of a user. */
  public interface IUserKeyFactory
  {
    public String getUserKey(String username);
  }

  public ScramSha256Server(IUserKeyFactory keys)
  {
    this.keys = keys;
  }

  /** The user name of a client-first message ("n,,n=user,r=nonce"). */
  public static String extractUsername(String clientFirstMessage)
  {
    return attr(bare(clientFirstMessage), 'n').replace("=2C", ",").replace("=3D", "=");
  }

  public String createServerFirstMessage(String clientFirstMessage)
    throws Exception
  {
    clientFirstBare = bare(clientFirstMessage);
    String key = keys.getUserKey(extractUsername(clientFirstMessage));
    String[] k = key.split(":", 3);
    byte[] r = new byte[18];
    new SecureRandom().nextBytes(r);
    nonce = attr(clientFirstBare, 'r') + Base64.getEncoder().encodeToString(r);
    saltedPassword = hex(k[2]);
    serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(hex(k[0])) + ",i=" + k[1];
    return serverFirst;
  }

  public String createServerFinalMessage(String clientFinalMessage)
    throws Exception
  {
    String withoutProof = clientFinalMessage.substring(0, clientFinalMessage.lastIndexOf(",p="));
    if (!attr(clientFinalMessage, 'r').equals(nonce)) throw new SecurityException("SCRAM nonce mismatch");
    String authMessage = clientFirstBare + "," + serverFirst + "," + withoutProof;
    byte[] clientKey = hmac(saltedPassword, "Client Key");
    byte[] storedKey = MessageDigest.getInstance("SHA-256").digest(clientKey);
    byte[] signature = hmac(storedKey, authMessage);
    byte[] proof = Base64.getDecoder().decode(attr(clientFinalMessage, 'p'));
    if (proof.length != signature.length) throw new SecurityException("SCRAM proof invalid");
    for (int i=0; i<proof.length; ++i) proof[i] ^= signature[i];
    if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(proof), storedKey))
      throw new SecurityException("SCRAM proof invalid");
    return "v=" + Base64.getEncoder().encodeToString(hmac(hmac(saltedPassword, "Server Key"), authMessage));
  }

  static byte[] hmac(byte[] key, String text)
    throws Exception
  {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(text.getBytes("UTF-8"));
  }

  static String bare(String clientFirstMessage)
  {
    int i = clientFirstMessage.indexOf(',');
    return clientFirstMessage.substring(clientFirstMessage.indexOf(',', i + 1) + 1);
  }

  static String attr(String message, char name)
  {
    String[] parts = message.split(",");
    for (int i=0; i<parts.length; ++i)
      if (parts[i].length() > 1 && parts[i].charAt(0) == name && parts[i].charAt(1) == '=') return parts[i].substring(2);
    throw new IllegalArgumentException("SCRAM message without " + name + ": " + message);
  }

  static byte[] hex(String s)
  {
    byte[] b = new byte[s.length() / 2];
    for (int i=0; i<b.length; ++i) b[i] = (byte)Integer.parseInt(s.substring(2*i, 2*i + 2), 16);
    return b;
  }

  private final IUserKeyFactory keys;
  private String clientFirstBare, serverFirst, nonce;
  private byte[] saltedPassword;
}
