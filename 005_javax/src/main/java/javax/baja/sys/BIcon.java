package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;

/**
 * BIcon is an image reference: a list of ords to image files. The first
 * ord is the base image and any further ords are badges drawn on top.
 */
public final class BIcon
  extends BSimple
{

  /**
   * Make an icon from a standard image of the icon module, for
   * example std("folder.png") refers to "module://icons/x16/folder.png".
   */
  public static final BIcon std(String name)
  {
    // Plain concatenation: the name follows STD_PREFIX with no separator added and no check made.
    return make(STD_PREFIX + name);
  }

  /**
   * Make an icon from its encoded ord list; "" gives NULL.
   */
  public static final BIcon make(String ords)
  {
    // A null or empty string gives the shared NULL icon before any parsing.
    if (ords == null || ords.length() == 0) return NULL;
    return make(BOrdList.make(ords));
  }

  /**
   * Make an icon from the ord of one image.
   */
  public static final BIcon make(javax.baja.naming.BOrd ord)
  {
    return make(BOrdList.make(ord));
  }

  /**
   * Make an icon from an ord list.
   */
  public static final BIcon make(BOrdList ords)
  {
    // A null ord list maps to the shared NULL icon.
    if (ords.isNull()) return NULL;
    return new BIcon(ords);
  }

  /**
   * Make an icon which is the base icon with the badge's
   * images drawn on top of it.
   */
  public static final BIcon make(BIcon base, BIcon badge)
  {
    // If one side is missing or null, the other icon itself is returned, not a merged copy. If
    // both are missing, the result is NULL.
    if (base == null || base.isNull()) return badge == null ? NULL : badge;
    if (badge == null || badge.isNull()) return base;
    // The badge's ords follow the base's, which sets the drawing order: base [a] with badge [b, c]
    // gives [a, b, c].
    BOrd[] a = base.ords.toArray();
    BOrd[] b = badge.ords.toArray();
    BOrd[] all = new BOrd[a.length + b.length];
    System.arraycopy(a, 0, all, 0, a.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    return new BIcon(BOrdList.make(all));
  }

  private BIcon(BOrdList ords) { this.ords = ords; }

  /**
   * The ords of the images, the base image first.
   */
  public final BOrdList getOrdList() { return ords; }

  public final boolean isNull() { return ords.isNull(); }

  public final int hashCode() { return ords.hashCode(); }

  public final boolean equals(Object obj)
  {
    if (obj instanceof BIcon) return ords.equals(((BIcon)obj).ords);
    return false;
  }

  public final String toString(Context cx) { return ords.encodeToString(); }

  public final void encode(DataOutput out)
    throws IOException
  {
    // writeUTF fails on an encoded ord list longer than 65535 bytes.
    out.writeUTF(ords.encodeToString());
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public final String encodeToString()
    throws IOException
  {
    return ords.encodeToString();
  }

  public final BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // Parse errors in the ord list surface from make as runtime exceptions and are rethrown as
      // IOException.
      return make(s);
    }
    catch (RuntimeException e)
    {
      throw new IOException("Invalid icon: " + s);
    }
  }

  public final Type getType() { return TYPE; }

  static final String STD_PREFIX = "module://icons/x16/";

  public static final BIcon NULL = new BIcon(BOrdList.NULL);
  /**
   * DEFAULT is the NULL icon, so a default icon reports isNull.
   */
  public static final BIcon DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BIcon.class);

  private final BOrdList ords;
}
