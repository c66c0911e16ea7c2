/*
 * Supplies the AWT desktop rendering environment: it creates graphics wrappers, ARGB images, graph
 * paper and hatching. It converts gx brushes, pens, transforms and geometries into AWT paints,
 * strokes, affine transforms and shape peers, caching each peer on its source object through fw so
 * that later conversions reuse it. It also resolves CSS-style font lists to installed or logical
 * fonts. Font lookup depends on a sorted list of family names captured at construction and on a
 * static table that maps lowercase logical family names to concrete fonts, which
 * overrideFontFamily changes for all instances.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.GeomPeer;
import com.tridium.gx.GraphPaper;
import com.tridium.gx.Hatching;
import com.tridium.gx.awt.AwtEnv;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BBrush;
import javax.baja.gx.BPen;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.gx.IGeom;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.util.Lexicon;

public class AwtSeEnv
  extends AwtEnv
{
  private GraphicsEnvironment env;

  private String[] fontFamilyNames;

  public AwtSeEnv()
  {
    env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    fontFamilyNames = env.getAvailableFontFamilyNames(Locale.ENGLISH);
    // Sorting is required because hasFont looks names up with a binary search, which gives wrong
    // answers on an unsorted array.
    Arrays.sort(fontFamilyNames);
  }

////////////////////////////////////////////////////////////////
// AwtEnv methods
////////////////////////////////////////////////////////////////

  public Graphics makeGraphics(Graphics2D g)
  {
    return new AwtSeGraphics(g);
  }

  public Image makeBufferedImage(double w, double h)
  {
    // Sizes are truncated to int, so 10.9 by 4.2 gives a 10 by 4 pixel image.
    return new BufferedImage((int)w, (int)h, BufferedImage.TYPE_INT_ARGB);
  }

  public boolean isRotationSupported()
  {
    return true;
  }

  public GeomPeer makeGeomPeer(IGeom g)
  {
    return peer(g);
  }

  public GraphPaper makeGraphPaper()
  {
    return new AwtGraphPaper();
  }

  public Hatching makeHatching()
  {
    return new AwtHatching();
  }

////////////////////////////////////////////////////////////////
// Peers
////////////////////////////////////////////////////////////////

  // fw 201 reads the cached peer, fw 202 stores it

  public static Paint peer(BBrush b)
  {
    Paint p = (Paint)b.fw(201, null, null, null, null);
    if (p == null)
    {
      p = makePeer(b);
      b.fw(202, p, null, null, null);
    }
    return p;
  }

  public static AwtGeomPeer peer(IGeom g)
  {
    AwtGeomPeer p = (AwtGeomPeer)g.fw(201, null, null, null, null);
    if (p == null)
    {
      p = (AwtGeomPeer)AwtGeomPeer.make(g);
      g.fw(202, p, null, null, null);
    }
    return p;
  }

  public static Stroke peer(BPen p)
  {
    Stroke s = (Stroke)p.fw(201, null, null, null, null);
    if (s == null)
    {
      s = makePeer(p);
      p.fw(202, s, null, null, null);
    }
    return s;
  }

  public static AffineTransform peer(BTransform t)
  {
    AffineTransform at = (AffineTransform)t.fw(201, null, null, null, null);
    if (at == null)
    {
      at = makePeer(t);
      t.fw(202, at, null, null, null);
    }
    return at;
  }

  private static Paint makePeer(BBrush b)
  {
    BBrush.Paint p = b.getPaint();
    // Solid brushes map straight to a color peer, while gradients and images get their own Paint
    // adapters; any other paint kind throws.
    if (p instanceof BBrush.Solid)
      return peer(((BBrush.Solid)p).getColor());
    else if (p instanceof BBrush.LinearGradient)
      return new AwtLinearGradient((BBrush.LinearGradient)p);
    else if (p instanceof BBrush.RadialGradient)
      return new AwtRadialGradient((BBrush.RadialGradient)p);
    else if (p instanceof BBrush.Image)
      return AwtImagePaint.make((BBrush.Image)p);
    else
      throw new IllegalStateException("Unsupported BBrush.Paint type");
  }

  private static Stroke makePeer(BPen p)
  {
    float width = (float)p.getWidth();

    int cap;
    switch(p.getCap())
    {
      // Cap codes 102 and 103 select square and round caps, and any other value falls back to butt
      // caps; joins follow the same pattern with 202, 203 and miter.
      case 102: cap = BasicStroke.CAP_SQUARE; break;
      case 103: cap = BasicStroke.CAP_ROUND;  break;
      default:  cap = BasicStroke.CAP_BUTT;   break;
    }

    int join;
    switch(p.getJoin())
    {
      case 202: join = BasicStroke.JOIN_ROUND; break;
      case 203: join = BasicStroke.JOIN_BEVEL; break;
      default:  join = BasicStroke.JOIN_MITER; break;
    }

    double[] d = p.getDash();
    if (d.length == 0) return new BasicStroke(width, cap, join);

    float[] dash = new float[d.length];
    // Dash lengths are multiples of the pen width: width 2 with dash {3, 1} gives segments of 6
    // and 2; the miter limit is fixed at 10 and the dash phase at 0.
    for(int i=0; i<dash.length; ++i) dash[i] = width * (float)d[i];
    return new BasicStroke(width, cap, join, 10f, dash, 0f);
  }

  private static AffineTransform makePeer(BTransform t)
  {
    AffineTransform at = new AffineTransform();

    BTransform.Transform[] x = t.getTransforms();
    // Transforms are concatenated in list order, and AffineTransform appends each one, so for a
    // list of translate then scale, points are scaled first and then translated.
    for(int i=0; i<x.length; ++i)
    {
      BTransform.Transform tr = x[i];
      switch(tr.getTransformCase())
      {
        case 1: // translate
          BTransform.Translate tl = (BTransform.Translate)tr;
          at.translate(tl.getX(), tl.getY());
        break;

        case 2: // scale
          BTransform.Scale s = (BTransform.Scale)tr;
          at.scale(s.getX(), s.getY());
        break;

        case 3: // rotate
          BTransform.Rotate r = (BTransform.Rotate)tr;
          at.rotate(toRadians(r.getAngle()));
        break;

        case 4: // skewX
          BTransform.SkewX sx = (BTransform.SkewX)tr;
          // Skew angles become shear factors through the tangent, so a 45 degree skewX shears x by
          // 1.0 times y.
          at.shear(Math.tan(toRadians(sx.getAngle())), 0.0);
        break;

        case 5: // skewY
          BTransform.SkewY sy = (BTransform.SkewY)tr;
          at.shear(0.0, Math.tan(toRadians(sy.getAngle())));
        break;

        default:
          throw new IllegalStateException();
      }
    }

    return at;
  }

  static double toRadians(double a) { return a / 180.0 * Math.PI; }

////////////////////////////////////////////////////////////////
// Fonts
////////////////////////////////////////////////////////////////

  static
  {
    // Runs once at class initialization. Every .ttf file in the gx module's fonts directory, with
    // the extension matched case-insensitively, is registered through the current environment. Any
    // failure, including a missing directory, only logs a warning, so class loading continues.
    try
    {
      // preload all font files in module://gx/fonts
      BOrd dir = BOrd.make("module://gx/fonts");
      BIFile[] files = ((BIDirectory)dir.get()).listFiles();
      for(int i=0; i<files.length; ++i)
      {
        BIFile file = files[i];
        if (file.getExtension().equalsIgnoreCase("ttf"))
          ((AwtEnv)AwtEnv.get()).loadFont(file.getInputStream());
      }
    }
    catch(Throwable e)
    {
      Log.getLog("gx").warning("Could not load fonts from gx module. ");
    }
  }

  public void loadFont(InputStream in)
  {
    try
    {
      // A font that cannot be parsed or registered is silently skipped.
      Font f = Font.createFont(java.awt.Font.TRUETYPE_FONT, in);
      env.registerFont(f);
    }
    catch (Exception e)
    {
    }
  }

  public String getValidFontName(String s)
  {
    // try to match first font from array
    String start = getFirstExistingFont(s);
    if (start != null)
    {
      // A logical name is replaced by its concrete font, taken from the bajaui lexicon entry with
      // the table's current value as the default. The logical name is appended so that it is
      // returned when the concrete font is not installed. For "Foo, SansSerif" with Foo missing,
      // start is "sansserif", and then becomes "Open Sans" if that font is installed.
      if (LOGICAL_FONTS.containsKey(start.toLowerCase()))
      {
        String override = Lexicon.make("bajaui").get("font." + start.toLowerCase(),  (String)LOGICAL_FONTS.get(start.toLowerCase()));
        start = getFirstExistingFont(override + "," + start);
      }
    }

    if (start == null)
      start = "Open Sans"; // fallback
    return start;
  }

  // Returns the first font name as given in the fontSpec that can be resolved to a loaded font, or to a logical font.
  // Uses standard CSS format.
  private String getFirstExistingFont(String fontSpec)
  {

    StringTokenizer st = new StringTokenizer(fontSpec, ",;");
    while(st.hasMoreTokens())
    {
      String tok = st.nextToken().trim();
      if (tok.length() > 0)
      {
        // At most one leading and one trailing quote of each kind is stripped, so both "Open Sans"
        // and 'Open Sans' match.
        if (tok.startsWith("\""))
          tok = tok.substring(1, tok.length() );
        if (tok.endsWith("\""))
          tok =  tok.substring(0, tok.length()-1 );
        if (tok.startsWith("'"))
          tok = tok.substring(1, tok.length() );
        if (tok.endsWith("'"))
          tok =  tok.substring(0, tok.length()-1 );
        // Installed families must match exactly, including case. Logical names match in any case
        // and come back lowercased, which is the form the logical-font table uses as keys.
        if (hasFont(tok))
        {
          return tok;
        }
        if (LOGICAL_FONTS.containsKey(tok.toLowerCase()))
        {
          return tok.toLowerCase();
        }
      }
    }
    return null;
  }

  // Sets the font family name to be used for a logical font
  public void overrideFontFamily(String family, String fontName)
  {
    if (family == null)
      throw new InvalidParameterException("Font family name required");
    if (!LOGICAL_FONTS.containsKey(family.toLowerCase()))
      throw new InvalidParameterException("Not a valid font family: " + family);
    // With family Serif and font Foo, the stored value is Foo when it is installed; otherwise it
    // is whatever getValidFontName resolves "serif" to.
    String validName = getValidFontName(fontName + "," + family);  // append in case original is not real font family name.  Will become start if original name works, and fallback to family name if not.
    LOGICAL_FONTS.put(family.toLowerCase(), validName);
  }


  public boolean hasFont(String name)
  {
    int location = Arrays.binarySearch(fontFamilyNames, name);
    return location >= 0;
  }

  /**
   * Keyed by lowercase logical family names; the table is static, so overrides apply to every
   * environment instance.
   */
  private final static HashMap LOGICAL_FONTS;

  static{
    LOGICAL_FONTS = new HashMap();
    Lexicon l = Lexicon.make("bajaui");
    LOGICAL_FONTS.put("Serif".toLowerCase(), l.get("font.serif", "PT Serif"));
    LOGICAL_FONTS.put("SansSerif".toLowerCase(), l.get("font.sansserif", "Open Sans"));
    LOGICAL_FONTS.put("Monospaced".toLowerCase(), l.get("font.monospaced", "Droid Sans Mono"));
    LOGICAL_FONTS.put("Dialog".toLowerCase(), l.get("font.dialog", "Open Sans"));
    LOGICAL_FONTS.put("DialogInput".toLowerCase(), l.get("font.dialoginput", "Open Sans"));
  }


}
