package com.tridium.history.rollup;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.timezone.BTimeZone;

/**
 * Walks a history collection and yields one rolled-up record per time increment, or one per record
 * when the interval is none. Records arrive in timestamp order; a record past the current
 * increment is held in lastRecord and counted in the next call, because the underlying cursor
 * cannot be rewound.
 */
public class RollupCursor implements Cursor

{
  private static final BRelTime NONE        = BRelTime.make(0L);
  private static final BRelTime ONE_MIN     = BRelTime.make(60000L);
  private static final BRelTime FIVE_MIN    = BRelTime.make(300000L);
  private static final BRelTime FIFTEEN_MIN = BRelTime.make(900000L);
  private static final BRelTime THIRTY_MIN  = BRelTime.make(1800000L);
  private static final BRelTime HOURLY      = BRelTime.make(3600000L);
  private RollupValue           rollupVal;
  private BICollection          collection;
  private BAbsTime              startTime;
  private BAbsTime              endTime;
  private BRelTime              rollupTimeOffset;
  private BRollupInterval       rollupInterval;
  private Cursor                cursor;
  private BHistoryRecord        currentRecord;
  private BAbsTime              incrementStart;
  private BAbsTime              incrementEnd;
  private BHistoryRecord        lastRecord;
  private BAbsTime              newTimestamp;
  private boolean               skipLastIteration;
  
  
  public Context  getContext() { return null; }

  public boolean  nextComponent() { return false; }
  
  /**
   * Tests the class of the record produced by the previous call, so it throws a
   * NullPointerException if called before any next().
   */
  public boolean next(Class c)    
  { 
    if (c.isAssignableFrom(currentRecord.getClass()))
    {
      return next();
    }
    return false;
  }
  
  public boolean next()
  {
    // An empty collection leaves the start or end time unset, so nothing is produced.
    if (startTime.isNull() || endTime.isNull() || startTime.isAfter(endTime))
    {
      return false;
    }
    
    // With none there are no increments: each history record becomes its own rollup, starting and
    // ending at its own timestamp.
    if (rollupInterval == BRollupInterval.none)
    {
      // for none, roll up each record found on its own.
      while (true)
      {
        if (cursor.next() == false)
        {
          return false;
        }
        else if (cursor.get() instanceof BHistoryRecord)
        {
          break;
        }
      }
      BAbsTime timestamp = ((BHistoryRecord)cursor.get()).getTimestamp();
      rollupVal.reset();
      rollupVal.addElement((BHistoryRecord)cursor.get());
      currentRecord = rollupVal.getValue(timestamp, timestamp);
      return true;
    }
    
    boolean nextRecord = true;
    // if we need to process a half interval leftovers
    if (incrementEnd.isAfter(endTime) && skipLastIteration == false)
    {
      nextRecord = true;
      // check the lookahead record
      if (lastRecord != null)
      {
        BAbsTime timestamp = lastRecord.getTimestamp();
        if (timestamp.isAfter(endTime))
        {
          nextRecord = false;
        }
        else if (timestamp.isAfter(incrementStart) && timestamp.equals(newTimestamp) == false)
        {
          rollupVal.addElement(lastRecord);
          lastRecord = null;
        }
        else
        {
          lastRecord = null;
        }
      }
      
      // Loop through all the history records
      while (nextRecord)
      {
        if (cursor.next() == false)
        {
          break;
        }
        else if (cursor.get() instanceof BHistoryRecord)
        {
          // get the time stamp for the incoming record
          BAbsTime timestamp = ((BHistoryRecord)cursor.get()).getTimestamp();

          // if the next record is past our end time we want to save 
          // that record and break
          if (timestamp.isAfter(endTime))
          {
            lastRecord = (BHistoryRecord)cursor.get();
            break;
          }
          
          // Else if this record is in the right time range add it to the rollup value
          else if (timestamp.isAfter(incrementStart) && timestamp.equals(newTimestamp) == false)
          {
            rollupVal.addElement((BHistoryRecord)cursor.get());
          }
          else
          {
            lastRecord = null;
          }
        }
      }
      
      //set new timestamp
      newTimestamp = BAbsTime.make(endTime.getMillis(), endTime.getTimeZone());
      
      // set the new record
      currentRecord = rollupVal.getValue(incrementStart, newTimestamp);
      rollupVal.reset();
      
      // Without this, every later call would enter the tail branch again and emit the same empty
      // rollup forever.
      skipLastIteration = true;
      return true;
    }
    
    // check to see if we are past the end of the time range
    if (incrementEnd.isAfter(endTime))
    {
      return false;
    }
    
    nextRecord = true;
    // check the lookeahead record
    if (lastRecord != null)
    {
      BAbsTime timestamp = lastRecord.getTimestamp();
      // The held record belongs to a later increment, so no new records are read for this one.
      if (timestamp.isAfter(incrementEnd))
      {
        nextRecord = false;
      }
      else if (timestamp.isAfter(incrementStart) && timestamp.equals(newTimestamp) == false)
      {
        rollupVal.addElement(lastRecord);
        lastRecord = null;
      }
      else
      {
        lastRecord = null;
      }
    }
    
    // Loop through all the history records
    while (nextRecord)
    {
      if (cursor.next() == false)
      {
        break;
      }
      else if (cursor.get() instanceof BHistoryRecord)
      {
        // get the time stamp for the incoming record
        BAbsTime timestamp = ((BHistoryRecord)cursor.get()).getTimestamp();

        // if the next record is past our end time we want to save 
        // that record and break
        if (timestamp.isAfter(incrementEnd))
        {
          lastRecord = (BHistoryRecord)cursor.get();
          break;
        }
        
        // Else if this record is in the right time range add it to the rollup value; a record at
        // the start counts unless it was already counted as the end of the previous increment
        else if (timestamp.isBefore(incrementStart) == false && timestamp.equals(newTimestamp) == false)
        {
          rollupVal.addElement((BHistoryRecord)cursor.get());
        }
        else
        {
          lastRecord = null;
        }
      }
    }
    
    // set the new record
    newTimestamp = BAbsTime.make(incrementEnd.getMillis(), incrementEnd.getTimeZone());
    currentRecord = rollupVal.getValue(incrementStart, newTimestamp);
    rollupVal.reset();
    // When this increment ends exactly at endTime there is no partial tail left, so the tail
    // branch is suppressed.
    skipLastIteration = incrementEnd.equals(endTime);

    // Must come after the rollup is taken, because getValue uses the current incrementStart and
    // incrementEnd.
    incrementTimeIntervals();
    return true;
  }
  
