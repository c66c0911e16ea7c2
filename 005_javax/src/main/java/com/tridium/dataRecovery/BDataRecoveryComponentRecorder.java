/*
 * Records changes to mounted components into a data recovery service and replays them later on a
 * component space. isEventCritical decides whether an event is recorded: a service must be set and
 * enabled, the context must not be SKIP_CRITICAL_CX, the id must not be 5, 8 or 9, the complex
 * must sit in a component space, and its flags must pass. record writes an event-specific payload
 * and hands it to the service through update or append, with the event as key; restore decodes
 * that key and payload from a record and re-applies the change through the component's slot
 * methods. dataRecoverySpy tallies stored records per event for a diagnostic page, and can also
 * show the program-object counters that record keeps.
 */
package com.tridium.dataRecovery;

import com.tridium.sys.Nre;
import com.tridium.util.ValueByteBuffer;

import java.util.Hashtable;
import java.util.Iterator;

import javax.baja.agent.BIAgent;
import javax.baja.category.BCategoryMask;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.DataRecoveryServiceInFaultException;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.io.ByteBuffer;
import javax.baja.log.Log;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Holds one data recovery service, shared by all instance methods; isEventCritical returns false
 * until setDataRecoveryService supplies one.
 */
public class BDataRecoveryComponentRecorder
  extends BObject
  implements BIAgent
{
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryComponentRecorder.class);

  /*
   * Use this context by passing it into slot methods to avoid IDataRecovery
   * recording of the changes.
   */
  public static final Context SKIP_CRITICAL_CX =
    new BasicContext()
    {
      // Identity equality means only this exact instance matches, which fits isEventCritical's ==
      // test against SKIP_CRITICAL_CX.
      public final boolean equals(Object o) { return (this == o); }
      public final String toString() { return "Context.skipDataRecovery"; }
    };

  /**
   * Also set indirectly: on a service fault, record calls the service manager's
   * addDataRecoveryComponentRecorder with this service and null.
   */
  public final void setDataRecoveryService(BIDataRecoveryService service)
  {
    this.service = service;
  }

  public final BIDataRecoveryService getDataRecoveryService()
  {
    return service;
  }

  /**
   * Returns true only when every check below passes; each failed check returns false at once.
   */
  public boolean isEventCritical(int id, BComplex complex, Slot slot, int flags,
                                 Context cx)
  {
    BComponent parent;
    BComplex container;
    Property prop;

    if (service == null)
      return false;

    if (!service.isEnabled())
      return false;

    // Compared by reference, so a different context object, even an equal-looking one, does not
    // skip recording.
    if (cx == SKIP_CRITICAL_CX)
      return false;

    // Ids 5, 8 and 9 are dropped here; record has no case for them either, and restore sends them
    // to its default branch.
    switch (id)
    {
      // these event ids are never critical
      case 5:
      case 8:
      case 9:
        return false;
    }

    // ensure that complex is in fact in space already
    parent = complex.getParentComponent();
    // A complex that is not yet under a parent component, or whose parent is not in a component
    // space, is not recorded.
    if (parent == null)
      return false;
    if (parent.getComponentSpace() == null)
      return false;

    // if we're dealing with properties, ensure that property or complex is recordable
    if (slot != null)
    {
      if (((flags & 0x2) != 0) ||
          ((flags & 0x10000) != 0) ||
          ((flags & 0x8000) != 0) &&
          (id == 0))
        return false;
    }

    // skip complexes whose property in the parent is not recordable
    container = complex.getParent();
    prop = complex.getPropertyInParent();
    if ((container != null) && (prop != null))
    {
      // The flags of the property holding this complex in its parent are tested against the same
      // first two masks, so a nested value under such a property is skipped even when its own slot
      // passes.
      int value = container.getFlags(prop);
      if (((value & 0x2) != 0) ||
          ((value & 0x10000) != 0))
        return false;
    }

    return true;
  }

  /**
   * Failures never propagate: a service fault stops recording and logs a warning, and any other
   * Throwable is logged as an error.
   */
  public void record(BDataRecoveryComponentEvent event, Context cx)
  {
    // Starts as LOG so the catch blocks have a logger even if the failure happens before the
    // per-event log is picked.
    Log log = LOG;

    try
    {
      BComplex complex;
      BComponentSpace space;
      boolean traceOn;
      byte[] data;
      ValueByteBuffer buffer;
      ByteBuffer simpleBuffer;
      Property[] props;
      boolean storeProgObjStats = false;
      int numProps, i, len;
      int eventID = event.getId();
      // The service object is passed in as the base from which the event's complex is resolved.
      complex = event.getComplex((BObject)service);
      // An unmounted complex makes this throw, which ends up in the Throwable handler below.
      space = complex.getParentComponent().getComponentSpace();
      // RECORD_LOGS is indexed by event id and has 11 entries for ids 0 to 10; any other id throws
      // here and is caught by the Throwable handler.
      log = RECORD_LOGS[eventID];
      traceOn = log.isTraceOn();

      // debug code to log what program objects are being recorded and how much
      // data they take up.
      if (PROG_OBJ_STATS || PROG_OBJ_LOG.isTraceOn())
      {
        // The program type lookup is cached in a static field; any exception from it is swallowed
        // so the statistics code can never block recording.
        try
        {
          if (PROG_OBJ_TYPE_INFO == null)
          {
            PROG_OBJ_TYPE_INFO =
              BTypeSpec.make("program", "Program").getTypeInfo();
          }
          if (complex.getType().is(PROG_OBJ_TYPE_INFO))
          {
            // Counting and tracing are independent: counters grow only with the progObjStats
            // system property, while the program log replaces the per-event log whenever its trace
            // is on.
            storeProgObjStats = PROG_OBJ_STATS;
            if (PROG_OBJ_LOG.isTraceOn())
            {
              traceOn = true;
              log = PROG_OBJ_LOG;
            }
          }
        }
        catch (Exception e)
        {
        }
      }

      // Change, reorder, flags, facets and recategorize call service.update; add, remove and
      // rename call service.append.
      switch (eventID)
      {
        case 0: // change
          // store last committed value of the slot
          if (traceOn)
          {
            log.trace("Recording component event '" + event + '\'');
          }
          // encodeValue builds a ValueByteBuffer, so this cast holds.
          buffer = (ValueByteBuffer)encodeValue(event.getValue());
          len = buffer.getLength();
          // The length is passed explicitly, so only the written bytes are stored, not the whole
          // array returned by getBytes.
          service.update(space, event, buffer.getBytes(), 0, len);
          if (storeProgObjStats)
          {
            totalProgObjEvents++;
            progObjChangedEvents++;
            // Each record is counted as payload plus key length; for example a 12-byte payload
            // with a 20-byte key adds 32 to both the total and the change totals.
            int size = len + event.getEncodingLen();
            totalProgObjDataSize += size;
            progObjChangedEventDataSize += size;
          }
          break;
        case 1: // add
          // store params needed to add slot w/ last committed value to the same state (type, flags, meta)
          if (traceOn)
          {
            log.trace("Recording component event '" + event + '\'');
          }
          buffer = ValueByteBuffer.make();
          // The payload order is int flags, then facets, then value, and restore reads them back
          // in the same order; changing either side alone breaks restore.
          buffer.writeInt(event.getFlags());
          buffer.encode(event.getFacets());
          buffer.encode(event.getValue());
          len = buffer.getLength();
          service.append(space, event, buffer.getBytes(), 0, len);
          if (storeProgObjStats)
          {
            totalProgObjEvents++;
            totalProgObjDataSize += len + event.getEncodingLen();
          }
          break;
        case 2: // remove
          // no data needed beyond the event key
          if (traceOn)
          {
            log.trace("Recording component event '" + event + '\'');
          }
          // A remove needs only the key, so the shared zero-length array is stored as its payload.
          data = EMPTY_DATA;
          service.append(space, event, data);
          if (storeProgObjStats)
          {
            totalProgObjEvents++;
            totalProgObjDataSize += event.getEncodingLen();
          }
          break;
        case 3: // rename
          // store old slot name to rename from
          if (traceOn)
          {
            log.trace("Recording component event '" + event + '\'');
          }
          // The old name is wrapped in a BString so that restore can decode it with decodeValue
          // and cast it back.
          buffer = (ValueByteBuffer)encodeValue(BString.make(event.getOldSlotName()));
          len = buffer.getLength();
          service.append(space, event, buffer.getBytes(), 0, len);
          if (storeProgObjStats)
          {
            totalProgObjEvents++;
            totalProgObjDataSize += len + event.getEncodingLen();
          }
          break;
        case 4: // reorder
          // store order of dynamic properties
          if (traceOn)
          {
            log.trace("Recording component event '" + event + '\'');
          }
          props = event.getDynamicProperties();
          numProps = props.length;
          // count the non-transient props so we can limit our looping when writing to the ByteBuffer
          int count = 0;
          // The names are written after their count, so non-transient properties are counted
          // first. For example, three dynamic properties with one transient give a count of 2
          // followed by two names.
          for (i = 0 ; i < numProps ; i++)
          {
            if (!Flags.isTransient(complex, props[i]))
            {
              count++;
            }
          }
          // This break skips the service call, so no reorder record is stored.
          if (count == 0)
          {
            // no non-transient dynamic properties, skip this event
            break;
          }
          // A plain ByteBuffer holds the int count and UTF names; restore reads them with a plain
          // ByteBuffer in the same layout.
          simpleBuffer = new ByteBuffer();
          simpleBuffer.writeInt(count);
          for (i = 0 ; i < numProps ; i++)
          {
            if (!Flags.isTransient(complex, props[i]))
            {
              simpleBuffer.writeUTF(props[i].getName());
            }
          }
          len = simpleBuffer.getLength();
          service.update(space, event, simpleBuffer.getBytes(), 0, len);
          if (storeProgObjStats)
          {
            totalProgObjEvents++;
            totalProgObjDataSize += len + event.getEncodingLen();
          }
          break;
        case 6: // flags change
          // store new flags
          if (traceOn)
          {
            log.trace("Recording component event '" + event + '\'');
          }
          simpleBuffer = new ByteBuffer();
          // The new flags are stored as a single int; restore reads one int back.
          simpleBuffer.writeInt(event.getFlags());
          len = simpleBuffer.getLength();
          service.update(space, event, simpleBuffer.getBytes(), 0, len);
          if (storeProgObjStats)
          {
            totalProgObjEvents++;
            totalProgObjDataSize += len + event.getEncodingLen();
          }
          break;
        case 7: // facets change
          // store new facets
          if (traceOn)
          {
            log.trace("Recording component event '" + event + '\'');
          }
          buffer = (ValueByteBuffer)encodeValue(event.getFacets());
          len = buffer.getLength();
          service.update(space, event, buffer.getBytes(), 0, len);
          if (storeProgObjStats)
          {
            totalProgObjEvents++;
            totalProgObjDataSize += len + event.getEncodingLen();
          }
          break;
        case 10: // recategorize
          // store new category mask
          BCategoryMask m = event.getCategoryMask();
          if (traceOn)
          {
            log.trace("Recording component event '" + event + '\'');
          }
          buffer = (ValueByteBuffer)encodeValue(m);
          len = buffer.getLength();
          service.update(space, event, buffer.getBytes(), 0, len);
          if (storeProgObjStats)
          {
            totalProgObjEvents++;
            totalProgObjDataSize += len + event.getEncodingLen();
          }
          break;
      }
    }
    catch (DataRecoveryServiceInFaultException exc)
    {
      // A failure of this call is swallowed so the warning below is still logged.
      try
      {
        Nre.serviceManager.addDataRecoveryComponentRecorder(service, null);
      }
      catch (Throwable e)
      {
      }
      log.warning("DataRecoveryService in fault, could not append component event "
                  + event + ". Stopped data recovery component recording.", exc);
    }
    catch (Throwable ignore)
    {
      // Only logged; the change to the component itself has already happened and is not affected.
      log.error("DataRecoveryService could not record component event '" + event + '\'', ignore);
    }
  }

  /**
   * Returns false only for an event id without a restore branch. Events that raise
   * UnresolvedException or DuplicateSlotException are traced and still return true. Any other
   * exception is logged and rethrown.
   */
  public boolean restore(BComponentSpace space, IDataRecoveryRecord recdata)
    throws Exception
  {
    BDataRecoveryComponentEvent event = null;
    Log log = LOG;

    try
    {
      BComplex complex;
      Property[] props;
      ByteBuffer simpleBuffer;
      ValueByteBuffer reader;
      int numProps, i, flags;
      String oldSlotName;
      BValue value;
      BFacets facets;
      byte[] data = recdata.getKey();

      // read out the key
      simpleBuffer = new ByteBuffer(data);
      // The record key holds the encoded event, which is decoded through the DEFAULT instance.
      event = (BDataRecoveryComponentEvent)
        BDataRecoveryComponentEvent.DEFAULT.decode(simpleBuffer);

      // read out the value
      data = recdata.getData();

      // note: unexpected exceptions while restoring are rethrown to the caller.
      complex = event.getComplex(space);

      int eventID   = event.getId();
      // RESTORE_LOGS uses the same id indexing as RECORD_LOGS, so an id outside 0 to 10 throws
      // here.
      log = RESTORE_LOGS[eventID];
      // Unlike record, restore keeps no statistics; program objects only switch to the program log
      // when its trace is on.
      if (PROG_OBJ_LOG.isTraceOn())
      {
        try
        {
          if (PROG_OBJ_TYPE_INFO == null)
          {
            PROG_OBJ_TYPE_INFO =
              BTypeSpec.make("program", "Program").getTypeInfo();
          }
          if (complex.getType().is(PROG_OBJ_TYPE_INFO))
          {
            log = PROG_OBJ_LOG;
          }
        }
        catch (Exception e)
        {
        }
      }

      switch (event.getId())
      {
        case 0: // change
          value = decodeValue(data);
          if (log.isTraceOn())
          {
            StringBuffer b = new StringBuffer();
            b.append("Restoring component event '");
            b.append(event.toString(null));
            b.append(" val=").append(value.toString(null)).append("'");
            log.trace(b.toString());
          }
          // The slot is set by name with the value decoded from the change payload.
          complex.set(event.getSlotName(), value);
          break;
        case 1: // add
          // read params needed to add slot w/ last committed value to the same state (type, flags)
          reader = ValueByteBuffer.make(data);
          flags  = reader.readInt();
          facets = (BFacets)reader.decode();
          value  = (BValue)reader.decode();
          if (log.isTraceOn())
          {
            StringBuffer b = new StringBuffer();
            b.append("Restoring component event '");
            b.append(event.toString(null));
            b.append(" val=").append(value.toString(null));
            b.append(" flags=").append(Flags.toDisplayString(flags, null));
            b.append(" facets=").append(facets.toString(null)).append("'");
            log.trace(b.toString());
          }
          // The slot is re-added with the stored flags and facets and a null context.
          complex.asComponent().add(event.getSlotName(), value, flags, facets, null);
          break;
        case 2: // remove
          if (log.isTraceOn())
          {
            StringBuffer b = new StringBuffer();
            b.append("Restoring component event '");
            b.append(event.toString(null)).append("'");
            log.trace(b.toString());
          }
          complex.asComponent().remove(event.getSlotName());
          break;
        case 3: // rename
          value = decodeValue(data);
          // Mirrors record, which stored the old name as a BString.
          oldSlotName = ((BString)value).getString();
          if (log.isTraceOn())
          {
            StringBuffer b = new StringBuffer();
            b.append("Restoring component event '");
            b.append(event.toString(null));
            b.append(" oldSlotName=").append(oldSlotName).append("'");
            log.trace(b.toString());
          }
          // The property is looked up by its old name and renamed to the event's slot name.
          complex.asComponent().rename(
            complex.getProperty(oldSlotName), event.getSlotName());
          break;
        case 4: // reorder
          // Reads the count and then that many UTF names, matching the layout written by record's
          // reorder case.
          simpleBuffer = new ByteBuffer(data);
          numProps = simpleBuffer.readInt();
          props = new Property[numProps];
          for (i = 0 ; i < numProps ; i++)
          {
            props[i] = complex.getProperty(simpleBuffer.readUTF());
          }
          if (log.isTraceOn())
          {
            StringBuffer b = new StringBuffer();
            b.append("Restoring component event '");
            b.append(event.toString(null));
            b.append(" props=").append(new Array(props).toString()).append("'");
            log.trace(b.toString());
          }
          complex.asComponent().reorder(props);
          break;
        case 10: // recategorize
          BCategoryMask m = (BCategoryMask)decodeValue(data);
          if (log.isTraceOn())
          {
            StringBuffer b = new StringBuffer();
            b.append("Restoring component event '");
            b.append(event.toString(null));
            b.append(" mask=").append(m.toString(null)).append("'");
            log.trace(b.toString());
          }
          complex.asComponent().setCategoryMask(m, null);
          break;
        case 7: // facets change
          facets = (BFacets)decodeValue(data);
          if (log.isTraceOn())
          {
            StringBuffer b = new StringBuffer();
            b.append("Restoring component event '");
            b.append(event.toString(null));
            b.append(" facets=").append(facets.toString(null)).append("'");
            log.trace(b.toString());
          }
      	  // The slot is looked up by the event's slot name and given the decoded facets.
      	  complex.asComponent().setFacets(
      	    complex.getSlot(event.getSlotName()),
      	    facets
      	  );
          break;
        case 6: // flags change
          simpleBuffer = new ByteBuffer(data);
          flags = simpleBuffer.readInt();
          Slot slot = complex.getSlot(event.getSlotName());

          // keep flag 0x8000 only if the slot still has active links
          if ((flags & 0x8000) != 0)
          {
            boolean hasLinks = false;
            try
            {
              // A null link array counts as zero links, and any exception counts as no active
              // link, so the flag is then cleared.
              BLink[] links = complex.asComponent().getLinks(slot);
              int count = (links == null) ? 0 : links.length;
              for (i = 0; i < count; i++)
              {
                if (links[i].isActive())
                {
                  hasLinks = true;
                  break; // kick out of for loop
                }
              }
            }
            catch (Throwable ignore)
            {
              // treat as having no active links
            }
            if (!hasLinks)
            {
              flags = flags & ~0x8000;
            }
          }

          if (log.isTraceOn())
          {
            StringBuffer b = new StringBuffer();
            b.append("Restoring component event '");
            b.append(event.toString(null));
            b.append(" flags=").append(Flags.toDisplayString(flags, null)).append("'");
            log.trace(b.toString());
          }
          complex.setFlags(slot,
            flags);
          break;
        default:
          // Reached for ids 5, 8 and 9, which record never stores.
          log.error("DataRecoveryService could not restore unexpected component event '" + event + '\'');
          return false;
      }

      return true;
    }
    catch (UnresolvedException ignore)
    {
      // unable to restore transaction
      if (log.isTraceOn())
      {
        log.trace("DataRecoveryService could not restore component event '" + event + '\'', ignore);
      }
    }
    catch (DuplicateSlotException ignore)
    {
      // unable to restore transaction
      if (log.isTraceOn())
      {
        log.trace("DataRecoveryService could not restore component event '" + event + '\'', ignore);
      }
    }
    catch (Exception ignore)
    {
      log.error("DataRecoveryService could not restore component event '" + event + '\'', ignore);
      // Rethrows the logged exception so the caller sees the failure.
      throw ignore;
    }

    // we're done
    return true;
  }

  /**
   * Display statistics for the current data recovery
   */
  public void dataRecoverySpy(BComponentSpace space,
                              SpyWriter writer,
                              Iterator records)
    throws Exception
  {
    // The program object section is shown only when the progObjStats system property is set; the
    // averages below are guarded against division by zero.
    if (PROG_OBJ_STATS)
    {
      writer.startProps("Program Object Data Recovery Statistics");
      writer.prop("Records Generated",
                  new Long(totalProgObjEvents));
      writer.prop("Data Generated",
                  new Long(totalProgObjDataSize));
      double avg = 0;
      if (totalProgObjEvents > 0)
        avg = ((double)totalProgObjDataSize) / totalProgObjEvents;
      writer.prop("Average Record Size",
                  new Double(avg));
      writer.prop("Change Events Generated",
                  new Long(progObjChangedEvents));
      writer.prop("Change Data Generated",
                  new Long(progObjChangedEventDataSize));
      avg = 0;
      if (progObjChangedEvents > 0)
        avg = ((double)progObjChangedEventDataSize) / progObjChangedEvents;
      writer.prop("Average Change Event Size",
                  new Double(avg));
      writer.endProps();
    }

    int i, count;
    // Keyed by the decoded event, so records whose events are equal are merged into one row.
    Hashtable stats = new Hashtable();
    IDataRecoveryRecord rec;
    int totLen;
    BDataRecoveryComponentEvent event;
    DataRecoverySpyStat stat;
    int events = 0;
    int eventStats = 0;
    ByteBuffer simpleBuffer;
    byte[] data;

    // tally occurrences and sizes per component event
    while (records.hasNext())
    {
      try
      {
        rec = (IDataRecoveryRecord)records.next();
        data = rec.getKey();
        // A record's size is its key length plus its data length; data may be null and then adds
        // nothing.
        totLen = data.length;
        simpleBuffer = new ByteBuffer(data);
        event = (BDataRecoveryComponentEvent)
          BDataRecoveryComponentEvent.DEFAULT.decode(simpleBuffer);
        event.getComplex(space);
        // read out the value
        data = rec.getData();
        if (data != null)
          totLen += data.length;
        stat = (DataRecoverySpyStat)stats.get(event);
        if (stat == null)
        {
          stat = new DataRecoverySpyStat();
          stats.put(event, stat);
          eventStats++;
        }
        stat.event      = event;
        stat.occurrences++;
        stat.totalSize += totLen;
      }
      catch (Exception ignore)
      {
        // A bad record is printed and skipped; the finally block still counts it in events.
        ignore.printStackTrace();
      }
      finally
      {
        events++;
      }
    }

    // print the data out in the order of occurrences
    if (eventStats > 0)
    {
      // eventStats counts the distinct keys put into the map, so the array is sized exactly to its
      // values.
      DataRecoverySpyStat[] array = new DataRecoverySpyStat[eventStats];
      array = (DataRecoverySpyStat[])stats.values().toArray(array);
      // Ordered with SortUtil.rsort, using compareTo's comparison by occurrences.
      SortUtil.rsort(array);
      count = array.length;
      String title = events + " Component Events Recently Recorded in Data Recovery";
      // The rows are capped at SPY_EVENT_LIMIT; with the default of 200 and 350 distinct events,
      // 200 rows are shown and the title says so.
      if (count > SPY_EVENT_LIMIT)
      {
        count = SPY_EVENT_LIMIT;
        title += " (truncated to " + count + " rows)";
      }
      writer.startTable(true);
      writer.trTitle(title, 4);
      writer.w(
        "<tr><th>Occurrences</th><th>Total Bytes</th><th>Avg Bytes</th>" +
        "<th>Component Event</th></tr>\n");
      double avgBytes;
      for (i = 0; i < count; ++i)
      {
        // Each row has at least one occurrence, so this division cannot be by zero.
        avgBytes = ((double)array[i].totalSize) / array[i].occurrences;
        writer.tr(array[i].occurrences + "",
                       array[i].totalSize + "",
                       avgBytes + "",
                       array[i].event.toString(null));
      }
      writer.endTable();
    }
  }

