/*
 * Holds a tree of OID nodes, built by addOidEntry from dotted strings, whose leaf entries point at
 * MibObject handlers, and routes get, get-next, set and set-validation requests to them. Exact
 * lookup stops at the first entry on the path, so one handler serves every OID below its
 * registration point and reads the remaining components itself. Get-next combines a tree walk, to
 * find the entry at or after the requested OID, with the flat list from getOidEntries, to step to
 * later entries when a handler has nothing further. For version 0, validation codes are folded by
 * makeV1Error and missing values become error returns rather than exception values.
 */
package com.tridium.snmp.mib;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.enums.BSnmpAccessEnum;
import com.tridium.snmp.snmptypes.SnmpConst;
import com.tridium.snmp.snmptypes.SnmpExceptionVar;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.snmptypes.SnmpVarBind;

import java.util.StringTokenizer;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;

/**
 * GenericMib holds a tree of OID elements and answers
 * get, get-next and set requests against it.
 */
public class GenericMib implements MibConst, SnmpConst
{
    //////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////
    /**
     * Constructs a GenericMib.
     */
    public GenericMib(BSnmpNetwork snmpNet)
    {
        this.snmp = snmpNet;
    }

    //////////////////////////////////////////////////////////////////////////
    // Public Methods
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    // SNMP Request handlers
    //////////////////////////////////////////////////////////////////////////
    /**
     * Process a validate request
     */
    public int validateForSet(SnmpVarBind vb, SnmpPDU pdu, int version)
    {
        OidElement oidElem = findElement(vb.getObjectID().toLongArray());
        int retval = 11;  // returned when no entry is found
        if ((oidElem != null) && (oidElem.isOidEntry()))
            retval = ((OidEntry)oidElem).getMibObject().validateForSet(vb);
        // For version 0 the code is folded into the v1 range, so the 11 above goes out as 5.
        if (version == 0)
            retval = makeV1Error(retval);
        return retval;
    }

    /**
     * Maps an error code onto the smaller set of SNMPv1 error codes.
     */
    private int makeV1Error(int retval)
    {
        // Codes below 6 pass through unchanged; 6 becomes 2, 7 becomes 3, 17 becomes 4, and every
        // other code becomes 5.
        if (retval < 6)
            return retval;
        switch(retval)
        {
            case 6:
                return 2;
            case 7:
                return 3;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
                return 5;
            case 17:
                return 4;
            default:
                return 5;
        }
    }

    /**
     * Process a set variable
     */
    public int processSet(SnmpVarBind vb, SnmpPDU pdu, int version)
    {
        // The handler's code is returned as is, with no v1 folding; without an entry the caller
        // gets 2 for version 0 and 6 otherwise.
        OidElement oidElem = findElement(vb.getObjectID().toLongArray());
        if ((oidElem != null) && (oidElem.isOidEntry()))
            return ((OidEntry)oidElem).getMibObject().setValue(vb, pdu);
        return version == 0 ? 2 : 6;
    }

    /**
     * Process a get variable
     */
    public int processGet(SnmpOID oid, SnmpPDU pdu, int version)
    {
        OidElement oidElem = findElement(oid.toLongArray());
        SnmpVar snmpVar = null;
        if ((oidElem != null) && (oidElem.isOidEntry()))
        {
            snmpVar = ((OidEntry)oidElem).getMibObject().getValue(oid);

            // A handler with no value for this OID gives version 0 an error return with no binding
            // added, and later versions an exception value bound to the OID with success.
            if (snmpVar == null)
            {
                if (version == 0)
                    return 2;
                snmpVar = new SnmpExceptionVar(129);
            }
        }
        else
        {
            // When no entry covers the OID, version 0 again fails with 2, while later versions
            // bind exception value 128 and still return 0.
            if (version == 0)
                return 2;
            snmpVar = new SnmpExceptionVar(128);
        }
        pdu.addVariableBinding(new SnmpVarBind(oid, snmpVar));
        return 0;
    }

    /**
     * Process a "get next variable"
     *
     * @return null only at end of mib
     */
    public SnmpVarBind processGetNext(SnmpOID oid)
    {
        OidEntry oidElem = findNext(oid);
        if (oidElem == null)
            return null;

        SnmpOID foundOid = null;
        SnmpVar foundVariable = null;
        // For entry type 4 the handler derives the successor OID from the requested one, so one
        // entry can step through many instances; other types answer with the entry's own
        // registered OID.
        switch (oidElem.entryType)
        {
            case 4:
                // the mib object itself knows its next oid
                MibObject mibObj = oidElem.mibObj;
                foundOid = mibObj.getNextOid(oid);
                foundVariable = mibObj.getValue(foundOid);
                break;
            default:
                foundOid = new SnmpOID(oidElem.getOid());
                foundVariable = oidElem.mibObj.getValue(foundOid);
        }
        return new SnmpVarBind(foundOid, foundVariable);
    }

