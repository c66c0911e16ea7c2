/*
 * Numeric writable point whose override and auto actions become force and auto commands on a CCN
 * device, sent through its output proxy extension. On start it sets a flag on a different group of
 * action slots depending on the proxy kind. doOverride waits while the network or this point
 * reports a display change. It forces the value only when the point's own priority level and the
 * device's force level both allow it, marks the override on the proxy, and then runs the normal
 * override. doAuto and link removal release the device force, and getTable finds and caches the
 * enclosing CCN table.
 */
package com.tridium.ccn.point;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.tables.BCcnDataTable;
import com.tridium.ccn.tables.BCcnFidTable;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.util.CcnEnumsUtil;

import javax.baja.control.BNumericWritable;
import javax.baja.control.util.BNumericOverride;
import javax.baja.log.Log;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 Numeric writable point living in a CCN table.
 */
public class BCcnNumericWritable
        extends BNumericWritable
{
    /**
     * Table this point belongs to, resolved lazily by getTable().
     **/
    BCcnTable table;

    /**
     * Network of the proxy extension. doOverride refreshes it on each call and polls it for
     * display changes.
     */
    BCcnNetwork ccnNetwork;

    BCcnDevice ccnDevice;

    /**
     * Point-level display-change flag that doOverride waits on; initFields starts it as false.
     */
    private boolean changingDisplay;
    /**
     * Output proxy chosen by removed and doOverride. It is null when the proxy extension is
     * neither output kind.
     */
    BCcnProxyExt outPutProxyExt;
    /**
     * Loggers looked up by name in initFields: this one for point traces, ccnTimeLog for override
     * timing.
     */
    Log ccnPointsLog;
    Log ccnTimeLog;
    
    ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
    public Type getType()
    {
        return TYPE;
    }
    
    ////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////
    
    public void started()
            throws Exception
    {
        super.started();
        // The same flag value goes on different action slots per proxy kind; any other proxy kind
        // leaves the slot flags unchanged.
        if(getProxyExt() instanceof BCcnNonForcableProxy)
        {
            setFlags(getSlot("override"),4);
            setFlags(getSlot("auto"),4);
            setFlags(getSlot("emergencyOverride"),4);
            setFlags(getSlot("emergencyAuto"),4);
        }
        else if(getProxyExt() instanceof BCcnOutputProxy)
        {
            setFlags(getSlot("set"),4);
            setFlags(getSlot("emergencyOverride"),4);
            setFlags(getSlot("emergencyAuto"),4);
        }
    }
    
    public boolean isParentLegal(BComponent component)
            throws LocalizableRuntimeException
    {
        // Only the three CCN table kinds may hold this point. Any other parent is refused by
        // throwing, so false is never returned.
        if((component instanceof com.tridium.ccn.tables.BCcnPicTable) || (component instanceof com.tridium.ccn.tables.BCcnDataTable) || (component instanceof com.tridium.ccn.tables.BCcnFidTable))
        {
            return true;
        }
        throw new LocalizableRuntimeException("ccn", "CcnProxy.Drop");
    }
    
    public void stopped()
            throws Exception
    {
        super.stopped();
    }
    
    public void onExecute(BStatusValue statusValue, Context context)
    {
        super.onExecute(statusValue,context);
    
    }
    
    public void removed(Property property, BValue value, Context context)
    {
        // Only link removals release the device force; removing any other value just prints it to
        // the console.
        if(value instanceof BLink)
        {
            if(getProxyExt() instanceof BCcnOutputProxy)
            {
                outPutProxyExt=(BCcnOutputProxy)getProxyExt();
            }
            else if(getProxyExt() instanceof BCcnFidOutputProxy)
            {
                outPutProxyExt=(BCcnFidOutputProxy)getProxyExt();
            }
            else
            {
                outPutProxyExt=null;
            }
            if(outPutProxyExt != null)
            {
                releaseForce(outPutProxyExt);
            }
        }
        else
        {
            System.out.println("removed call back in else condition::"+value.toString());
        }
    }
    
    /**
     * Casts the extension to BCcnOutputProxy and has it send a controlling-mode auto command for
     * its own variable.
     */
    public void releaseForce(BCcnProxyExt outPutProxyExt)
    {
        ((BCcnOutputProxy)outPutProxyExt).autoValue((BCcnOutputProxy)outPutProxyExt,true);
    }
    
    public void doOverride(BNumericOverride override)
    {
        ccnPointsLog.trace("====================doOverride START=========");
        // Start time for the duration written to the performance log at the end.
        long startTime=BAbsTime.now().getMillis();
        // The loop below polls this network and the local flag without sleeping, spinning until
        // neither reports a display change.
        ccnNetwork=((BCcnProxyExt)getProxyExt()).getCcnNetwork();
        // wait until no display change is in progress
        while(ccnNetwork.isChangingDisplay() || changingDisplay)
        {
        
        }
        if(getProxyExt() instanceof BCcnOutputProxy)
        {
            outPutProxyExt=(BCcnOutputProxy)getProxyExt();
        }
        else if(getProxyExt() instanceof BCcnFidOutputProxy)
        {
            outPutProxyExt=(BCcnFidOutputProxy)getProxyExt();
        }
        else
        {
            outPutProxyExt=null;
        }
        // Points without an output proxy take the ordinary override and send no device command.
        if(outPutProxyExt == null)
        {
            super.doOverride(override);
            return;
        }
        int fwForceLevel=0,devForceLevel=0;
        // Past this point outPutProxyExt is one of the two output kinds.
        devForceLevel=(int)CcnEnumsUtil.setProperForceLevelForEntry(outPutProxyExt.getForceLevel());
    
        // The point's own level is the text after '@' in its status value string, so '... @ 8'
        // gives 8. Without '@', indexOf returns -1 and the whole string is parsed, and non-numeric
        // text counts as 0.
        String ovridValue=getStatusValue().toString();
        ovridValue=ovridValue.substring(ovridValue.indexOf("@")+1);
        ovridValue=ovridValue.trim();
        try
        {
            fwForceLevel=Integer.parseInt(ovridValue);
        }
        catch(NumberFormatException nfe)
        {
            fwForceLevel=0;
        }
        ccnPointsLog.trace("doOverride::fwForceLevel"+fwForceLevel);
        // The device is forced only when the point level is 0 or at least 8 and the device level
        // is 0 or at least 4. For example point 10 with device 4 writes, while point 5 or device 2
        // skips the device write.
        if((fwForceLevel == 0 || fwForceLevel >= 8) && (devForceLevel == 0 || devForceLevel >= 4))
        {
            // Forces the value in non-controlling mode, then sets the force text and the
            // manual-override flag so that the next doWrite callback on the proxy sends nothing.
            outPutProxyExt.writeForceValue((float)override.getValue(),false,(BStatusValue)outPutProxyExt.get("Out"));
            outPutProxyExt.setForceLevel("Supervisor Override");
            ((BCcnOutputProxy)outPutProxyExt).setIsmanualOverride(true);
        }
        long endTime =BAbsTime.now().getMillis();
        ccnTimeLog.trace("Time taken to override a new value  for point-->"+outPutProxyExt.getFieldName()+"with Table+"+getTable().getTableName()+"is"+(endTime-startTime)+"milli seconds");
        // Runs whether or not the device force was sent.
        super.doOverride(override);
    }
    
    /**
     * Releases the device force when the current force level allows it,
     * then runs the normal auto action.
     */
    
    public void doAuto()
    {
        // Assumes the proxy extension is a BCcnOutputProxy.
        BCcnOutputProxy outPutProxyExt=(BCcnOutputProxy)getProxyExt();
        int devForceLevel=(int)CcnEnumsUtil.setProperForceLevelForEntry(outPutProxyExt.getForceLevel());
    
        // The device force is released only at levels 0, 4 or 7. At any other level the device
        // stays forced while the point still goes to auto.
        if(devForceLevel == 0 || devForceLevel == 4 || devForceLevel == 7)
        {
            outPutProxyExt.autoValue(outPutProxyExt,false);
            // A single space matches no name in convertForceLevel, so later lookups read it as
            // level 0.
            outPutProxyExt.setForceLevel(" ");
        }
        super.doAuto();
    }
    
    ////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////
    
    public BCcnTable getTable()
    {
        // Walks up the parents to the nearest CCN table and keeps it in table. When no such
        // ancestor exists it stays null and the walk is repeated on the next call.
        if(table == null)
        {
            for(BComplex parent=this.getParent();(parent != null);parent=parent.getParent())
            {
                if(parent instanceof BCcnPicTable || parent instanceof BCcnDataTable || parent instanceof BCcnFidTable)
                {
                    table=(BCcnTable)parent;
                    break;
                }
            }
        }
        return table;
    }
    
    ////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////
    
    static Class ownClass;
    /**
     * Loads the array class by name and takes its component type, which gives this class; ownClass
     * caches it.
     */
    public static final Type TYPE = Sys.loadType(ownClass != null ? (Class)ownClass : (Class)(ownClass = classOf("[Lcom.tridium.ccn.point.BCcnNumericWritable;",false)));
    
    static Class classOf(String s,boolean bool)
    {
        try
        {
            Class class_=Class.forName(s);
            return !bool ? (Class)class_.getComponentType() : (Class)class_;
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            String s_0_=classnotfoundexception.getMessage();
            throw new NoClassDefFoundError(s_0_);
        }
    }
    
    public BCcnNumericWritable()
    {
        this.initFields();
    }
    
    private final void initFields()
    {
        this.table=null;
        this.changingDisplay=false;
        ccnPointsLog=Log.getLog("CCNPointsLog");
        ccnTimeLog=Log.getLog("CcnPerformanceLog");
    }
}
