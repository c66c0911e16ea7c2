package com.tridium.ddfVideo.recordingServer;

import com.tridium.ddfVideo.BDdfVideoDevice;
import com.tridium.videoDriver.dvr.BIVideoDvr;
import com.tridium.videoDriver.recordingServer.BIVideoRecordingServer;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfVideoRecordingServer is the base VideoRecordingServer implementation for DDF video drivers.
 *
 */
@NiagaraType
public abstract class BDdfVideoRecordingServer 
              extends BDdfVideoDevice 
              implements BIVideoRecordingServer
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BDdfVideoRecordingServer.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static final BIcon icon = BIcon.std("deviceFolder.png");
  
  @Override
  public String getRecordingServerDescription()
  {
    // The description comes from the device id, so it is an empty string until that id's
    // description property is filled in.
    return getVideoDeviceId().getDescription();
  }
  
  @Override
  public BIVideoDvr getDvr()
  {
    // Walk up the parent chain to the nearest DVR ancestor
    BComplex c = getParent();
    // Stops at the first ancestor implementing BIVideoDvr, so with nested DVRs the closest one
    // wins.
    while ((c != null) && !(c instanceof BIVideoDvr))
    {
      c = c.getParent();
    }
     
    // Null when no ancestor is a DVR, including when this server has no parent yet; callers must
    // handle that.
    return (BIVideoDvr)c;
  }
  
  @Override
  public BIcon getIcon() 
  {
    // One shared folder icon for every instance, since the icon is static and never changes.
    return icon;
  }

}
