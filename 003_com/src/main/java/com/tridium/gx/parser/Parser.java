package com.tridium.gx.parser;

import java.util.ArrayList;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BEllipseGeom;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.BLineGeom;
import javax.baja.gx.BPathGeom;
import javax.baja.gx.BPen;
import javax.baja.gx.BPoint;
import javax.baja.gx.BPolygonGeom;
import javax.baja.gx.BRectGeom;
import javax.baja.gx.BTransform;
import javax.baja.gx.IPathGeom;

/**
 * Parser reads the string forms of the gx values from the tokens
 * of a Tokenizer.  cur is the current token, not yet consumed.
 * Each parseX method returns the value, or throws ParseException
 * on a malformed input; the caller checks isEnd() to reject
 * trailing text.
 *
 *   color:     #rgb #argb #rrggbb #aarrggbb | name | null
 *              | rgb(r,g,b) | rgba(r,g,b,a)   (r,g,b 0..255 or %, a 0..1)
 *   font:      [bold] [italic] [underline] [noAntiAlias] [size pt] name | null
 *   brush:     color | inverse(color)
 *              | linearGradient([pad|reflect|repeat] [angle(deg)] stop(off% color)...)
 *              | radialGradient([pad|reflect|repeat] [c(x% y%)] [r(n%)] [f(x% y%)] stop(...)...)
 *              | image(source(ords) [tile(true|false|x|y)] [halign(left|center|right)] [valign(top|center|bottom)])
 *   pen:       width [capButt|capSquare|capRound] [joinMiter|joinRound|joinBevel] [dash(on,off,...)]
 *   transform: { translate(x[,y]) | scale(x[,y]) | rotate(deg) | skewX(deg) | skewY(deg) }
 *   insets:    all | topBottom leftRight | top right bottom left | null
 *   line:      x1,y1 x2,y2      rect, ellipse: x,y,w,h      polygon: x,y x,y ...
 *   path:      SVG path data (M L H V C S Q T A Z, upper case absolute)
 *
 * Numbers may be separated by commas or whitespace.
 */
public class Parser
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public Parser(String s)
  {
    this(s, false);
  }

  /**
   * @param pathGeom true to read SVG path data, where every
   *   letter is a command.
   */
  public Parser(String s, boolean pathGeom)
  {
    this.input = s;
    this.tokenizer = new Tokenizer(s, pathGeom);
    // Primes cur with the first token, so every parseX method starts on an unconsumed token.
    this.cur = tokenizer.next(new Token());
  }

////////////////////////////////////////////////////////////////
// Tokens
////////////////////////////////////////////////////////////////

  /** Move to the next token. */
  public void consume()
  {
    cur = tokenizer.next(cur);
  }

  /** Consume the current token if it is of the given type, else throw. */
  public void match(int type)
  {
    if (cur.type != type)
      throw err("expected " + Token.TYPES[type] + ", not " + cur);
    consume();
  }

  /** True once every token is consumed. */
  public boolean isEnd()
  {
    return cur.type == Token.EOF;
  }

  private void skipComma()
  {
    // Skips at most one comma; a missing comma is accepted.
    if (cur.type == Token.COMMA) consume();
  }

  private double number()
  {
    if (cur.type != Token.NUM) throw err("expected number, not " + cur);
    double d = cur.num;
    consume();
    return d;
  }

  private double percent()
  {
    // A bare number counts as a percent too, so 50 and 50% give the same value.
    if (cur.type == Token.NUM || cur.dimen("%"))
    {
      double d = cur.num;
      consume();
      return d;
    }
    throw err("expected percent, not " + cur);
  }

  private String id()
  {
    if (cur.type != Token.ID) throw err("expected name, not " + cur);
    String s = cur.str;
    consume();
    return s;
  }

  private ParseException err(String msg)
  {
    return new ParseException(msg + " in \"" + input + "\"");
  }

