/*
 * A folder component that groups displays beneath a BDdfDisplayDeviceExt. Its folder type and
 * device type come from the nearest enclosing BDdfDisplayDeviceExt. getAllDisplays uses the
 * display type to collect displays anywhere below this folder, and updateStatus refreshes the ones
 * that are BDevice instances. getNetwork and getDisplayDeviceExt each return the nearest ancestor
 * of their kind.
 */
package com.tridium.ddfVideo.display;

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
 * Folder that groups display devices under a location.
 */
public class BDdfVideoLocation
  extends BComponent
  implements BIVideoLocation, BIDeviceFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfVideoLocation.class);

//+ $Properties

  public BValue getLocationId()         { return get(locationId); }
  public void setLocationId(BValue v)   { set(locationId, v, null); }

  /**
   * Typed as BValue, so the accessors do not fix the value type stored as the id.
   */
  public static final Property locationId           = newProperty(0, "", null);
//- $Properties


/////////////////////////////////////////////////////////////////////////
// BDeviceFolder
/////////////////////////////////////////////////////////////////////////
  public Type getDeviceFolderType() { return getDisplayDeviceExt().getLocationType(); }
  public final Type getDeviceType() { return getDisplayType(); }
  public Type getDisplayType() { return getDisplayDeviceExt().getDisplayType(); }
  
  public BIVideoDisplay[] getAllDisplays()
  {
    ArrayList displays = new ArrayList();
    getAllDisplays(this, getDisplayType(), displays);
    return (BIVideoDisplay[])displays.toArray(new BIVideoDisplay[displays.size()]);
  }
  
  // Also finds displays nested inside other child components
  private final void getAllDisplays(BComponent comp, Type type, ArrayList list)
  {
    SlotCursor c = comp.loadSlots().getProperties();
    while(c.nextComponent())
    {
      BComponent child = c.get().asComponent();
      // As in the extension's walk, a matching display is collected without searching it for
      // nested displays, and any other child is searched recursively.
      if (child.getType().is(type))
        list.add(child);
      else
        getAllDisplays(child, type, list);
    }
  }
  
  /**
   * Calls updateStatus on every display in this location
   * that is a device.
   */
  public void updateStatus()
  {    
    BIVideoDisplay[] displays = getAllDisplays();
    for (int i = 0; i < displays.length; i++)
    {
      // Displays that are not BDevice instances are skipped rather than cast.
      if (displays[i] instanceof BDevice)
      {
        BDevice dev = (BDevice) displays[i];
        dev.updateStatus();
      }
    }
  }
  
  public BDeviceNetwork getNetwork()
  {
    // Returns the nearest BDeviceNetwork ancestor, or null when none encloses this location.
    for (BComplex c = getParent(); c != null; c = c.getParent())
      if (c instanceof BDeviceNetwork)
        return (BDeviceNetwork)c;
    return null;
  }
  
  public BDdfDisplayDeviceExt getDisplayDeviceExt()
  {
    for (BComplex c = getParent(); c != null; c = c.getParent())
      if (c instanceof BDdfDisplayDeviceExt)
        return (BDdfDisplayDeviceExt)c;
    return null;
  }
  
  /**
   * Icon for this object
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://videoDriver/icons/displayExt.png");
}
