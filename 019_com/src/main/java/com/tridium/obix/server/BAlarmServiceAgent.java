/*
 * Encodes alarm records as obix:Alarm objects and gives the alarm service agent its count, query
 * and feed children. encodeAlarm opens one element, writes child elements through safeWrite, which
 * drops any name already written, and then closes the element, so the order of writes decides
 * which value wins a name clash. The fixed fields go first and the alarmData facets after them.
 * The static helpers serve BAlarmServiceFeed: queryChanges and queryRefresh build BQL ords, and
 * iterateResults streams the resulting records through encodeAlarm.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;
import com.tridium.obix.util.WrapperException;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.collection.BICollection;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Obix agent for the alarm service, exposing the open alarm count,
 * alarm query and alarm feed.
 */
public class BAlarmServiceAgent
    extends BObixAgent
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmServiceAgent.class);

  /**
   * Encode the BAlarmRecord structure in obix.
   */
  public static void encodeAlarm(BAlarmRecord obj, ObixEncoder encoder, Obj tmp, Context cx)
  {
    // tmp is reused for every child, so it is reset first and takes its element name from the
    // encoder.
    tmp.reset().setName(encoder.getName());
    tmp.addContract("obix:Alarm obix:AckAlarm");
    String msgText = obj.getAlarmData().gets("msgText", null);
    if (msgText != null)
    {
      tmp.setDisplay(msgText);
    }

    BObject alarmValue = obj.getAlarmValue();
    if (alarmValue != null)
    {
      tmp.addContract("obix:PointAlarm");
    }

    // Alert transitions carry no stateful source state, so only other transitions get the
    // StatefulAlarm contract.
    if (obj.getAlarmTransition() != BSourceState.alert)
    {
      tmp.addContract("obix:StatefulAlarm");
    }

    String href = null;
    try
    {
      // If the URI cannot be built, href stays null: the alarm element is written without an href
      // and the ack op is skipped.
      href = ObixUtils.makeAlarmUri(encoder, obj.getUuid().encodeToString());
    }
    catch (Exception e)
    {
    }
    tmp.setHref(href);
    // The element is written open and stays open for the children until endElem at the end of the
    // method.
    tmp.write(encoder, true);
    // names of the child elements already written
    Array elems = new Array(String.class);

    if (href != null)
    {
      tmp.initOp("ack", "obix:AlarmAckIn", "obix:AlarmAckOut");
      // The ack op's href is the alarm's own href with "ack" appended, which the lobby agent's
      // resolve recognises.
      tmp.setHref(ObixUtils.concat(href, "ack"));
      safeWrite(elems, tmp, encoder);
    }

    boolean srcWritten = false;

    // source
    BOrdList ol = obj.getSource();
    // Only the first source ord is used; if it fails to resolve, srcWritten stays false and a
    // "source" facet later keeps its own name.
    if (ol.size() > 0)
    {
      try
      {
        tmp.initRef("source",
              ObixUtils.makeSlotPathUri(encoder, ObixUtils.toPath(ol.get(0).resolve(Sys.getStation(), cx))));
        safeWrite(elems, tmp, encoder);
        srcWritten = true;
      }
      catch (Exception e)
      {
      }
    }

    // alarmValue
    boolean eventValueWritten = false;
    // A non-simple value still added the PointAlarm contract above, but it gets no alarmValue
    // child.
    if (alarmValue != null && alarmValue.isSimple())
    {
      try
      {
        ObixUtils.encodeSimple(encoder, tmp.reset(), alarmValue.asSimple(), cx);
        tmp.setName("alarmValue");
        safeWrite(elems, tmp, encoder);
        eventValueWritten = true;
      }
      catch (Exception e)
      {
      }
    }

    // ackState
    if (obj.isAcknowledged() && !obj.getAckTime().isNull())
    {
      // The ack fields are written only when the record is acknowledged and has a non-null ack
      // time.
      tmp.initAbstime("ackTimestamp", obj.getAckTime());
      safeWrite(elems, tmp, encoder);
      tmp.initStr("ackUser", obj.getUser());
      safeWrite(elems, tmp, encoder);
    }

    // normalState
    if (!obj.getNormalTime().isNull())
    {
      tmp.initAbstime("normalTimestamp", obj.getNormalTime());
      safeWrite(elems, tmp, encoder);
    }

    // eventState
    tmp.initAbstime("timestamp", obj.getTimestamp());
    safeWrite(elems, tmp, encoder);

    // Unlike the optional fields above, a failure here aborts the whole encoding through
    // WrapperException.
    try
    {
      tmp.initStr("niagara-uuid", obj.getUuid().encodeToString());
      safeWrite(elems, tmp, encoder);
      tmp.initInt("priority", obj.getPriority());
      safeWrite(elems, tmp, encoder);
      tmp.initStr("alarmClass", obj.getAlarmClass());
      safeWrite(elems, tmp, encoder);
    }
    catch (Exception e)
    {
      throw new WrapperException(e);
    }

    
    BFacets alarmData = obj.getAlarmData();
    String[] slots = alarmData.list();
    // Facets that share a name with the fixed children are renamed; for example a "priority" facet
    // of "5" becomes originalPriority 5. Any other name already written, such as "timestamp", is
    // dropped by safeWrite.
    for (int i = 0; i < slots.length; i++)
    {
      String name = slots[i];
      BObject slot = alarmData.get(name);

      // When no alarmValue child was written, this facet is written under the name alarmValue by
      // the type mapping below.
      if (name.equals("alarmValue") && eventValueWritten)
        continue;

      if (name.equals("source") && srcWritten)
      {
        tmp.initStr("originalSource", slot.toString());
        safeWrite(elems, tmp, encoder);
        continue;
      }
            
      if (name.equals("priority"))
      {
        String pri = slot.toString();
        // A priority facet whose text is not an integer throws NumberFormatException, which is not
        // caught in this method.
        int p = Integer.parseInt(pri);
        tmp.initInt("originalPriority", p);
        safeWrite(elems, tmp, encoder);
        continue;
      }

      if (name.equals("alarmClass"))
      {
        tmp.initStr("originalAlarmClass", slot.toString());
        safeWrite(elems, tmp, encoder);
        continue;
      }

      // Booleans, doubles and integers keep obix types, and any other value is written as its
      // string form.
      if (slot instanceof BBoolean)
      {
        tmp.initBool(name, ((BBoolean)slot).getBoolean());
        safeWrite(elems, tmp, encoder);
      }
      else if (slot instanceof BDouble)
      {
        tmp.initReal(name, ((BDouble)slot).getDouble());
        safeWrite(elems, tmp, encoder);
      }
      else if (slot instanceof BInteger)
      {
        tmp.initInt(name, ((BInteger)slot).getInt());
        safeWrite(elems, tmp, encoder);
      }
      else
      {
        tmp.initStr(name, slot.toString());
        safeWrite(elems, tmp, encoder);
      }
    }

    // A facet already named sourceStation wins over this value, because safeWrite keeps the first
    // write.
    tmp.initStr("sourceStation", Sys.getStation().getStationName());
    safeWrite(elems, tmp, encoder);

    // close up
    tmp.reset().endElem(encoder);
  }

  /**
   * Method to make sure we don't create duplicate elements.
   */
  private final static void safeWrite(Array arrayOfNames, Obj obj, ObixEncoder encoder)
  {
    // The name check is a linear search of the names written so far, and a duplicate is skipped
    // and only reported in debug mode.
    String name = obj.getName();
    if (!arrayOfNames.contains(name))
    {
      arrayOfNames.add(name);
      obj.write(encoder, false);
    }
    else
    {
      if (encoder.isDebug())
        System.out.println("obj \'" + obj + "\' not written: duplicate element!");
    }
  }

  /**
   * Overridden to add alarm query and feed.
   */
  public void encodeFinishing()
    throws Exception
  {
    super.encodeFinishing();

    // now do alarm stuff
    ObixEncoder encoder = this.getEncoder();
    String href = encoder.getHref();
    Obj alarm = new Obj();
    // The open count comes from walking the whole open-alarm cursor; without a database the count
    // is 0.
    BAlarmDatabase db = ((BAlarmService)this.getTarget().get()).getAlarmDb();
    if (db != null)
    {
      int count = 0;
      Cursor open = db.getOpenAlarms();
      while(open.next()) ++count;
      alarm.initInt("count", count).setMin(String.valueOf(0));
    }
    else
    {
      alarm.initInt("count", 0).setMin(String.valueOf(0));
    }
    alarm.write(encoder, false);

    alarm.initOp("query", "obix:AlarmFilter", "obix:AlarmQueryOut");
    // The query and feed hrefs are the "~alarmQuery" and "~alarmFeed" children of the agent's
    // href.
    alarm.setHref(encoder.getChildHref(href, "~alarmQuery"));
    alarm.write(encoder, false);

    alarm.initFeed("feed", "obix:AlarmFilter", "obix:Alarm");
    alarm.setHref(encoder.getChildHref(href, "~alarmFeed"));
    alarm.write(encoder, false);
  }

  /**
   * The alarm service is also the 'obix:AlarmSubject' type too.
   */
  public String processAttr(String name, String val)
  {
    // The AlarmSubject contract is appended only to the "is" attribute, and other attributes pass
    // through unchanged.
    if (name.equals("is"))
      return addToList(val, "obix:AlarmSubject");
    return val;
  }

  //////////////////////////////////////////////////////////////////////////
  //  Utility Methods
  //////////////////////////////////////////////////////////////////////////

  /**
   * Container for the results returned by iterateResults()
   */
  static class IterationResults
  {
    /**
     * count is the number of records encoded; first and last stay null when the collection is
     * empty.
     */
    int count;
    BAbsTime first, last;
  }

  /**
   * A null limit means no limit. first is the lastUpdate of the first record in cursor order, and
   * last is the latest lastUpdate among the records encoded. For example, with limit 2 and records
   * at t3, t1 and t5, two are encoded, giving first t3 and last t3. With limit 0, nothing is
   * encoded but first is still set.
   */
  static IterationResults iterateResults(BInteger inLimit, 
                                         BICollection collection,
                                         Obj obj,
                                         ObixEncoder encoder,
                                         Context cx)
  {
    int count = 0;
    int limit = Integer.MAX_VALUE;
    if (inLimit != null)
      limit = inLimit.getInt();

    BAlarmRecord vo = null;
    BAbsTime first = null, last = null;
    Cursor c = collection.cursor();
    if (c.next())
      vo = (BAlarmRecord)c.get();
    if (vo != null)
      first = vo.getLastUpdate();
    last = first;
    while(count < limit && vo != null)
    {
      if (last.isBefore(vo.getLastUpdate()))
        last = vo.getLastUpdate();
      encodeAlarm(vo, encoder, obj.reset(), cx);
      // Committing after each alarm flushes the output one record at a time.
      encoder.commit();
      ++count;
      if (c.next())
        vo = (BAlarmRecord)c.get();
      else
        vo = null;
    }

    IterationResults results = new IterationResults();
    results.count = count;
    results.first = first;
    results.last = last;
    return results;
  }

  /**
   * Construct a query ord for alarms updated after start and up to end,
   * for watch changes.
   */
  static String queryChanges(BAbsTime start, BAbsTime end, BAlarmClass filterClass)
  {
    // The start bound is exclusive and the end bound inclusive, so with class A and only start s
    // the result is "alarm:|bql:select * where alarmClass = 'A' and lastUpdate > 's'". With no
    // filters the query selects all alarms.
    StringBuffer sb = new StringBuffer();
    sb.append("alarm:|bql:select *");

    boolean hasWhere = false;
    if (filterClass != null)
    {
      if (!hasWhere)
      {
        hasWhere = true;
        sb.append(" where");
      }
      sb.append(" alarmClass = '").append(filterClass.getName()).append("'");
    }

    if (start != null && !start.isNull())
    {
      if (!hasWhere)
      {
        hasWhere = true;
        sb.append(" where");
      }
      else
        sb.append(" and");

      sb.append(" lastUpdate > '");
      sb.append(start.encodeToString()).append("'");
    }

    if (end != null && !end.isNull())
    {
      if (!hasWhere)
      {
        hasWhere = true;
        sb.append(" where");
      }
      else
        sb.append(" and");

      sb.append(" lastUpdate <= '");
      sb.append(end.encodeToString()).append("'");
    }

    return sb.toString();
  }

  /** Construct a query Uri from a start and end time for refreshing */
  static String queryRefresh(BAbsTime start, BAbsTime end, BAlarmClass filterClass)
  {
    // Unlike queryChanges, this query reads only openAlarms and its start bound is inclusive (>=).
    StringBuffer sb = new StringBuffer();
    sb.append("alarm:|bql:select * from openAlarms");

    boolean hasWhere = false;
    if (filterClass != null)
    {
      if (!hasWhere)
      {
        hasWhere = true;
        sb.append(" where");
      }
      sb.append(" alarmClass = '").append(filterClass.getName()).append("'");
    }

    if (start != null && !start.isNull())
    {
      if (!hasWhere)
      {
        hasWhere = true;
        sb.append(" where");
      }
      else
        sb.append(" and");

      sb.append(" lastUpdate >= '");
      sb.append(start.encodeToString()).append("'");
    }

    if (end != null && !end.isNull())
    {
      if (!hasWhere)
      {
        hasWhere = true;
        sb.append(" where");
      }
      else
        sb.append(" and");

      sb.append(" lastUpdate <= '");
      sb.append(end.encodeToString()).append("'");
    }

    return sb.toString();
  }

}
