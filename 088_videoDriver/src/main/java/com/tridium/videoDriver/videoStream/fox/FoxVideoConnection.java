package com.tridium.videoDriver.videoStream.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.MessageWriter;
import com.tridium.fox.session.FoxCircuit;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import javax.baja.log.Log;

/// Station side connection to a video client.
/// Writes video chunks and timeout messages over the client's fox circuit.
public class FoxVideoConnection
{
	protected static Log log = Log.getLog("fox.clientVideoConnections");
	protected String videoClientId;
	protected StationSideVideoCoordinator videoCoordinator;
	protected FoxCircuit circuit;
	
	protected void connectionClosed() {
	}
	
	public FoxCircuit getCircuit() {
		return circuit;
	}
	
	public void sendTimeout(StationSideVideoSession videoSession) throws Exception {
		FoxMessage foxMessage = new FoxMessage();
		foxMessage.add("videoStreamId",  videoSession.getVideoStreamId() );
		// The client's dispatch compares msgType against "videoStreamTimeout".
		foxMessage.add("msgType", "videoStreamTimeout");
		foxMessage.add("videoStreamTimeout", true);
		circuit.writeMessage(foxMessage);
	}

	protected void writeChunkToCircuit( StationSideVideoSession videoSession, FoxMessage fm, int videoStreamId) 
		throws Exception 
	{
		// A closed session is reported to the coordinator before throwing, so the stream is torn
		// down instead of staying busy.
		if( circuit.session().isClosed() ) {
			// generate a close event
			videoCoordinator.closeVideoStream(videoClientId, videoStreamId);
			throw new EOFException("Circuit to client closed in the middle of sending video frames. Video stream id = "+videoStreamId+" Video client id = "+videoClientId);
		}
		else {
			// Convert the message into a byte array so it can be pushed over the wire
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			fm.writeValue( new MessageWriter(out) );
			byte[] chunk = out.toByteArray();
			
			if( log.isTraceOn() ) log.trace("Sending chunk to workbench. Video stream id = "+videoStreamId+" Video client id = "+videoClientId);
			
			// The video session is passed to write so it can be notified of the write completion.
			circuit.write( chunk, 0, chunk.length, videoSession );
			if( log.isTraceOn() ) log.trace("Video session now busy...waiting for chunk to be transmitted. Video stream id = "+videoStreamId+" Video client id = "+videoClientId);				
		}
	}

	public String getVideoClientId() {
		return videoClientId;
	}

	protected FoxVideoConnection(StationSideVideoCoordinator videoCoordinator, FoxCircuit circuit, String videoClientId) {
		this.videoCoordinator = videoCoordinator;
		this.circuit = circuit;
		this.videoClientId = videoClientId;
	}

	protected FoxVideoConnection() {
	}

}
