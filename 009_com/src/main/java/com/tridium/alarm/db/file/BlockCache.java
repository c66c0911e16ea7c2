/*
 * Caches at most max blocks in memory, keyed by block index and threaded on a doubly linked list
 * running from newest through next to oldest. add puts a block at the head, replacing any cached
 * block with the same index, then evicts from the tail, writing each evicted block through the
 * store. flush writes every cached block but keeps them, while remove only drops them.
 */
package com.tridium.alarm.db.file;

import java.io.IOException;

import javax.baja.nre.util.IntHashMap;

public class BlockCache
{
  /**
   * Returns null when the index is not cached; a hit does not move the block to the head.
   */
  public synchronized Block getBlock(int index)
  {
    return (Block) table.get(index);
  }

  public synchronized void add(Block block)
    throws IOException
  {
    int index = block.getIndex();
    // A cached block with this index, even a different object, is unlinked first without being
    // written, so each index is counted once in size.
    Block b = (Block) table.get(index);
    if (b != null)
    {
      if (b.prev != null)
      {
        b.prev.next = b.next;
      }
      if (b.next != null)
      {
        b.next.prev = b.prev;
      }
      if (b == newest)
      {
        newest = b.next;
      }
      if (b == oldest)
      {
        oldest = b.prev;
      }
      b.next = null;
      b.prev = null;
      size--;
    }

    table.put(index, block);
    if (newest == null)
    {
      oldest = newest = block;
      block.next = block.prev = null;
    }
    else
    {
      newest.prev = block;
      block.next = newest;
      block.prev = null;
      newest = block;
    }
    size++;
    if (size > max)
    {
      // E.g. with max 3, a fourth distinct block makes size 4, and the one oldest block is written
      // and dropped.
      evict(size - max);
    }
  }

  /**
   * Drops the block without writing it; an unknown index is ignored.
   */
  public synchronized void remove(int index)
  {
    Block b = (Block) table.get(index);
    if (b == null)
    {
      return;
    }
    table.remove(index);
    if (b.prev != null)
    {
      b.prev.next = b.next;
    }
    if (b.next != null)
    {
      b.next.prev = b.prev;
    }
    if (b == newest)
    {
      newest = b.next;
    }
    if (b == oldest)
    {
      oldest = b.prev;
    }
    b.next = null;
    b.prev = null;
    size--;
  }

  public synchronized void remove(Block block)
  {
    remove(block.getIndex());
  }

  public synchronized void flush()
    throws IOException
  {
    Block t = newest;
    while (t != null)
    {
      store.writeBlock(t);
      t = t.next;
    }
  }

  public void dump()
  {
    System.out.println("BlockCache.dump");
    System.out.println("  forward");
    Block t = newest;
    int i=0;
    while (t != null)
    {
      System.out.print("    " + (i++) + ") block " + t.getIndex());
      if (t == oldest)
      {
        System.out.print(" (oldest)");
      }
      if (t == newest)
      {
        System.out.print(" (newest)");
      }
      System.out.println();
      t = t.next;
    }
    System.out.println("  reverse");
    t = oldest;
    // Steps back from the count so the reverse pass prints each block with the same number as the
    // forward pass.
    i--;
    while (t != null)
    {
      System.out.print("    " + (i--) + ") block " + t.getIndex());
      if (t == oldest)
      {
         System.out.print(" (oldest)");
      }
      if (t == newest)
      {
        System.out.print(" (newest)");
      } 
      System.out.println();
      t = t.prev;
    }    
  }

  public synchronized void evict(int n)
    throws IOException
  {
    for (int i=0; i<n; i++)
    {
      if (size == 0)
      {
        return;
      }
      // Written before it is dropped from the table and list; its prev then becomes the new
      // oldest.
      store.writeBlock(oldest);
      table.remove(oldest.getIndex());
      if (newest == oldest)
      {
        oldest = newest = null;
      }
      else
      {
        Block t = oldest;
        oldest = oldest.prev;
        oldest.next = null;
        t.next = t.prev = null;
      }
      size--;
    }
  }

  public BlockCache(AlarmStore store, int max)
  {
    this.store = store;
    this.max = max;
    this.table = new IntHashMap(max);
    this.size = 0;
    this.newest = oldest = null;
  }

  private AlarmStore store;
  private int max;
  private int size;
  private IntHashMap table;
  private Block newest;
  private Block oldest;
}
