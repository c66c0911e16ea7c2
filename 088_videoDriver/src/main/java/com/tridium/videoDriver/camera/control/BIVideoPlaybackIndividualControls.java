/*
 * Declares checks a camera implements to report which individual playback operations it supports:
 * fast or slow forward and rewind, and pause.
 */
package com.tridium.videoDriver.camera.control;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIVideoPlaybackIndividualControls extends BInterface
{

	public boolean isFastForwardEnabled();
    public boolean isFastRewindEnabled();
    public boolean isSlowForwardEnabled();
    public boolean isSlowRewindEnabled();
    public boolean isPauseEnabled();


    /**
     * Registers the interface with the framework type system.
     */
    public static final Type TYPE = Sys.loadType(BIVideoPlaybackIndividualControls.class);
}
