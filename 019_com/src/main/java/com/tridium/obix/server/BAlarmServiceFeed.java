/*
 * Serves an obix alarm feed for a watch, covering one alarm service and optionally a single alarm
 * class. watchInit takes the subscription's href and an optional AlarmFilter giving limit, start
 * and end. watchRefresh sends open alarms between start and end, while watchChanges sends alarms
 * updated since the previous call, using the last field as its time mark. Both write an open feed
 * element, commit it, stream records through BAlarmServiceAgent.iterateResults, and then close the
 * element.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.ObixConstants;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BICollection;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixWatchable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * Watchable alarm feed of an alarm service, optionally
 * filtered by alarm class.
 */
public class BAlarmServiceFeed
  extends BObject
  implements BIObixEncodable, BIObixWatchable, ObixConstants
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmServiceFeed.class);

  /**
   * Encode the feed definition.
   */
  public void encode(ObixEncoder encoder, Context cx)
  {
    Obj feed = new Obj();
    feed.initFeed("feed", "obix:AlarmFilter", "obix:Alarm");
    // Only the feed definition is written here; alarms are sent by the watch methods.
    feed.setHref(encoder.getHref());
    feed.write(encoder, false);
  }

  /**
   * Return the watched href.
   */
  public String getWatchHref()
  {
    return href;
  }

  public OrdTarget getWatchTarget(Context cx)
  {
    return target;
  }

  public void watchCleanup()
  {
  }

  /**
   * Initialize for feeding action.
   */
  public void watchInit(XElem sub, OrdTarget target)
  {
    // The watched href is taken from the subscription's "val" attribute.
    this.href = sub.get("val");
    this.target = target;
    // get the filter object   <obj is="obix:AlarmFilter">
    try
    {
      XElem in = ObixUtils.child("in", sub);
      if (in != null)
      {
        // Any decoding or cast failure lands in the catch, leaving limit, start and end as they
        // were; while they are null there is no limit and no time range.
        BComponent filter = (BComponent)new ObixDecoder(in, target).decode();
        if (filter != null)
        {
          this.limit = (BInteger)filter.get("limit");
          this.start = (BAbsTime)filter.get("start");
          this.end = (BAbsTime)filter.get("end");
        }
      }
    }
    catch (Exception e) { /* ignore, no filters are used */ }
  }

  public void watchChanges(ObixEncoder encoder, Context cx)
  {
    Obj feed = new Obj();
    feed.initFeed("feed", "obix:AlarmFilter", "obix:Alarm");
    feed.setHref(this.href).write(encoder, true);
    encoder.commit();

    // On the first call last is null, so queryChanges sets no lower bound and every alarm up to
    // end is returned.
    BOrd ord = BOrd.make(BAlarmServiceAgent.queryChanges(this.last, this.end, this.alarmClass));
    // init "last" to now
    this.last = Clock.time();

    // The ord is resolved against the alarm service component as its base.
    BICollection results = (BICollection)ord.resolve(this.service).get();
    BAlarmServiceAgent.IterationResults feedStats =
        BAlarmServiceAgent.iterateResults(this.limit, results, feed, encoder, cx);
    if (feedStats.last != null)
      this.last = feedStats.last;
    // end of loop so close up /obix:feed
    feed.initFeed(null, null, null);
    feed.endElem(encoder);
  }

  public void watchRefresh(ObixEncoder encoder, Context cx)
  {
    Obj feed = new Obj();
    feed.initFeed("feed", "obix:AlarmFilter", "obix:Alarm");
    feed.setHref(this.href).write(encoder, true);
    encoder.commit();

    // init "last" to now
    this.last = Clock.time();

    // Refresh uses the filter's start rather than last, but it still updates last, so the next
    // watchChanges call continues from here.
    BOrd ord = BOrd.make(BAlarmServiceAgent.queryRefresh(this.start, this.end, this.alarmClass));
    this.last = Clock.time();
    BICollection results = (BICollection)ord.resolve(this.service).get();
    BAlarmServiceAgent.IterationResults feedStats =
      BAlarmServiceAgent.iterateResults(this.limit, results, feed, encoder, cx);
    if (feedStats.last != null)
      this.last = feedStats.last;
    // end of loop so close up /obix:feed
    feed.initFeed(null, null, null);
    feed.endElem(encoder);
  }

///////////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////////

  public BAlarmServiceFeed()
  {

  }

  public BAlarmServiceFeed(BAlarmService component)
  {
    this.service = component;
  }

  public BAlarmServiceFeed(BAlarmClass alarmClass)
  {
    this.alarmClass = alarmClass;
    // The alarm class's parent is taken as the alarm service; any other parent fails this cast.
    this.service = (BAlarmService)alarmClass.getParent();
  }

///////////////////////////////////////////////////////////////////////////////
// Private Implementation
///////////////////////////////////////////////////////////////////////////////

  OrdTarget target;
  String href;
  /**
   * start and end come from the filter, and last is the time mark that watchChanges queries after.
   */
  BAbsTime start, end, last;
  /**
   * A null limit means iterateResults encodes every record.
   */
  BInteger limit;
  BAlarmService service;
  BAlarmClass alarmClass;
}
