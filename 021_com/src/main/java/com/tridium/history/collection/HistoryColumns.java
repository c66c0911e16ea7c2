/*
 * Builds and holds an ordered, name-indexed list of columns over history records. The list is
 * built either from the properties of a record made by a history config or from ColumnSpecs
 * against a base struct. Each column is kept in an ArrayList for index order and in a HashMap for
 * name lookup. addColumn updates both and throws when a name repeats.
 */
package com.tridium.history.collection;

import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.history.BHistoryConfig;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.timezone.BTimeZone;

public class HistoryColumns 
  implements ColumnList
{
  /**
    * Return a HistoryColumns instance for the given config.  The columns
    * are configured based on the properties of a history record as obtained
    * from {@code makeRecord}
    */
  public static HistoryColumns getColumns(BHistoryConfig config)
  {
    // Yields one PropertyColumn per property of a freshly made record, in property order.
    Property[] props = config.makeRecord().getPropertiesArray();

    HistoryColumns h = new HistoryColumns(props.length);

    for ( int i = 0; i < props.length; i++ )
    {
      Property p = props[i];  
      
      BFacets propFacets = null;
      
      try
      {
    	 // Facets come from a config slot named after the property plus "Facets", e.g. property
    	 // "value" reads "valueFacets". Any exception, including a failed cast, counts as having
    	 // no facets.
    	 propFacets = (BFacets)config.get( p.getName() + "Facets");
      } catch( Exception e )
      {
    	  // probably no facets slot.  keep going
    	  propFacets = null;
      }
      
      // Absolute-time columns always carry the config's time zone. showSeconds is set to true
      // unless the facets already define it.
      if( p.getType() == BAbsTime.TYPE )
      {
        BTimeZone tz = config.getTimeZone();
        if( propFacets != null )
        {
          propFacets = BFacets.make( propFacets,  "TimeZone", tz );
        } else {
          propFacets = BFacets.make( "TimeZone",  tz );
        }
        
        if( propFacets.get("showSeconds") == null )
        {
        	propFacets = BFacets.make( propFacets, "showSeconds", BBoolean.TRUE);
        }
      } 
      // A null display name makes PropertyColumn fall back to the property's default display name.
      h.addColumn( new PropertyColumn(props[i], null, propFacets ) );
    }
    
    return h;
  }
  
  public static HistoryColumns getColumns( BStruct base,
      ColumnSpec[] colSpecs )
  {
    HistoryColumns out = new HistoryColumns( colSpecs.length );
    
    for (int i = 0; i < colSpecs.length; i++)
    {
      BFacets specFacets = colSpecs[i].facets;  
      String colPath = colSpecs[i].name;
      
      // A dot marks a nested path, e.g. "status.value". A name with no dot that matches no
      // property also becomes a PathColumn, whose constructor throws if the path evaluates to null
      // against base.
      if ( colPath.indexOf('.') != -1 )
      {
        // This is not a simple property, so make a PathColumn object.
        out.addColumn( new PathColumn(base, colPath, colSpecs[i].displayName, specFacets) );
      }
      else
      {
        // This is a simple property name, so create a PropertyColumn object.
        final Property prop = base.getProperty(colSpecs[i].name);
        if (prop != null)
          out.addColumn( new PropertyColumn(prop, colSpecs[i].displayName,
            (specFacets == null || specFacets.isNull()) ? null : specFacets) );
        else
          // This is not a simple property, so make a PathColumn object.
          out.addColumn( new PathColumn(base, colPath, colSpecs[i].displayName, specFacets) );
      }
    }
    
    return out;
  }
  
  public void addColumn( Column column )
  {
  	list.add( column );
  	table.put( column.getName(), column );
    // Both inserts happen before the sizes are compared, so a repeated name leaves the map one
    // entry short of the list. When this throws, the column is already in list and has replaced
    // the earlier entry in table.
    if (list.size() != table.size())
      throw new BajaRuntimeException("Duplicate column: " + column.getName());
  }
  
////////////////////////////////////////////////////////////////
// ColumnList
////////////////////////////////////////////////////////////////

  public int size() { return list.size(); }

  public Column get( int index ) { return (Column)list.get( index ); }

  /**
   * Returns null when no column has that name.
   */
  public Column get( String name ) { return (Column)table.get( name ); }

  public int indexOf( String name )
  {
    final int t = list.size();
    for ( int i = 0; i < t; ++i )
      if ( ( (Column)list.get( i ) ).getName().equals( name ))
        return i;
    return -1;
  }

  public Column[] list() { return (Column[])list.toArray( new Column[list.size()] ); }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  private ArrayList list;
  /**
   * Keyed by each column's getName().
   */
  private HashMap table;
  
  public HistoryColumns(int size)
  {
    this.list = new ArrayList( size );
    this.table = new HashMap();
  }

}
