package com.tridium.obix.server;

import com.tridium.obix.util.Obj;

import javax.baja.alarm.BAlarmClass;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Obix agent for an alarm class, exposing its open alarm count,
 * alarm query and alarm feed.
 */
public class BAlarmClassAgent
    extends BObixAgent
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClassAgent.class);

  /**
   * Overridden to add alarm query and feed.
   */
  public void encodeFinishing()
    throws Exception
  {
    super.encodeFinishing();

    // now do alarm stuff
    ObixEncoder encoder = this.getEncoder();
    // The query and feed hrefs are children of this agent's own href, so they must be read before
    // any child is written.
    String href = encoder.getHref();
    Obj alarm = new Obj();
    // Assumes the target resolves to a BAlarmClass; the count is declared with a minimum of zero.
    alarm.initInt("count", ((BAlarmClass)this.getTarget().get()).getOpenAlarmCount())
      .setMin(String.valueOf(0));
    alarm.write(encoder, false);

    // The same Obj is reused for each child; each init call overwrites the previous settings
    // before the write.
    alarm.initOp("query", "obix:AlarmFilter", "obix:AlarmQueryOut");
    alarm.setHref(encoder.getChildHref(href, "~alarmQuery"));
    alarm.write(encoder, false);

    alarm.initFeed("feed", "obix:AlarmFilter", "obix:Alarm");
    alarm.setHref(encoder.getChildHref(href, "~alarmFeed"));
    alarm.write(encoder, false);
  }

  /**
   * An alarm class is also the 'obix:AlarmSubject' type too.
   */
  public String processAttr(String name, String val)
  {
    // Only the "is" attribute gains the extra contract; every other attribute passes through
    // unchanged.
    if (name.equals("is"))
      return addToList(val, "obix:AlarmSubject");
    return val;
  }
}
