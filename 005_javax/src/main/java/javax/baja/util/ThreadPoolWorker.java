package javax.baja.util;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ThreadPoolWorker is a Worker that runs up to maxThreads Runnables at
 * the same time.  Its own thread takes work from the todo and waits while
 * all pool threads are busy, so queued work stays in the todo (where it
 * can still be coalesced) until a thread is free.  Idle pool threads end
 * after a minute.
 */
public class ThreadPoolWorker
  extends Worker
{
  public ThreadPoolWorker(ITodo todo)
  {
    this(todo, 4);
  }

  public ThreadPoolWorker(ITodo todo, int maxThreads)
  {
    super(todo);
    if (maxThreads < 1) throw new IllegalArgumentException("maxThreads " + maxThreads);
    this.maxThreads = maxThreads;
  }

  public int getMaxThreads()
  {
    synchronized (lock)
    {
      return maxThreads;
    }
  }

  /**
   * Change the number of threads; takes effect for the next work taken.
   */
  public void setMaxThreads(int maxThreads)
  {
    if (maxThreads < 1) throw new IllegalArgumentException("maxThreads " + maxThreads);
    synchronized (lock)
    {
      this.maxThreads = maxThreads;
      // Wakes a process() waiting for a free thread, so a raised limit applies at once; lowering
      // the limit does not stop Runnables already running.
      lock.notifyAll();
    }
  }

  /**
   * Number of Runnables running now.
   */
  public int getBusyThreads()
  {
    synchronized (lock)
    {
      return busy;
    }
  }

  public void start(ThreadGroup tg, String threadName)
  {
    synchronized (lock)
    {
      // Kept so that makePool can name its threads and put them in the worker's group.
      this.threadName = threadName;
      this.threadGroup = tg;
    }
    super.start(tg, threadName);
  }

  /**
   * Stop taking work; Runnables already running finish.
   */
  public void stop()
  {
    super.stop();
    synchronized (lock)
    {
      // shutdown lets running Runnables finish; a later process() would make a new pool.
      if (pool != null) pool.shutdown();
      pool = null;
      lock.notifyAll();
    }
  }

  /**
   * Hand the runnable to a pool thread, waiting for one to be free.
   */
  protected void process(final Runnable runnable)
    throws Exception
  {
    if (runnable == null) return;
    ThreadPoolExecutor p;
    synchronized (lock)
    {
      while (busy >= maxThreads) lock.wait();
      // The slot is taken before execute so that no other call can exceed maxThreads meanwhile.
      busy++;
      if (pool == null) pool = makePool();
      p = pool;
    }
    try
    {
      // The pool's SynchronousQueue holds no tasks; busy is the only limit on how many run at
      // once.
      p.execute(new Runnable()
      {
        public void run()
        {
          try
          {
            runnable.run();
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }
          finally
          {
            // The slot is freed even when the Runnable throws.
            synchronized (lock)
            {
              busy--;
              lock.notifyAll();
            }
          }
        }
      });
    }
    catch (RejectedExecutionException e)
    {
      // A rejected task never runs, so its slot is freed here before the exception is passed on.
      synchronized (lock)
      {
        busy--;
        lock.notifyAll();
      }
      throw e;
    }
  }

  private ThreadPoolExecutor makePool()
  {
    final String name = threadName == null ? "ThreadPoolWorker" : threadName;
    final ThreadGroup tg = threadGroup;
    // Core size 0 with a 60 second keep-alive lets all idle threads end.
    return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
      new SynchronousQueue<Runnable>(), new ThreadFactory()
      {
        public Thread newThread(Runnable r)
        {
          Thread t = new Thread(tg, r, name + ":" + (++count));
          // Daemon threads do not keep the VM alive; they are named "name:1", "name:2", and so on.
          t.setDaemon(true);
          return t;
        }
        int count;
      });
  }

  public String toString()
  {
    return super.toString() + " [" + getBusyThreads() + "/" + getMaxThreads() + " threads]";
  }

  private final Object lock = new Object();
  private int maxThreads;
  private int busy;
  private String threadName;
  private ThreadGroup threadGroup;
  private ThreadPoolExecutor pool;
}
