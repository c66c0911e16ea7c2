/*
 * Identifies which Milestone event a point stands for through four properties: event type, id,
 * name and status. Discovery leaves and proxy exts each hold one of these structs, and toString
 * turns it into a display string whose form depends on the type and the id.
 */
package com.tridium.nmilestone.event;

import com.tridium.ndriver.util.SfUtil;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Basic PointId for a Milestone Event point. 
 */
public class BMilestoneEventPointId 
  extends BStruct
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "milestoneEventType"
  ////////////////////////////////////////////////////////////////

  public static final Property milestoneEventType = newProperty(0, BMilestoneEventTypeEnum.motionDetected, SfUtil.incl("ed"));

  public BMilestoneEventTypeEnum getMilestoneEventType() { return (BMilestoneEventTypeEnum)get(milestoneEventType); }

  public void setMilestoneEventType(BMilestoneEventTypeEnum v) { set(milestoneEventType,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "milestoneEventId"
  ////////////////////////////////////////////////////////////////

  public static final Property milestoneEventId = newProperty(0, "", SfUtil.incl("ed.un"));

  public String getMilestoneEventId() { return getString(milestoneEventId); }

  public void setMilestoneEventId(String v) { setString(milestoneEventId,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "milestoneEventName"
  ////////////////////////////////////////////////////////////////

  public static final Property milestoneEventName = newProperty(0, "", SfUtil.incl("ed.un"));

  public String getMilestoneEventName() { return getString(milestoneEventName); }

  public void setMilestoneEventName(String v) { setString(milestoneEventName,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "milestoneEventStatus"
  ////////////////////////////////////////////////////////////////

  public static final Property milestoneEventStatus = newProperty(0, "", SfUtil.incl("ed.un"));

  public String getMilestoneEventStatus() { return getString(milestoneEventStatus); }

  public void setMilestoneEventStatus(String v) { setString(milestoneEventStatus,v,null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneEventPointId.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

	public static final Lexicon LEX = Lexicon.make(BMilestoneEventPointId.class);
	
	/**
	 * Builds a display string from the event type, id, name and status.
	 */
	public String toString(Context cx) 
	{
		BMilestoneEventTypeEnum type = getMilestoneEventType();
		// For motion detection the id, name and status are ignored, and only the type's display
		// tag is shown.
		if(type == BMilestoneEventTypeEnum.motionDetected)
			return type.getDisplayTag(cx);

	  String id = getMilestoneEventId();
	  // The generic event id short-circuits to the lexicon text under the key GenericEvent, so its
	  // type, name and status are never shown.
	  if(id.equals("GenericEvent"))
	    return LEX.getText("GenericEvent");
	  
		// Otherwise the string starts with the type's display tag and appends each non-empty part
		// after running it through TextUtil.toFriendly; for example, an external type with an
		// empty id, an empty name and status External Event yields the display tag alone.
		String name = type.getDisplayTag(cx);
		
		if(id.length() > 0)
			name += (" - " + TextUtil.toFriendly(id));
		
		String evtName = getMilestoneEventName();
		// The name is joined with a bare hyphen, while the id and the status are joined with a
		// hyphen and spaces.
		if(evtName.length() > 0)
			name += ("-" + TextUtil.toFriendly(evtName));
		
		String evtStatus = getMilestoneEventStatus();
		// The status External Event, which the generic and external discovery factories set,
		// counts as no status and is left out.
		if(evtStatus.length() > 0 && !evtStatus.equals("External Event"))
			name += (" - " + TextUtil.toFriendly(evtStatus));
		
		return name;
	}
}
