/*
 * Keeps a list of on-call contacts as child components and routes unacknowledged alarms to the
 * contacts at the next priority level. For each route it writes the routing keys into the alarm's
 * data in the alarm database, then forwards the record to the on-call recipient's linked console
 * and station recipients and to each contact's user alarm recipient. checkEscalation queries open,
 * unacknowledged alarms. It routes any alarm not yet stamped with this list's name, and moves
 * overdue alarms to the next priority. Contact changes schedule a debounced reorder that sorts
 * children by priority and then rotation marker. The reorder and rotate actions run on the on-call
 * service's worker.
 */
package com.tridium.oncall;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.alarm.BStationRecipient;
import com.tridium.alarm.user.BIUserAlarmRecipient;
import com.tridium.history.audit.BAuditHistoryService;
import com.tridium.oncall.util.OnCallToolkit;

import java.util.HashSet;
import java.util.Set;

import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.BICollection;
import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.security.AuditEvent;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.nre.util.Array;
import javax.baja.util.IFilter;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.nre.util.SortUtil;

/**
 * The On Call list manages the routing of alarms to contacts through recipients
 * as well as escalating and re-routing.
 */
public final class  BOnCallList extends BComponent implements BIStatus
{

public final BStatus getStatus() { return (BStatus)get(status); }
public final void setStatus(BStatus v) { set(status, v, null); }
 
public final boolean getActive() { return getBoolean(active); }
public final void setActive(boolean v) { setBoolean(active, v, null); }
 
public final String getLastFaultCause() { return getString(lastFaultCause); }
public final void setLastFaultCause(String v) { setString(lastFaultCause, v, null); }
 
/**
 * -1 means no ordinal has been assigned yet. started replaces it with a number from the service,
 * and getOrdinalStatusEnum wraps whatever value is current.
 */
public final int getOrdinal() { return getInt(ordinal); }
public final void setOrdinal(int v) { setInt(ordinal, v, null); }
 
/**
 * <property name="status" type="BStatus" default="BStatus.ok"/>
 */
public static final Property status = newProperty(67, BStatus.ok, null);

/**
 * <property name="active" type="boolean" default="false" facets="BFacets.make(BFacets.TRUE_TEXT, BString.make(&quot;%lexicon(onCall:active)%&quot;), BFacets.FALSE_TEXT, BString.make(&quot;%lexicon(onCall:inactive)%&quot;))"/>
 */
public static final Property active = newProperty(67, false, BFacets.make("trueText", BString.make("%lexicon(onCall:active)%"), "falseText", BString.make("%lexicon(onCall:inactive)%")));

/**
 * <property name="lastFaultCause" type="String" default=""/>
 */
public static final Property lastFaultCause = newProperty(67, "", null);

/**
 * <property name="ordinal" type="int" default="-1"/>
 */
public static final Property ordinal = newProperty(65, -1, null);

/**
 * <action name="reorderContacts" flags="async"/>
 */
public static final Action reorderContacts = newAction(20, null);

/**
 * <action name="rotate" flags="async"/>
 */
public static final Action rotate = newAction(24, null);

/**
 * Calling this invokes the action, and post sends it to the service worker, so the sort does not
 * run on the caller's thread.
 */
public final void reorderContacts() { invoke(reorderContacts, null, null); }

public final void rotate() { invoke(rotate, null, null); }

/** This method is overriden to return BOnCallList.TYPE. **/
public final Type getType() { return TYPE; }
/**
 * <type name="BOnCallList" supertype="sys:Component"/>
 */
public static final Type TYPE = Sys.loadType(BOnCallList.class);

/**
 * Throws when the on-call service is absent, so the list cannot start outside one. An ordinal is
 * assigned only while still -1, so a saved ordinal survives restarts. The schedules' enum range
 * facets are then rebuilt to include this list.
 */
public final void started()
 throws Exception{
  // Verify necessary configuration
  BOnCallService onCallService = BOnCallService.getInstance();
  if (onCallService == null) {
    throw new Exception("Could not find OnCallService");
  }

  // Get an ordinal assigned if it hasn't been yet.
  if(getOrdinal() == -1)
    setOrdinal(BOnCallService.getInstance().getNewOrdinalNumber());

	// Computes the initial fault status from the contacts that already exist.
	updateStatus();

	// Force the OnCall List enum to be rebuilt in Enum Range facets
  BOnCallService.getInstance().callListUpdateFacetsOnAllSchedules(
          onCallService.getCallListEnumRangeFacets());

}

public final void stopped()
 throws Exception{
  // Shares reorderMon with startReorderTimer, so cancelling and rescheduling cannot interleave on
  // reorderTicket.
  synchronized(reorderMon){
    if(reorderTicket != null){
      reorderTicket.cancel();
      reorderTicket = null;
    }
  }
}

/**
 * Only an on-call service may hold a call list.
 */
public final boolean isParentLegal(BComponent parent){
  return parent instanceof BOnCallService;
}

public final BIcon getIcon(){ return icon;}

private static final BIcon icon = BIcon.make("module://onCall/res/onCallList.png");

public final void added(Property property, Context context){
  // Reacts only to contact children while running. Status is recomputed, the new contact's
  // rotation marker is updated, and a reorder is scheduled to place it by priority.
  if(isRunning() && property.getType().is(BOnCallContact.TYPE)){
    updateStatus();
    BOnCallContact contact = (BOnCallContact)get(property);
    contact.updateRotationMarker(false);
    startReorderTimer();
  }
}

public final void removed(Property property, BValue oldValue, Context context){
  // A removed contact can clear or change the fault status and leaves a gap in the order, so both
  // are refreshed.
  if(isRunning() && property.getType().is(BOnCallContact.TYPE)){
    updateStatus();
    startReorderTimer();
  }
}

public final void renamed(Property property, String oldName, Context context){
  // A rename changes no priority, yet it still triggers the debounced reorder.
  if(isRunning() && property.getType().is(BOnCallContact.TYPE))
    startReorderTimer();
}

public final void reordered(Context context){
  // doReorderContacts reorders with reorderContext. Skipping that context stops its own reorder
  // from posting another reorder in an endless loop.
  if(isRunning() && context != reorderContext)
    // Reordering is posted to the on call worker.
    reorderContacts();
}

/**
 * The reorderContacts and rotate actions are run on the on call service's worker.
 **/
public final IFuture post(Action a, BValue arg, Context cx){
  // Matching is by identity against the two static Action slots. Every other action takes the
  // default path.
  if(a == reorderContacts || a == rotate){
    return BOnCallService.getInstance().getWorker().post(new Invocation(this, a, arg, cx));
  }
  else
    return super.post(a, arg, cx);
}

/**
 * Builds the status enum from the current ordinal, which is -1 before started assigns one.
 */
public final BStatusEnum getOrdinalStatusEnum(){
  return new BStatusEnum(BDynamicEnum.make(this.getOrdinal()));
}

/**
 * Passing -1 selects the lowest ok priority above -1. For example, with contacts at priorities 1,
 * 1 and 2, both priority-1 contacts get the alarm.
 */
final void routeAlarm(BAlarmRecord record, BOnCallRecipient onCallRecipient){
  BOnCallContact[] cons = findNextContacts(-1);
  doRouteAlarm(record, cons, onCallRecipient);
}

/**
 * Route the next group of priority on call contacts for the alarm
 * Note: Escalation facet will be looked up using the recipient.
 **/
private final void doRouteAlarm(BAlarmRecord record,
                                BOnCallContact[] contacts,
                                BOnCallRecipient onCallRecipient){
  // Nothing is stamped or forwarded on a fatal service fault, on an inactive list, or when no next
  // contacts exist. That last case arises when escalation has passed the highest priority.
  if(BOnCallService.getInstance().isFatalFault()) return;
  if(!getActive()) return;
  if(contacts.length <= 0) return;

  BAlarmDatabase db = null;
  BAlarmRecord al = null;
  try{
    BAlarmService alService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    db = alService.getAlarmDb();
    // Rereads the record by uuid so the current acknowledged state and alarm data are used, not
    // the caller's copy. A record already gone from the database ends routing.
    al = db.getRecord(record.getUuid());
    if(al == null) return;

    if(al.isAcknowledged()) return;

    // User names and contact names are each joined with ", " in the order of the contacts array.
    StringBuffer user = new StringBuffer();
    for(int i = 0; i < contacts.length; i++){
      if(i > 0) user.append(", ");
      user.append(contacts[i].getCurrentUserName());
    }

    StringBuffer contact = new StringBuffer();
    for(int i = 0; i < contacts.length; i++){
      if(i > 0) contact.append(", ");
      contact.append(contacts[i].getName());
    }

    // The priority comes from contacts[0] because findNextContacts returns a single priority
    // level. The new start time restarts the escalation delay for this level.
    BFacets facets = BFacets.make(
      new String[]{
        ON_CALL_RECIPIENT,
        ON_CALL_LIST,
        ON_CALL_START_TIME,
        ON_CALL_USER,
        ON_CALL_CONTACT,
        ON_CALL_PRIORITY},
      new BIDataValue[]{
        BString.make(onCallRecipient.getName()),
        BString.make(getName()),
        BAbsTime.now(),
        BString.make(user.toString()),
        BString.make(contact.toString()),
        BInteger.make((contacts[0])
          .getPriority())});
    BFacets data = al.getAlarmData();
    // Combines the on-call keys with the alarm's existing data and marks the record as updated
    // now.
    al.setAlarmData(BFacets.make(data, facets));
    al.setLastUpdate(BAbsTime.now());

    // The record is stored before any recipient sees it, so recipients and the next
    // checkEscalation read the new keys.
    db.update(al);
    if(OnCallToolkit.log.isTraceOn()){
      StringBuffer buf = new StringBuffer();
      buf.append("Route alarm: ");
      buf.append(al.getUuid().encodeToString());
      buf.append(" ").append(facets.toDebugString());
      OnCallToolkit.log.trace(buf.toString());
    }

    // When auditing is enabled, an "Escalated" event is written with the priority and contact
    // names. This also happens on the first route.
    if(BOnCallService.getInstance().getAuditAlarmEscalation()){
      ((BAuditHistoryService)Sys.getService(BAuditHistoryService.TYPE)).audit(new AuditEvent("Escalated", al.getUuid().encodeToString(), al.getSource().toString(), "", String.valueOf
        (contacts[0].getPriority()), contact.toString()));
    }
  }
  catch(Exception e){
    // Any failure while stamping returns before forwarding, so no recipient gets an alarm whose
    // routing keys were not stored.
    OnCallToolkit.log.error("Routing new alarm", e);
    return;
  }

  // Alarm recipients and notifications use the record read from the database.
  BConsoleRecipient[] consoleRecipients = onCallRecipient.getLinkedConsoleRecipients();
  // Console recipients linked to the on-call recipient receive the updated record.
  for(int i = 0; i < consoleRecipients.length; i++){
    consoleRecipients[i].routeAlarm(al);
  }

  BStationRecipient[] stationRecipients = onCallRecipient.getLinkedStationRecipients();
  for(int i = 0; i < stationRecipients.length; i++){
    stationRecipients[i].routeAlarm(al);
  }

  // A contact without an alarm recipient, without a user, or whose user is unmounted is logged and
  // skipped. The other contacts still receive the alarm.
  for(int i = 0; i < contacts.length; i++){
    BIUserAlarmRecipient alarmRecipient = contacts[i].getCurrentUserAlarmRecipient();
    BUser user = contacts[i].getCurrentUser();
    if(alarmRecipient == null || user == null || !user.isMounted()){
      OnCallToolkit.log.error("Routing alarm to On Call Contact with no valid Alarm Recipient: " + contacts[i].getName());
    }
    else{
      // A missing email address only logs a warning; the alarm is still handed to the user's alarm
      // recipient.
      if(user.getEmail() == null || user.getEmail().equals("")){
        StringBuffer msg = new StringBuffer();
        msg.append("OnCall user <").append(user.getName()).append("> does not have an email address configured");
        OnCallToolkit.log.warning(msg.toString());
      }
      alarmRecipient.handleAlarmForUser(user, al);
    }
  }
}

/**
 * Runs only while the service has no fatal fault. An empty alarm class predicate means there is
 * nothing to check.
 */
final void checkEscalation(BOnCallRecipient onCallRecipient){
  if(BOnCallService.getInstance().isFatalFault()) return;

  if(OnCallToolkit.log.isTraceOn()) OnCallToolkit.log.trace("Checking escalation");
  String bql = onCallRecipient.buildAlarmClassPredicate();
  if(bql.length() <= 0) return;  // Nothing to check without an alarm class predicate.
  StringBuffer buf = new StringBuffer();
  // The predicate from the recipient is appended directly to this BQL, narrowing open,
  // unacknowledged alarms to its alarm classes.
  buf.append("alarm:|bql:select from openAlarms where not isAcknowledged");
  buf.append(bql);
  BOrd query = BOrd.make(buf.toString());
  Cursor cursor = ((BICollection)query.get(this)).cursor();

  // Each cursor value is copied into an array before routing, which updates database records.
  Array array = new Array(BAlarmRecord.class);
  while(cursor.next())
    array.add(cursor.get().asValue().newCopy());
  BAlarmRecord[] records = (BAlarmRecord[])array.trim();

  OBJECT_ITERATOR:
    for(int i = 0; i < records.length; i++){
      //Make sure this alarm has been routed to this call list.
      //If not then call routeAlarm to set proper FACETS and route.
      if(!records[i].getAlarmData().gets(ON_CALL_LIST, "").equals(getName())){
        // An alarm whose OnCallList is not this list's name is routed from the start. This covers
        // alarms never routed and alarms stamped by another list.
        if(OnCallToolkit.log.isTraceOn()){
          try{
            OnCallToolkit.log.trace("Rerouting alarm: " + records[i].getUuid()
              .encodeToString());
          }
          catch(Exception e){}
        }
        routeAlarm(records[i], onCallRecipient);
        continue;
      }
      // With no start time the alarm escalates at once. The priority default of -1 then selects
      // the lowest level again.
      BAbsTime startTime = (BAbsTime)records[i].getAlarmData().get(ON_CALL_START_TIME);
      if(startTime != null){
        // Example: start time 10:00 with a 5-minute delay gives 10:05. The alarm is still skipped
        // at exactly 10:05 and escalates on a later check.
        BAbsTime escalation = startTime.add(onCallRecipient.getEscalationDelay());
        // Not yet due for escalation.
        if(escalation.equals(BAbsTime.now()) || escalation.isAfter(BAbsTime.now())) continue OBJECT_ITERATOR;
      }

      // Selects the next level above the stored priority. With stored priority 1 and contacts at
      // 1, 2, 2 and 3, both priority-2 contacts are selected.
      BOnCallContact[] cons = findNextContacts(records[i].getAlarmData().geti(ON_CALL_PRIORITY, -1));
      if(OnCallToolkit.log.isTraceOn()){
        try{
          OnCallToolkit.log.trace("Escalating alarm : "
            + records[i].getUuid()
            .encodeToString());
        }
        catch(Exception e){}
      }

      doRouteAlarm(records[i], cons, onCallRecipient);
    }
}

/**
 * Walks children in their current order and ignores contacts whose status is not ok. The first ok
 * contact above listPriority fixes autoPri. Later contacts with that priority are added, and the
 * first higher priority ends the walk. This assumes children are kept in ascending priority by
 * doReorderContacts.
 */
private final BOnCallContact[] findNextContacts(int listPriority){
  BOnCallContact[] contacts = (BOnCallContact[])getChildren(BOnCallContact.class);
  Array array = new Array(BOnCallContact.class);

  // Find the on calls to route
  int autoPri = -1; // Initialize the next priority to route
  for(int i = 0; i < contacts.length; i++){
    if(contacts[i].getStatus().isOk()){
      if(autoPri > -1){
        // At this priority and on, define the users to route.
        if(contacts[i].getPriority() == autoPri) array.add(contacts[i]);
        else if(contacts[i].getPriority() > autoPri) break;
      }
      else if(contacts[i].getPriority() > listPriority){
        autoPri = contacts[i].getPriority();
        array.add(contacts[i]);
      }
    }
  }
  return (BOnCallContact[])array.trim();
}

/**
 * Sorts the children and applies the order with reorderContext, which reordered ignores. The
 * service is then notified with this list's name.
 */
public final void doReorderContacts(){
  if(OnCallToolkit.log.isTraceOn())
    OnCallToolkit.log.trace("Reordering Contacts");
  BOnCallContact[] contacts = sort((BOnCallContact[])getChildren(BOnCallContact.class));
  Property[] props = new Property[contacts.length];
  for(int i = 0; i < contacts.length; i++){
    props[i] = contacts[i].getPropertyInParent();
  }
  reorder(props, reorderContext);

  BOnCallService.getInstance().callListMatchClearAndEscalate(BString.make(getName()));
}

/**
 * Compared by identity in reordered, so only this instance marks reorders made by the list itself.
 */
private static final Context reorderContext = new BasicContext();

// We need a local ticket to cancel a startReorder timer
private Object reorderMon = new Object();
/**
 * Holds the pending reorder, if any. It is only read or written while holding reorderMon.
 */
private Clock.Ticket reorderTicket = null;

/**
 * Debounces changes. Each call cancels the pending ticket and schedules the reorderContacts action
 * one second out, so a burst of adds or renames produces one reorder.
 */
final void startReorderTimer(){
  synchronized(reorderMon){
    if(reorderTicket != null) reorderTicket.cancel();

    // Reorder one second after the last change.
    reorderTicket = Clock.schedule(this, BRelTime.make(1000L), reorderContacts, null);
  }
}

/**
 * Sort on call contacts prioritized by priority and then rotation marker.
 */
private final BOnCallContact[] sort(BOnCallContact[] contacts){
  // An empty array is returned as is.
  if(contacts.length == 0) return contacts;

  PriorityComparable[] comparables = PriorityComparable.makeArray(contacts);
  SortUtil.sort(comparables);

  // Collect the distinct priorities in ascending order.
  Array array = new Array(Integer.class);
  // Because comparables are sorted ascending, adding a value only when it differs from the
  // previous one yields each priority once, in ascending order.
  int priority = -1;
  for(int i = 0; i < comparables.length; i++){
    if(priority != -1){
      if(comparables[i].c.getPriority() != priority) array.add(new Integer(comparables[i].c.getPriority()));
    }
    else array.add(new Integer(comparables[i].c.getPriority()));
    priority = comparables[i].c.getPriority();
  }

  Integer[] priorities = (Integer[])array.trim();

  Array contactsByPriority = new Array(BOnCallContact.class);
  for(int i = 0; i < comparables.length; i++)
    contactsByPriority.add(comparables[i].c);

  array = new Array(BOnCallContact.class);
  // Groups contacts by each distinct priority and sorts each group by rotation marker. For
  // example, (2,m0), (1,m3), (1,m1) becomes (1,m1), (1,m3), (2,m0).
  for(int i = 0; i < priorities.length; i++){
    final int fpriority = priorities[i];

    // Select the contacts of this priority.
    BOnCallContact[] priorityContacts = (BOnCallContact[])contactsByPriority.filter(
      new IFilter(){

        public boolean accept(Object o){
          BOnCallContact contact = (BOnCallContact)o;
          return (contact.getPriority() == fpriority);
        }
      }).trim();

    // Now sort each list by rotation markers
    RotationMarkerComparable[] markers = RotationMarkerComparable.makeArray(priorityContacts);
    SortUtil.sort(markers);

    for(int j = 0; j < markers.length; j++){
      array.add(markers[j].c);
    }
  }

  return (BOnCallContact[])array.trim();
}

/**
 * Orders contacts by ascending priority.
 */
private static class PriorityComparable implements Comparable{

