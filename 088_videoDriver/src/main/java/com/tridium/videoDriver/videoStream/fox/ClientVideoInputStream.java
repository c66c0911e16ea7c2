package com.tridium.videoDriver.videoStream.fox;

import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.baja.log.Log;
import javax.baja.util.Queue;

/// Client side input stream for a particular video player and video stream id 
/// so as to allow video received from the station to be piped into a Niagara view for 
/// the purpose of display.
public class ClientVideoInputStream extends InputStream
{
	protected final static int _32K   = 32 * 1024;
	protected final static int _512K  = 512 * 1024;
	/**
	 * Size of the ring of recent packet sizes used for the average in isBackingUp.
	 */
	protected final static int NUM_MOST_RECENT_PACKET_SIZES = 10;
	
	protected int[] mostRecentPacketSizes;
	protected int mostRecentPacketId;
	protected boolean mostRecentPacketAlgorithmWarmedUp;
	protected Queue byteArrayQueue;
	protected byte[] buffer;
	protected int bufferPos, available;
	protected Log log, readLog;

	protected FoxVideoStream foxVideoStream;
	protected BPlaybackParams updatedPlaybackParams;
	protected boolean hasReceivedAnyBytes;

	protected ClientSideVideoReceiver videoReceiver;
	protected boolean closed;
	protected int videoStreamId;
	
	protected volatile Thread threadInReadMethod1;
	protected volatile Thread threadInReadMethod3;
	protected boolean streamPaused;
	protected Object streamPausedMonitor;
	
	protected IVideoDestination videoDestination;
		
	public static class TooEarlyException extends Exception {
		private static final long serialVersionUID = 3930198740333289616L;
	}
	
	void reopen() {
		if( log.isTraceOn() ) log.trace("Re-opened a fox client video input stream.");
		// Locks the old queue and then swaps in a new one, so a thread blocked on the old queue
		// keeps that instance.
		synchronized( byteArrayQueue ) {
			byteArrayQueue = new Queue();
			buffer = null;
			bufferPos = 0;
			available = 0;
			closed = false;
		}
	}
	
	public void close()
		throws IOException
	{
		if( log.isTraceOn() ) log.trace("Closed a fox client video input stream.");
		
		// Closing twice does nothing; the first call interrupts blocked readers and deregisters
		// from the receiver.
		if( !closed ) {
			closed = true;
			
			/// Force blocking read to give up waiting for a video frame
			// The reading thread may clear the field between the check and the call
			if (threadInReadMethod1 != null) {	
				try	{
					threadInReadMethod1.interrupt();
				}
				catch (NullPointerException e) {
					log.message("Multi-threaded race condition 1", e);
				}
			}
			
			if (threadInReadMethod3 != null) {	
				try	{
					threadInReadMethod3.interrupt();
				}
				catch (NullPointerException e) {
					log.message("Multi-threaded race condition 3", e);
				}
			}
			
			try {
				videoReceiver.clientVideoInputStreamClosed(this);
			}
			catch( Exception e ) {
				throw new IOException( "Unable to close ClientVideoInputStream: "+e );
			}
		}
	}
	
	public int read()
		throws IOException
	{
		if( readLog.isTraceOn() ) readLog.trace("Read 1 byte>");
		if( closed ) {
			throw new IOException("ClientVideoInputStream closed. Stream Id = "+getVideoStreamId()+" Client id="+videoReceiver.getVideoClientId());
		}
		synchronized( byteArrayQueue ) {
			try	{
				threadInReadMethod1 = Thread.currentThread();
				
			    // Loops until there is an unread byte, so empty chunks are skipped.
			    while( buffer == null || bufferPos >= buffer.length ) {
					try	{
						/// Block until there is a new chunk of video bytes to read
						buffer = (byte[])byteArrayQueue.dequeue(-1);
					}
					catch( InterruptedException ie ) {
						// Thrown when this input stream is closed
						throw new InterruptedIOException(ie.getLocalizedMessage());
					}
					bufferPos = 0;
				}
				
				// available counts buffered bytes in total, queued and unread, and is the basis
				// for resuming a paused stream.
				available--;
				synchronized( streamPausedMonitor ) {
					// Resume once the backlog falls to 4K bytes or less; the flag is cleared only
					// after the resume request succeeds.
					if( this.streamPaused && available <= 4*1024 ) {
						// Signal the station side that it should resume sending video chunks
						if( log.isTraceOn() ) log.trace("Sending request to Niagara video server to RESUME videoStreamId="+videoStreamId);
						try {
							videoReceiver.getFoxVideoChannel().resumeVideoStream(videoReceiver.getVideoClientId(), videoStreamId);
						}
						catch(Exception e ) {
							log.error("Unable to resume video stream", e);
							throw new IOException("Unable to resume video stream: "+e);
						}
						streamPaused = false;
					}
				}
	
				return buffer[bufferPos++] & 0xff;
			} 
			finally {
				threadInReadMethod1 = null;
			}
		}
	}
	
