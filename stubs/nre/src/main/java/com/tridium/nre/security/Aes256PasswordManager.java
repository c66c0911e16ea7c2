// Stands in for a part this project does not ship (the boot library beneath the core).
package com.tridium.nre.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import javax.baja.nre.util.ByteArrayUtil;

/**
 * Encrypts and decrypts password text with AES-256 in CBC mode with
 * PKCS#5 padding, keyed by a KeyRing.  The 16 byte IV is passed as hex.
 */
public class Aes256PasswordManager
{
  /**
   * Return the manager for the key ring.
   */
  public static Aes256PasswordManager getManager(KeyRing keyRing)
  {
    if (keyRing == null) throw new IllegalStateException("No key ring loaded");
    return new Aes256PasswordManager(keyRing);
  }

  private Aes256PasswordManager(KeyRing keyRing)
  {
    this.keyRing = keyRing;
  }

  /**
   * Encrypt the UTF-8 bytes of value.
   */
  public byte[] encrypt(String value, String ivHex)
    throws GeneralSecurityException
  {
    return cipher(Cipher.ENCRYPT_MODE, ivHex).doFinal(value.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Decrypt hex cipher text back to the string.
   */
  public String decrypt(String cipherHex, String ivHex)
    throws GeneralSecurityException
  {
    byte[] plain = cipher(Cipher.DECRYPT_MODE, ivHex).doFinal(ByteArrayUtil.hexStringToBytes(cipherHex));
    return new String(plain, StandardCharsets.UTF_8);
  }

  private Cipher cipher(int mode, String ivHex)
    throws GeneralSecurityException
  {
    byte[] iv = ByteArrayUtil.hexStringToBytes(ivHex);
    if (iv.length != 16) throw new IllegalArgumentException("IV must be 16 bytes");
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(mode, keyRing.getSecretKey(), new IvParameterSpec(iv));
    return c;
  }

  private final KeyRing keyRing;
}
