package com.tridium.obix.server;

import com.tridium.obix.naming.ObixTarget;
import com.tridium.obix.util.Obj;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BFacets;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixCollectionAgent is used to encode collections/tables.
 */
public class BObixCollectionAgent
  extends BObixAgent
{

////////////////////////////////////////////////////////////////
// BIObixAgent
////////////////////////////////////////////////////////////////

  /**
   * Used to encode collection and tables.  Always returns false.
   */
  public boolean encode(OrdTarget target, ObixEncoder enc)
    throws Exception
  {
    // Children are written through a private encoder that turns off refs; commit flushes it, and
    // returning false stops the standard encoding from running again.
    ObixEncoder childEnc = new Encoder(enc);
    Object obj = target.get();
    if (obj instanceof BITable)
      encodeTable(target, childEnc);
    else
      encodeCollection(target, childEnc);
    childEnc.commit();
    return false;
  }

////////////////////////////////////////////////////////////////
// Collection
////////////////////////////////////////////////////////////////

  protected void encodeCollection(OrdTarget target, ObixEncoder enc)
    throws Exception
  {
    // get the BICollection
    BICollection col = (BICollection)target.get();

    // create root object
    Obj obj = new Obj();
    obj.setName(enc.getName());
    obj.setHref(enc.getHref());
    obj.write(enc, true);
    // The href is cleared after the root element so items written next do not inherit it.
    enc.setHref(null);

    // write each item in the collection
    obj.reset();
    Cursor c = col.cursor();
    BFacets facets = null;
    // Facets come from the cursor's context when one exists and are applied to every item.
    if (c.getContext() != null) facets = c.getContext().getFacets();
    while(c.next()) 
    { 
      // The same reset Obj is reused as an empty wrapper element for each item.
      obj.write(enc, true); 
      enc.encode(new ObixTarget(target, c.get(), facets));
      obj.endElem(enc);
    }
   
    // close root object
    obj.endElem(enc);
  }

  protected void encodeTable(OrdTarget target, ObixEncoder enc)
    throws Exception
  {
    // get the BITable
    BITable table = (BITable)target.get();

    // create a container for the table
    Obj obj = new Obj();
    obj.setName(enc.getName());
    obj.setHref(enc.getHref());
    obj.write(enc, true);    
    enc.setHref(null);

    // create an oBIX row for each row in the table
    TableCursor c = (TableCursor)table.cursor();
    BFacets facets = null;
    if (c.getContext() != null) facets = c.getContext().getFacets();
    ColumnList cols = table.getColumns();
    int size = cols.size();
    // Column list and size are read once; each row's cells are encoded in this column order, named
    // after the column.
    Column[] array = cols.list();
    while(c.next()) 
    { 
      // start a row
      obj.reset().write(enc, true); 
      
      // now encode each column in that row
      for (int i=0; i<size; i++)
      {
        enc.setName(array[i].getName());
        enc.encode(new ObixTarget(target, c.get(array[i]), facets));
      }
      
      // finished encoding the row
      obj.endElem(enc);
    }

    // close root obj
    obj.reset();
    obj.endElem(enc);
  }

////////////////////////////////////////////////////////////////
// Encoder
////////////////////////////////////////////////////////////////

  static class Encoder
    extends ObixEncoder
  {
  
    Encoder(ObixEncoder parent) throws Exception
    {
      super(parent);
    }
    
    protected void configChild(String name, OrdTarget child)
    {
      super.configChild(name, child);
      
      // collection members are never encoded as refs
      setRef(false);
    }
  } // Encoder
  
////////////////////////////////////////////////////////////////
// Reflection
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE =
    Sys.loadType(com.tridium.obix.server.BObixCollectionAgent.class);
}
