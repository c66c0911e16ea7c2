/*
 * Routes alarms arriving on the handleAlarm action to the on-call schedule held in
 * onCallListSchedule, and drives a repeating escalation check on that schedule. Both actions are
 * diverted by post onto the on-call service's worker, so routing and escalation run there rather
 * than on the caller's thread. doHandleAlarm drops alarms when the enabled flag is null or false,
 * when the service reports a fatal fault, or when the alarm is already acknowledged. A one-shot
 * Clock ticket, guarded by checkMon, is armed in descendantsStarted, rearmed after every check and
 * on delay changes, and cancelled in stopped. Adding or removing an alarm-class link into
 * routeAlarm calls clearAndEscalate on the schedule, and the spy page lists the open alarms of the
 * subscribed classes.
 */
package com.tridium.oncall;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.alarm.BStationRecipient;
import com.tridium.oncall.util.OnCallToolkit;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BICollection;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Knob;
import javax.baja.sys.LinkCheck;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * BOnCallRecipient is the alarm recipient which routes alarms from its
 * linked alarm classes to the on call contacts in case of an alarm.
 */
public final class BOnCallRecipient extends BAlarmRecipient {

    /**
     * Slot for the {@link #getEnabled() enabled} property.
     * @see #getEnabled
     * @see #setEnabled
     */
    public static final Property enabled = newProperty(Flags.SUMMARY, new BStatusBoolean(true), null);    
    /**
     * Get the {@link #getEnabled() enabled} property.
     * @see #enabled
     */
    public final BStatusBoolean getEnabled() { return (BStatusBoolean)get(enabled); }    
    /**
     * Set the {@link #getEnabled() enabled} property.
     * @see #enabled
     */
    public final void setEnabled(BStatusBoolean v) { set(enabled, v, null); }
    
    
        
    /**
     * Slot for the {@link #getOnCallList()}  property.
     * @see #getOnCallList
     * @see #setOnCallList
     */
    public static final Property onCallList = newProperty(Flags.SUMMARY | Flags.READONLY | Flags.TRANSIENT, "", null);    
    /**
     * Get the {@link #getOnCallList() onCallList} property.
     * @see #onCallList
     */
    public final String getOnCallList() { return getString(onCallList); }    
    /**
     * Set the {@link #getOnCallList() onCallList} property.
     * @see #onCallList
     */
    public final void setOnCallList(String v) { setString(onCallList, v, null); }
    
    
        
    /**
     * Slot for the {@link #getOnCallListSchedule() onCallListSchedule} property.
     * @see #getOnCallListSchedule
     * @see #setOnCallListSchedule
     */
    public static final Property onCallListSchedule = newProperty(0, new BOnCallSchedule(), null);
    /**
     * Get the {@link #getOnCallListSchedule() onCallListSchedule} property.
     * @see #onCallListSchedule
     */
    public final BOnCallSchedule getOnCallListSchedule() { return (BOnCallSchedule)get(onCallListSchedule); }    
    
    /**
     * Set the {@link #getOnCallListSchedule() onCallListSchedule} property.
     * @see #onCallListSchedule
     */
    public final void setOnCallListSchedule(BOnCallSchedule v) { set(onCallListSchedule, v, null); }
    
    
    
    /**
     * Slot for the {@link #getEscalationDelay() escalationDelay} property.
     * @see #getEscalationDelay
     * @see #setEscalationDelay
     */
    public static final Property escalationDelay = newProperty(0, BRelTime.makeMinutes(30), null);

    
    /**
     * Get the {@link #getEscalationDelay() escalationDelay} property.
     * @see #escalationDelay
     */
    public final BRelTime getEscalationDelay() { return (BRelTime)get(escalationDelay); }

    
    /**
     * Set the {@link #getEscalationDelay() escalationDelay} property.
     * @see #escalationDelay
     */
    public final void setEscalationDelay(BRelTime v) { set(escalationDelay, v, null); }    

    
    /**
     * Slot for the {@link #getCheckEscalationDelay() checkEscalationDelay} property.
     * @see #getCheckEscalationDelay()
     * @see #setCheckEscalationDelay(BRelTime value)
     */
    public static final Property checkEscalationDelay = newProperty(Flags.HIDDEN, 
            BRelTime.makeMinutes(3), null);
    
    /**
     * Get the {@link #getCheckEscalationDelay() checkEscalationDelay} property.
     * @see #checkEscalationDelay
     */
    public final BRelTime getCheckEscalationDelay() { return (BRelTime)get(checkEscalationDelay); }
    
    /**
     * Set the {@link #getCheckEscalationDelay() checkEscalationDelay} property.
     * @see #checkEscalationDelay
     */
    public final void setCheckEscalationDelay(BRelTime v) { set(checkEscalationDelay, v, null); }
    

