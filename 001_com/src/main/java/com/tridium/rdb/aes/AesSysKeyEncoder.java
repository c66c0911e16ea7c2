/*
 * Encrypts and decrypts short strings such as user PINs with AES in CBC mode with PKCS5 padding,
 * under a raw key supplied by the caller. Each encryption uses a fresh IV that the cipher picks,
 * and the IV travels with the ciphertext as hex text so decrypt can rebuild it. The key can be
 * replaced later through setSecretKey, and both cipher methods read whichever key is current.
 */
package com.tridium.rdb.aes;

import com.tridium.rdb.exception.PasswordCipherException;

import javax.baja.log.Log;
import javax.baja.nre.util.ByteArrayUtil;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesSysKeyEncoder 
{
  public AesSysKeyEncoder(byte[] secretKey)
  {
	try
	{
		this.secretKey = secretKey;
	} 
	catch (Exception e) 
	{
	  LOG.error("Problem in initializing class.", e);
	  throw new PasswordCipherException("Problem in initializing specification.");
	}	   
  }
  
  // Result format: hex(iv) + ":" + hex(ciphertext)
  public synchronized String encrypt(String userPin) throws Exception 
  {
	// No IV is passed to init, so the provider generates a random one; it must be read back from
	// the cipher parameters because decrypt needs it.
	final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
	cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey, SECRET_KEY_ALGORITHM));
	 
	byte[] ivByte = ((IvParameterSpec)cipher.getParameters().getParameterSpec(ivParameterSpecClass == null ? (ivParameterSpecClass = AesSysKeyEncoder.classForName("javax.crypto.spec.IvParameterSpec")) : ivParameterSpecClass)).getIV();
	byte[] decryptedPass = cipher.doFinal(userPin.getBytes(UTF_8));
	// Example: a 16-byte IV gives 32 hex digits, and a 4-byte PIN pads to one 16-byte block,
	// another 32 digits, so the result is 65 characters with the colon.
	return new StringBuffer().append(ByteArrayUtil.toHexString(ivByte)).append(":").append(ByteArrayUtil.toHexString(decryptedPass)).toString();	
  }

  public synchronized String decrypt(String decodedText)  throws Exception 
  {   
	String userPin = null;
	
	try
	{
		 String[] values = decodedText.split(":");
		 // This throw is caught below and rethrown as a PasswordCipherException, the same as any
		 // hex, key or padding failure.
		 if (values.length != 2) throw new PasswordCipherException("User Pin cannot be decrypted.");
		 byte[] encryptedPass = ByteArrayUtil.hexStringToBytes(values[1]);
		 SecretKeySpec key = new SecretKeySpec(secretKey, SECRET_KEY_ALGORITHM);
		 
		 byte[] ivByte= ByteArrayUtil.hexStringToBytes(values[0]);
		 IvParameterSpec ivspec = new IvParameterSpec(ivByte);
		 
		 final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		 cipher.init(Cipher.DECRYPT_MODE, key, ivspec);
		 userPin =  new String(cipher.doFinal(encryptedPass), UTF_8);
		 
	 }
	 catch(Exception e)
	 {
		  LOG.error("Problem in parsing, probably the text is bad.", e);
		  throw new PasswordCipherException("Problem in initializing specification.");
	 }

	 return userPin;
  }
  
 
  public void setSecretKey(byte[] key)
  {
	this.secretKey = key;
  }
  
  private byte[] secretKey;
 
  private static final String UTF_8 = "UTF-8";
  private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
  private static final String SECRET_KEY_ALGORITHM = "AES";
  private static final Log LOG = Log.getLog("rdb");

  /**
   * Loaded on the first encrypt and reused; classForName turns a missing class into a
   * NoClassDefFoundError.
   */
  static Class ivParameterSpecClass;
  
  static Class classForName(String typeName)
  {
    try
    {
      return Class.forName(typeName);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
	
 }
