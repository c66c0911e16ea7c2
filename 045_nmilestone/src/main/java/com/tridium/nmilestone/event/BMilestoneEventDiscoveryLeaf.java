/*
 * Represents one discoverable Milestone event as a leaf that holds a point id struct. The static
 * factories build the fixed leaves for motion detection, the generic event and external events.
 * The discovery view names each leaf through getDiscoveryName. When the user adds a leaf as a
 * boolean, string or numeric control point, updateTarget copies its point id onto that point's
 * Milestone proxy ext, which tells the proxy which event it stands for.
 */
package com.tridium.nmilestone.event;

import com.tridium.ndriver.discover.BNPointDiscoveryLeaf;
import com.tridium.ndriver.util.SfUtil;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Discovery leaf for a Milestone event point.
 */
public class BMilestoneEventDiscoveryLeaf 
	extends BNPointDiscoveryLeaf
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "pointId"
////////////////////////////////////////////////////////////////
	
	public static final Property pointId = newProperty(0, new BMilestoneEventPointId(), SfUtil.incl("ed"));
	
	public BMilestoneEventPointId getPointId() { return (BMilestoneEventPointId)get(pointId); }
	
	public void setPointId(BMilestoneEventPointId v) { set(pointId,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
	
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BMilestoneEventDiscoveryLeaf.class);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
	
	public static final TypeInfo[] VALID_DB_TYPES = new TypeInfo[] {
	  BBooleanPoint.TYPE.getTypeInfo(),
	  BStringPoint.TYPE.getTypeInfo(),
	  BNumericPoint.TYPE.getTypeInfo()
	};
	
	/**
	 * Control point types that may be created for this leaf.
	 */
	public TypeInfo[] getValidDatabaseTypes() {
		// Returns the shared static array itself rather than a copy, so callers must not change
		// its entries.
		return VALID_DB_TYPES;
	}

	/**
	 * Name shown for this leaf in the discovery view.
	 */
	@Override
	public String getDiscoveryName() 
	{
		BMilestoneEventPointId pId = getPointId();
		// A motion detection leaf is named after the display string of its event type, and every
		// other type is named from milestoneEventName; either way the text is escaped with
		// SlotPath so it can serve as a slot name.
		if(pId.getMilestoneEventType() == BMilestoneEventTypeEnum.motionDetected)
			return SlotPath.escape(getPointId().getMilestoneEventType().toString());
		else
			return SlotPath.escape(pId.getMilestoneEventName());
	}
	
	/**
	 * Copies this leaf's point id onto the proxy ext of the added control point.
	 */
	@Override
	public void updateTarget(BComponent targetC) 
	{
		BControlPoint tp = (BControlPoint) targetC;
		BAbstractProxyExt paExt = tp.getProxyExt();
		// A target whose proxy ext is not a Milestone event ext is left unchanged, and no error is
		// raised.
		if( !(paExt instanceof BMilestoneEventProxyExt ))
		{
		  return;
		}
		BMilestoneEventProxyExt proxyExt = (BMilestoneEventProxyExt) paExt;
		// A new copy is set so that the control point owns its own point id, separate from the one
		// this leaf still holds.
		BMilestoneEventPointId ddId = (BMilestoneEventPointId) getPointId().newCopy();
		proxyExt.setPointId(ddId);
	}

	public static BMilestoneEventDiscoveryLeaf makeForGenericEvent()
	{
		BMilestoneEventDiscoveryLeaf discoveryLeaf = new BMilestoneEventDiscoveryLeaf();
		BMilestoneEventPointId pointId = new BMilestoneEventPointId();
		pointId.setMilestoneEventType(BMilestoneEventTypeEnum.external);
		// BMilestoneEventPointId.toString checks for the id GenericEvent and shows the lexicon's
		// generic event text instead of building a string from the fields.
		pointId.setMilestoneEventId("GenericEvent");
		pointId.setMilestoneEventStatus("External Event");
		discoveryLeaf.setPointId(pointId);
		
		return discoveryLeaf;
	}

	public static BMilestoneEventDiscoveryLeaf makeForMotionDetection()
	{
		BMilestoneEventDiscoveryLeaf discoveryLeaf = new BMilestoneEventDiscoveryLeaf();
		BMilestoneEventPointId pointId = new BMilestoneEventPointId();
		pointId.setMilestoneEventType(BMilestoneEventTypeEnum.motionDetected);
		pointId.setMilestoneEventId("MotionDetection");
		pointId.setMilestoneEventStatus("MotionDetection Event");
		discoveryLeaf.setPointId(pointId);

		return discoveryLeaf;
	}

	public static BMilestoneEventDiscoveryLeaf makeForExternalEvent()
	{
		BMilestoneEventDiscoveryLeaf discoveryLeaf = new BMilestoneEventDiscoveryLeaf();
		BMilestoneEventPointId pointId = new BMilestoneEventPointId();
		pointId.setMilestoneEventType(BMilestoneEventTypeEnum.external);
		// Unlike the generic event factory, this one sets no event id, so the id stays empty; with
		// status External Event and an empty name, the display string of this point id is just the
		// event type's display tag.
		pointId.setMilestoneEventStatus("External Event");
		discoveryLeaf.setPointId(pointId);

		return discoveryLeaf;
	}
}
