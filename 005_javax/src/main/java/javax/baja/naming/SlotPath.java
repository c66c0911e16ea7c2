package javax.baja.naming;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.IllegalNameException;

/**
 * SlotPath is the query of the "slot:" scheme: a path of slot
 * names separated by '/'.
 * <pre>
 *   /                 absolute path to the root component
 *   /Drivers/Net1     absolute path from the root component
 *   a/b               relative path
 *   ../../a/b         relative path with two backups
 * </pre>
 * Slot names are restricted to ASCII letters, digits and '_',
 * and may not start with a digit.  Any other character is
 * escaped as '$' plus two hex digits, or "$u" plus four hex
 * digits above 0xff; for example "a b" escapes to "a$20b".
 *
 * SlotPath is immutable and supports merging:
 * <pre>
 *   /a/b  +  c       =  /a/b/c
 *   /a/b  +  ../c    =  /a/c
 *   /a/b  +  /x      =  /x
 *   a     +  ../../b =  ../b
 * </pre>
 */
public class SlotPath
  implements OrdQuery, Path
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Parse a body of the "slot" scheme.
   */
  public SlotPath(String body)
    throws SyntaxException
  {
    this("slot", body);
  }

  /**
   * Parse a body of the specified scheme.
   */
  public SlotPath(String scheme, String body)
    throws SyntaxException
  {
    // The scheme is lowercased, so "SLOT" and "slot" give equal paths.
    this.scheme = TextUtil.toLowerCase(scheme).trim();
    this.body = body.trim();
    parse();
  }

  /**
   * Make an absolute path from the specified names.
   */
  public SlotPath(String scheme, String[] names)
    throws SyntaxException
  {
    this.scheme = TextUtil.toLowerCase(scheme).trim();
    StringBuffer s = new StringBuffer();
    s.append('/');
    // With no names, the body is "/", the root.
    for (int i=0; i<names.length; ++i)
    {
      if (!isValidPathName(names[i]))
        throw new SyntaxException("Invalid name in path: " + names[i]);
      if (i > 0) s.append('/');
      s.append(names[i]);
    }
    this.body = s.toString();
    this.absolute = true;
    // The names are copied, so later changes to the caller's array do not reach the path.
    this.names = names.clone();
  }

  /**
   * Make a new path of the same kind as this one; subclasses
   * return their own type.
   */
  protected SlotPath makeSlotPath(String scheme, String body)
  {
    return new SlotPath(scheme, body);
  }

  /**
   * Return true if the name may be used in this kind of path.
   * The default is isValidName.
   */
  protected boolean isValidPathName(String name)
  {
    return isValidName(name);
  }

////////////////////////////////////////////////////////////////
// Parsing
////////////////////////////////////////////////////////////////

  private void parse()
  {
    String s = body;
    if (s.length() == 0) { names = NO_NAMES; return; }

    // absolute or backups
    int start = 0;
    // An absolute path takes no backups; "/../a" fails later because ".." is not allowed as a
    // name.
    if (s.charAt(0) == '/')
    {
      absolute = true;
      start = 1;
    }
    else
    {
      // "../../a" counts two backups; ".." at the very end counts one; "..x" is rejected.
      while (s.startsWith("..", start))
      {
        int end = start + 2;
        if (end == s.length()) { backupDepth++; start = end; break; }
        if (s.charAt(end) != '/') throw new SyntaxException("Invalid backup: " + body);
        backupDepth++;
        start = end + 1;
      }
    }

    if (start >= s.length())
    {
      // "/" alone is the root; "../" with nothing after it is not allowed
      if (!absolute && s.endsWith("/")) throw new SyntaxException("Trailing slash: " + body);
      names = NO_NAMES;
      return;
    }

    String[] parts = TextUtil.split(s.substring(start), '/');
    for (int i=0; i<parts.length; ++i)
    {
      String name = parts[i];
      if (name.length() == 0)
        throw new SyntaxException("Empty name in path: " + body);
      if (name.equals(".."))
        throw new SyntaxException("Backup inside path: " + body);
      if (!isValidPathName(name))
        throw new SyntaxException("Invalid name \"" + name + "\" in path: " + body);
    }
    names = parts;
  }

