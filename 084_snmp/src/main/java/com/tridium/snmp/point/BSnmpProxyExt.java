package com.tridium.snmp.point;

import com.tridium.snmp.BSnmpDevice;
import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;
import com.tridium.snmp.messages.SnmpWriteAsyncRequest;
import com.tridium.snmp.snmptypes.SnmpNull;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.snmptypes.SnmpVarBind;

import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpProxyExt is the proxy extension for SNMP entities
 *
 */
public abstract class BSnmpProxyExt
  extends BProxyExt
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "objectIdentifier"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code objectIdentifier} property.
   * @see com.tridium.snmp.point.BSnmpProxyExt#getObjectIdentifier
   * @see com.tridium.snmp.point.BSnmpProxyExt#setObjectIdentifier
   */
  public static final Property objectIdentifier = newProperty(0, "", null);
  
  /**
   * Get the {@code objectIdentifier} property.
   * @see com.tridium.snmp.point.BSnmpProxyExt#objectIdentifier
   */
  public String getObjectIdentifier() { return getString(objectIdentifier); }
  
  /**
   * Set the {@code objectIdentifier} property.
   * @see com.tridium.snmp.point.BSnmpProxyExt#objectIdentifier
   */
  public void setObjectIdentifier(String v) { setString(objectIdentifier, v, null); }

////////////////////////////////////////////////////////////////
// Property "variableType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code variableType} property.
   * @see com.tridium.snmp.point.BSnmpProxyExt#getVariableType
   * @see com.tridium.snmp.point.BSnmpProxyExt#setVariableType
   */
  public static final Property variableType = newProperty(1, BSnmpVariableTypeEnum.integerType, null);
  
  /**
   * Get the {@code variableType} property.
   * @see com.tridium.snmp.point.BSnmpProxyExt#variableType
   */
  public BSnmpVariableTypeEnum getVariableType() { return (BSnmpVariableTypeEnum)get(variableType); }
  
  /**
   * Set the {@code variableType} property.
   * @see com.tridium.snmp.point.BSnmpProxyExt#variableType
   */
  public void setVariableType(BSnmpVariableTypeEnum v) { set(variableType, v, null); }

