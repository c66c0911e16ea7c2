/*
 * Connects a camera to its DVR's image server on a worker thread, then either hands the open
 * socket to a live video request or reads a camera time from the server's first reply.
 * sendStreamRequest picks establishVideoFeed or determineCameraTime by message type. Each of those
 * starts an EstablishVideoConnection or its subclass, waits up to 30 seconds, and then wakes
 * threads waiting on the message. The worker runs a fixed sequence: open TCP, send the connect
 * XML, parse the connect reply, send the request bytes, and read the response. The caller reads
 * the thread's socket and success flag after join.
 */
package com.tridium.nmilestone.util;

import com.tridium.ndriver.comm.NMessage;
import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.nmilestone.BMilestoneDvr;
import com.tridium.nmilestone.messages.MilestoneCameraGetTimeRequest;
import com.tridium.nmilestone.messages.MilestoneVideoStreamReq;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.videoStream.BPlaybackParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.gardenor.ffmpeg.enums.BCodecIdEnum;

/**
 *  Includes static methods to process Milestone video stream requests
 */

public class MilestoneVideoStreamUtil {

	public static void sendStreamRequest(NMessage videoMsg, BMilestoneCamera bMilestoneCamera, BMilestoneDvr bMilestoneDvr)
	{
		// Returns before either handler runs, so no connection is made and nothing is notified on
		// the message.
		if(!bMilestoneCamera.getEnabled())
			return;
		
		if(videoMsg instanceof MilestoneVideoStreamReq)
		{
			try
			{
				// Exceptions from here are printed only after the finally block in
				// establishVideoFeed has already notified waiters.
				establishVideoFeed((MilestoneVideoStreamReq)videoMsg, bMilestoneDvr, bMilestoneCamera);
			}
			catch(Exception e)
			{
				System.out.println("Unable to establish Milestone live video feed.");
				e.printStackTrace();
			}
		}
		else if(videoMsg instanceof MilestoneCameraGetTimeRequest)
		{
			// Failures are ignored because determineCameraTime's finally block still wakes the
			// waiting thread.
			try
			{
				determineCameraTime((MilestoneCameraGetTimeRequest)videoMsg, bMilestoneDvr, bMilestoneCamera);
			}
			catch(Exception e)
			{
				//Do nothing
			}
		}
	}
	
	public static void establishVideoFeed(MilestoneVideoStreamReq videoMsg, BMilestoneDvr bMilestoneDvr, BMilestoneCamera bMilestoneCamera) throws Exception
	{
		try
		{
			if (bMilestoneDvr != null)
			{
				EstablishVideoConnection videoConnection = new EstablishVideoConnection(videoMsg, bMilestoneCamera);
				videoConnection.start();
				// Waits at most 30000 ms. A thread still running is interrupted, and success then
				// stays false unless run already reached the response step.
				videoConnection.join( 30000 );
				if(videoConnection.isAlive())
					videoConnection.interrupt();
				
				if(videoConnection.success)
				{
					// The socket is left open here because the request now streams video from it.
					videoMsg.setVideoSocket(videoConnection.liveVideoSocket);
				}
				else
				{
					// On failure or timeout the destination is told, and any socket the thread
					// opened is closed.
					videoMsg.getVideoDestination().videoStreamTimeout();
					if( videoConnection.liveVideoSocket != null )
					{
						videoConnection.liveVideoSocket.close();
					}
				}
			}

		}
		finally
		{
			// ensure we signal the app thread that we're good,
			// regardless

			synchronized( videoMsg ){
				// Runs even when the DVR is null or an exception escapes, so a thread waiting on
				// this message is always woken.
				videoMsg.notifyAll();
			}
		}
	}
	
	public static void determineCameraTime(MilestoneCameraGetTimeRequest cameraMsg, BMilestoneDvr bMilestoneDvr, BMilestoneCamera bMilestoneCamera) throws Exception
	{
		try
		{
			if (bMilestoneDvr != null)
			{
				cameraMsg.setVideoSource(bMilestoneCamera);
				// Default playback params are set because sendMilestoneConnectReq reads
				// compression and playback type from them.
				cameraMsg.setPlaybackParams(new BPlaybackParams());
				
				GetCameraTimeHack cameraTime = new GetCameraTimeHack(cameraMsg, bMilestoneCamera);
				cameraTime.start();
				cameraTime.join( 30000 );
				if(cameraTime.isAlive())
					cameraTime.interrupt();
				// The socket is closed in every case because only the time value is kept, on the
				// message.
				if( cameraTime.liveVideoSocket != null )
					cameraTime.liveVideoSocket.close();
			}

		}
		finally
		{
			// ensure we signal the app thread that we're good,
			// regardless

			synchronized( cameraMsg ){
				cameraMsg.notifyAll();
			}
		}
	}
	
	/**
	 * Reuses the whole connection sequence but replaces the response step: it parses the first
	 * reply line as a livepackage XML element and stores the statustime text of its status child
	 * on the request.
	 */
	public static class GetCameraTimeHack extends EstablishVideoConnection
	{
		MilestoneCameraGetTimeRequest getMilestoneCameraTimeReq;

		public GetCameraTimeHack(MilestoneCameraGetTimeRequest cameraMsg, BMilestoneCamera bMilestoneCamera){
			super(cameraMsg, bMilestoneCamera);
			getMilestoneCameraTimeReq = cameraMsg;
		}

		@Override
		protected void establishTcpConnection() throws IOException
		{
			super.establishTcpConnection();
		}

