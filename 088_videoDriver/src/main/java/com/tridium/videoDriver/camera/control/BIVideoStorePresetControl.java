/*
 * Lets a camera report whether it can store presets and exposes both an action and a method for
 * saving one.
 */
package com.tridium.videoDriver.camera.control;

import javax.baja.sys.Action;
import javax.baja.sys.BInterface;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIVideoStorePresetControl extends BInterface
{
    public boolean isStorePresetEnabled();

    public Action getStorePresetAction();

    /**
     * The preset arrives as a generic value, so each implementation decides what form it accepts.
     */
    public void storePreset(BValue preset);

    public static final Type TYPE = Sys.loadType(BIVideoStorePresetControl.class);
}
