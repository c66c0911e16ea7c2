package com.tridium.videoDriver.camera.control;

import javax.baja.sys.Action;
import javax.baja.sys.BInterface;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIVideoMoveToPresetControl Interface that can be used on Cameras to check
 * if MoveToPreset can be supported, and if so, to move to a preset
 *
 */

public interface BIVideoMoveToPresetControl extends BInterface
{
    public boolean isMoveToPresetEnabled();

    /**
     * Supplies the action that callers can invoke to move to a preset, alongside the direct
     * moveToPreset call.
     */
    public Action getMoveToPresetAction();

    /**
     * The preset is passed as a generic BValue, so its concrete type is left to the implementing
     * camera.
     */
    public void moveToPreset(BValue preset);

    public static final Type TYPE = Sys.loadType(BIVideoMoveToPresetControl.class);
}
