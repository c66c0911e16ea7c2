/*
 * Defines the abstract platform service for NRIO I/O. Subclasses supply the driver calls: opening
 * a port, setting its parameters, discovering devices, enabling or disabling polling, waiting for
 * status changes and exchanging request and reply frames. This class registers the service type,
 * icon, license feature and description. The int that open returns is the handle each of the other
 * driver methods takes.
 */
package com.tridium.platNrio;

import com.tridium.platform.BPlatformService;

import java.util.Vector;

import javax.baja.log.Log;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioPlatformService
 */
public abstract class BNrioPlatformService extends BPlatformService implements NrioConst
{

  public abstract int open(int portConfig);

  public abstract void close(int driverHandle);

  public abstract void setPortParams(int driverHandle,
                                     String devicePath,
                                     int baudRate);

  public abstract Vector discover(int driverHandle);

  public abstract void enablePolling(int driverHandle, int pollTime);

  public abstract void disablePolling(int driverHandle, int pollTime);

  public abstract void waitForStatusChange(int driverHandle, byte[] reply);

  public abstract void sendRequest(int driverHandle, byte[] request, byte[] reply);

  public Type getType() { return TYPE; }

  public BIcon getIcon() { return icon; }

  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

  public String getLicenseFeature()
  {
    return "nrio";
  }

//////////////////////////////////////////////////////////////////
// Support
//////////////////////////////////////////////////////////////////

  /**
   * Loads a class by name. Unless asArrayType is set, the name is
   * taken as an array type and its component type is returned.
   */
  static Class classForName(String x, boolean asArrayType)
  {
    try
    {
      Class c = Class.forName(x);
      // Called with the name "[Lcom.tridium.platNrio.BNrioPlatformService;" and false, forName
      // yields the array class and getComponentType yields BNrioPlatformService itself; a missing
      // class is rethrown as NoClassDefFoundError.
      return asArrayType ? c : c.getComponentType();
    }
    catch (ClassNotFoundException e)  { throw new NoClassDefFoundError(e.getMessage()); }
  }

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public BNrioPlatformService(){
    setPlatformServiceDescription(getLexicon().getText("NrioPlatformService.description"));
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  static Class typeClass;

  static {
    if(typeClass == null){
      typeClass = classForName("[Lcom.tridium.platNrio.BNrioPlatformService;", false);
    }
  }

  /**
   * TYPE is declared after the static block, so typeClass is already set when Sys.loadType runs;
   * moving this line above the block would pass null.
   */
  public static final Type TYPE = Sys.loadType(typeClass);

  private static final BIcon icon = BIcon.std("connections.png");

  public static Log log = Log.getLog("platNrio");
}
