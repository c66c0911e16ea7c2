/*
 * Tells the discovery framework to use BMilestoneEventDiscoveryLeaf as the leaf type when
 * discovering Milestone event points; it adds no settings of its own.
 */
package com.tridium.nmilestone.event;

import com.tridium.ndriver.discover.BNDiscoveryPreferences;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** 
 * Discovery preferences for Milestone event points.
 */
public class BMilestoneEventDiscoveryPreferences 
	extends BNDiscoveryPreferences
{
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BMilestoneEventDiscoveryPreferences.class);
	
	public Type getDiscoveryLeafType() 
	{
		return BMilestoneEventDiscoveryLeaf.TYPE;
	}
}
