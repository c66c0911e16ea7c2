/*
 * Base proxy extension that exposes a local control point as an object of the enclosing SNMP
 * network. On start it forces its object identifier under the network's enterprise prefix,
 * registers itself with the network's objects and signals a MIB change; on stop it unregisters and
 * signals again. Point writes are echoed back as the read value, and the table index is kept in
 * the second-to-last component of the identifier.
 */
package com.tridium.snmp.object;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;
import com.tridium.snmp.mib.table.PointContainer;
import com.tridium.snmp.mib.table.PointEntry;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class for remote SNMP target objects which are
 * subscribed by local device points.  Subclasses are
 * paired with corresponding point classes.
 *
 */

public abstract class BSnmpObjectExt
  extends BProxyExt
  implements PointEntry
{
  /*
  property status : BStatus default { val = BStatus.ok }
  property objectIdentifier : BString default { val = "" }
  property variableType : BSnmpVariableTypeEnum default { val = integerType }
  property description : BString default { val = "" }
  */

	public static final javax.baja.sys.Property status = newProperty(3, BStatus.ok, null);
	public static final javax.baja.sys.Property objectIdentifier = newProperty(64, "", null);
	public static final javax.baja.sys.Property variableType = newProperty(0, BSnmpVariableTypeEnum.integerType, null);
	public static final javax.baja.sys.Property description = newProperty(64, "", null);
	public static final Type TYPE = Sys.loadType(BSnmpObjectExt.class);

	public String getObjectIdentifier()
	{
		return getString(objectIdentifier);
	}

	public void setObjectIdentifier(String s)
	{
  	setString(objectIdentifier, s, null);
	}

	public BSnmpVariableTypeEnum getVariableType()
	{
		return (BSnmpVariableTypeEnum)get(variableType);
	}

	public void setVariableType(BSnmpVariableTypeEnum v)
	{
		set(variableType, v, null);
	}

	public String getDescription()
	{
	  return getString(description);
	}

	public void setDescription(String s)
	{
	  setString(description, s, null);
	}

  public Type getType() { return TYPE; }

  /**
   * Hash slot kept for the MIB table code; it stays -1 until setLastHash stores a value, and this
   * class never reads it itself.
   */
  int lastHash = -1;

  public void started()
    throws Exception
  {
    super.started();
    BSnmpNetwork network = snmp();
    // indexOf is non-zero both when the prefix is absent and when it appears later, so any
    // identifier not starting with the enterprise prefix is replaced by that prefix plus
    // ".1.7.0.0", which getIndex reads as index 0.
    if (getObjectIdentifier().indexOf(network.getEnterprise()) != 0)
    {
      setObjectIdentifier(network.getEnterprise() + ".1.7.0.0");
    }
    network.objects().registerIoObject(this);
    network.mibChanged();
  }

  public void stopped()
    throws Exception
  {
    snmp().objects().unregisterIoObject(this);
    snmp().mibChanged();
    super.stopped();
  }

  public Type getDeviceExtType() { return BSnmpObjectDeviceExt.TYPE; }

  //////////////////////////////////////////////////////////////////////////////////////
  // Subscriber implementation
  //////////////////////////////////////////////////////////////////////////////////////

  public BReadWriteMode getMode()
  {
    return getParentPoint().isWritablePoint() ?
        BReadWriteMode.readWrite :
        BReadWriteMode.readonly;
  }

  /**
   * Nothing is sent over SNMP here: the pending write value is accepted as written and also
   * reported as the current read value, and the method always returns true.
   */
  public boolean write(Context cx)
    throws Exception
  {
    BStatusValue statusValue = getWriteValue();
    writeOk(statusValue);
    readOk(statusValue);
    return true;
  }

  /**
   * Nothing is polled; values arrive when a subclass's setValue calls readOk or readFail.
   */
  public void readSubscribed(Context cx) throws Exception
  {

  }

  public void readUnsubscribed(Context cx) throws Exception
  {

  }

  //////////////////////////////////////////////////////////////////////////////////////
  // Misc
  //////////////////////////////////////////////////////////////////////////////////////

  public BSnmpNetwork snmp()
  {
    return (BSnmpNetwork)SnmpUtil.getParent(this, BSnmpNetwork.TYPE);
  }

  /**
   * This object's parent must be a PointContainer.
   */
  public PointContainer getPointContainer()
  {
    return (PointContainer)getParent();
  }

  /**
   * Parses the second-to-last dot-separated component, e.g. "E.1.7.12.0" gives 12; an identifier
   * with no dot, or a non-numeric component, makes substring or parseInt throw.
   */
  public int getIndex()
  {
    String s = getObjectIdentifier();
    int firstDotPosition = s.lastIndexOf('.');
    int secondDotPosition = s.lastIndexOf('.', firstDotPosition - 1);
    return Integer.parseInt(s.substring(secondDotPosition + 1, firstDotPosition));
  }

  /**
   * Replaces the second-to-last component and forces the last to "0": setIndex(5) on "E.1.7.0.0"
   * keeps "E.1.7." and yields "E.1.7.5.0".
   */
  public void setIndex(int index)
  {
    String sub = getObjectIdentifier();
    int lastDot = sub.lastIndexOf('.');
    setObjectIdentifier(sub.substring(0, sub.lastIndexOf('.', lastDot - 1) + 1).concat(Integer.toString(index)).concat(".0"));
  }

  public String getPointName()
  {
    return getParentPoint().getName();
  }

  public int getLastHash()
  {
    return lastHash;
  }

  public void setLastHash(int hash)
  {
    lastHash = hash;
  }

  /**
   * Returns true when the parent point is not writable.
   */
  public boolean isSettablePoint()
  {
    return !(getParentPoint().isWritablePoint());
  }

  public String toString(Context cx)
  {
    return getPointName() + " (" + getObjectIdentifier() + ")";
  }
}
