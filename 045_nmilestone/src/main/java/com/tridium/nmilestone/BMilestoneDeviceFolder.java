package com.tridium.nmilestone;

import com.tridium.nvideo.BVideoDeviceFolder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Folder type the Milestone network uses for grouping DVR devices.
 */
public class BMilestoneDeviceFolder
   extends BVideoDeviceFolder
{

  public Type getType() { return TYPE; }


  static Class typeClass = null;
  /**
   * Resolved once at class load; a missing class surfaces as NoClassDefFoundError.
   */
  public static final Type TYPE = Sys.loadType(typeClass != null ? typeClass : (typeClass = loadClass("com.tridium.nmilestone.BMilestoneDeviceFolder")));

  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


}
