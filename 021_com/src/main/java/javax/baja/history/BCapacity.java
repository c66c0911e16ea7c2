package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCapacity is the size limit of a history: unlimited, a maximum record count, or a maximum
 * storage size in kilobytes. String form: "unlimited", "records:500" or "storage:64".
 */
public final class BCapacity
  extends BSimple
{
  private static final int UNLIMITED_MODE = 0;
  private static final int RECORDS_MODE = 1;
  private static final int STORAGE_MODE = 2;

  public static BCapacity makeByRecordCount(int maxRecords)
  {
    // Limits of zero or less are refused, so only UNLIMITED carries a limit of 0.
    if (maxRecords <= 0) throw new IllegalArgumentException("maxRecords must be positive: " + maxRecords);
    return new BCapacity(RECORDS_MODE, maxRecords);
  }

  public static BCapacity makeByStorageSize(int maxStorageKb)
  {
    if (maxStorageKb <= 0) throw new IllegalArgumentException("maxStorage must be positive: " + maxStorageKb);
    return new BCapacity(STORAGE_MODE, maxStorageKb);
  }

  private BCapacity(int mode, int limit)
  {
    this.mode = mode;
    this.limit = limit;
  }

  public boolean isUnlimited() { return mode == UNLIMITED_MODE; }
  public boolean isByRecordCount() { return mode == RECORDS_MODE; }
  public boolean isByStorageSize() { return mode == STORAGE_MODE; }

  /** Maximum record count, or Integer.MAX_VALUE when not limited by record count. */
  public int getMaxRecords() { return mode == RECORDS_MODE ? limit : Integer.MAX_VALUE; }

  /** Maximum storage in kilobytes, or Integer.MAX_VALUE when not limited by storage. */
  public int getMaxStorage() { return mode == STORAGE_MODE ? limit : Integer.MAX_VALUE; }

  public int hashCode() { return mode * 31 + limit; }

  public boolean equals(Object o)
  {
    if (!(o instanceof BCapacity)) return false;
    BCapacity x = (BCapacity)o;
    return mode == x.mode && limit == x.limit;
  }

  public String toString(Context cx)
  {
    // This text is for display only; encodeToString gives the form decodeFromString reads.
    if (mode == RECORDS_MODE) return limit + " records";
    if (mode == STORAGE_MODE) return limit + " kB";
    return "unlimited";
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
    if (mode == RECORDS_MODE) return "records:" + limit;
    if (mode == STORAGE_MODE) return "storage:" + limit;
    return "unlimited";
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      if (s.equals("unlimited")) return UNLIMITED;
      // "records:" is 8 characters, so substring(8) is the number: "records:500" gives 500.
      if (s.startsWith("records:")) return makeByRecordCount(Integer.parseInt(s.substring(8)));
      if (s.startsWith("storage:")) return makeByStorageSize(Integer.parseInt(s.substring(8)));
    }
    catch (RuntimeException e)
    {
      // Unparsable numbers and non-positive limits both become an IOException here.
      throw new IOException("Invalid capacity: " + s);
    }
    // Any other text, including a different letter case, is rejected.
    throw new IOException("Invalid capacity: " + s);
  }

  /** Facets for editing a record count: at least one record. */
  public static final BFacets recordCountFacets = BFacets.make(BFacets.MIN, BInteger.make(1));

  /**
   * Because equals compares mode and limit, UNLIMITED equals only itself and decoded "unlimited".
   */
  public static final BCapacity UNLIMITED = new BCapacity(UNLIMITED_MODE, 0);
  public static final BCapacity DEFAULT = UNLIMITED;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCapacity.class);

  private final int mode;
  private final int limit;
}
