/*
 * Declares one callback that paints a video image using the given graphics and widget.
 */
package com.tridium.videoDriver.videoStream.decoder;

import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;

public interface IVideoImagePainter
{
	void paintImage(Graphics graphics, BWidget widget);
}
