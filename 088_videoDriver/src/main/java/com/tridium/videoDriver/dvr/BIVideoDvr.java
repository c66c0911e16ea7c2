package com.tridium.videoDriver.dvr;

import com.tridium.videoDriver.BIVideoDeviceSystem;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface for video device systems that are DVRs.
 */
public interface BIVideoDvr
  extends BIVideoDeviceSystem

{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @SuppressWarnings("unchecked")
  public static final Type TYPE = Sys.loadType(BIVideoDvr.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  // Returns a description of this DVR and the model.
  public String getDvrDescription();

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  // Returns true if this DVR supports multistream.
  public boolean supportsMultistream();

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
