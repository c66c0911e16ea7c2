package com.tridium.oncall;

import com.tridium.oncall.util.BOnCallWorker;
import com.tridium.oncall.util.ReportUtil;

import java.util.ListIterator;

import javax.baja.status.BStatusEnum;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUserEvent;
import javax.baja.user.BUserService;
import javax.baja.nre.util.Array;


/**
 * On Call Service contains many BOnCallRecipients,
 * an editor to manage them, and functions to support them.
 */
public final class BOnCallService
    extends BAbstractService
{
    private Object newOrdinalMonitor;
    private Array recipients;
    private Array userListenerArray;


    /**
     * The worker executes queued schedule actions and user-event work off the calling thread.
     */
    public BOnCallWorker getWorker()
    {
        return (BOnCallWorker)get(worker);
    }

    public void setWorker(BOnCallWorker v)
    {
        set(worker, v, null);
    }

    /**
     * Slot for the "worker" property.
     * This property is used to execute actions on a worker thread.
     * @see #getWorker
     * @see #setWorker
     */
    public static final Property worker =
            newProperty(4,
                new BOnCallWorker(), null);

    public boolean getAuditAlarmEscalation()
    {
        return getBoolean(auditAlarmEscalation);
    }

    public void setAuditAlarmEscalation(boolean v)
    {
        setBoolean(auditAlarmEscalation, v, null);
    }

    /**
     * Slot for the "auditAlarmEscalation" property.
     * Whether Alarm Escalation should be audited or not.
     * @see #getAuditAlarmEscalation
     * @see #setAuditAlarmEscalation
     */
    public static final Property auditAlarmEscalation =
            newProperty(0, false, null);

    /**
     * This is a monotonic counter, so ordinals are never reused after a list is deleted. Reuse
     * would let old schedule events select a new list.
     */
    public int getOnCallListOrdinalCount()
    {
        return getInt(onCallListOrdinalCount);
    }

    public void setOnCallListOrdinalCount(int v)
    {
        setInt(onCallListOrdinalCount, v, null);
    }

    /**
     * Slot for the "onCallListOrdinalCount" property.
     * Unique counter for the OnCallList ordinals.
     * @see #getOnCallListOrdinalCount
     * @see #setOnCallListOrdinalCount
     */
    public static final Property onCallListOrdinalCount =
            newProperty(69, 0, null);

    /**
     * User Event
     * @param user user
     */
    public void userEvent(BUserEvent user)
    {
        invoke(userEvent, user, null);
    }
    public static final Action userEvent =
            newAction(4, 
                new BUserEvent(), null);


    /**
     * Create User Report
     * @param parent parent
     * @return BComponent
     */
    public BComponent createUserReport(BComponent parent)
    {
        return (BComponent)invoke(createUserReport, parent, null);
    }
    public static final Action createUserReport =
            newAction(2308, 
                new BComponent(), null);


    public Type getType()
    {
        return TYPE;
    }


    public void serviceStarted()
        throws Exception
    {
        // The static instance is only valid between start and stop. Callers must handle a null
        // result.
        INSTANCE = this;

        BUserService bUserService =
            (BUserService)Sys.getService(BUserService.TYPE);
        // Links the user service's user events to this service's action so that listeners learn
        // about user removal or an enabled-state change.
        linkTo(bUserService, BUserService.userEvent, userEvent);
    }


    public void serviceStopped()
        throws Exception
    {
        INSTANCE = null;
    }


    public Type[] getServiceTypes()
    {
        return new Type[] {getType()};
    }


    public BIcon getIcon()
    {
        return icon;
    }
    private static final BIcon icon = BIcon.make("module://onCall/res/onCallService.png");


    /**
     * If an On Call List name is changed, call
     * callListUpdateFacetsOnAllSchedules,
     * passing a new Facets object from getCallListEnumRangeFacets.
     *
     * @param property the property which changed
     * @param oldValue old value of the property
     * @param context
     */
    public void renamed(Property property, String oldValue, Context context)
    {
        if(!isRunning())
        {
            return;
        }

        // Only renames of call lists matter, because list names form the tags of every schedule's
        // enum range.
        if(property.getType().is(BOnCallList.TYPE))
        {
            callListUpdateFacetsOnAllSchedules(
                getCallListEnumRangeFacets());
        }
    }


    /**
     * If an On Call List is deleted, call callListRemovedOnAllSchedules
     * passing a new BInteger from the
     * ordinal of the On Call List which was removed.
     *
     * @param property the removed property
     * @param oldValue value of the removed property
     * @param context
     */
    public void removed(Property property, BValue oldValue,
                        Context context)
    {
        if(!isRunning())
        {
            return;
        }

        // The ordinal is taken from the removed value, because the list is no longer a child and
        // lookupList would not find it.
        if(oldValue instanceof BOnCallList)
        {
            callListRemovedOnAllSchedules(
                BInteger.make(
                    ((BOnCallList)oldValue).getOrdinal()));
        }
    }


    private static BOnCallService INSTANCE = null;

    /**
     * Return the running BOnCallService, or null
     * if the service is not running.
     */
    public static final BOnCallService getInstance()
    {
        return INSTANCE;
    }


    /**
     * Return the current array of on call lists.
     */
    public BOnCallList[] getLists()
    {
        return ((BOnCallList[])getChildren(BOnCallList.class));
    }


    /**
     * Given a BStatusEnum ordinal, return the
     * BOnCallList with that ordinal.
     */
    public BOnCallList lookupList(int ordinal)
    {
        BOnCallList[] lists = getLists();

        for(int i=0; i<lists.length; i++)
        {
            if(lists[i].getOrdinal() == ordinal)
            {
                return lists[i];
            }
        }

        return null;
    }


    /**
     * Return the facets to use in its EnumRange
     * for all schedulers.
     */
    public BFacets getCallListEnumRangeFacets()
    {
        // Ordinals and tags are built in the same child order, so for example lists with ordinals
        // 3 and 5 named A and B produce the range {3:A, 5:B}.
        BOnCallList[] lists = getLists();

        int[] ordinals = new int[lists.length];
        String[] tags = new String[lists.length];

        for(int i=0; i<lists.length; i++)
        {
            ordinals[i] = lists[i].getOrdinal();
            tags[i] = lists[i].getName();
        }

        BEnumRange range = BEnumRange.make(ordinals, tags);
        BFacets facets = BFacets.makeEnum(range);

        return facets;
    }


    /**
     * The method lock and the monitor lock both guard the read-increment-write, so two lists never
     * get the same ordinal. For example, a count of 4 yields 5 and stores 5.
     */
    synchronized int getNewOrdinalNumber()
    {
        synchronized(newOrdinalMonitor)
        {
            int number = getOnCallListOrdinalCount();
            ++number;
            setOnCallListOrdinalCount(number);

            return number;
        }
    }

    public void doUserEvent(BUserEvent user)
    {
        // 1: user removed, 2: user enabled state changed
        if(user.getId() == 1)
        {
            getWorker().post(new Runnable()
            {
                public void run()
                {
                    String userName = user.getUserName();

                    // Listeners are called on a copy of the array, outside its lock: a listener
                    // renames its contact under the call list's lock, and a contact that stops
                    // under that lock removes itself from the array.
                    UserListener[] listeners = userListeners();
                    for(int i=0; i<listeners.length; ++i)
                        listeners[i].userRemoved(userName);
                }
            });
        }
        else if(user.getId() == 2)
        {
            String userName = user.getUserName();

            UserListener[] listeners = userListeners();
            for(int i=0; i<listeners.length; ++i)
                listeners[i].userEnabledChanged(userName);
        }
    }

    private UserListener[] userListeners()
    {
        synchronized(userListenerArray)
        {
            return (UserListener[])userListenerArray.trim();
        }
    }


    void addUserListener(UserListener ul)
    {
        synchronized(userListenerArray)
        {
            userListenerArray.add(ul);
        }
    }


    void removeUserListener(UserListener ul)
    {
        synchronized(userListenerArray)
        {
            userListenerArray.remove(ul);
        }
    }


    public BOnCallRecipient[] getOnCallRecipients()
    {
        synchronized(recipients)
        {
            // Returns a copy, so callers can iterate without the lock while recipients register or
            // unregister concurrently.
            return(BOnCallRecipient[])recipients.trim();
        }
    }


    void registerOnCallRecipient(BOnCallRecipient ocr)
    {
        synchronized(recipients)
        {
            recipients.add(ocr);
        }
    }


    void unregisterOnCallRecipient(BOnCallRecipient ocr)
    {
        synchronized(recipients)
        {
            recipients.remove(ocr);
        }
    }


    void callListUpdateFacetsOnAllSchedules(BFacets facets)
    {
        BOnCallRecipient[] ocrs = getOnCallRecipients();
        for(int i=0; i < ocrs.length; i++)
        {
            ocrs[i].getOnCallListSchedule().setFacets(facets);
        }
    }


    void callListRemovedOnAllSchedules(BInteger ordinal)
    {
        BOnCallRecipient[] ocrs = getOnCallRecipients();
        for(int i=0; i < ocrs.length; i++)
        {
            // This only queues the action on each schedule. The removal and re-activation happen
            // later on the worker.
            ocrs[i].getOnCallListSchedule().callListRemoved(ordinal);
        }
    }


    void callListMatchClearAndEscalate(BString eventList)
    {
        BOnCallRecipient[] ocrs = getOnCallRecipients();
        for(int i=0; i < ocrs.length; i++)
        {
            ocrs[i].getOnCallListSchedule().matchClearAndEscalate(eventList);
        }
    }


    /**
     * Check all the on call list schedules to ensure
     * that we have not already set this one as active.
     */
    boolean isScheduleActiveElseWhere(BOnCallSchedule schedule,
                                      BStatusEnum out)
    {
        boolean ret = false;
        BOnCallRecipient[] ocrs = getOnCallRecipients();
        int ordinal = out.getEnum().getOrdinal();

        for(int i=0; i < ocrs.length; i++)
        {
            BOnCallSchedule other = ocrs[i].getOnCallListSchedule();

            if(!other.equals(schedule))
            {
                // Unlike the caller, this does not check whether the other schedule's out is null
                // before reading its ordinal.
                if(other.getOut().getValue().getOrdinal() == ordinal)
                {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }


    /**
     * Create User Report
     *
     * @param parent parent
     * @param cx context
     * @return New User Report
     * @throws Exception on error
     */
    public BComponent doCreateUserReport(BComponent parent, Context cx)
        throws Exception
    {
        return ReportUtil.createUserReport(parent, cx);
    }


////////////////////////////////////////////////////////////////
// Type Information
////////////////////////////////////////////////////////////////



    static Class bOnCallServiceClass;

    



    private void initFields()
    {
        newOrdinalMonitor =  new Object();
        recipients =  new Array(BOnCallRecipient.class);
        userListenerArray =  new Array(UserListener.class);
    }

    public BOnCallService()
    {
        super();

        initFields();

        // Replaces all flags on the enabled slot with flag 4.
        setFlags(enabled, 4);

    }

  public static final Type TYPE;

  static   {
   if(bOnCallServiceClass == null) 
    bOnCallServiceClass = loadClass("[Lcom.tridium.oncall.BOnCallService;", false);
    
    TYPE = Sys.loadType(bOnCallServiceClass);
  }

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

    interface UserListener
    {
        public void userRemoved(String name);
        public void userEnabledChanged(String name);
    }

}
