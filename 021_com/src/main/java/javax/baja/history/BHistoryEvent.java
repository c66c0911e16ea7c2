/*
 * Represents a change in a history database as a struct value, and writes it to and reads it from
 * a compact binary form, with Base64 string wrappers. The changes covered are creation, deletion,
 * record appends and updates, clears, renames, resizes, config changes and database lifecycle
 * steps. Factory methods fill only the fields that belong to each event id. encode writes an id
 * byte and then a per-id layout, and decode mirrors that layout field for field. The four database
 * lifecycle events are shared instances built once, and decode hands back those same instances.
 * History ids pass through station-name shorthand conversion on both the write and read sides.
 */
package javax.baja.history;

import com.tridium.history.BHistoryRecordGroup;
import com.tridium.history.audit.BAuditRecord;
import com.tridium.history.log.BLogRecord;
import com.tridium.util.ValueByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.baja.io.BIEncodable;
import javax.baja.io.ByteBuffer;
import javax.baja.nre.util.Base64;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BHistoryEvent.
 */
public final class BHistoryEvent
    extends BStruct
    implements BIEncodable
{
///////////////////////////////////////////////////////////////////////////
// Event Ids
///////////////////////////////////////////////////////////////////////////

    /**
     * History created.
     */
    public static final int CREATED = 0;
    
    /**
     * History deleted.
     */
    public static final int DELETED = 1;
    
    /**
     * Records appended.
     */
    public static final int APPENDED = 2;
    
    /**
     * Last records updated.
     */
    public static final int UPDATED = 3;
    
    /**
     * All records cleared.
     */
    public static final int CLEARED_ALL_RECORDS = 4;
    
    /**
     * Old records cleared.
     */
    public static final int CLEARED_OLD_RECORDS = 5;
    
    /**
     * History renamed.
     */
    public static final int RENAMED = 6;
    
    /**
     * Capacity resized.
     */
    public static final int RESIZED = 7;

    /**
     * Database opened.
     */
    public static final int DB_OPENED = 8;
    
    /**
     * Database closed.
     */
    public static final int DB_CLOSED = 9;
    
    /**
     * Database flushed.
     */
    public static final int DB_FLUSHED = 10;
    
    /**
     * Database saved.
     */
    public static final int DB_SAVED = 11;

    /**
     * Config changed.
     */
    public static final int CONFIG_CHANGED = 12;
    
    /**
     * Indexed directly by event id, so the order must match the constants 0 through 12; toString
     * is its only reader.
     */
    private static String[] ID_STRINGS =
    {
        "created",
        "deleted",
        "appended",
        "updated",
        "clearedAllRecords",
        "clearedOldRecords",
        "renamed",
        "resized",
        "dbOpened",
        "dbClosed",
        "dbFlushed",
        "dbSaved",
        "configChanged"
    };
    
    /**
     * Guards seqNum so concurrent encodes each get a distinct value from nextSeqNum.
     */
    private static Object seqLock = new Object();
    private static int seqNum = 0;

///////////////////////////////////////////////////////////////////////////
// TYPE
///////////////////////////////////////////////////////////////////////////

    /**
     * History event type.
     */
    public static final Type TYPE = Sys.loadType(BHistoryEvent.class);

    // Compact one-byte codes for the common record types
    private static Hashtable typeToByte;
    /**
     * Inverse of typeToByte, indexed by the one-byte code; both tables must list the same six
     * types at the same positions, or decoded records would be built with the wrong type.
     */
    private static Type[] byteToType;

    /**
     * Lifecycle events carry no history id or payload, so one instance of each is shared; the
     * factory methods and decode both return these, never fresh objects.
     */
    static BHistoryEvent dbOpenedEvent;
    static BHistoryEvent dbClosedEvent;
    static BHistoryEvent dbFlushedEvent;
    static BHistoryEvent dbSavedEvent;
    
///////////////////////////////////////////////////////////////////////////
// Factory Methods
///////////////////////////////////////////////////////////////////////////

    static
    {
        // Maps a record Type to its Integer code; record types not listed here are written with a
        // full type spec instead of a code.
        typeToByte = new Hashtable(6);
        typeToByte.put(BBooleanTrendRecord.TYPE, new Integer(0));
        typeToByte.put(BEnumTrendRecord.TYPE, new Integer(1));
        typeToByte.put(BNumericTrendRecord.TYPE, new Integer(2));
        typeToByte.put(BStringTrendRecord.TYPE, new Integer(3));
        typeToByte.put(BAuditRecord.TYPE, new Integer(4));
        typeToByte.put(BLogRecord.TYPE, new Integer(5));

        byteToType = new Type[6];
        byteToType[0] = BBooleanTrendRecord.TYPE;
        byteToType[1] = BEnumTrendRecord.TYPE;
        byteToType[2] = BNumericTrendRecord.TYPE;
        byteToType[3] = BStringTrendRecord.TYPE;
        byteToType[4] = BAuditRecord.TYPE;
        byteToType[5] = BLogRecord.TYPE;

        dbOpenedEvent = new BHistoryEvent(DB_OPENED);
        dbClosedEvent = new BHistoryEvent(DB_CLOSED);
        dbFlushedEvent = new BHistoryEvent(DB_FLUSHED);
        dbSavedEvent = new BHistoryEvent(DB_SAVED);
    }

    /**
     * Without a config, encode writes a zero length and decode leaves config null.
     */
    public static final BHistoryEvent makeCreated(BHistoryId id)
    {
        return new BHistoryEvent(CREATED, id);
    }
    public static final BHistoryEvent makeCreated(BHistoryId id, BHistoryConfig config)
    {
        BHistoryEvent evt = new BHistoryEvent(CREATED, id);
        evt.config = config;
        return evt;
    }

    public static final BHistoryEvent makeDeleted(BHistoryId id)
    {
        return new BHistoryEvent(DELETED, id);
    }

    /**
     * encode calls getRecordCount and getRecord on this set, so an appended event needs a record
     * set to be encodable.
     */
    public static final BHistoryEvent makeAppended(BHistoryId id, BIHistoryRecordSet records)
    {
        BHistoryEvent evt = new BHistoryEvent(APPENDED, id);
        evt.records = records;
        return evt;
    }

    public static final BHistoryEvent makeUpdated(BHistoryId id, BIHistoryRecordSet records)
    {
        BHistoryEvent evt = new BHistoryEvent(UPDATED, id);
        evt.records = records;
        return evt;
    }

    public static final BHistoryEvent makeClearedAll(BHistoryId id)
    {
        return new BHistoryEvent(CLEARED_ALL_RECORDS, id);
    }

    /**
     * encode writes clearOldTime for this event id, so it must be supplied.
     */
    public static final BHistoryEvent makeClearedOld(BHistoryId id,
                                                     BAbsTime clearOldTime)
    {
        BHistoryEvent evt = new BHistoryEvent(CLEARED_OLD_RECORDS, id);
        evt.clearOldTime = clearOldTime;
        return evt;
    }

    public static final BHistoryEvent makeRenamed(BHistoryId id, String newHistoryName)
    {
        BHistoryEvent evt = new BHistoryEvent(RENAMED, id);
        evt.newHistoryName = newHistoryName;
        return evt;
    }

    public static final BHistoryEvent makeResized(BHistoryId id,
                                                  BCapacity capacity,
                                                  BFullPolicy fullPolicy)
    {
        BHistoryEvent evt = new BHistoryEvent(RESIZED, id);
        evt.capacity = capacity;
        evt.fullPolicy = fullPolicy;
        return evt;
    }

    /**
     * These four return the shared lifecycle instances, so repeated calls allocate nothing.
     */
    public static final BHistoryEvent makeDbOpened() { return dbOpenedEvent; }
    public static final BHistoryEvent makeDbClosed() { return dbClosedEvent; }
    public static final BHistoryEvent makeDbFlushed() { return dbFlushedEvent; }
    public static final BHistoryEvent makeDbSaved() { return dbSavedEvent; }

    public static final BHistoryEvent makeConfigChanged(BHistoryId id, BHistoryConfig config)
    {
        BHistoryEvent evt = new BHistoryEvent(CONFIG_CHANGED, id);
        evt.config = config;
        return evt;
    }

    /**
     * Builds a new event with every payload field of e and the given shorthand flag, leaving e
     * unchanged; payload objects are shared by reference, not duplicated.
     */
    public static final BHistoryEvent makeShorthand(BHistoryEvent e, boolean shorthand)
    {
        BHistoryEvent shorthandEv = new BHistoryEvent();
        shorthandEv.eventId = e.eventId;
        shorthandEv.historyId = e.historyId;
        shorthandEv.records = e.records;
        shorthandEv.clearOldTime = e.clearOldTime;
        shorthandEv.newHistoryName = e.newHistoryName;
        shorthandEv.capacity = e.capacity;
        shorthandEv.fullPolicy = e.fullPolicy;
        shorthandEv.config = e.config;
        shorthandEv.useShorthand = shorthand;
        return shorthandEv;
    }

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

    public BHistoryEvent(int eventId)
    {
        this.eventId = eventId;
    }

    public BHistoryEvent(int eventId, BHistoryId historyId)
    {
        this.eventId = eventId;
        this.historyId = historyId;
    }

    public BHistoryEvent()
    {
    }

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

    public final int getId() { return this.eventId; }
    public final BHistoryId getHistoryId() { return this.historyId; } 
    /**
     * After decode this is the single record itself when one record was read, or a
     * BHistoryRecordGroup when several were read.
     */
    public final BIHistoryRecordSet getRecordSet() { return this.records; }
    public final BAbsTime getClearOldTime() { return this.clearOldTime; }
    public final String getNewHistoryName() { return this.newHistoryName; }
    public final BCapacity getCapacity() { return this.capacity; }
    public final BFullPolicy getFullPolicy() { return this.fullPolicy; }
    public final BHistoryConfig getConfig() { return this.config; }
    /**
     * Only makeShorthand sets this flag; every constructor leaves it false.
     */
    public final boolean getUseShorthandEncoding() { return this.useShorthand; }

///////////////////////////////////////////////////////////////////////////
// Object
///////////////////////////////////////////////////////////////////////////

    public final String toString(Context cx)
    {
        StringBuffer buf = new StringBuffer();
        // The event id picks the label, e.g. RENAMED (6) gives "renamed", followed by the history
        // id and then each non-null payload after ": ".
        buf.append(ID_STRINGS[eventId]).append(" ");
        if (historyId != null) buf.append(historyId.toString());
        if (records != null) buf.append(": ").append(records.toString());
        if (clearOldTime != null) buf.append(": ").append(clearOldTime.toString());
        if (newHistoryName != null) buf.append(": ").append(newHistoryName.toString());
        if (capacity != null) buf.append(": ").append(capacity.toString());
        if (fullPolicy != null) buf.append(": ").append(fullPolicy.toString());
        return buf.toString();
    }

    /**
     * Copies the event id and the payload references into a new event.
     */
    public final Object clone()
    {
        BHistoryEvent evt = new BHistoryEvent();
        evt.eventId = eventId;
        evt.historyId = historyId;
        evt.records = records;
        evt.clearOldTime = clearOldTime;
        evt.newHistoryName = newHistoryName;
        evt.capacity = capacity;
        evt.fullPolicy = fullPolicy;
        evt.config = config;
        return evt;
    }

///////////////////////////////////////////////////////////////////////////
// Encoding
///////////////////////////////////////////////////////////////////////////

    public final void encode(DataOutput out)
        throws IOException
    {
        // writeByte keeps the low 8 bits, which holds every id from 0 to 12.
        out.writeByte(eventId);
        switch(eventId)
        {
            case CREATED:
            case CONFIG_CHANGED:
            {
                // Writes the history id in short or full form according to useShorthand.
                idToShorthand().encode(out);
                boolean hasConfig = false;
                if (config != null) hasConfig = true;
                if (hasConfig) 
                {
                    // The config is marshalled and written with a 4-byte length prefix; a zero
                    // length stands for no config, which decode tests with configLen > 0.
                    byte[] buf = ValueByteBuffer.marshal(config);
                    int len = buf.length;
                    out.writeInt(len);
                    if (len > 0) out.write(buf);
                }
                else
                {
                    out.writeInt(0);
                }
                // Each encode of these events takes the next counter value; decode reads and
                // discards it.
                out.writeInt(nextSeqNum()); // seqNum fooey
                break;
            }

            case DELETED:
            case CLEARED_ALL_RECORDS:
                idToShorthand().encode(out);
                out.writeInt(nextSeqNum()); // seqNum fooey
                break;

            case APPENDED:
            case UPDATED:
            {
                idToShorthand().encode(out);
                int records = this.records.getRecordCount();
                // Counts up to 127 go as a true flag plus one byte, larger ones as false plus a
                // 4-byte int; decode reads that byte with signed readByte, so 128 would come back
                // as -128, hence the 0x7f limit. Example: 100 records writes true, 0x64; 200
                // writes false, then the int 200.
                if (records <= 0x7f) 
                {
                    out.writeBoolean(true);
                    out.writeByte(records);
                }
                else
                {
                    out.writeBoolean(false);
                    out.writeInt(records);
                }
                
                if (records > 0)
                {
                    // The type is taken from the first record alone and no per-record type
                    // follows, because decode builds every record from this one type; the set must
                    // therefore hold records of a single type.
                    Type t = this.records.getRecord(0).getType();
                    Integer i = (Integer)typeToByte.get(t);
                    boolean abb = false;
                    if (i != null) abb = true;
                    out.writeBoolean(abb);
                    if (abb)
                    {
                        out.writeByte(i);
                    }
                    else
                    {
                        // Types with no one-byte code are written as a full type spec that decode
                        // resolves back to a Type.
                        BTypeSpec ts = t.getTypeSpec();
                        ts.encode(out);
                    }
                }
                
                // Each record writes only its own body; unlike the other events, no sequence
                // number follows, and decode reads none.
                for(int i=0; i<records; ++i)
                {
                    BHistoryRecord r = this.records.getRecord(i);
                    r.write(out);
                }
                break;
            }

            case CLEARED_OLD_RECORDS:
                idToShorthand().encode(out);
                // clearOldTime is written without a null check, so the event must carry one.
                clearOldTime.encode(out);
                out.writeInt(nextSeqNum()); // seqNum fooey
                break;

            case RENAMED:
                idToShorthand().encode(out);
                out.writeUTF(newHistoryName);
                out.writeInt(nextSeqNum()); // seqNum fooey
                break;

            case RESIZED:
                idToShorthand().encode(out);
                capacity.encode(out);
                fullPolicy.encode(out);
                out.writeInt(nextSeqNum()); // seqNum fooey
                break;

            case DB_OPENED:
            case DB_CLOSED:
            case DB_FLUSHED:
            case DB_SAVED: 
            default:
                // Also reached by any id outside the known cases, which then carries only the
                // sequence number.
                out.writeInt(nextSeqNum()); // seqNum fooey
                break;
        }
    }

    public final BObject decode(DataInput in)
        throws IOException
    {
        // Read as a signed byte; the ids 0 to 12 come back unchanged.
        int id = in.readByte();

        switch(id)
        {
            // Lifecycle events skip their sequence number and return the shared instance, so no
            // fields are read into a new object.
            case DB_OPENED: in.readInt(); return dbOpenedEvent;
            case DB_CLOSED: in.readInt(); return dbClosedEvent;
            case DB_FLUSHED: in.readInt(); return dbFlushedEvent;
            case DB_SAVED: in.readInt(); return dbSavedEvent;
        }
        
        // Starts with the id only; the switch below fills the fields, and an id that matches no
        // case returns with nothing more read.
        BHistoryEvent evt = new BHistoryEvent(id);

        switch(id)
        {
            case CREATED:
            case CONFIG_CHANGED:
            {
                // DEFAULT serves only as a reader here; decode produces a new id from the stream.
                BHistoryId hid = (BHistoryId)BHistoryId.DEFAULT.decode(in);
                evt.historyId = idFromShorthand(hid);
                int configLen = in.readInt();
                if (configLen > 0) 
                {
                    // Reads exactly configLen bytes through readBytes, growing the buffer only as
                    // bytes arrive.
                    byte[] buf = readBytes(in, configLen);
                    try
                    {
                        // An IOException is rethrown, but any other unmarshal failure is printed
                        // and config stays null; reading then goes on to the sequence number so
                        // the stream stays aligned for what follows.
                        evt.config = (BHistoryConfig)ValueByteBuffer.unmarshal(buf);
                    }
                    catch(IOException e)
                    {
                        throw e;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                in.readInt(); // seqNum fooey
                break;
            }

            case DELETED:
            case CLEARED_ALL_RECORDS:
                evt.historyId = idFromShorthand((BHistoryId)BHistoryId.DEFAULT.decode(in));
                in.readInt(); // seqNum fooey
                break;

            case APPENDED:
            case UPDATED:
                evt.historyId = idFromShorthand((BHistoryId)BHistoryId.DEFAULT.decode(in));
                int len = 0;
                // Mirrors the count encoding: a true flag means a single signed byte (0 to 127),
                // otherwise a 4-byte int.
                if (in.readBoolean()) len = in.readByte();
                else len = in.readInt();

                ArrayList list = null;
                // A list exists only for two or more records, and its starting capacity is capped
                // at 1024 so a large count read from the stream does not preallocate before any
                // record arrives.
                if (len > 1) list = new ArrayList(Math.min(len, 1024));

                Type t = null;
                if (len > 0) 
                {
                    if (in.readBoolean()) 
                    {
                        int code = in.readByte();
                        // Rejects codes outside 0 to 5 before indexing byteToType, turning a bad
                        // byte into an IOException rather than an array index failure.
                        if (code < 0 || code >= byteToType.length)
                            throw new IOException("Invalid record type code: " + code);
                        t = byteToType[code];
                    }
                    else
                    {
                        BTypeSpec ts = (BTypeSpec)BTypeSpec.DEFAULT.decode(in);
                        t = ts.getResolvedType();
                    }
                }

                // Holds the last record read; with one record it becomes the record set itself,
                // and with zero records it stays null, so records is null.
                BHistoryRecord single = null;
                for(int i=0; i<len; ++i)
                {
                    // Each record is a fresh instance of the shared type filled by read, whose
                    // return value is the record kept.
                    single = ((BHistoryRecord)t.getInstance()).read(in);
                    if (list != null) list.add(single);
                }
                           
                if (list == null)
                    evt.records = single;
                else
                    evt.records = new BHistoryRecordGroup(
                        (BHistoryRecord[])list.toArray(new BHistoryRecord[list.size()]));
                break;

            case CLEARED_OLD_RECORDS:
                evt.historyId = idFromShorthand((BHistoryId)BHistoryId.DEFAULT.decode(in));
                evt.clearOldTime = (BAbsTime)BAbsTime.DEFAULT.decode(in);
                in.readInt(); // seqNum fooey
                break;

            case RENAMED:
                evt.historyId = idFromShorthand((BHistoryId)BHistoryId.DEFAULT.decode(in));
                evt.newHistoryName = in.readUTF();
                in.readInt(); // seqNum fooey
                break;

            case RESIZED:
                evt.historyId = idFromShorthand((BHistoryId)BHistoryId.DEFAULT.decode(in));
                evt.capacity = (BCapacity)BCapacity.DEFAULT.decode(in);
                // roll is used only as the reader instance; the decoded policy comes from the
                // stream.
                evt.fullPolicy = (BFullPolicy)BFullPolicy.roll.decode(in);
                in.readInt(); // seqNum fooey
                break;

        }
        return evt;
    }

////////////////////////////////////////////////////////////////
// Strings
////////////////////////////////////////////////////////////////

    /**
     * Encode to string.
     */
    public final String encodeToString()
        throws IOException
    {
        // The ByteBuffer acts as the DataOutput, and its bytes are Base64 encoded into the result.
        ByteBuffer buffer = new ByteBuffer();
        encode(buffer);
        return Base64.encode(buffer.toByteArray());
    }

    /**
     * Decode from string.
     */    
    public final BObject decodeFromString(String s)
        throws IOException
    {
        // Reverses encodeToString by Base64 decoding into a buffer that decode reads as its
        // DataInput.
        ByteBuffer buffer = new ByteBuffer(Base64.decode(s));
        return decode(buffer);
    }

    /**
     * Copies exactly len bytes through a chunk of at most 4096 bytes, so memory grows with bytes
     * actually read; a stream that ends early fails in readFully with an EOFException. Example:
     * len 10000 reads 4096, 4096, then 1808.
     */
    private static byte[] readBytes(DataInput in, int len)
        throws IOException
    {
        byte[] chunk = new byte[Math.min(len, 4096)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Returns the current value and then increments it, so the first call gives 0; past
     * Integer.MAX_VALUE the int wraps to negative values.
     */
    private static final int nextSeqNum()
    {
        synchronized(seqLock)
        {
            return seqNum++;
        }
    }

    /**
     * With useShorthand set, the id is shortened relative to the local station name; otherwise any
     * shorthand is expanded to the full form. Any Throwable from the station lookup or the
     * conversion is ignored, and the id is written as it stands.
     */
    private final BHistoryId idToShorthand() 
    { 
        BHistoryId hid = this.historyId;
        try
        {
            if (this.getUseShorthandEncoding())
                hid = hid.toShorthand(Sys.getStation().getStationName());
            else
                hid = hid.fromShorthand(Sys.getStation().getStationName());
        }
        catch(Throwable t)
        {
        }
        return hid; 
    }
    
    /**
     * Decoded ids are always expanded against the local station name, with the same fallback of
     * keeping the id unchanged on any Throwable.
     */
    private static final BHistoryId idFromShorthand(BHistoryId hid) 
    { 
        try
        {
            hid = hid.fromShorthand(Sys.getStation().getStationName());
        }
        catch(Throwable t)
        {
        }
        return hid;
    }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

    /**
     * Event id.
     */
    private int eventId = CREATED;

    /**
     * History id for which this event is applicable.
     */
    private BHistoryId historyId = null;

    /**
     * Records for record events (appended, updated).
     */
    private BIHistoryRecordSet records = null;

    /**
     * Clear old time for clear old event.
     */
    private BAbsTime clearOldTime = null;

    /**
     * New history name for renamed event.
     */
    private String newHistoryName = null;

    /**
     * Capacity for resized event.
     */
    private BCapacity capacity = null;

    /**
     * FullPolicy for resized event.
     */
    private BFullPolicy fullPolicy = null;

    /**
     * Config for created and config changed events.
     */
    private BHistoryConfig config = null;

    /**
     * Should HistoryName's within BHistoryId's be converted to relative
     * shorthand when encoded.  Defaults to false.
     */
    private boolean useShorthand = false;

///////////////////////////////////////////////////////////////////////////
// Reflection
///////////////////////////////////////////////////////////////////////////
        
    /**
     * Get the type for this object.
     */
    public final Type getType() { return TYPE; }
    
}