////////////////////////////////////////////////////////////////
// Path
////////////////////////////////////////////////////////////////

  /**
   * Return true if the path starts at the root ("/...").
   */
  public boolean isAbsolute() { return absolute; }

  /**
   * Return true if the path is relative to the base.
   */
  public boolean isRelative() { return !absolute; }

  /**
   * Get the number of leading "../" backups.
   */
  public int getBackupDepth() { return backupDepth; }

  /**
   * Get the number of names.
   */
  public int depth() { return names.length; }

  /**
   * Get the name at the specified index.
   */
  public String nameAt(int index) { return names[index]; }

  /**
   * Get a copy of the names.
   */
  public String[] getNames() { return names.clone(); }

  /**
   * Get the last name, or "" if the path has no names.
   */
  public String getName()
  {
    if (names.length == 0) return "";
    return names[names.length-1];
  }

  /**
   * Get the path without its last name, or null if the
   * path has no names.
   */
  public Path getParentPath() { return getParent(); }

  /**
   * Get the path without its last name, or null if the
   * path has no names.
   */
  public SlotPath getParent()
  {
    // The root and paths of backups only, such as "../..", have no parent.
    if (names.length == 0) return null;
    StringBuffer s = new StringBuffer();
    if (absolute) s.append('/');
    for (int i=0; i<backupDepth; ++i)
    {
      if (i > 0) s.append('/');
      s.append("..");
    }
    for (int i=0; i<names.length-1; ++i)
    {
      // A separator goes before the first name only when backups were written; "../a/b" gives
      // "../a" and "/a" gives "/".
      if (i > 0 || backupDepth > 0) s.append('/');
      s.append(names[i]);
    }
    return makeSlotPath(scheme, s.toString());
  }

  /**
   * Merge the other path onto this one.  An absolute other
   * path is returned as it is; otherwise its backups remove
   * names from the end of this path and its names follow.
   * Backing up past the root of an absolute path throws
   * SyntaxException.
   */
  public SlotPath merge(SlotPath other)
  {
    if (other.isAbsolute()) return other;

    // The other path's backups drop names from the end: "/a/b" + "../c" keeps 1 name and gives
    // "/a/c".
    int keep = names.length - other.backupDepth;
    int extraBackups = 0;
    if (keep < 0)
    {
      if (absolute) throw new SyntaxException("Invalid merge " + this + " + " + other);
      // A relative path keeps the backups it cannot absorb: "a" + "../../b" gives keep -1, one
      // extra backup, so "../b".
      extraBackups = -keep;
      keep = 0;
    }

    StringBuffer s = new StringBuffer();
    boolean first = true;
    if (absolute)
    {
      s.append('/');
    }
    else
    {
      for (int i=0; i<backupDepth+extraBackups; ++i)
      {
        if (!first) s.append('/');
        s.append("..");
        first = false;
      }
    }
    for (int i=0; i<keep; ++i)
    {
      if (!first) s.append('/');
      s.append(names[i]);
      first = false;
    }
    for (int i=0; i<other.names.length; ++i)
    {
      if (!first) s.append('/');
      s.append(other.names[i]);
      first = false;
    }
    return makeSlotPath(scheme, s.toString());
  }

////////////////////////////////////////////////////////////////
// OrdQuery
////////////////////////////////////////////////////////////////

  public String getScheme() { return scheme; }

  public String getBody() { return body; }

  public boolean isHost() { return false; }

  public boolean isSession() { return false; }

  /**
   * A following query of the same scheme is merged into this one.
   */
  public void normalize(OrdQueryList list, int index)
  {
    // Merging removes the next query, and normalize restarts the pass, so
    // "slot:/a|slot:b|slot:../c" folds into "/a/b" and then "/a/c".
    if (list.isSameScheme(index, index+1) && list.get(index+1) instanceof SlotPath)
      list.merge(index, merge((SlotPath)list.get(index+1)));
  }

  /**
   * The body with each name unescaped, for display.
   */
  public String toDisplayString()
  {
    StringBuffer s = new StringBuffer();
    if (absolute) s.append('/');
    for (int i=0; i<backupDepth; ++i)
    {
      if (i > 0) s.append('/');
      s.append("..");
    }
    for (int i=0; i<names.length; ++i)
    {
      if (i > 0 || backupDepth > 0) s.append('/');
      s.append(unescape(names[i]));
    }
    return s.toString();
  }

  public String toString() { return scheme + ':' + body; }

  public int hashCode() { return toString().hashCode(); }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof SlotPath)) return false;
    SlotPath x = (SlotPath)obj;
    return scheme.equals(x.scheme) && body.equals(x.body);
  }

