/*
 * Represents changes to the file alarm database as small byte records and replays them against its
 * alarm store. Each record begins with one event code byte written by the base encode, and
 * subclasses with data append their payload after it. make reads that byte and hands the rest of
 * the buffer to the matching subclass's ByteBuffer constructor, so each encode and its decoding
 * constructor must agree on layout. execute applies the change through the AlarmStore fetched from
 * the database; the private constructor limits subclasses to the nested ones.
 */
package com.tridium.alarm.db.file;

import java.io.IOException;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.dataRecovery.DataRecoveryException;
import javax.baja.io.ByteBuffer;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

public abstract class DataRecoveryAlarmEvent
{
  public abstract void execute(BFileAlarmDatabase alarmDb)
    throws Exception;

  /**
   * Writes only the event code; ClearAll relies on this as its whole encoding.
   */
  public byte[] encode()
    throws IOException
  {
    ByteBuffer buf = new ByteBuffer();
    buf.writeByte(eventCode);
    return buf.toByteArray();
  }

  public static final DataRecoveryAlarmEvent make(byte[] encoded)
    throws Exception
  {
    // Starts at -1 so the error message still shows a value when the first byte cannot be read.
    byte event = -1;

    try
    {
      ByteBuffer buf = new ByteBuffer(encoded);
      event = buf.readByte();

      switch (event)
      {
        case EVENT_APPEND:        return new Append(         buf );
        case EVENT_UPDATE:        return new Update(         buf );
        case EVENT_CLEARALL:      return new ClearAll(       buf );
        case EVENT_CLEAROLD:      return new ClearOld(       buf );
        case EVENT_CLEARRECORD:   return new ClearRecord(    buf );
        case EVENT_CAPACITYCHANGE:  return new CapacityChange( buf );

        default:
          // An unknown code throws IllegalStateException, which is not an IOException and so is
          // not wrapped below.
          throw new IllegalStateException("Unknown alarm event code: '" + event + '\'');
      }
    }
    catch(IOException e)
    {
      // Decoding failures are reported with the event code read and the length of the input.
      throw new DataRecoveryException("Invalid alarm data (event=" + event + ", length=" + encoded.length + ')', e);
    }
  }

  /**
   * Every execute fetches the store through this call rather than keeping a reference.
   */
  protected final AlarmStore getAlarmStore(BFileAlarmDatabase alarmDb)
  {
    // 602 asks the database for its alarm store
    return (AlarmStore)alarmDb.fw(602, null, null, null, null);
  }

  int getEventCode()
  {
    return eventCode;
  }

  private DataRecoveryAlarmEvent(int eventCode) { this.eventCode = eventCode; }

  private int eventCode;

  /**
   * These values are stored as the first byte of each encoded event, so changing one would make
   * earlier records decode as another event or fail.
   */
  static final byte EVENT_APPEND       = 0;
  static final byte EVENT_UPDATE       = 1;
  static final byte EVENT_CLEARALL     = 2;
  static final byte EVENT_CLEAROLD     = 3;
  static final byte EVENT_CLEARRECORD  = 4;
  static final byte EVENT_CAPACITYCHANGE = 5;

  ///////////////////////////////////////////////////////////////
  // Append event
  ///////////////////////////////////////////////////////////////

  public static class Append extends DataRecoveryAlarmEvent
  {
    public Append(BAlarmRecord record)
    {
      super(EVENT_APPEND);
      this.record = record;
    }

    public Append(ByteBuffer buf)
      throws Exception
    {
      super(EVENT_APPEND);
      this.record = new BAlarmRecord();
      // make has already consumed the code byte, so the record is read from the rest of the
      // buffer.
      record.read(buf);
    }

    public void execute(BFileAlarmDatabase alarmDb)
      throws IOException
    {    
      BAlarmRecord persistedRecord = getAlarmStore(alarmDb).getRecord(record.getUuid());
      // Replays only when the store lacks this record or its copy was last updated strictly
      // earlier; an equal time is skipped, so applying the same event again does nothing.
      if ( persistedRecord == null || persistedRecord.getLastUpdate().isBefore(record.getLastUpdate()) )
      {       
        getAlarmStore(alarmDb).append(record);
        if ( record.getAckState().equals(BAckState.ackPending) )
        {
          BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
          alarmService.ackAlarm(record);
        }
      }
    }

    public byte[] encode()
      throws IOException
    {
      ByteBuffer buf = new ByteBuffer();
      // Layout is the event code, then the record as BAlarmRecord.write produces it.
      buf.write(super.encode());
      record.write(buf);
      return buf.toByteArray();
    }

    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append("[Append ");
      // Ack-pending records print as, e.g., [Append and Route <uuid>].
      if ( record.getAckState().equals(BAckState.ackPending) )
        buf.append("and Route ");
      buf.append(record.getUuid()).append("]");
      return buf.toString();
    }

