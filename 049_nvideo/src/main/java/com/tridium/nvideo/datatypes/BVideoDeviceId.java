package com.tridium.nvideo.datatypes;

import com.tridium.ndriver.util.SfUtil;

import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class represents min required info for a video device.
 * The various video device id types must extend this component.
 *
 * @see com.tridium.nvideo.datatypes.BDvrId
 */
public abstract class BVideoDeviceId
  extends BStruct
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

  /**
   * Slot for the <i>description</i> property.
   * @see com.tridium.nvideo.datatypes.BVideoDeviceId#getDescription
   * @see com.tridium.nvideo.datatypes.BVideoDeviceId#setDescription
   */
  public static final Property description = newProperty(0, "", SfUtil.incl("ed"));
  
  /**
   * Get the <i>description</i> property.
   * @see com.tridium.nvideo.datatypes.BVideoDeviceId#description
   */
  public String getDescription() { return getString(description); }
  
  /**
   * Set the <i>description</i> property.
   * @see com.tridium.nvideo.datatypes.BVideoDeviceId#description
   */
  public void setDescription(String v) { setString(description, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////   

  /** {@inheritDoc} */
  public Type getType() { return TYPE; }
  /**
   * The type instance of the <i>com.tridium.nvideo.datatypes.BVideoDeviceId</i> class.
   * @see com.tridium.nvideo.datatypes.BVideoDeviceId#getType
   */
  public static final Type TYPE = Sys.loadType(BVideoDeviceId.class);


/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
////////////////////////////////////////////////////////////////
// To string
////////////////////////////////////////////////////////////////
   
  /**
   * Render the visible properties as a comma separated list
   * of display name and value pairs.
   *
   * @return the rendered properties
   */
  public String toString(Context cx) 
  {
    // Only frozen properties are listed, so dynamic slots added at run time never appear in the
    // rendered text.
    Property[] props = getFrozenPropertiesArray();
    // Each visible property adds "name value,", so for two visible properties the result reads
    // "Description x,Other y" once the final comma is removed.
    StringBuffer buff = new StringBuffer();
    
    for (int i = 0; i < props.length; i++)
    {
      Property prop = props[i];
      
      // Hidden slots are skipped, so hiding a property through its flags also takes it out of this
      // text.
      if (!Flags.isHidden(this, prop))
      {
        buff.append(getDisplayName(prop, cx));
        buff.append(' ');
        // The value is rendered with the caller's context, so formatting follows that context's
        // locale and facets.
        buff.append(get(prop).toString(cx));
        buff.append(',');
      }
    }
    
    //Get rid of that trailing comma
    buff.deleteCharAt(buff.length()-1);
    
    // The trailing comma is removed unconditionally; if no property is visible the buffer is empty
    // and that deletion throws.
    return buff.toString();
  }
}
