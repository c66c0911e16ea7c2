/*
 * Publishes a history over oBIX and streams its records. encodeFinishing writes the record count
 * and the first and last timestamps in the history's own time zone. It then writes query, rollup,
 * feed and append entries, each linked to a tilde-suffixed child of the agent's href, followed by
 * ref shortcuts whose query strings hold start/end times computed from the current moment. The
 * static iterate helpers pull records from a cursor into the encoder, stop at an optional limit,
 * and return the count plus copies of the first record and the latest-timestamped record in small
 * holder classes.
 */
package com.tridium.obix.server;

import com.tridium.history.rollup.BHistoryRollupRecord;
import com.tridium.obix.naming.ObixTarget;
import com.tridium.obix.util.ObixUtils;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

public class BObixHistoryAgent
    extends BObixAgent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryAgent.class);
  
  /**
   * A single Obj is reused throughout, and each init call replaces its contents, so every init
   * must be followed by its own write before the next init.
   */
  public void encodeFinishing() throws Exception
  {
    // this agent must point to a real BIHistory
    BIHistory history = (BIHistory)getTarget().get();

    ObixEncoder encoder = getEncoder();
    String href = encoder.getHref();

    // The history's configured zone, not the station's, is used for start and end, and its id is
    // attached with setTz so clients can read the timestamps in that zone.
    BTimeZone tz = history.getConfig().getTimeZone();
    com.tridium.obix.util.Obj obj = new com.tridium.obix.util.Obj();

    // count, start, end
    obj.initInt("count", history.getRecordCount());
    obj.write(encoder, false);
    obj.initAbstime("start", ObixUtils.dateTime(BAbsTime.make(history.getFirstTimestamp(), tz))).setTz(tz.getId());
    obj.write(encoder, false);
    obj.initAbstime("end", ObixUtils.dateTime(BAbsTime.make(history.getLastTimestamp ( ), tz))).setTz(tz.getId());
    obj.write(encoder, false);
    
    // query and rollup operations
    obj.initOp("query", "/obix/def/obix:HistoryFilter", "/obix/def/obix:HistoryQueryOut");
    obj.setHref(encoder.getChildHref(href, "~historyQuery"));
    obj.write(encoder, false);
    obj.initOp("rollup", "/obix/def/obix:HistoryRollupIn", "/obix/def/obix:HistoryRollupOut");
    obj.setHref(encoder.getChildHref(href, "~historyRollup"));
    obj.write(encoder, false);
    
    // feed
    obj.initFeed("feed", "/obix/def/obix:HistoryFilter", "/obix/def/obix:HistoryRecord");
    obj.setHref(encoder.getChildHref(href, "~historyFeed"));
    obj.write(encoder, false);
    
    // append
    obj.initOp("append", "/obix/def/obix:HistoryAppendIn", "/obix/def/obix:HistoryAppendOut");
    obj.setHref(encoder.getChildHref(href, "~historyAppend"));
    obj.write(encoder, false);
    
    // Now is captured once, so every shortcut range below is measured from the same instant.
    BAbsTime now = BAbsTime.now();
    String now_str = ObixUtils.dateTime(now);
    
    // things like today, yesterday, last 7 days
    obj.initRef("unboundedQuery", "~historyQuery?limit=1000");
    obj.write(encoder, false);
    // This is midnight of the current date, so "today" runs from 00:00 to the moment captured
    // above.
    BAbsTime todayStart = BAbsTime.make(now, BTime.MIDNIGHT );
    obj.initRef("today", "~historyQuery?start="+ObixUtils.dateTime(todayStart)+"&end="+now_str);
    obj.write(encoder, false);
    // This is exactly 24 hours before now, so it may fall on the previous day at the same clock
    // time.
    BAbsTime last24Start = now.subtract(BRelTime.DAY);
    obj.initRef("last24Hours", "~historyQuery?start="+ObixUtils.dateTime(last24Start)+"&end="+now_str);
    obj.write(encoder, false);
    BAbsTime start = todayStart.subtract(BRelTime.DAY);
    // Yesterday runs from midnight to 23:59:59.999 of the day before today.
    BAbsTime start_end = BAbsTime.make(start, LAST_INSTANT);
    obj.initRef("yesterday", "~historyQuery?start="+ObixUtils.dateTime(start)+"&end="+ObixUtils.dateTime(start_end));
    obj.write(encoder, false);
    start = now;
    while (start.getWeekday() != BWeekday.sunday) start = start.prevDay();
    start = BAbsTime.make(start, BTime.MIDNIGHT );
    obj.initRef("weekToDate", "~historyQuery?start="+ObixUtils.dateTime(start)+"&end="+now_str);
    obj.write(encoder, false);
    start = now;
    while (start.getWeekday() != BWeekday.sunday) start = start.prevDay();
    // The end of last week is the last instant of the Saturday just before this week's Sunday.
    start_end = BAbsTime.make(start.prevDay(), LAST_INSTANT);
    start = start_end;
    while (start.getWeekday() != BWeekday.sunday) start = start.prevDay();
    start = BAbsTime.make(start, BTime.MIDNIGHT );
    obj.initRef("lastWeek", "~historyQuery?start="+ObixUtils.dateTime(start)+"&end="+ObixUtils.dateTime(start_end));
    obj.write(encoder, false);
    // Six more days back from the 24-hour mark gives exactly 7×24 hours before now, at the same
    // clock time.
    start = last24Start.prevDay().prevDay().prevDay().prevDay().prevDay().prevDay();
    obj.initRef("last7Days", "~historyQuery?start="+ObixUtils.dateTime(start)+"&end="+now_str);
    obj.write(encoder, false);
    // This is midnight on day 1 of the current month, in now's zone.
    start = BAbsTime.make(now.getYear(), now.getMonth(), 1, 0, 0, 0, 0, now.getTimeZone());
    obj.initRef("monthToDate", "~historyQuery?start="+ObixUtils.dateTime(start)+"&end="+now_str);
    obj.write(encoder, false);
    start = now.prevMonth();
    // start_end becomes midnight on the first day of the previous month.
    start_end = BAbsTime.make(start.getYear(), start.getMonth(), 1, 0, 0, 0, 0, start.getTimeZone());
    // start becomes the last instant of the previous month's final day, and getDaysInMonth gives
    // that day as 28 to 31 (29 for a leap-year February); the ref below therefore passes start_end
    // as its start and start as its end.
    start = BAbsTime.make(start_end.getYear(), start_end.getMonth(), BAbsTime.getDaysInMonth(start_end.getYear(), start_end.getMonth()), LAST_INSTANT.getHour(), LAST_INSTANT.getMinute(), LAST_INSTANT.getSecond(), LAST_INSTANT.getMillisecond(), start_end.getTimeZone());
    obj.initRef("lastMonth", "~historyQuery?start="+ObixUtils.dateTime(start_end)+"&end="+ObixUtils.dateTime(start));
    obj.write(encoder, false);
    start = BAbsTime.make(now.getYear(), BMonth.january, 1, 0, 0, 0, 0, now.getTimeZone());
    obj.initRef("yearToDate (limit=1000)", "~historyQuery?start="+ObixUtils.dateTime(start)+"&end="+now_str+"&limit=1000");
    obj.write(encoder, false);
    // Last year covers January 1 00:00 through December 31 23:59:59.999 of the previous calendar
    // year.
    start = BAbsTime.make(now.getYear()-1, BMonth.january, 1, 0, 0, 0, 0, now.getTimeZone());
    start_end = BAbsTime.make(start.getYear(), BMonth.december, BAbsTime.getDaysInMonth(start.getYear(), BMonth.december), LAST_INSTANT.getHour(), LAST_INSTANT.getMinute(), LAST_INSTANT.getSecond(), LAST_INSTANT.getMillisecond(), start.getTimeZone());    
    obj.initRef("lastYear (limit=1000)", "~historyQuery?start="+ObixUtils.dateTime(start)+"&end="+ObixUtils.dateTime(start_end)+"&limit=1000");
    obj.write(encoder, false);
  }
  
  public String processAttr(String name, String val)
  {
    // Only the "is" attribute is changed, gaining the obix:History contract; every other attribute
    // passes through unchanged.
    if (name.equals("is")) return addToList(val, "obix:History");
    return val;
  }
  
  static QueryResults iterateQueryResults(ObixEncoder encoder,
                                          BICollection hists, BInteger limit,
                                          OrdTarget href, BTimeZone tz)
  {
    // The zone is wrapped in a single TimeZone facet and passed to the private five-argument
    // overload.
    return iterateQueryResults(encoder, hists, limit, href,
                               BFacets.make("TimeZone", tz));
  }
  
  static QueryResults iterateQueryResults(ObixEncoder encoder,
                                          BICollection hists, BInteger limit,
                                          OrdTarget href, BFacets facets,
                                          BTimeZone tz)
  {
    // If both facets and tz are given, TimeZone is added to the facets; with only one, that one is
    // used; with neither, BFacets.NULL is used.
    BFacets faces = BFacets.NULL;
    if (facets != null)
    {
      if (tz != null) faces = BFacets.make(facets, "TimeZone", tz);
      else faces = facets;
    }
    else if (tz != null) faces = BFacets.make("TimeZone", tz);

    return (iterateQueryResults(encoder, hists, limit, href, faces));
  }
  
  private final static QueryResults iterateQueryResults(ObixEncoder encoder,
                                                        BICollection hists,
                                                        BInteger limit,
                                                        OrdTarget href,
                                                        BFacets facets)
  {
    int count = 0;
    BHistoryRecord first = null, last = null;
    try
    {
      Cursor cur = hists.cursor();
      BHistoryRecord rec = null;

      // A null limit means no cap. A limit of 0 or less encodes nothing, yet first and last are
      // still set to copies of the first record.
      int max_rec = Integer.MAX_VALUE;
      if (limit != null) max_rec = limit.getInt();

      if (cur.next()) rec = (BHistoryRecord)cur.get();
      if (rec != null) {
        // Copies are kept rather than the cursor's own objects, and first and last start out as
        // the same copy.
        last = first = (BHistoryRecord)rec.newCopy(true);
      }
      while((count < max_rec) && (rec != null))
      {
        count++;
        // last tracks the greatest timestamp seen, not the last one read; on a tie, the earlier
        // copy is kept.
        if (last.getTimestamp().isBefore(rec.getTimestamp())) last = (BHistoryRecord)rec.newCopy(true);
        encoder.encode(new ObixTarget(href, rec, facets));
        // Each record is committed as soon as it is encoded rather than after the whole set.
        encoder.commit();
        if (cur.next()) rec = (BHistoryRecord)cur.get();
        else rec = null;
      }
    }
    catch(Exception e)
    {
      // A failure partway through is encoded after the records already written, and the results
      // still report the count reached so far.
      encoder.encode(e);
    }
    QueryResults ret = new QueryResults();
    ret.count = count; ret.first = first; ret.last = last;
    return ret;
  }
  
  /**
   * This mirrors the query loop for rollup records, but the ObixTarget gets no facets.
   */
  static RollupResults iterateRollupResults(ObixEncoder encoder, BITable hists, BInteger limit, OrdTarget href)
  {
    int count = 0;
    BHistoryRollupRecord first = null, last = null;
    try
    {
      Cursor cur = hists.cursor();
      BHistoryRollupRecord rec = null;

      int max_rec = Integer.MAX_VALUE;
      if (limit != null) max_rec = limit.getInt();

      if (cur.next()) rec = (BHistoryRollupRecord)cur.get();
      if (rec != null) {
        last = first = (BHistoryRollupRecord)rec.newCopy(true);
      }
      while((count < max_rec) && (rec != null))
      {
        count++;
        if (last.getTimestamp().isBefore(rec.getTimestamp())) last = (BHistoryRollupRecord)rec.newCopy(true);
        encoder.encode(new ObixTarget(href, rec));
        encoder.commit();
        if (cur.next()) rec = (BHistoryRollupRecord)cur.get();
        else rec = null;
      }
    }
    catch(Exception e)
    {
      encoder.encode(e);
    }
    RollupResults ret = new RollupResults();
    ret.count = count; ret.first = first; ret.last = last;
    return ret;
  }
  
  /**
   * These hold a count and copies of the first and latest records; both references stay null when
   * the cursor is empty.
   */
  static class QueryResults
  {
    int count;
    BHistoryRecord first;
    BHistoryRecord last;
  }
  
  static class RollupResults
  {
    int count;
    BHistoryRollupRecord first;
    BHistoryRollupRecord last;
  }

  /**
   * This is the last millisecond of a day, used as the inclusive end of the day-, week-, month-
   * and year-based ranges.
   */
  private static final BTime LAST_INSTANT = BTime.make(23, 59, 59, 999);
}