  public BObject get() { return currentRecord; }

  // increment the time interval
  private final void incrementTimeIntervals()
  {
    // if rollup interval is standard, increment by the offset value
    if (rollupInterval == null)
    {
      incrementStart = incrementStart.add(rollupTimeOffset);
      incrementEnd = incrementEnd.add(rollupTimeOffset);
      return;  
    }
    
    // else step by the rollup interval
    incrementStart = incrementEnd;
    
    if (rollupInterval == BRollupInterval.none)
    {
      return;
    }
    
    if (rollupInterval == BRollupInterval.oneMin)
    {
      incrementEnd = incrementStart.add(ONE_MIN);
    }
    else if (rollupInterval == BRollupInterval.fiveMin)
    {
      incrementEnd = incrementStart.add(FIVE_MIN);
    }
    else if (rollupInterval == BRollupInterval.fifteenMin)
    {
      incrementEnd = incrementStart.add(FIFTEEN_MIN);
    }
    else if (rollupInterval == BRollupInterval.thirtyMin)
    {
      incrementEnd = incrementStart.add(THIRTY_MIN);
    }
    else if (rollupInterval == BRollupInterval.hourly)
    {
      incrementEnd = incrementStart.add(HOURLY);
    }
    else if (rollupInterval == BRollupInterval.yearly)
    {
      // Calendar intervals use the time's own calendar stepping, so months and years vary in
      // length instead of using a fixed number of milliseconds.
      incrementEnd = incrementStart.nextYear();
    }
    else if (rollupInterval == BRollupInterval.monthly)
    {
      incrementEnd = incrementStart.nextMonth();
    }
    else if (rollupInterval == BRollupInterval.daily)
    {
      incrementEnd = incrementStart.nextDay();
    }
  }
  
  private final void init()
  {
    startTime         = BAbsTime.NULL;
    endTime           = BAbsTime.NULL;
    rollupTimeOffset  = null;
    rollupInterval    = null;
    incrementStart    = null;
    incrementEnd      = null;
    lastRecord        = null;
    newTimestamp      = null;
    // Starts as true so that next() never runs the tail branch until an increment has been
    // processed.
    skipLastIteration = true;
  }
  