	public int read(byte[] b) 
		throws IOException
	{
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len)
		throws IOException
	{
		if( readLog.isTraceOn() ) readLog.trace("Read(byte[], "+off+','+len);
		if( closed ) {
			throw new IOException("ClientVideoInputStream closed. Stream Id = "+getVideoStreamId()+" Client id="+videoReceiver.getVideoClientId());
		}
		synchronized( byteArrayQueue ) {
			try{
				threadInReadMethod3 = Thread.currentThread();
				// Blocks only when nothing is left in the current chunk; after that it returns
				// whatever it can instead of filling len.
				if( buffer == null || bufferPos >= buffer.length ) {
					try	{
						/// Block until there is a new chunk of video bytes to read
						buffer = (byte[])byteArrayQueue.dequeue(-1);
					}
					catch( InterruptedException ie ) {
						throw new InterruptedIOException(ie.getLocalizedMessage());
					}
					bufferPos = 0;
				}
				
				int availableBytesInBuffer = buffer.length - bufferPos;

				/// If the buffer has enough bytes just system arraycopy what you need
				if( availableBytesInBuffer >= len ) {
					System.arraycopy(buffer, bufferPos, b, off, len);
					bufferPos += len;
					available -= len;
					if( readLog.isTraceOn() ) readLog.trace("Returning len="+len);
					return len;
				}
				
				/// Read what is available in this buffer, then continue if more chunks are queued
				System.arraycopy(buffer, bufferPos, b, off, availableBytesInBuffer);
				bufferPos += availableBytesInBuffer;
				available -= availableBytesInBuffer;
				if( byteArrayQueue.size() > 0 ) {
					// Recurses only while more chunks are queued, so it never blocks partway
					// through a read. Example: len 10, 4 left and a queued 8-byte chunk returns 4
					// plus 6.
					return availableBytesInBuffer + read(b, off + availableBytesInBuffer, len - availableBytesInBuffer);
				}
				else {
					if( readLog.isTraceOn() ) readLog.trace("Returning availableBytesInBuffer="+availableBytesInBuffer);
					return availableBytesInBuffer;
				}
			}
			finally {
				threadInReadMethod3 = null;
				// Runs on every exit, including the recursive calls, so the resume check happens
				// after each consumed chunk.
				synchronized( streamPausedMonitor ) {
					if( this.streamPaused && available <= 4*1024 ) {
						// Signal the station side that it should resume sending video chunks
						if( log.isTraceOn() ) log.trace("Sending request to Niagara video server to RESUME videoStreamId="+videoStreamId);
						try {
							videoReceiver.getFoxVideoChannel().resumeVideoStream(videoReceiver.getVideoClientId(), videoStreamId);
						}
						catch(Exception e ) {
							log.error("Unable to resume video stream", e);
							throw new IOException("Unable to resume video stream: "+e);
						}
						streamPaused = false;
					}
				}
			}
		}
	}
	

	/**
	 * Queue video data received from the station for reading.
	 * On the first data, the playback params are updated and the stream
	 * is handed to the video destination.
	 */
	protected void receiveFromStation(byte[] data, BPlaybackParams playbackParams)
	{
		// The first chunk fills in the playback params, taken from the message or else asked from
		// the channel, and then hands the stream to the destination; the finally hands it over
		// even when the lookup fails.
		if( !hasReceivedAnyBytes && foxVideoStream != null ) {
			try {
				BPlaybackParams paramsAlreadyReceived = playbackParams;
				if( playbackParams == null ) {
					if( log.isTraceOn() ) log.trace("{"+videoStreamId+"} receiveFromStation() - request updatedPlaybackParams" );
					paramsAlreadyReceived = videoReceiver.foxVideoChannel.getPlaybackParamsForStream(videoReceiver.videoClientId, videoStreamId);
				}
				else {
					if( log.isTraceOn() ) log.trace("{"+videoStreamId+"} receiveFromStation() playBack passed in call " );
				}
				if( paramsAlreadyReceived != null ) {
					foxVideoStream.getPlaybackParams().copyFrom(paramsAlreadyReceived);
				}
			}
			catch(Exception e) {
				log.error("Caught exception while getting updated playback params.", e);
			}
			finally {
				videoDestination.receiveVideoStream(foxVideoStream);
				hasReceivedAnyBytes = true;
			}
		}

		if( log.isTraceOn() ) {
			log.trace("ClientVideoInputStream.receiveFromStation.");
			log.trace("  log.iclosed="+closed);
			IVideoDecoder videoDecocer = videoDestination.getVideoDecoder();
			if( videoDecocer == null ) {
				log.trace("  videoDecocer is null!!");
			}
			else {
				log.trace("  videoDecocer.isFinished()="+videoDecocer.isFinished());
			}
		}
		
		/// Block waiting to enter synchronization section
		if( data != null && data.length > 0 ) {
			synchronized( byteArrayQueue ) {
				byteArrayQueue.enqueue(data);
				available += data.length;
			}
			updatePacketSizeAvg(data.length);
		}
		if( log.isTraceOn() ) log.trace("ClientVideoInputStream.receiveFromStation done" );
	}
	
