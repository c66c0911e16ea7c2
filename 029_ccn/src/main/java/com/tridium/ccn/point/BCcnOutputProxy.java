/*
 * Proxy extension for writable CCN points that turns writes from the framework into force and auto
 * commands on one CCN device variable. write queues an asynchronous request on the network, and
 * doWrite later handles it. doWrite weighs the framework priority level, the device's current
 * force level and whether the parent point has links, then chooses a supervisor-level or
 * controlling-level force and whether to follow it with an auto. writeForceValue converts the
 * value into the device's numeric form, sends it and interprets the reply, while writeAutoValue
 * sends the matching auto. The force-level text stored on the proxy carries each reply's outcome
 * into later decisions, and the ismanualOverride flag lets one write callback after a manual
 * override pass without a device command.
 */
package com.tridium.ccn.point;

import com.tridium.basicdriver.BBasicNetwork;
import com.tridium.basicdriver.util.BasicWriteAsyncRequest;
import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.exceptions.CcnRuntimeException;
import com.tridium.ccn.messages.CcnAutoVariableRequest;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.messages.CcnWriteVariableRequest;
import com.tridium.ccn.util.CcnEnumsUtil;
import com.tridium.ccn.util.CcnRspPicPocUtil;
import com.tridium.platCcn.CcnVariableDef;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BCcnOutputProxy is the proxy extension for writable CCN points.
 */
public class BCcnOutputProxy extends BCcnInputProxy
{
    /**
     * BCcnNumericWritable.doOverride sets this after forcing a value. The next doWrite clears it
     * and sends nothing.
     */
    public void setIsmanualOverride(boolean v)
    {
        setBoolean(ismanualOverride,v,null);
    }
    
    public boolean getIsmanualOverride()
    {
        return getBoolean(ismanualOverride);
    }
    
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
    public Type getType()
    {
        return TYPE;
    }
    