////////////////////////////////////////////////////////////////
// Names
////////////////////////////////////////////////////////////////

  /**
   * Return true if the name is a valid slot name: not empty,
   * made of ASCII letters, digits, '_' and well formed '$'
   * escapes, and not starting with a digit.
   */
  public static boolean isValidName(String name)
  {
    if (name == null) return false;
    int n = name.length();
    if (n == 0) return false;
    for (int i=0; i<n; ++i)
    {
      char c = name.charAt(i);
      if (isAlpha(c) || c == '_') continue;
      if (isDigit(c))
      {
        if (i == 0) return false;
        continue;
      }
      if (c == '$')
      {
        int len = escapeLength(name, i);
        if (len < 0) return false;
        // i is advanced to the last character of the escape, and the loop's ++i steps past it.
        i += len - 1;
        continue;
      }
      return false;
    }
    return true;
  }

  /**
   * Throw IllegalNameException if the name is not valid.
   */
  public static void verifyValidName(String name)
  {
    if (!isValidName(name))
      throw new IllegalNameException("baja", "IllegalNameException.name", new Object[] { name });
  }

  /**
   * Escape a string into a valid slot name.  Characters that
   * are not allowed (and a leading digit) are written as '$'
   * plus two hex digits, or "$u" plus four above 0xff.
   */
  public static String escape(String s)
  {
    if (s == null) return null;
    int n = s.length();
    if (n == 0) return s;
    StringBuffer buf = null;
    for (int i=0; i<n; ++i)
    {
      char c = s.charAt(i);
      // A digit needs no escape except as the first character, so "1a" escapes to "$31a".
      boolean ok = isAlpha(c) || c == '_' || (i > 0 && isDigit(c));
      if (ok)
      {
        if (buf != null) buf.append(c);
        continue;
      }
      // The buffer is made only at the first character needing escape, so a valid name is returned
      // as the same string.
      if (buf == null)
      {
        buf = new StringBuffer(n + 8);
        buf.append(s, 0, i);
      }
      // '$' itself fails the test above and is escaped as "$24", so unescape can reverse any
      // output of escape.
      buf.append('$');
      // A character up to 0xff takes two lowercase hex digits (' ' gives "$20"); above that it
      // takes "$u" and four digits, such as "$u263a".
      if (c <= 0xff)
      {
        buf.append(HEX[(c >> 4) & 0xf]).append(HEX[c & 0xf]);
      }
      else
      {
        buf.append('u');
        buf.append(HEX[(c >> 12) & 0xf]).append(HEX[(c >> 8) & 0xf]);
        buf.append(HEX[(c >> 4) & 0xf]).append(HEX[c & 0xf]);
      }
    }
    return buf == null ? s : buf.toString();
  }

  /**
   * Reverse escape.  A '$' that does not start a well formed
   * escape is kept as it is.
   */
  public static String unescape(String s)
  {
    if (s == null) return null;
    int dollar = s.indexOf('$');
    if (dollar < 0) return s;
    int n = s.length();
    StringBuffer buf = new StringBuffer(n);
    buf.append(s, 0, dollar);
    for (int i=dollar; i<n; ++i)
    {
      char c = s.charAt(i);
      if (c == '$')
      {
        int len = escapeLength(s, i);
        // "$xx" decodes its two hex digits and the loop skips them.
        if (len == 3)
        {
          buf.append((char)Integer.parseInt(s.substring(i+1, i+3), 16));
          i += 2;
          continue;
        }
        // "$uxxxx" decodes its four hex digits and skips the 'u' and the digits.
        if (len == 6)
        {
          buf.append((char)Integer.parseInt(s.substring(i+2, i+6), 16));
          i += 5;
          continue;
        }
      }
      buf.append(c);
    }
    return buf.toString();
  }

  /**
   * Length of the escape starting with '$' at index i:
   * 3 for "$xx", 6 for "$uxxxx", or -1 if malformed.
   */
  private static int escapeLength(String s, int i)
  {
    int n = s.length();
    // 'u' is tested first, so after "$u" exactly four hex digits must follow; "$u" is never read
    // as a two-digit escape.
    if (i+1 < n && s.charAt(i+1) == 'u')
    {
      if (i+6 <= n && isHex(s.charAt(i+2)) && isHex(s.charAt(i+3)) &&
          isHex(s.charAt(i+4)) && isHex(s.charAt(i+5)))
        return 6;
      return -1;
    }
    if (i+3 <= n && isHex(s.charAt(i+1)) && isHex(s.charAt(i+2))) return 3;
    return -1;
  }

  private static boolean isAlpha(char c) { return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'); }
  private static boolean isDigit(char c) { return c >= '0' && c <= '9'; }
  private static boolean isHex(char c) { return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'); }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final char[] HEX = "0123456789abcdef".toCharArray();
  private static final String[] NO_NAMES = new String[0];

  private String scheme;
  private String body;
  private boolean absolute;
  private int backupDepth;
  private String[] names;
}
