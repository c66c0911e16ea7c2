package com.tridium.nmilestone.event;

import com.tridium.ndriver.discover.BINDiscoveryObject;
import com.tridium.ndriver.discover.BNDiscoveryPreferences;
import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.nvideo.event.BVideoEventDeviceExt;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/////////////////////////////////////////////////////////////////
//   Direct extension of device object
/////////////////////////////////////////////////////////////////

public class BMilestoneEventCameraExt extends BVideoEventDeviceExt
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "discoveryPreferences"
////////////////////////////////////////////////////////////////
	
	/**
	 * DfltProperty representing the discovery preferences
	 */
	public static final Property discoveryPreferences = newProperty(0, new BMilestoneEventDiscoveryPreferences(), null);
	
	/**
	 * Get the "DfltProperty representing the discovery preferences" property.
	 * This property holds discovery preferences which allow
	 * the driver developer to configure discovery settings with
	 * filters, naming conventions, size, and placement of results. 
	 * @see #discoveryPreferences
	 */
	public BNDiscoveryPreferences getDiscoveryPreferences() { return (BNDiscoveryPreferences)get(discoveryPreferences); }
	
	/**
	 * Set the "DfltProperty representing the discovery preferences" property.
	 * This property holds discovery preferences which allow
	 * the driver developer to configure discovery settings with
	 * filters, naming conventions, size, and placement of results. 
	 * @see #discoveryPreferences
	 */
	public void setDiscoveryPreferences(BNDiscoveryPreferences v) { set(discoveryPreferences,v,null); }

////////////////////////////////////////////////////////////////
// Property "discoveryFolder"
////////////////////////////////////////////////////////////////
	
	/**
	 * Holds results of a device discovery.
	 */
	public static final Property discoveryFolder = newProperty(4, new BMilestoneEventDiscoveryList(), null);
	
	/**
	 * Get the "Holds results of a device discovery." property.
	 * @see #discoveryFolder
	 */
	public BFolder getDiscoveryFolder() { return (BFolder)get(discoveryFolder); }
	
	/**
	 * Set the "Holds results of a device discovery." property.
	 * @see #discoveryFolder
	 */
	public void setDiscoveryFolder(BFolder v) { set(discoveryFolder,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
	
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BMilestoneEventCameraExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

	/**
	 * Type of device to which this extension applies
	 */
	public Type getDeviceType () {
		// Ties this extension to Milestone cameras only.
		return BMilestoneCamera.TYPE;
	}
	
	/**
	 * Type representing the Folder that points in this device
	 * belong to.
	 */
	public Type getPointFolderType() {
		// New event points are placed in a Milestone event folder.
		return BMilestoneEventFolder.TYPE;
	}
	
	/**
	 * ObjectExt type that allows us to proxy onto specific
	 * points in this device.
	 */
	public Type getProxyExtType() {
		// Points created under this extension get a Milestone event proxy ext, which updateTarget
		// in the discovery leaf relies on.
		return BMilestoneEventProxyExt.TYPE;
	}	

	/**
	 * Returns the fixed set of discoverable events: motion detection
	 * and the generic event. No device scanning is done.
	 */
	public BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences prefs) throws Exception
	{
		// The prefs argument is ignored; the result is always these two leaves, and the external
		// event leaf is not offered here.
		return new BINDiscoveryObject[] {
				BMilestoneEventDiscoveryLeaf.makeForMotionDetection(),
				BMilestoneEventDiscoveryLeaf.makeForGenericEvent() 
		};
	}
}
