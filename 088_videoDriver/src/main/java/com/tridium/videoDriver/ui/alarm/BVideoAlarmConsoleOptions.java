package com.tridium.videoDriver.ui.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVideoAlarmConsoleOptions is a user mix-in holding the video alarm
 * console settings.
 *
 */
public class BVideoAlarmConsoleOptions extends BComponent implements BIMixIn
{
    /** Indicates whether this option is enabled on a console view. */
    public boolean getEnabled() { return getBoolean(enabled);}
    /** Indicates whether this option is enabled on a console view. */
    public void setEnabled(boolean v) { setBoolean(enabled, v, null);}
    /**
     * Every property is added with flags 0 and no facets.
     */
    public static final Property enabled = newProperty(0, true, null);
    
    public BVideoAlarmConsoleLayoutEnum getLayout() { return (BVideoAlarmConsoleLayoutEnum) get(layout);}
    public void setLayout(BVideoAlarmConsoleLayoutEnum v) {set(layout, v, null);}
    /**
     * Layout indicates which widgets on the console view will be visible
     */
     public static final Property layout = newProperty(0, BVideoAlarmConsoleLayoutEnum.alarm_instr, null);
    
    /**
     * What action to take on a new alarm
     */
    public BVideoAlarmActionEnum getActionOnNewAlarm()
    {
        return (BVideoAlarmActionEnum)get(actionOnNewAlarm);
    }
    public void setActionOnNewAlarm(BVideoAlarmActionEnum e) 
    {
        set(actionOnNewAlarm, e, null);
    }
    /**
     * By default all three actions load video, so new, acknowledged and selected alarms all
     * trigger playback.
     */
    public final static Property actionOnNewAlarm = newProperty(0, BVideoAlarmActionEnum.loadVideo, null);
    
    public BVideoAlarmActionEnum getActionOnAlarmAck()
    {
        return (BVideoAlarmActionEnum)get(actionOnAlarmAck);
    }
    public void setActionOnAlarmAck(BVideoAlarmActionEnum e)
    {
        set(actionOnAlarmAck, e, null);
    }
    public final static Property actionOnAlarmAck = newProperty(0, BVideoAlarmActionEnum.loadVideo, null);
    
    public BVideoAlarmActionEnum getActionOnAlarmSelection()
    {
        return (BVideoAlarmActionEnum)get(actionOnAlarmSelection);
    }
    public void setActionOnAlarmSelection(BVideoAlarmActionEnum e)
    {
        set(actionOnAlarmSelection, e, null);
    }
    public final static Property actionOnAlarmSelection = newProperty(0, BVideoAlarmActionEnum.loadVideo, null);
    
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BVideoAlarmConsoleOptions.class);

    public String getDisplayNameInParent(final Context cx)
    {
        // Fixed name shown for this mix-in under the user, whatever slot name it has.
        return "Video Alarm Console Options";
    }
}
