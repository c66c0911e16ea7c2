/*
 * Accumulates history records into a rollup, but only trend records whose status and trend flags
 * share no bits with the exclusion masks are passed on to the subclass's doAddElement. mergeFlags
 * strips the merge-exclusion bits from a flag set. The masks start from the defaults set in init,
 * and the second constructor replaces only those given non-null.
 */
package com.tridium.history.rollup;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BTrendFlags;
import javax.baja.history.BTrendRecord;
import javax.baja.status.BStatus;

public abstract class TrendRecordRollupValue implements RollupValue
{
  // status bits that exclude a record from the rollup
  BStatus     excludeStatus;
  // trend flags that exclude a record from the rollup
  BTrendFlags excludeFlags;
  // trend flags cleared when merging
  BTrendFlags excludeMergeFlags;
  
  public boolean includeElement(BStatus status, BTrendFlags flags)
  {
    
    boolean statusOk = true;
    if (status != null)
    {
      // A record is excluded if any one of its status bits is also set in the mask; a null status
      // or null flags skips that check rather than excluding.
      if ((excludeStatus.getBits() & status.getBits()) != 0)
      {
        statusOk = false;
      }
    }
    
    boolean flagsOk = true;
    if (flags != null)
    {
      if ((excludeFlags.getBits() & flags.getBits()) != 0)
      {
        flagsOk = false;
      }
    }
    
    return (statusOk == true && flagsOk == true);
  }
  
  public BTrendFlags mergeFlags(BTrendFlags flags)
  {
    // Masking and then XOR clears exactly the excluded bits: flags 0b101 with mask 0b100 gives
    // 0b100 ^ 0b101 = 0b001.
    return BTrendFlags.make(((excludeMergeFlags.getBits() & flags.getBits()) ^ flags.getBits()));
  }
  
  public final synchronized void addElement(BHistoryRecord hr)
  { 
    // Records that are not trend records are dropped without error, as are trend records that fail
    // includeElement.
    if (hr instanceof BTrendRecord)
    {
      BTrendRecord tr = (BTrendRecord)hr;
      if (includeElement(tr.getStatus(), tr.getTrendFlags()))
      {
        doAddElement(hr);
      }
    }
  }
  
  protected abstract void doAddElement(BHistoryRecord hr);
  
  private final void init()
  {
    excludeStatus = BStatus.make(0x17);
    excludeFlags = BTrendFlags.hidden;
    excludeMergeFlags = BTrendFlags.hidden;
  }
  
  public TrendRecordRollupValue()
  {
    init();
  }
  
  public TrendRecordRollupValue(BStatus status, BTrendFlags tf, BTrendFlags mergeFlags)
  {
    init();
    // A null argument keeps the default from init, so the three masks are never null when they are
    // used.
    if (status != null)
    {
      excludeStatus = status;
    }
    
    if (tf != null)
    {
      excludeFlags = tf;
    }
    
    if (mergeFlags != null)
    {
      excludeMergeFlags = mergeFlags;
    }
  }
}
