package javax.baja.sys;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.BRunnableJob;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tridium.sys.TestHome;

import auto.TwiceAction;

/**
 * Actions: frozen ones dispatch to their do-method, dynamic ones to their BAction; a throw
 * comes back wrapped; an async action is queued and run later by the engine.
 */
public class ActionTest
{
  @BeforeClass public static void boot() throws Exception { TestHome.boot(); }

  @Test public void frozenActionsRunTheirDoMethods()
  {
    BRunnableJob job = new BRunnableJob();
    job.log().message("hello");
    // The frozen readLog action returns the encoded log as a BString.
    BValue log = job.invoke(BJob.readLog, null);
    assertEquals(BString.TYPE, log.getType());
    assertEquals(job.log().encode(), log.toString());

    // cancel only turns a running job into a canceling one
    job.cancel();
    // The job is not running, so its state stays unknown.
    assertEquals(BJobState.unknown, job.getJobState());
    job.setJobState(BJobState.running);
    job.invoke(BJob.cancel, null);
    assertEquals(BJobState.canceling, job.getJobState());
    // A canceling job is no longer alive.
    assertFalse(job.isAlive());

    // dispose removes the job from its parent
    BComponent parent = new BComponent();
    parent.add("job", job);
    job.dispose();
    assertNull(parent.getSlot("job"));
  }

  @Test public void dynamicActionsTakeTheirArgumentAndReturnTheirResult()
  {
    BComponent c = new BComponent();
    Action a = c.add("twice", new TwiceAction(null)).asAction();
    assertTrue(a.isAction() && a.isDynamic());
    assertEquals(BInteger.TYPE, a.getParameterType());
    assertEquals(BInteger.TYPE, a.getReturnType());
    assertSame(a, c.getAction("twice"));
    // TwiceAction's default is 21, and invoking with it gives 42.
    assertEquals(BInteger.make(21), c.getActionParameterDefault(a));

    assertEquals(BInteger.make(42), c.invoke(a, c.getActionParameterDefault(a)));
    try
    {
      // The action throws on a negative argument; the caller gets an ActionInvokeException with
      // that cause.
      c.invoke(a, BInteger.make(-1));
      fail();
    }
    catch (ActionInvokeException e)
    {
      assertEquals("negative", e.getCause().getMessage());
    }
  }

  @Test public void anAsyncActionIsQueuedAndRunByTheEngine() throws Exception
  {
    final Thread caller = Thread.currentThread();
    final Thread[] ranOn = new Thread[1];
    final CountDownLatch done = new CountDownLatch(1);
    BComponent c = new BComponent();
    // Flags.ASYNC queues the action instead of running it in invoke.
    Action a = c.add("twice", new TwiceAction(() -> { ranOn[0] = Thread.currentThread(); done.countDown(); }), Flags.ASYNC).asAction();

    // An async invoke returns null at once, before the action runs.
    assertNull(c.invoke(a, BInteger.make(1)));
    assertTrue("the engine never ran the action", done.await(10, TimeUnit.SECONDS));
    // The action ran on a thread other than the caller's.
    assertNotSame(caller, ranOn[0]);
  }
}
