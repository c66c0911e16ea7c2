/*
 * Device folder type for the Milestone network; it adds nothing beyond registering its own type.
 */
package com.tridium.nmilestone;

import com.tridium.nvideo.BVideoDeviceFolder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMilestoneDeviceFolder
   extends BVideoDeviceFolder
{

  public Type getType() { return TYPE; }


  /**
   * Resolved once at class load.
   */
  public static final Type TYPE = Sys.loadType(BMilestoneDeviceFolder.class);


}
