/*
 * Serves alarm records as a table whose column number sits at OID component 10 and alarm index at
 * component 11, fetching each record from the network's alarm store. Reads turn record fields into
 * string or integer values; only the ack state column can be set, and setting it to acked or
 * ack-pending acknowledges the alarm. Moving from row to row goes through getNextEntry, which also
 * asks the alarm store.
 */
package com.tridium.snmp.mib;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.mib.table.AlarmEntry;
import com.tridium.snmp.mib.table.TableEntry;
import com.tridium.snmp.snmptypes.SnmpConst;
import com.tridium.snmp.snmptypes.SnmpInt;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpString;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.snmptypes.SnmpVarBind;

/**
 * MibAlarmTable exposes the station alarms as an SNMP table.
 */
public class MibAlarmTable extends MibTable implements MibConst, SnmpConst
{
    //////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////
    public static final int LEVEL = 10;
    /**
     * Column numbers, read from component LEVEL of the OID; in the first OID
     * 1.3.6.1.4.1.4131.1.3.1.1, component 10 is 1, the TIME_STAMP column.
     */
    public static final int TIME_STAMP = 1;
    public static final int UUID = 2;
    public static final int SOURCE_STATE = 3;
    public static final int ACK_STATE = 4;
    public static final int ACK_REQUIRED = 5;
    public static final int SOURCE = 6;
    public static final int ALARM_CLASS = 7;
    public static final int PRIORITY = 8;
    public static final int NORMAL_TIME = 9;
    public static final int ACK_TIME = 10;
    public static final int USER = 11;
    public static final int ALARM_DATA = 12;
    public static final int ALARM_TRANSITION = 13;
    public static final int LAST_UPDATE = 14;
    public static final int ALARM_ID = 15;

    public static final int LAST_ID = ALARM_ID;

    /**
     * Ack state values as written in a set request: ACKED and ACK_PENDING both lead to
     * acknowledgement, while UNACKED changes nothing.
     */
    public static final int UNACKED = 1;
    public static final int ACKED = 0;
    public static final int ACK_PENDING = 2;


    //////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////
    public MibAlarmTable(BSnmpNetwork app)
    {
        snmp = app;
    }

    /**
     * Gets the value of the alarm column addressed by the given oid.
     */
    public SnmpVar getValue(SnmpOID oid)
    {
        // For 1.3.6.1.4.1.4131.1.3.1.4.7 the column is 4, ACK_STATE, and the alarm index is 7.
        long[] oids = oid.toLongArray();

        AlarmEntry entry = getEntry(oids);
        // Null covers a missing alarm, an OID too short to carry an index, an unknown column and
        // any exception thrown while reading the record; GenericMib turns null into an error
        // return or an exception value.
        if (entry == null)
            return null;

        SnmpVar snmpVar = null;
        try
        {
            switch((int)oids[LEVEL])
            {

                case TIME_STAMP :
                    snmpVar = new SnmpString(entry.getTimestampString());
                    break;
                case UUID :
                    snmpVar = new SnmpString(entry.getUuid());
                    break;
                case SOURCE_STATE :
                    snmpVar = new SnmpInt(entry.getSourceState());
                    break;
                case ACK_STATE :
                    snmpVar = new SnmpInt(entry.getAckState());
                    break;
                case ACK_REQUIRED :
                    snmpVar = new SnmpInt(entry.getAckRequired());
                    break;
                case SOURCE :
                    snmpVar = new SnmpString(entry.getSource());
                    break;
                case ALARM_CLASS :
                    snmpVar = new SnmpString(entry.getAlarmClass());
                    break;
                case PRIORITY :
                    snmpVar = new SnmpInt(entry.getPriority());
                    break;
                case NORMAL_TIME :
                    snmpVar = new SnmpString(entry.getNormalTime());
                    break;
                case ACK_TIME :
                    snmpVar = new SnmpString(entry.getAckTime());
                    break;
                case USER :
                    snmpVar = new SnmpString(entry.getUser());
                    break;
                case ALARM_DATA :
                    snmpVar = new SnmpString(entry.getAlarmData());
                    break;
                case ALARM_TRANSITION :
                    snmpVar = new SnmpInt(entry.getAlarmTransition());
                    break;
                case LAST_UPDATE :
                    snmpVar = new SnmpString(entry.getLastUpdate());
                    break;
                case ALARM_ID :
                    snmpVar = new SnmpInt(entry.getAlarmId());
                    break;
                default:
                    return null;
            }
            return snmpVar;
        }
        catch (Exception x)
        {
            return null;
        }
    }

