/*
 * Holds history records of one type in an ArrayList and exposes them as a sortable table whose
 * columns come from HistoryColumns. Records enter in one of two ways. The add and insert methods
 * reject a record whose type is not the table's record type. The RecordInput constructor appends
 * every record it reads with no such check. Each cell value is found by casting the Column to
 * HistoryColumn and passing it the row's record. Cursors share the live list, and sort returns a
 * new table instead of reordering this one.
 */
package com.tridium.history.collection;

import com.tridium.collection.BISortableTable;
import com.tridium.history.io.RecordInput;

import java.io.IOException;
import java.util.ArrayList;

import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;
import javax.baja.nre.util.SortUtil;

/**
 * BRecordTable is a simple implemenation of BISortableTable based on an
 * ArrayList of BHistoryRecord objects.
 *
 */
public class BRecordTable
  extends BObject
  implements BISortableTable
{

////////////////////////////////////////////////////////////////
// BObject Type
////////////////////////////////////////////////////////////////

  /** Type for {@code BRecordTable}. */
  public static final Type TYPE = Sys.loadType(BRecordTable.class);

  /** {@inheritDoc} */
  public Type getType()
  {
    return TYPE;
  }

  /** The object type is a single history record item. */
  public Type getObjectType()
    throws IOException
  {
    // Set by either constructor; the RecordInput constructor takes it from the input rather than
    // from a caller.
    return recType;
  }

////////////////////////////////////////////////////////////////
// BIList and BIGList interfaces
////////////////////////////////////////////////////////////////

  /** Add the historyRecord to my collection.
    */
  
  public void add(BHistoryRecord historyRecord)
  {
    // Types are compared by identity, so a record whose type is a subtype of recType is also
    // rejected.
    if (historyRecord.getType() != recType)
    {
      throw new IllegalArgumentException("Type mismatch: " +
                                         historyRecord.getType() +
                                         " != " + recType);
    }

    recList.add(historyRecord);
  }

  /**
   * Applies the same type check as add. The index follows ArrayList.add(index, e): index equal to
   * size() appends, and anything outside 0..size() throws IndexOutOfBoundsException.
   */
  public void insert(int index, BHistoryRecord historyRecord)
  {
    if (historyRecord.getType() != recType)
    {
      throw new IllegalArgumentException("Type mismatch: " +
                                         historyRecord.getType() +
                                         " != " + recType);
    }

    recList.add(index, historyRecord);
  }

  /**
   * Later records shift down one place, so the indexes of rows after this one drop by one.
   */
  public BHistoryRecord remove(int index)
  {
    return (BHistoryRecord)recList.remove(index);
  }

  public BHistoryRecord[] removeAll()
  {
    // The length is captured before the loop because each remove shrinks size(). Taking index 0
    // every time keeps the original order, e.g. rows A,B,C give [A,B,C] and leave the table empty.
    final int len = size();
    BHistoryRecord[] a = new BHistoryRecord[len];
    for (int i = 0; i < len; i++)
      a[i] = remove(0);
    return a;
  }

////////////////////////////////////////////////////////////////
// BIGCollection interface
////////////////////////////////////////////////////////////////

  /** Find first matching record in the collection using the value of 
    * object for the named column.
    */
  public int find( Column column, BObject object )
  {
    return find(column, object, 0);
  }

  /** Find first matching record in the collection beginning at fromIndex.
    * using the value named column.
    */
  public int find(Column column, BObject object, int fromIndex)
  {
    // Linear scan from fromIndex that compares each cell value with equals. For example, column
    // values [5,7,5] with find(col,5,1) return 2, and a fromIndex of size() or more returns -1.
    final int t = size();
    for (int i=fromIndex; i<t; ++i)
      if (get(i, column).equals(object))
        return i;
    return -1;
  }

  /**
   * The cursor is given the table's own list rather than a copy, so adding or removing records
   * while iterating changes what it sees.
   */
  public Cursor cursor() { return new RecordCursor(recList); }

  // not supporting filtering with this collection
  public BICollection filter(IFilter filter) { return this; }

  public BIList toList() { return this; }

////////////////////////////////////////////////////////////////
// BIList interface
////////////////////////////////////////////////////////////////

  public int size() { return recList.size(); }
  public BObject[] list() 
  { 
    // The array's runtime type is BHistoryRecord[], which sort relies on when casting the result
    // back.
    return (BObject[]) recList.toArray(new BHistoryRecord[recList.size()]);
  }

  /**
   * Follows ArrayList.toArray(T[]): a large enough arrayIn is filled in place, otherwise a new
   * array of its runtime type is returned.
   */
  public BObject[] list( BObject[] arrayIn ) { return 
      (BObject[]) recList.toArray(arrayIn); 
  }

  public BObject get(int index) { return (BObject)recList.get(index); }

////////////////////////////////////////////////////////////////
// BITable interface
////////////////////////////////////////////////////////////////

  public BITable toTable() { return this; }

  // Columns
  public ColumnList getColumns() { return columns; }

  // Values
  public BObject get( int row, Column column )
  {
    // Every cell accessor casts the column to HistoryColumn, so a Column of any other kind throws
    // ClassCastException.
    return ((HistoryColumn)column).get((BObject)recList.get(row));
  }
  
  public String getString( int row, Column column )
  {
    return ((HistoryColumn)column).getString((BObject)recList.get(row));
  }
  
  public double getDouble( int row, Column column )
  {
     return ((HistoryColumn)column).getDouble((BObject)recList.get(row));
  }
  
  public float getFloat( int row, Column column )
  {
     return ((HistoryColumn)column).getFloat((BObject)recList.get(row));
  }
  
  public int getInt( int row, Column column )
  {
      return ((HistoryColumn)column).getInt((BObject)recList.get(row));
  }
  
  public long getLong( int row, Column column )
  {
    return ((HistoryColumn)column).getLong((BObject)recList.get(row));
  }
  
  public boolean getBoolean( int row, Column column )
  {
    return ((HistoryColumn)column).getBoolean((BObject)recList.get(row));
  }
  
  // Flags
  public int getFlags( int row, Column column )
  {
    return ((HistoryColumn)column).getFlags((BObject)recList.get(row));
  }
  
  public BFacets getFacets( int row, Column column )
  {
    return ((HistoryColumn)column).getFacets((BObject)recList.get(row));
  }
  
  /**
   * Only the RecordInput constructor sets this. Tables built from a Type, and tables returned by
   * sort, return null here.
   */
  public BFacets getTableFacets( ) { return tableFacets; }     

  public BITable sort( Column column, boolean ascending )
  {
    // A null column returns this same table, not a copy.
    if( column == null ) { return this; }
    
    // list() builds a fresh array, so reordering it leaves recList untouched.
    BHistoryRecord[] sorted = (BHistoryRecord[])list();
    Object[] vals = new Object[size()];
    // vals[i] holds the sort key of sorted[i], so the two arrays are index-aligned when handed to
    // SortUtil.sort.
    for(int i = 0; i < size(); i++) { vals[i] = get(i, column); }
    SortUtil.sort( vals, sorted, ascending );
    
    // The Type constructor builds its own column list, which is replaced on the next line. The new
    // table therefore shares this table's Column objects, and the same columns work against it.
    BRecordTable out = new BRecordTable( recType );
    out.columns = columns;
    for( int i = 0; i < sorted.length; i++ )
    {
      out.add( sorted[i] );
    }
    
    return out;
  }
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Construct a BRecordTable with the given RecType.  All added
   * records must be the same type as the rec type.
   */
  public BRecordTable(Type recType) {
    // recType.getInstance() must produce a BHistoryRecord or the cast throws. The empty spec array
    // makes HistoryColumns.getColumns loop zero times, so this table starts with no columns and
    // null tableFacets.
    this.recType = recType;
    columns =
      HistoryColumns.getColumns((BHistoryRecord) recType.getInstance(),
                                new ColumnSpec[0]);
    recList = new ArrayList(32);
  }

  public BRecordTable( RecordInput in )
    throws IOException
  {
    in.setUniqueRecords( true ); // Notify the RecordInput that we intend
                                 // to append its output records to a list.
    
    // Set up my recType
    this.recType = in.getObjectType();
    
    // Get a record instance for the columns
    BHistoryRecord instance = (BHistoryRecord)recType.getInstance();
    
    // Get my tableFacets
    this.tableFacets = in.getTableFacets();
    
    // Get my columns    
    columns = HistoryColumns.getColumns( instance, in.getColumnSpecs() );
    
    // Initialize recList
    recList = new ArrayList( 128 );
    
    // Add Records from RecordInput
    BObject o = null;
    // Reads until RecordInput.read returns null. Each record is appended directly, skipping the
    // type check that add applies.
    while( (o = in.read()) != null )
    {
      recList.add( o );
    }
  }

////////////////////////////////////////////////////////////////
// RecordCursor
////////////////////////////////////////////////////////////////

  private class RecordCursor
    implements TableCursor
  {
    public BITable getTable() { return owner; }
    /**
     * The cursor carries no context.
     */
    public Context getContext() { return null; }

    /**
     * index starts at -1. With two records, the calls return true (index 0), true (index 1), then
     * false (index 2), and stay false afterwards. An empty list returns false on the first call.
     */
    public boolean next()
    {
      int len = recList.size();
      if (index == len) return false;
      else
      {
        index++;
        return index != len;
      }
    }

    /**
     * This table's records are treated as not being components, so this call moves the cursor to
     * the end and later next() calls return false.
     */
    public boolean nextComponent()
    {
      index = recList.size();
      return false;
    }

    public boolean next( Class likeClass )
    {
      // All records are expected to share recType, so a single class test decides for every row. A
      // mismatch exhausts the cursor.
      if (likeClass.isAssignableFrom(recType.getTypeClass()))
        return next();
      else
      {
        index = recList.size();
        return false;
      }
    }

    /**
     * Valid only after next() has returned true. Before the first next() index is -1, and get
     * throws IndexOutOfBoundsException.
     */
    public BObject get() { return (BObject)recList.get(index); }

    public BObject get( Column column )
    {
      // The typed column accessors below repeat this pattern: fetch the current record, then
      // delegate to the column cast as HistoryColumn.
      BHistoryRecord rec = (BHistoryRecord)get();
      return ((HistoryColumn)column).get(rec);
    }
    
    public String getString( Column column )
    {
      BHistoryRecord rec = (BHistoryRecord)get();
      return ((HistoryColumn)column).getString(rec);
    }
    
    public double getDouble( Column column )
    {
      BHistoryRecord rec = (BHistoryRecord)get();
      return ((HistoryColumn)column).getDouble(rec);
    }
    
    public float getFloat( Column column )
    {
      BHistoryRecord rec = (BHistoryRecord)get();
      return ((HistoryColumn)column).getFloat(rec);
    }
    
    public int getInt( Column column )
    {
      BHistoryRecord rec = (BHistoryRecord)get();
      return ((HistoryColumn)column).getInt(rec);
    }
    
    public long getLong( Column column )
    {
      BHistoryRecord rec = (BHistoryRecord)get();
      return ((HistoryColumn)column).getLong(rec);
    }
    
    public boolean getBoolean( Column column )
    {
      BHistoryRecord rec = (BHistoryRecord)get();
      return ((HistoryColumn)column).getBoolean(rec);
    }
    
    public int getFlags( Column column )
    {
      BHistoryRecord rec = (BHistoryRecord)get();
      return ((HistoryColumn)column).getFlags(rec);
    }
    
    public BFacets getFacets( Column column )
    {
      BHistoryRecord rec = (BHistoryRecord)get();
      return ((HistoryColumn)column).getFacets(rec);
    }
    
    /**
     * -1 makes the first next() land on row 0.
     */
    private final void reset() { index = -1; }

    /**
     * This is the same list object as the enclosing table's recList, passed in by cursor().
     */
    ArrayList recList;
    int index;
    /**
     * Captured so getTable can return the enclosing table.
     */
    final BRecordTable owner = BRecordTable.this;

    public RecordCursor(ArrayList recList){ reset(); this.recList = recList; }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Type      recType;
  /**
   * Stays null unless the table was read from a RecordInput.
   */
  private BFacets   tableFacets;
  private ColumnList columns;
  /**
   * Raw list that holds BHistoryRecord instances in row order.
   */
  private ArrayList  recList;
}