    /**
     * Slot for the {@link #handleAlarm() handleAlarm} action.
     * @see #handleAlarm
     */
    public static final Action handleAlarm = newAction(Flags.ASYNC | Flags.HIDDEN, new BAlarmRecord(), null);
    
    
    /**
     * Invoke the {@link #handleAlarm() handleAlarm} action.
     * @see #handleAlarm
     */
    public final void handleAlarm(BAlarmRecord v) { invoke(handleAlarm, v, null); }
    
    
    /**
     * Slot for the {@link #checkEscalation() checkEscalation} action.
     * @see #checkEscalation
     */
    public static final Action checkEscalation = newAction(Flags.ASYNC | Flags.HIDDEN,  null);
    
    
    /**
     * Invoke the {@link #checkEscalation() checkEscalation} action.
     * @see #checkEscalation
     */
    public final void checkEscalation() { invoke(checkEscalation, null, null); }
    

    //////////////////////////////////////////////////////////////////
    // Type
    //////////////////////////////////////////////////////////////////
    public final Type getType() { return TYPE; }
    
    //com.tridium.oncall.BOnCallRecipient
    public static final Type TYPE = Sys.loadType(BOnCallRecipient.class);
    

    public final void started() throws Exception{
        // Register with the on call service
        BOnCallService.getInstance().registerOnCallRecipient( this );
        
    }
    
    /**
     * The first check is scheduled here rather than in started, after the children (including the
     * schedule) have started. Any earlier ticket is cancelled so at most one check is ever
     * pending.
     */
    public final void descendantsStarted() throws Exception{
        synchronized(checkMon){
            if(checkTicket != null){
                checkTicket.cancel();
            }
            checkTicket = Clock.schedule(this, getCheckEscalationDelay(), checkEscalation, null);               
        }        
    }
    
    /**
     * Nulling the ticket under the lock is what ends the check cycle, because doCheckEscalation
     * only rearms when a ticket exists and the component is running.
     */
    public final void stopped() throws Exception{
        synchronized(checkMon){
            if(checkTicket != null){
                checkTicket.cancel();
                checkTicket = null;
            }
        }
        //unregister with the on call service
        BOnCallService.getInstance().unregisterOnCallRecipient(this);
    }

    /**
     * handleAlarm and checkEscalation are ASYNC, so invoking them comes through here; they are
     * queued as Invocations on the on-call service's shared worker, while any other action takes
     * the default path.
     */
    @Override
    public final IFuture post(Action a, BValue arg, Context cx)  {
        if(a == checkEscalation || a == handleAlarm) {
            return BOnCallService.getInstance().getWorker().post(new Invocation(this, a, arg, cx));
        }
        else
            return super.post(a, arg, cx);
    }

    // We require an alarm class
    protected final LinkCheck doCheckLink(BComponent source, Slot sourceSlot,
                                          Slot targetSlot, Context cx) {
        // Only links into routeAlarm are restricted; every other target slot is accepted.
        if(targetSlot != routeAlarm) return LinkCheck.makeValid();
        // A link is refused only when both hold: the source is not a BAlarmClass and the source
        // slot is not BAlarmClass.alarm.
        if(!(source instanceof BAlarmClass) && sourceSlot != BAlarmClass.alarm) {
            return LinkCheck.makeInvalid(Lexicon.make(Sys.
                                                      getModuleForClass(getClass()), cx).
                                         getText("linkCheck.notLinkedToAlarmClass"));
        }
        // verify not already linked to
        Knob k[] = source.getKnobs(BAlarmClass.alarm);
        // Each existing link out of the source's alarm slot is resolved, and the new link is
        // refused if any target is an on-call recipient (this one included), so an alarm class
        // feeds at most one on-call recipient.
        for(int i = 0; i < k.length; ++i) {
            BOrd ord = k[i].getTargetOrd();
            if(ord.get(this) instanceof BOnCallRecipient) {
                return LinkCheck.makeInvalid(Lexicon.make(Sys.
                                                          getModuleForClass(getClass()), cx).
                                             getText("linkCheck.onlyLinkAlarmClassToOneOnCallRecipient"));
            }
        }
        return LinkCheck.makeValid();
    }    
    /**
     * Only reacts while running, so links restored as the station loads do not trigger it. A new
     * routeAlarm link makes the schedule clear and escalate with BString.DEFAULT as the class
     * argument.
     */
    public final void added(Property p, Context cx) {
        if(isRunning() && p.getType().is(BLink.TYPE)) {
            BLink link = (BLink)get(p);
            if(link.getTargetSlotName().equals(routeAlarm.getName())) {
                getOnCallListSchedule().clearAndEscalate(BString.DEFAULT);
            }
        }
    }

