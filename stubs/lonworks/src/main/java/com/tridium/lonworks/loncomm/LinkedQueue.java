// Stands in for a part this project does not ship (com.tridium.lonworks.loncomm).
package com.tridium.lonworks.loncomm;

/**
 * LinkedQueue is a first-in first-out queue of items that link themselves; dequeue waits for
 * an item and returns null when the waiting thread is interrupted.
 */
public class LinkedQueue
{
  public interface Linkable
  {
    public Linkable getNext();
    public void setNext(Linkable next);
    public void setInQueue(boolean inQueue);
    public boolean getInQueue();
  }

  public synchronized void enqueue(Linkable item)
  {
    if (item.getInQueue()) return;
    item.setNext(null);
    item.setInQueue(true);
    if (tail == null) head = item; else tail.setNext(item);
    tail = item;
    notifyAll();
  }

  public synchronized Object dequeue()
  {
    try
    {
      while (head == null) wait();
    }
    catch (InterruptedException e)
    {
      return null;
    }
    Linkable item = head;
    head = item.getNext();
    if (head == null) tail = null;
    item.setNext(null);
    item.setInQueue(false);
    return item;
  }

  private Linkable head;
  private Linkable tail;
}
