package com.tridium.oncall.test;

import static com.tridium.oncall.test.OnCallJobs.*;
import static org.junit.Assert.*;

import javax.baja.alarm.BAlarmClass;
import javax.baja.history.BHistoryService;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.LinkCheck;
import javax.baja.user.BUser;

import com.tridium.history.audit.BAuditHistoryService;
import com.tridium.history.audit.BAuditRecord;
import com.tridium.oncall.BOnCallContact;
import com.tridium.oncall.BOnCallList;
import com.tridium.oncall.BOnCallRecipient;
import com.tridium.oncall.BOnCallSchedule;
import com.tridium.platform.BSystemPlatformService;

/**
 * The rules the on-call routing rests on, run in the booted runtime on a station mounted as in
 * {@link OnCallJobs}.
 */
public final class OnCallRules
{
  /**
   * A substring match on the uuid string, so any line of the user's inbox that names this alarm
   * counts.
   */
  static boolean has(String user, BAlarmRecord r)
  {
    return inbox(user).contains(r.getUuid().toString());
  }

  /**
   * The schedule's output picks the call list of that ordinal (here through the schedule's
   * override input, so that no clock has to pass): the list turns active and the recipient
   * names it; a list that another recipient's schedule still picks stays active; an ordinal of
   * no list leaves nobody on call and the alarm reaches no one until a list takes over, which
   * then gets every unacknowledged alarm of the recipient's classes (an acknowledged one stays
   * with its shift); a disabled recipient drops alarms.
   */
  public static void shiftSelection() throws Exception
  {
    mount(new String[] { "alice", "bob" }, new String[] { "dayShift", "nightShift" });
    contact("dayShift", "alice", 1);
    contact("nightShift", "bob", 1);
    BAlarmClass fire = new BAlarmClass();
    alarms.add("fire", fire);
    BOnCallRecipient other = new BOnCallRecipient();
    // The second recipient picks the day shift by default, which keeps that list active after this
    // recipient moves to the night shift.
    other.getOnCallListSchedule().setDefaultOutput(ordinal(1));
    alarms.add("fireOnCall", other);
    // Only fire alarms reach the second recipient, so alarms raised here reach alice only through
    // this recipient's own list.
    other.linkTo(fire, BAlarmClass.alarm, BAlarmRecipient.routeAlarm);
    final BOnCallSchedule s = onCall.getOnCallListSchedule();
    s.setDefaultOutput(ordinal(1));
    start();
    await("the day shift on call", () -> list("dayShift").getActive() && onCall.getOnCallList().equals("dayShift"));
    BEnumRange range = (BEnumRange)s.getFacets().get("range");
    assertEquals("the schedule's range names the lists", "dayShift", range.getTag(1));
    assertEquals("nightShift", range.getTag(2));

    s.setIn(ordinal(2));
    await("the night shift on call", () -> list("nightShift").getActive() && onCall.getOnCallList().equals("nightShift"));
    assertTrue("still the other recipient's shift", list("dayShift").getActive());
    BAlarmRecord a = raise(addPoint("p1"));
    await("bob's copy", () -> has("bob", a));
    assertFalse("only the recipient's own classes", has("alice", a));

    // Ordinal 9 names no call list.
    s.setIn(ordinal(9));
    await("nobody on call", () -> onCall.getOnCallList().equals("") && !list("nightShift").getActive());
    await("the hand-over cleared the alarm's list", () -> data(a, "OnCallList").equals(""));
    BAlarmRecord b = raise(addPoint("p2"));
    // Absence cannot be awaited; the fixed wait gives routing time to deliver before the check.
    Thread.sleep(300);
    assertFalse(has("alice", b) || has("bob", b));
    assertEquals("", data(b, "OnCallList"));

    s.setIn(ordinal(1));
    await("the day shift takes both open alarms", () -> has("alice", a) && has("alice", b));
    assertEquals("dayShift", data(a, "OnCallList"));
    assertEquals("dayShift", data(b, "OnCallList"));

    // The stored record is acknowledged, not b, because the hand-overs changed the stored data
    // after b was raised.
    alarms.ackAlarm((BAlarmRecord)alarms.getAlarmDb().getRecord(b.getUuid()).newCopy());
    // The ack must be stored before the next hand-over, or b would move to the night shift too.
    await("the ack stored", () -> alarms.getAlarmDb().getRecord(b.getUuid()).isAcknowledged());
    s.setIn(ordinal(2));
    await("the night shift takes the open alarm", () -> data(a, "OnCallList").equals("nightShift"));
    assertEquals("an acknowledged alarm stays with its shift", "dayShift", data(b, "OnCallList"));

    onCall.setEnabled(new BStatusBoolean(false));
    BAlarmRecord c = raise(addPoint("p3"));
    Thread.sleep(300);
    assertFalse("a disabled recipient drops alarms", has("alice", c) || has("bob", c));
    stop();
  }

