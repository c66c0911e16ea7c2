/*
 * Stores a table column's name, display name and optional facets, writing them to a DataOutput and
 * reading them back. The record is written as two UTF strings, then a boolean presence flag, then
 * the encoded facets string when present. read must consume fields in exactly this order.
 */
package com.tridium.alarm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BFacets;

public class AlarmColumnSpec
{                                    
  /**
   * Write to storage.
   */
  public void write(DataOutput out)
    throws IOException          
  {                            
    out.writeUTF(name);         
    out.writeUTF(displayName);                                       
    
    // Null facets are written as a false flag alone, with no facets string.
    if (facets.isNull())
      out.writeBoolean(false);  
    else      
    {             
      out.writeBoolean(true);         
      out.writeUTF(facets.encodeToString()); 
    }             
  } 

  /**
   * Read a column spec from storage.
   */
  public static AlarmColumnSpec read(DataInput in)
    throws IOException          
  {     
    final String  name        = in.readUTF();                                               
    final String  displayName = in.readUTF();                   
    BFacets       facets      = null;
    final boolean hasFacets   = in.readBoolean();
    
    if (hasFacets)
    { 
      final String sFacets = in.readUTF();    
      // Facets are decoded from their string form; when the flag is false facets stays null here
      // and the constructor turns it into BFacets.NULL.
      facets = (BFacets)BFacets.DEFAULT.decodeFromString(sFacets);

    }
    return new AlarmColumnSpec(name, displayName, facets);
  } 

                                             
  /**
   * Constructor
   */ 
  public AlarmColumnSpec(String name, String displayName, BFacets facets)
  {                                          
    this.name        = name;                       
    this.displayName = displayName;
    // Normalizing null to BFacets.NULL lets write call facets.isNull() without a null check.
    this.facets      = (facets == null) ? BFacets.NULL :  facets;
  }
          
  /**
   * Column name, display name and facets
   */                                            
  public final String name;
  public final String displayName;    
  public final BFacets facets;
                          
}
