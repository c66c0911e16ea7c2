/*
 * Walks the MIB entries of a list table against one SNMP device and stores the values it reads
 * back into those entries. A table entry (sequence element) is walked with repeated GETNEXT
 * requests; each returned row becomes a child entry. Any other accessible entry is read with a
 * single GET. Progress is reported per entry, and doCancel sets a flag that both loops check. On
 * completion the updated entries are wrapped in a new table and passed to the device's points
 * extension as a mib-walked event.
 */
package com.tridium.snmp.util;

import com.tridium.snmp.BSnmpDevice;
import com.tridium.snmp.datatypes.BMibListEntry;
import com.tridium.snmp.datatypes.BMibListTable;
import com.tridium.snmp.enums.BSnmpMipEntryTypeEnum;
import com.tridium.snmp.point.BSnmpPointDeviceExt;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.snmptypes.SnmpVarBind;

import java.util.Vector;

import javax.baja.job.BSimpleJob;
import javax.baja.job.JobCancelException;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  The BSnmpWalkMibJob walks an existing list of mib points.  It populates the
 *  list with accessible values retrieved from the device.
 *
 */
public class BSnmpWalkMibJob
    extends BSimpleJob    
{
// Fields ---------------------------------------------------------------------
        
    BSnmpDevice      device;
    BMibListTable    mibTable;
    
    /**
     * Shared by every instance and returned by getIcon.
     */
    public static BIcon icon = BIcon.std("find.png");

    BSnmpPointDeviceExt deviceExt;
    /**
     * Written by doCancel and read by both loops in run, so a cancel takes effect between device
     * requests rather than during one.
     */
    boolean          walkCanceled = false;
    
// Lifecycle ------------------------------------------------------------------
    
    /**
     *  Constructor
     */
    public BSnmpWalkMibJob()
    { super(); }
    
    /**
     *  Constructor
     */
    public BSnmpWalkMibJob(BSnmpDevice device, BMibListTable tree)
    { super();
        // The no-argument constructor leaves device and mibTable null, so run needs an instance
        // built with this constructor.
        this.device    = device;
        this.mibTable     = tree;
    }

// Component ------------------------------------------------------------------
    
    /**
     *  Cancel the walk
     */
    public void doCancel(Context context)
    {
        // Set before the superclass cancel so that run leaves its loops at the next check and ends
        // by throwing JobCancelException instead of logging success.
        walkCanceled = true;
        super.doCancel(context);
    }
    
// Job ------------------------------------------------------------------------
    
    /** 
     *  Run the job
     */
    public void run(Context context) throws Exception
    {
        progress(0);

        log().start("Walking MIB...");
        
        // These entries receive the new values and children, and the same array is wrapped in the
        // table sent with the completion event.
        BMibListEntry[] entries = mibTable.getPointListCopy();
        // Used as the progress divisor; forcing it to 1 for an empty list avoids dividing by zero.
        int      upperLimit = entries.length > 0 ? entries.length : 1;
        int      count      = 0;
        
        int      tableIndex;
        boolean  processingTable;
        String   rootOid;
        String   nextOid;
        
        SnmpPDU  pdu;

        for (int n=0; (n < entries.length) && !walkCanceled; n++)
        {
            // Computed before count is incremented, so with 4 entries the reported values are 0,
            // 25, 50 and 75; 100 is not reached inside the loop.
            progress((int)((float)count / (float)upperLimit * 100));
            count++;
            
            BSnmpMipEntryTypeEnum entryType = entries[n].getElementType();
            if (entryType.equals(BSnmpMipEntryTypeEnum.sequenceElement))
            {
                processingTable = true;
                
                // SnmpWalk of oid 
                rootOid = entries[n].getOid();
                nextOid = rootOid;

                log().message("Reading table values for " + entries[n].getEntryName() +
                              " (" + nextOid + ")...");
                // Clean up old info
                entries[n].clearChildren();              

                // Walk the point
                for (tableIndex=1;(processingTable && !walkCanceled); tableIndex++)
                {
                    // GETNEXT from the previous OID returns the next OID the device holds after
                    // it.
                    pdu = device.updateGetNext(nextOid);

                    // If there is not a next value, bail
                    if (pdu == null)
                    {
                        processingTable = false;
                        continue;
                    }                        
                    
                    // If no value was returned...bail
                    Vector values = pdu.getVariableBindings();
                    if (values == null  ||  values.size() == 0)
                    {
                        processingTable = false;
                        continue;
                    }
                        
                    // Only the first value in the pdu is used
                    String     varColName; 
                    SnmpVarBind bind = (SnmpVarBind)values.elementAt(0);
                    String      nextCheckOid = bind.getObjectID().toString();
                    
                    // Check that we haven't run off the end of the 
                    // table or that we aren't returning the same oid
                    if (!nextCheckOid.startsWith(rootOid + ".") ||  // roid = "1.3.6..." ncoid = "1.3.7."
                         nextCheckOid.equals(rootOid)     ||  // roid = ncoid
                         nextCheckOid.equals(nextOid))        // ncoid = noid
                    {
                        processingTable = false;
                        continue;
                    }

                    int decIndex = nextCheckOid.lastIndexOf('.');                            
                    // The prefix check guarantees at least one '.', so this only triggers when the
                    // OID ends in '.', e.g. the root followed by a bare dot.
                    if ((decIndex < 0) || (decIndex + 1 >= nextCheckOid.length()))
                    {
                        // No usable last oid element, name by position instead
                        varColName = entries[n].getEntryName() + "_" + tableIndex;
                    }
                    else 
                    {
                        // Takes the whole suffix after the root, not just the last element: root
                        // 1.3.6.1.2.1.2.2 and reply 1.3.6.1.2.1.2.2.1.2.3 give "1.2.3", named
                        // "<entryName>_1.2.3".
                        String colOidString  = nextCheckOid.substring(rootOid.length() + 1);
                        
                        varColName = entries[n].getEntryName() + "_" + colOidString;                                    
                    }
                    
                    // The row copies syntax, variable type, access, status and description from
                    // its table entry and is marked as a sequenceValue.
                    BMibListEntry newEntry = new BMibListEntry(varColName, 
                                                       nextCheckOid,
                                                       entries[n].getObjectSyntax(),
                                                       entries[n].getVariableType(),
                                                       entries[n].getAccess(),
                                                       entries[n].getStatus(),
                                                       entries[n].getDesc(),
                                                       BSnmpMipEntryTypeEnum.sequenceValue);
                                                       
                    SnmpVar  sVar  = bind.getVariable();
                    newEntry.setValue(sVar.toStringValue());
                    newEntry.setEnumRange(entries[n].getEnumRange());
                                              
                    entries[n].addChild(newEntry);
                    
                    // Save info for next request
                    nextOid = nextCheckOid;
                } // for tableIndex 
            }
            else if (entryType.isAccessibleValue())
            {
                String checkOid = entries[n].getOid();
                log().message("Reading present value for " + entries[n].getEntryName() +
                              " (" + checkOid + ")...");
                // When the reply is null or has no bindings, the entry keeps its previous value.
                pdu = device.updateGet(checkOid);

                if (pdu != null)
                {
                    Vector values = pdu.getVariableBindings();

                    if (values != null  &&  values.size() > 0)
                    {    
                        SnmpVarBind bind = (SnmpVarBind)values.elementAt(0);
                        SnmpVar     sVar = bind.getVariable();                                    
                        entries[n].setValue(sVar.toStringValue());
                    }    
                }
            }
        }

        // Checked after the loop so that a cancelled walk skips both the success log and the
        // completion event.
        if (walkCanceled)
            throw new JobCancelException();

        // The event that follows casts device.getPoints() to BSnmpPointDeviceExt and throws
        // ClassCastException if the points are of another type.
        log().success("MIB Walk Complete");
        
        ((BSnmpPointDeviceExt)device.getPoints()).fireMibWalkedEvent(new BMibListTable(entries));
    }
     
    /**
     *  Return my type
     */
    public Type getType() { return TYPE; }
   
    /**
     *  My initial icon
     */
    public BIcon getIcon() { return icon; }
    
// Class --------------------------------------------------------------------
    
    public static final Type TYPE = Sys.loadType(BSnmpWalkMibJob.class);
}
