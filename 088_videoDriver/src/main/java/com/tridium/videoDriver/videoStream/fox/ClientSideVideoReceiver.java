package com.tridium.videoDriver.videoStream.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;

import java.io.IOException;

import javax.baja.io.ValueDocDecoder;
import javax.baja.log.Log;
import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.BInteger;

/**
 * Client thread that reads video messages from one fox circuit and routes each chunk to the
 * ClientVideoInputStream registered under its videoStreamId.
 */
public class ClientSideVideoReceiver extends Thread {

	protected static Log log = Log.getLog("fox.clientVideoReceivers");
	public static final long _256KB = 256 * 1024;
	
	protected boolean running, done;
	protected BFoxVideoChannel foxVideoChannel;
	protected String videoClientId;
	protected FoxCircuit foxCircuit;

	/**
	 * Maps videoStreamId to ClientVideoInputStream; created only after a successful hello
	 * handshake, so it stays null when the no-argument constructor is used.
	 */
	protected IntHashMap videoPlayerStreams;

	public String getVideoClientId() {
		return videoClientId;
	}
	
	/**
	 * Get or create a input stream for the given video stream id
	 */
	public ClientVideoInputStream getInputStream( int videoStreamId, IVideoDestination videoPlayer, FoxVideoStream foxVideoStream)
	{
		// An existing stream for the id is reset and reused rather than replaced, so its
		// destination and FoxVideoStream from the first call are kept.
		ClientVideoInputStream clientVideoInputStream = (ClientVideoInputStream)videoPlayerStreams.get(videoStreamId);
		if( clientVideoInputStream != null ) {
			clientVideoInputStream.reopen();
		}
		else {
			clientVideoInputStream = new ClientVideoInputStream(this, videoStreamId, videoPlayer, foxVideoStream);
			videoPlayerStreams.put(videoStreamId, clientVideoInputStream);
		}
		return clientVideoInputStream;
	}	
	
	public boolean isDone() {
		return done;
	}
	
	public void startVideoReceiver() {
		running = true;
		// running must be set before start, otherwise run could see false and exit at once.
		super.start();
	}
	
	public void stopVideoReceiver() {
		running = false;
		// The interrupt wakes the thread if it is blocked in readMessage; the resulting exception
		// also clears running.
		interrupt();
	}
	
	/**
	 * Read a fox message from the station.
	 */
	protected FoxMessage readVideoFrameMessage() {
		try {
			if( log.isTraceOn() ) {
				log.trace("ClientSideVideoReceiver.readVideoFrameMessage : reading message");
			}
			// Any read failure, including the interrupt from stopVideoReceiver, ends the loop by
			// clearing running and returning null.
			return foxCircuit.readMessage(); 
		}
		catch(Exception cce) {
			log.error("ClientSideVideoReceiver.readVideoFrameMessage : caught Exception: "+cce);
			running = false;
			return null;
		}
	}
	
	/**
	 * Extract and return the "videoStreamId" from a fox message.
	 */
	final int getVideoStreamId( FoxMessage foxMessage ) {
		// -1 marks a missing id; callers drop messages with a negative id.
		return foxMessage.getInt("videoStreamId", -1);
	}
	
	/** 
	 * Extract and return the byte array from the "videoFrameChunk" of a fox message
	 */
	final byte[] getVideoFrameBytes(FoxMessage foxMessage) {
		return foxMessage.getBlob("videoFrameChunk", null);
	}
	
