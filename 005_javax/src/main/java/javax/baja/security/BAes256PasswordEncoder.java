package javax.baja.security;

import com.tridium.nre.security.Aes256PasswordManager;
import com.tridium.sys.Nre;

import java.security.SecureRandom;

import javax.baja.agent.BIAgent;
import javax.baja.util.ByteArrayUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAes256PasswordEncoder
  extends BAbstractPasswordEncoder
  implements BIAgent
{
  /**
   * Encode the specified text.
   */
  public final void encode(String value) throws Exception
  {
    // A fresh 16-byte random IV is made on every encode, so encoding the same text twice gives
    // different output.
    byte[] random = new byte[16];
    new SecureRandom().nextBytes(random);

    iv = ByteArrayUtil.toHexString(random);
    Aes256PasswordManager mgr = Aes256PasswordManager.getManager(Nre.getSecurityInfoProvider().getKeyRing());
    // The IV is passed as hex text, and the cipher is stored as hex as well.
    cipher = ByteArrayUtil.toHexString(mgr.encrypt(value, iv));
  } // encode

  /**
   * Parse previously encoded password value.
   */
  public final void parse(String value) throws Exception
  {
    // The text is split at the first colon into IV and cipher; text with no colon is taken as
    // clear text and encrypted.
    int i = value.indexOf(":");

    if (i == -1)
    {
      encode(value);
    } // if
    else
    {
      iv = value.substring(0, i);
      cipher = value.substring(i + 1);
    } // else
  } // parse

  /**
   * Get the decrypted text.
   */
  public final String getValue() throws Exception
  {
    Aes256PasswordManager mgr = Aes256PasswordManager.getManager(Nre.getSecurityInfoProvider().getKeyRing());
    return mgr.decrypt(cipher, iv);
  }

  /**
   * Get the encoding type.
   */
  public final String getEncodingType()
  {
    return ENCODING_TYPE;
  }

  /**
   * Yes, this is reversible.
   */
  public final boolean isReversible()
  {
    return true;
  }

  /**
   * Validate the password value.
   */
  public final boolean validate(String value) throws Exception
  {
    try
    {
      // This compares the decrypted text to the clear text, so a changed key ring makes validation
      // fail.
      return value.equals(getValue());
    } // try
    catch (SecurityException e)
    {
      // A value that cannot be decrypted does not match
      return false;
    } // catch
  }

  /**
   * Get the encoded value as iv:cipher.
   */
  public final String getEncodedValue()
  {
    // This format is what parse reads back, with the IV first and the cipher second.
    return iv + ':' + cipher;
  }

  /**
   * Get the portable encoding of the password.
   */
  public final String getPortableEncoding() throws Exception
  {
    try
    {
      // The portable form is the decrypted clear text, so it can be re-encrypted under another key
      // ring.
      return getValue();
    } // try
    catch (SecurityException e)
    {
      // In cases where the encoded password cannot be decrypted return the encoding
      return getEncodedValue();
    } // catch
  } // getPortableEncoding

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAes256PasswordEncoder.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final String ENCODING_TYPE = "aes256/text";

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private String cipher;
  private String iv;

} // BAes256PasswordEncoder
