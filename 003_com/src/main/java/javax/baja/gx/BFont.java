package javax.baja.gx;

import com.tridium.gx.FontPeer;
import com.tridium.gx.GxEnv;
import com.tridium.gx.parser.Parser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFont is an immutable font: a family name, a size in points and
 * style flags (BOLD 1, ITALIC 2, UNDERLINE 4, NO_ANTI_ALIAS 8).
 * Its string form is "[bold] [italic] [underline] [noAntiAlias]
 * &lt;size&gt;pt &lt;name&gt;", for example "bold 12pt Arial"; "null" is
 * BFont.NULL.  When parsing, the size may be left out (12pt) and the
 * name keeps its case and spaces.
 */
public final class BFont
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int PLAIN         = 0;
  public static final int BOLD          = 1;
  public static final int ITALIC        = 2;
  public static final int UNDERLINE     = 4;
  public static final int NO_ANTI_ALIAS = 8;

  /** Size used when the string form names none. */
  public static final double DEFAULT_SIZE = 12;

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BFont make(String name, double size, int style)
  {
    // The name is trimmed before storing, so " Arial " and "Arial" make equal fonts. A null or
    // blank name is rejected.
    if (name == null || name.trim().length() == 0) throw new IllegalArgumentException("font name");
    // The NaN check is separate because NaN <= 0 is false and would otherwise pass.
    if (size <= 0 || Double.isNaN(size)) throw new IllegalArgumentException("font size " + size);
    // Only bits 1, 2, 4 and 8 are allowed, so style 16 or -1 throws.
    if ((style & ~(BOLD|ITALIC|UNDERLINE|NO_ANTI_ALIAS)) != 0) throw new IllegalArgumentException("font style " + style);
    return new BFont(name.trim(), size, style);
  }

  public static BFont make(String name, double size)
  {
    return make(name, size, PLAIN);
  }

  /**
   * Parse a font from its string form.
   * @throws IllegalArgumentException if s is no font.
   */
  public static BFont make(String s)
  {
    Parser p = new Parser(s);
    BFont f = p.parseFont();
    // The whole string must parse as a font. Trailing text is rejected.
    if (f == null || !p.isEnd()) throw new IllegalArgumentException(s);
    return f;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getName() { return name; }
  public double getSize() { return size; }
  public int getStyle() { return style; }

  public boolean isBold()       { return (style & BOLD) != 0; }
  public boolean isItalic()     { return (style & ITALIC) != 0; }
  public boolean isUnderline()  { return (style & UNDERLINE) != 0; }
  /**
   * The flag is inverted: fonts are anti-aliased unless NO_ANTI_ALIAS is set.
   */
  public boolean isAntiAliased(){ return (style & NO_ANTI_ALIAS) == 0; }

  public boolean isNull() { return this == NULL; }

////////////////////////////////////////////////////////////////
// Metrics (through the environment's font peer)
////////////////////////////////////////////////////////////////

  public double getLeading()    { return peer().getLeading(); }
  public double getAscent()     { return peer().getAscent(); }
  public double getDescent()    { return peer().getDescent(); }
  public double getHeight()     { return peer().getHeight(); }
  public double getMaxAscent()  { return peer().getMaxAscent(); }
  public double getMaxDescent() { return peer().getMaxDescent(); }

  public double width(int ch) { return peer().width(ch); }
  public double width(String s) { return peer().width(s); }
  public double width(char[] data, int off, int len) { return peer().width(data, off, len); }

  private FontPeer peer()
  {
    // The peer is made on the first metrics call and then reused for this instance.
    if (peer == null) peer = GxEnv.get().makeFontPeer(this);
    return peer;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    long h = Double.doubleToLongBits(size);
    return name.hashCode() ^ (int)(h ^ (h >>> 32)) ^ (style * 31);
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof BFont)
    {
      BFont f = (BFont)obj;
      // NULL equals only itself, so make("null", 12) is not equal to NULL even though the fields
      // match.
      if (this.isNull() || f.isNull()) return this == f;
      return name.equals(f.name) && size == f.size && style == f.style;
    }
    return false;
  }

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
  {
    if (isNull()) return "null";
    StringBuffer s = new StringBuffer();
    // Style words always come in this order. Style 5 at size 12 named Arial gives "bold underline
    // 12pt Arial".
    if (isBold()) s.append("bold ");
    if (isItalic()) s.append("italic ");
    if (isUnderline()) s.append("underline ");
    if (!isAntiAliased()) s.append("noAntiAlias ");
    s.append(sizeString(size)).append("pt ").append(name);
    return s.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      return make(s);
    }
    catch (RuntimeException e)
    {
      throw new IOException("Invalid font: " + s);
    }
  }

  public String toString() { return encodeToString(); }

  /** Whole sizes print without a fraction: 12 gives "12". */
  private static String sizeString(double size)
  {
    // Whole sizes below 1e9 print as integers via long, so 12.0 gives "12". Other sizes go through
    // BDouble.encode.
    if (size == Math.rint(size) && Math.abs(size) < 1e9) return String.valueOf((long)size);
    return BDouble.encode(size);
  }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  /** Id 201 returns the cached environment peer, id 202 stores it. */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch (id)
    {
      case 201: return envSupport;
      case 202: envSupport = a; return null;
      default:  return super.fw(id, a, b, c, d);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BFont(String name, double size, int style)
  {
    this.name = name;
    this.size = size;
    this.style = style;
  }

  private final String name;
  private final double size;
  private final int style;
  private FontPeer peer;
  private Object envSupport;

  /**
   * This is built with the constructor directly, bypassing make's checks. isNull relies on
   * identity, not on the "null" name.
   */
  public static final BFont NULL = new BFont("null", DEFAULT_SIZE, PLAIN);
  public static final BFont DEFAULT = new BFont("SansSerif", DEFAULT_SIZE, PLAIN);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFont.class);
}