	/**
	 * Circular buffer of the last 10 sizes; once it wraps the first time, the average covers all
	 * 10 slots.
	 */
	protected void updatePacketSizeAvg(int size) {
		synchronized(mostRecentPacketSizes) {
			mostRecentPacketSizes[mostRecentPacketId] = size;
			++mostRecentPacketId;
			if( mostRecentPacketId >= NUM_MOST_RECENT_PACKET_SIZES ) {
				mostRecentPacketId = 0;
				mostRecentPacketAlgorithmWarmedUp = true;
			}
		}
	}
	
	protected long computeAverageRecentPacketSize()
		throws TooEarlyException
	{
		synchronized(mostRecentPacketSizes) {
			if( mostRecentPacketAlgorithmWarmedUp ) {
				long total = 0L;
				for( int i=0; i<mostRecentPacketSizes.length; ++i ) {
					total += (long)mostRecentPacketSizes[i];
				}
				// Example: sizes summing to 50000 over 10 packets give an average of 5000.
				return total / mostRecentPacketSizes.length;
			}
			else if( mostRecentPacketId > 0 ) {
				/// if the algorithm is not warmed up, there is still some data to compute upon
				long total = 0L;
				for( int i=0; i<mostRecentPacketId; ++i ) {
					total += (long)mostRecentPacketSizes[i];
				}
				return total / mostRecentPacketId;
			}
			else {
				/// if the algorithm is not yet warmed up and there no data yet to go by
				/// then there is no average to compute
				throw new TooEarlyException();
			}
		}
	}
	

	/**
	 * Returns the # bytes that can be read without blocking.
	 * Don't forget to get the lock to the queue objects.
	 */
	public int available()
		throws IOException
	{
		synchronized( byteArrayQueue ) {
			return available;
		}
	}

	/**
	 * Returns true if more bytes are buffered than the threshold derived
	 * from the recent average packet size.
	 */
	public boolean isBackingUp() 
		throws IOException
	{
		final int avail  		    = available();
		try {
			final long averagePacketSize = computeAverageRecentPacketSize();
			final long threshhold;

			// The decoder counts as alive when the destination has a non-null decoder.
			boolean isDecoderAlive = (videoDestination == null ? false : (videoDestination.getVideoDecoder() == null ? false : true));
			if( isDecoderAlive ) {
				// Get rough buffer idea from current computed Avg packet size
				// Require at least 512K buffered
				// Allow 100 times buffered
				final long threshhold1 = averagePacketSize * 100; 
				if( threshhold1 < _512K ) {
					threshhold = _512K;
				}
				else {
					threshhold = threshhold1; 
				}
			}
			else {
				// Allow 4 times buffered
				final long threshhold1 = averagePacketSize * 4; 
				if( threshhold1 < _32K ) {
					threshhold = _32K;
				}
				else {
					threshhold = threshhold1; 
				}
			}
			
			/// Decide whether to send flow control message to pause the flow of video chunks
			/// from the station
			boolean isBackingUp = (avail > threshhold);
			if( isBackingUp ) {
				System.out.println(">> Avail = "+avail+" avg = "+averagePacketSize+" decoder="+videoDestination.getVideoDecoder());
			}
			   
			return isBackingUp;
		}
		catch(TooEarlyException te) {
			return false;
		}
	}

	public int getVideoStreamId() {
		return videoStreamId;
	}
	
	public void streamPaused() {
		synchronized( streamPausedMonitor ) {
			this.streamPaused = true;		
		}
	}
	
	public boolean isPaused() {
		synchronized( streamPausedMonitor ) {
			return this.streamPaused;	
		}
	}

	public BPlaybackParams getUpdatedPlaybackParams() {
		return updatedPlaybackParams;
	}

	public void setUpdatedPlaybackParams(BPlaybackParams updatedPlaybackParams) {
		this.updatedPlaybackParams = updatedPlaybackParams;
	}
	
	/**
	 * Shared by both constructors so the logs, monitor and packet ring always exist.
	 */
	private final void initFields() {
		mostRecentPacketSizes = new int[NUM_MOST_RECENT_PACKET_SIZES];
		mostRecentPacketId =  0;
		mostRecentPacketAlgorithmWarmedUp = false;
		log = Log.getLog("fox.clientInputStream");
		readLog = Log.getLog("fox.clientInputStream.read");
		updatedPlaybackParams = null;
		hasReceivedAnyBytes = false;
		streamPausedMonitor = new Object();
	}
	
	protected ClientVideoInputStream(ClientSideVideoReceiver videoReceiver, int videoStreamId, IVideoDestination vd, FoxVideoStream vs) {
		initFields();
		if( log.isTraceOn() ) log.trace("Opened a fox client video input stream.");
		this.videoReceiver = videoReceiver;
		closed = false;
		this.videoStreamId = videoStreamId;
		byteArrayQueue = new Queue();
		buffer = null;
		available = 0;
		videoDestination = vd;
		foxVideoStream = vs;
		
		streamPaused = false;
	}

	protected ClientVideoInputStream() {
		initFields();
	}

}
