/*
 * Defines the common contract for LonWorks platform drivers: subclasses open a named device and
 * return an integer handle, then move raw message bytes with write and read on that handle. The
 * class also supplies the service type, its lexicon description, the licensing feature name and a
 * shared static log that subclasses use.
 */
package com.tridium.platLon;

import com.tridium.platform.BPlatformService;

import javax.baja.log.Log;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Driver.
 *
 */
public abstract class BLonPlatformService
  extends BPlatformService
{
  public BLonPlatformService()
  {
    // The description is looked up in the lexicon at construction time, so every subclass inherits
    // it.
    setPlatformServiceDescription(getLexicon().getText("LonPlatformService.description"));
  }

  public Type getType() { return TYPE; }
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  public String getLicenseFeature() { return "lonworks"; }

  /**
   * Returns the handle that later write and read calls must pass; what the handle means is up to
   * each subclass.
   */
  public abstract int driverInit(String devName) 
    throws Exception;

  /**
   * Sends the first msgLen bytes of msg on the given handle.
   */
  public abstract void write(int handle, byte[] msg, int msgLen) 
    throws Exception;

  /**
   * Fills msg with one incoming message and returns false when nothing was read.
   */
  public abstract boolean read(int handle, byte[] msg) 
    throws Exception;
    
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BLonPlatformService.class);


  /**
   * Assigned in a static block so the log exists before any instance is built.
   */
  static
  {
    // initialize the log object with the name "platlon"
    log = Log.getLog("platlon");
  }

// class logger
  public static Log log;

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
