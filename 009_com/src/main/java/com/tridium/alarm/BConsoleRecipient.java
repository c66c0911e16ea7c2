package com.tridium.alarm;

import java.util.ArrayList;
import java.util.Arrays;

import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.sys.Context;
import javax.baja.user.BUser;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.IFilter;

/**
 * BConsoleRecipient is the recipient that alarm consoles show: the alarms routed
 * to it go on to its consoles (through its routeAlarm links), a new unacked alarm
 * fires newUnackedAlarm, and getOpenAlarms lists the open alarms of the alarm
 * classes it is linked to that it accepts.
 */
public class BConsoleRecipient
  extends BAlarmRecipient
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConsoleRecipient.class);

  /**
   * Pass the alarm to the consoles registered with this recipient (remote
   * consoles through their fox channel), and fire newUnackedAlarm for an alarm
   * that waits for an ack.
   */
  public void handleAlarm(BAlarmRecord alarm)
  {
    BAlarmConsoleChannel[] hs;
    // The channels are copied under the lock and called outside it. A channel that registers or
    // leaves during dispatch does not change this round.
    synchronized (handlers) { hs = (BAlarmConsoleChannel[])handlers.toArray(new BAlarmConsoleChannel[handlers.size()]); }
    for (int i=0; i<hs.length; ++i)
      hs[i].accept(this, (BAlarmRecord)alarm.newCopy());
    // The event fires only for an alarm that is not acked and needs an ack.
    if (!alarm.isAcknowledged() && alarm.getAckRequired())
      fireNewUnackedAlarm(alarm);
  }

  /** A console channel now shows this recipient's alarms. */
  public void registerAlarmHandler(BAlarmConsoleChannel handler)
  {
    // A channel that is already registered is not added twice; contains compares with equals.
    synchronized (handlers) { if (!handlers.contains(handler)) handlers.add(handler); }
  }

  /** The console channel no longer shows this recipient's alarms. */
  public void unregisterAlarmHandler(BAlarmConsoleChannel handler)
  {
    synchronized (handlers) { handlers.remove(handler); }
  }

  /**
   * The query a console of this user starts with: the open alarms of the alarm
   * database (the console then keeps those this recipient routes to it).
   */
  public String getInitialAlarmQuery(BUser user)
  {
    // The user is not used; every console starts with the same query.
    return "alarm:|bql:select * from openAlarms";
  }

  private final ArrayList handlers = new ArrayList();

  /**
   * The open alarms of the alarm database that belong to an alarm class this
   * recipient is linked to (any class when it is linked to none) and that it
   * accepts.
   */
  public Cursor getOpenAlarms(Context cx)
  {
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    // The subscribed classes are read once, when the cursor is made, not per record.
    final String[] classes = getSubscribedAlarmClasses();
    return new FilterCursor(new IFilter()
    {
      public boolean accept(Object obj)
      {
        // Anything that is not an alarm record is dropped.
        if (!(obj instanceof BAlarmRecord)) return false;
        BAlarmRecord rec = (BAlarmRecord)obj;
        // An empty subscription lets every class through. Otherwise the class must be one of those
        // subscribed.
        if (classes.length > 0 && !Arrays.asList(classes).contains(rec.getAlarmClass())) return false;
        return BConsoleRecipient.this.accept(rec);
      }
    }, openAlarms(service));
  }

  private static Cursor openAlarms(BAlarmService service)
  {
    try
    {
      return service.getAlarmDb().getOpenAlarms();
    }
    catch (java.io.IOException e)
    {
      // An IOException from the database becomes an AlarmException.
      throw new AlarmException("Cannot read the open alarms", e);
    }
  }
}