  /**
   * Renaming a call list renames its tag in every schedule's range; deleting one removes the
   * schedule events that pick it, and a new list never gets its ordinal again.
   */
  public static void listEdits() throws Exception
  {
    mount(new String[] { "alice", "bob" }, new String[] { "dayShift", "nightShift" });
    final BOnCallSchedule s = onCall.getOnCallListSchedule();
    // Night shift all day except 8:00 to 17:00 on each of the seven weekdays, when the day shift
    // is picked.
    s.setDefaultOutput(ordinal(2));
    for (int i = 0; i < 7; ++i)
      assertTrue(s.getWeek().get(BWeekday.make(i)).add(BTime.make(8, 0, 0), BTime.make(17, 0, 0), ordinal(1)));
    start();
    // The clock may fall in or out of the day events, so any list will do.
    await("a list on call", () -> !onCall.getOnCallList().equals(""));

    service.rename(service.getProperty("nightShift"), "lateShift");
    await("the new tag", () -> "lateShift".equals(((BEnumRange)s.getFacets().get("range")).getTag(2)));

    // Removing the day shift removes every event, leaving the default night shift, renamed
    // lateShift, on call all day.
    service.remove("dayShift");
    await("the day events removed", () ->
    {
      for (int i = 0; i < 7; ++i)
        if (s.getWeek().get(BWeekday.make(i)).getDay().getTimesInOrder().length != 0) return false;
      return true;
    });
    await("the late shift on call all day", () -> onCall.getOnCallList().equals("lateShift"));
    assertFalse(((BEnumRange)s.getFacets().get("range")).isOrdinal(1));

    BOnCallList added = new BOnCallList();
    service.add("weekendShift", added);
    // Ordinals 1 and 2 were given out, so the next is 3 even though 1 is free again.
    assertEquals("ordinals are not reused", 3, added.getOrdinal());
    stop();
  }

  /**
   * An alarm goes to every contact of the lowest priority at once; once the escalation delay
   * has passed unacknowledged it goes to the next priority (audited when the service says so),
   * and it stays there when no priority is left. An acknowledged alarm is not escalated.
   */
  public static void escalation() throws Exception
  {
    mount(new String[] { "alice", "carol", "bob" }, new String[] { "dayShift" });
    BComponent services = station.get("Services").asComponent();
    services.add("PlatformService", new BSystemPlatformService());
    services.add("HistoryService", new BHistoryService());
    // The escalation's audit record is read back from this service.
    BAuditHistoryService audit = new BAuditHistoryService();
    services.add("AuditHistoryService", audit);
    service.setAuditAlarmEscalation(true);
    contact("dayShift", "alice", 1);
    contact("dayShift", "carol", 1);
    contact("dayShift", "bob", 2);
    onCall.getOnCallListSchedule().setDefaultOutput(ordinal(1));
    // The escalation falls about 3 seconds after the alarm is raised, noticed within one 200 ms
    // check.
    onCall.setEscalationDelay(BRelTime.makeSeconds(3));
    onCall.setCheckEscalationDelay(BRelTime.make(200));
    start();
    await("the list on call", () -> list("dayShift").getActive());

    final BAlarmRecord a = raise(addPoint("p1"));
    await("the first priority", () -> has("alice", a) && has("carol", a));
    assertFalse(has("bob", a));
    assertEquals("1", data(a, "OnCallListPriority"));
    assertEquals("alice, carol", data(a, "OnCallUser"));
    final BAlarmRecord acked = raise(addPoint("p2"));
    await("the first priority", () -> has("alice", acked));
    // Acknowledged well inside the 3 second delay, so this alarm must never reach bob.
    alarms.ackAlarm((BAlarmRecord)alarms.getAlarmDb().getRecord(acked.getUuid()).newCopy());

    await("the escalation", () -> has("bob", a));
    assertEquals("2", data(a, "OnCallListPriority"));
    assertEquals("bob", data(a, "OnCallUser"));
    BAuditRecord rec = (BAuditRecord)audit.getLastRecord();
    assertEquals("Escalated", rec.getOperation());
    assertEquals(a.getUuid().toString(), rec.getTarget());
    assertEquals("2", rec.getValue());
    // The audit names the contact the alarm went to, not the user alone.
    assertEquals("bob_bobInbox", rec.getUserName());

    // Several 200 ms checks pass here; with no priority after 2 the alarm must stay with bob.
    Thread.sleep(1500);
    assertEquals("no priority left: bob keeps it", "2", data(a, "OnCallListPriority"));
    // Bob's inbox holds one line: the escalated alarm once and the acknowledged one never.
    assertEquals("one copy each", 1, inbox("bob").split("\n").length);
    assertFalse("acknowledged: not escalated", has("bob", acked));
    stop();
  }

