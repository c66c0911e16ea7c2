/*
 * Upgrades components saved with devVideoDriver types to their nvideo counterparts.
 * upgradableClasses lists the old type specs this upgrade handles. upgrade then either copies a
 * DdfVideoCameraInfo into a BVideoCameraInfo or asks getInstance for the nvideo type named without
 * the Ddf prefix.
 */
package com.tridium.nvideo.upgrade;

import com.tridium.driver.upgrade.Upgrade;
import com.tridium.nvideo.datatypes.BVideoCameraInfo;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public class NVideoUpgrade
  extends Upgrade
{

public String[] upgradableClasses()
{
  String[] old = {
    "devVideoDriver:DdfVideoDeviceFolder",
    "devVideoDriver:DdfCameraDeviceExt",
    "devVideoDriver:DdfCameraFolder",
    "devVideoDriver:DdfNullVideoCamera",
    "devVideoDriver:DdfVideoSourcePreferences",
    "devVideoDriver:DdfCameraControlTimings",
    "devVideoDriver:DdfFocusControlHelper",
    "devVideoDriver:DdfIrisControlHelper",
    "devVideoDriver:DdfMovementControlHelper",
    "devVideoDriver:DdfZoomControlHelper",
    "devVideoDriver:DdfDvrId",
    "devVideoDriver:DdfVideoCameraInfo",
    "devVideoDriver:DdfNullVideoDisplay",
    "devVideoDriver:DdfVideoLocation",
    "devVideoDriver:DdfVideoDvrPingMonitor",
    "devVideoDriver:DdfVideoEventFolder",
    "devVideoDriver:DdfVideoEventStatus",
    "devVideoDriver:DdfDisplayDeviceExt"
    };
  return old;
}
                                     
public BValue upgrade(BValue oldParent, BValue newSlot)
{
  Type   exType = oldParent.getType();
  String m      = exType.getModule().getModuleName();

  // Null tells the caller that this upgrade does not handle types from other modules.
  if(!m.equals("devVideoDriver")) return null;

  if(exType.getTypeName().equals("DdfVideoCameraInfo"))
    return upgradeCameraInfo((BComplex)oldParent, (BComplex) newSlot);

  // strip the "Ddf" prefix to get the nvideo type name
  return getInstance("nvideo", exType.getTypeName().substring(3));
}

public static BVideoCameraInfo upgradeCameraInfo(BComplex oldDevice, BComplex newCameraInfo)
{
  BVideoCameraInfo newCI;

  // Reuses the new slot value when one is given, and otherwise starts from a fresh
  // BVideoCameraInfo.
  if(newCameraInfo == null)
    newCI = new BVideoCameraInfo();
  else
    newCI = (BVideoCameraInfo) newCameraInfo;

  copyChildren(oldDevice, newCI);
  return newCI;
}

public static void copyChildren(BComplex oldSlot, BComplex newSlot)
{
  Property[] p = oldSlot.getPropertiesArray();
  for(int i = 0; i < p.length; i++)
  {
    Property op = p[i];
    BValue  v  = oldSlot.get(p[i]);

    if(v == null) continue;

    // Properties are matched by name, so an old property with no same-named property in the new
    // object is dropped.
    Property np = newSlot.getProperty(op.getName());
    if(np == null) continue;

    // Simple values are set as they are, while a complex value is set as a copy from newCopy(true)
    // instead of the old instance.
    if(v.isSimple())
      newSlot.set(np, v);
    else
      newSlot.set(np, ((BComplex)v).newCopy(true));
  }
}
}
