package com.tridium.nrio;

import com.tridium.nrio.components.BIOutputDefaultValues;
import com.tridium.nrio.components.BIo34OutputDefaultValues;
import com.tridium.nrio.components.BNrio34PriStatus;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;
import com.tridium.nrio.messages.WriteIOStateMapStart;
import com.tridium.nrio.messages.WriteOutputConfigMessage;
import com.tridium.nrio.points.BNrio34PriSecPoints;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrio34Module is a dual module of 16 universal inputs, 10 relay outputs
 * and 8 analog outputs: this primary half (the first 8, 5 and 4 of them) and
 * its secondary half io34Sec, at a logical address of its own. Channels past
 * the primary's go to the secondary; both halves are pinged, polled and go
 * down together.
 */
public class BNrio34Module
  extends BNrio16Module
{
  public static final Property deviceType = newProperty(1, BNrioDeviceTypeEnum.io34, null);

  public static final Property points = newProperty(0, new BNrio34PriSecPoints(), null);

  public static final Property ioStatus = newProperty(0, new BNrio34PriStatus(), null);

  public static final Property outputDefaultValues = newProperty(0, new BIo34OutputDefaultValues(), null);

  public static final Property io34Sec = newProperty(0, new BNrio34SecModule(), null);
  public BNrio34SecModule getIo34Sec() { return (BNrio34SecModule)get(io34Sec); }
  public void setIo34Sec(BNrio34SecModule v) { set(io34Sec, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrio34Module.class);

  public int setAoValue(int chNum, int value)
  {
    // Channels are numbered from 1. Any channel above the primary's count goes to the secondary,
    // renumbered from 1: with NUM_AOS of 4, channel 6 is the secondary's channel 2.
    return chNum > NUM_AOS ? getIo34Sec().setAoValue(chNum - NUM_AOS, value) : super.setAoValue(chNum, value);
  }

  public int setDoValue(boolean value, int chNum)
  {
    return chNum > NUM_DOS ? getIo34Sec().setDoValue(value, chNum - NUM_DOS) : super.setDoValue(value, chNum);
  }

  public void setUiConfig(int ui, int value)
  {
    if (ui > NUM_UIS) getIo34Sec().setUiConfig(ui - NUM_UIS, value);
    else super.setUiConfig(ui, value);
  }

  public boolean pollIoStatus()
  {
    // The secondary is polled only when the primary's poll succeeded.
    return super.pollIoStatus() && getIo34Sec().pollIoStatus();
  }

  public int doWriteIoValues()
  {
    int status = super.doWriteIoValues();
    // A nonzero status from the primary is returned, and the secondary is then not written.
    return status != 0 ? status : getIo34Sec().doWriteIoValues();
  }

  public void writeConfig()
  {
    super.writeConfig();
    getIo34Sec().writeConfig();
  }

  public void doEnablePolling()
  {
    super.doEnablePolling();
    getIo34Sec().siblingEnablePolling();
  }

  public void doDisablePolling()
  {
    super.doDisablePolling();
    getIo34Sec().siblingDisablePolling();
  }

  public void pingOk()
  {
    super.pingOk();
    getIo34Sec().pingOk();
  }

  public void pingFail(String cause)
  {
    super.pingFail(cause);
    // A failed ping of the primary marks the secondary down too, so both halves go down together.
    getIo34Sec().siblingPingFail(cause);
  }

  /** The secondary half failed: so does this one. */
  public void siblingPingFail(String cause)
  {
    // This calls the base pingFail, not this class's, so the failure is not sent back to the
    // secondary.
    super.pingFail(cause);
  }

  /** Both halves get their defaults: the first 5 relays and 4 outputs, then the others. */
  public void doWriteOutputDefaultInfo()
  {
    // Nothing is written while the module is disabled, down, or without default output support.
    if (isDisabled() || isDown() || !isDefaultOutputSupport()) return;
    BNrioNetwork network = (BNrioNetwork)getNetwork();
    BIOutputDefaultValues v = (BIOutputDefaultValues)getOutputDefaultValues();
    int startup = network.getOutputFailsafeConfig().getStartupTimeout();
    int commLoss = network.getOutputFailsafeConfig().getCommLossTimeout();
    // The flag covers both halves' writes and is cleared in finally even if a send throws.
    isWriteDefaultOutputInProcess = true;
    try
    {
      int[] addresses = { getAddress(), getIo34Sec().getAddress() };
      for (int i = 0; i < addresses.length; ++i)
      {
        network.sendNrioMessage(new WriteIOStateMapStart(addresses[i]));
        // Both halves get the same values v; i == 0 tells the message it is for the primary half.
        network.sendNrioMessage(new WriteOutputConfigMessage(addresses[i], startup, commLoss, v, i == 0));
      }
    }
    finally
    {
      isWriteDefaultOutputInProcess = false;
    }
  }
}
