package javax.baja.sys;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.job.BJob;
import javax.baja.job.BRunnableJob;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.user.BUserService;
import javax.baja.util.BConverter;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tridium.sys.TestHome;

import auto.TwiceAction;

/**
 * Links: a link is active while its target runs and its source resolves; an active link
 * carries property values, action arguments and topic events from source to target, and
 * stops when disabled, relinked or its source goes away. LinkCheck says which links may be made.
 */
public class LinkTest
{
  @BeforeClass public static void boot() throws Exception { TestHome.boot(); }

  BComponent root = new BComponent(), p = new BComponent(), q = new BComponent();

  /** p and q with double properties "out" and "in", mounted in a running space. */
  void mount()
  {
    p.add("out", BDouble.make(0));
    p.add("in", BDouble.make(0));
    q.add("in", BDouble.make(0));
    root.add("p", p);
    root.add("q", q);
    BComponentSpace space = new BComponentSpace("test", null, BOrd.make("local:|test:"));
    space.setRootComponent(root);
    root.start();
  }

  double qin() { return q.getDouble(q.getProperty("in")); }

  @Test public void anIndirectLinkResolvesItsSourceByHandleAndCarriesItsValue()
  {
    mount();
    p.setDouble(p.getProperty("out"), 3);
    BLink link = q.makeLink(p, p.getSlot("out"), q.getSlot("in"), null);
    assertEquals(BLink.TYPE, link.getType());
    assertTrue(link.isIndirect());
    assertEquals(p.getHandleOrd(), link.getSourceOrd());
    assertFalse(link.isActive());

    q.add("lnk", link);
    assertTrue(link.isActive());
    assertSame(p, link.getSourceComponent());
    assertEquals(3, qin(), 0);
    assertArrayEquals(new BLink[] { link }, q.getLinks());
    assertEquals(1, p.getKnobCount());
    assertTrue(q.isLinkTarget(q.getSlot("in")));

    p.setDouble(p.getProperty("out"), 4);
    assertEquals(4, qin(), 0);

    // renaming the source slot relinks to the new slot
    p.setDouble(p.getProperty("in"), 7);
    link.setSourceSlotName("in");
    assertTrue(link.isActive());
    assertEquals(7, qin(), 0);
    p.setDouble(p.getProperty("out"), 5);
    assertEquals(7, qin(), 0);

    // a disabled link is inactive and carries nothing
    link.setEnabled(false);
    assertFalse(link.isActive());
    assertEquals(0, p.getKnobCount());
    p.setDouble(p.getProperty("in"), 8);
    assertEquals(7, qin(), 0);
    link.setEnabled(true);
    assertEquals(8, qin(), 0);

    // removing the source removes its links from the target
    root.remove("p");
    assertNull(q.getSlot("lnk"));
    assertFalse(link.isActive());
  }

  @Test public void aLinkWhoseSourceDoesNotResolveStaysInactive()
  {
    mount();
    BLink bad = new BLink(BOrd.make("h:ffff"), "out", "in", true);
    q.add("bad", bad);
    assertFalse(bad.isActive());
    BLink noSlot = new BLink(p.getHandleOrd(), "nope", "in", true);
    q.add("noSlot", noSlot);
    assertFalse(noSlot.isActive());
    assertEquals(0, p.getKnobCount());
  }

  @Test public void directLinksCarryActionArgumentsAndTopicEvents()
  {
    AtomicInteger calls = new AtomicInteger();
    Action src = p.add("src", new TwiceAction(null)).asAction();
    Topic t = (Topic)p.add("t", new BTopic()).asProperty();
    Action sink = q.add("sink", new TwiceAction(calls::incrementAndGet)).asAction();
    Topic fwd = (Topic)q.add("fwd", new BTopic()).asProperty();

    BLink a = q.linkTo("a", p, src, sink);
    assertTrue(a.isDirect() && a.isActive());
    assertEquals(BInteger.make(10), p.invoke(src, BInteger.make(5)));
    assertEquals(1, calls.get());

    // a topic passes its event on to another topic; linked without a check, a topic without
    // an event feeds an action its default argument
    q.linkTo("b", p, t, fwd);
    q.linkTo("c", q, fwd, sink);
    p.fire(t, null);
    assertEquals(2, calls.get());
    q.fire(fwd, null);
    assertEquals(3, calls.get());
  }

  @Test public void aFrozenTargetReturnsToItsDefaultWhenTheLinkGoes()
  {
    BUserService us = new BUserService();
    Property n = p.add("n", BInteger.make(9));
    BLink link = us.linkTo("lnk", p, n, BUserService.maxBadLoginsBeforeLockOut);
    assertEquals(9, us.getMaxBadLoginsBeforeLockOut());
    p.setInt(n, 7);
    assertEquals(7, us.getMaxBadLoginsBeforeLockOut());
    link.deactivate();
    assertEquals(5, us.getMaxBadLoginsBeforeLockOut());
  }

  @Test public void linkCheckRefusesSelfReadonlyValuelessAndUnconvertibleLinks()
  {
    Property d = p.add("d", BDouble.make(0));
    Property s = q.add("s", BString.make(""));
    Property ro = q.add("ro", BDouble.make(0), Flags.READONLY);
    Property rot = q.add("rot", BDouble.make(0), Flags.READONLY | Flags.LINK_TARGET);
    Property d2 = q.add("d2", BDouble.make(0));
    Property i = p.add("i", BInteger.make(0));
    Topic t = (Topic)p.add("t", new BTopic()).asProperty();
    Action act = q.add("act", new TwiceAction(null)).asAction();

    assertTrue(q.checkLink(p, d, d2, null).isValid());
    assertTrue(q.checkLink(p, d, rot, null).isValid());
    assertFalse(q.checkLink(p, d, ro, null).isValid());
    assertFalse(p.checkLink(p, d, d, null).isValid());
    assertFalse(q.checkLink(p, d, s, null).isValid());
    assertFalse(q.checkLink(p, d, act, null).isValid());
    assertFalse(q.checkLink(p, d, null, null).isValid());
    LinkCheck c = q.checkLink(p, d, ro, null);
    assertTrue(c.getInvalidReason(), c.getInvalidReason().contains("readonly"));
    assertTrue(q.checkLink(p, i, act, null).isValid());
    assertFalse(q.checkLink(p, t, d2, null).isValid());
    assertTrue(q.checkLink(new BRunnableJob(), BJob.cancel, d2, null).getInvalidReason().contains("carries no value"));
  }

  @Test public void theNullConverterPassesTheSourceOnUnchanged()
  {
    BConverter c = new BConversionLink().getConverter();
    assertTrue(c.isNull());
    assertEquals(BDouble.make(5), c.convert(BDouble.make(5), BDouble.make(0), null));
  }
}
