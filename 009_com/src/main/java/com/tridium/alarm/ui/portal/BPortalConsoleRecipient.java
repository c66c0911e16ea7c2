/*
 * Passes alarm handling and filtering from the console recipient base straight to the owning
 * BAlarmPortalTool. Its default time range is kept in the tool's options rather than in this
 * object.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.bql.util.BDynamicTimeRange;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPortalConsoleRecipient forwards alarms to a BAlarmPortalTool.
 * 
 */
public class BPortalConsoleRecipient
  extends BConsoleRecipient
{

  ////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BPortalConsoleRecipient()
  {
    // The no-argument constructor always throws, so an instance can only be built with a tool,
    // which every method below relies on.
    throw new IllegalStateException();
  }

  public BPortalConsoleRecipient(BAlarmPortalTool tool)
  {
    this.tool = tool;
  }

////////////////////////////////////////////////////////////////
// BConsoleRecipient
////////////////////////////////////////////////////////////////

  public void handleAlarm(BAlarmRecord record)
  {
    tool.handleAlarm(record);
  }

  public boolean accept(BAlarmRecord record)
  {
    return tool.accept(record);
  }

  public BDynamicTimeRange getDefaultTimeRange()
  {
    return tool.options.getDefaultTimeRange();
  }

  public void setDefaultTimeRange(BDynamicTimeRange dynamicRange)
  {
    // The new range is written into the tool's options and saved at once, so it persists without a
    // separate save call.
    tool.options.setDefaultTimeRange(dynamicRange);
    tool.options.save();
  }

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPortalConsoleRecipient.class);

  ////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BAlarmPortalTool tool;
}
