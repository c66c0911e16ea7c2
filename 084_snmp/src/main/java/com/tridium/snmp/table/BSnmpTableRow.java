/*
 * Represents one row of an SNMP table as a component whose status-value children mirror the row's
 * columns, with the row's index kept as a string property. Its status is the status of its first
 * status-value child. When one of those children changes while the component is running, the child
 * is matched by name to a writeable element of the parent table's sequence, converted to an SNMP
 * variable and sent to the table's device under that element's object identifier followed by the
 * row index.
 */
package com.tridium.snmp.table;

import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpTableRow represents a single row of the SNMP table.
 *
 */
public class BSnmpTableRow
  extends BComponent
  implements BIStatus
{
  /**
   * The index defaults to "1" and is appended to each column's object identifier when a value is
   * written.
   */
  public String getIndex() { return getString(index); }
  public void setIndex(String v) { setString(index, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final static Property index  = newProperty(0, "1", null);

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BSnmpTableRow.class);

////////////////////////////////////////////////////////////////
// BIStatus interface
////////////////////////////////////////////////////////////////


  public BStatus getStatus() {
    // Only the first status-value child decides the row status, so child order matters; a row with
    // no such children reports the default status.
    BStatusValue[] slots = (BStatusValue[])getChildren(BStatusValue.class);
    if(slots.length == 0)
      return BStatus.DEFAULT;
    else
      return slots[0].getStatus();
  }

////////////////////////////////////////////////////////////////
// Component Name and Type Definitions
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent c)
  {
    // The row may only sit under a BSnmpTable, which changed() relies on when it casts its parent.
    return c instanceof BSnmpTable;
  }

////////////////////////////////////////////////////////////////
// Write support for status values
////////////////////////////////////////////////////////////////
  /**
   * Writes a changed status value to the device when its
   * sequence element is writeable.
   */
  public void changed(Property property, Context c)
  {
    // Changes made while the component is not running are never sent to the device.
    if(!isRunning())
      return;


    // A change made under the BSnmpTable.noWrite context is applied locally but not written back
    // to the device.
    if (c == BSnmpTable.noWrite)
      return;

    BValue bval = get(property);

    // Properties that are not status values, such as index, are never written.
    if (!(bval instanceof BStatusValue))
      return;

    BSnmpTable table = (BSnmpTable)getParent();

    // The column is found by the property's name, so a row slot must share its name with a
    // sequence element; a null result means no matching column and nothing is written.
    BSnmpSequenceElement el = (BSnmpSequenceElement)table.getSequence().get(property.getName());

    if(el != null)
    {
      if(el.getWriteable())
      {
        SnmpVar snmpVar = null;
        
        // An enum is sent as its ordinal, a boolean is converted with boolean facets, and any
        // other status type ends the method without a write.
        if(bval instanceof BStatusNumeric)
          snmpVar = SnmpUtil.getSnmpVar(((BStatusNumeric)bval).getNumeric(), el.getVariableType());  
        else if(bval instanceof BStatusEnum)
          snmpVar = SnmpUtil.getSnmpVar(((BStatusEnum)bval).getEnum().getOrdinal(), el.getVariableType());  
        else if(bval instanceof BStatusString)
          snmpVar = SnmpUtil.getSnmpVar(((BStatusString)bval).getValue(), el.getVariableType());  
        else if(bval instanceof BStatusBoolean)
          snmpVar = SnmpUtil.getSnmpVar(((BStatusBoolean)bval).getValue(), el.getVariableType(), BFacets.makeBoolean());
        else
          return;

        // For example, an element identifier of "1.3.6.1.2.1.2.2.1.2" and an index of "5" give
        // "1.3.6.1.2.1.2.2.1.2.5".
        String oid = el.getObjectIdentifier() + "." + getIndex();

        table.snmpDev().setVar(snmpVar, oid);
      }
    }

  }




}
