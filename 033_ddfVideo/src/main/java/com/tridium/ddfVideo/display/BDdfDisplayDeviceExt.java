/*
 * Gathers the video locations and displays placed anywhere beneath this device extension and
 * refreshes their status. getAllLocations and getAllDisplays each walk the child component tree
 * depth-first. Each walk collects components whose type matches either the location type or the
 * display type reported by the owning video system. updateStatus takes both lists and calls
 * updateStatus on the entries that are BDevice instances. The display type is read through
 * getDevice() cast to BIVideoDeviceSystem, so the extension must sit under a device implementing
 * that interface.
 */
package com.tridium.ddfVideo.display;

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

public class BDdfDisplayDeviceExt
  extends BDeviceExt
  implements BIVideoDisplayDeviceExt, BIDeviceFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDisplayDeviceExt.class);

  /**
   * getDisplayType, and through it getAllDisplays, getDeviceType and updateStatus, all go through
   * this cast, so an owning device that is not a BIVideoDeviceSystem makes them fail with a
   * ClassCastException.
   */
  public BIVideoDeviceSystem getVideoSystem() { return (BIVideoDeviceSystem)getDevice(); }
  protected Type getLocationType() { return BDdfVideoLocation.TYPE; }
  protected Type getDisplayType() { return getVideoSystem().getVideoDisplayType(); }

  // Get all the locations for the whole display ext
   public BIVideoLocation[] getAllLocations()
  {
    ArrayList locs = new ArrayList();
    getAllLocations(this, getLocationType(), locs);
    return (BIVideoLocation[])locs.toArray(new BIVideoLocation[locs.size()]);
  }
  
  // Also finds locations nested inside other child components
  private final void getAllLocations(
    BComponent comp, Type type, ArrayList list)
  {
    // loadSlots makes sure the slots of a lazily loaded component are present before iterating,
    // and nextComponent steps only over properties whose values are components.
    SlotCursor c = comp.loadSlots().getProperties();
    while(c.nextComponent())
    {
      BComponent child = c.get().asComponent();
      // A match is added and its own children are not searched, so a location nested inside
      // another location is not returned; a non-matching child, such as a plain folder, is
      // searched recursively.
      if (child.getType().is(type))
        list.add(child);
      else
        getAllLocations(child, type, list);
    }
  }

  
  // Get all the displays for the whole display ext
  public BIVideoDisplay[] getAllDisplays()
  {
    ArrayList displays = new ArrayList();
    getAllDisplays(this, getDisplayType(), displays);
    return (displays.size() > 0) ?
        (BIVideoDisplay[])displays.toArray(new BIVideoDisplay[displays.size()]) :
          new BIVideoDisplay[0];
  }
  
  // Also finds displays nested inside other child components
  private final void getAllDisplays(BComponent comp, Type type, ArrayList list)
  {
    SlotCursor c = comp.loadSlots().getProperties();
    while(c.nextComponent())
    {
      BComponent child = c.get().asComponent();
      // Locations normally fail this display-type test, so the walk descends into them and finds
      // the displays each location holds.
      if (child.getType().is(type))
        list.add(child);
      else
        getAllDisplays(child, type, list);
    }
  }
 
  /**
   * Calls updateStatus on every video location and display
   * that is a device.
   */
  public void updateStatus()
  {
    // Locations are refreshed first, then displays; an entry is refreshed only if it is also a
    // BDevice.
    BIVideoLocation[] locations = getAllLocations();
    for (int i = 0; i < locations.length; i++)
    {
      if (locations[i] instanceof BDevice)
      {
        BDevice dev = (BDevice) locations[i];
        dev.updateStatus();
      }
    }
    BIVideoDisplay[] displays = getAllDisplays();
    for (int i = 0; i < displays.length; i++)
    {
      if (displays[i] instanceof BDevice)
      {
        BDevice dev = (BDevice) displays[i];
        dev.updateStatus();
      }
    }
  }
  
  /**
   * These answer the BIDeviceFolder contract: displays are the devices held here and locations are
   * the sub-folders.
   */
  public Type getDeviceType() { return getDisplayType(); }
  public final Type getDeviceFolderType() { return getLocationType(); }
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://videoDriver/icons/displayExt.png");
}