    /**
     * The source of the removed link is resolved from its ord; only when it is an alarm class that
     * fed routeAlarm is its name passed to clearAndEscalate.
     */
    public final void removed(Property p, BValue old, Context cx) {
        if(isRunning() && p.getType().is(BLink.TYPE)) {
            BLink link = (BLink)old;
            BObject source = link.getSourceOrd().get(this);
            if(source instanceof BAlarmClass && link.getTargetSlotName().
               equals(routeAlarm.getName())) {
                getOnCallListSchedule().clearAndEscalate(BString.make(source.asComplex().getName()));
            }
        }
    }

    /**
     * Replacing the pending ticket makes a new checkEscalationDelay take effect at once instead of
     * after the old delay runs out.
     */
    public final void changed(Property p, Context cx) {
        if(isRunning() && p == checkEscalationDelay) {
            synchronized(checkMon) {
                if(checkTicket != null) checkTicket.cancel();
                checkTicket = Clock.schedule(this, getCheckEscalationDelay(), checkEscalation, null);
            }
        }
    }
    
    /**
     * Runs on the service worker (see post). The checks are ordered cheapest first, and any one of
     * them ends handling without touching the schedule.
     */
    public final void doHandleAlarm(BAlarmRecord rec) {
        // if not enabled, alarms are ignored
        BStatusBoolean en = getEnabled();
        // A null status means the enabled value cannot be relied on, so the alarm is ignored just
        // as when it is false.
        if(en.getStatus().isNull()) return;
        if(!en.getValue()) return;
        if(BOnCallService.getInstance().isFatalFault()) return;
            
        // If already acked, we need to not process this anymore!  Just drop
        // the alarm on the floor!!
        if(rec.isAcknowledged()) return;
        
        // The schedule receives this recipient as well as the record.
        getOnCallListSchedule().routeAlarm(rec, this);

    }
    
    /**
     * Returns console recipients that share an alarm class with this recipient, found through the
     * alarm classes linked into routeAlarm.
     */
    final BConsoleRecipient[] getLinkedConsoleRecipients() {
        return (BConsoleRecipient[])getLinkedComponents(BConsoleRecipient.TYPE);
    }
    /**
     * Same walk as for console recipients, filtered to station recipients.
     */
    final  BStationRecipient[] getLinkedStationRecipients() {
        return (BStationRecipient[])getLinkedComponents(BStationRecipient.TYPE);
    }
    
    /**
     * For each alarm-class link into routeAlarm, every target of that class's alarm knobs whose
     * type matches is collected. A target fed by two such classes is added twice, because no
     * duplicates are removed.
     */
    private final Object[] getLinkedComponents(Type type) {
        // The Array is built with the type's class so trim() returns an array of that class, which
        // lets the two callers cast the result.
        Array aarr = new Array(type.getTypeClass());
        BLink[] links = getLinks(routeAlarm);
        for(int i=0; i<links.length; ++i) {
            if(!(links[i].getSourceComponent() instanceof BAlarmClass)) continue;
            Knob[] k = ((BAlarmClass)links[i].getSourceComponent()).getKnobs(BAlarmClass.alarm);
            for(int c = 0; c < k.length; ++c) {
                Type t = k[c].getTargetComponent().getType();
                if(t.is(type)) aarr.add(k[c].getTargetComponent());
                                              
            }
        }
        return aarr.trim();
    }
    
    /**
     * Exceptions from the schedule are logged and swallowed so the finally block always runs.
     * During a fatal fault the check is skipped but the cycle is still rearmed.
     */
    public final void doCheckEscalation() {
        try {
            if(!BOnCallService.getInstance().isFatalFault()) {
                getOnCallListSchedule().checkEscalation(this);
            }
        }
        catch(Exception e) {
            OnCallToolkit.log.error("Checking escalation", e);
        }
        finally {
            synchronized(checkMon) {
                // Rearms only while running and while a ticket exists. stopped clears the ticket,
                // so a check already in flight at shutdown does not schedule another.
                if(checkTicket != null && isRunning()) {
                    checkTicket.cancel();
                    checkTicket = Clock.schedule(this, getCheckEscalationDelay(), checkEscalation, null);
                }
            }
        }
    }
    
    /**
     * Same predicate with no extra class appended.
     */
    final String buildAlarmClassPredicate() {
        return buildAlarmClassPredicate("");
    }
    
