// Stands in for a part this project does not ship (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import javax.baja.lonworks.BLonDevice;
import javax.baja.lonworks.enums.BLonNodeState;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDeviceData is the identity and addressing of a LonWorks node; its device is told of each
 * change (BLonDevice.deviceDataChanged).
 */
public class BDeviceData
  extends BComponent
{
  public static final Property neuronId = newProperty(0, BNeuronId.DEFAULT, null);
  public BNeuronId getNeuronId() { return (BNeuronId)get(neuronId); }
  public void setNeuronId(BNeuronId v) { set(neuronId, v, null); }

  public static final Property programId = newProperty(0, BProgramId.DEFAULT, null);
  public BProgramId getProgramId() { return (BProgramId)get(programId); }
  public void setProgramId(BProgramId v) { set(programId, v, null); }

  public static final Property nodeState = newProperty(0, BLonNodeState.unconfigured, null);
  public BLonNodeState getNodeState() { return (BLonNodeState)get(nodeState); }
  public void setNodeState(BLonNodeState v) { set(nodeState, v, null); }

  public static final Property subnetNodeId = newProperty(0, BSubnetNode.DEFAULT, null);
  public BSubnetNode getSubnetNodeId() { return (BSubnetNode)get(subnetNodeId); }
  public void setSubnetNodeId(BSubnetNode v) { set(subnetNodeId, v, null); }

  public static final Property channelId = newProperty(0, 0, null);
  public int getChannelId() { return getInt(channelId); }
  public void setChannelId(int v) { setInt(channelId, v, null); }

  public static final Property addressCount = newProperty(0, 15, null);
  public int getAddressCount() { return getInt(addressCount); }
  public void setAddressCount(int v) { setInt(addressCount, v, null); }

  public static final Property addressTable = newProperty(0, new BAddressTable(), null);
  public BAddressTable getAddressTable() { return (BAddressTable)get(addressTable); }
  public void setAddressTable(BAddressTable v) { set(addressTable, v, null); }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && getParent() instanceof BLonDevice)
      ((BLonDevice)getParent()).deviceDataChanged(p, cx);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceData.class);
}
