package com.tridium.ddfVideo;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.comm.BIDdfCommunicating;
import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.defaultComm.BDdfNullCommunicator;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;
import com.tridium.ddfVideo.camera.BDdfVideoCamera;
import com.tridium.ddfVideo.comm.req.BDdfHttpVideoStreamRequest;
import com.tridium.ddfVideo.comm.req.BDdfVideoStreamRequest;
import com.tridium.ddfVideo.comm.req.BIDdfVideoStreamRequest;
import com.tridium.ddfVideo.dvr.BDdfVideoDvr;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoStream;

import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.SlotCursor;

/**
 * Sets up a video stream from a video source component (a camera or a DVR)
 * to a destination. Instances of this class are transient and stream-specific;
 * they are not meant to live in the station.
 * <p>
 * If the video source component isn't running, its communicator is leased,
 * its slots are loaded and it is started before the stream request is sent.
 */
public class DdfVideoStreamUtil {
  protected static final Log log = Log.getLog("videoStreamUtil");

  /**
   * Set once by the public constructor; the protected constructor leaves it null, so a subclass
   * using that constructor must assign it before streaming.
   */
  protected BComponent vc;  // the VideoCamera or DvrDeviceExt or DVR
  protected BIVideoSource vcs; // vc viewed as a BIVideoSource
  protected BIDdfCommunicator clientSideCommunicator;
  /**
   * Starts at 1 and grows by one per call to streamToDestination, so thread names from one
   * instance never repeat.
   */
  protected int videoStreamThreadNumber; // each new video stream needs to assign a thread name that is unique to this app domain


  /**
   * Loads the slots of the whole component subtree, depth first, so that nested child components
   * are available before the communicator starts.
   */
  protected static void loadSlots(BComponent component)
  {
    SlotCursor c = component.loadSlots().getProperties();
    while (c.nextComponent())
      loadSlots((BComponent)c.get());
  }


  /**
   * Gets the communicator of the video source, which must implement
   * {@link BIDdfCommunicating} or be a {@link com.tridium.ddf.BDdfDevice}.
   * @return the communicator of the video source
   */
  protected BIDdfCommunicator getCommunicatorForVideoSource() {
    if (vcs instanceof BIDdfCommunicating)
      return ((BIDdfCommunicating)vcs).getDdfCommunicator();
    else if (vcs instanceof BDdfDevice)
      return ((BDdfDevice)vcs).getDdfCommunicator();
    else
      throw new IllegalStateException("The video source component "+ vc.getType().getTypeInfo() +
              " must be an instance of BIDdfCommunicating or BDdfDevice. Please have my program fixed.");
  }

  /**
   * Leases and loads the communicator the first time it is called and caches it. Later calls only
   * renew the lease and reload slots, so startCommunicating runs once per instance.
   */
  protected BIDdfCommunicator loadCommunicatorForClientSideJvm() {
    if (clientSideCommunicator == null) {
      BIDdfCommunicator comm = getCommunicatorForVideoSource();
      // A null communicator holds no connection of its own, so the real communicator is taken from
      // the component that it stands for.
      if (comm instanceof BDdfNullCommunicator)
        comm = ((BDdfNullCommunicator)comm).getDdfCommunicatingComponent().getDdfCommunicator();
      if (comm instanceof BComponent) {
        ((BComponent)comm).lease(Integer.MAX_VALUE);
        loadSlots((BComponent)comm);
        comm.startCommunicating();
      }
      clientSideCommunicator = comm;
    }
    else { // already loaded, so just renew the lease and reload its slots
      if (clientSideCommunicator instanceof BComponent) {
        ((BComponent)clientSideCommunicator).lease(Integer.MAX_VALUE);
        loadSlots((BComponent)clientSideCommunicator);
      }
    }

    return clientSideCommunicator;
  }


  /**
   * This is the method that establishes a video stream.
   * @param params contains the stream params
   * @param destination an object that implements {@link IVideoDestination} and
   * receives the video stream.
   */
  public void streamToDestination(BPlaybackParams params, final IVideoDestination destination) {
    BIDdfVideoStreamRequest tempVar = null;
    // A source that isn't running has no active communicator, so one is leased and started before
    // the request is built.
    if (!vc.isRunning())
      loadCommunicatorForClientSideJvm();
    final BIDdfVideoStreamRequest videoStreamReq;
    if (vcs instanceof BDdfVideoCamera)
      tempVar = ((BDdfVideoCamera)vcs).makeVideoStreamRequest(params, destination);
    else if (vcs instanceof BDdfVideoDvr)
      tempVar = ((BDdfVideoDvr)vcs).makeMultistreamVideoStreamRequest(params, destination);
    else
      throw new IllegalStateException("DdfVideoStreamUtil only works for BDdfVideoCamera and BDdfVideoDvr [not "+ vc.getType() +
                                      "]. Please have my program fixed.");
    videoStreamReq = tempVar;
    // A null request means the driver defines no stream request type. The error is logged and no
    // thread is started.
    if (videoStreamReq == null) {
      getCommunicatorForVideoSource().getLog().error(DdfVideoLexicon.CameraVideoStream.driverNeedsToDefineVideoStreamRequestType(vc));
      return;
    }

    // The request runs on its own thread because communicateSync blocks until the device answers.
    // Example name: "VideoStreamRequest.cam1.3" for the third stream of camera "cam1".
    new Thread("VideoStreamRequest."+ vc.getName() +'.'+ (videoStreamThreadNumber++)) {
      public void run() {
        boolean successful = false;
        try {
          // A request with no bytes is not sent. The stream is then made straight from the
          // request.
          if (((BDdfVideoStreamRequest)videoStreamReq).toByteArray().length != 0)  // if the request has bytes
            DdfRequestUtil.communicateSync(getCommunicatorForVideoSource(), videoStreamReq); // establish the video stream
          IVideoStream vs = videoStreamReq.makeVideoStream();
          // A null stream counts as a timeout, and the destination is told so. This still counts
          // as handled, so no error is logged for it.
          if (vs == null) {
            getCommunicatorForVideoSource().getLog().message(DdfVideoLexicon.CameraVideoStream.unsuccessful(vc));
            destination.videoStreamTimeout();
            if (videoStreamReq instanceof BDdfHttpVideoStreamRequest) // the stream was not received, so don't process it
              ((BDdfHttpVideoStreamRequest)videoStreamReq).setDontProcessStream(true);
          }
          else
            destination.receiveVideoStream(vs);
          successful = true;
        }
        finally {
          // Only reached when an exception escapes the try block; the exception itself still
          // propagates out of run.
          if (!successful) {
            log.error("A video stream did not get processed correctly.");
          }
        }
      }
    }.start();
  }


  private final void initThreadNumber() {
    videoStreamThreadNumber = 1;
  }


  protected DdfVideoStreamUtil() {
    initThreadNumber();
  }


  /**
   * Note that the resulting object is NOT meant to be saved in the station.
   *
   * @param vc is the component that will be the direct source of the video data
   * stream; it must implement {@link BIVideoSource}, e.g. a video camera
   * or a DVR.
   */
  public DdfVideoStreamUtil(BComponent vc) {
    initThreadNumber();
    // Checked before any field is set, so a rejected component leaves vc and vcs null.
    if (!(vc instanceof BIVideoSource))
      throw new IllegalArgumentException("The video source component must be an instance " +
              "of BIVideoSource. Please have my program fixed.");
    this.vc = vc;
    vcs = (BIVideoSource)vc;
  }

}