////////////////////////////////////////////////////////////////////////////
// protected and private methods
////////////////////////////////////////////////////////////////////////////

  /**
   * Decode the specified binary data to a value.
   */
  static BValue decodeValue(byte[] data)
    throws Exception
  {
    // Decoded with Context.encrypt, the same context that encodeValue uses, so the two stay
    // symmetric.
    ValueByteBuffer buffer = ValueByteBuffer.make(data);
    buffer.setEncodeContext(Context.encrypt);
    return (BValue)buffer.decode();
  }

  /**
   * Encode the specified value to binary data.
   */
  static ByteBuffer encodeValue(BValue value)
    throws Exception
  {
    // Returned as a ByteBuffer, but it is a ValueByteBuffer, which record casts back to.
    ValueByteBuffer buffer = ValueByteBuffer.make();
    buffer.setEncodeContext(Context.encrypt);
    buffer.encode(value);
    return buffer;
  }

  ////////////////////////////////////////////////////////////////
  // _Inner class
  ////////////////////////////////////////////////////////////////

  static class DataRecoverySpyStat implements Comparable
  {
    /**
     * The event of the most recent record counted under this key.
     */
    BDataRecoveryComponentEvent event;
    /**
     * Counted once per record, and used by compareTo for ordering.
     */
    int occurrences;
    /**
     * Sum of key and data bytes over all counted records.
     */
    int totalSize;

    /**
     * Compare by number of occurrences.
     */
    public int compareTo(Object o)
    {
      DataRecoverySpyStat astat = (DataRecoverySpyStat)o;
      // Both counts are non-negative ints, so their difference cannot overflow.
      int diff = occurrences - astat.occurrences;
      if (diff == 0)
      {
        return 0;
      }
      else if (diff < 0)
      {
        return -1;
      }
      return 1;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BIDataRecoveryService service;

  /**
   * Shared by every remove record.
   */
  protected static final byte[] EMPTY_DATA = new byte[0];

////////////////////////////////////////////////////////////////
// Logging
////////////////////////////////////////////////////////////////

  public static final Log LOG = Log.getLog("sys.dataRecovery");

  /**
   * Indexed by event id 0 to 10; ids 5, 8 and 9 map to the general LOG.
   */
  protected static final Log[] RECORD_LOGS =
  {
    Log.getLog("sys.dataRecovery.save.change"),
    Log.getLog("sys.dataRecovery.save.add"),
    Log.getLog("sys.dataRecovery.save.remove"),
    Log.getLog("sys.dataRecovery.save.rename"),
    Log.getLog("sys.dataRecovery.save.reorder"),
    LOG,
    Log.getLog("sys.dataRecovery.save.flagsChange"),
    Log.getLog("sys.dataRecovery.save.facetsChange"),
    LOG,
    LOG,
    Log.getLog("sys.dataRecovery.save.recategorize")
  };

  /**
   * Same id layout as RECORD_LOGS, used while restoring.
   */
  protected static final Log[] RESTORE_LOGS =
  {
    Log.getLog("sys.dataRecovery.load.change"),
    Log.getLog("sys.dataRecovery.load.add"),
    Log.getLog("sys.dataRecovery.load.remove"),
    Log.getLog("sys.dataRecovery.load.rename"),
    Log.getLog("sys.dataRecovery.load.reorder"),
    LOG,
    Log.getLog("sys.dataRecovery.load.flagsChange"),
    Log.getLog("sys.dataRecovery.load.facetsChange"),
    LOG,
    LOG,
    Log.getLog("sys.dataRecovery.load.recategorize")
  };

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  public static final int SPY_EVENT_LIMIT = Integer.getInteger("sys.dataRecovery.spy.limit", 200).intValue();
  /**
   * Read once from the system property when the class loads.
   */
  public static final boolean PROG_OBJ_STATS =
    Boolean.getBoolean("sys.dataRecovery.progObjStats");
  protected static final Log PROG_OBJ_LOG = Log.getLog("sys.dataRecovery.progObj");
  /**
   * Set lazily on first use and shared by all instances.
   */
  private static TypeInfo PROG_OBJ_TYPE_INFO = null;
  /**
   * Per-instance counters, raised only by record when PROG_OBJ_STATS is set and read by
   * dataRecoverySpy.
   */
  public long totalProgObjEvents;
  public long progObjChangedEvents;
  public long totalProgObjDataSize;
  public long progObjChangedEventDataSize;
}