  /**
   * Wraps each contact so SortUtil can order them by priority.
   */
  private static final PriorityComparable[] makeArray(BOnCallContact[] c){
    PriorityComparable[] a = new PriorityComparable[c.length];
    for(int i = 0; i < a.length; i++){
      a[i] = new PriorityComparable(c[i]);
    }
    return a;
  }

  private PriorityComparable(BOnCallContact c){
    this.c = c;
  }

  private BOnCallContact c;

  /**
   * A null or foreign object compares as smaller than this one. Equal priorities compare as 0.
   */
  public int compareTo(Object o){
    if(o == null) return 1;
    if(o instanceof PriorityComparable){
      BOnCallContact c2 = ((PriorityComparable)o).c;
      if(c2.getPriority() == c.getPriority()) return 0;
      if(c2.getPriority() < c.getPriority()) return 1;

      return -1;
    }
    return 1;
  }
}

/**
 * Orders contacts by ascending rotation marker.
 */
private static class RotationMarkerComparable implements Comparable{

  /**
   * Wraps each contact so SortUtil can order them by rotation marker.
   */
  private static final RotationMarkerComparable[] makeArray(BOnCallContact[] c){
    RotationMarkerComparable[] a = new RotationMarkerComparable[c.length];
    for(int i = 0; i < a.length; i++){
      a[i] = new RotationMarkerComparable(c[i]);
    }
    return a;
  }

