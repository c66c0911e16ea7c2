package javax.baja.sys;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.util.BFolder;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tridium.sys.TestHome;

import auto.LoggedComponent;

/**
 * Property get/set and the events that changes fire: the component's own callbacks first,
 * then its subscribers, filtered by their event masks.
 */
public class ComponentEventTest
{
  @BeforeClass public static void boot() throws Exception { TestHome.boot(); }

  /** A subscriber that logs its events into a shared list. */
  static class Recorder extends Subscriber
  {
    /**
     * Callbacks and subscriber events share the list so their order can be checked.
     */
    final List<String> log;
    final List<BComponentEvent> events = new ArrayList<>();
    Recorder(List<String> log) { this.log = log; }
    public void event(BComponentEvent e)
    {
      events.add(e);
      log.add("event " + BComponentEvent.idToString(e.getId()) + " " + e.getSlotName() + "=" + e.getValue());
    }
  }

  @Test public void setStoresTheValueAndFiresChangedOnlyOnARealChange()
  {
    List<String> log = new ArrayList<>();
    LoggedComponent c = new LoggedComponent(log);
    Property p = c.add("x", BInteger.make(1));
    // Drops the entries of the add.
    log.clear();

    // Only the first set changes 1 to 2. The next two set the equal value 2 and must fire nothing.
    c.set(p, BInteger.make(2));
    c.setInt(p, 2);
    c.set("x", BInteger.make(2));
    assertEquals(2, c.getInt(p));
    assertEquals(BInteger.make(2), c.get("x"));
    assertEquals("[changed x]", log.toString());

    c.setInt(p, 3);
    assertEquals(3, c.getInt(p));
    // 2 to 3 is a real change, so a second entry appears.
    assertEquals(2, log.size());

    // a change inside a struct is a change of the struct's property in the component
    BLink link = new BLink(BOrd.make("h:1"), "out", "in", true);
    // The link is added as a property; changing it later must fire on "lnk".
    c.add("lnk", link);
    log.clear();
    // The struct's change fires as a change of its property in the component.
    link.setEnabled(false);
    assertEquals("[changed lnk]", log.toString());

    // a component value replaced by set is unparented
    BFolder f1 = new BFolder(), f2 = new BFolder();
    // Setting f2 over f1 must unparent f1 and parent f2.
    Property fp = c.add("f", f1);
    c.set(fp, f2);
    assertNull(f1.getParent());
    assertSame(c, f2.getParent());
    // Setting an unknown slot name throws.
    try { c.set("nope", BInteger.make(1)); fail(); } catch (NoSuchSlotException e) {}
  }

  @Test public void callbacksRunBeforeSubscribersWhichSeeEachKindOfEvent()
  {
    List<String> log = new ArrayList<>();
    LoggedComponent c = new LoggedComponent(log);
    Recorder r = new Recorder(log);
    r.subscribe(c);
    assertTrue(c.isSubscribed());
    // The component's callback fires when its first subscriber comes.
    assertEquals("[subscribed]", log.toString());
    log.clear();

    Property p = c.add("x", BInteger.make(1));
    c.setInt(p, 5);
    c.rename(p, "y");
    c.setFlags(p, Flags.HIDDEN);
    c.remove(p);
    // Each callback comes before the subscriber's event. A rename carries the old name, a flag
    // change carries null, and a removal carries the last value, 5. Quotes are stripped from the
    // values.
    assertEquals("[added x, event propertyAdded x=1,"
      + " changed x, event propertyChanged x=5,"
      + " renamed x>y, event propertyRenamed y=x,"
      + " flags y, event flagsChanged y=null,"
      + " removed y=5, event propertyRemoved y=5]",
      log.toString().replace("\"", ""));
    assertSame(c, r.events.get(0).getSourceComponent());

    Topic t = (Topic)c.add("t", new BTopic()).asProperty();
    log.clear();
    c.fire(t, BString.make("boom"));
    assertEquals(BComponentEvent.TOPIC_FIRED, r.events.get(r.events.size() - 1).getId());
    assertEquals("boom", r.events.get(r.events.size() - 1).getValue().toString());

    log.clear();
    r.unsubscribe(c);
    assertFalse(c.isSubscribed());
    c.add("z", BInteger.make(1));
    // After unsubscribing, only the component's own callbacks fire.
    assertEquals("[unsubscribed, added z]", log.toString());
  }

  @Test public void theMaskFiltersEventsAndChildrenReportTheirOwnChanges()
  {
    List<String> log = new ArrayList<>();
    BComponent parent = new BComponent();
    BFolder child = new BFolder();
    Property cp = parent.add("child", child);
    Property p = parent.add("x", BInteger.make(1));

    Recorder onlyChanges = new Recorder(log);
    // With only PROPERTY_CHANGED in the mask, adding y is not delivered.
    onlyChanges.setMask(BComponentEventMask.make(new int[] { BComponentEvent.PROPERTY_CHANGED }));
    onlyChanges.subscribe(parent);
    parent.setInt(p, 2);
    parent.add("y", BInteger.make(1));
    assertEquals(1, onlyChanges.events.size());
    assertEquals(BComponentEvent.PROPERTY_CHANGED, onlyChanges.events.get(0).getId());

    Recorder self = new Recorder(log);
    // The child's subscriber sees the parent's rename of the child as COMPONENT_RENAMED with the
    // old name as value.
    self.setMask(BComponentEventMask.SELF_EVENTS);
    self.subscribe(child);
    parent.rename(cp, "kid");
    assertEquals(1, self.events.size());
    BComponentEvent e = self.events.get(0);
    assertEquals(BComponentEvent.COMPONENT_RENAMED, e.getId());
    assertSame(child, e.getSourceComponent());
    assertEquals("child", e.getValue().toString());
  }

  @Test public void eventMaskIncludesItsIdsAndRoundTripsAsHex() throws Exception
  {
    BComponentEventMask m = BComponentEventMask.make(new int[] { BComponentEvent.PROPERTY_ADDED, BComponentEvent.TOPIC_FIRED });
    assertTrue(m.includes(BComponentEvent.TOPIC_FIRED));
    assertFalse(m.includes(BComponentEvent.PROPERTY_CHANGED));
    // An id out of range such as -1 is never included.
    assertFalse(m.includes(-1));
    // The mask encodes to a hex string and decodes back to an equal mask.
    assertEquals("22", m.encodeToString());
    assertEquals(m, m.decodeFromString("22"));
    assertTrue(BComponentEventMask.PROPERTY_EVENTS.includes(BComponentEvent.RECATEGORIZED));
    assertFalse(BComponentEventMask.PROPERTY_EVENTS.includes(BComponentEvent.COMPONENT_ADDED));
    assertTrue(BComponentEventMask.ALL_EVENTS.includes(BComponentEvent.COMPONENT_ADDED));
    // MAX_ID is past the valid ids and is rejected.
    try { BComponentEventMask.make(new int[] { BComponentEvent.MAX_ID }); fail(); } catch (IllegalArgumentException e) {}
    // Text that is not hex fails to decode with an IOException.
    try { m.decodeFromString("xyz"); fail(); } catch (java.io.IOException e) {}
  }
}
