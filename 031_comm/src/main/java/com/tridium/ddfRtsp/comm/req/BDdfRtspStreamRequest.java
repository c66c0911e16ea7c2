/*
 * Opens a live RTSP stream for a camera or DVR and wraps it as a video stream. makeVideoStream
 * gets the source's communicator and keeps it if it supports RTSP. It then stops any connection
 * held in the shared videoConnection field and builds a new one from the communicator's host,
 * ports and transport. The new connection is authorized, connected with the subclass's parameter
 * string and started with play. Closing the returned stream stops that connection, its input comes
 * from the connection, and its playback parameters come from this request; any setup failure is
 * printed and gives null.
 */
package com.tridium.ddfRtsp.comm.req;

import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddfRtsp.comm.BIDdfRtspCommunicator;
import com.tridium.ddfRtsp.comm.rsp.BDdfRtspCommandResponse;
import com.tridium.ddfVideo.camera.BDdfVideoCamera;
import com.tridium.ddfVideo.comm.req.BDdfVideoStreamRequest;
import com.tridium.ddfVideo.dvr.BDdfVideoDvr;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoStream;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.log.Log;
import javax.baja.rtsp.RtspConnection;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/***********************************************************************
 * This is the base class for all SDK RTSP requests.  RTSP stream requests
 * support live video streaming.
 *
 ***********************************************************************/

public abstract class BDdfRtspStreamRequest extends BDdfVideoStreamRequest
{

  /**
   * 
   * @return The Parameter list of RTSP request.
   */
  public abstract String getParameterString();

  // ////////////////// VideoStreamRequest overrides /////////////////////
  public RtspConnection videoConnection;
  
  /**
   * Set by makeVideoStream only when the source's communicator supports RTSP; otherwise it keeps
   * its earlier value.
   */
  protected BIDdfRtspCommunicator communicator;
  
  public Type getType()
  {
    return TYPE;
  }
  
  /**
   * Accepts any stream without reading it and always reports success.
   */
  public boolean processRtspStream(InputStream stream)
  {
    return true;
  }

  /**
   * Provide an empty implementation so the stream request does not
   * necessarily need to be converted into a byte array to be sent
   * to the field device by the driver.
   */
  public byte[] toByteArray()
  {
    return new byte[0];
  }

  public IVideoStream makeVideoStream()
  {
    // These are settings stored in the Comms "port"
    BIDdfCommunicator communicator = null;
    // Only cameras and DVRs are checked; any other source leaves the local communicator null.
    if( videoSource instanceof BDdfVideoCamera )
      communicator = ( (BDdfVideoCamera)videoSource ).getDdfCommunicator();
    else if( videoSource instanceof BDdfVideoDvr )
      communicator = ( (BDdfVideoDvr)videoSource ).getDdfCommunicator();

    if( communicator instanceof BIDdfRtspCommunicator )
    {
      // Capability of communicator to support RTSP Stream is check
      this.communicator = (BIDdfRtspCommunicator) communicator;
    }
    
    if (this.communicator == null)
    {
    	ddfRtspLog.trace("Communicator Object is Null");
    }
    
    try
    {
      // A connection from an earlier call is stopped and dropped first, so the request holds at
      // most one connection.
      if (videoConnection != null )
      {
        videoConnection.stop();
        videoConnection = null;
      }
      // A connection is built only when the host is non-empty and both ports are non-zero; for
      // example, control port 554 with data port 0 builds none.
      if (!this.communicator.getHostName().equals("") && this.communicator.getControlPort() != 0 && this.communicator.getDataPort() != 0)
        videoConnection = new RtspConnection(this.communicator.getHostName(), this.communicator.getControlPort(), this.communicator.getDataPort(), this.communicator.getUseTcpTransport());
      
      // Missing settings become an exception so they reach the same catch as connection failures.
      if (videoConnection == null)
      {
    	  throw new Exception("Please fill all the credentials");
      }
      
      // Credentials are set before connecting, and play comes after connect.
      videoConnection.setAuthorization(this.communicator.getRtspUsername(), this.communicator.getRtspPassword().getString());
      videoConnection.connect(getParameterString());
      videoConnection.play();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // The caller sees any failure only as a null stream.
      return null;
    }
    


    // Captured in a final local so closing the stream stops this connection even if the field is
    // later replaced.
    final RtspConnection streamConnection = videoConnection;
    return new IVideoStream()
    {
      public final void closeVideoStream() throws IOException
      {
        try
        {
          if(streamConnection != null )
          {
            streamConnection.stop();
          }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
 
       
      }
      
      
      public final InputStream getInputStream()
      {
    	  
		try {
			// Reads the field rather than the captured local, so it uses whatever connection the
			// request holds now; an IOException is rethrown unchecked.
			return videoConnection.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
    	    throw new BajaRuntimeException (e);
		}
		
      }
      
      
      public final BPlaybackParams getPlaybackParams()
      {
        return BDdfRtspStreamRequest.this.getPlaybackParams();
      }
    };


  }

  
  public BIDdfResponse processReceive( IDdfDataFrame frame ) throws DdfResponseException
  {
    // Each frame gets a new response with the default status 200 and description "OK", and the
    // frame is not read.
    return new BDdfRtspCommandResponse();
  }
  
  
  ////////////////////////////////////////////////////////////////
  // Log   Data
  ///////////////////////////////////////////////////////////////
  public static Log ddfRtspLog = Log.getLog("ddfRtsp.StreamRequest");
  //////////////////////////////////////////////////////////////////////////
  //// BOILERPLATE
  //////////////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType( BDdfRtspStreamRequest.class );
  
  
  
  
}
