package com.tridium.alarm.ui;

import com.tridium.alarm.BAlarmConsoleChannel;
import com.tridium.alarm.BConsoleRecipient;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalAlarmConsoleChannel is the console channel of an alarm console
 * that runs in the station's VM: the alarms that the console recipient
 * routes to its channels go straight to the console, with no fox session
 * between them.
 */
public class BLocalAlarmConsoleChannel
  extends BAlarmConsoleChannel
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalAlarmConsoleChannel.class);

  /**
   * With no console, accept drops every alarm. BAlarmConsole only registers channels built with
   * itself.
   */
  public BLocalAlarmConsoleChannel() { this(null); }

  public BLocalAlarmConsoleChannel(BAlarmConsole console) { this.console = console; }

  /** Passes the alarm to the console. */
  public void accept(BConsoleRecipient recipient, BAlarmRecord record)
  {
    // processAlarm moves the work to the widget thread, so accept can run on any thread.
    if (console != null) console.processAlarm(record);
  }

  private final BAlarmConsole console;
}
