package com.tridium.nrio.ui;

import java.util.Arrays;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.BNrio34Module;
import com.tridium.nrio.BNrioDevice;
import com.tridium.nrio.BNrioInputOutputModule;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.components.BNrioLearnDeviceEntry;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;
import com.tridium.nrio.job.BNrioLearnDevicesJob;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.job.BJob;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BNrioDeviceManager is the device manager of an Nrio network: Discover runs
 * the network's discovery job, whose modules found (with their logical
 * addresses) are listed as they come in; Add makes a device of each
 * selected module's kind, at its address and uid.
 */
public class BNrioDeviceManager
  extends BDeviceManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioDeviceManager.class);

  protected MgrModel makeModel() { return new Model(this); }
  protected MgrController makeController() { return new Controller(this); }
  protected MgrLearn makeLearn() { return new Learn(this); }
  protected MgrState makeState() { return new NrioDeviceState(); }

  /** The modules the discovery job found. */
  void updateDiscovery(BJob job)
  {
    BComponent folder = (BComponent)job.get(BNrioLearnDevicesJob.learnedDevices);
    // Nothing is listed until the job holds its list of learned devices.
    if (folder == null) return;
    // The slots are loaded first so the learned entries can be read as children.
    folder.loadSlots();
    // The rows are replaced by every learn entry of the list, not only by the new ones.
    getLearn().updateRoots(folder.getChildren(BNrioLearnDeviceEntry.class));
  }

  /** Follows the discovery job's list as it grows. */
  final Subscriber discoveryListSubscriber = new Subscriber()
  {
    public void event(BComponentEvent e)
    {
      // Events that come while no job is set change nothing.
      BJob job = getLearn().getJob();
      if (job != null) updateDiscovery(job);
    }
  };

  static class Model extends DeviceModel
  {
    Model(BNrioDeviceManager m) { super(m); }

    protected MgrColumn[] makeColumns()
    {
      MgrColumn[] base = super.makeColumns();
      // Four columns are added after the base ones, and only the address can be edited.
      MgrColumn[] cols = Arrays.copyOf(base, base.length + 4);
      cols[base.length] = new MgrColumn.Prop(BNrioDevice.address, MgrColumn.EDITABLE);
      cols[base.length + 1] = new MgrColumn.Prop(BNrioDevice.deviceType);
      cols[base.length + 2] = new MgrColumn.Prop(BNrioDevice.uid);
      cols[base.length + 3] = new MgrColumn.Prop(BNrioDevice.installedVersion);
      return cols;
    }
  }

  class Controller extends DeviceController
  {
    Controller(BNrioDeviceManager m) { super(m); }

    /** Run the network's discovery job and follow it. */
    public CommandArtifact doDiscover(Context cx)
      throws Exception
    {
      super.doDiscover(cx);
      BNrioNetwork net = (BNrioNetwork)getCurrentValue();
      // The job is set before subscribing, because the subscriber reads it from getLearn().
      getLearn().setJob(net.submitDeviceDiscoveryJob());
      // Drops the job of an earlier Discover, so only the current job updates the table.
      discoveryListSubscriber.unsubscribeAll();
      // Depth 2 takes in the job's children and theirs, so entries added to its list fire events.
      discoveryListSubscriber.subscribe(getLearn().getJob(), 2);
      return null;
    }
  }

  class Learn extends MgrLearn
  {
    Learn(BNrioDeviceManager m) { super(m); }

    protected MgrColumn[] makeColumns()
    {
      return new MgrColumn[]
      {
        new MgrColumn.Prop(BNrioLearnDeviceEntry.address),
        new MgrColumn.Prop(BNrioLearnDeviceEntry.deviceType),
        new MgrColumn.Prop(BNrioLearnDeviceEntry.uid),
        new MgrColumn.Prop(BNrioLearnDeviceEntry.buildInfo),
        new MgrColumn.Prop(BNrioLearnDeviceEntry.usedBy),
      };
    }

    public void jobComplete(BJob job)
    {
      super.jobComplete(job);
      // The list is read once more at the end, so the last entries found are shown.
      updateDiscovery(job);
    }

    /** The device kind of the module's type. */
    public MgrTypeInfo[] toTypes(Object item)
    {
      BNrioDeviceTypeEnum t = ((BNrioLearnDeviceEntry)item).getDeviceType();
      // A module type with no device kind gives no type, so its entry cannot be added.
      Type type = t == BNrioDeviceTypeEnum.io16 ? BNrio16Module.TYPE
        : t == BNrioDeviceTypeEnum.io34 ? BNrio34Module.TYPE
        : t == BNrioDeviceTypeEnum.remoteInputOutput ? BNrioInputOutputModule.TYPE : null;
      return type == null ? new MgrTypeInfo[0] : MgrTypeInfo.makeArray(type);
    }

    public void toRow(Object item, MgrEditRow row)
    {
      BNrioLearnDeviceEntry e = (BNrioLearnDeviceEntry)item;
      BNrioDevice d = (BNrioDevice)row.getTarget();
      // The default name is the type name, an underscore and the logical address.
      row.setDefaultName(d.getType().getTypeName() + "_" + e.getAddress());
      d.setAddress(e.getAddress());
      d.setUid(BBlob.make(e.getUid().copyBytes()));
      d.setInstalledVersion(e.getBuildInfo());
      // The secondary half of a 34 point module gets the address it was given during discovery.
      if (d instanceof BNrio34Module) ((BNrio34Module)d).getIo34Sec().setAddress(e.getSecAddrInt());
    }

    /** The device of the module's uid. */
    public boolean isExisting(Object item, BComponent c)
    {
      // A module counts as existing when a device has the same uid bytes, whatever its address or
      // name.
      return c instanceof BNrioDevice
        && Arrays.equals(((BNrioDevice)c).getUid().copyBytes(), ((BNrioLearnDeviceEntry)item).getUid().copyBytes());
    }
  }
}
