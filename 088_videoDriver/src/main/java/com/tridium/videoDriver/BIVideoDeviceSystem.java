package com.tridium.videoDriver;

import com.tridium.videoDriver.camera.BIVideoCameraDeviceExt;
import com.tridium.videoDriver.display.BIVideoDisplayDeviceExt;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *   BIVideoDeviceSystem interface defines the container calls for video drivers.
 */
public interface BIVideoDeviceSystem extends BInterface {
    /**
     * @return Get {@link BIVideoDisplayDeviceExt}
     */
    BIVideoDisplayDeviceExt getDisplayExt();

    /**
     * @return Get {@link BIVideoCameraDeviceExt}
     */
    BIVideoCameraDeviceExt getCameraExt();

    /**
     * @return /getVideoDisplayType Get display Extension Type
     */
    Type getVideoDisplayType();

    /**
     * @return  /getVideoCameraType  Get Camera Extension Type
     */
    Type getVideoCameraType();

    /**
     * @return the type of the recording servers of the system
     */
    Type getVideoRecordingServerType();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    Type TYPE = Sys.loadType(com.tridium.videoDriver.BIVideoDeviceSystem.class);

}
