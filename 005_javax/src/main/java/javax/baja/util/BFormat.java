package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFormat is a text pattern with fields between '%' signs, filled in
 * when formatted:
 * <ul>
 * <li>"%%" is a '%';</li>
 * <li>"%lexicon(module:key)%" is the lexicon text of the key in the
 *   context's language; "%lexicon(module:key:a:b)%" also replaces "{0}"
 *   with a, "{1}" with b ... In the arguments '\' escapes the next
 *   character, so "\:" is a ':' within an argument.</li>
 * <li>"%name%" or "%a.b.c%" is the slot path read from the object being
 *   formatted (a BComplex), as text for the context.</li>
 * </ul>
 * A field that cannot be resolved (no object, no such slot) is left as
 * written, "%name%". A '%' without its closing '%' is kept as text.
 */
public final class BFormat
  extends BSimple
{

  public static BFormat make(String pattern)
  {
    // Every empty pattern shares DEFAULT. A null pattern throws NullPointerException.
    if (pattern.length() == 0) return DEFAULT;
    return new BFormat(pattern);
  }

  private BFormat(String pattern) { this.pattern = pattern; }

  /**
   * The pattern text.
   */
  public String getFormat() { return pattern; }

  /**
   * Fill in the pattern for the object.
   */
  public String format(Object base, Context cx) { return format(pattern, base, cx); }

  /**
   * Fill in the pattern for the object, with no context.
   */
  public String format(Object base) { return format(pattern, base, null); }

  /**
   * Fill in the pattern for the object.
   */
  public static String format(String pattern, Object base, Context cx)
  {
    StringBuffer s = new StringBuffer(pattern.length() + 16);
    int n = pattern.length();
    int i = 0;
    while (i < n)
    {
      char c = pattern.charAt(i);
      if (c != '%') { s.append(c); i++; continue; }
      int end = fieldEnd(pattern, i + 1);
      // A '%' with no closing '%' copies the rest as written. For example, "50% done" stays "50%
      // done".
      if (end < 0) { s.append(pattern.substring(i)); break; }
      String field = pattern.substring(i + 1, end);
      // "%%" gives an empty field, which becomes one '%'.
      if (field.length() == 0) s.append('%');
      else
      {
        String v = resolve(field, base, cx);
        // An unresolved field is kept with its '%' signs, so "%nosuch%" stays "%nosuch%".
        if (v == null) s.append('%').append(field).append('%');
        else s.append(v);
      }
      i = end + 1;
    }
    return s.toString();
  }

  /**
   * A pattern of the lexicon key of the module and its arguments, which
   * formats to the text of the key in the language of the context.
   * The module comes first, as its callers (job logs, export tag
   * exceptions) pass it.
   */
  public static String getLexiconPattern(String module, String key, String[] args)
  {
    StringBuffer s = new StringBuffer();
    s.append("%lexicon(").append(module).append(':').append(key);
    if (args != null)
      for (int i = 0; i < args.length; ++i)
        escape(s.append(':'), args[i] == null ? "null" : args[i]);
    s.append(")%");
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /**
   * The index of the '%' closing the field starting at i, skipping
   * escaped characters inside a lexicon field; -1 if none.
   */
  private static int fieldEnd(String p, int i)
  {
    // Only lexicon fields honour '\'. In any other field, a backslash is plain text and the next
    // '%' closes it.
    boolean lexicon = p.startsWith("lexicon(", i);
    for (int j = i; j < p.length(); ++j)
    {
      char c = p.charAt(j);
      // The escaped character is skipped, so "\%" inside a lexicon field does not close it.
      if (lexicon && c == '\\') { j++; continue; }
      if (c == '%') return j;
    }
    return -1;
  }

  private static String resolve(String field, Object base, Context cx)
  {
    if (field.startsWith("lexicon(") && field.endsWith(")"))
      return lexicon(field.substring(8, field.length() - 1), cx);

    // Slot fields need a BComplex base; otherwise the field stays unresolved.
    if (!(base instanceof BComplex)) return null;
    BValue v = (BComplex)base;
    int start = 0;
    while (true)
    {
      int dot = field.indexOf('.', start);
      // One dotted segment per pass: "a.b.c" reads a, then b, then c.
      String name = dot < 0 ? field.substring(start) : field.substring(start, dot);
      // A segment can only be read from a complex value, so a path through a simple value is
      // unresolved.
      if (!(v instanceof BComplex)) return null;
      BComplex c = (BComplex)v;
      v = c.get(name);
      if (v == null)
      {
        // names that are no property of the object: its parent, its slot name, its display name,
        // else what its public getter of the name returns
        if (name.equals("parent")) v = c.getParent();
        else if (dot < 0 && name.equals("name")) return c.getName() == null ? "" : c.getName();
        else if (dot < 0 && name.equals("displayName")) return c.getDisplayName(cx);
        else
        {
          Object g = getter(c, name);
          // A getter result that is no BValue is only used as the last segment, as its toString().
          if (g instanceof BValue) v = (BValue)g;
          else if (g != null && dot < 0) return g.toString();
        }
      }
      if (v == null) return null;
      if (dot < 0) break;
      start = dot + 1;
    }
    return v.toString(cx);
  }

  /** What the object's public no-argument getter of the name returns, or null if it has none. */
  private static Object getter(Object o, String name)
  {
    try
    {
      // "count" calls getCount(). Any failure gives null: no such public method, an exception, or
      // an empty segment as in "a..b", where charAt(0) throws.
      return o.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(o);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  private static String lexicon(String spec, Context cx)
  {
    java.util.ArrayList parts = new java.util.ArrayList();
    StringBuffer cur = new StringBuffer();
    for (int i = 0; i < spec.length(); ++i)
    {
      char c = spec.charAt(i);
      // '\' takes the next character literally. A backslash that ends the spec is kept as itself.
      if (c == '\\' && i + 1 < spec.length()) { cur.append(spec.charAt(++i)); continue; }
      if (c == ':') { parts.add(cur.toString()); cur.setLength(0); continue; }
      cur.append(c);
    }
    parts.add(cur.toString());
    // Both module and key are needed. "%lexicon(foo)%" resolves to null and stays as written.
    if (parts.size() < 2) return null;

    String text = Lexicon.make((String)parts.get(0), cx).getText((String)parts.get(1));
    for (int i = 2; i < parts.size(); ++i)
      text = replace(text, "{" + (i - 2) + "}", (String)parts.get(i));
    return text;
  }

  private static String replace(String s, String from, String to)
  {
    StringBuffer b = new StringBuffer();
    int start = 0;
    int at;
    // Every occurrence is replaced, left to right, without overlap.
    while ((at = s.indexOf(from, start)) >= 0)
    {
      b.append(s, start, at).append(to);
      start = at + from.length();
    }
    return b.append(s.substring(start)).toString();
  }

  private static void escape(StringBuffer s, String arg)
  {
    for (int i = 0; i < arg.length(); ++i)
    {
      char c = arg.charAt(i);
      // The backslash goes before each character that lexicon() and fieldEnd() would otherwise
      // treat as a separator, an end of field, or an escape.
      if (c == ':' || c == '\\' || c == '%' || c == ')') s.append('\\');
      s.append(c);
    }
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public int hashCode() { return pattern.hashCode(); }

  public boolean equals(Object obj)
  {
    if (obj instanceof BFormat) return pattern.equals(((BFormat)obj).pattern);
    return false;
  }

  public String toString(Context cx) { return pattern; }

  public void encode(DataOutput out)
    throws IOException
  {
    // writeUTF throws UTFDataFormatException for a pattern over 65535 encoded bytes.
    out.writeUTF(pattern);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    // Decoding goes through make, so an empty pattern decodes to DEFAULT.
    return make(in.readUTF());
  }

  public String encodeToString()
    throws IOException
  {
    return pattern;
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    return make(s);
  }

  public Type getType() { return TYPE; }

  public static final BFormat DEFAULT = new BFormat("");
  public static final Type TYPE = Sys.loadType(BFormat.class);

  private final String pattern;
}
