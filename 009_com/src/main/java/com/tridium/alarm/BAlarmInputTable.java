package com.tridium.alarm;

import java.util.ArrayList;

import com.tridium.alarm.db.BAlarmTable;
import com.tridium.bql.collection.BqlColumn;
import com.tridium.bql.collection.BqlColumnList;
import com.tridium.bql.collection.PropertyColumn;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BICollection;
import javax.baja.collection.ColumnList;
import javax.baja.util.IFilter;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BObjectArrayCursor;

/**
 * BAlarmInputTable is the table of the alarm records read from an alarm stream
 * (AlarmInput), e.g. the answer of a remote alarm database. The stream is read
 * once, when the table is made; its columns are those the stream named (all the
 * record's properties when it named none).
 */
public class BAlarmInputTable
  extends BAlarmTable
{
  public BAlarmInputTable(AlarmColumnSpec[] cols, AlarmInput in)
  {
    // The whole stream is read here, once. Later cursors and filters only see the copied records.
    this(cols, readAll(in));
  }

  private BAlarmInputTable(AlarmColumnSpec[] cols, BAlarmRecord[] recs)
  {
    super(null);
    this.cols = cols;
    this.recs = recs;
  }

  private static BAlarmRecord[] readAll(AlarmInput in)
  {
    ArrayList list = new ArrayList();
    try
    {
      // Records are read until read() gives null, and each is copied with newCopy. An empty stream
      // gives an empty table.
      for (BAlarmRecord r = in.read(); r != null; r = in.read())
        list.add(r.newCopy());
    }
    catch (java.io.IOException e)
    {
      // A read failure becomes an AlarmException, and the stream is closed in every case.
      throw new javax.baja.alarm.AlarmException("Cannot read the alarm stream", e);
    }
    finally
    {
      in.close();
    }
    return (BAlarmRecord[])list.toArray(new BAlarmRecord[list.size()]);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmInputTable.class);

  protected Cursor inner()
  {
    // Every call makes a new cursor over the same array, in the order the stream gave.
    return new BObjectArrayCursor(recs, null);
  }

  /** The records the filter accepts, in a table of the same columns. */
  public BICollection filter(IFilter filter)
  {
    ArrayList list = new ArrayList();
    // The filter keeps the same record objects without copying them. cols is passed on so the
    // result shows the same columns.
    for (int i=0; i<recs.length; ++i)
      if (filter.accept(recs[i])) list.add(recs[i]);
    return new BAlarmInputTable(cols, (BAlarmRecord[])list.toArray(new BAlarmRecord[list.size()]));
  }

  /** The record properties that the stream named, in its order. */
  public ColumnList getColumns()
  {
    // When the stream named no columns, the superclass's columns are used.
    if (cols == null) return super.getColumns();
    BAlarmRecord proto = new BAlarmRecord();
    ArrayList acc = new ArrayList();
    for (int i=0; i<cols.length; ++i)
    {
      Property p = proto.getProperty(cols[i].name);
      // Names that are not properties of BAlarmRecord are dropped silently. If none match, the
      // list is empty rather than the default one.
      if (p != null) acc.add(new PropertyColumn(p));
    }
    return new BqlColumnList((BqlColumn[])acc.toArray(new BqlColumn[acc.size()]));
  }

  private final AlarmColumnSpec[] cols;
  private final BAlarmRecord[] recs;
}
