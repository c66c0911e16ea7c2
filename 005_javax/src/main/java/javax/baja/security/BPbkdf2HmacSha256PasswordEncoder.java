package javax.baja.security;

import com.tridium.nre.auth.Pbkdf2HmacSha256;
import com.tridium.nre.auth.SecurityUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.baja.agent.BIAgent;
import javax.baja.util.ByteArrayUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A PBKDF2 password hashing function with an HmacSHA256 pseudo random function
 * Salt is a 16 byte value and dkValue is a 32 byte value.
 * <p>Fields to be encoded/decoded:
 * <p>Salt: as a hex string
 * <p>iteration count(int)
 * <p>dkValue (32 bytes): the derived key is 32 bytes in length.
 * <p>The fields are stored as followed:
 * <p>[salt]:[iterationCount]:[dkValue]
 * <p>Allow restoring of PBKDF2 object to get values.
 *
 */

public final class BPbkdf2HmacSha256PasswordEncoder
  extends BAbstractPasswordEncoder
  implements BIAgent
{

  public final Type getType() { return TYPE; }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  public static final Type TYPE =
      Sys.loadType(BPbkdf2HmacSha256PasswordEncoder.class);

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

  public static final String ENCODING_TYPE = "pbkdf2hmacsha256/text";

  /**
   * 32 bytes becomes 64 hex characters in key.
   */
  private static final int DK_LEN = 32; //derived key lenght
  /**
   * Iteration count given to encode(String) and makeFake.
   */
  private static final int ITERATION_COUNT = 4096;

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private String salt; //hex string
  private String key;  //32 bytes in length
  private int iterationCount;

  /**
   * Default constructor.
   */
  public BPbkdf2HmacSha256PasswordEncoder()
  {
  }

  /**
   * Perform an PBKDF2 encoding using a random 16 byte salt.
   *
   * @param value Raw password
   * @throws Exception
   */
  public final void encode(String value) throws Exception
  {
    // A fresh 16-byte random salt on each call, so the same password gives a different value each
    // time.
    byte[] saltBfr = new byte[16];
    SecureRandom sr = new SecureRandom();
    sr.nextBytes(saltBfr);

    this.salt = ByteArrayUtil.toHexString(saltBfr);
    this.iterationCount = ITERATION_COUNT;

    byte[] dk = Pbkdf2HmacSha256.deriveKey(saltBfr, iterationCount, value, DK_LEN);
    this.key = TextUtil.bytesToHexString(dk);
  }

  /**
   * Perform an PBKDF2 encoding using the given salt and iteration count.
   *
   * @param value raw password
   * @param salt salt to diversify password, as a hex string.
   * @param iterationCount iteration count.
   * @throws Exception
   */
  public final void encode(String value, String salt, int iterationCount)
    throws Exception
  {
    // The salt must be hex text, since it is turned back into bytes for key derivation.
    this.salt = salt;
    this.iterationCount = iterationCount;
    this.key = TextUtil.bytesToHexString(
      Pbkdf2HmacSha256.deriveKey(ByteArrayUtil.hexStringToBytes(salt),
      iterationCount, value, DK_LEN));
  }

  /**
   * Parse the string representation.
   */
  public final void parse(String str)
    throws IllegalArgumentException
  {
// [salt]:[iterationCount]:[key]
    try
    {
      // Expects salt:iterationCount:key. If a colon is missing, substring throws an index
      // exception, which the NumberFormatException catch does not cover.
      int sep1 = str.indexOf(":");
      int sep2 = str.indexOf(":", sep1+1);

      this.salt = str.substring(0,sep1);
      this.iterationCount = Integer.parseInt(str.substring(sep1+1, sep2));
      // The key is everything after the second colon, so it may itself contain colons.
      this.key = str.substring(sep2+1);
    }
    catch (NumberFormatException x)
    {
      throw new IllegalArgumentException("error parsing key");
    }
  }

  /**
   * Format: salt:iterationCount:key
   * Return string representation.
   */
  public final String getValue()
  {
    // Must match the layout read by parse and by BPasswordHistory.initSaltAndIterationCount.
    return (salt + ':' + iterationCount + ':' + key);
  }

  /**
   * Return string specifying the encoding type.  Encoding
   * types are user defined, and ideally should be unique
   * across sites.  An example of an encoding type:
   * <code>pbkdf2hmacsha256/text</code>.
   */
  public final String getEncodingType()
  {
    return ENCODING_TYPE;  //PBKDF2 is a one-way hash
  }

//////////////////////////////////////////////////////////////////////////
//  Misc methods
//////////////////////////////////////////////////////////////////////////

  /**
   * Return true if the specified password is
   * equivalent to this password encoding.
   */
  public final boolean validate(String value)
  {
    try
    {
      // Derives the key again from the stored salt and iteration count, then compares through
      // SecurityUtil.equals.
      return SecurityUtil.equals(TextUtil.bytesToHexString(Pbkdf2HmacSha256.deriveKey(
      ByteArrayUtil.hexStringToBytes(salt), iterationCount, value, DK_LEN)), key);
    }
    catch (Exception x)
    {
      // Any derivation failure is reported as a failed validation.
      x.printStackTrace();
    }

    return false;
  }

  /**
   * Return true if the encoding is reversible.  Reversible encodings
   * support decoding back to the original value using getDecodedValue().
   *
   * @return true if the encoding is reversible
   */
  public final boolean isReversible()
  {
    // A one-way hash, so BPasswordHistory cannot use it as an input to add and treats it as always
    // contained in contains.
    return false;
  }

  /**
   * Return an encoded value if this is a one-way hash.  If this is
   * reversible, then return the string value returned by getValue().
   *
   * @return an encoded value if this is a one-way hash; the string value
   * returned by getValue() if this is reversible.
   */
  public final String getEncodedValue()
  {
    return getValue();
  }

//////////////////////////////////////////////////////////////////////////
//  PBKDF2 specific functionality
//////////////////////////////////////////////////////////////////////////

  /**
   * The salt used for the algorithm, encoded as a hex string.
   */
  public final String getSalt()
  {
    return salt;
  }

  /**
   * The iteration count used for the algorithm.
   */
  public final int getIterationCount()
  {
    return iterationCount;
  }

//////////////////////////////////////////////////////////////////////////
//  Static methods
//////////////////////////////////////////////////////////////////////////

  /**
   * This creates an encoder that has a random key and a fake salt and
   * iteration count attached to it.  The salt is derived from the given
   * value, so the same value always yields the same salt.  This can be
   * used when a caller tries to find an account that does not exist, so
   * that external users cannot use timing attacks to determine if an
   * account exists or not.
   *
   * @param password to create fake password from.
   * @return an encoder with a bogus salt and iteration count.
   */
  public static final BPbkdf2HmacSha256PasswordEncoder makeFake(String password)
  {
    // The key is random, so no password will validate against this encoder.
    byte[] key = new byte[DK_LEN];
    SecureRandom sr = new SecureRandom();
    sr.nextBytes(key);

    BPbkdf2HmacSha256PasswordEncoder fakePW =
      new BPbkdf2HmacSha256PasswordEncoder();

    fakePW.key = TextUtil.bytesToHexString(key);

    try
    {
      // The salt is SHA-256 of the given value in hex, so the same input always gives the same
      // fake salt.
      MessageDigest md = MessageDigest.getInstance("Sha-256");
      fakePW.salt = TextUtil.bytesToHexString(md.digest(password.getBytes()));
      fakePW.iterationCount = ITERATION_COUNT;
    }
    catch (NoSuchAlgorithmException x)
    {
      throw new UnsupportedOperationException(x.getLocalizedMessage());
    }

    return fakePW;
  }

}
