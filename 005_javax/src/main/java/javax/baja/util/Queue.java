package javax.baja.util;

/**
 * Queue is a thread safe first-in first-out queue with an optional
 * maximum size.  It is also a Worker.ITodo: a Worker takes the queued
 * Runnables off it one by one.
 */
public class Queue
  implements Worker.ITodo
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * A queue that can hold at most maxSize items.
   */
  public Queue(int maxSize)
  {
    // maxSize must be at least 1; the no-argument form uses Integer.MAX_VALUE as no limit.
    if (maxSize < 1) throw new IllegalArgumentException("maxSize " + maxSize);
    this.maxSize = maxSize;
  }

  /**
   * A queue without a size limit.
   */
  public Queue()
  {
    this(Integer.MAX_VALUE);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public synchronized int size()
  {
    return size;
  }

  /**
   * Not synchronized because maxSize is final.
   */
  public int maxSize()
  {
    return maxSize;
  }

  public synchronized boolean isEmpty()
  {
    return size == 0;
  }

  /**
   * The largest size the queue has had.
   */
  public synchronized int peak()
  {
    return peak;
  }

  /**
   * Return the item at the head without removing it, or null if empty.
   */
  public synchronized Object peek()
  {
    return head == null ? null : head.value;
  }

  /**
   * Return the first queued item equal to match, or null.
   */
  public synchronized Object find(Object match)
  {
    for (Entry e = head; e != null; e = e.next)
      if (match == null ? e.value == null : match.equals(e.value)) return e.value;
    return null;
  }

  /**
   * Return the queued items, head first.
   */
  public synchronized Object[] toArray()
  {
    Object[] a = new Object[size];
    int i = 0;
    for (Entry e = head; e != null; e = e.next) a[i++] = e.value;
    return a;
  }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  /**
   * Add an item at the tail and wake a thread waiting for one.
   * Returns true.  Throws QueueFullException if the queue is full.
   */
  public synchronized boolean enqueue(Object item)
    throws QueueFullException
  {
    // The full check comes before any change, so a rejected item leaves the queue untouched.
    if (size >= maxSize) throw new QueueFullException("Queue full: " + maxSize);
    Entry e = newEntry(item);
    if (tail == null) head = tail = e;
    else
    {
      tail.next = e;
      tail = e;
    }
    size++;
    // peak is a high-water mark; it is never lowered, not even by clear().
    if (size > peak) peak = size;
    // Wakes threads blocked in dequeue(timeout).
    notifyAll();
    return true;
  }

  /**
   * Remove and return the head item, or null if the queue is empty.
   */
  public synchronized Object dequeue()
  {
    Entry e = head;
    if (e == null) return null;
    head = e.next;
    if (head == null) tail = null;
    // Unlinks the removed entry from the rest of the list.
    e.next = null;
    size--;
    return e.value;
  }

  /**
   * Remove and return the head item, waiting up to timeout milliseconds
   * (0 waits until there is one) for it.  Returns null on timeout.
   */
  public synchronized Object dequeue(long timeout)
    throws InterruptedException
  {
    if (head == null)
    {
      // A timeout of 0 or less waits with no limit; an interrupt ends the wait with
      // InterruptedException.
      if (timeout <= 0)
      {
        while (head == null) wait();
      }
      else
      {
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        while (head == null && left > 0)
        {
          wait(left);
          // wait can return early, spuriously or because another thread took the item, so the time
          // left is recomputed from the deadline.
          left = end - System.currentTimeMillis();
        }
      }
    }
    // Returns null if the queue is still empty when the time runs out.
    return dequeue();
  }

  /**
   * Remove all items.
   */
  public synchronized void clear()
  {
    // Waiting threads are not woken, since there is nothing for them to take.
    head = tail = null;
    size = 0;
  }

  /**
   * Worker.ITodo: wait up to timeout milliseconds (0 waits until there is
   * one) for the next Runnable.  Returns null on timeout.
   */
  public Runnable todo(int timeout)
    throws InterruptedException
  {
    return (Runnable)dequeue(timeout);
  }

  public String toString()
  {
    return getClass().getName() + " [size=" + size() + " max=" + maxSize + "]";
  }

////////////////////////////////////////////////////////////////
// Entries
////////////////////////////////////////////////////////////////

  /**
   * Make the list node for an item; subclasses may return a subclass.
   */
  Entry newEntry(Object item)
  {
    // Every item is wrapped here, so a subclass can keep extra state per entry.
    return new Entry(item);
  }

  /**
   * A node of the queue's linked list.
   */
  static class Entry
  {
    Entry(Object value)
    {
      this.value = value;
    }

    Object value;
    Entry next;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  Entry head;
  Entry tail;
  int size;
  int peak;
  final int maxSize;
}
