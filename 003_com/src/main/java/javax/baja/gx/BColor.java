package javax.baja.gx;

import com.tridium.gx.parser.Parser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BColor is an immutable red, green, blue and alpha colour.
 * Its string form is "#rrggbb" when opaque, "#aarrggbb" otherwise,
 * and "null" for BColor.NULL.  make(String) also reads "#rgb",
 * "#argb", "rgb(r,g,b)", "rgba(r,g,b,a)" (a from 0 to 1), and the
 * CSS colour names ("red", "lightGray", ...).
 */
public final class BColor
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /** Make an opaque colour from components 0 to 255. */
  public static BColor make(int red, int green, int blue)
  {
    return make(red, green, blue, 255);
  }

  /** Make a colour from components 0 to 255. */
  public static BColor make(int red, int green, int blue, int alpha)
  {
    return new BColor(argb(red, green, blue, alpha), null);
  }

  /** Make an opaque colour from 0xRRGGBB (any alpha bits are ignored). */
  public static BColor make(int rgb)
  {
    // The rgb bits are not range-checked. The top byte is forced to 0xff, so 0x12345678 becomes
    // 0xff345678.
    return new BColor(0xff000000 | rgb, null);
  }

  /** The colour c with another alpha from 0 to 255. */
  public static BColor make(BColor c, int alpha)
  {
    // NULL has all-zero components, so this gives black at the new alpha, not NULL. Alpha outside
    // 0 to 255 throws.
    return make(c.getRed(), c.getGreen(), c.getBlue(), alpha);
  }

  /**
   * Make a colour from a packed int: 0xAARRGGBB if hasAlpha,
   * else 0xRRGGBB made opaque.
   */
  public static BColor make(int rgb, boolean hasAlpha)
  {
    // Without hasAlpha, 0x00ff0000 becomes opaque red. With hasAlpha it is fully transparent red.
    return new BColor(hasAlpha ? rgb : (0xff000000 | rgb), null);
  }

  /**
   * Parse a colour from its string form.
   * @throws IllegalArgumentException if s is no colour.
   */
  public static BColor make(String s)
  {
    Parser p = new Parser(s);
    BColor c = p.parseColor();
    // The whole string must be consumed. Trailing text after a valid colour is rejected as well as
    // an unparsable start.
    if (c == null || !p.isEnd()) throw new IllegalArgumentException(s);
    return c;
  }

  /** The named colour for a CSS name in any case, or null. */
  public static BColor getNamed(String name)
  {
    // Keys are stored lower-cased, so "LightGray" and "lightgray" both match. A null name throws
    // NullPointerException, and an unknown name returns null.
    return (BColor)byName.get(name.toLowerCase());
  }

  /** The named colour constants. */
  public static BColor[] getConstants()
  {
    // A new array is returned on each call, in declaration order. It includes the spelling aliases
    // and transparent.
    return (BColor[])constants.toArray(new BColor[constants.size()]);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public int getRed()   { return (argb >> 16) & 0xff; }
  /**
   * argb is signed, and every colour with alpha 128 or more is a negative int. Each shift is
   * therefore masked with 0xff to drop the sign-extended bits.
   */
  public int getGreen() { return (argb >> 8) & 0xff; }
  public int getBlue()  { return argb & 0xff; }
  public int getAlpha() { return (argb >>> 24) & 0xff; }

  /** The colour packed as 0xAARRGGBB. */
  public int getRGB() { return argb; }

  /** The colour's CSS name if it is a named constant, else null. */
  public String getName() { return name; }

  /** True only for BColor.NULL. */
  public boolean isNull() { return this == NULL; }

  /** The solid brush of this colour. */
  public BBrush toBrush() { return BBrush.makeSolid(this); }

  /** "#rrggbb", the form HTML and CSS read (alpha left out). */
  public String toHtmlString()
  {
    // hex pads each component to two digits, so make(10, 0, 255) gives "#0a00ff".
    return "#" + hex(getRed()) + hex(getGreen()) + hex(getBlue());
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return argb; }

  public boolean equals(Object obj)
  {
    // NULL and transparent black share bits 0 and hash code 0 but are unequal. This is allowed
    // because equal hash codes need not mean equal objects.
    if (obj instanceof BColor)
    {
      BColor c = (BColor)obj;
      // NULL is only equal to itself, though its bits are those of transparent black.
      if (this.isNull() || c.isNull()) return this == c;
      // The name is not compared, so aqua equals cyan and make(255, 0, 0) equals red.
      return argb == c.argb;
    }
    return false;
  }

  public void encode(DataOutput out)
    throws IOException
  {
    // The binary form is the string form, so encode and decode agree with encodeToString and
    // make(String).
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /** "#rrggbb" if opaque, "#aarrggbb" otherwise, "null" for NULL. */
  public String encodeToString()
  {
    if (isNull()) return "null";
    // Opaque colours use the six-digit form. Otherwise alpha comes first, so make(255, 0, 0, 128)
    // encodes as "#80ff0000".
    if (getAlpha() == 255) return toHtmlString();
    return "#" + hex(getAlpha()) + hex(getRed()) + hex(getGreen()) + hex(getBlue());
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
      // Any parse failure, including the IllegalArgumentException from make, reaches callers only
      // as an IOException.
      throw new IOException("Invalid color: " + s);
    }
  }

  /** The string form, so colours print as they encode. */
  public String toString() { return encodeToString(); }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  /** Id 201 returns the cached awt peer, id 202 stores it. */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // The peer is held on this instance. A shared constant such as red therefore carries one peer
    // for every user of it.
    switch (id)
    {
      case 201: return awtSupport;
      case 202: awtSupport = a; return null;
      default:  return super.fw(id, a, b, c, d);
    }
  }

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////

  static int argb(int r, int g, int b, int a)
  {
    // Each component is range-checked before shifting. Otherwise a value such as blue 256 (0x100)
    // would spill into the green byte and produce a different colour with no error.
    check(r); check(g); check(b); check(a);
    // Example: r 255, g 0, b 128, a 255 packs to 0xffff0080. Any alpha of 128 or more makes the
    // int negative.
    return (a << 24) | (r << 16) | (g << 8) | b;
  }

  private static void check(int c)
  {
    if (c < 0 || c > 255) throw new IllegalArgumentException("color component " + c);
  }

  private static String hex(int v)
  {
    String s = Integer.toHexString(v);
    // Callers pass 0 to 255 only, so toHexString gives one or two lower-case digits. A single
    // digit is zero-padded, so 5 gives "05".
    return s.length() == 1 ? "0" + s : s;
  }

  private static BColor named(String name, int argb)
  {
    BColor c = new BColor(argb, name);
    // Created on first use because named() runs from the static field initializers below. An
    // initializer on byName or constants placed after the first constant would replace the filled
    // maps with empty ones.
    if (byName == null) { byName = new HashMap(); constants = new ArrayList(); }
    // constants keeps every entry, aliases included. A repeated name would replace the earlier
    // entry in byName.
    byName.put(name.toLowerCase(), c);
    constants.add(c);
    return c;
  }

  /**
   * argb is stored as given. The range checks happen only in argb() on the component factories.
   */
  private BColor(int argb, String name)
  {
    this.argb = argb;
    this.name = name;
  }

  private static HashMap byName;
  private static ArrayList constants;

  private final int argb;
  private final String name;
  /**
   * This is the only field that changes after construction. It is written through fw id 202.
   */
  private Object awtSupport;
  /** The solid brush of this colour, made and kept by BBrush.makeSolid. */
  BBrush brush;

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final BColor aliceBlue = named("aliceBlue", 0xfff0f8ff);
  public static final BColor antiqueWhite = named("antiqueWhite", 0xfffaebd7);
  public static final BColor aqua = named("aqua", 0xff00ffff);
  public static final BColor aquamarine = named("aquamarine", 0xff7fffd4);
  public static final BColor azure = named("azure", 0xfff0ffff);
  public static final BColor beige = named("beige", 0xfff5f5dc);
  public static final BColor bisque = named("bisque", 0xffffe4c4);
  public static final BColor black = named("black", 0xff000000);
  public static final BColor blanchedAlmond = named("blanchedAlmond", 0xffffebcd);
  public static final BColor blue = named("blue", 0xff0000ff);
  public static final BColor blueViolet = named("blueViolet", 0xff8a2be2);
  public static final BColor brown = named("brown", 0xffa52a2a);
  public static final BColor burlyWood = named("burlyWood", 0xffdeb887);
  public static final BColor cadetBlue = named("cadetBlue", 0xff5f9ea0);
  public static final BColor chartreuse = named("chartreuse", 0xff7fff00);
  public static final BColor chocolate = named("chocolate", 0xffd2691e);
  public static final BColor coral = named("coral", 0xffff7f50);
  public static final BColor cornflowerBlue = named("cornflowerBlue", 0xff6495ed);
  public static final BColor cornsilk = named("cornsilk", 0xfffff8dc);
  public static final BColor crimson = named("crimson", 0xffdc143c);
  public static final BColor cyan = named("cyan", 0xff00ffff);
  public static final BColor darkBlue = named("darkBlue", 0xff00008b);
  public static final BColor darkCyan = named("darkCyan", 0xff008b8b);
  public static final BColor darkGoldenrod = named("darkGoldenrod", 0xffb8860b);
  public static final BColor darkGray = named("darkGray", 0xffa9a9a9);
  /**
   * Spelling aliases share one value, so darkGray.equals(darkGrey) is true though the instances
   * and getName() differ.
   */
  public static final BColor darkGrey = named("darkGrey", 0xffa9a9a9);
  public static final BColor darkGreen = named("darkGreen", 0xff006400);
  public static final BColor darkKhaki = named("darkKhaki", 0xffbdb76b);
  public static final BColor darkMagenta = named("darkMagenta", 0xff8b008b);
  public static final BColor darkOliveGreen = named("darkOliveGreen", 0xff556b2f);
  public static final BColor darkOrange = named("darkOrange", 0xffff8c00);
  public static final BColor darkOrchid = named("darkOrchid", 0xff9932cc);
  public static final BColor darkRed = named("darkRed", 0xff8b0000);
  public static final BColor darkSalmon = named("darkSalmon", 0xffe9967a);
  public static final BColor darkSeaGreen = named("darkSeaGreen", 0xff8fbc8f);
  public static final BColor darkSlateBlue = named("darkSlateBlue", 0xff483d8b);
  public static final BColor darkSlateGray = named("darkSlateGray", 0xff2f4f4f);
  public static final BColor darkSlateGrey = named("darkSlateGrey", 0xff2f4f4f);
  public static final BColor darkTurquoise = named("darkTurquoise", 0xff00ced1);
  public static final BColor darkViolet = named("darkViolet", 0xff9400d3);
  public static final BColor deepPink = named("deepPink", 0xffff1493);
  public static final BColor deepSkyBlue = named("deepSkyBlue", 0xff00bfff);
  public static final BColor dimGray = named("dimGray", 0xff696969);
  public static final BColor dimGrey = named("dimGrey", 0xff696969);
  public static final BColor dodgerBlue = named("dodgerBlue", 0xff1e90ff);
  public static final BColor fireBrick = named("fireBrick", 0xffb22222);
  public static final BColor floralWhite = named("floralWhite", 0xfffffaf0);
  public static final BColor forestGreen = named("forestGreen", 0xff228b22);
  public static final BColor fuchsia = named("fuchsia", 0xffff00ff);
  public static final BColor gainsboro = named("gainsboro", 0xffdcdcdc);
  public static final BColor ghostWhite = named("ghostWhite", 0xfff8f8ff);
  public static final BColor gold = named("gold", 0xffffd700);
  public static final BColor goldenrod = named("goldenrod", 0xffdaa520);
  public static final BColor gray = named("gray", 0xff808080);
  public static final BColor grey = named("grey", 0xff808080);
  public static final BColor green = named("green", 0xff008000);
  public static final BColor greenYellow = named("greenYellow", 0xffadff2f);
  public static final BColor honeydew = named("honeydew", 0xfff0fff0);
  public static final BColor hotPink = named("hotPink", 0xffff69b4);
  public static final BColor indianRed = named("indianRed", 0xffcd5c5c);
  public static final BColor indigo = named("indigo", 0xff4b0082);
  public static final BColor ivory = named("ivory", 0xfffffff0);
  public static final BColor khaki = named("khaki", 0xfff0e68c);
  public static final BColor lavender = named("lavender", 0xffe6e6fa);
  public static final BColor lavenderBlush = named("lavenderBlush", 0xfffff0f5);
  public static final BColor lawnGreen = named("lawnGreen", 0xff7cfc00);
  public static final BColor lemonChiffon = named("lemonChiffon", 0xfffffacd);
  public static final BColor lightBlue = named("lightBlue", 0xffadd8e6);
  public static final BColor lightCoral = named("lightCoral", 0xfff08080);
  public static final BColor lightCyan = named("lightCyan", 0xffe0ffff);
  public static final BColor lightGoldenrodYellow = named("lightGoldenrodYellow", 0xfffafad2);
  public static final BColor lightGray = named("lightGray", 0xffd3d3d3);
  public static final BColor lightGrey = named("lightGrey", 0xffd3d3d3);
  public static final BColor lightGreen = named("lightGreen", 0xff90ee90);
  public static final BColor lightPink = named("lightPink", 0xffffb6c1);
  public static final BColor lightSalmon = named("lightSalmon", 0xffffa07a);
  public static final BColor lightSeaGreen = named("lightSeaGreen", 0xff20b2aa);
  public static final BColor lightSkyBlue = named("lightSkyBlue", 0xff87cefa);
  public static final BColor lightSlateGray = named("lightSlateGray", 0xff778899);
  public static final BColor lightSlateGrey = named("lightSlateGrey", 0xff778899);
  public static final BColor lightSteelBlue = named("lightSteelBlue", 0xffb0c4de);
  public static final BColor lightYellow = named("lightYellow", 0xffffffe0);
  public static final BColor lime = named("lime", 0xff00ff00);
  public static final BColor limeGreen = named("limeGreen", 0xff32cd32);
  public static final BColor linen = named("linen", 0xfffaf0e6);
  public static final BColor magenta = named("magenta", 0xffff00ff);
  public static final BColor maroon = named("maroon", 0xff800000);
  public static final BColor mediumAquamarine = named("mediumAquamarine", 0xff66cdaa);
  public static final BColor mediumBlue = named("mediumBlue", 0xff0000cd);
  public static final BColor mediumOrchid = named("mediumOrchid", 0xffba55d3);
  public static final BColor mediumPurple = named("mediumPurple", 0xff9370db);
  public static final BColor mediumSeaGreen = named("mediumSeaGreen", 0xff3cb371);
  public static final BColor mediumSlateBlue = named("mediumSlateBlue", 0xff7b68ee);
  public static final BColor mediumSpringGreen = named("mediumSpringGreen", 0xff00fa9a);
  public static final BColor mediumTurquoise = named("mediumTurquoise", 0xff48d1cc);
  public static final BColor mediumVioletRed = named("mediumVioletRed", 0xffc71585);
  public static final BColor midnightBlue = named("midnightBlue", 0xff191970);
  public static final BColor mintCream = named("mintCream", 0xfff5fffa);
  public static final BColor mistyRose = named("mistyRose", 0xffffe4e1);
  public static final BColor moccasin = named("moccasin", 0xffffe4b5);
  public static final BColor navajoWhite = named("navajoWhite", 0xffffdead);
  public static final BColor navy = named("navy", 0xff000080);
  public static final BColor oldLace = named("oldLace", 0xfffdf5e6);
  public static final BColor olive = named("olive", 0xff808000);
  public static final BColor oliveDrab = named("oliveDrab", 0xff6b8e23);
  public static final BColor orange = named("orange", 0xffffa500);
  public static final BColor orangeRed = named("orangeRed", 0xffff4500);
  public static final BColor orchid = named("orchid", 0xffda70d6);
  public static final BColor paleGoldenrod = named("paleGoldenrod", 0xffeee8aa);
  public static final BColor paleGreen = named("paleGreen", 0xff98fb98);
  public static final BColor paleTurquoise = named("paleTurquoise", 0xffafeeee);
  public static final BColor paleVioletRed = named("paleVioletRed", 0xffdb7093);
  public static final BColor papayaWhip = named("papayaWhip", 0xffffefd5);
  public static final BColor peachPuff = named("peachPuff", 0xffffdab9);
  public static final BColor peru = named("peru", 0xffcd853f);
  public static final BColor pink = named("pink", 0xffffc0cb);
  public static final BColor plum = named("plum", 0xffdda0dd);
  public static final BColor powderBlue = named("powderBlue", 0xffb0e0e6);
  public static final BColor purple = named("purple", 0xff800080);
  public static final BColor red = named("red", 0xffff0000);
  public static final BColor rosyBrown = named("rosyBrown", 0xffbc8f8f);
  public static final BColor royalBlue = named("royalBlue", 0xff4169e1);
  public static final BColor saddleBrown = named("saddleBrown", 0xff8b4513);
  public static final BColor salmon = named("salmon", 0xfffa8072);
  public static final BColor sandyBrown = named("sandyBrown", 0xfff4a460);
  public static final BColor seaGreen = named("seaGreen", 0xff2e8b57);
  public static final BColor seashell = named("seashell", 0xfffff5ee);
  public static final BColor sienna = named("sienna", 0xffa0522d);
  public static final BColor silver = named("silver", 0xffc0c0c0);
  public static final BColor skyBlue = named("skyBlue", 0xff87ceeb);
  public static final BColor slateBlue = named("slateBlue", 0xff6a5acd);
  public static final BColor slateGray = named("slateGray", 0xff708090);
  public static final BColor slateGrey = named("slateGrey", 0xff708090);
  public static final BColor snow = named("snow", 0xfffffafa);
  public static final BColor springGreen = named("springGreen", 0xff00ff7f);
  public static final BColor steelBlue = named("steelBlue", 0xff4682b4);
  public static final BColor tan = named("tan", 0xffd2b48c);
  public static final BColor teal = named("teal", 0xff008080);
  public static final BColor thistle = named("thistle", 0xffd8bfd8);
  public static final BColor tomato = named("tomato", 0xffff6347);
  public static final BColor turquoise = named("turquoise", 0xff40e0d0);
  public static final BColor violet = named("violet", 0xffee82ee);
  public static final BColor wheat = named("wheat", 0xfff5deb3);
  public static final BColor white = named("white", 0xffffffff);
  public static final BColor whiteSmoke = named("whiteSmoke", 0xfff5f5f5);
  public static final BColor yellow = named("yellow", 0xffffff00);
  public static final BColor yellowGreen = named("yellowGreen", 0xff9acd32);
  /** Fully transparent (alpha 0) white. */
  public static final BColor transparent = named("transparent", 0x00ffffff);

  /** The null colour: no colour at all. */
  public static final BColor NULL = new BColor(0, null);

  /** Black is the default. */
  public static final BColor DEFAULT = black;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BColor.class);
}
