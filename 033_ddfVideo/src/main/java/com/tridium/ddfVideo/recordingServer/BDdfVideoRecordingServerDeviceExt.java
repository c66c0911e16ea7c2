/*
 * Abstract device extension that serves as a device folder for recording servers and gets the
 * recording server type from its owning device. getVideoSystem casts the parent device to the
 * video system interface, and getVideoRecordingServerType asks that system for the type, so both
 * rely on such a device.
 */
package com.tridium.ddfVideo.recordingServer;

import com.tridium.videoDriver.BIVideoDeviceSystem;
import com.tridium.videoDriver.recordingServer.BIVideoRecordingServerDeviceExt;

import javax.baja.driver.BDeviceExt;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * BDdfVideoRecordingServerDeviceExt is the device extension that parents the discovered
 * recording servers.
 */
@NiagaraType
public abstract class BDdfVideoRecordingServerDeviceExt
              extends BDeviceExt
              implements BIVideoRecordingServerDeviceExt, BIDeviceFolder
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BDdfVideoRecordingServerDeviceExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  private static final BIcon icon = BIcon.std("deviceFolder.png");
  
  public BIVideoDeviceSystem getVideoSystem()
  {
    // Throws ClassCastException when the owning device does not implement BIVideoDeviceSystem.
    return (BIVideoDeviceSystem)getDevice();
  }
  
  protected Type getVideoRecordingServerType()
  {
    // The video system decides the type; subclasses may override this.
    return getVideoSystem().getVideoRecordingServerType();
  }
  
  @Override
  public BIcon getIcon() { return icon; }

}