////////////////////////////////////////////////////////////////
// Action "forceRead"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code forceRead} action.
   * @see com.tridium.snmp.point.BSnmpProxyExt#forceRead()
   */
  public static final Action forceRead = newAction(0, null);
  
  /**
   * Invoke the {@code forceRead} action.
   * @see com.tridium.snmp.point.BSnmpProxyExt#forceRead
   */
  public void forceRead() { invoke(forceRead, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Type getType() { return TYPE; }

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getDeviceExtType() { return BSnmpPointDeviceExt.TYPE; }

  /**
   * Registers the abstract base type; getProxyExtType in the device extension refers to it.
   */
  public static final Type TYPE = Sys.loadType(BSnmpProxyExt.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  
  protected boolean configFault = false;
  /**
   * Only tracked here; subscribing twice or unsubscribing twice leaves it unchanged.
   */
  protected boolean currentlySubscribed = false;
  
  /**
   * Used as the readFail text whenever the OID does not pass isValidOID.
   */
  public static final String ILLEGAL_OID = "Illegal Object Identifier";
  
  ////////////////////////////////////////////////////////////////
  // Overrides
  ////////////////////////////////////////////////////////////////
  
  public BReadWriteMode getMode() 
  {
    // Writable points are read-write, so they are still polled for reads; all others are
    // read-only.
    return getParentPoint().isWritablePoint() ? BReadWriteMode.readWrite : BReadWriteMode.readonly; 
  }
  
  /**
   * Checks the object identifier when the extension starts and flags
   * a configuration fault if it is not valid.
   */
  public void started() throws Exception
  {
    // Validation runs after the parent has started so readFail can update the running proxy.
    super.started();
    
    if (!isValidOID())
    {
      configFault = true;
      readFail(ILLEGAL_OID);
    }
    else
    {
      configFault = false;  
    }
  }

  /**
   * Re-validates the object identifier when it changes, and requests
   * a write when the OID or variable type of a writable point changes.
   */
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    
    // Property changes while stopped are ignored; started() validates the OID again when the
    // extension runs.
    if (!isRunning())
    {
      return;
    }
    
    if (property == objectIdentifier)
    {
      if (!isValidOID())
      {
        configFault = true;
        readFail(ILLEGAL_OID);
      }
      else
      {
        configFault = false;
        // A new valid OID makes the last value stale until the next read.
        setStale(true, null);
        if (getParentPoint().isWritablePoint())
        {
          // A writable point pushes its value again to the new OID.
          getTuning().writeDesired();
        }
      }
    }
    else if (property == variableType)
    {
      if (getParentPoint().isWritablePoint())
      {
        // A new variable type changes the encoding, so the value is written again.
        getTuning().writeDesired();
      }
    }
  }
  
  public boolean write(Context cx)
    throws Exception
  {
    // Writes are refused while the OID is invalid or on read-only points.
    if (configFault || !getParentPoint().isWritablePoint())
    {
      return false;
    }
    
    BStatusValue wv = getWriteValue();
    // A null write value means there is nothing to send.
    if (wv.getStatus().isNull())
    {
      return false;
    }
    
    try 
    {
      // The actual SET runs later in doWrite; coalescing lets repeated writes for this proxy
      // merge.
      snmpNet().postCoalescingRequest(new SnmpWriteAsyncRequest(this, wv));
      // true only means the request was queued, not that the device accepted it.
      return true;
    } 
    catch (Exception e) 
    { 
      BSnmpNetwork.log.error("Could not post write for " + getParentPoint().getName(), e);
      writeFail(BSnmpNetwork.lex.getText("postWriteFail") + ": " + e);
    }
    
    return false;
  }
  
  public void readSubscribed(Context cx)
    throws Exception
  {
    if (currentlySubscribed)
    {
      return;
    }
    currentlySubscribed = true;
  }
  
  public void readUnsubscribed(Context cx)
    throws Exception
  {
    if (!currentlySubscribed)
    {
      return;
    }
    currentlySubscribed = false;
  }

////////////////////////////////////////////////////////////////
// Accessors / Overrides
////////////////////////////////////////////////////////////////
  
  protected synchronized BSnmpNetwork snmpNet()
  {
    // With no device there is no network; callers must handle null.
    if ((BSnmpDevice)getDevice() == null)
    {
      return null;
    }
    return ((BSnmpDevice)getDevice()).snmpNet();
  }
  
  /**
   * Get whether a proper SNMP object identifier has been set.
   * @return true if the OID is correct, false otherwise.
   */
  public boolean isValidOID()
  {
    SnmpOID oid = new SnmpOID(getObjectIdentifier());
    // The OID needs at least two parts; for example, "1" alone is rejected, while "1.3" passes
    // this check.
    if (!oid.isValid() || (oid.toValue().length < 2))
    {
      return false;
    }
    return true;
  }
  
  /**
   * Get if the point is being read from.
   */
  public boolean isCurrentlySubscribed()
  {
    return currentlySubscribed;
  }
  
  /**
   * Get if there is a configuration fault on the point.
   */
  public boolean isConfigFault()
  {
    return configFault;
  }
  
  /**
   * We'll get here when we are subscribed for a value.
   */
  public abstract void setValue(SnmpVar value); 
  
  /**
   * Sends the write to the device and sets the proxy extension's
   * write status according to the response.
   */
  public void doWrite(BStatusValue statVal)
  {
    // Writes are skipped silently when there is no network, communication is down, or the
    // configuration is faulted.
    BSnmpNetwork net = snmpNet();
    if (net == null 
      || (!net.isCommActive() || configFault))
    {
      return;
    }
    
    if (getParentPoint().isWritablePoint())
    {
      SnmpVar snmpVar = getVariable(statVal);
      if (snmpVar == null)
      {
        writeFail("Cannot write null SNMP variable value");
        return;
      }
      
      // 0 means success, -1 means no response, and any other value is an SNMP error status.
      int writeStatus = ((BSnmpDevice)getDevice()).setVar(snmpVar, getObjectIdentifier());
      if (writeStatus == 0)
      {
        writeOk(statVal);
      }
      else
      {
        switch (writeStatus)
        {
          case -1: writeFail("No response to SNMP write request"); break;
          // Positive codes are turned into SNMP error text.
          default: writeFail(SnmpPDU.translateErrorStatus(writeStatus)); 
        }
      }
    }
  }
  
  /**
   * Called by doWrite, it will get the value from the status value.
   * What must be done here is to create the SnmpVar with the desired
   * variable type.
   */
  protected abstract SnmpVar getVariable(BStatusValue statVal);
  
  /**
   * Does a synchronous SNMP request for this variable, and will set the
   * successful value to the point.
   */
  public void doForceRead()
  {
    BSnmpDevice snmpDev = (BSnmpDevice)getDevice();
    // 160 (0xA0) is the SNMP GetRequest PDU type
    SnmpPDU pdu = new SnmpPDU(snmpDev, 160);
    SnmpOID oid = new SnmpOID(getObjectIdentifier());
    pdu.addVariableBinding(new SnmpVarBind(oid, new SnmpNull()));
    // Despite the name, the caller waits for the response, bounded by the device timeout and retry
    // count.
    SnmpPDU response = snmpNet().sendAsyncRequest(
      pdu, (int)snmpDev.getResponseTimeout().getMillis(), snmpDev.getRetryCount());
    
    if (response != null)
    {
      SnmpVarBind vb = (SnmpVarBind)response.getVariableBindings().elementAt(0);
      // Only a response for the same OID sets the value; any other binding is logged as a failure.
      if (oid.equals(vb.getObjectID()))
      {
        setValue(vb.getVariable());
      }
      else
      {
        snmpNet().getSnmpLog().error("doForceRead failed in " + snmpDev.getName() + ":" 
          + getParent().getName());
      }
    }
    else
    {
      snmpNet().getSnmpLog().error("doForceRead failed in " + snmpDev.getName() + ":" 
        + getParent().getName());
    }
  }

  /**
   * Returns the device facets unchanged.
   * 
   * @param deviceFacets  The device facets to adjust and return.
   * @param variableType  The SNMP variable type enum.
   * @return The adjusted device facets.
   */
  public static BFacets adjustFacets(BFacets deviceFacets, BSnmpVariableTypeEnum variableType)
  {
    // Facets are returned as they are, whatever the variable type.
    return deviceFacets;
  }
  
}
