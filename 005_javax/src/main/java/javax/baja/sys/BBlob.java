package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.io.BIEncodable;
import javax.baja.nre.util.Base64;

/**
 * BBlob is a simple type which represents
 * an immutable array of bytes.
 *
 */
public final class BBlob 
  extends BSimple
  implements BIEncodable
{
  
////////////////////////////////////////////////////////////////
// BBlob
//////////////////////////////////////////////////////////////// 
   
  /**
   * Make a BBlob from the specified byte array.
   * If the specified array is empty, then the
   * DEFAULT instance is returned.
   */
  public static final BBlob make(byte[] b)
  {
    // A null array throws NullPointerException when its length is read.
    return make(b, 0, b.length);
  }
  
  /**
   * Make a BBlob from a portion of the specified byte array.
   * If length is 0, then the DEFAULT instance is returned.
   */
  public static final BBlob make(byte[] b, int index, int len)
  {
    // All empty blobs share the DEFAULT instance.
    if (len == 0) return DEFAULT;
    
    // The bytes are copied so later changes to the caller's array cannot alter this immutable
    // blob.
    byte[] copy = new byte[len];
    System.arraycopy(b, index, copy, 0, len);
    return new BBlob(copy);
    
  }
  
   
  /**
   * Get the length of the blob.
   */
  public final int length() { return value.length; }
  
  /**
   * Get the byte at the specified index.
   */
  public final byte byteAt(int index) { return value[index]; }

  /**
   * Copy the contents of this BBlob to
   * the passed destination array.
   */
  public final void copy(byte[] dest) { System.arraycopy(value, 0, dest, 0, value.length); }

  /**
   * Copy len number of bytes from this BBlob to
   * the passed destination array starting at index srcIndex
   * in this BBlob and starting at index destIndex in
   * the destination array.
   */
  public final void copyBytes(int srcIndex, byte[] dest, int destIndex, int len)
  {
    // Bounds are checked by System.arraycopy, which throws IndexOutOfBoundsException for
    // out-of-range arguments.
    System.arraycopy(value, srcIndex, dest, destIndex, len);
  }

  /**
   * Convenience to call <code>copy</code> and return a byte[] 
   * of length this BBlob's length.
   */
  public final byte[] copyBytes() 
  { 
    // Returns a copy so the internal array is never exposed.
    byte[] copy = new byte[value.length]; 
    System.arraycopy(value, 0, copy, 0, copy.length);
    return copy; 
  }
  
////////////////////////////////////////////////////////////////
// Object overrides
////////////////////////////////////////////////////////////////

  public final int hashCode()
  {
    // A hash that happens to compute to zero is recomputed on every call, since zero means "not
    // yet computed".
    if (this.hashCode == 0)
    {
      // Seed 31 then h = 31*h + byte; e.g. bytes {1,2} give (31*31+1)*31+2 = 29823.
      int h = 31;
      byte[] v = value;
      for(int i=0; i<v.length; ++i)
        h = (31 * h) + v[i];
      this.hashCode = h;
    }
    return this.hashCode;
  }
  
  public final boolean equals(Object obj) 
  {
    if (obj instanceof BBlob)
    {
      byte[] a0 = value;
      byte[] a1 = ((BBlob)obj).value;
      // Equality is by content, so it agrees with the content-based hashCode.
      if (a0.length != a1.length) return false;
      for(int i=0; i<a0.length; ++i)
        if (a0[i] != a1[i]) return false;
      return true;
    }
    else
      return false;
  }

////////////////////////////////////////////////////////////////
// BObject overrides
////////////////////////////////////////////////////////////////

  /**
   * Encode as <code>DataOutput.writeInt(45323)</code>,
   * <code>writeInt(length)</code>, then the raw byte array.
   */
  public final void encode(DataOutput out)
    throws IOException
  {
    // The magic number 45323 is written first so decode can reject a stream that is not a BBlob
    // encoding.
    out.writeInt(45323);
    out.writeInt(value.length);
    out.write(value, 0, value.length);
  }

  /**
   * Match the <code>encode()</code> implementation.
   */
  public final BObject decode(DataInput in)
    throws IOException
  {
    int magic = in.readInt();
    if (magic != 45323) 
      throw new IOException("Invalid BBlob magic number 0x"+Integer.toHexString(magic));
    
    int len = in.readInt();
    // A zero length decodes to the shared DEFAULT instance, matching make().
    if (len == 0) return DEFAULT;
    
    try
    {
      // A corrupt length can request a huge array; the allocation failure is turned into an
      // IOException below.
      byte[] buf = new byte[len];
      in.readFully(buf, 0, len);
      return new BBlob(buf);
    }
    catch(OutOfMemoryError e) 
    {
      throw new IOException("Invalid byte array length: " + len);
    }
    
  }
  
  public final String encodeToString() throws IOException
  {
    // The string form is Base64 of the raw bytes.
    return Base64.encode(value);
  }
  
  public final BObject decodeFromString(String s)
    throws IOException
  {
    // Unlike make(), an empty string yields a new empty blob, not DEFAULT.
    return new BBlob(Base64.decode(s));
  }
 
  public final Type getType() { return TYPE; }

  // ** NOTE locals **
  private BBlob(byte[] value) { this.value = value; }
  /**
   * Must never be modified after construction; hashCode caches a value derived from it.
   */
  byte[] value;
  int hashCode;
  /**
   * The shared empty blob returned for every zero-length make or decode.
   */
  public static final BBlob DEFAULT = new BBlob(new byte[0]);
  public static final Type TYPE = Sys.loadType(BBlob.class);
  static Class blobClass; static Class classForName(String typeName, boolean isArray) { try { Class c = Class.forName(typeName); if (!isArray) c = c.getComponentType(); return c;} catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage());  } }
}
