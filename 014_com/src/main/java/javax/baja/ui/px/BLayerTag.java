package javax.baja.ui.px;

import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLayerTag is a struct that provides a mechanism to tag components
 * with a layer
 *
 */
public class BLayerTag extends BStruct
{

////////////////////////////////////////////////////////////////
// Property: layerName
////////////////////////////////////////////////////////////////  

/** 
 * Slot for the <code>layerName</code> property.
 * @see #getLayerName
 * @see #setLayerName
 */
public static final Property layerName = newProperty(0, "", null);

/**
  * Get the <code>layerName</code> property.
  * @see #layerName
  */
public String getLayerName() { return getString(layerName); }

/**
  * Set the <code>layerName</code> property.
  * @see #layerName
  */
public void setLayerName(String v) { setString(layerName, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
   
/**
  * Return this class's static type object.
  */
public Type getType() { return TYPE; }

/**
  * Static type management for this class.
  */
public static final Type TYPE = Sys.loadType(BLayerTag.class);

/**
  * Null tag.
  */
public static final BLayerTag NULL = new BLayerTag(BString.DEFAULT.toString());

////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////
  
/**
  * A tag is null if it equals NULL or has an empty layer name.
  */
public boolean isNull()
{
  // A tag counts as null either by equality with NULL or by an empty layer name, so a tag built
  // with "" reads as null without being NULL itself.
  boolean result = false;
  if (this.equals(NULL) || getLayerName().length() == 0)
    result = true;
  return result;
}

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
/**
  * Default constructor.
  */
public BLayerTag() { }
  
/**
 * Constructor for tag with a specific layerName
 */
public BLayerTag(String layerName)
{
  // Set through the property, so the struct records the name like any other property change.
  setLayerName(layerName);
}

}
