// Stands in for a part this project does not ship (the boot library beneath the core).
package javax.baja.nre.util;

import java.util.ArrayList;

/**
 * TextUtil holds small string helpers.  Case changes here are done on
 * ASCII letters only, so they do not depend on the default locale.
 */
public class TextUtil
{
  /**
   * Lower-case the ASCII letters of s.
   */
  public static String toLowerCase(String s)
  {
    char[] c = null;
    for (int i=0; i<s.length(); ++i)
    {
      char ch = s.charAt(i);
      if (ch >= 'A' && ch <= 'Z')
      {
        if (c == null) c = s.toCharArray();
        c[i] = (char)(ch + ('a' - 'A'));
      }
    }
    return c == null ? s : new String(c);
  }

  /**
   * Lower-case c if it is an ASCII letter.
   */
  public static char toLowerCase(char c)
  {
    return (c >= 'A' && c <= 'Z') ? (char)(c + ('a' - 'A')) : c;
  }

  /**
   * Upper-case the ASCII letters of s.
   */
  public static String toUpperCase(String s)
  {
    char[] c = null;
    for (int i=0; i<s.length(); ++i)
    {
      char ch = s.charAt(i);
      if (ch >= 'a' && ch <= 'z')
      {
        if (c == null) c = s.toCharArray();
        c[i] = (char)(ch - ('a' - 'A'));
      }
    }
    return c == null ? s : new String(c);
  }

  /**
   * Return s with its first character in upper case.
   */
  public static String capitalize(String s)
  {
    if (s == null || s.length() == 0) return s;
    char c = s.charAt(0);
    if (Character.isUpperCase(c)) return s;
    return Character.toUpperCase(c) + s.substring(1);
  }

  /**
   * Return s with its first character in lower case.
   */
  public static String decapitalize(String s)
  {
    if (s == null || s.length() == 0) return s;
    char c = s.charAt(0);
    if (Character.isLowerCase(c)) return s;
    return Character.toLowerCase(c) + s.substring(1);
  }