    BAlarmRecord record;
  }

  ///////////////////////////////////////////////////////////////
  // Update event
  ///////////////////////////////////////////////////////////////

  public static class Update extends DataRecoveryAlarmEvent
  {
    public Update(BAlarmRecord record)
    {
      super(EVENT_UPDATE);
      this.record = record;
    }

    public Update(ByteBuffer buf)
      throws Exception
    {
      super(EVENT_UPDATE);
      this.record = new BAlarmRecord();
      record.read(buf);
    }

    public void execute(BFileAlarmDatabase alarmDb)
      throws IOException
    {
      BAlarmRecord persistedRecord = getAlarmStore(alarmDb).getRecord(record.getUuid());
      // Same freshness test as Append, but the stored record is updated rather than appended.
      if ( persistedRecord == null || persistedRecord.getLastUpdate().isBefore(record.getLastUpdate()) )
      {
        getAlarmStore(alarmDb).update(record);
        // As in Append, a record still pending acknowledgement is handed back to the alarm service
        // so the ack is routed again.
        if ( record.getAckState().equals(BAckState.ackPending) )
        {
          BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
          alarmService.ackAlarm(record);
        }
      }
    }

    public byte[] encode()
      throws IOException
    {
      ByteBuffer buf = new ByteBuffer();
      buf.write(super.encode());
      record.write(buf);
      return buf.toByteArray();
    }

    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append("[Update ");
      if ( record.getAckState().equals(BAckState.ackPending) )
        buf.append("and Route ");
      buf.append(record.getUuid()).append("]");
      return buf.toString();
    }

    BAlarmRecord record;
  }

  ///////////////////////////////////////////////////////////////
  // ClearAll event
  ///////////////////////////////////////////////////////////////

  public static class ClearAll extends DataRecoveryAlarmEvent
  {
    public ClearAll()
    {
      super(EVENT_CLEARALL);
    }

    public ClearAll(ByteBuffer buf)
    {
      // Nothing follows the code byte, so the buffer is not read.
      this();
    }

    public void execute(BFileAlarmDatabase alarmDb)
      throws IOException
    {
      // Removes all records; null is passed for the second argument, as in ClearOld and
      // ClearRecord.
      getAlarmStore(alarmDb).clearAllRecords(null);
    }

    public String toString()
    {
      return "[ClearAll]";
    }
  }

  ///////////////////////////////////////////////////////////////
  // ClearOld event
  ///////////////////////////////////////////////////////////////

  public static class ClearOld extends DataRecoveryAlarmEvent
  {
    public ClearOld(BAbsTime before)
    {
      super(EVENT_CLEAROLD);
      this.before = before;
    }

    public ClearOld(ByteBuffer buf)
      throws Exception
    {
      // Reads one long and builds the time with BAbsTime.make; this must match what before.encode
      // writes in encode.
      this(BAbsTime.make(buf.readLong()));
    }

    public void execute(BFileAlarmDatabase alarmDb)
      throws IOException
    {
      getAlarmStore(alarmDb).clearOldRecords(before, null);
    }

    public byte[] encode()
      throws IOException
    {
      ByteBuffer buf = new ByteBuffer();
      buf.write(super.encode());
      before.encode(buf);
      return buf.toByteArray();
    }

    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append("[ClearOld ").append(before).append("]");
      return buf.toString();
    }

    BAbsTime before;
  }

  ///////////////////////////////////////////////////////////////
  // ClearRecord event
  ///////////////////////////////////////////////////////////////

  public static class ClearRecord extends DataRecoveryAlarmEvent
  {
    public ClearRecord(BUuid uuid)
    {
      super(EVENT_CLEARRECORD);
      this.uuid = uuid;
    }

    public ClearRecord(ByteBuffer buf)
      throws IOException
    {
      // Decodes with the default BUuid, in the form uuid.encode writes in encode below.
      this((BUuid)BUuid.DEFAULT.decode(buf));
    }

    public void execute(BFileAlarmDatabase alarmDb)
      throws IOException
    {
      getAlarmStore(alarmDb).clearRecord(uuid, null);
    }

    public byte[] encode()
      throws IOException
    {
      ByteBuffer buf = new ByteBuffer();
      buf.write(super.encode());
      uuid.encode(buf);
      return buf.toByteArray();
    }

    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append("[ClearRecord ").append(uuid).append("]");
      return buf.toString();
    }

    BUuid uuid;
  }
  
  ///////////////////////////////////////////////////////////////
  // CapacityChange event
  ///////////////////////////////////////////////////////////////

  public static class CapacityChange extends DataRecoveryAlarmEvent
  {
    public CapacityChange(int capacity)
    {
      super(EVENT_CAPACITYCHANGE);
      this.capacity = capacity;
    }

    public CapacityChange(ByteBuffer buf)
      throws Exception
    {
      // Reads the four bytes that buf.writeInt stores in encode.
      this(buf.readInt());
    }

    public void execute(BFileAlarmDatabase alarmDb)
      throws IOException
    {
      AlarmStore store = getAlarmStore(alarmDb);
      // Capacity is set before trimming so the trim works to the new limit.
      store.setCapacity(capacity);
      store.trimToCapacity();
    }

    public byte[] encode()
      throws IOException
    {
      ByteBuffer buf = new ByteBuffer();
      buf.write(super.encode());
      buf.writeInt(capacity);
      return buf.toByteArray();
    }

    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append("[Capacity ").append(capacity).append("]");
      return buf.toString();
    }

    int capacity;
  }
}
