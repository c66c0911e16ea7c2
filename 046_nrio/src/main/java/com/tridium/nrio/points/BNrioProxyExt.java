package com.tridium.nrio.points;

import com.tridium.basicdriver.util.BIBasicPollable;
import com.tridium.nrio.BIWritable;
import com.tridium.nrio.BNrioDevice;
import com.tridium.nrio.BNrioInputOutputModule;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.components.BIoStatus;
import com.tridium.nrio.messages.NrioWriteAsyncRequest;

import javax.baja.control.BBooleanWritable;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioProxyExt is a point on a channel of an input/output module: a digital
 * input (di 1 to 3), a supervised input (sdi 1 to 8, isSdi), or a relay
 * output (a boolean writable). Inputs read the module's io status; relay
 * writes go to the module through the network's write worker.
 */
public class BNrioProxyExt
  extends BProxyExt
  implements BIBasicPollable, BIWritable
{
  public static final Property instance = newProperty(0, 0, null);
  public int getInstance() { return getInt(instance); }
  public void setInstance(int v) { setInt(instance, v, null); }

  public static final Property isSdi = newProperty(0, false, null);
  public boolean getIsSdi() { return getBoolean(isSdi); }
  public void setIsSdi(boolean v) { setBoolean(isSdi, v, null); }

  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);
  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioProxyExt.class);

  public Type getDeviceExtType() { return BNrioIOPoints.TYPE; }

  public BReadWriteMode getMode()
  {
    // Only a boolean writable parent makes this a relay output. Every other parent is a read-only
    // input.
    return getParentPoint() instanceof BBooleanWritable ? BReadWriteMode.readWrite : BReadWriteMode.readonly;
  }

  public void readSubscribed(Context cx) { ((BNrioNetwork)getNetwork()).getPollScheduler().subscribe(this); }

  public void readUnsubscribed(Context cx) { ((BNrioNetwork)getNetwork()).getPollScheduler().unsubscribe(this); }

  public void poll() { ioValueChanged(); }

  /** Read the channel from the module's io status. */
  public void ioValueChanged()
  {
    // A relay has no input in the io status, so its read value is the value last written.
    if (getMode().isWrite()) { readOk(getWriteValue()); return; }
    BIoStatus s = (BIoStatus)((BNrioDevice)getDevice()).getIoStatus();
    int i = getInstance();
    // Instance 1 to 8 reads the io status property "sdi1" to "sdi8", and a di reads "di1" to
    // "di3". An instance outside its kind's range fails the read.
    if (getIsSdi() && i >= 1 && i <= 8)
    {
      int v = s.getInt(s.getProperty("sdi" + i));
      // The copy keeps the point's value type, enum or boolean, and leaves the current read value
      // unchanged until readOk.
      BStatusValue read = (BStatusValue)getReadValue().newCopy();
      // An enum point gets the raw sdi value as its ordinal. A boolean point is true for any
      // nonzero value, so 2 gives true.
      if (read instanceof BStatusEnum) ((BStatusEnum)read).setValue(javax.baja.sys.BDynamicEnum.make(v));
      else if (read instanceof BStatusBoolean) ((BStatusBoolean)read).setValue(v != 0);
      readOk(read);
    }
    else if (!getIsSdi() && i >= 1 && i <= 3)
    {
      BStatusValue read = (BStatusValue)getReadValue().newCopy();
      // A read value that is not boolean is reported unchanged.
      if (read instanceof BStatusBoolean) ((BStatusBoolean)read).setValue(s.getBoolean(s.getProperty("di" + i)));
      readOk(read);
    }
    else readFail(getLexicon().getText("readFail.invalidInstanceOrData"));
  }

  /** Queue the write on the network's write worker (a later write of this proxy replaces it). */
  public boolean write(Context cx)
  {
    ((BNrioNetwork)getNetwork()).getWriteWorker().post(new NrioWriteAsyncRequest(this, getWriteValue()));
    // True only means the write was queued. writeData reports its result later.
    return true;
  }

  /** Set the relay of the instance. */
  public void writeData(BStatusValue value)
  {
    BNrioInputOutputModule m = (BNrioInputOutputModule)getDevice();
    // The instance counts from 1 and the relay index from 0, so instance 1 sets relay 0. Only a
    // result of 0 counts as written.
    if (m.setDoValue(((BStatusBoolean)value).getValue(), getInstance() - 1) == 0) writeOk(value);
    else writeFail("writeError");
  }
}
