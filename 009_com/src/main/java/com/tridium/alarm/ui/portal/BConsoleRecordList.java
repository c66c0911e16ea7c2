package com.tridium.alarm.ui.portal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BConsoleRecordList is a serializable list of BConsoleRecords.
 */
public final class BConsoleRecordList extends BSimple
{
  ////////////////////////////////////////////////////////////////
// BConsoleRecord factory methods
////////////////////////////////////////////////////////////////

  /**
   * Create a list with one item.
   */
  public static BConsoleRecordList make(BConsoleRecord value) { return new BConsoleRecordList(new BConsoleRecord[] { value }); }

  /**
   * Create a list with the given items.
   */
  public static BConsoleRecordList make(BConsoleRecord[] value)
  {
    // An empty input returns a new empty list rather than the shared NULL instance, since add
    // and removeAt change a list in place.
    if (value.length == 0) return new BConsoleRecordList(new BConsoleRecord[0]);
    // Cloned so later writes to the caller's array cannot change this list, whose hash and string
    // form are cached.
    return new BConsoleRecordList(value.clone());
  }

  /**
   * Create a list with appended item.
   */
  public static BConsoleRecordList add(BConsoleRecordList list, BConsoleRecord newItem)
  {
    // Lists are never modified; a new array one longer is built, e.g. 3 records become 4 with
    // newItem at index 3.
    BConsoleRecord[] newOrds = new BConsoleRecord[list.ords.length+1];
    System.arraycopy(list.ords, 0, newOrds, 0, list.ords.length);
    newOrds[newOrds.length-1] = newItem;
    return new BConsoleRecordList(newOrds);
  }

  /**
   * Create a list with the item at the given position removed.
   */
  public static BConsoleRecordList remove(BConsoleRecordList list, int position)
  {
    // Records before position are copied as is and those after shift down one, e.g. length 4,
    // position 1 copies index 0, then 2..3 into 1..2. The position must be a valid index.
    BConsoleRecord[] newOrds = new BConsoleRecord[list.ords.length-1];
    System.arraycopy(list.ords, 0, newOrds, 0, position);
    if (position < list.ords.length)
      System.arraycopy(list.ords, position+1, newOrds, position, list.ords.length-position-1);
    return new BConsoleRecordList(newOrds);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BConsoleRecordList(BConsoleRecord[] ords)
  {
    this.ords = ords;
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Get at the specified position.
   */
  public BConsoleRecord get(int index) { return ords[index]; }

  /**
   * The record of the console at host, port, foxs flag and console ord, or null.
   */
  public BConsoleRecord find(BOrd hostOrd, int port, boolean useFoxs, BOrd consoleOrd)
  {
    for (int i=0; i<ords.length; i++)
      if (ords[i].getHostOrd().equals(hostOrd) && ords[i].getPort() == port &&
          ords[i].getUseFoxs() == useFoxs && ords[i].getConsoleOrd().equals(consoleOrd))
        return ords[i];
    return null;
  }

  /**
   * The position of the record (the same instance), or -1.
   */
  public int indexOf(BConsoleRecord record)
  {
    for (int i=0; i<ords.length; i++)
      if (ords[i] == record) return i;
    return -1;
  }

  /**
   * Remove the record at the position from this list in place.
   */
  public void removeAt(int index)
  {
    changed(remove(this, index).ords);
  }

  /**
   * Append the record to this list in place.
   */
  public void add(BConsoleRecord record)
  {
    changed(add(this, record).ords);
  }

  /**
   * Unlike the factory methods, removeAt and add change this list: the cached hash and string
   * form are dropped with the old records.
   */
  private void changed(BConsoleRecord[] ords)
  {
    this.ords = ords;
    hashCode = -1;
    string = null;
  }

  /**
   * Get the size.
   */
  public int size() { return ords.length; }

  /**
   * Is size == 0.
   */
  public boolean isNull() { return ords.length == 0; }

  /**
   * Get as array.
   */
  public BConsoleRecord[] toArray() { return ords.clone(); }

  /**
   * Hashcode is computed from ords.
   */
  public int hashCode()
  {
    // -1 marks the hash as not yet computed; caching holds because ords never changes after
    // construction. A computed value of -1 is recomputed on each call.
    if (hashCode == -1)
    {
      // XOR ignores order, so lists equal under the ordered equals below still hash alike. An
      // empty list hashes to 11.
      int h = 11;
      for (int i=0; i<ords.length; i++)
        h ^= ords[i].hashCode();
      hashCode = h;
    }
    return hashCode;
  }

  /**
   * Equality is based on the equality of each record, in order.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof BConsoleRecordList)
    {
      BConsoleRecord[] a = ords;
      BConsoleRecord[] b = ((BConsoleRecordList)obj).ords;
      if (a.length != b.length) return false;
      for (int i=0; i<a.length; i++)
        if (!a[i].equals(b[i])) return false;
      return true;
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Binary encoding for a BConsoleRecordList
   */
  public void encode(DataOutput out)
    throws IOException
  {
    // writeUTF throws UTFDataFormatException if the encoded string exceeds 65535 bytes.
    out.writeUTF(encodeToString());
  }

  /**
   * Decode from binary encoding.
   */
  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * ASCII encoding for a BConsoleRecordList is just
   * each of the constituent BConsoleRecords.
   */
  public String encodeToString()
    throws IOException
  {
    // Cached on first use for the same reason as hashCode.
    if (string == null)
    {
      StringBuffer sb = new StringBuffer();
      for (int i=0; i<ords.length; i++)
      {
        // Records are newline separated with no trailing newline, so a record encoding must not
        // itself contain a newline.
        if (i>0) sb.append('\n');
        sb.append(ords[i].encodeToString());
      }
      string = sb.toString();
    }
    return string;
  }

  /**
   * Decode from ASCII encoding.
   */
  public BObject decodeFromString(String string)
    throws IOException
  {
    ArrayList obs = new ArrayList();
    // StringTokenizer drops empty tokens, so an empty string yields an empty list (a new instance,
    // not NULL) and blank lines are skipped.
    StringTokenizer st = new StringTokenizer(string, "\n");
    while(st.hasMoreTokens())
    {
      obs.add(new BConsoleRecord().decodeFromString(st.nextToken()));
    }
    
    // Throws ArrayStoreException if decodeFromString returns anything other than a BConsoleRecord.
    BConsoleRecord[] recordArray = (BConsoleRecord[])obs.toArray(new BConsoleRecord[obs.size()]);
    return new BConsoleRecordList(recordArray);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BConsoleRecordList NULL = new BConsoleRecordList(new BConsoleRecord[0]);
  /**
   * DEFAULT is the same instance as NULL.
   */
  public static final BConsoleRecordList DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BConsoleRecordList.class);

  private BConsoleRecord[] ords;
  private int hashCode = -1;
  private String string;
}
