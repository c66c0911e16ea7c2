package com.tridium.nmilestone.event;

import com.tridium.nvideo.event.BVideoEventFolder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Folder type used for Milestone event points, as named by the camera ext.
 */
public class BMilestoneEventFolder extends BVideoEventFolder {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
	
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BMilestoneEventFolder.class);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
	
}