    /**
     * Helper method for getElement.  Does not work for Get-Next (use findNext).
     */
    protected OidElement findElement(long[] oids)
    {
        // Component 0 is taken to match the root and is not compared. With an entry registered at
        // 1.3.6.1.2.1.1, the OID 1.3.6.1.2.1.1.5.0 resolves to that entry; a path ending on an
        // inner node returns that node, which callers reject through isOidEntry.
        OidElement oe = oidBase;
        for(int i = 1; i < oids.length; i++)
        {
            oe = oe.getChild(oids[i]);
            if (oe == null)
                return null;
            else if (oe.isOidEntry())
                return oe;
        }
        return oe;
    }

    /*
     * Gets the next element that comes after an
     * OidEntry.  This involves finding the OidEntry
     * and then asking for the next entry after that, until
     * an entry has a next oid or the entries run out.
     */
    protected OidEntry findNext(SnmpOID var)
    {
        // Starts from the entry at or after the requested OID, then moves along the flat entry
        // list until a type 3 entry is reached, returned without asking its handler, or a handler
        // reports a next OID for the original request; null means the end of the MIB.
        OidEntry ve = (OidEntry)findElementForNext(var.toLongArray());
        do
        {
            if (ve == null)
                return null;
            if (ve.entryType == 3)
                return ve;

            SnmpOID nextOid = ve.mibObj.getNextOid(var);
            if (nextOid != null)
                return ve;

            ve = findNextEntry(ve);
        }
        while (ve != null);
        return null;
    }

    /**
     * At each level the sibling scan stops on an exact index match, or on the first sibling with a
     * larger index, from which it descends first children to an entry. With entries under
     * 1.3.6.1.2.1.1 and a request of 1.3.6.1.2, the walk matches 3, 6, 1 and 2, ends on an inner
     * node, and descends to the first entry below it.
     */
    private OidElement findElementForNext(long[] oids)
    {
        OidElement ve = oidBase;
        for(int i = 1; i < oids.length; i++)
        {
            OidElement foundMatch = null;
            long oval = oids[i];
            OidElement oe = ve.child;
            while (oe != null)
            {
                if (oe.index == oval)
                {
                    foundMatch = oe;
                    break;
                }
                else if (oe.index > oval)
                {
                    ve = oe;
                    while (!ve.isOidEntry())
                    {
                        ve = ve.child;
                    }
                    return ve;
                }
                oe = oe.next;
            }
            if (foundMatch == null)
            {
                // Past every child at this level, so move to the first entry after this subtree.
                OidElement last = lastEntryUnder(ve);
                return last == null ? null : findNextEntry((OidEntry)last);
            }
            ve = foundMatch;

            // An exact match on a type 3 entry skips to the following entry, since get-next must
            // answer with something after the request; other entry types are returned so their
            // handler can step within them.
            if (ve.isOidEntry())
            {
                if (ve.entryType == 3)
                    return findNextEntry((OidEntry)ve);
                else
                    return ve;
            }
        }
        if (!ve.isOidEntry())
        {
            OidElement ret = ve;
            while (!ret.isOidEntry())
                ret = ret.child;
            return ret;
        }
        if (ve.entryType == 3)
            return findNextEntry((OidEntry)ve);
        else
            return ve;
    }

    /**
     * Takes each node's first child and then that child's last sibling, until an entry is reached
     * or the chain runs out, giving the entry to step past when the request lies beyond every
     * child at a level.
     */
    private OidElement lastEntryUnder(OidElement ve)
    {
        OidElement last = ve;
        while (last != null && !last.isOidEntry())
        {
            last = last.child;
            while (last != null && last.next != null)
                last = last.next;
        }
        return last;
    }

    /**
     * Linear search over the flattened entry list; null when ve is the last entry or absent, so
     * each get-next step costs a full list scan.
     */
    private OidEntry findNextEntry(OidEntry ve)
    {
        OidEntry[] ves = getOidEntries();
        for(int i = 0; i < ves.length - 1; i++)
        {
            if (ves[i] == ve)
                return ves[i + 1];
        }
        return null;
    }

