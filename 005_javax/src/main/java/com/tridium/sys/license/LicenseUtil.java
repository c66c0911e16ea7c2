package com.tridium.sys.license;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.baja.license.LicenseDatabaseException;
import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;

/**
 * LicenseUtil holds the helpers shared by the certificate and
 * license files: feature keys, dates, keys and signatures.
 */
public class LicenseUtil
{

////////////////////////////////////////////////////////////////
// Keys
////////////////////////////////////////////////////////////////

  /**
   * The lookup key of a feature: "vendor:name" in lower case,
   * so lookups ignore case.
   */
  public static String toKey(String vendor, String name)
  {
    // Both parts are lower-cased so lookups ignore case. For example, ("Vendor", "Foo") gives
    // "vendor:foo".
    return TextUtil.toLowerCase(vendor) + ':' + TextUtil.toLowerCase(name);
  }

////////////////////////////////////////////////////////////////
// Dates
////////////////////////////////////////////////////////////////

  /**
   * Parse a license date "yyyy-mm-dd" (local midnight) to millis.
   * "never" or null give Long.MAX_VALUE.  Anything else that
   * does not parse throws IllegalArgumentException.
   */
  public static long parseDate(String s)
  {
    // "never" is matched ignoring case and surrounding whitespace.
    if (s == null || s.trim().equalsIgnoreCase(NEVER)) return Long.MAX_VALUE;
    try
    {
      // A new format is made per call because SimpleDateFormat is not thread-safe. Non-lenient
      // parsing rejects a month of 13 or a day of 32 instead of rolling them over.
      SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN);
      f.setLenient(false);
      return f.parse(s.trim()).getTime();
    }
    catch(ParseException e)
    {
      throw new IllegalArgumentException("Invalid license date: " + s);
    }
  }

  /**
   * Format millis as a license date "yyyy-mm-dd";
   * Long.MAX_VALUE gives "never".
   */
  public static String formatDate(long millis)
  {
    if (millis == Long.MAX_VALUE) return NEVER;
    // The date is formatted in the default time zone, matching the local midnight that parseDate
    // returns.
    return new SimpleDateFormat(DATE_PATTERN).format(new Date(millis));
  }

////////////////////////////////////////////////////////////////
// Keys and signatures
////////////////////////////////////////////////////////////////

  /**
   * Decode an X.509 encoded public key (DSA, RSA or EC).
   */
  public static PublicKey toPublicKey(byte[] encoded)
    throws Exception
  {
    X509EncodedKeySpec spec = new X509EncodedKeySpec(encoded);
    // Each algorithm is tried in order, and the first KeyFactory that accepts the encoding wins.
    // If none does, the last failure becomes the cause.
    Exception last = null;
    for(int i=0; i<KEY_ALGORITHMS.length; ++i)
    {
      try
      {
        return KeyFactory.getInstance(KEY_ALGORITHMS[i]).generatePublic(spec);
      }
      catch(Exception e)
      {
        last = e;
      }
    }
    throw new LicenseDatabaseException("Invalid public key", last);
  }

  /**
   * Verify that signature signs the UTF-8 bytes of text
   * with the private key of the given public key.
   */
  public static boolean verify(String text, byte[] signature, PublicKey key)
    throws Exception
  {
    String alg = key.getAlgorithm();
    // Signature names use "ECDSA", not "EC", for elliptic curve keys, as in SHA1withECDSA.
    if (alg.equals("EC")) alg = "ECDSA";
    Signature sig = Signature.getInstance("SHA1with" + alg);
    sig.initVerify(key);
    // The signature covers the UTF-8 bytes, so the signer must have encoded the same text the same
    // way.
    sig.update(text.getBytes("UTF-8"));
    try
    {
      return sig.verify(signature);
    }
    catch(java.security.SignatureException e)
    {
      // a malformed signature does not verify
      return false;
    }
  }

  /**
   * The public key that signs the vendor certificates.  This
   * project ships no such key, so no vendor certificate can be
   * verified and every certificate loads as invalid.
   */
  public static PublicKey getMasterPublicKey()
    throws LicenseDatabaseException
  {
    throw new LicenseDatabaseException("No master public key to verify certificates");
  }

////////////////////////////////////////////////////////////////
// Canonical XML
////////////////////////////////////////////////////////////////

  /**
   * Encode an element in the canonical form that is signed:
   * no whitespace between tags, attributes in document order,
   * child elements, then the trimmed text.
   */
  public static String encode(XElem elem)
  {
    StringBuffer s = new StringBuffer();
    encode(elem, s);
    return s.toString();
  }

  private static void encode(XElem elem, StringBuffer s)
  {
    // Any change to the order or escaping here changes the bytes that are signed, and existing
    // signatures would stop verifying.
    s.append('<').append(elem.qname());
    for(int i=0; i<elem.attrSize(); ++i)
    {
      s.append(' ').append(elem.attrName(i)).append("=\"");
      escape(elem.attrValue(i), s);
      s.append('"');
    }
    s.append('>');
    XElem[] kids = elem.elems();
    for(int i=0; i<kids.length; ++i)
      encode(kids[i], s);
    String text = elem.string();
    // Text comes after the child elements and is trimmed, so whitespace around it does not change
    // the signed form.
    if (text != null) escape(text.trim(), s);
    s.append("</").append(elem.qname()).append('>');
  }

  private static void escape(String text, StringBuffer s)
  {
    for(int i=0; i<text.length(); ++i)
    {
      char c = text.charAt(i);
      switch(c)
      {
        case '&': s.append("&amp;"); break;
        case '<': s.append("&lt;"); break;
        case '>': s.append("&gt;"); break;
        case '"': s.append("&quot;"); break;
        // Apostrophes are left as is because attribute values are always written inside double
        // quotes here.
        default:  s.append(c);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static final String NEVER = "never";
  static final String DATE_PATTERN = "yyyy-MM-dd";
  static final String[] KEY_ALGORITHMS = { "DSA", "RSA", "EC" };
}