////////////////////////////////////////////////////////////////
// Color
////////////////////////////////////////////////////////////////

  public BColor parseColor()
  {
    if (cur.type == Token.HASH)
    {
      String hex = cur.str;
      consume();
      // hex holds the digits without '#'; the error text adds the '#' back.
      return hexColor(hex);
    }
    if (cur.type == Token.ID)
    {
      String name = id();
      // "null" is checked before the named-colour lookup.
      if (name.equals("null")) return BColor.NULL;
      BColor c = BColor.getNamed(name);
      if (c == null) throw err("unknown color " + name);
      return c;
    }
    if (cur.function("rgb") || cur.function("rgba"))
    {
      // Whether alpha is expected is decided from the function name before the token is consumed.
      boolean alpha = cur.str.equals("rgba");
      consume();
      int r = component(); skipComma();
      int g = component(); skipComma();
      int b = component();
      int a = 255;
      if (alpha)
      {
        skipComma();
        double d = number();
        if (d < 0 || d > 1) throw err("alpha " + d);
        // Alpha is scaled to 0..255; for example, 0.5 gives round(127.5) = 128.
        a = (int)Math.round(d * 255);
      }
      match(Token.RPAREN);
      return BColor.make(r, g, b, a);
    }
    throw err("expected color, not " + cur);
  }

  private int component()
  {
    double d;
    if (cur.dimen("%"))
    {
      // Percent is converted first; for example, 50% gives 127.5, which rounds to 128.
      d = cur.num * 255.0 / 100.0;
      consume();
    }
    else
    {
      d = number();
    }
    // The range is checked after conversion, so 101% is rejected as 257.55.
    if (d < 0 || d > 255) throw err("color component " + d);
    return (int)Math.round(d);
  }

  private BColor hexColor(String hex)
  {
    int v;
    try
    {
      // Parsed as a long and then cast, so eight digits with the top bit set still fit; for
      // example, ffffffff becomes -1.
      v = (int)Long.parseLong(hex, 16);
    }
    catch (NumberFormatException e)
    {
      throw err("invalid hex color #" + hex);
    }
    switch (hex.length())
    {
      case 3:  // #rgb
        // Each nibble is doubled; for example, #f80 gives ff, 88, 00.
        return BColor.make(dup((v >> 8) & 0xf), dup((v >> 4) & 0xf), dup(v & 0xf));
      case 4:  // #argb
        // The alpha nibble is the top one; for example, #8f00 gives alpha 0x88 on red ff.
        return BColor.make(dup((v >> 8) & 0xf), dup((v >> 4) & 0xf), dup(v & 0xf), dup((v >> 12) & 0xf));
      case 6:  // #rrggbb
        return BColor.make(v, false);
      case 8:  // #aarrggbb
        return BColor.make(v, true);
      default:
        throw err("invalid hex color #" + hex);
    }
  }

  /**
   * Multiplying by 17 repeats the hex digit; for example, 0xa gives 170 (0xaa).
   */
  private static int dup(int nibble) { return nibble * 17; }

