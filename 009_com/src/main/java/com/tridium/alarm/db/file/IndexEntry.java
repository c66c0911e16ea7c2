/*
 * Index node for one stored alarm: its timestamp, the page holding the record, a byte of state
 * flags, and link fields named for timestamp, source, open and ack-pending lists. The class only
 * stores these values; the lists are built by code that sets the public links directly. Equality
 * compares timestamp and page index.
 */
package com.tridium.alarm.db.file;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BAbsTime;

public class IndexEntry
{
  /**
   * obj must be an IndexEntry; two entries with no timestamp are equal whatever their pages,
   * otherwise both timestamp and pageIndex must match.
   */
  public boolean equals(Object obj)
  {
    IndexEntry othr = (IndexEntry) obj;
    if ((timestamp == null) && (othr.timestamp == null))
    {
      return true;
    }
    if ((timestamp == null) || (othr.timestamp == null))
    {
      return false;
    }
    boolean result = false;
    if (timestamp.equals(othr.timestamp) && (pageIndex==othr.pageIndex))
    {
      result = true;
    }
    return result;
  }
  
  public final boolean isOpen()
  {
    boolean result = false;
    if ( (flags & FLAG_OPEN) != 0 )
    {
      result = true;
    }
    return result;
  }

  public final void setOpen(boolean open)
  {
    if ( open )
    {
      // Sets only this flag's bit, leaving the others; the cast is needed because the OR yields an
      // int.
      flags = (byte)((int)flags | FLAG_OPEN);
    }
    else
    {
      flags = (byte)((int)flags & (~FLAG_OPEN));
    }
  }

  public final boolean isAcked()
  {
    boolean result = false;
    if ( (flags & FLAG_ACKED) != 0 )
    {
      result = true;
    }
    return result;
  }

  public final void setAcked(boolean acked)
  {
    if ( acked )
    {
      flags = (byte)((int)flags | FLAG_ACKED);
    }
    else
    {
      flags = (byte)((int)flags & (~FLAG_ACKED));
    }
  }

  public final boolean isNormal()
  {
    boolean result = false;
    if ( (flags & FLAG_NORMAL) != 0 )
    {
      result = true;
    }
    return result;
  }

  public final void setNormal(boolean normal)
  {
    if ( normal )
    {
      flags = (byte)((int)flags | FLAG_NORMAL);
    }
    else
    {
      flags = (byte)((int)flags & (~FLAG_NORMAL));
    }
  }

  public final boolean isAckPending()
  {
    boolean result = false;
    if ( (flags & FLAG_ACK_PENDING) != 0 )
    {
      result = true;
    }
    return result;
  }

  public final void setAckPending(boolean ackPending)
  {
    if ( ackPending )
    {
      flags = (byte)((int)flags | FLAG_ACK_PENDING);
    }
    else
    {
      flags = (byte)((int)flags & (~FLAG_ACK_PENDING));
    }
  }  
  
  public final BAbsTime   timestamp;
  public final int        pageIndex;
  /**
   * The next fields hold arrays of successors, the prev fields a single predecessor; this class
   * never sets any of them.
   */
  public IndexEntry[] nextTimestamp;
  public IndexEntry   prevTimestamp;
  public IndexEntry[] nextSource;
  public IndexEntry   prevSource;
  public byte         flags;
  public IndexEntry   prevOpen;
  public IndexEntry   nextOpen;
  public IndexEntry   prevAckPending;
  public IndexEntry   nextAckPending;  
  
  /**
   * Distinct single bits, so any mix of states fits in flags together.
   */
  public static final int FLAG_OPEN = 1;
  public static final int FLAG_ACKED = 2;
  public static final int FLAG_NORMAL = 4;
  public static final int FLAG_ACK_PENDING = 8;
  
  private final void clearFlags()
  {
    this.flags = 0;
  }

  /**
   * An entry with no timestamp and pageIndex -1.
   */
  public IndexEntry()
  {
    this.clearFlags();
    this.timestamp = null;
    this.pageIndex = -1;
  }

  public IndexEntry(BAlarmRecord alarm, int pageIndex)
  {
    this.clearFlags();
    this.timestamp = alarm.getTimestamp();
    this.pageIndex = pageIndex;
  }

  public IndexEntry(BAbsTime timestamp, int pageIndex)
  {
    this.clearFlags();
    this.timestamp = timestamp;
    this.pageIndex = pageIndex;
  }
}
