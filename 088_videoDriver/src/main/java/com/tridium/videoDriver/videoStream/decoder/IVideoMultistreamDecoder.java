/*
 * Adds multistream frame retrieval; each MultistreamFrame coalesces by its camera list instead of
 * VidFrame's shared key.
 */
package com.tridium.videoDriver.videoStream.decoder;

import javax.baja.naming.BOrdList;

public interface IVideoMultistreamDecoder extends IVideoDecoder
{
	class MultistreamFrame extends VidFrame
	{
		public BOrdList videoCameras;

		public Object getCoalesceKey() { return videoCameras; }
	}

	MultistreamFrame nextMultistreamFrame();
}
