/*
 * Wraps an inner Cursor as a table cursor for a BITable, forwarding positioning and row access to
 * it. When a filter is supplied, each next variant keeps advancing the inner cursor until the
 * filter accepts the current object or the inner cursor runs out. Column getters cast the column
 * to BqlColumn and read the value from the inner cursor's current object, so they apply to
 * whichever row the last successful next left in place.
 */
package com.tridium.alarm;

import com.tridium.bql.collection.BqlColumn;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * AlarmTableCursor implements a TableCursor wrapper around an
 * inner cursor, optionally skipping objects rejected by a filter.
 */
public class AlarmTableCursor 
  implements TableCursor
{

  private BITable table;
  private Cursor inner;
  private IFilter filter;
  private Context context;
    
  public boolean next()
  {
    // A null filter means every row is accepted, so positioning goes straight to the inner cursor.
    if (filter == null)
    {
      return inner.next();
    }
                                                 
    // For inner rows A, B, C with a filter accepting only C, one call advances past A and B and
    // returns true positioned on C; rejected rows are not revisited.
    while (true)              
    {                 
      if (!inner.next())      
      {                               
        return false;           
      }                                                           
                              
      final BObject obj = inner.get();
      if (filter.accept(obj))                                                     
      {                 
        return true;          
      }               
    }                                                             
  } 

  /**
   * Same filtering loop, with the type constraint passed through to the inner cursor on each step.
   */
  public boolean next(Class t)                                   
  {                      
    if (filter == null)
    {     
      return inner.next(t);
    } 
                 
    while (true)          
    { 
      if (!inner.next(t))      
      {               
        return false;   
      }               
      final BObject obj = inner.get();
      if (filter.accept(obj))
      {
        return true;
      }       
    }           
  }  

  /**
   * Same filtering loop over inner components only.
   */
  public boolean nextComponent()
  {     
    if (filter == null)
    {
      return inner.nextComponent();
    }    
                 
    while (true)                    
    {          
      if (!inner.nextComponent())                
      {               
        return false;  
      }                    
      final BObject obj = inner.get();          
      if (filter.accept(obj))              
      {            
        return true;
      }                   
    }                          
  } 
  
  public BITable getTable() {return table;}
  
  /**
   * The context comes from the inner cursor, not from a field of this class.
   */
  public Context getContext() { return inner.getContext(); }
  
  public BObject get() { return inner.get(); }   
  
  public BObject get(Column column)
  {
    // The column must be a BqlColumn or the cast throws ClassCastException; the value comes from
    // the inner cursor's current object, so call after next returned true.
    return ((BqlColumn)column).get(inner.get());
  }                               
  
  public String getString(Column column)
  {       
    return ((BqlColumn)column).getString(inner.get());
  }                                         

  public float getFloat(Column column)
  {                     
    return ((BqlColumn)column).getFloat(inner.get());
  }
 
  public double getDouble(Column column)
  {                       
    return ((BqlColumn)column).getDouble(inner.get());
  }                                                            
                                                                
  public int getInt(Column column)                        
  {
    return ((BqlColumn)column).getInt(inner.get());
  } 
                                                 
  public long getLong(Column column)
  {    
    return ((BqlColumn)column).getLong(inner.get());
  }  
  
  public boolean getBoolean(Column column)
  {    
    return ((BqlColumn)column).getBoolean(inner.get());
  }  
  
  public int getFlags(Column column)                       
  { 
    return ((BqlColumn)column).getFlags(inner.get());
  }                                                 
        
  public BFacets getFacets(Column column)
  {
    return ((BqlColumn)column).getFacets(inner.get());
  } 
                                            
  /** 
   * Constructor without filter
   */                          
  public AlarmTableCursor(BITable table, Cursor inner)
  {                                        
    // Leaves filter null, so every row the inner cursor yields is passed through.
    this.table  = table;
    this.inner  = inner;
  }

  /** 
   * Constructor with filter
   */                          
  public AlarmTableCursor(BITable table, Cursor inner, IFilter filter)
  {                                        
    this.table  = table;
    this.inner  = inner;
    this.filter = filter;
  }
}
