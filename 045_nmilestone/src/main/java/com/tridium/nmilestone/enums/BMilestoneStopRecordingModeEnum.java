/*
 * Frozen enum with two fixed values, onTimer at ordinal 0 and onAlarmToNormal at ordinal 1; the
 * make factories return these shared instances rather than creating new ones.
 */
package com.tridium.nmilestone.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Modes that determine when a recording is stopped.
 */
public final class BMilestoneStopRecordingModeEnum
	extends BFrozenEnum
{
	public static final int ON_TIMER            = 0;
	public static final int ON_ALARM_TO_NORMAL        = 1;

	public static final BMilestoneStopRecordingModeEnum onTimer       = new BMilestoneStopRecordingModeEnum(ON_TIMER);
	public static final BMilestoneStopRecordingModeEnum onAlarmToNormal       = new BMilestoneStopRecordingModeEnum(ON_ALARM_TO_NORMAL);

	public static final Type TYPE = Sys.loadType(BMilestoneStopRecordingModeEnum.class);
	
	public Type getType() { return TYPE; }
	
	public static BMilestoneStopRecordingModeEnum make(int ordinal) 
	{ 
	  // Both factories look the value up in the range of onTimer, which covers every value of this
	  // frozen enum, so the result is one of the two static instances.
	  return (BMilestoneStopRecordingModeEnum) onTimer.getRange().get(ordinal, false); 
	}
	
	public static BMilestoneStopRecordingModeEnum make(String key) 
	{ 
	  return (BMilestoneStopRecordingModeEnum) onTimer.getRange().get(key); 
	}		

	private BMilestoneStopRecordingModeEnum(int ordinal) { super(ordinal); }
}
