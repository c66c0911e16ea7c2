// Stands in for a part this project does not ship (javax.baja.lonworks).
package javax.baja.lonworks;

import com.tridium.lonworks.loncomm.NAppBuffer;
import com.tridium.lonworks.loncomm.NLonComm;
import com.tridium.lonworks.netmessages.QueryStatusResponse;

import javax.baja.driver.BDevice;
import javax.baja.lonworks.datatypes.BDeviceData;
import javax.baja.lonworks.datatypes.BNeuronId;
import javax.baja.lonworks.datatypes.BSubnetNode;
import javax.baja.lonworks.enums.BLonNodeState;
import javax.baja.lonworks.enums.BLonServiceType;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonDevice is a LonWorks node of a network: its identity and address (deviceData) and, as
 * children, its network variables and configurations (BNetworkConfig). A ping queries its
 * status.
 */
public class BLonDevice
  extends BDevice
{
  public static final Property deviceData = newProperty(0, new BDeviceData(), null);
  public BDeviceData getDeviceData() { return (BDeviceData)get(deviceData); }
  public void setDeviceData(BDeviceData v) { set(deviceData, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonDevice.class);

  public Type getNetworkType() { return BLonNetwork.TYPE; }

  public BLonNetwork lonNetwork() { return (BLonNetwork)getNetwork(); }

  public BNeuronId getNeuronIdAddress() { return getDeviceData().getNeuronId(); }

  public BSubnetNode getSubnetNodeAddress() { return getDeviceData().getSubnetNodeId(); }

  /** Status and fault cause follow the configuration and health again. */
  public void updateFaultCause() { updateStatus(); }

  /** A property of the device data changed. */
  public void deviceDataChanged(Property p, Context cx) {}

  /**
   * Sends the message to this device with the service and returns its answer (see
   * NLonComm.sendRequest).
   */
  public NAppBuffer sendRequest(LonMessage msg, BLonServiceType service)
  {
    return ((NLonComm)lonNetwork().lonComm()).sendRequest(getSubnetNodeAddress(), msg, service);
  }

  /** Query status (0x51): the answer 0x31 gives the node state. */
  public void doPing()
  {
    try
    {
      NAppBuffer r = sendRequest(new LonMessage(0x51, new byte[0]), BLonServiceType.request);
      if (r.getMessageCode() != 0x31) { pingFail("query status failed: code 0x" + Integer.toHexString(r.getMessageCode())); return; }
      QueryStatusResponse s = new QueryStatusResponse();
      s.fromInputStream(r.getInputStream());
      getDeviceData().setNodeState(s.nodeState == 4 ? BLonNodeState.configOnline : BLonNodeState.configOffline);
      pingOk();
    }
    catch (LonException e)
    {
      pingFail(e.getMessage());
    }
  }
}
