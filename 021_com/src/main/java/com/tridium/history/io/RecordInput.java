package com.tridium.history.io;

import com.tridium.history.collection.ColumnSpec;

import java.io.DataInput;
import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;

/**
 * RecordInput works with RecordOutput to read history records.
 *
 */
public class RecordInput
  extends HistoryInput
{ 
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  public RecordInput(DataInput in)
  {
    super (in);
    initFields();
  }

////////////////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////////////////
  
  /**
   * Set whether records that are read should be unique copies
   * or shared.
   */
  public void setUniqueRecords(boolean uniqueRecords)
  {
    this.uniqueRecs = uniqueRecords;
  }
  
  /**
   * Get the facets for the recording table if they
   * were written.
   */
  public BFacets getTableFacets()
  {
    return tableFacets;
  }
  
  /**
   * Get the column specs if they were written.
   */
  public ColumnSpec[] getColumnSpecs()
  {
    return specs;
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
  
  /**
   * Read the table facets and the column specs.
   */
  public void doReadHeader(DataInput in)
    throws IOException
  {
    // The order must mirror RecordOutput.doWriteHeader: facets, a flag, then the count and the
    // specs.
    this.tableFacets = (BFacets)BFacets.DEFAULT.decode(in);
    // When the flag is false, specs stays null.
    if (!in.readBoolean()) return;
    
    int n = in.readInt();
    specs = new ColumnSpec[n];
    for(int i=0; i<specs.length; ++i)
      specs[i] = ColumnSpec.read(in);
  }
  
  /**
   * Read the object with a new or unique record.
   */
  public BObject doRead(DataInput in)
    throws IOException
  {
    // In the default shared mode, data is read into the same cached record each time.
    return newRecord().read(in);
  }
  
  /**
   * Get a new or cached record to read data into.
   */
  private final BHistoryRecord newRecord()
    throws IOException
  {
    // The prototype record is created once, from the type in the header.
    if (rec == null)
      rec = (BHistoryRecord)getObjectType().getInstance();
    // In unique mode, each read fills a fresh copy of the prototype.
    if (uniqueRecs) return (BHistoryRecord)rec.newCopy(true);
    else return rec;
  }
  
  private final void initFields()
  {
    // Records are shared by default.
    this.uniqueRecs = false;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private BHistoryRecord rec;
  private boolean uniqueRecs;
  private BFacets tableFacets;
  private ColumnSpec[] specs;
}
