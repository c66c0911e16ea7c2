package com.tridium.videoDriver.camera.control;

import com.tridium.videoDriver.enums.BVideoZoomEnum;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIVideoZoomControl Interface that can be used to check if Zoom enabled and 
 * to set Zoom level on the Camera.
 *
 */

public interface BIVideoZoomControl extends BInterface
{

	/**
	 * Reports whether the camera accepts zoom commands before zoom is called.
	 */
	public boolean isZoomEnabled();

    public void zoom(BVideoZoomEnum high);

    public static final Type TYPE = Sys.loadType(BIVideoZoomControl.class);
}