  /**
   * Turn a programmatic name into a display name: the first letter is
   * capitalized, '_' becomes a space, and a space is put before each
   * upper-case letter that follows a lower-case letter or digit, so
   * "fooBar2Baz" becomes "Foo Bar2 Baz".
   */
  public static String toFriendly(String s)
  {
    if (s == null || s.length() == 0) return s;
    StringBuilder sb = new StringBuilder(s.length() + 8);
    sb.append(Character.toUpperCase(s.charAt(0)));
    for (int i=1; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      char prev = s.charAt(i-1);
      if (c == '_')
      {
        sb.append(' ');
        continue;
      }
      if (Character.isUpperCase(c) && (Character.isLowerCase(prev) || Character.isDigit(prev)))
        sb.append(' ');
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Split s at every occurrence of the separator and trim each piece:
   * splitAndTrim(" a ; b ", ';') gives "a", "b".
   */
  public static String[] splitAndTrim(String s, char sep)
  {
    String[] a = split(s, sep);
    for (int i=0; i<a.length; ++i) a[i] = a[i].trim();
    return a;
  }

  /**
   * Split s at every occurrence of the separator.  Empty pieces are kept,
   * and nothing is trimmed: split("a,,b", ',') gives "a", "", "b".
   */
  /**
   * Join the strings with sep between them ("" for none).
   */
  public static String join(String[] parts, char sep)
  {
    StringBuffer b = new StringBuffer();
    for (int i=0; i<parts.length; ++i)
    {
      if (i > 0) b.append(sep);
      b.append(parts[i]);
    }
    return b.toString();
  }

  public static String[] split(String s, char sep)
  {
    ArrayList<String> acc = new ArrayList<String>();
    int start = 0;
    for (int i=0; i<s.length(); ++i)
    {
      if (s.charAt(i) == sep)
      {
        acc.add(s.substring(start, i));
        start = i+1;
      }
    }
    acc.add(s.substring(start));
    return acc.toArray(new String[acc.size()]);
  }

  /**
   * Replace every occurrence of from in the buffer with to, in place.
   */
  public static void replace(StringBuffer sb, String from, String to)
  {
    if (from.length() == 0) return;
    for (int i = sb.indexOf(from); i >= 0; i = sb.indexOf(from, i + to.length()))
      sb.replace(i, i + from.length(), to);
  }

  /**
   * Replace every occurrence of from in s with to.
   */
  public static String replace(String s, String from, String to)
  {
    if (from.length() == 0) return s;
    int i = s.indexOf(from);
    if (i < 0) return s;
    StringBuilder sb = new StringBuilder(s.length());
    int start = 0;
    while (i >= 0)
    {
      sb.append(s, start, i).append(to);
      start = i + from.length();
      i = s.indexOf(from, start);
    }
    sb.append(s, start, s.length());
    return sb.toString();
  }

  /**
   * Return the class name without its package, e.g. "Foo" for
   * "com.acme.Foo" and "Outer$Inner" for a nested class.
   */
  public static String getClassName(Class cls)
  {
    String name = cls.getName();
    return name.substring(name.lastIndexOf('.') + 1);
  }

  /**
   * Return the class name of a qualified name without its package, e.g. "Foo"
   * for "com.acme.Foo".
   */
  public static String getClassName(String qualifiedName)
  {
    return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
  }

  /**
   * Return the package of a qualified class name, e.g. "com.acme" for
   * "com.acme.Foo"; "" for a class in no package.
   */
  public static String getPackageName(String qualifiedName)
  {
    int i = qualifiedName.lastIndexOf('.');
    return i < 0 ? "" : qualifiedName.substring(0, i);
  }

  /**
   * Return the text with its markup tags ("&lt;...&gt;") removed.
   */
  public static String stripMarkup(String s)
  {
    StringBuffer buf = new StringBuffer(s.length());
    boolean inTag = false;
    for (int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      if (c == '<') inTag = true;
      else if (c == '>' && inTag) inTag = false;
      else if (!inTag) buf.append(c);
    }
    return buf.toString();
  }

  /**
   * Return a string of n spaces.
   */
  public static String getSpaces(int n)
  {
    if (n <= 0) return "";
    char[] c = new char[n];
    java.util.Arrays.fill(c, ' ');
    return new String(c);
  }

  /**
   * Pad s on the right with spaces to at least width characters.
   */
  public static String pad(String s, int width)
  {
    return padRight(s, width);
  }

  /**
   * Pad s on the right with spaces to at least width characters.
   */
  public static String padRight(String s, int width)
  {
    if (s.length() >= width) return s;
    return s + getSpaces(width - s.length());
  }

  /**
   * Pad s on the left with spaces to at least width characters.
   */
  public static String padLeft(String s, int width)
  {
    if (s.length() >= width) return s;
    return getSpaces(width - s.length()) + s;
  }

  /**
   * Return the value 0-15 of a hex digit (either case).  Any other
   * character is an IllegalArgumentException.
   */
  public static int hexCharToInt(char c)
  {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    throw new IllegalArgumentException("Not a hex digit: '" + c + "'");
  }

  /**
   * Return the bytes as lower-case hex, two digits a byte.
   */
  public static String bytesToHexString(byte[] bytes)
  {
    char[] c = new char[bytes.length*2];
    for (int i=0; i<bytes.length; ++i)
    {
      c[2*i]   = HEX[(bytes[i] >> 4) & 0xF];
      c[2*i+1] = HEX[bytes[i] & 0xF];
    }
    return new String(c);
  }

  /**
   * Return the byte as lower-case hex, two digits.
   */
  public static String byteToHexString(byte b)
  {
    return bytesToHexString(new byte[] { b });
  }

  /**
   * Return s cut to at most max characters (s itself when it is no longer).
   */
  public static String truncate(String s, int max)
  {
    if (s == null || s.length() <= max) return s;
    return s.substring(0, max);
  }

  private static final char[] HEX = "0123456789abcdef".toCharArray();
}