    public void started()
            throws Exception
    {
        super.started();
        // Stops here if the base start left the extension not running.
        if(!isRunning())
        {
            return;
        }
        try
        {
            // Facets are refreshed only for boolean parents. Any failure is printed and does not
            // stop startup.
            if((this.getParent() instanceof BBooleanWritable) || (this.getParentPoint() instanceof BBooleanPoint))
            {
                this.updateControlPointFacets();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public void stopped()
            throws Exception
    {
        super.stopped();
    }
    
    ////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
    
    public boolean write(Context context)
            throws Exception
    {
        // Read-only proxies send nothing. In every case false is returned, and the device write
        // happens later through the posted request.
        if(getMode() != BReadWriteMode.readonly)
        {
            BStatusValue v=getWriteValue();
            BBasicNetwork bBasicNetwork=(BBasicNetwork)this.getNetwork();
            if(bBasicNetwork.getLog().isTraceOn())
            {
                bBasicNetwork.getLog().trace("Write <"+this+"> "+v);
            }
            try
            {
                // Queues the write on the network. A failure to queue is reported through
                // writeFail with the localized postWriteFail text and is also logged as an error.
                bBasicNetwork.postWrite(new BasicWriteAsyncRequest(this,v));
            }
    
            catch(Exception ex)
            {
                StringBuffer txt=(new StringBuffer()).append(Lexicon.make(com.tridium.basicdriver.point.BBasicProxyExt.class).getText("postWriteFail")).append(": ").append(ex);
                writeFail(txt.toString());
    
                bBasicNetwork.getLog().error("Could not post write for "+this.getParent().getName(),ex);
            }
        }
        return false;
    }
    
    public void doWrite(BStatusValue valueToWrite)
    {
        BStatus status=valueToWrite.getStatus();
        // Active priority level from the status facets, or 17 when the facet is absent.
        int activePri=status.geti("activeLevel",17);
        BPriorityLevel priLevel=BPriorityLevel.make(activePri);
        // A null value at the fallback level puts the device variable back to auto in controlling
        // mode. This path skips the base doWrite.
        if(priLevel.equals(BPriorityLevel.fallback) && status.isNull())
        {
            autoValue(this,true);
        }
        else
        {
            // The flag is consumed by this single callback, so the next write goes to the device
            // again.
            if(getIsmanualOverride())
            {
                // write call back caused by a manual override
                this.setIsmanualOverride(false);
            }
            else
            {
                ccnPointsLog.trace("=================doWrite START=============");
                // The framework level comes from the text after '@', parsed as in doOverride;
                // non-numeric text gives 0.
                String ovridValue=valueToWrite.getStatusValue().toString();
                ovridValue=ovridValue.substring(ovridValue.indexOf("@")+1);
                ovridValue=ovridValue.trim();
                int fwForceLevel=0,devForceLevel=0;
                try
                {
                    fwForceLevel=Integer.parseInt(ovridValue);
                }
                catch(NumberFormatException nfe)
                {
                    fwForceLevel=0;
                }
                ccnPointsLog.trace("doWrite::fwForceLevel"+fwForceLevel);
                double writeVal=0;
                // The value to send is the numeric value itself, or 1.0 or 0 for a discrete
                // boolean point of data type 1 or 9, or the string parsed as a float. Other cases
                // send 0, and string text that is not a number throws out of doWrite.
                if(getParentPoint() instanceof BNumericWritable)
                {
                    writeVal=((BStatusNumeric)valueToWrite).getNumeric();
                }
                else if(getParentPoint() instanceof BBooleanWritable)
                {
                    int pt=this.getPointDataType();
                    if(this.isDiscrete())
                    {
                        if(pt == 1 || pt == 9)
                        {
                            if(((BStatusBoolean)valueToWrite).getBoolean())
                            {
                                writeVal=1.0;
                            }
                            else
                            {
                                writeVal=0;
                            }
                        }
                    }
                }
                else if(getParentPoint() instanceof BStringWritable)
                {
                    writeVal=Float.parseFloat(((BStatusString)valueToWrite).getValue());
                }
                devForceLevel=(int)CcnEnumsUtil.setProperForceLevelForEntry(getForceLevel());
                ccnPointsLog.trace("doWrite::devForcelevel"+devForceLevel);
    
                // Links on the parent point choose between the linked and unlinked rules below; a
                // null array counts as no links.
                BLink linksarr[]=getParentPoint().getLinks();
    
                int LinkCount=0;
                if(linksarr != null)
                {
                    LinkCount=linksarr.length;
                }
            
                System.out.println("doWrite::LinkCount"+LinkCount);
                if(LinkCount > 0)
                {
                    // At framework level 8 the value is forced at supervisor level whenever the
                    // device level is 7 or below. For example device 4 is written and device 9 is
                    // not.
                    if(fwForceLevel == 8)
                    {
                        if(fwForceLevel == 8 && devForceLevel <= 7)
                        {
                            writeForceValue((float)writeVal,false,valueToWrite);
                        }
                    }
                    else
                    {
                        //LINK CASE
            
                        boolean doNeedForce=false;
                        if(linksarr != null && linksarr.length > 0)
                        {
                            // isFromLink decides, from the links and the framework level, whether
                            // the linked value must be forced.
                            doNeedForce=isFromLink(linksarr,fwForceLevel);
                        }
    
                        // A linked value is forced in controlling mode only when the device is
                        // unforced or already at level 7. Any other device level leaves the device
                        // as it is.
                        if(doNeedForce && (devForceLevel == 7 || devForceLevel == 0))
                        {
                            writeForceValue((float)writeVal,true,valueToWrite);
                            setForceLevel("Controlling POC commands");
                        }
                        else
                        {
                            ccnPointsLog.trace("Higher device level force is in effect");
                        }
                    }
                }
                else
                {
                    //NO LINK CASE
                    if(fwForceLevel == 8)
                    {
                        if(fwForceLevel == 8 && devForceLevel <= 7)
                        {
                            writeForceValue((float)writeVal,false,valueToWrite);
                        }
                    }
                    else if(fwForceLevel != 8)
                    {
                        // With no links and a level other than 8, a device at 0 or 4 gets a
                        // supervisor-level write. It is then auto'd at the level named by the
                        // force text, which is 4 after a successful force. A device at 7 gets a
                        // controlling write and a controlling auto.
                        if(devForceLevel == 4 || devForceLevel == 0)
                        {
                            writeForceValue((float)writeVal,false,valueToWrite);
                            autoValue(this,false);
                            ccnPointsLog.trace("if(fwForceLevel != 8) WRITE TO DEVICE, AUTO IT ");
                        }
                        else if(devForceLevel == 7 || devForceLevel == 0)
                        {
                            writeForceValue((float)writeVal,true,valueToWrite);
                            autoValue(this,true);
                            ccnPointsLog.trace("if(fwForceLevel != 8) WRITE TO DEVICE, AUTO IT ");
                        }
                    }
                }
                ccnPointsLog.trace("============== DO WRITE STOP ========");
                // Runs after the device handling on this branch, whether or not a command was
                // sent.
                super.doWrite(valueToWrite);
            }
        }
    }
    
    public void autoValue(BCcnOutputProxy outPutProxyExt,boolean controlling)
    {
        // The table's checkFullAccessPermitted runs before any command is sent. The result of
        // writeAutoValue only decides which message is written.
        getTable().checkFullAccessPermitted("auto");
        boolean b=writeAutoValue(controlling,outPutProxyExt);
        if(b)
        {
    
            ccnPointsLog.trace("doCcnCommand CMD_ID_Auto for object"+getDebugSummaryString()+" success");
        }
        else
        {
            System.out.println("auto value command failed");
        }
    }
    
    /**
     * array is the single value to force. controlling selects the force level placed in the
     * variable definition: 7 when true and 4 otherwise, which matches the force text set on a
     * positive reply.
     */
    public void writeForceValue(float array,boolean controlling,BStatusValue valueToWrite)
    {
        try
        {
            ccnPointsLog.trace("writeForceValue::Value"+array);
            // An out-of-service device gets no command and no writeOk or writeFail.
            if(getTable().getCcnDevice().areYouOutOfService())
            {
                return;
            }
    
            // Values outside the point's low and high limits abort the force; the exception is
            // caught below and reported as a write failure.
            if(!CcnRspPicPocUtil.checkRange(Float.toString(array),this))
            {
                throw new CcnRuntimeException(6488176,new StringBuffer().append(getDebugSummaryString()).append("User value ").append(array).append(" out of limits, force aborted.\n").append("The limits are ").append(getLoLimit()).append(" to ").append(getHiLimit()).toString());
            }
    
            ccnPointsLog.trace("CcnOutput: writeForceValue for object "+getDebugSummaryString()+"; the new value is "+array);
    
            // The device's bus and element numbers plus the variable number address the variable;
            // the last two bytes of the definition carry the force level.
            int busNo=getCcnDevice().getBusNo();
            int eno=getCcnDevice().getElemNo();
            int pointDataType=getPointDataType();
                CcnVariableDef vd;
            if(controlling)
            {
                vd=new CcnVariableDef(((byte)eno),((byte)busNo),null,(short)getVariableNo(),(byte)7,(byte)7);
            }
            else
            {
                vd=new CcnVariableDef(((byte)eno),((byte)busNo),null,(short)getVariableNo(),(byte)4,(byte)4);
            }
            String writeTo=null;
            /*------------------------------- Conversion for data OR Time Values -----------------------------*/
    
            String str=new String();
            float fValue=array;
            // Converts the value using the config flags, the network's metric setting, display
            // digits and units. The converted text is then parsed by point data type; types not
            // listed below send the unconverted float.
            str=CcnRspPicPocUtil.convertToImperial(getConfigFlags(),getCcnDevice().getCcnNetwork().getDisplayMetric(),getDisplayDigits(),getUnits(),Float.toString(array));
            // Type 0 reads the converted text as binary, so '101' gives 5.0.
            if(pointDataType == 0)
            {
                fValue=new Float(Integer.parseInt(str,2));
            }
    
            if((pointDataType == 1) || (pointDataType == 2) || (pointDataType == 6) || (pointDataType == 7) || (pointDataType == 9) || (pointDataType == 10) || (pointDataType == 17) || (pointDataType == 48))
            {
                fValue=new Float(str);
                ccnPointsLog.trace(new StringBuffer().append(getDebugSummaryString()).append("new value=").append(fValue).toString());
            }
            // Type 12 removes the colon from a time, so '12:30' becomes 1230.0. Text without ':'
            // makes substring throw, and the catch reports that through writeFail.
            if(pointDataType == 12)
            {
                // drop the ':' separator
                String part1=str.substring(0,str.indexOf(":"));
                String part2=str.substring(str.indexOf(":") + 1);
                fValue=new Float(new StringBuffer().append(part1).append(part2).toString());
            }
            // Type 51 expects text shaped 'a:b c:d' and joins its four parts, so '01:02 03:04'
            // becomes 1020304.0.
            if(pointDataType == 51)
            {
                // join the parts around the separators into one number
                int index1=str.indexOf(":");
                int index2=str.indexOf(" ");
                int index3=str.lastIndexOf(":");
    
                String part1=str.substring(0,index1);
                String part2=str.substring(index1 + 1,index2).trim();
                String part3=str.substring(index2 + 1,index3).trim();
                String part4=str.substring(index3 + 1);
    
                fValue=new Float(new StringBuffer().append(part1).append(part2).append(part3).append(part4).toString());
            }
    
    
            CcnWriteVariableRequest msg=new CcnWriteVariableRequest(vd,fValue);
            // The reply is read straight from sendAsyncRequest. A null reply is handled below as
            // an unknown error.
            CcnResponseMessage rsp=(CcnResponseMessage)(getCcnDevice().getCcnNetwork().getCcnComm().ccnAsyncRequest().sendAsyncRequest(msg));
            if(rsp != null)
            {
                ccnPointsLog.trace(new StringBuffer().append(getDebugSummaryString()).append("write variable request: ").append(msg.toString()).toString());
                ccnPointsLog.trace(new StringBuffer().append(getDebugSummaryString()).append("write variable response: ").toString());
            }
            if(rsp == null)
            {
                getTable().updateObject(null,2,1,this);
                writeTo="Unknown error.";
                ccnPointsLog.trace(new StringBuffer().append(getDebugSummaryString()).append("force command response is null").toString());
            }
            else
            {
                ccnPointsLog.trace(new StringBuffer().append(getDebugSummaryString()).append("force command response: getResponseCommand()=").append(rsp.getResponseCommand()).toString());
                // Only a positive reply calls writeOk and records the force text. Negative or
                // unexpected replies only log an error and do not call writeFail.
                if(rsp.getResponseCommand() == 21)
                {  // negative response
                    switch(rsp.getResponseCode())
                    {
                        case 1:
                            writeTo="Command not implemented.";
                            break;
                        case 5:
                            writeTo="Variable not found.";
                            break;
                        case 7:
                            writeTo="Insufficient priority.";
                            break;
                        case 8:
                            writeTo="Point write protected.";
                            break;
                        case 9:
                            writeTo="POC function does not exist.";
                            break;
                        case 16:
                            writeTo="Access denied.";
                            break;
                        case 17:
                            writeTo="Value was above/below protective limits.";
                            break;
                        default:
                            // Unlisted codes are shown in hex, so code 18 gives 'Unknown error.
                            // 0x12'.
                            writeTo="Unknown error. 0x"+Integer.toHexString(rsp.getResponseCode());
                            break;
                    }
    
                }
                else if(rsp.getResponseCommand() == 6)
                { // positive response
                    writeOk(valueToWrite);
                    if(controlling)
                    {
                        setForceLevel("Controlling POC commands");
                    }
                    else
                    {
                        setForceLevel("Supervisor Override");
                    }
                }
                else
                {
                    writeTo="Unknown error. 0x"+Integer.toHexString(rsp.getResponseCode());
                }
            }
    
            if(writeTo != null)
            {
                ccnPointsLog.error(new StringBuffer("Force value is unsuccessful.\n").append(writeTo).toString());
            }
        }
        catch(Exception e)
        {
        
            // Every exception here, including the out-of-limits abort and failures parsing the
            // converted text, ends in writeFail with its text.
            e.printStackTrace();
            writeFail(e.toString());
        }
    }
    
    /**
     * Sends an auto for the variable and returns true on success. Controlling mode uses level 7;
     * otherwise the level comes from the current force text through convertForceLevel.
     */
    public boolean writeAutoValue(boolean controlling,BCcnOutputProxy outPutProxyExt)
    {
        String writeTo=null;
        int busNo=getCcnDevice().getBusNo();
        int eno=getCcnDevice().getElemNo();
            CcnVariableDef vd;
            int forceLv=this.convertForceLevel();
        if(controlling)
        {
            vd=new CcnVariableDef(((byte)eno),((byte)busNo),null,(short)getVariableNo(),(byte)7,(byte)7);
        }
        else
        {
            vd=new CcnVariableDef(((byte)eno),((byte)busNo),null,(short)getVariableNo(),(byte)forceLv,(byte)forceLv);
        }
        CcnAutoVariableRequest msg=new CcnAutoVariableRequest(vd);
        // The auto request goes out on the same async channel as forces, and a null reply counts
        // as failure.
        CcnResponseMessage rsp=(CcnResponseMessage)(getCcnDevice().getCcnNetwork().getCcnComm().ccnAsyncRequest().sendAsyncRequest(msg));
        if(rsp == null)
        {
            writeTo="Unknown error.";
        }
        else
        {
            if(rsp.getResponseCommand() == 21)
            {  // negative response
                switch(rsp.getResponseCode())
                {
                    case 1:
                        writeTo="Command not implemented.";
                        break;
                    case 5:
                        writeTo="Variable not found.";
                        break;
                    case 7:
                        // An insufficient-priority reply counts as success when the current force
                        // text maps to level 0.
                        if(this.convertForceLevel() == 0)
                        {
                            writeTo=null;
                        }
                        else
                        {
                            writeTo="Higher output precedence in effect.";
                        }
                        break;
                    case 9:
                        writeTo="POC function does not exist.";
                        break;
                    default:
                        writeTo="Unknown error.";
                        break;
                }
    
            }
            else if(rsp.getResponseCommand() == 6)
            { // positive response
                ccnPointsLog.trace("updateObject is gng to invoke in autoValue");
                // After the force text is cleared, convertForceLevel returns 0.
                setForceLevel("");
            }
            else
            {
                writeTo="Unknown error.";
            }
        }
    
        if(writeTo != null)
        {
            // Failures are logged with the field name and variable number and reported by
            // returning false.
            ccnPointsLog.error(new StringBuffer("Auto variable ").append(getFieldName()).append('(').append(getVariableNo()).append(") is unsuccessful.\n").append(writeTo).toString());
            return(false);
        }
        else
        {
            return(true);
        }
    }
    
    /**
     * Maps the force-level text to its number, ignoring case. Empty text, and text that matches no
     * name such as ' ', gives 0. For example 'Supervisor Override' written by writeForceValue
     * gives 4 and 'Controlling POC commands' gives 7.
     */
    public int convertForceLevel()
    {
        int force=0;
        int computedForcelvel=0;
        String str=getForceLevel();
        ccnPointsLog.trace(new StringBuffer("ForceDescriprion is>>>>").append(str).toString());
        if(str.equals(""))
        {
            force=0;
        }
        else if(str.equalsIgnoreCase("Service tool override"))
        {
            force=1;
        }
        else if(str.equalsIgnoreCase("Internal safety override"))
        {
            force=2;
        }
        else if(str.equalsIgnoreCase("Service tool command ON"))
        {
            force=3;
        }
        else if(str.equalsIgnoreCase("Supervisor override"))
        {
            force=4;
        }
        else if(str.equalsIgnoreCase("Offsite monitoring override"))
        {
            force=5;
        }
        else if(str.equalsIgnoreCase("Minimum OFF or ON time command rejection"))
        {
            force=6;
        }
        else if(str.equalsIgnoreCase("Controlling POC commands"))
        {
            force=7;
        }
        else if(str.equalsIgnoreCase("BEST command"))
        {
            force=8;
        }
        else if(str.equalsIgnoreCase("Temperature override"))
        {
            force=9;
        }
        else if(str.equalsIgnoreCase("Loadshed"))
        {
            force=10;
        }
        else if(str.equalsIgnoreCase("spare"))
        {
            force=11;
        }
        computedForcelvel=force;
        return computedForcelvel;
    }
    
    /**
     * Backing property for setIsmanualOverride and getIsmanualOverride, defaulting to false.
     */
    public static final Property ismanualOverride=newProperty(4,false,null);
    
    static Class ownClass;
    /**
     * As in BCcnNumericWritable, the array class name is loaded and its component type, this
     * class, is cached in ownClass.
     */
    public static final Type TYPE=Sys.loadType(ownClass != null ? ownClass : (ownClass=classOf("[Lcom.tridium.ccn.point.BCcnOutputProxy;",false)));
    
    static Class classOf(String s,boolean bool)
    {
        try
        {
            Class class_=Class.forName(s);
            return !bool ? class_.getComponentType() : class_;
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            String s_0_=classnotfoundexception.getMessage();
            throw new NoClassDefFoundError(s_0_);
        }
    }
    
    BCcnPointEntry entry;
    
    public BCcnOutputProxy()
    {
    }
    
    /**
     * Builds the proxy from a point entry and copies the entry's discrete-text offset.
     */
    public BCcnOutputProxy(BCcnPointEntry entry)
    {
        super(entry);
        setDiscreteTextOffset(entry.getDiscreteTextOffset());
    }
}
