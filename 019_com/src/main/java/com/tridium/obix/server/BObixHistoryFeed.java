package com.tridium.obix.server;

import com.tridium.obix.util.ContextWrapper;
import com.tridium.obix.util.ObixConstants;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;

import javax.baja.collection.BICollection;
import javax.baja.history.BIHistory;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixWatchable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.xml.XElem;

/**
 * BObixHistoryFeed is used to subscribe for new HistoryRecord's
 * added to a BIHistory.  It implements watch API defined in
 * BIObixWatchable.
 */
public class BObixHistoryFeed extends BObject implements BIObixEncodable, BIObixWatchable, ObixConstants
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BObixHistoryFeed(BIHistory history)
  {
    this.history = history;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryFeed.class);

////////////////////////////////////////////////////////////////
// BIObixEncodable
////////////////////////////////////////////////////////////////

  /**
   * Encode this object to XML.  For HistoryFeed we return a <feed/> element
   * as described in the oBIX specification.
   */
  public void encode(ObixEncoder out, Context cx)
  {
    // The feed element advertises HistoryFilter as its input contract and HistoryRecord as its
    // item contract; the href comes from the encoder so it matches the uri being served.
    Obj o = new Obj();
    o.initFeed("feed", "obix:HistoryFilter", "obix:HistoryRecord");
    o.setHref(out.getHref());
    o.write(out, false);
  }

  /**
   * Get the href of the watch object.
   */
  public String getWatchHref()
  {
    // just return the href assigned during init
    return href;
  }

  /**
   * Get the url of the watch object.
   */
  public OrdTarget getWatchTarget(Context cx)
  {
    return target;
  }

  /**
   * Cleanup the watch object.
   */
  public void watchCleanup()
  {
    // nothing to cleanup
  }

  /**
   * Init the watch object based on the configuration
   * doc passed to obix watchMake.
   */
  public void watchInit(XElem config, OrdTarget uri)
  {
    // just store off the href
    this.href = config.get("val");
    // The target is handed back unchanged by getWatchTarget; href and target are set before the
    // filter parse so a bad filter still leaves a usable watch.
    this.target = uri;

    // process optional <in limit="" start="" end=""/>
    // to filter the history query our feed is attached to
    try
    {
      // Any failure while decoding the filter is swallowed, leaving limit, start, end and last at
      // whatever they held before, null on a fresh feed.
      XElem q = ObixUtils.child("in", config);
      if (q != null)
      {
        ObixDecoder dec = new ObixDecoder(q, uri);
        BComponent query = (BComponent)dec.decode();
        if (query != null)
        {
          // These casts assume the decoded HistoryFilter slots hold these types; a wrong type
          // throws and is swallowed by the catch below.
          limit = (BInteger)query.get("limit");
          start = (BAbsTime)query.get("start");
          // The first watchChanges reads from start onward, so seeding last here makes the feed
          // begin at the filter's start time.
          last = start;
          end = (BAbsTime)query.get("end");
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Get all the current changes as obix/feed obj.  We return all
   * the records added since the previous time this function was
   * called.
   */
  public void watchChanges(ObixEncoder out, Context cx)
  {
    // if valueFacets, combine them with obix context
    BFacets valueFacets = (BFacets)history.getConfig().get("valueFacets");
    // Without valueFacets the caller's context is used as is; with them, units and precision reach
    // value encoding through the wrapped context.
    if (valueFacets != null)
    {
      ContextWrapper wrapper = new ContextWrapper(cx);
      wrapper.addFacets(valueFacets);
      cx = wrapper;
    }

    // always use now timestamp
    BAbsTime now = Clock.time();

    // do the time query for records to encode
    BICollection results = history.timeQuery(last.add(ONE_MILLI), end);

    // resolve to obix: uri
    OrdTarget session = history.getOrdInSession().resolve(null, cx);

    // iterate and encode response
    out.setName(null);
    // Each item carries the watch href and an explicit is attribute because feed items are read
    // without the surrounding feed contract.
    out.setHref(href);
    out.setEncodeIs(true); // always encode "is" attr
    BTimeZone tz = history.getConfig().getTimeZone();
    BObixHistoryAgent.QueryResults results2 = BObixHistoryAgent.iterateQueryResults(out, results, limit, session, valueFacets, tz);

    // update the last timestamp
    if (results2.last == null)
    {
      // With no records, last moves to the poll time taken before the query, so records written
      // during this query stay after the next lower bound.
      last = now;
    }
    else
    {
      // The next poll queries from one millisecond after this record, so a record already sent is
      // not sent again while a newer one at the same millisecond is still missed only if
      // timestamps collide.
      last = results2.last.getTimestamp();
    }
  }

  /**
   * Return the **current** snapshot of data the feed represents.  The same
   * start & end criteria that filters the watch go feed is used.  But old
   * data is not expire.
   */
  public void watchRefresh(ObixEncoder out, Context cx)
  {
    // if valueFacets, combine them with obix context
    BFacets valueFacets = (BFacets)history.getConfig().get("valueFacets");
    if (valueFacets != null)
    {
      ContextWrapper wrapper = new ContextWrapper(cx);
      wrapper.addFacets(valueFacets);
      cx = wrapper;
    }

    // always use now timestamp
    BAbsTime now = Clock.time();

    // do the time query for records to encode
    BICollection results = history.timeQuery(start, end);

    // resolve to obix: uri
    OrdTarget session = history.getOrdInSession().resolve(null, cx);

    // iterate and encode response
    out.setName(null);
    out.setHref(href);
    out.setEncodeIs(true); // always encode "is" attr
    BTimeZone tz = history.getConfig().getTimeZone();
    BObixHistoryAgent.QueryResults results2 = BObixHistoryAgent.iterateQueryResults(out, results, limit, session, valueFacets, tz);

    // update the last timestamp
    if (results2.last == null)
    {
      // Refresh also moves last forward, so the next watchChanges only returns records newer than
      // this snapshot.
      last = now;
    }
    else
    {
      // When a limit cuts the results short, last is the final record encoded, so remaining
      // records follow on the next poll.
      last = results2.last.getTimestamp();
    }
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  BIHistory history;    // which BIHistory
  String href;          // watch href
  OrdTarget target;     // watch target
  BInteger limit;       // filter?limit=
  BAbsTime start;       // filter?start=
  BAbsTime end;         // filter?end=
  BAbsTime last;        // last absTime watch service
  /**
   * The query lower bound is inclusive, so last plus this offset keeps the record at last from
   * being returned twice.
   */
  private static final BRelTime ONE_MILLI = BRelTime.make(1L);

}
