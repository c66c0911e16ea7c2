/*
 * Writes history records to a stream, with a header that carries table facets and column specs
 * ahead of the records. HistoryOutput writes the header on the first write or on close. That
 * header is the facets, a boolean flag, and, if the flag is true, a count followed by that many
 * specs, which is the order RecordInput.doReadHeader reads back. Column specs come either from a
 * table's columns or from the properties of a record made by a history config. Each record body is
 * written by the record's own write method.
 */
package com.tridium.history.io;

import com.tridium.history.collection.ColumnSpec;

import java.io.DataOutput;
import java.io.IOException;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/**
 * RecordOutput is used to write recording records
 * to an output stream.
 *
 */
public class RecordOutput
  extends HistoryOutput
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public RecordOutput(BITable table, DataOutput out, Context cx)
  {
    // No type is given, so the record type is taken from the first record written.
    super(out);
    this.tableFacets = table.getTableFacets();
    this.specs = getColumnSpecs(table, cx);
  }
  
  public RecordOutput(BITable table, Type type, DataOutput out, Context cx)
  {
    super(type, out);
    this.tableFacets = table.getTableFacets();
    this.specs = getColumnSpecs(table, cx);
  }
  
  public RecordOutput(DataOutput out)
  {
    // With neither facets nor specs set, the header holds BFacets.NULL and a false flag.
    super(out);
  }

  public RecordOutput(BHistoryConfig config, DataOutput out, Context cx)
  {
    // tableFacets stays null here, so BFacets.NULL is written in its place.
    super(out);
    this.specs = getColumnSpecs(config, cx);
  }

////////////////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////////////////

  public static ColumnSpec[] getColumnSpecs(BHistoryConfig config, Context cx)
  {
    // One spec per property of a freshly made record, in property order.
    Property[] props = config.makeRecord().getPropertiesArray();
    ColumnSpec[] specs = new ColumnSpec[props.length];
    for(int i=0; i<props.length; ++i)
    {
      Property prop = props[i];
      BFacets facets = config.getSlotFacets(prop);
      BFacets other = null;
      // Looks for a companion property named after the column, e.g. "value" gives "valueFacets";
      // any failure, including a missing slot or a non-facets value, leaves other null.
      try { other = (BFacets)config.get(prop.getName() + "Facets"); }
      catch(Exception e) {}

      // Merges the slot's facets with the companion facets into one set for the column.
      BFacets all = BFacets.make(facets, other);
      specs[i] = new ColumnSpec(prop.getName(), prop.getDefaultDisplayName(cx), all);
    }
    return specs;
  }

  public static ColumnSpec[] getColumnSpecs(BITable table, Context cx)
  {
    ColumnList cols = table.getColumns();
    ColumnSpec[] specs = new ColumnSpec[cols.size()];
    for(int i=0; i<specs.length; ++i)
    {
      Column col = cols.get(i);
      BFacets facets = col.getFacets();
      // Null column facets become BFacets.NULL so every spec carries a facets object.
      if (facets == null) facets = BFacets.NULL;
      specs[i] = new ColumnSpec(col.getName(), col.getDisplayName(cx), facets);
    }
    return specs;
  }
  
////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
  
  /**
   * Write the table facets and table metadata if there is any.
   */
  protected void doWriteHeader(DataOutput out)
    throws IOException
  {
    // Facets are always written, so the reader's unconditional decode always finds a value.
    if (tableFacets == null) BFacets.NULL.encode(out);
    else tableFacets.encode(out);

    if (specs == null)
      out.writeBoolean(false);
    else
    {
      // The flag tells the reader whether a count and specs follow.
      out.writeBoolean(true);
      out.writeInt(specs.length);
      for(int i=0; i<specs.length; ++i) specs[i].write(out);
    }    
  }
  
  /**
   * Write the object to the output stream.
   */
  protected void doWrite(DataOutput out, BObject obj)
    throws IOException
  {
    ((BHistoryRecord)obj).write(out);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private BFacets tableFacets;
  /**
   * Null when built from a bare output, which makes the header's spec flag false.
   */
  private ColumnSpec[] specs;
}
