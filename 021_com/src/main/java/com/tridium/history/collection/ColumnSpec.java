/*
 * Describes one table column by name, display name and facets, and serializes that description as
 * two UTF strings, a presence flag and, when present, an encoded facets string.
 */
package com.tridium.history.collection;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BFacets;

public class ColumnSpec
{
  public void write( DataOutput out )
    throws IOException
  {
    out.writeUTF( name );
    out.writeUTF( displayName );
    // BFacets.NULL is written as a false flag with no string. read turns that back into null,
    // which the constructor maps to BFacets.NULL again.
    if( facets.isNull() )
    {
      out.writeBoolean(false);
    } else {
      out.writeBoolean(true);
      out.writeUTF( facets.encodeToString() );
    }
  }
  
  /**
   * Fields are read in exactly the order write produced them.
   */
  static public ColumnSpec read(DataInput in)
    throws IOException
  {
    String name = in.readUTF();
    String displayName = in.readUTF();
    boolean hasFacets =  in.readBoolean();
    BFacets specFacets = null;
    if( hasFacets )
    {
      specFacets = (BFacets)BFacets.DEFAULT.decodeFromString( in.readUTF() );
    }
    
    return new ColumnSpec( name, displayName, specFacets );
  }
  
  public final String name;
  public final String displayName;
  public final BFacets facets;
  
  
  // facets may be null; it is replaced by BFacets.NULL.
  public ColumnSpec( String name, String displayName, BFacets facets )
  {
    this.name = name;
    this.displayName = displayName;
    this.facets = ((facets==null) ? BFacets.NULL : facets);
  }
}
