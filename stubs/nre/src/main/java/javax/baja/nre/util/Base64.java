// Stands in for a part this project does not ship (the boot library beneath the core).
package javax.baja.nre.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encodes bytes to text and back (RFC 4648 alphabet, with padding).
 */
public class Base64
{
  /**
   * Encode the bytes as a single line of base64 text.
   */
  public static String encode(byte[] bytes)
  {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * Encode the bytes as base64 text broken into lines of at most
   * lineLength characters (joined by '\n'); lineLength &lt;= 0 gives one line.
   */
  public static String encode(byte[] bytes, int lineLength)
  {
    String s = encode(bytes);
    if (lineLength <= 0 || s.length() <= lineLength) return s;
    StringBuilder b = new StringBuilder(s.length() + s.length() / lineLength + 1);
    for (int i = 0; i < s.length(); i += lineLength)
    {
      if (i > 0) b.append('\n');
      b.append(s, i, Math.min(s.length(), i + lineLength));
    }
    return b.toString();
  }

  /**
   * Encode the UTF-8 bytes of the string.
   */
  public static String encode(String s)
  {
    return encode(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Decode base64 text; line breaks and other whitespace are skipped.
   * Any other character outside the alphabet is an IllegalArgumentException.
   */
  public static byte[] decode(String s)
  {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      if (!Character.isWhitespace(c)) sb.append(c);
    }
    return java.util.Base64.getDecoder().decode(sb.toString());
  }

  /**
   * Decode base64 text to bytes and read them as UTF-8.
   */
  public static String decodeToString(String s)
  {
    return new String(decode(s), StandardCharsets.UTF_8);
  }
}
