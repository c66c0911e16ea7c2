package javax.baja.sys;

import static org.junit.Assert.*;

import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.job.BRunnableJob;
import javax.baja.naming.BOrd;
import javax.baja.util.BFolder;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tridium.sys.TestHome;

/**
 * Slot lookup, kinds and flags of frozen and dynamic slots, and the rules of adding,
 * renaming, reordering and removing dynamic properties.
 */
public class SlotTest
{
  @BeforeClass public static void boot() throws Exception { TestHome.boot(); }

  @Test public void frozenSlotsAreSharedInDeclarationOrderAndLookedUpByNameAndKind()
  {
    BRunnableJob a = new BRunnableJob(), b = new BRunnableJob();
    // Five properties and then three actions, in declaration order; every instance shares the same
    // Slot objects.
    String[] names = { "jobState", "progress", "startTime", "heartbeatTime", "endTime", "cancel", "dispose", "readLog" };
    Slot[] slots = a.getSlotsArray();
    assertEquals(names.length, slots.length);
    for (int i = 0; i < names.length; ++i)
    {
      assertEquals(names[i], slots[i].getName());
      assertTrue(slots[i].isFrozen());
      assertSame(slots[i], b.getSlot(names[i]));
    }
    assertSame(BJob.progress, a.getProperty("progress"));
    assertSame(BJob.cancel, a.getAction("cancel"));
    assertTrue(a.getSlot("cancel").isAction() && !a.getSlot("cancel").isProperty());
    assertNull(a.getSlot("nope"));
    assertEquals(5, a.getPropertiesArray().length);
    assertEquals(3, a.getActionsArray().length);

    SlotCursor c = a.getActions();
    // A fresh cursor sits before the first action, so next() is needed to reach cancel.
    assertTrue(c.next());
    assertSame(BJob.cancel, c.slot());

    assertEquals(BJob.TYPE, BJob.progress.getDeclaringType());
    assertEquals(BInteger.TYPE, BJob.progress.getType());
    assertEquals(BOrd.TYPE, BJobService.submitAction.getReturnType());
    // The parameter type only needs to be a BJob or a subtype of it, not BJob itself.
    assertTrue(BJobService.submitAction.getParameterType().is(BJob.TYPE));
    assertNull(BJob.cancel.getParameterType());
    assertTrue(BJobService.notification.isTopic());
  }

  @Test public void flagsAreDeclaredOnTheSlotAndSetPerInstance()
  {
    BRunnableJob a = new BRunnableJob(), b = new BRunnableJob();
    assertEquals(Flags.READONLY | Flags.SUMMARY, a.getFlags(BJob.jobState));
    assertTrue(Flags.isHidden(a, BJob.readLog));
    assertEquals(BJob.readLog.getDefaultFlags(), a.getFlags(BJob.readLog));

    // setFlags replaces all of the flags on this instance only, so READONLY is gone on a while b
    // keeps the declared READONLY|SUMMARY.
    a.setFlags(BJob.progress, Flags.HIDDEN | Flags.OPERATOR);
    assertTrue(Flags.isHidden(a, BJob.progress));
    assertFalse(Flags.isReadonly(a, BJob.progress));
    assertEquals(Flags.READONLY | Flags.SUMMARY, b.getFlags(BJob.progress));

    BComponent c = new BComponent();
    Property p = c.add("x", BInteger.make(1), Flags.TRANSIENT);
    assertTrue(Flags.isTransient(c, p));
    c.setFlags(p, 0);
    assertEquals(0, c.getFlags(p));

    int mask = Flags.READONLY | Flags.HIDDEN | Flags.OPERATOR | Flags.USER_DEFINED_4;
    assertEquals(mask, Flags.decodeFromString(Flags.encodeToString(mask)));
    // No flags encode to the empty string; any set round-trips through its text.
    assertEquals("", Flags.encodeToString(0));
  }

  @Test public void addingDynamicPropertiesChecksNamesDuplicatesAndParents()
  {
    BComponent c = new BComponent();
    Property p = c.add("a", BString.make("x"));
    assertFalse(p.isFrozen());
    assertEquals("x", c.getString(p));
    assertSame(p, c.getSlot("a"));

    try { c.add("a", BInteger.make(1)); fail(); } catch (DuplicateSlotException e) {}
    // A name may not start with a digit or contain a space, and a component may not be added under
    // itself.
    try { c.add("9a", BInteger.make(1)); fail(); } catch (IllegalNameException e) {}
    try { c.add("a b", BInteger.make(1)); fail(); } catch (IllegalNameException e) {}
    try { c.add("self", c); fail(); } catch (IllegalArgumentException e) {}

    // a trailing '?' or no name gets a unique name
    assertEquals("a1", c.add("a?", BInteger.make(1)).getName());
    assertEquals("a2", c.add("a?", BInteger.make(2)).getName());
    String generated = c.add(null, new BFolder()).getName();
    assertTrue(generated, generated.startsWith("Folder"));

    // a component has one parent; a simple value may be shared
    BFolder child = new BFolder();
    c.add("child", child);
    assertSame(c, child.getParent());
    assertEquals("child", child.getName());
    // A component can have only one parent, but a simple value such as a BString may sit under
    // several.
    try { new BComponent().add("child", child); fail(); } catch (AlreadyParentedException e) {}
    BString shared = BString.make("s");
    new BComponent().add("s", shared);
    c.add("s", shared);

    // frozen slots cannot be removed or renamed
    BRunnableJob job = new BRunnableJob();
    try { job.remove(BJob.progress); fail(); } catch (FrozenSlotException e) {}
    try { job.rename(BJob.progress, "p"); fail(); } catch (FrozenSlotException e) {}
  }

  @Test public void renameReorderAndRemoveDynamicProperties()
  {
    BComponent c = new BComponent();
    Property a = c.add("a", BInteger.make(1));
    Property b = c.add("b", BInteger.make(2));
    BFolder f = new BFolder();
    Property cf = c.add("f", f);

    // A rename keeps the same Property object and its value; renaming to a name already taken is
    // refused.
    c.rename(a, "z");
    assertNull(c.getSlot("a"));
    assertSame(a, c.getSlot("z"));
    assertEquals(1, c.getInt(a));
    try { c.rename(a, "b"); fail(); } catch (DuplicateSlotException e) {}

    c.reorder(new Property[] { cf, b, a });
    assertArrayEquals(new Property[] { cf, b, a }, c.getDynamicPropertiesArray());
    c.reorderToTop(a);
    assertSame(a, c.getDynamicPropertiesArray()[0]);
    // reorder needs every dynamic property; passing two of the three throws.
    try { c.reorder(new Property[] { a, b }); fail(); } catch (ArrayIndexOutOfBoundsException e) {}

    c.remove("f");
    assertNull(c.getSlot("f"));
    // Removing a component property unparents the child; a second remove of the same name throws
    // NoSuchSlotException.
    assertNull(f.getParent());
    assertEquals(2, c.getSlotCount());
    try { c.remove("f"); fail(); } catch (NoSuchSlotException e) {}
  }
}
