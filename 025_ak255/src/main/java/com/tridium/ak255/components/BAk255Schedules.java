/*
 * Holds an AK255 device's schedule list as child schedules named "schedule" plus their id. The
 * read action is queued on the device's network, and doRead sends a summary request that carries
 * this component. decodeXElem then applies the reply: it sets the count, adds schedules it has not
 * seen and prunes ones no longer reported. Each schedule added while the station runs is told to
 * read itself through added. The direct parent must be a BAk255Device, because every lookup casts
 * it.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255ReadScheduleSummaryRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;
import java.util.HashSet;

public class BAk255Schedules
  extends BComponent
{

/*- Class Properties -*/
  public static final Property   scheduleCount      = newProperty(Flags.READONLY, 0, null );


/*- Class Actions -*/
  public static final Action read = newAction(Flags.ASYNC, null );



////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////
  public int getScheduleCount() { return getInt(scheduleCount); }
  public void setScheduleCount(int v) { setInt(scheduleCount, v, null); }
  public void read() { invoke(read, null, null); }



////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255Schedules.class);

  public IFuture post(Action action, BValue arg, Context cx)
  {
    if ( action.equals(read))
    {
      // Takes the direct parent, not any ancestor, so the casts here and in doRead fail if the
      // component is placed under anything else.
      BAk255Device d = (BAk255Device)getParent();
      if (d != null)
      {
        BAk255Network net = (BAk255Network)d.getNetwork();
        if (net != null)
          return net.postAsync(new Invocation(this, action, arg, cx));
      }
    }
    return super.post(action, arg, cx);
  }


  public void doRead()
  {
    BAk255ReadScheduleSummaryRequest sr = new BAk255ReadScheduleSummaryRequest(this);
    BAk255Device d = (BAk255Device)getParent();
    if (d != null)
    {
      BAk255Network net = (BAk255Network)d.getNetwork();
      if (net != null)
      {
        DdfRequestUtil.communicateSync(d.getDdfCommunicator(),sr);
      }
    }
  }

  public void added(Property property, Context context) {
    super.added(property, context);
    // Reads are skipped while decoding or copying, so loading or duplicating the station does not
    // start one read per stored schedule.
    if ((isRunning()) && ((context == null) ||
        ((!context.equals(Context.decoding)) && (!context.equals(Context.copying))))) {
      BValue value = get(property);
      if (value.getType().is(BAk255Schedule.TYPE))
        ((BAk255Schedule)value).read();
    }
  }

  public BAk255Device getDevice()
  {
    BAk255Device dev = null;
    dev = (BAk255Device)getParent();
    return dev;
  }

  public void decodeXElem(XElem sch_summary)
  {
    int i;
    HashSet reported = new HashSet();
    XElem[] summary_list = sch_summary.elems();
    for (i=0; i < summary_list.length; ++i)
    {
      if (summary_list[i].name().equals("sch_count"))
      {
        // The count is parsed from the element text, so non-numeric content raises
        // NumberFormatException and stops the decode.
        this.setScheduleCount(Integer.parseInt(summary_list[i].content(0).toString()));
      }

      if (summary_list[i].name().equals("sch"))
      {
        int sch_id;
        BAk255Schedule sch = null;
        // The schedule id is read from the text of the first child element of each "sch" entry.
        sch_id = Integer.parseInt(summary_list[i].elem(0).content(0).toString());
        reported.add(new Integer(sch_id));
        try
        {
          // Any failure in the lookup leaves sch null, so that id is treated as new.
          sch = (BAk255Schedule)get("schedule" + sch_id);
        }
        catch (Exception e) { }

        if (sch == null) {
          System.out.println("adding schedule: " + sch_id);
          add("schedule" + sch_id, new BAk255Schedule(sch_id));
        }
      }
    }

    {
      // When there are more children than sch_count, children whose id was not listed in the
      // summary are removed.
      BAk255Schedule[] schedules = (BAk255Schedule[])getChildren(BAk255Schedule.class);
      int schedCount = getScheduleCount();

      // Pruning only runs when children outnumber the count: with count 3 and children 1, 2, 5, 7
      // where 1, 2, 5 were reported, schedule 7 is removed; with equal numbers nothing is removed.
      if (schedules.length > schedCount)
      {
        for (i = 0; i < schedules.length; ++i)
          if (!reported.contains(new Integer(schedules[i].getScheduleId())))
            remove(schedules[i]);
      }
    }
  }


  /**
   * Linear search over the child schedules by id, returning the first match or null.
   */
  public BAk255Schedule getSchedule(int schedId) {
    BAk255Schedule schedule = null;

    BAk255Schedule[] schedules = (BAk255Schedule[])getChildren(BAk255Schedule.class);
    for(int i = 0; i < schedules.length; ++i) {
      if(schedules[i].getScheduleId() == schedId) {
        schedule = schedules[i];
        break;
      }
    }

    return schedule;
  }

}
