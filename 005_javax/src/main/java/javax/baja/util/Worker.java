package javax.baja.util;

import javax.baja.nre.util.TextUtil;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFloat;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;

/**
 * Worker handles processing an ITodo
 * object using a separate thread.
 */
public class Worker
{

 /**
  * Return the todo passed in constructor.
  */
  public ITodo getTodo()
  {
    return todo;
  }
  
  /**
   * Get timeout in millisecond to wait for a todo.
   * Default is 0.
   */
  public int getTimeout() { return timeout; }

  /**
   * Set timeout in millisecond to wait for a todo.
   * Default is 0.
   */
  public void setTimeout(int timeout) { this.timeout = timeout; }

  public String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append(TextUtil.getClassName(getClass()));
    s.append(" [").append(isAlive ? "Running" : "Stopped").append(']');
    return s.toString();
  }
  
  /**
   * Is the thread running.
   */
  public boolean isRunning()
  {
    return thread != null && isAlive;
  }

  /**
   * Start processing on a separate thread.
   */
  public final void start(String threadName)
  {
    start(Thread.currentThread().getThreadGroup(), threadName);
  }

  /**
   * Start processing on a separate thread.
   */
  public void start(ThreadGroup tg, String threadName)
  {
    // Calling start again while running is ignored. The timing statistics reset only on a real
    // start.
    if (isAlive) return;
    isAlive = true;
    startTime  = Clock.millis();
    startTicks = Clock.ticks();
    numProcessed = 0;
    // A fresh thread is made on each start because a finished Thread cannot be restarted.
    thread = new Thread(tg, new Processor(), threadName);
    thread.start();
  }

  /**
   * Stop processing by clearing the alive
   * flag and interrupting the processing thread.
   */
  public void stop()
  {
    isAlive = false;
    if (thread != null) 
      thread.interrupt();
  }

  /**
   * Interface to get work todo.
   */
  public interface ITodo
  {
    public Runnable todo(int timeout) throws InterruptedException;
  }

  /**
   * Process a runnable.  The runnable
   * should of course handle any exceptions.
   */
  protected void process(Runnable runnable)
    throws Exception
  {
    if (runnable != null)
    {
      runnable.run();
    }
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  /**
   * Spy on worker.
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps("Worker");
    spyImpl(out);
    out.endProps();
  }


  /**
   * Impl.
   */
  void spyImpl(SpyWriter out)
  {
    out.prop("isAlive", isAlive + "");

    if (isAlive)
      spy(out, startTime, startTicks, processingTicks, numProcessed);

    out.prop("todo", todo.getClass().getName());

    // if a dispatch queue, show some stats
    if (todo instanceof Queue)
    {
      Queue queue = (Queue)todo;
      out.prop("queue.size",    queue.size() + "");
      out.prop("queue.maxSize", queue.maxSize() + "");
    }

    // if a coalesce queue, show some stats
    if (todo instanceof CoalesceQueue)
    {
      CoalesceQueue squeue = (CoalesceQueue)todo;
      // Reads the coalesce queue's internal fields directly, which is possible because it is in
      // the same package.
      out.prop("queue.hashTable",  squeue.table.length + "");
      out.prop("queue.hashSize",   squeue.hashSize + "");
      out.prop("queue.threshold",  squeue.threshold + "");
    }
  }

  /**
   * Impl.
   */
  static void spy(
    SpyWriter out,
    long startTime,
    long startTicks,
    long processingTicks,
    int numProcessed)
  {
    long upTicks = Clock.ticks()-startTicks;

    // Processing time as a percent of the time since start. For example, 500 processing ticks over
    // 2000 up ticks gives 25%. Float division means zero up ticks gives infinity or NaN rather
    // than an exception.
    float utilization = (float)processingTicks/(float)upTicks*100.0f;
    // Zero processed items gives NaN or infinity here rather than an exception.
    float average = (float)processingTicks/(float)numProcessed;

    out.prop("startTime",   BAbsTime.make(startTime));
    out.prop("upTime",      BRelTime.toString(upTicks));
    out.prop("processing",  BRelTime.toString(processingTicks));
    out.prop("numProcessed", numProcessed + "");
    out.prop("average",     BFloat.toString(average, null) + "ms/work");
    out.prop("utilization", (int)utilization + "%");
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

 /**
  * Dispatch constructor.
  */
  public Worker(ITodo todo)
  {
    this.todo = todo;
  }

////////////////////////////////////////////////////////////////
// Processor
////////////////////////////////////////////////////////////////

  /**
   * Processor.
   */
  class Processor implements Runnable
  {
    public void run()
    {
      // Runs until stop() clears the flag or a later start() replaces this processor's thread.
      Thread self = Thread.currentThread();
      while(isAlive && thread == self)
      {
        try
        {
          // Blocks up to timeout ms for work. A null result is skipped by process() but still
          // counted in numProcessed.
          Runnable runnable = todo.todo(timeout);
          long start = Clock.ticks();
          process(runnable);
          long stop  = Clock.ticks();
          // Only this processor thread updates these counters. Spy output reads them without
          // locking.
          processingTicks += stop-start;
          numProcessed++;
        }
        catch(InterruptedException e)
        {
        }
        catch(Throwable e)
        {
          // Other errors are printed and the loop keeps running, so one failing item doesn't stop
          // the worker.
          e.printStackTrace();
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  ITodo todo;
  int timeout;
  volatile boolean isAlive;
  volatile Thread thread;

  int numProcessed;
  long startTime;
  long startTicks;
  long processingTicks;

}