////////////////////////////////////////////////////////////////
// Font
////////////////////////////////////////////////////////////////

  /**
   * Fonts are read from the raw text, since the name keeps its
   * case and may hold spaces; the whole input is consumed.
   */
  public BFont parseFont()
  {
    String s = input.trim();
    // The tokenizer is emptied and cur set to EOF, so the caller's isEnd() check passes after a
    // font.
    tokenizer.eat(0);
    cur.set(Token.EOF);

    if (s.equals("null")) return BFont.NULL;

    String[] words = s.split("\\s+");
    int style = 0;
    double size = BFont.DEFAULT_SIZE;
    int i = 0;
    for (; i<words.length; ++i)
    {
      // Modifiers are case-insensitive and "plain" is ignored. The first other word ends the
      // modifiers.
      String w = words[i].toLowerCase();
      if (w.equals("bold")) style |= BFont.BOLD;
      else if (w.equals("italic")) style |= BFont.ITALIC;
      else if (w.equals("underline")) style |= BFont.UNDERLINE;
      else if (w.equals("noantialias")) style |= BFont.NO_ANTI_ALIAS;
      else if (w.equals("plain")) {}
      else break;
    }
    // A word ending in "pt" is the size only if the rest parses as a number; otherwise it starts
    // the name.
    if (i < words.length && words[i].toLowerCase().endsWith("pt"))
    {
      String num = words[i].substring(0, words[i].length()-2);
      try
      {
        size = Double.parseDouble(num);
        ++i;
      }
      catch (NumberFormatException e)
      {
        // not a size: part of the name
      }
    }
    StringBuffer name = new StringBuffer();
    for (; i<words.length; ++i)
    {
      if (name.length() > 0) name.append(' ');
      name.append(words[i]);
    }
    // For example, "bold 12pt" has no name left and is rejected.
    if (name.length() == 0) throw err("font name missing");
    try
    {
      return BFont.make(name.toString(), size, style);
    }
    catch (IllegalArgumentException e)
    {
      throw err(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Brush
////////////////////////////////////////////////////////////////

  public BBrush parseBrush()
  {
    if (cur.function("inverse"))
    {
      consume();
      BColor c = parseColor();
      match(Token.RPAREN);
      return BBrush.makeInverse(c);
    }
    if (cur.function("lineargradient"))
    {
      consume();
      int spread = spread();
      double angle = 0;
      // The angle defaults to 0 when there is no angle().
      if (cur.function("angle"))
      {
        consume();
        angle = number();
        match(Token.RPAREN);
      }
      BBrush.Stop[] stops = stops();
      match(Token.RPAREN);
      return BBrush.makeLinearGradient(stops, spread, angle);
    }
    if (cur.function("radialgradient"))
    {
      consume();
      int spread = spread();
      // Defaults are center 50%,50% and radius 50%; the focus falls back to the center.
      BPoint c = BPoint.make(50, 50);
      double r = 50;
      BPoint f = null;
      // c, r and f may appear in any order, and the last one given wins.
      for (;;)
      {
        if (cur.function("c")) { consume(); c = pointPercent(); }
        else if (cur.function("r")) { consume(); r = percent(); match(Token.RPAREN); }
        else if (cur.function("f")) { consume(); f = pointPercent(); }
        else break;
      }
      BBrush.Stop[] stops = stops();
      match(Token.RPAREN);
      return BBrush.makeRadialGradient(stops, spread, c, r, f == null ? c : f);
    }
    if (cur.function("image"))
    {
      consume();
      if (!cur.function("source")) throw err("expected source(, not " + cur);
      // The text inside source(...) is taken raw and passed to BImage.make without being
      // tokenized.
      BImage image = BImage.make(raw());
      int tile = BBrush.TILE_FALSE, halign = BBrush.CENTER, valign = BBrush.CENTER;
      for (;;)
      {
        if (cur.function("tile"))
        {
          consume();
          String t = id();
          if (t.equals("true")) tile = BBrush.TILE_TRUE;
          else if (t.equals("false")) tile = BBrush.TILE_FALSE;
          else if (t.equals("x")) tile = BBrush.TILE_X;
          else if (t.equals("y")) tile = BBrush.TILE_Y;
          else throw err("tile " + t);
          match(Token.RPAREN);
        }
        else if (cur.function("halign"))
        {
          consume();
          String t = id();
          if (t.equals("left")) halign = BBrush.LEFT;
          else if (t.equals("center")) halign = BBrush.CENTER;
          else if (t.equals("right")) halign = BBrush.RIGHT;
          else throw err("halign " + t);
          match(Token.RPAREN);
        }
        else if (cur.function("valign"))
        {
          consume();
          String t = id();
          if (t.equals("top")) valign = BBrush.TOP;
          else if (t.equals("center")) valign = BBrush.CENTER;
          else if (t.equals("bottom")) valign = BBrush.BOTTOM;
          else throw err("valign " + t);
          match(Token.RPAREN);
        }
        else break;
      }
      match(Token.RPAREN);
      return BBrush.makeImage(image, tile, halign, valign);
    }
    // Anything else must be a colour; the null colour gives BBrush.NULL, not a solid brush.
    BColor c = parseColor();
    return c.isNull() ? BBrush.NULL : BBrush.makeSolid(c);
  }

  /**
   * With cur on a FUNCTION token, return the raw text up to its
   * closing paren (trimmed) and consume through that paren.
   */
  private String raw()
  {
    // reading the next token records where the argument text starts
    try { consume(); } catch (ParseException e) {}
    String s = tokenizer.eatToRParen(cur.pos);
    // Reading the token after the raw text puts the closing paren in cur for match.
    consume();
    match(Token.RPAREN);
    return s.trim();
  }

  private int spread()
  {
    if (cur.id("pad")) { consume(); return BBrush.PAD; }
    if (cur.id("reflect")) { consume(); return BBrush.REFLECT; }
    if (cur.id("repeat")) { consume(); return BBrush.REPEAT; }
    // Without a keyword the spread is PAD, and nothing is consumed.
    return BBrush.PAD;
  }

  private BPoint pointPercent()
  {
    double x = percent();
    skipComma();
    double y = percent();
    match(Token.RPAREN);
    return BPoint.make(x, y);
  }

  private BBrush.Stop[] stops()
  {
    ArrayList list = new ArrayList();
    while (cur.function("stop"))
    {
      consume();
      double offset = percent();
      skipComma();
      BColor c = parseColor();
      match(Token.RPAREN);
      list.add(BBrush.stop(offset, c));
    }
    // A gradient needs at least one stop.
    if (list.size() == 0) throw err("gradient without stops");
    return (BBrush.Stop[])list.toArray(new BBrush.Stop[list.size()]);
  }

////////////////////////////////////////////////////////////////
// Pen
////////////////////////////////////////////////////////////////

  public BPen parsePen()
  {
    // The width is required and must come first; the options after it may come in any order.
    double width = number();
    int cap = BPen.CAP_BUTT;
    int join = BPen.JOIN_MITER;
    double[] dash = null;
    for (;;)
    {
      if (cur.id("capbutt")) { consume(); cap = BPen.CAP_BUTT; }
      else if (cur.id("capsquare")) { consume(); cap = BPen.CAP_SQUARE; }
      else if (cur.id("capround")) { consume(); cap = BPen.CAP_ROUND; }
      else if (cur.id("joinmiter")) { consume(); join = BPen.JOIN_MITER; }
      else if (cur.id("joinround")) { consume(); join = BPen.JOIN_ROUND; }
      else if (cur.id("joinbevel")) { consume(); join = BPen.JOIN_BEVEL; }
      else if (cur.function("dash"))
      {
        consume();
        ArrayList list = new ArrayList();
        while (cur.type == Token.NUM)
        {
          list.add(new Double(number()));
          skipComma();
        }
        // An empty dash() gives a zero-length array, not null.
        match(Token.RPAREN);
        dash = new double[list.size()];
        for (int i=0; i<dash.length; ++i) dash[i] = ((Double)list.get(i)).doubleValue();
      }
      else break;
    }
    try
    {
      return BPen.make(width, cap, join, dash);
    }
    catch (IllegalArgumentException e)
    {
      throw err(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Transform
////////////////////////////////////////////////////////////////

  public BTransform parseTransform()
  {
    // "null" counts only as the first token; an empty input gives a transform with no steps.
    if (cur.id("null")) { consume(); return BTransform.NULL; }
    ArrayList list = new ArrayList();
    while (cur.type == Token.FUNCTION)
    {
      String f = cur.str;
      consume();
      if (f.equals("translate"))
      {
        double x = number(); skipComma();
        // translate(x) leaves y at 0, while scale(x) uses x for y too; for example, scale(2) gives
        // 2,2.
        double y = cur.type == Token.NUM ? number() : 0;
        list.add(new BTransform.Translate(x, y));
      }
      else if (f.equals("scale"))
      {
        double x = number(); skipComma();
        double y = cur.type == Token.NUM ? number() : x;
        list.add(new BTransform.Scale(x, y));
      }
      else if (f.equals("rotate")) list.add(new BTransform.Rotate(number()));
      else if (f.equals("skewx")) list.add(new BTransform.SkewX(number()));
      else if (f.equals("skewy")) list.add(new BTransform.SkewY(number()));
      else throw err("unknown transform " + f);
      match(Token.RPAREN);
      // Transforms may be separated by commas as well as by spaces.
      skipComma();
    }
    return BTransform.make((BTransform.Transform[])list.toArray(new BTransform.Transform[list.size()]));
  }

////////////////////////////////////////////////////////////////
// Insets and Geometry
////////////////////////////////////////////////////////////////

  public BInsets parseInsets()
  {
    if (cur.id("null")) { consume(); return BInsets.NULL; }
    double[] v = numbers();
    switch (v.length)
    {
      case 1: return BInsets.make(v[0]);
      // Two values mean top/bottom and left/right; for example, "4 8" gives 4,8,4,8.
      case 2: return BInsets.make(v[0], v[1], v[0], v[1]);
      case 4: return BInsets.make(v[0], v[1], v[2], v[3]);
      // Three values, or none, are rejected.
      default: throw err("insets take 1, 2 or 4 values, not " + v.length);
    }
  }

  public BLineGeom parseLine()
  {
    if (cur.id("null")) { consume(); return BLineGeom.NULL; }
    double[] v = numbers(4);
    return BLineGeom.make(v[0], v[1], v[2], v[3]);
  }

  public BRectGeom parseRect()
  {
    if (cur.id("null")) { consume(); return BRectGeom.NULL; }
    double[] v = numbers(4);
    return BRectGeom.make(v[0], v[1], v[2], v[3]);
  }

  public BEllipseGeom parseEllipse()
  {
    if (cur.id("null")) { consume(); return BEllipseGeom.NULL; }
    double[] v = numbers(4);
    return BEllipseGeom.make(v[0], v[1], v[2], v[3]);
  }

  public BPolygonGeom parsePolygon()
  {
    if (cur.id("null")) { consume(); return BPolygonGeom.NULL; }
    double[] v = numbers();
    // An odd count is rejected; no numbers at all gives an empty polygon.
    if (v.length % 2 != 0) throw err("polygon needs x,y pairs");
    double[] xs = new double[v.length/2];
    double[] ys = new double[v.length/2];
    for (int i=0; i<xs.length; ++i) { xs[i] = v[2*i]; ys[i] = v[2*i+1]; }
    return BPolygonGeom.make(xs, ys);
  }

  /** All numbers up to the end, separated by commas or spaces. */
  private double[] numbers()
  {
    ArrayList list = new ArrayList();
    while (cur.type == Token.NUM)
    {
      list.add(new Double(number()));
      skipComma();
    }
    double[] v = new double[list.size()];
    for (int i=0; i<v.length; ++i) v[i] = ((Double)list.get(i)).doubleValue();
    return v;
  }

  private double[] numbers(int count)
  {
    double[] v = numbers();
    if (v.length != count) throw err("expected " + count + " numbers, not " + v.length);
    return v;
  }

////////////////////////////////////////////////////////////////
// Path
////////////////////////////////////////////////////////////////

  /** Needs a Parser made with pathGeom true. */
  public BPathGeom parsePath()
  {
    // In path mode every letter of "null" is read as a command, so the raw text is checked
    // instead.
    if (cur.type == Token.PATHCMD && input.trim().equals("null"))
    {
      tokenizer.eat(0);
      cur.set(Token.EOF);
      return BPathGeom.NULL;
    }
    ArrayList list = new ArrayList();
    while (cur.type == Token.PATHCMD)
    {
      char cmd = (char)cur.pathcmd;
      consume();
      // Lower-case commands are relative.
      boolean abs = Character.isUpperCase(cmd);
      char c = Character.toUpperCase(cmd);
      if (c == 'Z')
      {
        list.add(new IPathGeom.ClosePath(abs));
        // Z takes no arguments, so the next token must be a command.
        continue;
      }
      // a command may repeat its arguments; after a move they are lines
      do
      {
        list.add(segment(c, abs));
        skipComma();
        // Extra pairs after M are lines; for example, "M0 0 10 10" gives MoveTo and then LineTo.
        if (c == 'M') c = 'L';
      }
      while (cur.type == Token.NUM);
    }
    // Unlike the other parseX methods, path parsing rejects trailing text itself.
    if (!isEnd()) throw err("unexpected " + cur);
    return BPathGeom.make((IPathGeom.Segment[])list.toArray(new IPathGeom.Segment[list.size()]));
  }

  private IPathGeom.Segment segment(char c, boolean abs)
  {
    switch (c)
    {
      case 'M': { double x = arg(), y = arg(); return new IPathGeom.MoveTo(abs, x, y); }
      case 'L': { double x = arg(), y = arg(); return new IPathGeom.LineTo(abs, x, y); }
      case 'H': return new IPathGeom.HLineTo(abs, arg());
      case 'V': return new IPathGeom.VLineTo(abs, arg());
      case 'C':
      {
        double x1 = arg(), y1 = arg(), x2 = arg(), y2 = arg(), x = arg(), y = arg();
        return new IPathGeom.CurveTo(abs, x1, y1, x2, y2, x, y);
      }
      case 'S':
      {
        double x2 = arg(), y2 = arg(), x = arg(), y = arg();
        return new IPathGeom.SmoothCurveTo(abs, x2, y2, x, y);
      }
      case 'Q':
      {
        double x1 = arg(), y1 = arg(), x = arg(), y = arg();
        return new IPathGeom.QuadTo(abs, x1, y1, x, y);
      }
      case 'T': { double x = arg(), y = arg(); return new IPathGeom.SmoothQuadTo(abs, x, y); }
      case 'A':
      {
        double rx = arg(), ry = arg(), rot = arg();
        // Arc flags must be exactly 0 or 1.
        boolean large = flag(), sweep = flag();
        double x = arg(), y = arg();
        return new IPathGeom.ArcTo(abs, rx, ry, rot, large, sweep, x, y);
      }
      default:
        throw err("unknown path command " + c);
    }
  }

  private double arg()
  {
    // A comma is allowed before every argument.
    skipComma();
    return number();
  }

  private boolean flag()
  {
    double d = arg();
    if (d != 0 && d != 1) throw err("arc flag " + d);
    return d == 1;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** The current token, not yet consumed. */
  public Token cur;

  private final String input;
  private final Tokenizer tokenizer;
}
