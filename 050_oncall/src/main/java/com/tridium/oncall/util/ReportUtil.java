package com.tridium.oncall.util;

import com.tridium.oncall.BOnCallContact;
import com.tridium.oncall.BOnCallList;
import com.tridium.oncall.BOnCallRecipient;
import com.tridium.oncall.BOnCallSchedule;
import com.tridium.oncall.BOnCallService;

import java.util.HashSet;
import java.util.Set;

import javax.baja.collection.BICollection;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.user.BUser;
import javax.baja.nre.util.Array;

/**
 * ReportUtil generates a report based on the input
 * of a user and returns information that can be displayed
 */
public final class ReportUtil
{
  ///////////////////////////////////////////////////////////////////
  // Util Methods
  ///////////////////////////////////////////////////////////////////

  public static final BComponent createUserReport(BComponent linkCmp, Context cx) throws Exception
  {
    BOnCallService onCallService = BOnCallService.getInstance();

    BICollection query;

    // The ord is resolved against the service, so it has to point into the same station.
    BComponent linkedComponent = (BComponent)((BOrd)linkCmp.get("ord")).get(onCallService);
    BUser user;

    // user and contact are the only two types we currently support
    if (linkedComponent instanceof BUser)
    {
      user = (BUser)linkedComponent;
    }
    else if (linkedComponent instanceof BOnCallContact)
    {
      BOnCallContact contact = (BOnCallContact)linkedComponent;
      // A contact is reported for the user it is linked to, so the report covers all of that
      // user's contacts.
      user = (BUser)contact.getUser().get(onCallService);
    }
    else
    {
      throw new Exception("Unsupported export: " + linkedComponent.getType());
    }

    // get all of the users contacts
    query = (BICollection)BOrd.make(
      "slot:|bql:select from onCall:OnCallContact where status.isOk and user like '" +
      user.getHandleOrd() +
      "\'").get(onCallService);

    // A set, so a list that holds several of the user's contacts is searched only once.
    Set parentSet = new HashSet();

    Cursor contactCursor = query.cursor();

    // find all On Call Lists the user's contacts are in
    while (contactCursor.next()) parentSet.add(((BOnCallContact)contactCursor.get()).getParent());

    Object[] listAry = parentSet.toArray();

    BOnCallList[] onCallLists = new BOnCallList[listAry.length];

    System.arraycopy(listAry, 0, onCallLists, 0, listAry.length);

    if (OnCallToolkit.log.isTraceOn())
    {
      for (int i = 0; i < onCallLists.length; i++)
      {
        OnCallToolkit.log.trace("Found On Call List: " + SlotPath.unescape(onCallLists[i].toPathString()));
      }
    }

    // get all the On Call Recipients in the station
    BOnCallRecipient[] onCallRecipients = onCallService.getOnCallRecipients();
  
    // Using the start & end times the user specified, create the start
    // and end of the report.
    BAbsTime start = BAbsTime.make((BAbsTime)linkCmp.get("start"), BTime.MIDNIGHT);
    // Both dates are cut to midnight and the end moves to the following midnight, so the end day
    // is included. For example, 3rd to 5th covers the 3rd at 00:00 up to the 6th at 00:00, three
    // whole days.
    BAbsTime end = BAbsTime.make(((BAbsTime)linkCmp.get("end")).nextDay(), BTime.MIDNIGHT); // midnight the day after

    Array eventAry = new Array(BOnCallContactUserEventInfo.class);

    // query the schedules and find periods where the On Call Lists are true.
    for (int i = 0 ;i < onCallLists.length ;i++)
    {
      // Every recipient's schedule is checked against every list, so the work grows with lists ×
      // recipients × days.
      for (int j = 0 ;j < onCallRecipients.length ;j++)
      {
        BOnCallSchedule sched = onCallRecipients[j].getOnCallListSchedule();
     
        searchSchedule(user, sched, onCallLists[i], start, end, eventAry, cx);
      }
    }

    BComponent returnComp = new BComponent();
    returnComp.add("userName", BString.make(user.getDisplayName(cx)));
    
    // Sorted by start time through compareTo before being added to the result.
    eventAry.sort();
    
    // Start adding to the return comp - the entries are added unnamed.
    BOnCallContactUserEventInfo[] infoAry = (BOnCallContactUserEventInfo[])(eventAry.trim());
    
    for (int i = 0; i < infoAry.length; i++)
    {
      returnComp.add(null, infoAry[i]);
    }
    
    return returnComp;
  }

