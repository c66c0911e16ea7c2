package javax.baja.security;

import com.tridium.nre.auth.SecurityUtil;

import javax.baja.agent.BIAgent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPlainPasswordEncoder is an implementation of password encoding/
 * decoding that just returns the given password unchanged.
 *
 * @see javax.baja.security.BIPasswordEncoder
 */
public final class BPlainPasswordEncoder
  extends BAbstractPasswordEncoder
  implements BIAgent
{

  public static final Type TYPE = Sys.loadType(BPlainPasswordEncoder.class);
  public final Type getType() { return TYPE; }

  public final void encode(String decodedValue)
  {
    // The value is stored exactly as given, so the encoded form and the decoded form are the same
    // string.
    this.value = decodedValue;
  }

  public final void parse(String encodedValue)
    throws IllegalArgumentException
  {
    // Any string is accepted as-is; nothing is checked, so no IllegalArgumentException is thrown
    // here.
    this.value = encodedValue;
  }

  public final String getValue() { return value; }


  /**
   * Returns "plain/text".
   *
   * @see #getPortableEncoding()
   */
  public final String getEncodingType() { return ENCODING_TYPE; }

  /**
   * Return true.
   */
  public final boolean isReversible() { return true; }

  /**
   * Return true if the internal value is equal to the password.
   */
  public final boolean validate(String password)
  {
    // The comparison goes through SecurityUtil.equals rather than String.equals. A null value is
    // compared as-is.
    if (SecurityUtil.equals(password, value)) return true;
    
    return false;
  }

  /**
   * Return the password.
   */
  public final String getEncodedValue() { return value; }

  /**
   * Return the password.
   */
  public final String getPortableEncoding() { return value; }


  /**
   * Identity encoding type "plain/text"
   */
  public final static String ENCODING_TYPE = "plain/text";


  /** Constructor. */
  public BPlainPasswordEncoder()
  {
    init();
  }

  private void init()
  {
    // The value stays null until encode or parse is called.
    this.value = null;
  }

  ////////////////////////////////////////////////////
  //fields
  ////////////////////////////////////////////////////

  private String value;

}
