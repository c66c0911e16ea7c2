package javax.baja.gx;

import com.tridium.gx.GxEnv;
import com.tridium.gx.ImagePeer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BImage is an image named by a list of ords to image files (more
 * than one file: layers drawn on top of each other), or a memory
 * image made by the environment.  Its string form is the ord list;
 * "null" (or "") is BImage.NULL, "new" a memory image.  Loading,
 * size and pixels are the business of the environment's ImagePeer.
 */
public final class BImage
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make from the string form: an ord list, "null" or "" for NULL,
   * or "new" for a fresh memory image whose peer the environment sets.
   */
  public static BImage make(String s)
  {
    // A null string is rejected with an exception instead of mapping to NULL as a null ord or ord
    // list does.
    if (s == null) throw new NullPointerException();
    s = s.trim();
    // "new" is tested after trimming, so " new " also gives a memory image. Each call returns a
    // distinct instance with no ords, equal only to itself.
    if (s.equals("new")) return new BImage(null);
    // Trimming comes first, so " null " and whitespace-only strings also give the shared NULL.
    if (s.length() == 0 || s.equals("null")) return NULL;
    return make(BOrdList.make(s));
  }

  public static BImage make(BOrd ord)
  {
    if (ord == null || ord.isNull()) return NULL;
    return make(BOrdList.make(ord));
  }

  public static BImage make(BOrdList ords)
  {
    // Only this path builds a file image, so no BImage other than NULL ever holds a null ord list.
    if (ords == null || ords.isNull()) return NULL;
    return new BImage(ords);
  }

  /** The image of an icon's files. */
  public static BImage make(BIcon icon)
  {
    if (icon == null || icon.isNull()) return NULL;
    return make(icon.getOrdList());
  }

  /** A blank memory image to paint into. */
  public static BImage make(double width, double height)
  {
    return GxEnv.get().makeImage(width, height);
  }

  /** A memory image decoded from GIF, JPEG or PNG bytes. */
  public static BImage make(byte[] bytes)
  {
    return GxEnv.get().makeImage(bytes);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** The ords of the files, empty for NULL and memory images. */
  public BOrdList getOrdList() { return ords == null ? BOrdList.NULL : ords; }

  /**
   * The ords resolved against the base ord (if set): relative ords
   * (those without a scheme) are appended to the base.
   */
  public BOrdList getAbsoluteOrdList()
  {
    BOrdList list = getOrdList();
    if (baseOrd == null || baseOrd.isNull()) return list;
    BOrd[] abs = new BOrd[list.size()];
    for (int i=0; i<abs.length; ++i)
    {
      BOrd ord = list.get(i);
      // Only relative ords get the base ord put in front. Absolute ones are kept unchanged.
      abs[i] = isAbsolute(ord) ? ord : BOrd.make(baseOrd, ord);
    }
    return BOrdList.make(abs);
  }

  /**
   * An ord is absolute when it has a colon past index 0 that comes before any slash. For example,
   * "file:^a.png" is absolute, while "dir/a:b" and ":x" are relative.
   */
  private static boolean isAbsolute(BOrd ord)
  {
    String s = ord.toString();
    int colon = s.indexOf(':');
    int slash = s.indexOf('/');
    return colon > 0 && (slash < 0 || colon < slash);
  }

  /** The ord relative ords are resolved against, or null. */
  public BOrd getBaseOrd() { return baseOrd; }

  /**
   * The base ord takes no part in equals, hashCode or the encoded string.
   */
  public void setBaseOrd(BOrd ord) { this.baseOrd = ord; }

  public boolean isNull() { return this == NULL; }


////////////////////////////////////////////////////////////////
// Peer
////////////////////////////////////////////////////////////////

  public boolean isLoaded() { return !isNull() && peer().isLoaded(); }

  /** Block until the image is loaded; return this. */
  public BImage sync()
  {
    // NULL never creates a peer.
    if (!isNull()) peer().sync();
    return this;
  }

  /** Block until the width and height are known; return this. */
  public BImage syncDimensions()
  {
    if (!isNull()) peer().syncDimensions();
    return this;
  }

  /** Width in pixels, 0 until known. */
  public double getWidth() { return isNull() ? 0 : peer().getWidth(); }

  /** Height in pixels, 0 until known. */
  public double getHeight() { return isNull() ? 0 : peer().getHeight(); }

  /** Graphics painting into a memory image (null for file images). */
  public Graphics getGraphics() { return peer().getGraphics(); }

  /** Pixels in ARGB order, row by row. */
  public int[] getPixels() { return peer().getPixels(); }

  /** Replace the pixels of a memory image. */
  public void setPixels(int[] pixels) { peer().setPixels(pixels); }

  /** Step an animation; return true if a repaint is wanted. */
  public boolean animate() { return !isNull() && peer().animate(); }

  /** Release what the peer holds. */
  public void dispose()
  {
    // This disposes only a peer that was already created; it never makes one just to dispose it.
    if (peer != null) peer.dispose();
  }

  /**
   * A new memory image holding this image drawn through the
   * transform t, sized to the transformed bounds.
   */
  public BImage transform(BTransform t)
  {
    // Sync first, because width and height read 0 until they are known.
    sync();
    double w = getWidth(), h = getHeight();
    double[] xs = { 0, w, 0, w };
    double[] ys = { 0, 0, h, h };
    // -Double.MAX_VALUE is the lowest finite double; Double.MIN_VALUE is positive and would be
    // wrong here.
    double x1 = Double.MAX_VALUE, y1 = Double.MAX_VALUE, x2 = -Double.MAX_VALUE, y2 = -Double.MAX_VALUE;
    Point p = new Point();
    for (int i=0; i<4; ++i)
    {
      // Map the four corners and keep their bounds. For rotate(90) on a 10x20 image, the corners
      // go to (0,0), (0,10), (-20,0) and (-20,10), so the output is 20 by 10 and is shifted by 20
      // in x.
      t.transform(new Point(xs[i], ys[i]), p);
      x1 = Math.min(x1, p.x); y1 = Math.min(y1, p.y);
      x2 = Math.max(x2, p.x); y2 = Math.max(y2, p.y);
    }
    // Fractional bounds round up, and each side is at least one pixel, even for a degenerate
    // transform or a 0-sized image.
    BImage out = make(Math.max(1, Math.ceil(x2-x1)), Math.max(1, Math.ceil(y2-y1)));
    Graphics g = out.getGraphics();
    try
    {
      // The shift comes before the transform, so the top-left of the transformed bounds lands at
      // 0,0 of the new image.
      g.translate(-x1, -y1);
      g.transform(t);
      g.drawImage(this, 0, 0);
    }
    finally
    {
      // The graphics is released even if drawing throws.
      g.dispose();
    }
    return out;
  }

  /** The image drawn with a disabled look. */
  public BImage getDisabledImage()
  {
    if (isNull()) return this;
    // Made once per instance and cached; NULL returns itself.
    if (disabled == null) disabled = GxEnv.get().makeDisabled(this);
    return disabled;
  }

  /** The image drawn with a highlighted look. */
  public BImage getHighlightedImage()
  {
    if (isNull()) return this;
    if (highlighted == null) highlighted = GxEnv.get().makeHighlighted(this);
    return highlighted;
  }

  private ImagePeer peer()
  {
    // Created on first use, unless one was already stored through fw id 202.
    if (peer == null) peer = GxEnv.get().makeImagePeer(this);
    return peer;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    // Memory images hash by identity, to match equals, which holds for them only against
    // themselves.
    if (ords == null) return System.identityHashCode(this);
    return ords.hashCode();
  }

  /** Images of equal ord lists are equal; memory images only to themselves. */
  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof BImage)) return false;
    BImage b = (BImage)obj;
    // Reached only for distinct instances, so a memory image never equals another image.
    if (ords == null || b.ords == null) return false;
    return ords.equals(b.ords);
  }

  public void encode(DataOutput out)
    throws IOException
  {
    // A memory image encodes as "new", so its pixels are not written. Decoding it gives a fresh,
    // empty memory image.
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
  {
    // NULL is tested before ords because NULL holds BOrdList.NULL, not null.
    if (isNull()) return "null";
    if (ords == null) return "new";
    return ords.encodeToString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // A null or unparsable string surfaces as IOException.
      return make(s);
    }
    catch (RuntimeException e)
    {
      throw new IOException("Invalid image: " + s);
    }
  }

  public String toString() { return encodeToString(); }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  /**
   * Id 201 returns the environment's peer (or null), 202 sets it,
   * 205 sets the base ord.
   */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch (id)
    {
      case 201: return peer;
      case 202: peer = (ImagePeer)a; return null;
      case 205: setBaseOrd((BOrd)a); return null;
      default:  return super.fw(id, a, b, c, d);
    }
  }

  private BImage(BOrdList ords) { this.ords = ords; }

  private final BOrdList ords;
  private BOrd baseOrd;
  private ImagePeer peer;
  private BImage disabled;
  private BImage highlighted;

  /**
   * NULL holds BOrdList.NULL rather than null, so it is a file image with no ords, not a memory
   * image.
   */
  public static final BImage NULL = new BImage(BOrdList.NULL);
  /**
   * DEFAULT is the very same instance as NULL.
   */
  public static final BImage DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BImage.class);
}
