package com.tridium.ddfVideoTest;

import com.tridium.ddfVideo.camera.BDdfVideoCamera;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A camera of the test network: RTSP through its communicator, a live stream, no PTZ, no decoder. */
public class BTestCamera
  extends BDdfVideoCamera
{
  public static final Property communicator = newProperty(0, new BTestRtspCommunicator(), null);
  public BTestRtspCommunicator getCommunicator() { return (BTestRtspCommunicator)get(communicator); }
  public void setCommunicator(BTestRtspCommunicator v) { set(communicator, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestCamera.class);

  /**
   * Every test camera gets the RTSP address id, so its ping is that id's OPTIONS request to
   * host:port.
   */
  public BTestCamera() { setDeviceId(new BTestCameraId()); }

  public Type getNetworkType() { return BTestVideoNetwork.TYPE; }

  /**
   * No PTZ or preset request types. If a ptzSupport flag is turned on, that command fails in
   * makeRequest with the can't-be-null error; with the flag off, it is refused before that.
   */
  protected Type getPanTiltReqType() { return null; }
  protected Type getZoomReqType() { return null; }
  protected Type getFocusCtrlReqType() { return null; }
  protected Type getIrisCtrlReqType() { return null; }
  protected Type getMoveToPresetReqType() { return null; }
  protected Type getStorePresetReqType() { return null; }
  protected Type getVideoStreamRequestType() { return BTestStreamRequest.TYPE; }

  public void initPlaybackParams(BPlaybackParams params, IVideoSession session) {}
  public IVideoDecoder makeVideoDecoder(BPlaybackParams params) { return null; }
}
