/*
 * Abstract base for SNMP agent proxy extensions, each exposing one control point's value to the
 * agent's SNMP network under an object identifier, while subclasses supply the getValue and
 * setValue conversions. The identifier is rebuilt from the index property whenever index changes,
 * with different prefixes for writable and non-writable points, and a running extension then
 * re-registers with the network. Writes coming from the point are echoed straight back as the read
 * value, and subscription needs no work. The lastHash field starts at -1 and is only stored and
 * returned through its accessors.
 */
package com.tridium.snmp.point.agent;

import com.tridium.snmp.BSnmpAgent;
import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;
import com.tridium.snmp.mib.table.PointEntry;
import com.tridium.snmp.snmptypes.SnmpVar;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSnmpAgentProxyExt
  extends BProxyExt
  implements PointEntry
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public static final Property objectIdentifier = newProperty(1, "", null);
  
  public String getObjectIdentifier() { return getString(objectIdentifier); }
  public void setObjectIdentifier(String v) { setString(objectIdentifier, v, null); }

  /**
   * Changing this value makes changed() rebuild objectIdentifier.
   */
  public static final Property index = newProperty(64, 0, null);

  public int getIndex() { return getInt(index); }
  public void setIndex(int v) { setInt(index, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() 
  {
	  return TYPE; 
  }
   public static final Type TYPE = Sys.loadType(BSnmpAgentProxyExt.class);
////////////////////////////////////////////////////////////////
// Class Methods and Variables
////////////////////////////////////////////////////////////////

  private int lastHash = -1;
  
  /**
   * Subclasses that pass getVariableType to SnmpUtil get the string type unless they override
   * this.
   */
  public BSnmpVariableTypeEnum getVariableType() { return BSnmpVariableTypeEnum.stringType; }

  /**
   * Returns null while the extension has no device; otherwise the device is cast to BSnmpAgent and
   * its network returned.
   */
  protected synchronized BSnmpNetwork snmpNet()
  {
    if(getDevice() == null)
      return null;

    return ((BSnmpAgent)getDevice()).snmpNet();
  }

  public Type getDeviceExtType()
  {
    return BSnmpAgentPointDeviceExt.TYPE;
  }

  public abstract SnmpVar setValue(SnmpVar v);
  public abstract SnmpVar getValue();

  /**
   * A writable parent point gives readWrite; any other gives readonly.
   */
  public BReadWriteMode getMode()
  {
    if(getParentPoint().isWritablePoint())
      return BReadWriteMode.readWrite;
    else
      return BReadWriteMode.readonly;
  }
  
  /**
   * Accepts the write value and reports it back as the read value.
   */
  public boolean write(Context cx) throws Exception
  {
    // No device is contacted: the write value is marked written and also becomes the read value,
    // and true is returned.
    BStatusValue wv = getWriteValue();
    writeOk(wv);
    readOk(wv);
    return true;
  }
  
  /**
   * SNMP Agent Proxy Points do not require subscription.
   */
  public void readSubscribed(Context cx) throws Exception {}
  
  /**
   * SNMP Agent Proxy Points do not require unsubscription.
   */
  public void readUnsubscribed(Context cx) throws Exception {}
  

  public String getPointName()
  {
    return getParentPoint().getName();
  }

  public String toString(Context c)
  {
    // With no context the text is built here: a parent named Temp with identifier
    // 1.3.6.1.4.1.4131.1.4.1.3.5 gives "Temp (1.3.6.1.4.1.4131.1.4.1.3.5)", and with no parent
    // only the parenthesised identifier remains.
    if (c != null)
      return super.toString(c);
    StringBuffer v = new StringBuffer();
    BControlPoint p = getParentPoint();
    if (p!=null) v.append(p.getName()).append(" ");
    v.append("(").append(getObjectIdentifier()).append(")");
    return v.toString();
  }


  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    if(property.equals(index))
    {
      try
      {
        // Index 5 gives "1.3.6.1.4.1.4131.1.5.1.3.5" for a writable point and
        // "1.3.6.1.4.1.4131.1.4.1.3.5" otherwise.
        if(getParentPoint().isWritablePoint())
          setObjectIdentifier("1.3.6.1.4.1.4131.1.5.1.3." + getIndex());
        else
          setObjectIdentifier("1.3.6.1.4.1.4131.1.4.1.3." + getIndex());
      }
      catch(NullPointerException ignored)
      {
        // The parent point may not be available yet
      }

      // Only a running extension re-registers, unregistering first so the network sees it again
      // under the new identifier.
      if(this.isRunning())
      {
        // Re-register so the network picks up the new identifier
        snmpNet().unregisterIoObject(this);
        snmpNet().registerIoObject(this);
      }
    }
  }

  /**
   * Settable is the inverse of writable; the typed subclasses use the same test to pick between
   * flagging the default value and applying it at start.
   */
  public boolean isSettablePoint()
  {
    return !getParentPoint().isWritablePoint();
  }

  public int getLastHash() { return lastHash; }
  public void setLastHash(int h) { lastHash = h; }
  
}
