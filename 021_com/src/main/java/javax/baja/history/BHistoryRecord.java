package javax.baja.history;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BHistoryRecord is one timestamped entry of a history. Its binary form is the timestamp in
 * milliseconds (8 bytes) followed by what the subclass writes in doWrite. A record is also a
 * record set of one.
 */
public abstract class BHistoryRecord
  extends BStruct
  implements BIHistoryRecordSet
{
  /** Facets to show a record timestamp with seconds. */
  public static final BFacets TIMESTAMP_FACETS = BFacets.make("showSeconds", BBoolean.TRUE);

  /** Slot for the <code>timestamp</code> property. */
  public static final Property timestamp = newProperty(0, BAbsTime.DEFAULT, TIMESTAMP_FACETS);

  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryRecord.class);

  public BHistoryRecord()
  {
  }

  public BHistoryRecord(BAbsTime timestamp)
  {
    setTimestamp(timestamp);
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Read this record from its binary form and return it.
   */
  public BHistoryRecord read(DataInput in)
    throws IOException
  {
    // Fields are read in the order write puts them: the 8-byte timestamp first, then the subclass
    // fields.
    setTimestamp(BAbsTime.make(in.readLong()));
    doRead(in);
    // The record reads into itself and returns itself, so one instance can be reused for many
    // reads.
    return this;
  }

  /**
   * Write this record in its binary form.
   */
  public void write(DataOutput out)
    throws IOException
  {
    out.writeLong(getTimestamp().getMillis());
    doWrite(out);
  }

  /** Read the fields after the timestamp. */
  protected abstract void doRead(DataInput in)
    throws IOException;

  /** Write the fields after the timestamp. */
  protected abstract void doWrite(DataOutput out)
    throws IOException;

  /**
   * True if every record of this type encodes to the same number of bytes.
   */
  public boolean isFixedSize()
  {
    // Subclasses whose encoding never varies in length override this to return true.
    return false;
  }

  /**
   * The number of bytes this record encodes to.
   */
  public int getRecordSize()
    throws IOException
  {
    // Each call encodes the whole record. For example, a subclass that writes one double gives 8 +
    // 8 = 16 bytes.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
    write(new DataOutputStream(bytes));
    return bytes.size();
  }

  /**
   * The property holding the record's value, or null if the record has none.
   */
  public Property getValueProperty()
  {
    return null;
  }

  /**
   * The schema of this record: one column for each property (name and value type).
   */
  public BHistorySchema getSchema()
  {
    // The timestamp is a property too, so it becomes a column of the schema.
    Property[] props = getPropertiesArray();
    String[] names = new String[props.length];
    BTypeSpec[] types = new BTypeSpec[props.length];
    for (int i = 0; i < props.length; ++i)
    {
      names[i] = props[i].getName();
      // Column types come from the current values, not from the property defaults.
      types[i] = get(props[i]).getType().getTypeSpec();
    }
    return new BHistorySchema(names, types);
  }

  /**
   * A one-line text of the record's data (every property but the timestamp), such as
   * "value=21.5, status={ok}", for audit trails.
   */
  public String toDataSummary(Context cx)
  {
    StringBuilder s = new StringBuilder();
    Property[] props = getPropertiesArray();
    for (int i = 0; i < props.length; ++i)
    {
      // The timestamp is left out, so the summary holds only data fields.
      if (props[i] == timestamp) continue;
      if (s.length() > 0) s.append(", ");
      s.append(props[i].getName()).append('=').append(get(props[i]).toString(cx));
    }
    return s.toString();
  }

  /**
   * Copy the fields of another record of the same type into this one.
   */
  public void copyFrom(BHistoryRecord rec)
  {
    // The properties of the source record are walked, and each value is copied so the two records
    // share no value.
    Property[] props = rec.getPropertiesArray();
    for (int i = 0; i < props.length; ++i)
      set(props[i], rec.get(props[i]).newCopy(), null);
  }

////////////////////////////////////////////////////////////////
// BIHistoryRecordSet
////////////////////////////////////////////////////////////////

  public int getRecordCount() { return 1; }

  public BHistoryRecord getRecord(int index)
  {
    // A single record holds only index 0; any other index throws.
    if (index != 0) throw new ArrayIndexOutOfBoundsException(index);
    return this;
  }

  public BHistoryRecord[] getRecords() { return new BHistoryRecord[] { this }; }

  public BHistoryRecord getLastRecord() { return this; }

  public BTypeSpec getRecordTypeSpec() { return getType().getTypeSpec(); }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    // Only the timestamp is shown, with seconds.
    return getTimestamp().toString(TIMESTAMP_FACETS);
  }
}
