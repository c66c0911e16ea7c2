/*
 * Defines what the MS/TP link layer needs from a platform to run serial trunks. A subclass opens a
 * driver for each port and returns an int handle from startDriver, and every later call (send,
 * stop, or setting baud rate, max master, max info frames or station address) names the trunk by
 * that handle. Received frames are delivered through the MstpListener given to startDriver.
 */
package com.tridium.platMstp;

import com.tridium.platform.BPlatformService;

import javax.baja.log.Log;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetMstpPlatformService is the abstract base class of the BACnet
 * MS/TP platform services.  It provides the interface to the platform
 * specific subclasses.
 *
 */
public abstract class BBacnetMstpPlatformService
  extends BPlatformService
{

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BBacnetMstpPlatformService.class);

  @Override
  public Type getType() { return TYPE; }

  /**
   * Names the license feature that this service requires.
   */
  @Override
  public String getLicenseFeature() { return "mstp"; }

  @Override
  public BIcon getIcon() { return icon; }

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /**
   * Returns the handle that every other driver call takes. The Npsdk and Qnx implementations throw
   * RuntimeException on failure rather than returning a sentinel handle.
   */
  public abstract int startDriver(String deviceName, String portName, int baudRate, int address,
    int maxMaster, int maxInfoFrames, MstpListener linkListener);

  public abstract void stopDriver(int handle);

  public abstract void setBaudRate(int handle, int baudRate);

  public abstract void setMaxMaster(int handle, int maxMaster);

  public abstract void setMaxInfoFrames(int handle, int maxInfoFrames);

  public abstract void setAddress(int handle, int address);

  public abstract void sendFrame(int handle, byte destAddress, byte[] data, boolean expectingReply);

  public abstract int getAddress(int handle);

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////
  
  static final private BIcon icon = BIcon.std("connections.png");
  /**
   * Shared log named platmstp, which the subclasses use for trace, warning and error output.
   */
  public static Log log = Log.getLog("platmstp");
  
  public BBacnetMstpPlatformService()
  {
    // The description text comes from the module lexicon, so it is set once at construction and is
    // the same for every platform subclass.
    setPlatformServiceDescription(getLexicon().getText("BacnetMstpPlatformService.description"));
  }
}