  /**
   * A contact is named after its user and its alarm recipient and faults (and faults its list)
   * while either is unset or not found, and is then skipped; so is a contact whose user is
   * disabled. The user service tells the contacts of such changes (and of a user removed)
   * through its user events.
   */
  public static void contacts() throws Exception
  {
    mount(new String[] { "alice", "bob", "carol" }, new String[] { "dayShift" });
    BOnCallContact alice = contact("dayShift", "alice", 1);
    // A second contact for the same user and recipient gets a numeric suffix on its name.
    BOnCallContact twin = contact("dayShift", "alice", 3);
    // Priority 1 with no user set.
    BOnCallContact noUser = new BOnCallContact(1);
    noUser.setUserAlarmRecipient(alice.getUserAlarmRecipient());
    list("dayShift").add("noUser", noUser);
    BOnCallContact lost = contact("dayShift", "bob", 1);
    lost.setUserAlarmRecipient(javax.baja.naming.BOrd.make("station:|slot:/nowhere"));
    BOnCallContact carol = contact("dayShift", "carol", 2);
    onCall.getOnCallListSchedule().setDefaultOutput(ordinal(1));
    start();
    await("the list on call", () -> list("dayShift").getActive());

    assertEquals("alice_aliceInbox", alice.getName());
    assertEquals("alice_aliceInbox1", twin.getName());
    assertTrue(noUser.getStatus().isFault());
    assertEquals("User is set to null", noUser.getLastFaultCause());
    assertEquals("null_aliceInbox", noUser.getName());
    assertTrue(lost.getStatus().isFault());
    assertEquals("Could not find Alarm Recipient", lost.getLastFaultCause());
    assertTrue(list("dayShift").getStatus().isFault());
    // The list takes its fault cause from a faulted contact.
    assertTrue(list("dayShift").getLastFaultCause().endsWith(": User is set to null"));

    final BAlarmRecord a = raise(addPoint("p1"));
    await("alice's copy", () -> has("alice", a));
    // Alice, noUser and lost share priority 1; the two faulted ones get no copy.
    assertEquals("the faulted contacts are skipped", "alice_aliceInbox", data(a, "OnCallContact"));

    BUser aliceUser = (BUser)users.get("alice");
    aliceUser.setEnabled(false);
    await("alice's contacts disabled", () -> alice.getStatus().isDisabled() && twin.getStatus().isDisabled());
    final BAlarmRecord b = raise(addPoint("p2"));
    // With every priority 1 contact disabled or faulted, the alarm goes straight to carol at
    // priority 2.
    await("carol's copy", () -> has("carol", b));
    assertFalse(has("alice", b));
    aliceUser.setEnabled(true);
    await("alice's contact enabled again", () -> alice.getStatus().isOk());

    users.remove("carol");
    // the contact's status is set before its fault cause
    await("carol's contact faulted", () -> carol.getStatus().isFault() && !carol.getLastFaultCause().isEmpty());
    assertEquals("Could not find User", carol.getLastFaultCause());
    stop();
  }

  /**
   * Only an alarm class may feed an on-call recipient, and one class feeds one on-call recipient
   * only. Rotating a list moves each contact to the priority of the next one.
   */
  public static void linksAndRotation() throws Exception
  {
    mount(new String[] { "alice", "bob", "carol" }, new String[] { "dayShift" });
    BOnCallContact a = contact("dayShift", "alice", 1);
    BOnCallContact b = contact("dayShift", "bob", 2);
    BOnCallContact c = contact("dayShift", "carol", 3);
    BOnCallRecipient second = new BOnCallRecipient();
    alarms.add("second", second);
    start();

    // A new class feeds no recipient yet, so the link is allowed.
    LinkCheck ok = second.checkLink(new BAlarmClass(), BAlarmClass.alarm, BAlarmRecipient.routeAlarm, null);
    assertTrue(ok.isValid());
    // hvac already feeds an on-call recipient, so a second one is refused.
    LinkCheck taken = second.checkLink(hvac, BAlarmClass.alarm, BAlarmRecipient.routeAlarm, null);
    assertFalse(taken.isValid());
    assertEquals("This alarm class already feeds an on-call recipient", taken.getInvalidReason());
    LinkCheck notAClass = second.checkLink(onCall, BAlarmRecipient.newUnackedAlarm, BAlarmRecipient.routeAlarm, null);
    assertFalse(notAClass.isValid());
    assertEquals("An on-call recipient takes alarms from an alarm class only", notAClass.getInvalidReason());
    // The check restricts only links into routeAlarm.
    assertTrue("other slots are free", second.checkLink(onCall, BOnCallRecipient.enabled, BOnCallRecipient.enabled, null).isValid());

    // Each priority moves up by one and the last wraps to 1: 1, 2, 3 become 2, 3, 1.
    list("dayShift").rotate();
    await("rotated", () -> a.getPriority() == 2 && b.getPriority() == 3 && c.getPriority() == 1);
    // The children are reordered some time after the rotation, so the order is awaited.
    await("reordered by priority", () ->
      ((BOnCallContact[])list("dayShift").getChildren(BOnCallContact.class))[0] == c);
    BOnCallContact[] order = (BOnCallContact[])list("dayShift").getChildren(BOnCallContact.class);
    assertSame(a, order[1]);
    assertSame(b, order[2]);
    stop();
  }
}
