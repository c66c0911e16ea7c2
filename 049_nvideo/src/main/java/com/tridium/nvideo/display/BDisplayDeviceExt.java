package com.tridium.nvideo.display;

import com.tridium.videoDriver.BIVideoDeviceSystem;
import com.tridium.videoDriver.display.BIVideoDisplay;
import com.tridium.videoDriver.display.BIVideoDisplayDeviceExt;
import com.tridium.videoDriver.display.BIVideoLocation;

import java.util.ArrayList;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BDisplayDeviceExt is the device extension holding the video locations
 * and displays of a video system.
 */
public class BDisplayDeviceExt extends BDeviceExt implements BIVideoDisplayDeviceExt,BIDeviceFolder
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////   

  /** {@inheritDoc} */
  public Type getType() { return TYPE; }
  /**
   * Loaded once per class; getType must return this same instance.
   */
  public static final Type TYPE = Sys.loadType(BDisplayDeviceExt.class);


/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////       
  
  public BIVideoDeviceSystem getVideoSystem()
  {
    // The cast assumes the parent device implements BIVideoDeviceSystem and throws
    // ClassCastException otherwise.
    return (BIVideoDeviceSystem)getDevice();
  }
  
  /** The type of the locations under this extension. */
  protected Type getLocationType() { return BVideoLocation.TYPE; }
  
  /** The type of the displays, as given by the video system. */
  protected Type getDisplayType()
  {
    // Depends on getVideoSystem, so the same cast rule applies to every caller of getDisplayType.
    return getVideoSystem().getVideoDisplayType();
  }

  /** {@inheritDoc} */
  public BIVideoLocation[] getAllLocations()
  {
    // A raw list is used; only components whose type matches the location type are ever added to
    // it.
    ArrayList list = new ArrayList();
    
    // The search starts at this extension, so only locations below it are collected.
    getAllLocations(this, getLocationType(), list);
      
    // Returns an empty array, never null, when no location is found.
    return (BIVideoLocation[])list.toArray(new BIVideoLocation[list.size()]);
  }
  
  /**
   * Find and add all components under a component that are of a specified type.
   * Matching components are not searched any further.
   * 
   * @param comp - the component to search under
   * @param compType - the type of component to find
   * @param list - the list for the matching components to be added to
   */
  private final void getAllLocations(BComponent comp, Type compType, ArrayList list)
  {
    // loadSlots is called before reading properties so that components not yet loaded are still
    // searched.
    SlotCursor cursor = comp.loadSlots().getProperties();
    
    while (cursor.nextComponent())
    {
      BComponent c = cursor.get().asComponent();
      // A matching location is not searched further, so a location nested inside another one is
      // not returned.
      if (c.getType().is(compType))
      {
        list.add(c);
      }
      else
      {
        // Non-matching components are searched recursively to any depth.
        getAllLocations(c, compType, list);
      }
    }
  }
  
  /** {@inheritDoc} */
  public BIVideoDisplay[] getAllDisplays()
  {
    ArrayList list = new ArrayList();
    
    // Displays directly under this extension and displays inside locations are both found.
    getAllDisplays(this, getDisplayType(), list);
    
    // Both branches return an array, never null; the empty array is the result when no display is
    // found.
    if (list.size() > 0)
    {
      return (BIVideoDisplay[])list.toArray(new BIVideoDisplay[list.size()]);
    }
    else
    {
      return new BIVideoDisplay[0];
    }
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
    // Same depth-first search as getAllLocations, here using the display type.
    SlotCursor cursor = comp.loadSlots().getProperties();
    
    while (cursor.nextComponent())
    {
      BComponent c = cursor.get().asComponent();
      // A matching display is not searched further, so displays nested inside a display are
      // skipped.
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
  
  /** 
   * {@inheritDoc}
   * <p> 
   * For a display extension this means updating the status of every
   * location and display under it that is a BDevice.
   */
  public void updateStatus()
  {
    // Locations are updated before displays.
    BIVideoLocation[] loc = getAllLocations();
    
    for (int i=0; i<loc.length; i++)
    {
      // Only locations that are BDevice instances can be updated; any others are skipped.
      if (loc[i] instanceof BDevice)
      {
        ((BDevice)loc[i]).updateStatus();
      }
    }
    
    // Displays are searched again from the extension, so displays inside locations are included
    // here too.
    BIVideoDisplay[] disp = getAllDisplays();
    for (int i=0; i<disp.length; i++)
    {
      if (disp[i] instanceof BDevice)
      {
        ((BDevice)disp[i]).updateStatus();
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// BIDeviceFolder Interface
////////////////////////////////////////////////////////////////   

  /** {@inheritDoc} */
  public Type getDeviceType()
  {
    // The device type offered by the folder is the display type given by the video system.
    return getDisplayType();
  }

  /** {@inheritDoc} */
  public final Type getDeviceFolderType()
  {
    // Final, so the folder type always follows getLocationType, which subclasses may override.
    return getLocationType();
  }

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }

  /**
   * Shares the same icon file as BVideoLocation.
   */
  private static final BIcon icon = BIcon.make("module://videoDriver/icons/displayExt.png");
  
}
