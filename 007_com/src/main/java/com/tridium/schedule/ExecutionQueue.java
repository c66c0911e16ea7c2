package com.tridium.schedule;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * This class runs queued Runnables on a pool of worker
 * threads serving a single queue.
 */
public class ExecutionQueue
{

  /**
   * Constructor sets name.  Call start to enable.
   */
  public ExecutionQueue(String name)
  {
    init();
    this.threadName = name;
  }

  /**
   * Constructor sets name and startNow flag.
   */
  public ExecutionQueue(String name, boolean startNow)
  {
    init();
    this.threadName = name;
    if (startNow) start();
  }

  /**
   * Constructor sets name, minThreads, maxThreads, and maxQueueSize.
   */
  public ExecutionQueue(String name, int minThreads, int maxThreads, int maxQueueSize)
  {
    init();
    this.threadName = name;
    this.minThreads = minThreads;
    this.maxThreads = maxThreads;
    this.maxQueueSize = maxQueueSize;
  }

  /**
   * Dequeue next Runnable.  Returns null when the
   * calling thread should exit.
   */
  public synchronized Runnable dequeue()
  {
    // The calling thread has finished its previous runnable, or is making its first call after
    // createThread counted it busy. It counts as busy again only when it takes work, so
    // busyThreads is the number of threads running a runnable.
    this.busyThreads--;
    // While the queue is empty, threads above minThreads exit and all threads exit once stopped.
    // Otherwise the thread waits up to 10 s, releasing the monitor, and checks again.
    while (this.queue.size() == 0)
    {

      //***** allow excess threads to die *****
      if (this.totalThreads > this.minThreads)
      {
        //**** don't need this thread *****
        return killThread();
      }

      //***** server no longer running *****
      if (!this.running)
      {
        //**** don't need this thread *****
        return killThread();
      }

      //***** wait for more runnables *****
      try { wait (10000); } catch(Exception ex){}
    }

    //***** check if stopped *****
    if (!this.running)
    {
      //**** don't need this thread *****
      return killThread();
    }

    //**** have work to perform *****
    Runnable runnable = (Runnable)queue.removeFirst();
    this.busyThreads++;
    // Removing the entry here lets the same runnable be queued again while it is still running.
    this.map.remove(runnable);
    scheduleManager.dequeueSpy(runnable);
    return runnable;
  }

  /**
   * Drop all queued Runnables from the queue table.
   */
  public synchronized void clear()
  {
    queue.clear();
    map.clear();
  }

  /**
   * Queue a runnable into a single list
   * and notify a thread of the addition.
   */
  public synchronized void enqueue(Runnable runnable)
    throws QueueFull
  {
    // Enqueue before start or after stop throws IllegalStateException.
    if (!this.running)
      throw new IllegalStateException();

    //***** check queue hasn't gotten too big *****
    if ((this.maxQueueSize > 0) && (this.queue.size() >= this.maxQueueSize))
      throw new QueueFull();

    //***** if already enqueued, don't double queue *****
    if (map.containsKey(runnable)) return;
    // Runnables are matched by equals and hashCode, so one that is still queued is ignored without
    // error.
    map.put(runnable, runnable);

    //***** add to queue *****
    queue.addLast(runnable);

    //***** check if need to add a thread *****
    if ((this.busyThreads == this.totalThreads) && (this.maxThreads > this.totalThreads))
      createThread();

    //***** notify thread work pending *****
    scheduleManager.enqueueSpy(runnable);
    // A thread is added only when every existing thread is busy and maxThreads allows it.
    // Otherwise one waiting worker is woken.
    notify();
  }

  /**
   * Start all the threads.
   */
  public void start()
  {
    // running is set before threads exist so new workers do not exit at once. Calling start again
    // adds minThreads more threads, and the surplus exits once the queue is empty.
    running = true;
    int i = this.minThreads;
    while (--i >= 0) createThread();
  }

  /**
   * Kill all the threads.
   */
  public synchronized void stop()
  {
    // Queued work is dropped and waiting workers are woken so they exit. Runnables already running
    // finish.
    running = false;
    queue.clear();
    map.clear();
    notifyAll();
  }

///////////////////////////////////////////////////////////////////////
//  Private
///////////////////////////////////////////////////////////////////////

  /**
   * Start another thread, even though might
   * eventually have to reduce the count later.
   */
  private final synchronized void createThread()
  {
    this.totalThreads++;
    // The new thread counts as busy because its first dequeue call decrements busyThreads.
    this.busyThreads++;
    new RunThread(threadName).start();
  }

  /**
   * Reduce thread count when a worker thread exits.
   */
  private final Runnable killThread()
  {
    this.totalThreads--;
    return null;
  }

  /**
   * Initialize this object.
   */
  private final void init()
  {
    this.busyThreads = 0;
    this.map = new Hashtable();
    // The defaults are one thread and, with maxQueueSize 0, no queue limit.
    this.maxQueueSize = 0;
    this.maxThreads = 1;
    this.minThreads = 1;
    this.queue = new LinkedList();
    this.running = false;
    this.totalThreads = 0;
  }

  private class RunThread extends Thread
  {
    public RunThread(String name)
    {
      super(name);
      try
      {
        // The priority is one below the creating thread, never under MIN_PRIORITY. A refusal is
        // ignored.
        this.setPriority(Math.max(this.getPriority()-1,Thread.MIN_PRIORITY));
      } catch(Exception ignored) {}
    }
    public void run()
    { for(Runnable r = dequeue(); r!= null; r = dequeue()) { try { r.run(); } catch(RuntimeException ex) { ex.printStackTrace(); } } }
  }

///////////////////////////////////////////////////////////////////////
//  Attributes
///////////////////////////////////////////////////////////////////////

  // work to pick up
  private LinkedList queue;
  private Hashtable map;
  private String threadName;
  private boolean running;
  private int busyThreads;

  // tuning
  private int minThreads;
  private int maxThreads;
  private int maxQueueSize;
  private int totalThreads;

  public static ScheduleSpyManager scheduleManager = new ScheduleSpyManager();

///////////////////////////////////////////////////////////////////////
//  Utils
///////////////////////////////////////////////////////////////////////

  /**
   * Thrown when the maxQueueSize has been reached
   * and enqueue can't accept another runnable.
   */
  public static class QueueFull extends RuntimeException {}

};