  /**
   * Walks the schedule day by day from start to end and adds an
   * entry for each period whose output is the given On Call List
   * and in which the user has a priority.
   */
  private static final void searchSchedule(BUser user, BOnCallSchedule schedule, BOnCallList onCallList, 
                                           BAbsTime start, BAbsTime end, Array eventAry, Context cx)
  {
    BAbsTime currentLoopDay = start;
    BAbsTime endOfLoopDay = currentLoopDay.nextDay();

    if (OnCallToolkit.log.isTraceOn())
      OnCallToolkit.log.trace("Starting schedule search -> " + SlotPath.unescape(schedule.toPathString()));

    // Each pass covers one day, from currentLoopDay to endOfLoopDay.
    while (currentLoopDay.isBefore(end))
    {
      BAbsTime currentEventTime = null;
      BAbsTime nextEventTime = currentLoopDay;
      
      // Search forward from the start of the day for events
      while (true)
      {
        currentEventTime = nextEventTime;
        // An event at or after the next midnight ends the inner loop, so periods never cross a
        // day; a period that spans midnight shows up as one entry per day.
        nextEventTime = schedule.nextEvent(nextEventTime);
        
        // If schedule has no more events, or next event is in 
        // next day, break.
        if (nextEventTime == null
            || nextEventTime.isAfter(endOfLoopDay)
            || nextEventTime.equals(endOfLoopDay))
        {
          break;
        }
        else
        {
          // If there was an event, check that it's output contains
          // the correct on call list.  If so, add to list.
          // Otherwise, keep checking events.
          BStatusEnum schedEvent =
            (BStatusEnum)schedule.getOutput(currentEventTime);
          // The period counts when the schedule output is not null and its ordinal equals the
          // list's ordinal.
          if (!schedEvent.getStatus().isNull() && schedEvent.getValue().getOrdinal() == onCallList.getOrdinal())
          {
            if (OnCallToolkit.log.isTraceOn())
            {
              OnCallToolkit.log.trace("Found start: " + currentEventTime + 
                " day: " + currentEventTime.getWeekday() +
                " val: " + schedule.getOutput(currentEventTime));
              OnCallToolkit.log.trace("Found end:   " + nextEventTime   +
                " day: " + nextEventTime.getWeekday());
			  OnCallToolkit.log.trace("Effective: " + schedule.isEffective(currentEventTime) +'\n');
            }
            
            String priorityStr = onCallList.getPriorityList(user.getHandleOrd());
            
            // An entry is added only when the user has a priority in this list; an empty string
            // means none.
            if ( priorityStr.length() > 0 )
            {
              eventAry.add(new BOnCallContactUserEventInfo(schedule.getOnCallRecipient(), onCallList, priorityStr, currentEventTime, nextEventTime, cx));
            }
          }
        }
      }
      
      // Check the last period of the day, which runs until midnight.

      nextEventTime = BAbsTime.make(endOfLoopDay, BTime.MIDNIGHT);
      
      // currentEventTime is the last event before midnight, or the start of the day when there was
      // none, so this covers the rest of the day.
      BStatusEnum schedEvent = (BStatusEnum)schedule.getOutput(currentEventTime);
   
      if (!schedEvent.getStatus().isNull() && schedEvent.getValue().getOrdinal() == onCallList.getOrdinal())
      {
        if (OnCallToolkit.log.isTraceOn())
        {
          OnCallToolkit.log.trace("Found start: " + currentEventTime + 
            " day: " + currentEventTime.getWeekday() +
            " val: " + schedule.getOutput(currentEventTime));
          OnCallToolkit.log.trace("Found end:   " + nextEventTime   +
            " day: " + nextEventTime.getWeekday());
		  OnCallToolkit.log.trace("Effective: " + schedule.isEffective(currentEventTime) +'\n');
        }
        
        String priorityStr = onCallList.getPriorityList(user.getHandleOrd());
        
        if ( priorityStr.length() > 0 )
        {
          eventAry.add(new BOnCallContactUserEventInfo(schedule.getOnCallRecipient(), onCallList, priorityStr,currentEventTime, nextEventTime, cx));
        }
      }
      currentLoopDay = endOfLoopDay;
      endOfLoopDay = endOfLoopDay.nextDay();
    }
    if (OnCallToolkit.log.isTraceOn()) OnCallToolkit.log.trace("Finished schedule search");
  }
}
