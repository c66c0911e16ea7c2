/*
 * Links one control point, found through objectOrd, into the SNMP point table of its parent
 * container, and reports problems through the status and faultCause properties. On start, and when
 * objectOrd changes while running, faultCheck verifies the placement under an export table, agent
 * and network, and then getObject resolves the point; a fault at either step stops registration.
 * Otherwise the object identifier is rebuilt if it does not begin with the container OID plus the
 * branch for writable or read-only points, and the entry is registered with the container.
 * Stopping unregisters it, and subclasses supply the value conversion.
 */
package com.tridium.snmp.export;

import com.tridium.snmp.BSnmpAgent;
import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;
import com.tridium.snmp.mib.table.PointContainer;
import com.tridium.snmp.mib.table.PointEntry;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpExportObject provides the base extension of PointEntry for control points.
 *
 * a simple implementation of PointEntry
 *
*/
public abstract class BSnmpExportObject
  extends BComponent
  implements PointEntry, BIStatus
{

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public BOrd getObjectOrd() { return (BOrd)get(objectOrd); }
  public void setObjectOrd(BOrd v) { set(objectOrd, v, null); }

  public String getObjectIdentifier() { return getString(objectIdentifier); }
  public void setObjectIdentifier(String v) { setString(objectIdentifier, v, null); }

  public BFacets getDeviceFacets() { return (BFacets)get(deviceFacets); }
  public void setDeviceFacets(BFacets v) { set(deviceFacets, v, null); }

  public Type getType() { return TYPE; }

  public BSnmpVariableTypeEnum getVariableType() {
    return BSnmpVariableTypeEnum.stringType;
  }

  /**
   * Only objectOrd changes are handled, and only while running. When the OID must be rebuilt, the
   * entry is unregistered before initObjId changes its identifier. Any exception is swallowed,
   * including a parent that is not a PointContainer.
   */
  public void changed(Property property, Context context) {
    super.changed(property, context);
    if(! isRunning())
      return;
    if( property == objectOrd ) {
      try
      {
        PointContainer p = getPointContainer();
        // faultCheck must run before getObject, because faultCheck ends in setOk and would
        // otherwise clear the fault that getObject sets.
        faultCheck();
        getObject();  // sets a fault if the ord does not resolve
        if( getStatus().isFault() )
        {
          p.unregisterIoObject(this);
          return;
        }
        if (!isValidObjId(p))
        {
          p.unregisterIoObject(this);
          initObjId(p);
        }
        p.registerIoObject(this);
      } catch( Exception e ) {
      }
    }
  }

  public void started() throws Exception {
    super.started();
    faultCheck();
    getObject();  // sets a fault if the ord does not resolve
    if( getStatus().isFault() ) return;
    PointContainer p = getPointContainer();
    if (!isValidObjId(p))
      initObjId(p);
    p.registerIoObject(this);
  }

  /**
   * Appends .1.1.3.0 for writable points or .2.1.3.0 for read-only ones to the container OID. For
   * example, the table default 1.3.6.1.4.1.4131.1.6.1 with a writable point gives
   * 1.3.6.1.4.1.4131.1.6.1.1.1.3.0.
   */
  private void initObjId(PointContainer p)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(p.getObjectIdentifier());

    boolean settable = isSettablePoint();
    if (settable)
      sb.append(".1.1.3.0");
    else
      sb.append(".2.1.3.0");

    setObjectIdentifier(sb.toString());
  }

  /**
   * True when the stored OID starts with the container OID plus the branch matching the point's
   * writability, whatever index follows. An empty OID, or one on the other branch, returns false
   * and is rebuilt by the callers.
   */
  private boolean isValidObjId(PointContainer p)
  {
    boolean rv;
    boolean settable = isSettablePoint();
    StringBuffer sb = new StringBuffer();
    String oid = getObjectIdentifier();

    sb.append(p.getObjectIdentifier());
    if (settable)
    {
      sb.append(".1.1.3");
      rv = ( oid.indexOf(sb.toString()) == 0 );
    }
    else
    {
      sb.append(".2.1.3");
      rv = ( oid.indexOf(sb.toString()) == 0 );
    }
    return rv;
  }

  /**
   * Exceptions from the lookup or unregistration are ignored, so super.stopped is still reached.
   */
  public void stopped() throws Exception
  {
    try
    {
      PointContainer p = getPointContainer();
      p.unregisterIoObject(this);
    } catch ( Exception e ) {
    }
    super.stopped();
  }

  public boolean isParentLegal(BComponent parent)
  {
    if( parent instanceof BISnmpExportFolder )
      return true;

    return false;
  }

  /**
   * A failed cast to BControlPoint is caught as well, so both an unresolvable ord and a target of
   * the wrong type return null with a fault recorded.
   */
  public BControlPoint getObject() {
    try {
      BOrd objOrd = getObjectOrd();
      BControlPoint p = (BControlPoint)(objOrd.get(getComponentSpace()));
      return p;
    } catch (Exception e) {
    }
    setFail("Unable to resolve objectOrd.");
    return null;
  }

  /**
   * Walks up the parents, remembering an export table and stopping at the first agent. Both must
   * be found, and the agent's direct parent must be a network without a fatal fault, before status
   * becomes ok.
   */
  private void faultCheck()
  {
    BSnmpExportTable pe = null;
    BSnmpAgent d = null;
    BComplex c = getParent();
    while( c != null ) {
      if( c instanceof BSnmpExportTable )
        pe = (BSnmpExportTable)c;
      else if (c instanceof BSnmpAgent) {
        d = (BSnmpAgent)c;
        break;
      }
      c = c.getParent();
    }
    if( pe == null || d == null ) {
      setFail("Not under Snmp Export Table");
    } else {
      if( d.isFatalFault())
        setFail("LocalDevice fault: " + d.getFaultCause());
      else {
        BSnmpNetwork net = (BSnmpNetwork)d.getParent();
        if (net == null){
          setFail("Not under SnmpNetwork");
        }
        else if (net.isFatalFault())
          setFail("Network fault: " + net.getFaultCause());
        else
          setOk();
      }
    }
  } 

  protected void setOk() {
    setStatus(BStatus.ok);
    setFaultCause("");
  }

  protected void setFail(String msg) {
    setStatus(BStatus.fault);
    setFaultCause(msg);
  }

  public BISnmpExportFolder getFolder() { return (BISnmpExportFolder)getParent(); }
  public PointContainer getPointContainer() { return (PointContainer)getParent(); }
  
  /**
   * The index has no storage of its own; it is read from and written into the object identifier
   * through SnmpUtil.
   */
  public int getIndex() { return SnmpUtil.getIndex(getObjectIdentifier()); }
  public void setIndex(int val)
  {
    String objId = getObjectIdentifier();
    String newObjId = SnmpUtil.replaceIndex(objId, val);
    setObjectIdentifier(newObjId);
  }

  // PointEntry Interface fields ///////////////
  public String getPointName() { return getName(); }

  /**
   * Exposed through PointEntry, with -1 as the value before any hash is stored.
   */
  public int getLastHash() { return lastHash; }
  public void setLastHash(int lastHash) { this.lastHash = lastHash; }

  /**
   * Writability comes from the resolved control point; started and changed call this only after
   * getObject has left no fault.
   */
  public boolean isSettablePoint()
  { 
    boolean key = false;
    BControlPoint ctrlPt = getObject();
    key = ctrlPt.isWritablePoint();
    return key;
  }

  public String toString(Context c) {
    StringBuffer sb = new StringBuffer();
    sb.append(getName()).append(" (").append(getObjectIdentifier()).append(")");
    return sb.toString();
  }
  /////////////////////////////////////////////

  public static final Property status         = newProperty(67, BStatus.ok, null);
  public static final Property faultCause     = newProperty(3, "", null);

  public static final Property objectOrd      = newProperty(0, BOrd.DEFAULT, null);
  public static final Property objectIdentifier  = newProperty(65, "", null);

  public static final Property deviceFacets      = newProperty( 0, BFacets.NULL, null);

  public static final Type TYPE = Sys.loadType(BSnmpExportObject.class);

  int lastHash = -1;
}