    private AlarmEntry getEntry(long[] oids)
    {
        // Needs at least 12 components so that both column and index exist; the index is cast from
        // long to int before lookup.
        if (oids.length <= LEVEL + 1)
            return null;

        return snmp.alarms().getAlarm((int)oids[LEVEL + 1]);
    }

    /**
     * Validate a "set variable"
     */
    public int validateForSet(SnmpVarBind vb)
    {
        // Only ACK_STATE passes: the value must be an SnmpInt, or the result is 3, and an alarm
        // must exist at the index, or the result is 6; every other column, and an OID with no
        // column, gives 6.
        long[] oids = vb.getObjectID().toLongArray();
        if (oids.length <= LEVEL)
            return 6;

        switch ((int)oids[LEVEL])
        {

            case ACK_STATE :

                try
                {
                    SnmpInt ackState = (SnmpInt)vb.getVariable();
                    int state = ackState.intValue();
                }
                catch (Exception x)
                {
                    return 3;
                }

                // Make sure an alarm exists at this index
                if (getEntry(oids) == null)
                {
                    return 6;
                }

                break;

            default:
                return 6;
        }

        return 0;
    }

    /**
     * Sets the value of the given variable
     */
    public int setValue(SnmpVarBind vb, SnmpPDU pdu)
    {
        SnmpOID oid = vb.getObjectID();
        long[] oids = oid.toLongArray();
        if (oids.length <= LEVEL)
            return 2;
        switch ((int)oids[LEVEL])
        {
            case ACK_STATE :
                int state;
                try
                {
                    SnmpInt ackState = (SnmpInt)vb.getVariable();
                    state = ackState.intValue();
                }
                catch (Exception x)
                {
                    return 3;
                }

                AlarmEntry entry = getEntry(oids);
                if (entry == null)
                    return 2;
                // Any value other than ACKED or ACK_PENDING, or an alarm already acked, leaves the
                // alarm unchanged, yet the reply still reports its current ack state.
                if ((state == ACKED || state == ACK_PENDING)
                    && (!entry.isAcked()))
                {
                    snmp.alarms().acknowledge(entry);
                }
                try
                {
                    // Pauses 20 ms, ignoring an interruption, before the ack state is read back
                    // into the reply binding.
                    Thread.sleep(20);
                }
                catch (Exception x)
                {
                }
                pdu.addVariableBinding(new SnmpVarBind(oid, new SnmpInt(entry.getAckState())));
                break;

            // Every column other than ACK_STATE is read-only for sets and returns 2.
            case TIME_STAMP :
            case SOURCE_STATE :
            case ACK_REQUIRED :
            case SOURCE :
            case ALARM_CLASS :
            case PRIORITY :
            case NORMAL_TIME :
            case ACK_TIME :
            case USER :
            case ALARM_DATA :
            case ALARM_TRANSITION :
            default :
                return 2;
        }
        return 0;
    }

    /**
     * Report the column position, highest column number and first column OID of this table.
     */
    public int getObjectLevel()
    {
        return LEVEL;
    }

    public int getLastId()
    {
        return LAST_ID;
    }

    /**
     * Row stepping is handed to the alarm store, keyed by the given alarm key.
     */
    public TableEntry getNextEntry(int key)
    {
        return snmp.alarms().getNextEntry(key);
    }

    public String getFirstOid()
    {
        return "1.3.6.1.4.1.4131.1.3.1.1";
    }

    /////////////////////////////////////////////////////////////////////////
    //  Class data
    /////////////////////////////////////////////////////////////////////////
    private BSnmpNetwork snmp;
}
