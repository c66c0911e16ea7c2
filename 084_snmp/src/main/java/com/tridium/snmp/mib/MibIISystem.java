/*
 * Answers get, get-next and set for the system group under 1.3.6.1.2.1.1, reading the column
 * number from OID component 7. Description, object ID and services are fixed values and up-time
 * comes from the network's tick count; contact, name and location are read from and written to the
 * network object. getNextOid steps through columns 1 to 7 in order.
 */
package com.tridium.snmp.mib;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.snmptypes.SnmpConst;
import com.tridium.snmp.snmptypes.SnmpInt;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpString;
import com.tridium.snmp.snmptypes.SnmpTimeticks;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.snmptypes.SnmpVarBind;

/**
 * MibIISystem implements MibObject for the MIB-II system group.
 */
public class MibIISystem implements MibObject, SnmpConst, MibConst
{
    //////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////
    public static final int LEVEL = 7;

    /**
     * Column numbers; for 1.3.6.1.2.1.1.5.0 component 7 is 5, so that OID reads NAME.
     */
    public static final int DESCR = 1;
    public static final int OBJECT_ID = 2;
    public static final int UP_TIME = 3;
    public static final int CONTACT = 4;
    public static final int NAME = 5;
    public static final int LOCATION = 6;
    public static final int SERVICES = 7;

    //////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////

    public MibIISystem(BSnmpNetwork app)
    {
        snmp = app;
    }

    //////////////////////////////////////////////////////////////////////////
    // Public Methods
    //////////////////////////////////////////////////////////////////////////
    public BSnmpNetwork snmp()
    {
        return snmp;
    }

    /**
     * gets the value of the given variable
     */
    public SnmpVar getValue(SnmpOID oid)
    {
        long[] oids = oid.toLongArray();
        // Null when the OID has no column component or names a column outside 1 to 7; components
        // after the column are not examined.
        if (oids.length <= LEVEL)
            return null;

        SnmpVar snmpVar = null;

        switch((int)oids[LEVEL])
        {
            case DESCR:
                snmpVar = new SnmpString("Tridium station");
                break;
            case OBJECT_ID:
                snmpVar = new SnmpOID("1.3.6.1.4.1.4131.1");
                break;
            case UP_TIME:
                snmpVar = new SnmpTimeticks(snmp().getTimeTick());
                break;
            case CONTACT:
                snmpVar = new SnmpString(snmp().getContact());
                break;
            case NAME:
                snmpVar = new SnmpString(snmp().getSystemName());
                break;
            case LOCATION:
                snmpVar = new SnmpString(snmp().getLocation());
                break;
            case SERVICES:
                snmpVar = new SnmpInt(72);
                break;
            default:
                return null;
        }
        return snmpVar;
    }

    /**
     * Validate a "set variable"
     */
    public int validateForSet(SnmpVarBind vb)
    {
        // There is no length check here: an OID too short for component 7 throws, and the catch
        // turns that into 7, as it does a value that is not an SnmpString.
        long[] oids = vb.getObjectID().toLongArray();
        try
        {
            switch((int)oids[LEVEL])
            {
                case DESCR:
                case OBJECT_ID:
                case UP_TIME:
                case SERVICES:
                    // The fixed and computed columns are refused with 17, which GenericMib folds
                    // to 4 for version 0.
                    return 17;
                case CONTACT:
                {
                    SnmpString value = (SnmpString)vb.getVariable();
                    // The value is only converted to check that it reads as an SnmpString; nothing
                    // is stored until setValue.
                    value.toValue();
                    break;
                }
                case NAME:
                {
                    SnmpString value = (SnmpString)vb.getVariable();
                    value.toValue();
                    break;
                }
                case LOCATION:
                {
                    SnmpString value = (SnmpString)vb.getVariable();
                    value.toValue();
                    break;
                }
                default :
                    return 6;
            }
            return 0;
        }
        catch (Exception ex)
        {
            return 7;
        }
    }

    /**
     * Sets the value of the given variable
     */
    public int setValue(SnmpVarBind vb, SnmpPDU pdu)
    {
        SnmpOID oid = vb.getObjectID();
        long[] oids = oid.toLongArray();
        SnmpVar snmpVar = null;
        try
        {
            // Codes differ from validateForSet: read-only columns give 4, unknown columns 2 and
            // any exception, such as a non-string value, 3; GenericMib.processSet passes these on
            // unchanged.
            switch((int)oids[LEVEL])
            {
                case DESCR:
                case OBJECT_ID:
                case UP_TIME:
                case SERVICES:
                    return 4;
                case CONTACT:
                {
                    SnmpString value = (SnmpString)vb.getVariable();
                    snmp().setContact(value.toValue());
                    // The reply is built by reading the value back from the network object after
                    // the write, so it shows what was actually stored.
                    snmpVar = new SnmpString(snmp().getContact());
                    break;
                }
                case NAME:
                {
                    SnmpString value = (SnmpString)vb.getVariable();
                    snmp().setSystemName(value.toValue());
                    snmpVar = new SnmpString(snmp().getSystemName());
                    break;
                }
                case LOCATION:
                {
                    SnmpString value = (SnmpString)vb.getVariable();
                    snmp().setLocation(value.toValue());
                    snmpVar = new SnmpString(snmp().getLocation());
                    break;
                }
                default:
                    return 2;
            }
        }
        catch (Exception ex)
        {
            return 3;
        }
        pdu.addVariableBinding(new SnmpVarBind(oid, snmpVar));
        return 0;
    }

    /**
     * Get the next available variable
     */
    public SnmpOID getNextOid(SnmpOID oid)
    {
        long[] oids = oid.toLongArray();

        // An OID with no instance part, such as 1.3.6.1.2.1.1 or 1.3.6.1.2.1.1.3, gets the first
        // column's instance 1.3.6.1.2.1.1.1.0.
        if (oids.length <= LEVEL + 1)
            return new SnmpOID("1.3.6.1.2.1.1.1.0");

        // Column 7 or beyond is the end of the group, so null tells the caller to look past this
        // entry.
        if (oids[LEVEL] >= SERVICES)
            return null;

        // Moves to the next column and keeps the remaining components, so 1.3.6.1.2.1.1.3.0 gives
        // 1.3.6.1.2.1.1.4.0.
        oids[LEVEL]++;
        return new SnmpOID(oids);
    }

    //////////////////////////////////////////////////////////////////////////
    //  Class data
    //////////////////////////////////////////////////////////////////////////
    private BSnmpNetwork snmp;
}