		@Override
		protected boolean receiveMilestoneVideoRsp() throws IOException
		{
			String originalResponse = readLineFromSocket();
			String resourceText;
			try{
				// The line is wrapped as a stream so the XML helper can parse it; getBytes uses
				// the platform default charset.
				ByteBuffer in = new ByteBuffer(originalResponse.getBytes(),originalResponse.getBytes().length);
				XElem liveXml = MilestoneReqUtil.getElem(in.getInputStream(), "livepackage");
				
				resourceText = MilestoneReqUtil.getText(MilestoneReqUtil.getElem(liveXml, "status"), "statustime" );
				getMilestoneCameraTimeReq.setCameraTime(resourceText);
				
				liveVideoSocket.close();
				return true;
			}
			catch(Exception e){
				// Any parse error or missing element ends here with false, so the time is not set
				// on the request.
				return false;
			}
		}
	}
	
	public static class EstablishVideoConnection extends Thread
	{
		MilestoneVideoStreamReq videoStreamReq;
		public BMilestoneDvr dvr;
		public BMilestoneCamera milestoneCamera;
		
		Socket liveVideoSocket;
		OutputStream tcpOut;	
		InputStream tcpIn;
		
		public boolean success;

		public EstablishVideoConnection(MilestoneVideoStreamReq videoMsg, BMilestoneCamera bMilestoneCamera){
			// The thread name carries the camera id, which tells concurrent connection threads
			// apart.
			super("LiveVideo.Camera"+videoMsg.getMilestoneCameraId());
			
			videoStreamReq = videoMsg;
			dvr = bMilestoneCamera.getMilestoneDvr();
			milestoneCamera = bMilestoneCamera;
		}
		
		protected void establishTcpConnection() throws IOException
		{
			dvr.lease(2);
			liveVideoSocket = new Socket(dvr.getMilestoneEngineIpAddress(), dvr.getMilestoneImageServerPort());
			tcpOut = liveVideoSocket.getOutputStream();
			tcpIn = liveVideoSocket.getInputStream();
		}
		
		protected void sendMilestoneConnectReq() throws IOException
		{
			//Determine whether to request high quality
			boolean requestHighQuality = !(videoStreamReq.getPlaybackParams().getCompression()==BVideoCompressionEnum.high||
					videoStreamReq.getPlaybackParams().getPlaybackType()==BPlaybackTypeEnum.live) || (milestoneCamera.getHighCompressionCodec()==BCodecIdEnum.ffmpeg_CODEC_ID_NONE);

			String connectStr = videoStreamReq.getLiveConnectXml(dvr.getCredentials().getUsername(), dvr.getCredentials().getPassword().getString(), requestHighQuality);
			tcpOut.write(connectStr.getBytes());
			tcpOut.flush();
		}

		protected boolean receiveMilestoneConnectReply() throws Exception
		{
			//Receive the Milestone Connect Reply XML
			XElem xmlReply = XParser.make(tcpIn).parse(false);
			// A null parse result throws, and run's catch then sets success to false.
			if(xmlReply!=null)
				return MilestoneHttpUtil.receiveMilestoneConnectReply(xmlReply);
			else
				throw new IllegalStateException("No reply from ImageServer!");
		}
		
		protected void sendMilestoneVideoReq() throws IOException
		{
			byte[] videoReq = videoStreamReq.toByteArray();
			tcpOut.write(videoReq);
			tcpOut.flush();
		}

		/**
		 * Reads one byte at a time until CR LF or end of stream, then drops the last two
		 * characters when the line is longer than two. For example, "ImageResponse\r\n" becomes
		 * "ImageResponse". At end of stream it returns whatever was read, possibly an empty
		 * string.
		 */
		protected String readLineFromSocket() throws IOException
		{
			boolean done = false;
			StringBuffer sbuf = new StringBuffer();
			boolean lastCarriage = false;

			//Read the http header lines
			while(!done){
				int c = tcpIn.read();
				if(c==-1){
					done = true;
					continue;
				}
				// Each byte becomes one char, so multibyte text is not decoded.
				sbuf.append((char)c);

				//terminate on the \r\n ...
				done = c == '\n' && lastCarriage;
				lastCarriage = c=='\r'; //track last char
			}
			String line = sbuf.toString();
			if(line.length() > 2)
				line = line.substring( 0, line.length()-2 );
			return line;	
		}

		protected boolean receiveMilestoneVideoRsp() throws IOException
		{
			//Receive the Milestone Video Reply XML
			String header = readLineFromSocket();
			// Stops at the "ImageResponse" header, or at an empty line or end of stream. The
			// method returns true in each of these cases.
			while(header != null && header.length() > 0) {
				// wait until the server sends its streaming response header
				if("ImageResponse".equals(header))
					break;
				//Obtain the next header
				header = readLineFromSocket();
			}
			return true;
		}
		
		@Override
		public void run()
		{
			try{
				establishTcpConnection();
				sendMilestoneConnectReq();
				// A rejected connect reply ends the thread without setting success.
				if(!receiveMilestoneConnectReply())
					return;
				sendMilestoneVideoReq();
				if(receiveMilestoneVideoRsp())
					success = true;
				else
					success = false;

				// if reached this point no exceptions have occurred
			}
			catch(SocketException se){
				se.printStackTrace();
			}
			catch(Exception e){
				// Any other exception clears success, so the caller treats the attempt as a
				// timeout.
				success = false;
				e.printStackTrace();
			}
		}
	}
}
