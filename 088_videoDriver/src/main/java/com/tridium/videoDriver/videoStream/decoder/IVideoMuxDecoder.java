/*
 * Adds retrieval of multiplexed frames, each holding a camera list, decoded image and time index.
 */
package com.tridium.videoDriver.videoStream.decoder;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;

public interface IVideoMuxDecoder extends IVideoDecoder
{
	/**
	 * Unlike VidFrame, carries no raw data and is not coalesceable.
	 */
	class MuxFrame
	{
		public BOrdList videoCameras;
		public BImage image;
		public BAbsTime timeIndex;
	}

	MuxFrame nextMuxFrame();
}
