/*
 * Proxy extension that binds a control point to one Milestone event, described by its point id.
 * The event type in that id decides which generic video event the point reports: motion started
 * for motion detection and a custom event for any other type. The subscribe and unsubscribe
 * callbacks do nothing here, and every write throws.
 */
package com.tridium.nmilestone.event;

import com.tridium.ndriver.util.SfUtil;
import com.tridium.nvideo.event.BVideoEventProxyExt;
import com.tridium.videoDriver.enums.BVideoEventTypesEnum;

import javax.baja.sys.Action;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMilestoneEventProxyExt extends BVideoEventProxyExt
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "pointId"
////////////////////////////////////////////////////////////////
	
	public static final Property pointId = newProperty(0, new BMilestoneEventPointId(), SfUtil.incl("ed"));
	
	public BMilestoneEventPointId getPointId() { return (BMilestoneEventPointId)get(pointId); }
	
	public void setPointId(BMilestoneEventPointId v) { set(pointId,v,null); }

////////////////////////////////////////////////////////////////
// Action "enableDetection"
////////////////////////////////////////////////////////////////
	
	public static final Action enableDetection = newAction(4, null);
	
	/**
	 * Invoke the "enableDetection" action.
	 * @see #enableDetection
	 */
	public void enableDetection() { invoke(enableDetection,null,null); }

////////////////////////////////////////////////////////////////
// Action "disableDetection"
////////////////////////////////////////////////////////////////
	
	public static final Action disableDetection = newAction(4, null);
	
	/**
	 * Invoke the "disableDetection" action.
	 * @see #disableDetection
	 */
	public void disableDetection() { invoke(disableDetection,null,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
	
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BMilestoneEventProxyExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
	
	public Type getDeviceExtType() {
		// Ties this proxy to BMilestoneEventCameraExt, the device ext whose proxy ext type points
		// back to this class.
		return BMilestoneEventCameraExt.TYPE;
	}
	
	/**
	 * Only motionDetected maps to motionStarted; external and any other event type fall through to
	 * customEvent, so a newly added Milestone event type is reported as a custom event unless this
	 * check is extended.
	 */
	@Override
	public BVideoEventTypesEnum getEventTypeEnum()
	{
		BMilestoneEventTypeEnum type = getPointId().getMilestoneEventType();
		if(type == BMilestoneEventTypeEnum.motionDetected)
			return BVideoEventTypesEnum.motionStarted;
		else
			return BVideoEventTypesEnum.customEvent;
	}

	public void doEnableDetection()
	{
	}

	public void doDisableDetection()
	{
	}

	@Override
	public void readSubscribed(Context cx) throws Exception
	{
	}

	@Override
	public void readUnsubscribed(Context cx) throws Exception
	{
	}

	/**
	 * Event points are read only.
	 */
	@Override
	public boolean write(Context cx) throws Exception
	{
		// The exception message includes this ext's display name in the given context, so the
		// rejected point can be identified.
		throw new BajaRuntimeException("BMilestoneEventProxyExt "+ this.getDisplayName(cx) +" is not writeable");
	}	

	protected void implEnableDetection(boolean enabled)
	  throws Exception
	{
	}
}
