package com.tridium.nmilestone.event;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * Default discovery contents: one leaf for each kind of event point.
 */
public class BMilestoneEventDiscoveryList extends BFolder
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "motionDetected"
////////////////////////////////////////////////////////////////
	
	public static final Property motionDetected = newProperty(0, new BMilestoneEventDiscoveryLeaf(), null);
	
	/**
	 * Get the "motionDetected" property.
	 * @see #motionDetected
	 */
	public BMilestoneEventDiscoveryLeaf getMotionDetected() { return (BMilestoneEventDiscoveryLeaf)get(motionDetected); }
	
	/**
	 * Set the "motionDetected" property.
	 * @see #motionDetected
	 */
	public void setMotionDetected(BMilestoneEventDiscoveryLeaf v) { set(motionDetected,v,null); }

////////////////////////////////////////////////////////////////
// Property "genericEvent"
////////////////////////////////////////////////////////////////
	
	public static final Property genericEvent = newProperty(0, BMilestoneEventDiscoveryLeaf.makeForGenericEvent(), null);
	
	/**
	 * Get the "genericEvent" property.
	 * @see #genericEvent
	 */
	public BMilestoneEventDiscoveryLeaf getGenericEvent() { return (BMilestoneEventDiscoveryLeaf)get(genericEvent); }
	
	/**
	 * Set the "genericEvent" property.
	 * @see #genericEvent
	 */
	public void setGenericEvent(BMilestoneEventDiscoveryLeaf v) { set(genericEvent,v,null); }

////////////////////////////////////////////////////////////////
// Property "externalEvent"
////////////////////////////////////////////////////////////////
	
	public static final Property externalEvent = newProperty(0, BMilestoneEventDiscoveryLeaf.makeForExternalEvent(), null);
	
	/**
	 * Get the "externalEvent" property.
	 * @see #externalEvent
	 */
	public BMilestoneEventDiscoveryLeaf getExternalEvent() { return (BMilestoneEventDiscoveryLeaf)get(externalEvent); }
	
	/**
	 * Set the "externalEvent" property.
	 * @see #externalEvent
	 */
	public void setExternalEvent(BMilestoneEventDiscoveryLeaf v) { set(externalEvent,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
	
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BMilestoneEventDiscoveryList.class);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
}