    /**
     * Matches by string comparison against the exact OID or the OID with .0 appended, so
     * 1.3.6.1.2.1.1.5 finds an entry registered as 1.3.6.1.2.1.1.5.0.
     */
    protected OidEntry findOidEntry(SnmpOID oid)
    {
        OidEntry[] ves = getOidEntries();
        String oidStr = oid.toString();
        String oidStrWithZero = oidStr + ".0";
        for(int i = 0; i < ves.length; i++)
            if ((ves[i].oid.compareTo(oidStr) == 0) || (ves[i].oid.compareTo(oidStrWithZero) == 0))
                return ves[i];
        return null;
    }

    //////////////////////////////////////////////////////////////////////////
    // Protected Methods
    //////////////////////////////////////////////////////////////////////////
    public BSnmpNetwork snmp()
    {
        return snmp;
    }

    /**
     * Initialization hook; does nothing here.
     */
    protected void init()
    {
    }

    /**
     * Initializes an SnmpOID and its handler.
     */
    protected void addOidEntry(String oid, int entryType, String description,
                               BSnmpAccessEnum access, MibObject mibEntry,
                               String type, String parent)
    {
        // The first token is skipped because the root stands for it; each middle token reuses or
        // creates an inner node, and the last token becomes the new entry's index. For
        // 1.3.6.1.2.1.1 this builds 3, 6, 1, 2, 1 and attaches an entry with index 1. Fewer than
        // two tokens throws NoSuchElementException; a non-numeric token throws
        // NumberFormatException.
        OidElement oidElem = oidBase;
        StringTokenizer st = new StringTokenizer(oid, ".");
        st.nextElement(); // skip the first element (which is 1)
        long oidElemVal = Long.parseLong((String)st.nextElement());
        while (st.hasMoreElements())
        {
            OidElement tmp = oidElem.getChild(oidElemVal);
            if (tmp == null)
            {
                tmp = new OidElement(oidElemVal);
                oidElem.addChild(tmp);
            }
            oidElem = tmp;
            oidElemVal = Long.parseLong((String)st.nextElement());
        }
        oidElem.addChild(new OidEntry(oid, entryType, type, description,
                                      parent, mibEntry, oidElemVal, access));
    }

    public OidEntry[] getOidEntries()
    {
        return oidBase.getOidEntries();
    }

    public OidElement getOidBase()
    {
        return oidBase;
    }

    public void spy(SpyWriter out) throws Exception
    {
        out.startTable(true);
        out.w("<tr>").th(getName() + " as of " + BAbsTime.now()).w("</tr>\n");
        spyElem(out, oidBase);
        out.endTable();
    }

    /**
     * Depth-first, children before the next sibling, so recursion deepens with each sibling
     * chain's length as well as the tree depth.
     */
    private void spyElem(SpyWriter out, OidElement elem)
    {
        out.tr(elem.toString());
        if (elem.child != null)
            spyElem(out, elem.child);
        if (elem.next != null)
            spyElem(out, elem.next);
    }

    public void dump()
    {
        System.out.println(getName() + " as of " + BAbsTime.now());
        dumpElem(oidBase);
    }

    private void dumpElem(OidElement elem)
    {
        System.out.println((elem instanceof OidEntry ? "Entry:" : "Elem :") + elem.toString());
        if (elem.child != null)
            dumpElem(elem.child);
        if (elem.next != null)
            dumpElem(elem.next);
    }

    protected String getName()
    {
        return "GenericMib";
    }


    //////////////////////////////////////////////////////////////////////////
    // Class data
    //////////////////////////////////////////////////////////////////////////
    private OidElement oidBase = new OidElement((long)1);
    protected BSnmpNetwork snmp;
    public static final String SYSTEM_DESCR   = "1.3.6.1.2.1.1.1.0";
    public static final String SYSTEM_OBJECT_ID = "1.3.6.1.2.1.1.2.0";
    public static final String SYSTEM_UP_TIME   = "1.3.6.1.2.1.1.3.0";
    public static final String SYSTEM_CONTACT   = "1.3.6.1.2.1.1.4.0";
    public static final String SYSTEM_NAME      = "1.3.6.1.2.1.1.5.0";
    public static final String SYSTEM_LOCATION  = "1.3.6.1.2.1.1.6.0";
    public static final String SYSTEM_SERVICES  = "1.3.6.1.2.1.1.7.0";
    public static final String MIBII_SNMP       = "1.3.6.1.2.1.11";
    public static final String SNMP_V2_TRAP_OID = "1.3.6.1.6.3.1.1.4.1.0";



}
