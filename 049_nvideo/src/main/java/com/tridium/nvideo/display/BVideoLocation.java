package com.tridium.nvideo.display;

import com.tridium.videoDriver.display.BIVideoDisplay;
import com.tridium.videoDriver.display.BIVideoLocation;

import java.util.ArrayList;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BVideoLocation is a container for BIVideoDisplay objects under a
 * display device extension.
 * <p>
 * BVideoLocation has a {@link Property} to hold a Location Id. The exact data type for
 * {@link BVideoLocation#locationId} is up to each implementation.
 *
 * @see BDisplayDeviceExt
 */
public class BVideoLocation extends BComponent
implements BIVideoLocation,BIDeviceFolder
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////
   
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Slot for the <i>locationId</i> property.
   * @see com.tridium.nvideo.display.BVideoLocation#getLocationId
   * @see com.tridium.nvideo.display.BVideoLocation#setLocationId
   */
  public static final Property locationId = newProperty(0, "", null);
  
  /**
   * Get the <i>locationId</i> property.
   * @see com.tridium.nvideo.display.BVideoLocation#locationId
   */
  public BValue getLocationId() { return get(locationId); }
  
  /**
   * Set the <i>locationId</i> property.
   * @see com.tridium.nvideo.display.BVideoLocation#locationId
   */
  public void setLocationId(BValue v) { set(locationId, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////   

  /** {@inheritDoc} */
  public Type getType() { return TYPE; }
  /**
   * Loaded once per class; locationId starts as a string, but since the setter takes any BValue,
   * other types can be stored.
   */
  public static final Type TYPE = Sys.loadType(BVideoLocation.class);


/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    
////////////////////////////////////////////////////////////////
// BIVideoLocation overrides
////////////////////////////////////////////////////////////////
  
  /** {@inheritDoc} */
  public Type getDeviceFolderType()
  {
    // Throws a NullPointerException when the location is not under a display extension.
    return getDisplayDeviceExt().getLocationType(); 
  }
  
  /** {@inheritDoc} */
  public final Type getDeviceType() { return getDisplayType(); }
  
  /** {@inheritDoc} */
  public Type getDisplayType()      
  {
    // Depends on the enclosing extension, so it has the same null rule as getDeviceFolderType.
    return getDisplayDeviceExt().getDisplayType();
  }
  
  /** {@inheritDoc} */
  public BIVideoDisplay[] getAllDisplays()
  {
    // Collects only the displays below this location, not those in sibling locations.
    ArrayList list = new ArrayList();
    
    getAllDisplays(this, getDisplayType(), list);
    
    // Returns an empty array, never null, when nothing matches.
    return (BIVideoDisplay[])list.toArray(new BIVideoDisplay[list.size()]);
  }
  
  /**
   * Find and add all components under a component that are of a specified type.
   * Matching components are not searched any further.
   * 
   * @param comp - the component to search under
   * @param compType - the type of component to find
   * @param list - the list for the matching components to be added to
   */
  private final void getAllDisplays(BComponent comp, Type compType, ArrayList list)
  {
    // loadSlots is called before reading properties so that components not yet loaded are still
    // searched.
    SlotCursor cursor = comp.loadSlots().getProperties();
    
    while (cursor.nextComponent())
    {
      BComponent c = cursor.get().asComponent();
      // A matching display is not searched further.
      if (c.getType().is(compType))
      {
        list.add(c);
      }
      else
      {
        getAllDisplays(c, compType, list);
      }
    }
  }
  
  /** {@inheritDoc} */
  public void updateStatus()
  {
    // Only displays below this location are updated.
    BIVideoDisplay[] disp = getAllDisplays();
    for (int i=0; i<disp.length; i++)
    {
      // Displays that are not BDevice instances are skipped.
      if (disp[i] instanceof BDevice)
      {
        ((BDevice)disp[i]).updateStatus();
      }
    }
  }
  
  /** {@inheritDoc} */
  public BDeviceNetwork getNetwork()
  {
    // Walks up to the nearest BDeviceNetwork and returns null if there is none.
    BComplex parent = getParent();
    
    while (parent != null)
    {
      if (parent instanceof BDeviceNetwork)
      {
        return (BDeviceNetwork)parent;
      }
      
      parent = parent.getParent();
    }
    
    return null;
  }
  
  /** {@inheritDoc} */
  public BDisplayDeviceExt getDisplayDeviceExt()
  {
    // Walks up to the nearest display extension; a null result makes the type getters above throw.
    BComplex parent = getParent();
    
    while (parent != null)
    {
      if (parent instanceof BDisplayDeviceExt)
      {
        return (BDisplayDeviceExt)parent;
      }
      
      parent = parent.getParent();
    }
    
    return null;
  }

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }

  /**
   * Shares the same icon file as BDisplayDeviceExt.
   */
  private static final BIcon icon = BIcon.make("module://videoDriver/icons/displayExt.png");
}
