package com.tridium.videoDriver.camera.control;

import com.tridium.videoDriver.enums.BVideoPanTiltEnum;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIVideoPanTiltControl Interface that can be used to check if Pan Tilt can be 
 * supported and to set the direction on the Camera.
 *
 */
public interface BIVideoPanTiltControl extends BInterface
{
    /**
     * Reports whether pan and tilt are available before move is called.
     */
    public boolean isPanTiltEnabled();

    /**
     * One direction value per call, taken from BVideoPanTiltEnum.
     */
    public void move(BVideoPanTiltEnum panTilt);

    public static final Type TYPE = Sys.loadType(BIVideoPanTiltControl.class);
}
