/*
 * Abstract HTTP stream request that turns an open URL connection into a video stream. The HTTP
 * layer passes the connection to processHttpStream. Unless dontProcessStream is set, the
 * connection timeout comes from the video source's interframe timeout, the response headers are
 * mapped into a fresh copy of the playback parameters, and an HttpVideoStream is built. That
 * stream is kept until makeVideoStream hands it out. processReceive only returns an empty
 * response.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BDdfResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddfHttp.comm.req.BIDdfHttpStreamRequest;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.HttpResponseHeaderUtil;
import com.tridium.videoDriver.videoStream.HttpVideoStream;
import com.tridium.videoDriver.videoStream.IVideoStream;

import java.io.IOException;

import javax.baja.net.UrlConnection;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfHttpVideoStreamRequest
 *
 */
public abstract class BDdfHttpVideoStreamRequest
  extends BDdfVideoStreamRequest
  implements BIDdfHttpStreamRequest
{
  public boolean getDontProcessStream()
  {
    return getBoolean(dontProcessStream);
  }
  public void setDontProcessStream(boolean v)
  {
    setBoolean(dontProcessStream, v, null);
  }
  public static final Property dontProcessStream = newProperty(0, false, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfHttpVideoStreamRequest.class);
  
////////////////////////////////////////////////////////////////
// BIDdfHttpStreamRequest
////////////////////////////////////////////////////////////////
  
  public IVideoStream makeVideoStream()
  {
    return videoStream;
  }
  
  /**
   * Process a video stream.
   */
  public boolean processHttpStream(UrlConnection urlConnection)
  {
    // When the flag is set, the method returns true and leaves videoStream untouched, so
    // makeVideoStream returns null or an earlier stream.
    if (getDontProcessStream())
    {
      return true;
    }

    try
    {
      // The interframe timeout in milliseconds is narrowed to int; for example, 5 seconds becomes
      // 5000.
      urlConnection.setTimeout((int)getVideoSource().getInterframeTimeout().getMillis());
      // A copy is taken so that mapping the headers below does not alter the request's own
      // playback params.
      BPlaybackParams playbackParams = (BPlaybackParams)getPlaybackParams().newCopy();

      // This call will map the HttpResponse Header to the BPlaybackParams.
      HttpResponseHeaderUtil.encodeHttpResponseHeader(playbackParams, urlConnection);
      videoStream = new HttpVideoStream(playbackParams, urlConnection);
      // false is returned on the path that created a stream, which is the opposite of the skip
      // path above.
      return false;
    }
    catch(IOException e)
    {
      // The IOException is wrapped in the unchecked BajaRuntimeException because this method
      // declares no checked exceptions.
      throw new BajaRuntimeException(e);
    }
  }

////////////////////////////////////////////////////////////////
// IDdfRequest
////////////////////////////////////////////////////////////////

  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    BDdfResponse response = new BDdfResponse();
    return response;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected HttpVideoStream videoStream;

}
