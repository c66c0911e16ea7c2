package com.tridium.sys.engine;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.Clock;

/**
 * TicketQueue holds the clock tickets and processes them
 * in periodic scans bounded by minScan and maxScan.
 */
public class TicketQueue
{
  /**
   * Does nothing until nextScan is passed. With minScan 10 and maxScan 1000, a ticket due in 3 ms
   * gives a scan in 10 ms. An empty queue gives Long.MAX_VALUE, which is capped at 1000.
   */
  public void check()
  {
    // abort if not time to check again
    final long start = Clock.ticks();
    if (nextScan >= start) return;

    long next = scan();

    // wrap next scan with time bounds
    long finish = Clock.ticks();
    if (next < minScan) next = minScan;
    if (next > maxScan) next = maxScan;     
    nextScan = start + next;

    // perf instrumentation
    totalTicksInsideScan += finish - start;
    scanCount++;
  }

  public void enqueue(NClockTicket ticket)
  {
    synchronized(lock)
    {
      if (tail == null)
      { 
        head = tail = ticket;
      }
      else
      {
        tail.next = ticket;
        tail = ticket;
      }
      size++;
      if (size > peak) peak = size;
      // Resetting nextScan makes the next check scan at once, so a newly enqueued ticket is not
      // delayed up to maxScan.
      nextScan = 0L; // force scan right away
    }
  }

  private final long scan()
  {
    // we have to iterate thru our entire ticket list,
    // or move the tickets into a new queue, and process that
    // because we may add/remove tickets as we call their actions
    // while iterating thru the list...

    // move tickets out into a new list...
    NClockTicket head = null;
    // Detaching the whole list under the lock lets actions enqueue tickets during the scan without
    // touching the list being walked.
    synchronized(lock) { head = this.head; tail = null; this.head = null; size = 0; } 

    // process each ticket
    NClockTicket newHead = null;
    NClockTicket newTail = null;
    long nextUpdateTicks = Long.MAX_VALUE;    
    long ticks = Clock.ticks();
    long millis = Clock.millis();
    int newSize = 0;
    NClockTicket t = head;
    while (t != null)
    {
      // process next ticket
      NClockTicket xt = t.next; // grab next ticket now because process may actually enqueue
      // The ticket may be re-enqueued by its own action, so a stale next would chain in the rest
      // of the old list.
      t.next = null;            // clear next ticket before the process may enqueue
      
      // process next ticket - if it wants to be updated again,
      // then enqueue it at end of newHead list
      long next = t.process(ticks, millis);
      // Long.MIN_VALUE means cancelled or the component is not running; such tickets are left out
      // and dropped.
      if (next != Long.MIN_VALUE)
      {
        nextUpdateTicks = Math.min(nextUpdateTicks, next);
        if (newTail == null) 
        {
          newTail = t;
          newHead = t;
        }
        else 
        {
          newTail.next = t;
          newTail = t;
        }
        newSize++;
      }

      //move on to next ticket in list
      t = xt;
    }
    
    // now enqueue the new list again
    synchronized(lock)
    {
      if (newHead != null)
      {
        if (this.head == null)
        {
          this.head = newHead;
          this.tail = newTail;
        }
        else
        {
          // Surviving tickets go ahead of tickets enqueued during the scan.
          newTail.next = this.head;
          this.head = newHead;
        }          
        size += newSize;
        if (size > peak) peak = size;
      }
    }

    return nextUpdateTicks;
  }
  
  public void writeSummary(SpyWriter out, String queueHref) 
    throws Exception
  {
    long ticks = Clock.ticks();
    // nextScan and ticks are both Clock.ticks values.
    String next = nextScan < ticks ? "next cycle" : (EngineManager.timeStr(nextScan-ticks));
    out.prop("scanCount",            scanCount+"");
    out.prop("totalTicksInsideScan", EngineManager.timeStr(totalTicksInsideScan));
    out.prop("<a href='" + out.href(queueHref) + "'>Queue</a>", size + " (Peak " + peak + ')');
    out.prop("nextScan",             next);
    out.prop("scanBounds",           minScan + "ms - " + maxScan + "ms");
  }
  
  private final void init()
  {
    this.lock = new Object();
  }
  
  /**
   * Both bounds are in milliseconds and clamp the delay between scans.
   */
  public TicketQueue(int minScan, int maxScan) 
  { 
    init();
    this.minScan = minScan;
    this.maxScan = maxScan;
  }

  public int minScan;   // min time between scans
  public int maxScan;   // max time between scans
  int scanCount;
  long totalTicksInsideScan;
  int size, peak;
  NClockTicket head, tail;
  long nextScan;      // when next scan is allowed
  Object lock;
}
