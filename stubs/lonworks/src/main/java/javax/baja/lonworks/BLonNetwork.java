// Stands in for a part this project does not ship (javax.baja.lonworks).
package javax.baja.lonworks;

import com.tridium.lonworks.loncomm.AddressManager;
import com.tridium.lonworks.loncomm.NAppBuffer;
import com.tridium.lonworks.loncomm.NLonComm;
import com.tridium.lonworks.netmessages.NetMessages;

import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.log.Log;
import javax.baja.lonworks.datatypes.BLonCommConfig;
import javax.baja.sys.BIService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Worker;
import javax.baja.util.Queue;

/**
 * BLonNetwork is a LonWorks network, a station service: its local device, its devices and
 * their network variables, and the stack (lonComm) that reaches them through the link layer of
 * its comm config. The stack runs while the service runs.
 */
public class BLonNetwork
  extends BDeviceNetwork
  implements BIService
{
  public static final Property lonCommConfig = newProperty(0, new BLonCommConfig(), null);
  public BLonCommConfig getLonCommConfig() { return (BLonCommConfig)get(lonCommConfig); }
  public void setLonCommConfig(BLonCommConfig v) { set(lonCommConfig, v, null); }

  public static final Property localLonDevice = newProperty(0, new BLocalLonDevice(), null);
  public BLocalLonDevice getLocalLonDevice() { return (BLocalLonDevice)get(localLonDevice); }
  public void setLocalLonDevice(BLocalLonDevice v) { set(localLonDevice, v, null); }

  public static final Property lonNetmgmt = newProperty(0, new BLonNetmgmt(), null);
  public BLonNetmgmt getLonNetmgmt() { return (BLonNetmgmt)get(lonNetmgmt); }
  public void setLonNetmgmt(BLonNetmgmt v) { set(lonNetmgmt, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonNetwork.class);

  public Type getDeviceType() { return BLonDevice.TYPE; }
  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /** Starts (or starts again) the stack; a failure is a configuration fault. */
  public void serviceStarted()
  {
    try
    {
      NLonComm comm = (NLonComm)lonComm();
      comm.stop();
      comm.start();
      configOk();
    }
    catch (Throwable e)
    {
      getLog().error("LonWorks stack of " + getName() + " did not start", e);
      configFail(e.toString());
    }
  }

  public void serviceStopped()
  {
    ((NLonComm)lonComm()).stop();
    worker.stop();
  }

  public boolean isServiceRunning() { return ((NLonComm)lonComm()).isRunning(); }

////////////////////////////////////////////////////////////////
// Stack
////////////////////////////////////////////////////////////////

  public synchronized LonComm lonComm()
  {
    if (comm == null) comm = new NLonComm(this);
    return comm;
  }

  public AddressManager addressManager() { return addressManager; }

  /**
   * The receiver of the network messages the local device listens to: it reports a service
   * pin message with the device of its neuron id.
   */
  public NetMessages netMessageReceiver()
  {
    return new NetMessages()
    {
      public boolean receiveLonMessage(NAppBuffer buf)
      {
        try
        {
          LonMessage m = (LonMessage)((NLonComm)lonComm()).getMessageClass(buf.getMessageCode()).newInstance();
          m.fromInputStream(buf.getInputStream());
          BLonDevice d = addressManager.lookup(buf.getSourceAddress());
          getLog().message("Service pin from " + buf.getSourceAddress() + (d == null ? "" : " (" + d.getName() + ")") + ": " + m);
          return true;
        }
        catch (Exception e)
        {
          getLog().error("Cannot read " + buf, e);
          return false;
        }
      }
    };
  }

  /** Runs the work on the network's own thread, after the work posted before it. */
  public synchronized void postAsync(Runnable r)
  {
    if (!worker.isRunning()) worker.start(getName() + ".LonAsync");
    queue.enqueue(r);
  }

  public String getLogName() { return getName() == null ? "lonworks" : getName(); }

  private NLonComm comm;
  private final AddressManager addressManager = new AddressManager();
  private final Queue queue = new Queue();
  private final Worker worker = new Worker(queue);
}
