/*
 * A column whose values come from evaluating a BQL path against each row. The constructor parses
 * the path and evaluates it once against a base object, which fixes the column's type and rejects
 * a path that yields null there. Each typed getter casts the evaluated value to the matching
 * wrapper, so a getter that does not match the value's type throws ClassCastException.
 */
package com.tridium.history.collection;

import com.tridium.bql.collection.BqlColumn;
import com.tridium.bql.expression.BPath;
import com.tridium.bql.expression.ExprEngine;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
  * A path column evaluates a BQL path against each row.
  *
  */ 
public class PathColumn
  extends BqlColumn
  implements HistoryColumn
{
  /**
   * The name is the raw path string, so two PathColumns with the same path collide in a
   * HistoryColumns list.
   */
  public String getName() { return pathString; } 
    
  // return a user-friendly display name for this column (may not be unique)
  public String getDisplayName(Context cx) 
  {
    if( this.displayName != null ) return displayName;
    else return getDefaultDisplayName(cx); 
  }
    
  public String getDefaultDisplayName(Context cx)
  {
    // The default name is derived from the path as resolved against base, not against any row.
    return expr.getPath().getDisplayName(base, cx);
  }

  // type of data stored in this column
  public Type getType() { return this.type; }  
        
  // zero
  public int getFlags() { return 0; }
    
  // if null then no attached facets
  public BFacets getFacets() 
  { 
    return ((facets==null) ? BFacets.NULL : facets); 
  }
  
  // generic get
  public BObject get(BObject row)
  { 
    // Evaluated with a null context.
    return expr.evaluate(row, null);
  }

  public BObject get(Object row)
  {
    return get((BObject)row);
  }
  
  public String getString(BObject row)
  {
    return ((BString)get(row)).getString();
  }
  
  public double getDouble(BObject row)
  {
    return ((BDouble)get(row)).getDouble();
  }

  public float getFloat(BObject row)
  {
    return ((BFloat)get(row)).getFloat();
  }

  public boolean getBoolean(BObject row)
  {
    return ((BBoolean)get(row)).getBoolean();
  }
  
  public int getInt(BObject row)
  {
    return ((BInteger)get(row)).getInt();
  }
  
  public long getLong(BObject row)
  {
    return ((BLong)get(row)).getLong();
  }

  // zero - no per-row flags
  public int getFlags(BObject row)
  {
    return getFlags();
  }

  // nil - no per-row facets
  public BFacets getFacets(BObject row)
  {
    // Always BFacets.NULL per row, even when column-level facets were given.
    return BFacets.NULL;
  }
    
  public PathColumn(BObject base, String pathString, String displayName, BFacets facets)
  {
  	super(pathString, null);
    this.displayName = displayName;
    this.base = base;
    this.pathString = pathString;
    this.facets = facets;
    this.expr = new BPath(pathString);
    // The type is fixed from this single evaluation against base, and later rows do not change it.
    BObject testVal = ExprEngine.instantEval(expr, base, null);
    if (testVal == null)
      throw new BajaRuntimeException("Invalid path: " + pathString); 
    this.type = testVal.getType();
  }
  
  // Attributes
  private BObject base;
  /**
   * Doubles as the column name.
   */
  private String pathString;
  private BPath    expr;
  private BFacets facets;
  private Type type;
  private String displayName;
}
