/*
 * Holds the root OID of the SNMP export subtree and two point tables, splitting the entries it is
 * given by writability: settable points go to inputs and the rest to outputs. Export objects
 * register and unregister here through PointContainer, and both tables are started with this
 * component. It also proposes an OID for a new nested folder.
 */
package com.tridium.snmp.export;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.mib.table.PointContainer;
import com.tridium.snmp.mib.table.PointEntry;
import com.tridium.snmp.mib.table.PointTable;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSnmpExportTable
    extends BComponent
    implements BISnmpExportFolder, PointContainer
{
//////////////////////////////////////////////////////////////////
// Property
//////////////////////////////////////////////////////////////////
  public static final Property objectIdentifier = newProperty(65, "1.3.6.1.4.1.4131.1.6.1", null);

//////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////
  // property get/set

  public String getObjectIdentifier() { return getString(objectIdentifier); }
  public void setObjectIdentifier(String val) { setString(objectIdentifier, val, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpExportTable.class);

  private PointTable inputs;
  private PointTable outputs;
  
  /**
   * Both tables are built in the constructor, so inputs, outputs and getTable never return null.
   */
  public BSnmpExportTable()
  {
    inputs = new PointTable();
    outputs = new PointTable();
  }

  public void started() throws Exception {
    super.started();
    inputs.start();
    outputs.start();
  }

  /**
   * Expects the parent to be the agent and the grandparent the network; any other layout fails the
   * cast.
   */
  public BSnmpNetwork getSnmpNetwork()
  {
    return (BSnmpNetwork)getParent().getParent();
  }

  public void registerIoObject(PointEntry entry)
  {
    if( entry.isSettablePoint() )
      inputs.registerIoObject(entry);
    else
      outputs.registerIoObject(entry);
  }

  /**
   * Removes the entry from both tables because its writability may have changed since it
   * registered, so isSettablePoint cannot tell which table holds it.
   */
  public void unregisterIoObject(PointEntry entry)
  {
    inputs.unregisterIoObject(entry);
    outputs.unregisterIoObject(entry);
  }

  public PointTable inputs()
  {
    return inputs;
  }

  public PointTable outputs()
  {
    return outputs;
  }

  public BSnmpExportTable getExportTable()
  {
    return this;
  }
  
  /**
   * Gathers the index that SnmpUtil.getIndex reads from this table's OID and from every descendant
   * folder's OID. It passes all of them to findFreeIndex and puts the chosen index into this
   * table's OID.
   */
  public String getNextFolderOid() {
    BISnmpExportFolder[] folders = (BISnmpExportFolder[])SnmpUtil.getDecendantsByClass(this, BISnmpExportFolder.class);
    int[] indices = new int[folders.length + 1];
    indices[0] = SnmpUtil.getIndex(getObjectIdentifier());
    for (int i = 0; i < folders.length; ++i)
      indices[i+1] = SnmpUtil.getIndex(folders[i].getObjectIdentifier());
    int index = SnmpUtil.findFreeIndex(indices, indices.length);
    String nextFolderOid = SnmpUtil.replaceIndex(getObjectIdentifier(), index);
    return nextFolderOid;
  }

  /**
   * Same split as registerIoObject: true selects inputs, false selects outputs.
   */
  public PointTable getTable(boolean isSettable)
  {
    if( isSettable )
      return inputs;
    else
      return outputs;
  }

  public BIcon getIcon(){return icon;}
  private static final BIcon icon = BIcon.std("objects.png");
}