  public RollupCursor(RollupValue rollupValue, BICollection coll, BRollupInterval rollupInterval)
  {
    // This starts out with a zero offset. The interval is assigned afterwards and
    // incrementTimeIntervals recomputes incrementEnd from incrementStart. With a null interval it
    // would only add the offset instead.
    this(rollupValue, coll, BRelTime.DEFAULT);
    this.rollupInterval = rollupInterval;
    
    if (incrementEnd != null)
    {
      incrementTimeIntervals();
      // The zero offset left newTimestamp at the start; one interval before it, a record at the
      // start time is counted in the first increment.
      newTimestamp = incrementStart.subtract(incrementStart.delta(incrementEnd));
    }
    
    if (endTime != null && endTime.isNull() == false)
    {
      // The first increment is clipped so it never passes endTime. For example, with an hourly
      // interval over a range of 20 minutes, the end becomes start plus 20 minutes.
      if (incrementEnd != null && incrementEnd.isAfter(endTime))
      {
        incrementEnd = (BAbsTime)endTime.newCopy();
      }
    }
  }
  
  public RollupCursor(RollupValue rollupValue, BICollection coll, BRelTime offset)
  {
    init();
    rollupVal = rollupValue;
    collection = coll;
    rollupTimeOffset = offset;
    
    BTimeZone tz = null;
    // if we have table facets
    if (collection instanceof BITable)
    {
      BFacets facets = ((BITable)collection).getTableFacets();
      // get startTime, endTime
      tz = (BTimeZone)facets.get("TimeZone", null);
      // Explicit startTime and endTime facets take priority. If they are absent, the first and
      // last timestamps of the data are used.
      startTime = (BAbsTime)facets.get("startTime", BAbsTime.NULL);
      endTime = (BAbsTime)facets.get("endTime", BAbsTime.NULL);
      
      // if we don't then get first and last
      if (startTime.isNull())
      {
        startTime = (BAbsTime)facets.get("firstTimestamp", BAbsTime.NULL);  
      }
      
      if (endTime.isNull())
      {
        endTime = (BAbsTime)facets.get("lastTimestamp", BAbsTime.NULL);
      }
    }
    
    //make a cursor
    cursor = collection.cursor();
    
    // if we don't have it yet we have to read in the records and get first.
    if (startTime.isNull() || endTime.isNull())
    {
      // Scans the records to find missing bounds. The first record gives the start, and the last
      // record seen gives the end. Once the start is found and the end was already known, the scan
      // stops early.
      while(true)
      {
        if (cursor.next())
        {
          if (cursor.get() instanceof BHistoryRecord)
          {
            BHistoryRecord record = (BHistoryRecord)cursor.get();
            BAbsTime timestamp = record.getTimestamp();
            if (startTime.isNull())
            {
              startTime = timestamp;
              if (endTime.isNull() == false)
              {
                break;
              }
            }
            endTime = timestamp;
          }
        }
        else
        {
          break;
        }
      }
      // make a new cursor since we can't reset
      cursor = collection.cursor();
    }
    
    // now we have the first and last date, we can set the increments.
    if (startTime.isNull() == false && endTime.isNull() == false)
    {
      incrementStart = (BAbsTime)startTime.newCopy();
      // With no offset, the first increment is empty, running from start to start.
      incrementEnd = incrementStart.add(rollupTimeOffset);
      
      if (incrementEnd.isAfter(endTime))
      {
        incrementEnd = (BAbsTime)endTime.newCopy();
      }
      
      // Set one offset before the start, so that no real record at the start time is mistaken for
      // an already-counted boundary.
      newTimestamp = incrementStart.subtract(rollupTimeOffset);
    }
    
    // Converting the times to the table's time zone keeps the same millisecond instant and changes
    // only the zone, which matters for calendar stepping and display.
    if (tz != null)
    {
      if (startTime != null && startTime.isNull() == false)
      {
        startTime = BAbsTime.make(startTime.getMillis(), tz);
      }
    
      if (endTime != null && endTime.isNull() == false)
      {
        endTime = BAbsTime.make(endTime.getMillis(), tz);
      }

      if (incrementStart != null && incrementStart.isNull() == false)
      {
        incrementStart = BAbsTime.make(incrementStart.getMillis(), tz);
      }
      
      if (incrementEnd != null && incrementEnd.isNull() == false)
      {
        incrementEnd = BAbsTime.make(incrementEnd.getMillis(), tz);
      }
      
      if (newTimestamp != null && newTimestamp.isNull() == false)
      {
        newTimestamp = BAbsTime.make(newTimestamp.getMillis(), tz);
      }
    }
  }
}
