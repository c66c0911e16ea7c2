package javax.baja.security;

import com.tridium.nre.util.LegacyStorageUtil;
import com.tridium.util.PasswordUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.SecureRandom;

import javax.baja.io.BIContextEncodable;
import javax.baja.io.BITypeEncodable;
import javax.baja.nre.util.Base64;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIComparable;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPassword is a password value whose text is held
 * by a password encoder.
 */
public final class BPassword
  extends BSimple
  implements BIComparable, BIContextEncodable, BITypeEncodable
{
  /**
   * Get or create the password with the specified string.
   */
  public static final BPassword make(String password)
  {
    if (password == null) throw new NullPointerException();
    return new BPassword(password);
  }

  /**
   * Get or create the password with the specified string.
   */
  public static final BPassword make(char[] password)
  {
    if (password == null) throw new NullPointerException();
    return make(new String(password));
  }

  /**
   * Get or create the password with the specified string and encoding.
   */
  public static final BPassword make(String password, String encodingType)
  {
    if (password == null || encodingType == null) throw new NullPointerException();
    return new BPassword(password, encodingType);
  } // make

  /**
   * Get or create the password with the specified string and encoding.
   */
  public static final BPassword make(char[] password, String encodingType)
  {
    if (password == null || encodingType == null) throw new NullPointerException();
    return make(new String(password), encodingType);
  } // make

  public static final BPassword make(BAbstractPasswordEncoder encoder)
  {
    return new BPassword(encoder);
  } // make
  
  /**
   * Private constructor.
   */
  private BPassword(String password)
  {
    // Text that starts with "encoded[type]" is parsed as encoded; any other text is taken as clear
    // text and encrypted with AES-256.
    String encodingType = extractEncodingType(password);
    boolean parsing = true;

    if (encodingType == null)
    {
      encodingType = BAes256PasswordEncoder.ENCODING_TYPE;
      parsing = false;
    } // if

    try
    {

      this.encoder = BAbstractPasswordEncoder.make(encodingType);
    } // try

    catch (Exception e)
    {
      // Any failure to build the encoder, including a missing class, shows up as an unrecognized
      // type.
      throw new IllegalArgumentException("unrecognized encoding type: " + encodingType);
    } // catch

    try
    {
      if (parsing)
      {
        encoder.parse(stripEncodingType(password));
      } // if
      else
      {
        encoder.encode(password);
      } // else
    } // try

    catch (Exception e)
    {
      // The cause is dropped so that the password text cannot appear in the exception.
      throw new SecurityException();
    } // catch
  } // BPassword


  // Returns null if no encoding type found
  private final String extractEncodingType(String encodedData)
  {
    if (encodedData.startsWith("encoded["))
    {
      // The encoding type is the text between "encoded[" and the first "]", for example
      // "encoded[aes256/text]=x" gives "aes256/text".
      String[] entries = TextUtil.split(encodedData.substring(8), ']');

      if (entries.length > 0)
        return entries[0];
      else
        throw new BajaRuntimeException("unrecognized encoding type");
    } // if

    return null;
  } // extractEncodingType

  private final String stripEncodingType(String encodedData)
  {
    int startIndex = encodedData.indexOf("encoded[");
    // Returns the text after "]=" only when the prefix is at the start; otherwise the whole input
    // is returned.
    int endIndex = encodedData.indexOf("]=");

    if (startIndex == 0 && endIndex > 0)
    {
      return encodedData.substring(endIndex + 2);
    } // if

    return encodedData;
  } // stripEncodingType

  private BPassword(String password, String encodingType)
  {
    try
    {
      encoder = BAbstractPasswordEncoder.make(encodingType);
    } // try

    catch (Exception e)
    {
      throw new IllegalArgumentException("unrecognized encoding type: " + encodingType);
    } // catch

    try
    {

      encoder.encode(password);
    } // try

    catch (Exception e)
    {
      throw new SecurityException();
    } // catch
  } // BPassword

  private BPassword(BAbstractPasswordEncoder encoder)
  {
    this.encoder = encoder;
  } // BPassword

  /**
   * Get the password text, same as getValue().
   */
  public final String getString() { return getValue(); }

  public final String getValue() throws SecurityException
  {
    try
    {
      // Non-reversible encoders return 16 random bytes in Base64, so the result never matches the
      // stored text and differs on every call.
      if (encoder.isReversible())
        return encoder.getValue();
      else
      {
        // for non-reversible passwords,
        // return a random string
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.encode(bytes);
      } // else
    } // try

    catch (Exception e)
    {
      throw new SecurityException();
    } // catch
  } // getValue

  /**
   * Hash based on encodedValue
   */
  public final int hashCode() { return encoder.getEncodedValue().hashCode(); }

  /**
   * Equal based on encodedValue
   */
  public final boolean equals(Object o)
  {
    // Two passwords that hold the same text but use different IVs are not equal.
    if (o instanceof BPassword)
      return encoder.getEncodedValue().equals(((BPassword)o).encoder.getEncodedValue());
    else
      return false;
  }

  /**
   * This <code>BPassword</code> is always the same.
   */
  public final int compareTo(Object o) { return 0; }

  /**
   * Validate this password against the specified
   * clear text.
   */
  public final boolean validate(String s)
  {
    try
    {
      return encoder.validate(s);
    }
    catch (Exception e)
    {
      throw new SecurityException();
    } // catch
  }

  /**
   * The default string is "--password--".
   */
  public final String toString(Context cx) {return "--password--"; }

  /**
   * Encode to a data output stream.
   */
  public final void encode(DataOutput out) throws IOException
  {
    out.writeUTF(encodeToString());
  }

  /**
   * Encode to a data output stream.
   */
  public final void encode(DataOutput out, Context cx) throws IOException
  {
    out.writeUTF(encodeToString(cx));
  }

  /**
   * Decode from a data input stream.
   */
  public final BObject decode(DataInput in) throws IOException
  {
    String encoded = in.readUTF();

    // An empty string decodes to the shared DEFAULT instance.
    if (encoded.equals(""))
      return DEFAULT;
    else
      return decodeFromString(encoded);
  } // decode

  /**
   * Decode from a data input stream.
   */
  public final BObject decode(DataInput in, Context cx) throws IOException
  {
    String encoded = in.readUTF();

    if (encoded.equals(""))
      return DEFAULT;
    else
      return decodeFromString(encoded, cx);
  } // decode

////////////////////////////////////////////////////////////////
// String Encoding
////////////////////////////////////////////////////////////////

  /**
   * Encode the encoder's portable form with the legacy storage encoding.
   */
  public final String encodeToString()
    throws IOException
  {
    try
    {
      // The portable form is decrypted clear text when the encoder is reversible, and it is
      // wrapped only by the legacy storage encoding.
      return LegacyStorageUtil.encode(getPasswordEncoder().getPortableEncoding());
    } // try
    catch (Exception e)
    {
      throw new IOException();
    } // catch
  } // encodeToString

  /**
   * Encode using the context's facets to choose between the substitute
   * password, the portable form and the encoded form.
   */
  public final String encodeToString(Context cx)
    throws IOException
  {
    // Use the substitute password when the BBoolean facet 'skipEncodingSensitive' is true & is reversible
    if ((cx != null) && (this != PasswordUtil.SUBSTITUTE_PASSWORD))
    {
      BObject facet = cx.getFacet("skipEncodingSensitive");
      if ((BBoolean.TRUE == facet) && getPasswordEncoder().isReversible())
        return PasswordUtil.SUBSTITUTE_PASSWORD.encodeToString(cx);
    } // if

    // Return the encoded form if not reversible or the 'encodingMode' facet is set to 'encrypt'
    BString key = null;
    BFacets facets = null;

    if (cx != null)
    {
      facets = cx.getFacets();
    }
    if (facets != null)
    {
      // Any non-BString value under "encodingMode" makes this cast throw a ClassCastException.
      key = (BString)facets.getFacet("encodingMode");
    }
    if (!getPasswordEncoder().isReversible() || ((key != null) && key.equals(BString.make("encrypt"))))
    {
      // The output has the form "encoded[type]=iv:cipher", which the one-argument constructor can
      // parse again.
      return LegacyStorageUtil.encode("encoded[" + encoder.getEncodingType() + "]=" + encoder.getEncodedValue());
    } // if
    else
    {
      return encodeToString();
    } // else
  } // encodeToString

  /**
   * Decode without a context.
   */
  public final BObject decodeFromString(String encoded)
    throws IOException
  {
    return decodeFromString(encoded, null);
  } // decodeFromString

  /**
   * Load a BPassword from legacy storage encoded content.
   */
  public final BObject decodeFromString(String encoded, Context cx)
    throws IOException
  {
    if (encoded.equals(""))
      return DEFAULT;
    else
    {
      // Goes through make, so text without the "encoded[...]" prefix is encrypted again with a new
      // IV.
      return BPassword.make(LegacyStorageUtil.decode(encoded));
    } // else
  } // decodeFromString

  public final String getEncodingType()
  {
    return encoder.getEncodingType();
  }

  public final BAbstractPasswordEncoder getPasswordEncoder()
  {
    return encoder;
  } // getPasswordEncoder

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  /**
   * DEFAULT holds an encrypted empty string, so building it at class load needs the key ring to be
   * available.
   */
  public static final BPassword DEFAULT = new BPassword("");
  public static final Type TYPE = Sys.loadType(BPassword.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BAbstractPasswordEncoder encoder;
}
