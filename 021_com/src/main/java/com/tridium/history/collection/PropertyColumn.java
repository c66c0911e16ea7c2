package com.tridium.history.collection;

import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
  * A property column is based on a Property object.
  *
  */
public class PropertyColumn
  extends com.tridium.bql.collection.PropertyColumn
  implements HistoryColumn
{
    
  // return a user-friendly display name for this column (may not be unique)
  public String getDisplayName(Context cx) 
  {
    // An explicit display name wins over the property's own display name.
    if( this.displayName != null ) return displayName;
    else return getDefaultDisplayName(cx); 
  }
  
  // return the default display name of the property
  public String getDefaultDisplayName(Context cx)
  {
    // Without a parent only the property's default name is available; with one, the parent can
    // supply its own display name for the slot.
    if( parent == null )
      return prop.getDefaultDisplayName(cx);
    else
      return parent.getDisplayName(prop, cx);
  }

  // if null then the property's facets
  public BFacets getFacets() 
  { 
    // Explicitly supplied facets replace the property's facets entirely rather than merging with
    // them.
    if( this.facets != null ) return facets; 
    else return prop.getFacets();
  }

  public PropertyColumn(Property property, String displayName, BFacets facets )
  {
  	this( null, property, displayName, facets );
  }

  public PropertyColumn(BComplex parent, Property prop, String displayName, BFacets facets)
  {
    super(parent, prop);
    this.parent = parent;
    this.prop = prop;
    this.facets = facets;
    this.displayName = displayName;
  }
  
  // Attributes
  private BComplex parent;
  private Property prop;
  private BFacets facets;
  private String displayName;
}
