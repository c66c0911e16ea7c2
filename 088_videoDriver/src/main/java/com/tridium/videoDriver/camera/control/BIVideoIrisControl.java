package com.tridium.videoDriver.camera.control;

import com.tridium.videoDriver.enums.BVideoIrisEnum;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIVideoIrisControl Interface that can be used to check if Iris is enabled 
 * and to set the Iris on the Camera.
 *
 */

public interface BIVideoIrisControl extends BInterface
{
    /**
     * Reports whether the camera accepts iris commands, so callers can check it before calling
     * irisControl.
     */
    public boolean isIrisEnabled();

    public void irisControl(BVideoIrisEnum iris);

    public static final Type TYPE = Sys.loadType(BIVideoIrisControl.class);
}
