package com.tridium.videoDriver.camera.control;

import com.tridium.videoDriver.enums.BVideoFocusEnum;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIVideoFocusControl Interface that can be used to check if focus enabled and
 * set Focus on the Camera.
 *
 */

public interface BIVideoFocusControl extends BInterface
{

    /**
     * Reports whether the camera accepts focus commands, so callers can check it before calling
     * focusControl.
     */
    public boolean isFocusEnabled();

    public void focusControl(BVideoFocusEnum focus);
    public static final Type TYPE = Sys.loadType(BIVideoFocusControl.class);

}