	/**
	 *  A timeout was reported by the station for the given video stream id.
	 */
	protected void dispatchTimeout(FoxMessage foxMessage) {
		if( log.isTraceOn() ) log.trace("Timeout!");
		int videoStreamId = getVideoStreamId(foxMessage);
		if( videoStreamId < 0 ) return;
		// Goes through getInputStream, so an unknown id creates a stream with no destination,
		// registers it, and then closes it; an existing stream is reopened before being closed.
		ClientVideoInputStream input = getInputStream(videoStreamId, null, null);
		if( input != null ) {
			try {
				input.close();
			} 
			catch( IOException ioe ) {
				log.error("Unable to close ClientVideoInputStream: "+ioe.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * A chunk of video was received from a fox station.  
	 */
	protected void dispatchVideoFrameChunk( FoxMessage foxMessage ) {
		if( log.isTraceOn() ) log.trace("ClientSideVideoReceiver.dispatchVideoFrameChunk");
		int videoStreamId = getVideoStreamId(foxMessage);
		if( videoStreamId < 0 ) return;
		
		if( log.isTraceOn() ) log.trace("ClientSideVideoReceiver.dispatchVideoFrameChunk videoStreamId = "+videoStreamId);
		if( videoStreamId < 0 ) return;
		
		/** 
		 * Look up the video stream to which the video chunk is transmitted.
		 */
		ClientVideoInputStream clientVideoInputStream = (ClientVideoInputStream)videoPlayerStreams.get(videoStreamId);
		
		/// if there is no stream for this id -- return early, chunk orphaned - nothing to send it to 
		if( clientVideoInputStream == null ) {
			if( log.isTraceOn() ) log.trace("Received a video frame chunk for a closed or non-existant video stream id videoStreamId "+videoStreamId+" Video client id = "+videoClientId);
			try {
				// A chunk for an unregistered id tells the station to stop sending that stream.
				foxVideoChannel.closeVideoStream(videoClientId, videoStreamId);
			}
			catch(Exception e) {
				log.error("Unable to close fox video stream. Video stream id = "+videoStreamId+" Video client id = "+videoClientId, e);
			}
			return;
		}
		
		BPlaybackParams playbackParams = null;
		
		// Playback params are decoded only until the first bytes reach the stream; an unparsable
		// value is ignored and leaves them null, so receiveFromStation asks the channel instead.
		if( !clientVideoInputStream.hasReceivedAnyBytes ) {
			String paramsString = foxMessage.getString("playbackParams", null);
			try {
				if( paramsString != null ) playbackParams = (BPlaybackParams)ValueDocDecoder.unmarshal(paramsString);
			}
			catch(Exception e) {}
		}
		
		/// Extract byte array to chunk from the fox message
		byte[] foxVideoBytes = getVideoFrameBytes(foxMessage);
		
		if( foxVideoBytes == null ) return;
		
		try {
			// Flow control: pause the station once per backlog; the reader resumes it when fewer
			// than 4K bytes remain buffered.
			if( !clientVideoInputStream.isPaused() && clientVideoInputStream.isBackingUp() ) {
				getFoxVideoChannel().pauseVideoStream(videoClientId, videoStreamId);
				clientVideoInputStream.streamPaused();
			}
		}
		catch(Exception e) {
			log.error("Caught exception while trying to pause video stream. Video stream id = "+videoStreamId, e);
			
		}
		
		if( log.isTraceOn() ) log.trace("ClientSideVideoReceiver.dispatchVideoFrameChunk chunk size = "+foxVideoBytes.length);
		
		/// Push the extracted byte array into the ClientVideoInputStream
		try {
			clientVideoInputStream.receiveFromStation(foxVideoBytes, playbackParams);
		}
		catch( Exception e ) {
			log.error( "Caught exception while processing fox video stream bytes.", e );
		}
	}

	/**
	 * Dispatch either a video frame chunk or a timeout depending upon the message type
	 */
	protected void dispatch( FoxMessage foxMessage ) {

		if( log.isTraceOn() ) log.trace("ClientSideVideoReceiver.dispatch");

		String msgType;
		try {
			// Interned so the == comparisons below match string literals.
			msgType = foxMessage.getString("msgType").intern();
		} catch (Exception e) {
			// An empty type falls through to the unrecognized branch and is logged there.
			msgType = "";
			log.error("ClientSideVideoReceiver: no 'msgType' in the FoxMessage that was received.");
		}
		
		if( log.isTraceOn() ) log.trace("ClientSideVideoReceiver.dispatch msgType ="+msgType);
		
		if( msgType == "videoStreamTimeout" ) {
			dispatchTimeout(foxMessage);
		}
		else if( msgType == "videoFrameData" ) {
			dispatchVideoFrameChunk(foxMessage);
		}
		else {
			log.error( "ClientSideVideoReceiver.dispatch unrecognized msgType: "+msgType );
		}
	}
	
	public void clientVideoInputStreamClosed( ClientVideoInputStream clientVideoInputStream ) throws Exception {
		try {
			if( log.isTraceOn() ) log.trace("Client side video input stream closed. Video stream id = "+clientVideoInputStream.getVideoStreamId()+" Video client id = "+getVideoClientId());
			// Removed before notifying the channel so later chunks for this id are treated as
			// orphaned.
			videoPlayerStreams.remove(clientVideoInputStream.getVideoStreamId());
			foxVideoChannel.closeVideoStream(getVideoClientId(), clientVideoInputStream.getVideoStreamId());
		}
		catch(Exception e) {
			log.error("Error closing video input stream", e);
			throw e;
		}
	}
	
	/**
	 * After providing with a circuit to the station this thread will
	 * receive video frames written from the station and write them to
	 * associated video player.
	 */
	public void run() {
		try {
			while( running ) {
				if( log.isTraceOn() ) log.trace("ClientSideVideoReceiver.run call readVideoFrameMessage");
				FoxMessage foxMessage = readVideoFrameMessage();
				// Rechecked after the read because a failed read or a stop leaves running false
				// and the message null.
				if( running ) {
					if( log.isTraceOn() ) log.trace("ClientSideVideoReceiver.run call dispatch");
					dispatch(foxMessage);
				}
			}
		}
		finally {
			// done is set however the loop ends, including on an exception from dispatch.
			done = true;
		}
	}

	public BFoxVideoChannel getFoxVideoChannel()
	{
		return foxVideoChannel;
	}

	protected ClientSideVideoReceiver(BFoxVideoChannel foxVideoChannel, String videoClientId, BInteger clientNumber) throws Exception {
		super( "ClientSideVideoReceiver:" + videoClientId );
	
		this.foxVideoChannel = foxVideoChannel;
		
		/// Append the client number, if any, to the videoClientId
		if( clientNumber != null ) {
			// Example: id "wb" with client number 3 becomes "wb:3"; the hello still carries the
			// unsuffixed id.
			this.videoClientId = videoClientId + ':' + clientNumber;
		}
		else {
			this.videoClientId = videoClientId;
		}
		
		/// Open a fox circuit to the station
		if( log.isTraceOn() ) log.trace("ClientSideVideoReceiver: Opening video circuit with station.");
		foxCircuit = foxVideoChannel.openCircuit("FoxVideoCircuit");
		if( log.isTraceOn() ) log.trace("ClientSideVideoReceiver: Reading hello from station station.");
		FoxMessage foxHello = foxCircuit.readMessage();
		// The station must speak first with a "hello"; the same message is returned with the
		// client fields added.
		if( foxHello.getString("msgType").intern() == "hello" ) {
			if( log.isTraceOn() ) log.trace("ClientSideVideoReceiver: Sending hello to station station.");
			/// The hello message is answered with the client id and the "client" field
			/// set to the given videoClientId
			if( clientNumber != null ){
				foxHello.add("clientId", clientNumber.getInt());
			}

			foxHello.add("client", videoClientId);

			foxCircuit.writeMessage(foxHello);
			videoPlayerStreams = new IntHashMap();
			if( log.isTraceOn() ) log.trace("ClientSideVideoReceiver: Successfully finished initializing ClientSideVideoReceiver");
		}
		else {
			log.error("Did not receive hello from station: "+foxHello);
			throw new IOException("Unsuccessful handshake to station: "+foxHello);
		}
	}

	protected ClientSideVideoReceiver() throws Exception {
	}
}
