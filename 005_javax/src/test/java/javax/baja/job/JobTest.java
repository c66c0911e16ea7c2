package javax.baja.job;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tridium.sys.TestHome;

/**
 * Jobs: the log's one-line item codec, and the end states of a job submitted to a job service.
 */
public class JobTest
{
  @BeforeClass public static void boot() throws Exception { TestHome.boot(); }

  @Test public void logItemsRoundTripThroughOneLineEach() throws Exception
  {
    BAbsTime ts = BAbsTime.make(1234567890123L);
    JobLogItem a = new JobLogItem(JobLogItem.FAILED, ts, "a|b\\c", "line1\nline2\r|x");
    String line = a.encode();
    assertEquals(-1, line.indexOf('\n'));
    JobLogItem b = JobLogItem.decode(line);
    assertEquals(JobLogItem.FAILED, b.getId());
    assertEquals(ts, b.getTimestamp());
    assertEquals("a|b\\c", b.getMessagePattern());
    assertEquals("line1\nline2\r|x", b.getDetailsPattern());
    assertNull(JobLogItem.decode(new JobLogItem(JobLogItem.MESSAGE, ts, "m", null).encode()).getDetailsPattern());
    try { JobLogItem.decode("1|2|only three fields\\|"); fail(); } catch (IllegalArgumentException e) {}

    JobLog log = new JobLog();
    log.start("Saving");
    log.endSuccess("done");
    log.add(a);
    JobLog back = JobLog.decode(log.encode());
    assertEquals(2, back.size());
    assertEquals(JobLogItem.SUCCESS, back.getItem(0).getId());
    assertEquals("Saving; done", back.getItem(0).getMessagePattern());
    assertEquals(a.getDetailsPattern(), back.getItem(1).getDetailsPattern());
  }

  /** Waits until the job has ended. */
  static void awaitEnd(BJob job) throws InterruptedException
  {
    for (int i = 0; i < 3000 && !job.getJobState().isComplete(); ++i) Thread.sleep(10);
    assertTrue(job.getJobState().toString(), job.getJobState().isComplete());
  }

  @Test public void aSubmittedJobEndsAsSuccessFailedOrCanceled() throws Exception
  {
    BComponent root = new BComponent();
    BJobService svc = new BJobService();
    root.add("jobs", svc);
    new BComponentSpace("test", null, BOrd.make("local:|test:")).setRootComponent(root);

    BRunnableJob ok = new BRunnableJob(() -> {});
    BOrd ord = svc.submit(ok, null);
    assertEquals("slot:/jobs/RunnableJob", ord.toString());
    assertSame(ok, ord.get(root));
    awaitEnd(ok);
    assertEquals(BJobState.success, ok.getJobState());
    assertEquals(100, ok.getProgress());
    assertFalse(ok.getEndTime().isBefore(ok.getStartTime()));
    try { ok.doSubmit(null); fail(); } catch (IllegalStateException e) {}

    BRunnableJob bad = new BRunnableJob(() -> { throw new IllegalStateException("broken"); });
    svc.submit(bad, null);
    awaitEnd(bad);
    assertEquals(BJobState.failed, bad.getJobState());
    JobLogItem last = bad.log().getItem(bad.log().size() - 1);
    assertEquals(JobLogItem.FAILED, last.getId());
    assertTrue(last.getDetails(), last.getDetails().contains("IllegalStateException: broken"));

    final CountDownLatch started = new CountDownLatch(1);
    final BRunnableJob[] self = new BRunnableJob[1];
    self[0] = new BRunnableJob(() ->
    {
      started.countDown();
      while (self[0].isAlive()) Thread.yield();
    });
    svc.submit(self[0], null);
    assertTrue(started.await(30, TimeUnit.SECONDS));
    self[0].cancel();
    awaitEnd(self[0]);
    assertEquals(BJobState.canceled, self[0].getJobState());
    assertTrue(self[0].readLog().getString().contains("Job canceled"));

    // a job that has ended keeps its first end state
    ok.failed(new Exception("late"));
    assertEquals(BJobState.success, ok.getJobState());
  }
}
