package com.tridium.videoDriver.videoStream.decoder;

import com.tridium.videoDriver.dvr.BIVideoDvr;
import com.tridium.videoDriver.ui.BIVideoPlayer;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.IVideoStream;
import com.tridium.videoDriver.videoStream.WaitForStopDecoding;

import java.util.Hashtable;
import java.util.Iterator;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;

/**
 * Base class for decoders implementing {@link IVideoMultistreamDecoder}.
 * Frames from many cameras arriving over a shared video stream are decoded
 * by this single object, and each decoded frame is tagged with the ords of
 * the cameras it belongs to.
 * <p>
 * Associated with a multistream decoder are one or more camera groups. All
 * cameras in a "camera group" share the same video decoder; what makes cameras
 * belong together is decided by the subclass.
 * <p>
 * The subclass must also determine, for each raw frame of the multistream,
 * which camera group the frame belongs to.
 */
public abstract class VideoMultistreamDecoder
  extends VideoDecoder
  implements IVideoMultistreamDecoder
{

////////////////////////////////////////////////////////////////
// CameraGroup
////////////////////////////////////////////////////////////////

  /** 
   * A "CameraGroup" is an object which contains the slotPath BOrd objects of 
   * one or more BIVideoSource objects, which together define a group of 
   * video cameras which share the same video decoder, and contribute to 
   * the multistreaming decoder.
   * 
   * Subclasses may extend "CameraGroup" and define any additional logic/state they require.
   * 
   * One or more camera groups are created automatically when "VideoMultistreamDecoder" is instantiated.
   * This occurs through calls to the overridden method "videoSourceBelongsInGroup".
   */
  public class CameraGroup {
  
    /**
     * Only the camera's slot path ord is stored; the source object is resolved again from the dvr
     * when needed.
     */
    public void addCamera(BIVideoSource videoCamera) {
      cameraOrds.add(videoCamera.getSlotPathOrd());
    }
    
    /**
     * The list is built once and cached. Cameras added after the first call do not appear in it.
     */
    public BOrdList getOrdList() {
      if (cameraOrdList == null) {
        cameraOrdList = BOrdList.make((BOrd[])cameraOrds.trim());
      }
      return cameraOrdList;
    }
  
    /**
     * Index 0 is the camera whose source builds the group's decoder. A null ord throws instead of
     * resolving.
     */
    public BObject getVideoSourceObject(int index) {
      BOrd ord = getOrdList().get(index);
      if ((ord == null) || (ord.isNull())) {
        throw new IllegalStateException("Unsupported: Sample video camera is null or NULL!");
      }
  
      BObject videoCameraObject = (BObject)ord.get((BObject)this.videoDvr);
      if (log.isTraceOn()) {
        trace("CameraGroup -- getVideoSourceObject - returning = " + ((BComponent)videoCameraObject).getDisplayName(null));
      }
      return videoCameraObject;
    }
  
    private final IVideoDecoder makeDecoder() {
      if (log.isTraceOn()) {
        trace("CameraGroup - makeDecoder");
      }
      return ((BIVideoSource)getVideoSourceObject(0)).makeVideoDecoder(this.videoMultistreamDecoder.videoStream.getPlaybackParams());
    }
  
    private final IVideoDecoder getVideoDecoder() {
      if (this.videoDecoder == null) {
        this.videoDecoder = makeDecoder();
      }
      return this.videoDecoder;
    }
    
    
    public IVideoDecoder videoDecoder;
  
    public BIVideoDvr videoDvr;
  
    public VideoMultistreamDecoder videoMultistreamDecoder;
  
    public BOrdList cameraOrdList;
  
    public Array cameraOrds;
    
    private final void initCameraOrds() {
      this.cameraOrds = new Array(BOrd.class);
    }
  
    public CameraGroup(BIVideoDvr videoDvr, VideoMultistreamDecoder parent) 
    {
      initCameraOrds();

      this.videoDvr = videoDvr;
      this.videoMultistreamDecoder = parent;
    }
  } // end -- CameraGroup
  
////////////////////////////////////////////////////////////////
// MultistreamFrame
////////////////////////////////////////////////////////////////
  
  /**
   * Return the most recent multistream frame held by this decoder.
   * Unlike a plain frame, it also carries the slotpath ords of the
   * cameras it belongs to.
   */
  public IVideoMultistreamDecoder.MultistreamFrame nextMultistreamFrame() {
    if (log.isTraceOn()) {
      trace("VideoMultistreamDecoder.nextMultistreamFrame");
    }
    return this.mostRecentMultistreamFrame;
  }
  
  /**
   * See IVideoMultistreamDecoder.getMultistreamDecoder
   */
  public IVideoMultistreamDecoder getMultistreamDecoder() {
    // This object serves as its own multistream decoder.
    return this;
  }
  
  /**
   * Returns null when the ord is in no group, and also when the group's decoder has not been
   * created yet. Only hits are cached in ordsToCameraGroup, so an unknown ord rescans every group
   * on each call.
   */
  public IVideoDecoder getVideoDecoder(BOrd videoSourceOrd) 
  {
    CameraGroup cameraGroup = (CameraGroup)this.ordsToCameraGroup.get(videoSourceOrd);

    if (cameraGroup == null) 
    {
      for(int groupOffset = 0, numCameraGroups = this.cameraGroups.length; (groupOffset < numCameraGroups) && (cameraGroup == null); groupOffset++) 
      {
        BOrdList videoCameraOrds = this.cameraGroups[groupOffset].getOrdList();
        int ordOffset = 0;
        for(int numOrds = videoCameraOrds.size(); (ordOffset < numOrds) && (cameraGroup == null); ordOffset++) 
        {
          if (videoCameraOrds.get(ordOffset).equals(videoSourceOrd)) 
          {
            cameraGroup = this.cameraGroups[groupOffset];
            this.ordsToCameraGroup.put(videoSourceOrd, this.cameraGroups[groupOffset]);
          }
        }
      }
    }

    if (cameraGroup == null) {
      return null;
    }
    return cameraGroup.videoDecoder;
  }

  /**
   * Not supported, since this object is itself the multistream video decoder
   */
  public void setMultistreamDecoder(IVideoMultistreamDecoder multistreamDecoder) {
    // A multistream decoder is always the top of the chain; it is itself passed to the group
    // decoders in receiveVideoStream.
    throw new RuntimeException("Unable to assign a multistream decoder to a multistream decoder. This was not expected to occur in the first place!");
  }
  
  public void init(BIVideoSource videoSource, BIVideoPlayer videoPlayer, BRelTime stopDecodingTimeout, IVideoSession videoSession) 
  {
    if (log.isTraceOn()) {
      trace("VideoMultistreamDecoder() - init");
    }
    super.init(videoSource, videoPlayer, stopDecodingTimeout, videoSession);
  }
  
  public boolean isFinished() 
  {
    if (log.isTraceOn()) {
      trace("VideoMultistreamDecoder() - isFinished");
    }
    try 
    {
      // An exception from the base check is printed and ignored, and the group decoders are still
      // consulted.
      if (super.isFinished()) 
      {
        return true;
      }
      
    } 
    catch(Exception e) 
    {
      e.printStackTrace();
    }

    // The whole decoder counts as finished as soon as any single group decoder is finished.
    for(int offset = 0; offset < this.cameraGroups.length; offset++) 
    {
      if ((this.cameraGroups[offset].videoDecoder != null) && this.cameraGroups[offset].videoDecoder.isFinished()) 
      {
        return true;
      }
    }
    return false;
  }
  
  public void keepAlive() 
  {
    try 
    {
      super.keepAlive();
    } 
    catch(Exception e) 
    {
      e.printStackTrace();
    }
    
    // Each group is kept alive separately, so one failure does not stop the others.
    for(int offset = 0; offset < this.cameraGroups.length; offset++) 
    {
      try 
      {
        this.cameraGroups[offset].videoDecoder.keepAlive();
      } 
      catch(Exception e) 
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Frames are created as MultistreamFrame so the casts in readFrameData and decodeFrame succeed.
   */
  protected VidFrame initVidFrame() 
  {
    VideoMultistreamDecoder.MultistreamFrame multiStreamFrameObject = new MultistreamFrame();
    return multiStreamFrameObject;
  }
 
  /**
   * Reads the frame data through the raw frame parser (the decoder of the first camera group).
   */
  public void readFrameData(VidFrame vidFrame) 
    throws Exception
  {
    IVideoMultistreamDecoder.MultistreamFrame destCastFrame = (IVideoMultistreamDecoder.MultistreamFrame)vidFrame;
    if (log.isTraceOn()) 
    {
      trace("VideoMultistreamDecoder - readFrameData");
    }
    getRawFrameParser().readFrameData(destCastFrame);
  }
  
  /**
   * Decode the raw data of the given frame with the decoder of the camera group
   * the data belongs to, and tag the frame with the ords of that group's cameras.
   */
  public void decodeFrame(VidFrame vidFrame) 
    throws Exception
  {
    IVideoMultistreamDecoder.MultistreamFrame destCastFrame = (IVideoMultistreamDecoder.MultistreamFrame)vidFrame;
    VideoDecoder rawFrameParser = getRawFrameParser();
    if (log.isTraceOn()) {
      trace("VideoMultistreamDecoder - decodeFrame");
    }
    /*
     * Find the camera group for the frame's raw data
     */
    CameraGroup cameraGroup = getCameraGroupForFrameData(destCastFrame.rawData, rawFrameParser);
    
    /*
     * Decode the frame with the decoder of that group
     */
    ((VideoDecoder)cameraGroup.getVideoDecoder()).decodeFrame(destCastFrame);

    if (log.isTraceOn()) {
      /*
       * Report camera ords which belong to the current "cameraGroup"
       */
      BOrdList ordList = cameraGroup.getOrdList();
      if (ordList != null) {
        trace("Decoded frame for cameras: " + ordList.toString());
      }
    }
    
    // record which cameras the decoded frame belongs to
    destCastFrame.videoCameras = cameraGroup.getOrdList();
  } 

  /**
   * Return the decoder of the first camera group, which is used to read the raw frame data.
   */
  private final VideoDecoder getRawFrameParser() {
    // Group 0's decoder doubles as the parser for all raw frames. This needs at least one group
    // and a prior receiveVideoStream.
    VideoDecoder rawFrameParser = (VideoDecoder)this.cameraGroups[0].videoDecoder;
    return rawFrameParser;
  }

  /**
   * Just call through to the same method of all of your video decoders.
   */
  public void stopDecoding(WaitForStopDecoding timeStopDecodingTimeout) 
  {
    if (log.isTraceOn()) {
      trace("VideoMultistreamDecoder() - stopDecoding");
    }
    // The group decoders are stopped before the base decoder. Their exceptions are dropped so
    // every group is still asked to stop.
    for(int offset = 0; offset < this.cameraGroups.length; offset++) 
    {
      try 
      {
        this.cameraGroups[offset].videoDecoder.stopDecoding(timeStopDecodingTimeout);
      } 
      catch(Exception e1) 
      {
        // continue
      }
    }
    
    try 
    {
      super.stopDecoding(timeStopDecodingTimeout);
    } 
    catch(Exception e) 
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Receive the video stream, and pass it on to the decoders of all camera groups
   */
  public void receiveVideoStream(IVideoStream newVideoStream) 
  {
    if (log.isTraceOn()) {
      trace("VideoMultistreamDecoder() - receiveVideoStream");
    }
    // Assigned before the decoders are created: makeDecoder reads the playback params from this
    // videoStream.
    this.videoStream = newVideoStream;
    for(int offset = 0; offset < this.cameraGroups.length; offset++) 
    {
      try 
      {
        // The first call here builds the group's decoder from its first camera. Until then,
        // group.videoDecoder is null, and the methods that read the field directly depend on this
        // having run.
        IVideoDecoder cameraDecoder = this.cameraGroups[offset].getVideoDecoder();
        // Each group decoder is initialised with this decoder's source, session and timeout but
        // with no player. It is then bound back to this object as its multistream decoder.
        cameraDecoder.init(this.videoSource, null, this.stopDecodingTimeout, this.videoSession);
        cameraDecoder.receiveVideoStream(newVideoStream);
        cameraDecoder.setMultistreamDecoder(this);
      } 
      catch(Exception e) 
      {
        e.printStackTrace();
      }
    }
    
    try 
    {
      super.receiveVideoStream(newVideoStream);
    } 
    catch(Exception e) 
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Notify all decoders of the video stream timeout
   */
  public void videoStreamTimeout() 
  {
    if (log.isTraceOn()) {
      trace("VideoMultistreamDecoder() - videoStreamTimeout");
    }
    // Every group is notified before the base decoder, and a failure in one group does not skip
    // the rest.
    for(int offset = 0; offset < this.cameraGroups.length; offset++) 
    {
      try 
      {
        this.cameraGroups[offset].videoDecoder.videoStreamTimeout();
      } 
      catch(Exception e) 
      {
        e.printStackTrace();
      }
    }
    
    try 
    {
      super.videoStreamTimeout();
    } 
    catch(Exception e) 
    {
      e.printStackTrace();
    }
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  /**
   * Map from "multistreaming video source ord" to "CameraGroup", (the group of
   * cameras to which the source ord belongs)
   */
  protected Hashtable ordsToCameraGroup;

  protected BIVideoDvr videoDvr;

  protected IVideoMultistreamDecoder.MultistreamFrame mostRecentMultistreamFrame;

  protected CameraGroup[] cameraGroups;
 
  protected ByteBuffer rawFrameUndecoded;
  
////////////////////////////////////////////////////////////////
// Protected Methods
////////////////////////////////////////////////////////////////
  
  /**
   * This method returns the camera group instance to which the given
   * frame data should be decoded. 
   * 
   * @param videoStreamData - The ***encoded*** frame data
   * @param primaryDecoder - The raw frame parser
   */
  protected abstract CameraGroup getCameraGroupForFrameData(ByteBuffer videoStreamData, IVideoDecoder primaryDecoder);
  
  protected CameraGroup[] getCameraGroups() {
    return this.cameraGroups;
  }
  
  public ByteBuffer getRawMultistreamFrame() {
    return this.rawFrameUndecoded;
  }
  
  
////////////////////////////////////////////////////////////////
// CameraGroup methods
////////////////////////////////////////////////////////////////
  
  
  /**
   * This tests whether the given "videoCamera" object belongs to the given 
   * "cameraGroup" object.
   * 
   * @param cameraGroup - Object which contains one or more cameras which we will test for equality.
   * @param videoCamera - The video source whose field(s) we will test.
   */
  protected abstract boolean videoSourceBelongsInGroup(CameraGroup cameraGroup, BIVideoSource videoCamera);
  
  /**
   * Resolve the given ords against the given base object into video sources.
   * Ords which fail to resolve are skipped.
   * 
   * @param videoCameraOrds - The ords of the video sources
   * @param hier - The base object to resolve the ords against
   */
  public static BIVideoSource[] resolveAllVideoSourceOrds(BOrdList videoCameraOrds, BObject hier)
  {
    // Ords that fail to resolve or are not video sources are dropped. The result can therefore be
    // shorter than the input, and its indexes need not match the ord list.
    Array videoSources = new Array(BIVideoSource.class);
    for (int offset = 0, numCameraOrds = videoCameraOrds.size(); offset < numCameraOrds; offset++) 
    {
      BOrd ord = videoCameraOrds.get(offset);
      try 
      {
        BIVideoSource videoCamera = (BIVideoSource)ord.get(hier);
        videoSources.add(videoCamera);
      } 
      catch(Exception e) 
      {
        // continue
      }
    }
    
    return (BIVideoSource[])videoSources.trim();
  }
  
  /**
   * Call the overridden method in this class, "videoSourceBelongsInGroup", on 
   * each of the video sources resolved from the given ords.
   * 
   * WARNING: This method is executed once when the VideoMultistreamDecoder is
   * instantiated
   * 
   * @param videoSourceOrds - The ords of the video sources to group
   * @param videoSourcesDvr - The dvr the ords are resolved against; must be a BObject
   */
  public CameraGroup[] groupCameraComponentsForSameFieldDevice(BOrdList videoSourceOrds, BIVideoDvr videoSourcesDvr)
  {
    if (log.isTraceOn()) {
      trace("VideoMultistreamDecoder() - groupCameraComponentsForSameFieldDevice");
    }
    // The dvr is used as the base object for resolving ords, so it must be a BObject.
    if (!(videoSourcesDvr instanceof BObject)) {
      throw new IllegalArgumentException("The given 'dvr' must be an instance of BObject.");
    }

    /*
     * First, given the given "videoSourceOrds", resolve all of the components
     */
    BIVideoSource[] videoSources = resolveAllVideoSourceOrds(videoSourceOrds, (BObject)videoSourcesDvr);
 
    /*
     * Now, invoke "videoSourceBelongsInGroup" for all components in the above created
     * array, and create a new "CameraGroup" for each component that fits no existing group.
     */
    Array cameraGroups = new Array(CameraGroup.class);
    for(int compOffset = 0, numCameraComps = videoSources.length; compOffset < numCameraComps; compOffset++) 
    {
      /*
       * Determine which camera Group this camera component belongs to
       */
      CameraGroup groupToWhichItBelongs = null;
      // The first existing group that accepts the camera wins, so group order follows the order of
      // the ords. A camera accepted by no group starts a new group, so an empty ord list yields
      // zero groups.
      for(Iterator groupIter = cameraGroups.iterator(); groupIter.hasNext() && (groupToWhichItBelongs == null); ) 
      {
        CameraGroup group = (CameraGroup)groupIter.next();
        if (videoSourceBelongsInGroup(group, videoSources[compOffset])) 
        {
          groupToWhichItBelongs = group;
        }
      }
      
      /*
       * Add the camera to its group
       */
      if (groupToWhichItBelongs == null) 
      {
        // The group takes this.videoDvr, which is why the constructor assigns videoDvr before
        // calling this method.
        groupToWhichItBelongs = new CameraGroup(this.videoDvr, this);
        cameraGroups.add(groupToWhichItBelongs);
      }
      groupToWhichItBelongs.addCamera(videoSources[compOffset]);
    }
    
    return (CameraGroup[])cameraGroups.trim();
  } // end -- groupCameraComponentsForSameFieldDevice
  
  
  private final void initFields() {
    this.ordsToCameraGroup = new Hashtable();
  }
  
  /**
   * Constructor
   * 
   * @param videoCameraOrds - List of ords which define which components should be grouped into multistreamed
   * @param videoSourcesDvr - The dvr the ords are resolved against
   */
  public VideoMultistreamDecoder(BOrdList videoCameraOrds, BIVideoDvr videoSourcesDvr) 
  {
    // The ord-to-group map is created before anything else that could reach getVideoDecoder(BOrd).
    initFields();
    if (log.isTraceOn()) {
      trace("VideoMultistreamDecoder() - constructor");
    }
    // This must precede the grouping call, because each new CameraGroup copies this.videoDvr and
    // later resolves its ords against it.
    this.videoDvr = videoSourcesDvr;
    this.cameraGroups = groupCameraComponentsForSameFieldDevice(videoCameraOrds, videoSourcesDvr);
  }
  
}
