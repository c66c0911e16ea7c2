/*
 * Switches an on-call recipient between call lists as its enum schedule's output changes; each
 * output ordinal matches the ordinal of a list held by the running BOnCallService. When the
 * ordinal changes, the previous list is left active only if another recipient's schedule still
 * outputs it, and the new list is activated and named on the parent recipient. Unacknowledged open
 * alarms for the recipient then have their on-call data cleared and are re-routed before
 * escalation is checked. The actions share the lastOut and currentList state, and post sends all
 * four onto the service's worker.
 */
package com.tridium.oncall;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.alarm.BStationRecipient;
import com.tridium.oncall.util.OnCallToolkit;

import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BICollection;
import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * The weekly schedule for an On Call Recipient.
 */

public final class BOnCallSchedule
    extends BEnumSchedule
{
    /**
     * Compares the ordinal saved at the last activation with the current out; if they are equal,
     * no list is switched and only escalation and the recipient's list name are refreshed.
     */
    public void doActivateCallList()
        throws Exception
    {
        if(OnCallToolkit.log.isTraceOn())
        {
            OnCallToolkit.log.trace("Activating call list");
        }

        // getInstance returns null unless the service has run serviceStarted and not yet
        // serviceStopped.
        BOnCallService onCallService = BOnCallService.getInstance();
        if(onCallService == null)
        {
            throw new Exception("Could not find OnCallService");
        }

        // check to see if the out is the same
        if(lastOut != null && !lastOut.isNull() &&
            currentList != null && currentList.isMounted())
        {
            // For example, a saved ordinal of 3 and a current ordinal of 3 return early here, so
            // the open alarms are not cleared.
            if(lastOut.getEnum().getOrdinal() == getOut().getEnum().getOrdinal())
            {
                // The out has not changed, but we want to
                // check escalations just in case an alarm
                // came in while the call list was not active.
                checkEscalation(getOnCallRecipient());

                // We need to reset the on call list in case
                // the user edited it
                getOnCallRecipient().setOnCallList(
                    currentList.getName());
                return;
            }

            // The old list is deactivated only when no other recipient's schedule outputs the same
            // ordinal, so a list shared by two recipients stays active.
            currentList.setActive(
                onCallService.isScheduleActiveElseWhere(this, lastOut));

            currentList.updateStatus();

            if(OnCallToolkit.log.isTraceOn())
            {
                OnCallToolkit.log.trace(
                    "Activating call list: Old On Call List: " +
                    currentList.getName() + " " +
                    currentList.getStatus().toString());
            }
        }

        // Saved as the reference for the next activation's ordinal comparison.
        lastOut = (BStatusEnum)getOut().newCopy();
        if(!lastOut.isNull())
        {
            // Returns null when no child list carries this ordinal, such as an ordinal whose list
            // was deleted.
            currentList = onCallService.lookupList(
                lastOut.getEnum().getOrdinal());

            if(currentList != null)
            {
                currentList.setActive(true);

                currentList.updateStatus();

                getOnCallRecipient().setOnCallList(currentList.getName());

                if(OnCallToolkit.log.isTraceOn())
                {
                    OnCallToolkit.log.trace(
                        "Activating call list: New On Call List: " +
                        currentList.getName() + " " +
                        currentList.getStatus().toString());
                }

                // Clears the on-call data of this recipient's open alarms, so the new list starts
                // escalation from the beginning.
                doClearAndEscalate(BString.DEFAULT);
            }
            else
            {
                // With no matching list, both fields are reset, so the next activation takes the
                // full path instead of comparing against a missing list.
                lastOut = null;
                currentList = null;

                getOnCallRecipient().setOnCallList("");

                doClearAndEscalate(BString.DEFAULT);
            }
        }
        else
        {
            lastOut = null;
            currentList = null;

            getOnCallRecipient().setOnCallList("");

            doClearAndEscalate(BString.DEFAULT);
        }
    }

    /**
     * Deletes every schedule event whose effective value carries the removed list's ordinal, then
     * rebuilds the enum facets and reactivates.
     */
    public void doCallListRemoved(BInteger ordinal)
        throws Exception
    {
        if(OnCallToolkit.log.isTraceOn())
        {
            OnCallToolkit.log.trace("On Call List Removed: " +
                getOnCallRecipient().getName() + ": " + ordinal);
        }

        // A call list has been deleted
        // Remove all events matching that ordinal

        BOrd ord = BOrd.make("bql:select from " +
            "schedule:AbstractSchedule " +
            "where effectiveValue.value.ordinal=" + ordinal.encodeToString());

        // The query is resolved relative to this schedule, and all matches are gathered into an
        // array before any component is removed from its parent.
        BICollection result = (BICollection)ord.get(this);
        BObject[] results = result.toList().list();

        BComponent component = null;
        for(int i=0; i<results.length; i++)
        {
            component = (BComponent)results[i];
            component.getParent()
                .asComponent().remove(component);
            component = null;
        }

        BOnCallService onCallService = BOnCallService.getInstance();
        if(onCallService == null)
        {
            throw new Exception("Could not find OnCallService");
        }

        // Facets are rebuilt from the lists that remain, so the enum range no longer offers the
        // removed ordinal.
        setFacets(onCallService.getCallListEnumRangeFacets());
        // Queued through post onto the worker rather than run inline.
        activateCallList();
    }

    /**
     * An empty name always proceeds. A non-empty name is ignored only when a mounted current list
     * has a different name: for example, list "Day" with name "Night" returns with no effect.
     */
    public void doMatchClearAndEscalate(BString name)
        throws Exception
    {
        // if the event list has an underlying call list
        if(name.getString().length() > 0 &&
            currentList != null &&
            currentList.isMounted())
        {
            // and does not equal the event list name
            // ignore the event
            if(!currentList.getName().equals(name.getString()))
            {
                return;
            }
        }

        if(OnCallToolkit.log.isTraceOn())
        {
            OnCallToolkit.log.trace("Match, clear and escalate alarm: " +
                name);
        }

        // Passes BString.DEFAULT to doClearAndEscalate, not the matched name.
        doClearAndEscalate(BString.DEFAULT);
    }

    public void doClearAndEscalate(BString name)
        throws Exception
    {
        // An empty predicate returns at once, skipping the escalation check at the end as well.
        String predicate = getOnCallRecipient()
            .buildAlarmClassPredicate(name.getString());

        if(predicate.length() <= 0)
        {
            return;
        }

        StringBuffer buf = new StringBuffer();
        // The predicate is appended directly after "isAcknowledged", so it has to carry its own
        // leading connective for the query to parse.
        buf.append("alarm:|bql:select from openAlarms ");
        buf.append("where not isAcknowledged");
        buf.append(predicate);

        BOrd alarmQuery = BOrd.make(buf.toString());

        BICollection result = (BICollection)alarmQuery.get(this);
        Cursor cursor = result.cursor();

        BAlarmService as =
            (BAlarmService)Sys.getService(BAlarmService.TYPE);

        BAlarmDatabase db = as.getAlarmDb();
        Array alarmArray = new Array(BAlarmRecord.class);

        // Every matching record is gathered before any record is updated.
        while(cursor.next())
        {
            BAlarmRecord ar = (BAlarmRecord)cursor.get().asValue();
            alarmArray.add(ar.newCopy());
        }

        BConsoleRecipient[] consoles = null;
        BStationRecipient[] stations = null;
        BAlarmRecord[] alarmRecords =
            (BAlarmRecord[])alarmArray.trim();

        for(int i=0; i<alarmRecords.length; i++)
        {
            // Resets the six on-call keys to empty or null values, with priority -1. They are
            // merged over the record's existing alarm data, so other keys are kept.
            BFacets setFacets = BFacets.make(
                new String[]{
                    "OnCallRecipient",
                    "OnCallList",
                    "OnCallStartTime",
                    "OnCallUser",
                    "OnCallContact",
                    "OnCallListPriority"},
                new BIDataValue[]{
                    BString.DEFAULT,
                    BString.DEFAULT,
                    BAbsTime.NULL,
                    BString.DEFAULT,
                    BString.DEFAULT,
                    BInteger.make(-1)});

            alarmRecords[i].setAlarmData(
                BFacets.make(
                    alarmRecords[i].getAlarmData(),setFacets));

            // The last update time is refreshed before the record is written back.
            alarmRecords[i].setLastUpdate(BAbsTime.now());

            // Update the database
            db.update(alarmRecords[i]);

            if(OnCallToolkit.log.isTraceOn())
            {
                OnCallToolkit.log.trace("Clear and escalate alarm: " +
                    alarmRecords[i].getUuid().encodeToString());
            }

            // The linked console and station recipients are fetched once, and only if at least one
            // alarm matched.
            if(consoles == null)
            {
                consoles = getOnCallRecipient()
                    .getLinkedConsoleRecipients();
            }

            for(int j=0; j<consoles.length; j++)
            {
                // Each cleared record is routed again to every linked console and station
                // recipient.
                consoles[j].routeAlarm(alarmRecords[i]);
            }

            if(stations == null)
            {
                stations = getOnCallRecipient()
                    .getLinkedStationRecipients();
            }

            for(int j=0; j<stations.length; j++)
            {
                stations[j].routeAlarm(alarmRecords[i]);
            }
        }

        // Escalate any outstanding alarms for the recipient
        checkEscalation(getOnCallRecipient());

    }

    /**
     * Hands the alarm to the current list only while that list is mounted; otherwise this call
     * does nothing.
     */
    void routeAlarm(BAlarmRecord alarmRecord,
                    BOnCallRecipient recipient)
    {
        if(currentList != null && currentList.isMounted())
        {
            currentList.routeAlarm(alarmRecord, recipient);
        }
    }

    /**
     * Does nothing when no list is mounted, which is the case after an activation that found no
     * list.
     */
    void checkEscalation(BOnCallRecipient recipient)
    {
        if(currentList != null && currentList.isMounted())
        {
            currentList.checkEscalation(recipient);
        }
    }

    /**
     * The cast holds because isParentLegal admits only BOnCallRecipient parents.
     */
    public BOnCallRecipient getOnCallRecipient()
    {
        return (BOnCallRecipient)getParent();
    }

    /**
     * Activate Call List
     */
    public void activateCallList()
    {
        // The invoke goes through post, which moves this action onto the service's worker.
        invoke(activateCallList, null, null);
    }
    public static final Action activateCallList =
        newAction(20, null);


    /**
     * Call List Removed
     * @param ordinal ordinal
     */
    public void callListRemoved(BInteger ordinal)
    {
        invoke(callListRemoved, ordinal, null);
    }
    public static final Action callListRemoved =
        newAction(20, BInteger.DEFAULT, null);


    /**
     * Match, Clear and Escalate
     * @param name name
     */
    public void matchClearAndEscalate(BString name)
    {
        invoke(matchClearAndEscalate, name, null);
    }
    public static final Action matchClearAndEscalate =
        newAction(20,
            BString.DEFAULT, null);


    /**
     * Clear and Escalate
     * @param name name
     */
    public void clearAndEscalate(BString name)
    {
        invoke(clearAndEscalate, name, null);
    }
    public static final Action clearAndEscalate =
        newAction(20,
            BString.DEFAULT, null);

    /**
     * Out value at the last successful activation, or null when no list is active.
     */
    private BStatusEnum lastOut;
    /**
     * List activated by this schedule. It can become unmounted when deleted, so each use checks
     * isMounted.
     */
    private BOnCallList currentList;


    public Type getType()
    {
        return TYPE;
    }


    /**
     * Startup fails with an exception if the service is not running, so the service must start
     * before its schedules.
     */
    public void started()
        throws Exception
    {
        super.started();

        BOnCallService onCallService = BOnCallService.getInstance();
        if(onCallService == null)
        {
            throw new Exception("Could not find OnCallService");
        }

        setFacets(onCallService.getCallListEnumRangeFacets());
        activateCallList();
    }


    public void changed(Property property, Context context)
    {
        super.changed(property, context);

        if(isRunning())
        {
            // A change of output triggers a reactivation, and a change to the weekly schedule
            // refreshes the enum facets from the current lists.
            if(property == BEnumSchedule.out)
            {
                activateCallList();
            }
            else if(property == BWeeklySchedule.schedule)
            {
                BOnCallService onCallService = BOnCallService.getInstance();
                setFacets(onCallService.getCallListEnumRangeFacets());
            }
        }
    }


    /**
     * The four on-call actions run on the service's worker, in the order they were posted; every
     * other action takes the default path.
     */
    public IFuture post(Action action, BValue value, Context context)
    {
        if(action == activateCallList ||
            action == callListRemoved ||
            action == matchClearAndEscalate ||
            action == clearAndEscalate)
        {
            return BOnCallService.getInstance().getWorker().
                post(new Invocation(this, action, value, context));
        }

        return super.post(action, value, context);
    }


    /**
     * Keeps the schedule under a recipient, which getOnCallRecipient and every action rely on.
     */
    public boolean isParentLegal(BComponent parent)
    {
        return parent instanceof BOnCallRecipient;
    }


////////////////////////////////////////////////////////////////
// Type Information
////////////////////////////////////////////////////////////////


    static Class bOnCallScheduleClass;



    


    private void initFields()
    {
        lastOut = null;
        currentList = null;
        
    }

    public BOnCallSchedule()
    {
        super();

        initFields();

        // Adds flag bit 4 to the facets slot while keeping its existing flags.
        setFlags(facets, getFlags(facets) | 4);

    }

    
  public static final Type TYPE;

  static   {
   // The array descriptor is loaded and its component type is taken, which yields the
   // BOnCallSchedule class itself.
   if(bOnCallScheduleClass == null) 
    bOnCallScheduleClass = loadClass("[Lcom.tridium.oncall.BOnCallSchedule;", false);
    
    TYPE = Sys.loadType(bOnCallScheduleClass);
  }

  /**
   * When keepArray is false, the component type of the loaded class is returned; a
   * ClassNotFoundException is rethrown as NoClassDefFoundError with the same message.
   */
  static Class loadClass(String name, boolean keepArray)
  {
    try
    {
      Class cls = Class.forName(name); 
      if (keepArray==true)
        return cls;

      return cls.getComponentType();
    }
    catch( ClassNotFoundException cnfe)
    {
      String msg = cnfe.getMessage();
      throw new NoClassDefFoundError(msg);
      
    }
  
  }

    
    
}