    /**
     * Builds a BQL fragment that begins with " and ", meant to be appended to an existing where
     * clause. With subscribed classes A and B and nonSubscribed C it yields " and (alarmClass='A'
     * or alarmClass='B' or alarmClass='C')". Subscribed names are SlotPath-escaped, while
     * nonSubscribed is appended as given. With neither, it returns "" so callers can skip the
     * query.
     */
    final String buildAlarmClassPredicate(String nonSubscribed) {
        String cl[] = getSubscribedAlarmClasses();
        if(cl.length == 0 && nonSubscribed.length() <= 0) return "";
        StringBuffer pred = new StringBuffer();
        pred.append(" and (");
        for(int i = 0; i < cl.length; ++i) {
            if(i > 0) pred.append(" or ");
            pred.append("alarmClass='");
            pred.append(SlotPath.escape(cl[i]));
            pred.append("'");
        }
        if(nonSubscribed.length() > 0) {
            if(cl.length > 0) pred.append(" or ");
            pred.append("alarmClass='");
            pred.append(nonSubscribed);
            pred.append("'");
        }
        pred.append(")");
        return pred.toString();
    }
    
    /**
     * On call spy page shows onCallList, onCallContact, onCallPriority,
     * startTime, endTime, remainingTime
     *
     * @param out SpyWriter
     */
    public final void spy(SpyWriter out)
            throws Exception {
        
        
        
        if(isRunning()) {
            out.startTable(true);
            out.w("<tr>").
                    th("On Call List").
                    th("On Call Contact").
                    th("On Call Priority").
                    th("Start Time").
                    th("End Time").
                    th("Remaining").
                    th("Source").
                    th("State").
                    th("Uuid").
                    w("</tr>\n");
            // Without subscribed classes there is nothing to query, and the table shows only its
            // header row.
            String predicate = buildAlarmClassPredicate();
            if(predicate.length() > 0) {
                StringBuffer buf = new StringBuffer();
                buf.append("alarm:|bql:select from openAlarms where not isAcknowledged");
                buf.append(predicate);
                BOrd query = BOrd.make(buf.toString());

                // Lists open, unacknowledged alarms limited to this recipient's alarm classes.
                Cursor c = ((BICollection)query.get(this)).cursor();
                while(c.next()) {
                    BAlarmRecord alarm = (BAlarmRecord)c.get();
                    // The deadline is the stored OnCallStartTime plus escalationDelay. For
                    // example, a start at 10:00 with the default 30 minutes gives an end at 10:30,
                    // so at 10:20 the row shows 10 minutes remaining.
                    BAbsTime startTime = (BAbsTime)alarm.getAlarmData().get("OnCallStartTime");
                    BAbsTime endTime = null;
                    if(startTime != null) endTime = startTime.add(getEscalationDelay());
                    // An end equal to now still counts as active. A missing start time or an end
                    // in the past gives an Expired row.
                    if(endTime != null && (endTime.equals(BAbsTime.now()) ||
                            endTime.isAfter(BAbsTime.now()))) {
                        BRelTime remaining = BAbsTime.now().delta(endTime);
                        out.w("<tr>");
                        out.td(alarm.getAlarmData().gets("OnCallList", ""));
                        out.td(alarm.getAlarmData().gets("OnCallContact", ""));
                        // The list priority is shown as -1 when the alarm data has none.
                        out.td(String.valueOf(alarm.getAlarmData().geti(
                                "OnCallListPriority", -1)));
                        out.td(startTime.toTimeString(null));
                        out.td(endTime.toTimeString(null));
                        out.td(remaining);
                        out.td(alarm.getSource());
                        out.td(alarm.getSourceState());
                        out.td(alarm.getUuid());
                        out.w("</tr>\n");
                    }
                    else {
                        out.w("<tr>");
                        out.td(alarm.getAlarmData().gets("OnCallList", ""));
                        out.td(alarm.getAlarmData().gets("OnCallContact", ""));
                        out.td(String.valueOf(alarm.getAlarmData().geti(
                                "OnCallListPriority", -1)));
                        out.td("Expired");
                        out.td("Expired");
                        out.td("Expired");
                        out.td(alarm.getSource());
                        out.td(alarm.getSourceState());
                        out.td(alarm.getUuid());
                        out.w("</tr>\n");
                    }
                }
            }
            out.endTable();
            out.w("<br />");
        }
        super.spy(out);
    }
    
    /**
     * checkMon and checkTicket are plain fields rather than slots, so they are set up when the
     * object is constructed.
     */
    private final void initialize(){
        //Initialize transient variables
        checkMon = new Object();
        checkTicket = null;
    }
    // Niagra format requires a default no arg constructor
    public BOnCallRecipient(){
        initialize();
    }
    
    
    /**
     * Lock for every read and write of checkTicket. The ticket is touched by lifecycle callbacks,
     * by changed, and by the worker thread running doCheckEscalation.
     */
    private Object checkMon;
    /**
     * The one pending escalation-check ticket. It is null before descendantsStarted and after
     * stopped.
     */
    private Clock.Ticket checkTicket;
    
}
