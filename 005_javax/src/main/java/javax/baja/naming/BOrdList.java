/*
 * Immutable list of ords held as one simple value and encoded as the ords' strings joined by
 * newlines. The factories and add/remove each build a new instance over a fresh array, and toArray
 * hands out a copy, so an instance's array is never changed after construction. The encoded string
 * and the hash code are computed lazily and cached. When the string is already known, as in
 * decoding or the single-ord factory, it is stored up front. The empty list NULL doubles as
 * DEFAULT, and decoding an empty string returns it.
 */
package javax.baja.naming;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOrdList represents a list of ords.  It is used as the type
 * for properties which need to store a list of BOrds.  It
 * contains a list at least one or more ords.  Null lists
 * are allowed.
 *
 */
public final class BOrdList
  extends BSimple
{
//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////
  
  public static final BOrdList make(BOrd ord)
  {
    // The cached string is the ord's own encoding, which is exactly what encodeToString yields for
    // a one-element list.
    return new BOrdList(new BOrd[] { ord }, ord.encodeToString());
  }

  public static final BOrdList make(BOrd[] ord)
  {
    // An empty array maps to the shared NULL instance; otherwise the array is cloned so later
    // changes by the caller do not reach the list.
    if (ord.length == 0) return NULL;
    return new BOrdList(ord.clone(), null);
  }

  public static final BOrdList add(BOrdList list, BOrd toAdd)
  {
    // Adding to a list of two builds an array of three with toAdd at index 2; the string cache
    // starts empty and is rebuilt on demand.
    BOrd[] newOrds = new BOrd[list.ords.length + 1];
    System.arraycopy(list.ords, 0, newOrds, 0, list.ords.length);
    newOrds[newOrds.length - 1] = toAdd;
    return new BOrdList(newOrds, null);
  }

  public static final BOrdList remove(BOrdList list, int index)
  {
    // Removing index 1 from [a, b, c] copies a, then c into slot 1, giving [a, c]; the index must
    // be a valid position, and on an empty list the negative array length throws.
    BOrd[] newOrds = new BOrd[list.ords.length - 1];
    System.arraycopy(list.ords, 0, newOrds, 0, index);
    if (index < list.ords.length)
      System.arraycopy(list.ords, index + 1, newOrds, index,
                                            list.ords.length - index - 1);
    return new BOrdList(newOrds, null);
  }

  public static final BOrdList make(String s)
  {
    // Delegates to decodeFromString on the shared default instance, which reads no state of its
    // own.
    return (BOrdList)DEFAULT.decodeFromString(s);
  }

//////////////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////////////
  
  public final BOrd get(int index) { return ords[index]; }
  public final int size() { return ords.length; }
  public final boolean isNull() { return ords.length == 0; }
  public final BOrd[] toArray() { return ords.clone(); }
  
//////////////////////////////////////////////////////////////////////////
// SimpleObject
//////////////////////////////////////////////////////////////////////////

  public final int hashCode()
  {
    // A value of -1 marks the hash as not yet computed; XOR from a seed of 11 ignores order, while
    // equals compares in order.
    if (hashCode == -1)
    {
      int result = 11;
      for (int i = 0; i < ords.length; i++)
        result = result ^ ords[i].hashCode();
      return hashCode = result;
    }
    return hashCode;
  }

  public final boolean equals(Object o)
  {
    // Lists are equal when they hold pairwise equal ords in the same order; the cached strings are
    // not compared.
    if (o instanceof BOrdList)
    {
      BOrd[] a = ords;
      BOrd[] b = ((BOrdList)o).ords;
      if (a.length != b.length) return false;
      for(int i=0; i<a.length; i++)
        if (!a[i].equals(b[i])) return false;
      return true;
    }
    else
    {
      return false;
    }
  }
  
  public final void encode(DataOutput out) throws IOException
  {
    // The binary form is the same newline-joined text, written with writeUTF.
    out.writeUTF(encodeToString());
  }
  
  public final BObject decode(DataInput in) throws IOException 
  {
    return decodeFromString(in.readUTF());
  }
  
  public final String encodeToString()
  {
    if (string == null)
    {
      // Zero ords give an empty string and several ords are joined with newlines, so [a, b]
      // becomes a\nb; a single ord skips the buffer.
      if (ords.length != 1)
      {
        StringBuffer buf = new StringBuffer();
        for(int i=0; i<ords.length; ++i)
        {
          if (i > 0) buf.append('\n');
          buf.append(ords[i].encodeToString());
        }
        string = buf.toString();
      }
      else
      {
        string = ords[0].encodeToString();
      }
    }
    
    return string;
  }

  public final BObject decodeFromString(String s)
  {
    // Empty text gives the shared empty list rather than a new instance.
    if (s.length() == 0) return DEFAULT;
    if (s.indexOf('\n') < 0) return new BOrdList(new BOrd[] { BOrd.make(s) }, s);
    
    // multiple ords are separated by newlines
    ArrayList list = new ArrayList();
    // StringTokenizer skips empty tokens, so a\n\nb decodes to two ords, while the original text s
    // is still kept as the cached string.
    StringTokenizer st = new StringTokenizer(s, "\n");
    while (st.hasMoreTokens())
      list.add(BOrd.make(st.nextToken()));
    BOrd[] ords = (BOrd[])list.toArray(new BOrd[list.size()]);
    return new BOrdList(ords, s);
  }

  public final String toString(Context cx)
  {
    // The display form separates ords with a semicolon and space instead of newlines, so it is not
    // the decodable encoding.
    if (ords.length == 1) return ords[0].toString(cx);
    
    StringBuffer buf = new StringBuffer();
    for(int i=0; i<ords.length; ++i)
    {
      if (i > 0) buf.append("; ");
      buf.append(ords[i].toString(cx));
    }
    return buf.toString();
  }
  
  public final Type getType() { return TYPE; }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private final void clearHashCode() { hashCode = -1; }

  private BOrdList(BOrd[] ords, String string)
  {
    // Sets the hash cache to the not-computed marker so hashCode computes it on first use.
    this.clearHashCode();
    this.ords = ords;
    this.string = string;
  }

  /**
   * The empty list carries a precomputed empty string, so encodeToString never builds one for it.
   */
  static final public BOrdList NULL = new BOrdList(new BOrd[0], "");
  
  static final public BOrdList DEFAULT = NULL;
  
  static final public Type TYPE = Sys.loadType(BOrdList.class);

  private int hashCode;
  private BOrd[] ords;
  private String string;
}