  private RotationMarkerComparable(BOnCallContact c){
    this.c = c;
  }

  private BOnCallContact c;

  /**
   * Same rule as PriorityComparable, applied to rotation markers.
   */
  public int compareTo(Object o){
    if(o == null) return 1;
    if(o instanceof RotationMarkerComparable){
      BOnCallContact c2 = ((RotationMarkerComparable)o).c;
      if(c2.getRotationMarker() == c.getRotationMarker()) return 0;
      if(c2.getRotationMarker() < c.getRotationMarker()) return 1;

      return -1;
    }
    return 1;
  }
}

/**
 * Only the first faulted contact sets lastFaultCause. The last setStatus clears the fault bit when
 * no contact is faulted, but lastFaultCause keeps its old text. Every contact's disabled status is
 * refreshed on the way.
 */
final void updateStatus(){
  BOnCallContact[] contacts = (BOnCallContact[])getChildren(BOnCallContact.class);
  boolean faulted = false;
  for(int i = 0; i < contacts.length; i++){
    if(!faulted && contacts[i].getStatus().isFault()){
      faulted = true;
      setStatus(BStatus.makeFault(getStatus(), true));
      setLastFaultCause(contacts[i].getName()  + ": " + contacts[i].getLastFaultCause());
    }
    contacts[i].updateDisabledStatus();
  }

  setStatus(BStatus.makeFault(getStatus(), faulted));
}

/**
 * Each contact takes the priority and rotation marker of the contact after it;
 * the last contact takes those of the first.
 */
public final void doRotate() throws Exception{
  // Reorders first when running, so the rotation works on sorted children.
  if(this.isRunning()) doReorderContacts();
  BOnCallContact[] cons = (BOnCallContact[])getChildren(BOnCallContact.class);
  if(cons.length == 0) return;

  int thisPri = cons[0].getPriority();
  int thisRm = cons[0].getRotationMarker();
  int lastPri;
  int lastRm;

  // Walks backward while carrying the values of the contact just visited. With A(1,0), B(2,0),
  // C(3,0), C takes A's (1,0), B takes C's (3,0), and A takes B's (2,0).
  for(int i = cons.length - 1; i >= 0; i--){
    lastPri = thisPri;
    lastRm = thisRm;
    thisPri = cons[i].getPriority();
    thisRm = cons[i].getRotationMarker();

    // Make the priority and rotation changes.
    cons[i].setRotationMarker(lastRm);
    // Priority is written with ROTATE_CONTEXT rather than through the normal setter.
    cons[i].setInt(BOnCallContact.priority, lastPri, BOnCallContact.ROTATE_CONTEXT);
  }

  // Posts a reorder to the worker so the rotated priorities are sorted again.
  reorderContacts();
}

/**
 * Returns the distinct priorities of non-disabled contacts whose user ord equals user, joined by
 * commas, such as "1,3". The order follows the HashSet. An empty string means none match.
 */
public final String getPriorityList(BOrd user){
  BOnCallContact[] contacts = (BOnCallContact[])getChildren(BOnCallContact.class);
  Set lp = new HashSet();
  for(int i = 0; i < contacts.length; i++){
    if(!contacts[i].getUser().equals(user)) continue;
    if(contacts[i].getStatus().isDisabled()) continue;
    lp.add(new Integer(contacts[i].getPriority()));
  }
  StringBuffer buf = new StringBuffer();
  Object[] array = lp.toArray();
  for(int i = 0; i < array.length; i++){
    if(i > 0) buf.append(",");
    buf.append(array[i].toString());
  }
  return buf.toString();
}

public final void spy(SpyWriter out)
 throws Exception{
  // Lists this list's open, unacknowledged alarms only while running. Each row shows time left
  // until escalation, or "Expired".
  if(isRunning()){
    StringBuffer buf = new StringBuffer();
    buf.append("alarm:|bql:select from openAlarms where not isAcknowledged");
    buf.append(" and ");
    buf.append("alarmData" + "." + ON_CALL_LIST);
    buf.append(" = '" + getName() + "'");
    BOrd query = BOrd.make(buf.toString());
    Cursor cursor = ((BICollection)query.get(this)).cursor();

    out.startTable(true);
    out.w("<tr>").
      th("On Call Recipient").
      th("On Call Contact").
      th("On Call Priority").
      th("Start Time").
      th("End Time").
      th("Remaining").
      th("Source").
      th("State").
      th("Uuid").w("</tr>\n");

    while(cursor.next()){
      BAlarmRecord al = (BAlarmRecord)cursor.get();
      String recipient = al.getAlarmData().gets("OnCallRecipient", "");
      // Alarms without a recipient name, or whose named recipient is not found under the alarm
      // service, get no row.
      if(recipient.length() <= 0) continue;

      BOrd rOrd = BOrd.make(
        "service:alarm:AlarmService|bql:select from onCall:OnCallRecipient where name = '" + recipient + '\'');
      BICollection collection = (BICollection)rOrd.get(this);
      BObject[] aRecipients = collection.toList().list();
      if(aRecipients.length <= 0) continue;
      BOnCallRecipient aOnCallRecipient = (BOnCallRecipient)aRecipients[0];

      BAbsTime t = (BAbsTime)al.getAlarmData().get("OnCallStartTime");
      BAbsTime escalationTime = null;
      if(t != null) escalationTime = t.add(aOnCallRecipient.getEscalationDelay());

      // Alarms with no start time, or whose escalation time has passed, fall to the Expired row.
      if(escalationTime != null && (escalationTime.equals(BAbsTime.now()) || escalationTime.isAfter(BAbsTime.now()))){
        BRelTime timeRemaining = BAbsTime.now().delta(escalationTime);
        out.w("<tr>");
        out.td(al.getAlarmData().gets("OnCallRecipient", "")); //Recipient
        out.td(al.getAlarmData().gets("OnCallContact", "")); //Contact
        out.td(String.valueOf(al.getAlarmData().geti("OnCallListPriority", -1))); //priority
        out.td(t.toTimeString(null)); //startDate
        out.td(escalationTime.toTimeString(null));
        out.td(timeRemaining);
        out.td(al.getSource());
        out.td(al.getSourceState());
        out.td(al.getUuid());
        out.w("</tr>\n");
      }
      else{
        out.w("<tr>");
        out.td(al.getAlarmData().gets("OnCallRecipient", "")); //Recipient
        out.td(al.getAlarmData().gets("OnCallContact", "")); //Contact
        out.td(String.valueOf(al.getAlarmData().geti("OnCallListPriority", -1))); //priority
        out.td("Expired");
        out.td("Expired");
        out.td("Expired");
        out.td(al.getSource());
        out.td(al.getSourceState());
        out.td(al.getUuid());
        out.w("</tr>\n");
      }
    }

    out.endTable();
    out.w("<br />");
  }
  super.spy(out);
}

/**
 * Keys written into alarm data by doRouteAlarm. spy reads the same values as literal strings.
 */
static final String ON_CALL_RECIPIENT = "OnCallRecipient";
static final String ON_CALL_CONTACT = "OnCallContact";
static final String ON_CALL_USER = "OnCallUser";
static final String ON_CALL_START_TIME = "OnCallStartTime";
static final String ON_CALL_LIST = "OnCallList";
static final String ON_CALL_PRIORITY = "OnCallListPriority";

}
