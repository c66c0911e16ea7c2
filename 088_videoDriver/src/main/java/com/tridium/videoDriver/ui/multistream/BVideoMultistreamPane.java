package com.tridium.videoDriver.ui.multistream;

import com.tridium.videoDriver.VideoDriverLexicon;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.ui.BIVideoPlayer;
import com.tridium.videoDriver.ui.BVideoPlayer;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.BVideoMultistreamBinding;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;
import com.tridium.videoDriver.videoStream.decoder.IVideoMultistreamDecoder;
import com.tridium.videoDriver.videoStream.decoder.VidFrame;

import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BCanvasPane;

/**
 * Contains a set of video players arranged by a manager object, like 
 * BVideoMultistreamTwoSmallOneLargePane. Handles incoming video frames but
 * delegates them out to the video players themselves. This object is also a 
 * player (hence it implements BIVideoPlayer), which allows it to be 
 * used interchangeably with any other video player.
 */
public class BVideoMultistreamPane
  extends BBorderPane
  implements BIVideoPlayer
{
  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////

////////////////////////////////////////////////////////////////
// Property "label"
////////////////////////////////////////////////////////////////
    
public static final Property label = newProperty(4, new BNullWidget(), null);
    
  /** 
   * Get the {@code label} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#label
   */
  public BWidget getLabel() { return (BWidget)get(label); }
    
  /** 
   * Set the {@code label} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#label
   */
  public void setLabel(BWidget v) { set(label, v, null); }

////////////////////////////////////////////////////////////////
// Property "content"
////////////////////////////////////////////////////////////////
    
public static final Property content = newProperty(0, new BCanvasPane(), null);
    
  /** 
   * Get the {@code content} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#content
   */
  public BWidget getContent() { return (BWidget)get(content); }
    
  /** 
   * Set the {@code content} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#content
   */
  public void setContent(BWidget v) { set(content, v, null); }

////////////////////////////////////////////////////////////////
// Property "videoStreamFox"
////////////////////////////////////////////////////////////////
    
public static final Property videoStreamFox = newProperty(0, BFoxVideoStreamEnum.inherit, null);
    
  /** 
   * Get the {@code videoStreamFox} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#videoStreamFox
   */
  public BFoxVideoStreamEnum getVideoStreamFox() { return (BFoxVideoStreamEnum)get(videoStreamFox); }
    
  /** 
   * Set the {@code videoStreamFox} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#videoStreamFox
   */
  public void setVideoStreamFox(BFoxVideoStreamEnum v) { set(videoStreamFox, v, null); }

////////////////////////////////////////////////////////////////
// Property "resolution"
////////////////////////////////////////////////////////////////
    
public static final Property resolution = newProperty(0, BVideoResolutionEnum.low, null);
    
  /** 
   * Get the {@code resolution} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#resolution
   */
  public BVideoResolutionEnum getResolution() { return (BVideoResolutionEnum)get(resolution); }
    
  /** 
   * Set the {@code resolution} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#resolution
   */
  public void setResolution(BVideoResolutionEnum v) { set(resolution, v, null); }

////////////////////////////////////////////////////////////////
// Property "frameRate"
////////////////////////////////////////////////////////////////
    
public static final Property frameRate = newProperty(0, BVideoFrameRateEnum.low, null);
    
  /** 
   * Get the {@code frameRate} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#frameRate
   */
  public BVideoFrameRateEnum getFrameRate() { return (BVideoFrameRateEnum)get(frameRate); }
    
  /** 
   * Set the {@code frameRate} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#frameRate
   */
  public void setFrameRate(BVideoFrameRateEnum v) { set(frameRate, v, null); }

////////////////////////////////////////////////////////////////
// Property "compression"
////////////////////////////////////////////////////////////////
    
public static final Property compression = newProperty(0, BVideoCompressionEnum.medium, null);
    
  /** 
   * Get the {@code compression} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#compression
   */
  public BVideoCompressionEnum getCompression() { return (BVideoCompressionEnum)get(compression); }
    
  /** 
   * Set the {@code compression} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#compression
   */
  public void setCompression(BVideoCompressionEnum v) { set(compression, v, null); }

////////////////////////////////////////////////////////////////
// Property "streamFacets"
////////////////////////////////////////////////////////////////
    
public static final Property streamFacets = newProperty(0, BFacets.DEFAULT, null);
    
  /** 
   * Get the {@code streamFacets} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#streamFacets
   */
  public BFacets getStreamFacets() { return (BFacets)get(streamFacets); }
    
  /** 
   * Set the {@code streamFacets} property.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#streamFacets
   */
  public void setStreamFacets(BFacets v) { set(streamFacets, v, null); }

////////////////////////////////////////////////////////////////
// Topic "reloadVideo"
////////////////////////////////////////////////////////////////
    
public static final Topic reloadVideo = newTopic(0, null);
    
  /** 
   * Fire an event for the {@code reloadVideo} topic.
   * @see com.tridium.videoDriver.ui.multistream.BVideoMultistreamPane#reloadVideo
   */
  public void fireReloadVideo(BPlaybackParams event) { fire(reloadVideo, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoMultistreamPane.class);

  ///////////////////////////////////////////////////////////////
  // Static
  ///////////////////////////////////////////////////////////////
  
  private static final BIcon icon = BIcon.make("module://videoDriver/icons/multistreamPane.png");
 
  private final void initFields()
  {
    playBackParams = new BPlaybackParams();
    videoPlayers = new BIVideoPlayer[0];
  }
  public BVideoMultistreamPane()
  {
    initFields();
  }
   
  
  ///////////////////////////////////////////////////////////////
  // StateChanged callback
  ///////////////////////////////////////////////////////////////

public void started()
  throws Exception
{
  loadVideoPlayers();
}

////////////////////////////////////////////////////////////////
// Protected Methods
//////////////////////////////////////////////////////////////// 

// Collects all video players found below this pane
protected void loadVideoPlayers()
{
  // Replaces the cached player list; players added or removed below this pane later are not seen
  // until this runs again.
  videoPlayers = getVideoPlayers(this);
}
protected void dispatchMessage(String msg)
{
  // Uses the accessor so that subclasses supplying their own player list still get the message.
  BIVideoPlayer[] videoPlayers = getVideoPlayers();
  
  for (int i = 0; i < videoPlayers.length; i++)
    videoPlayers[i].setMessage(msg);
}

/**
 * Handy little function that takes an ord without a "station:" scheme and adds it. Otherwise just returns
 * the same ord
 */
private static final BOrd makeStationOrd(BOrd ord)
{
  // A null ord stays null, so callers must check for null before comparing.
  if (ord == null)
    return null;
  else if (ord.toString().startsWith("station:|"))
    return ord;
  else
    return BOrd.make("station:|" + ord.toString());
}
private final void updateNextFrame(VidFrame frame)
{
  BIVideoPlayer[] videoPlayers = getVideoPlayers();
  
  // Assumes every frame reaching this pane is a MultistreamFrame; any other VidFrame type throws
  // ClassCastException here.
  BOrdList cameras = ((IVideoMultistreamDecoder.MultistreamFrame)frame).videoCameras;
  
  for (int i = 0; i < cameras.size(); i++)
  {
    // Camera ords from the frame and from the bindings are both normalised the same way before
    // equals, otherwise "station:|x" and "x" would never match.
    BOrd currentCameraOrd = makeStationOrd(cameras.get(i));
 
    for (int k = 0; k < videoPlayers.length; k++)
    {
      // Every player is checked against every camera, so one frame may update several players
      // bound to the same camera.
      BOrd cameraOrd = makeStationOrd(BVideoMultistreamBinding.getCameraOrdForVideoPlayer(videoPlayers[k]));
      // so the cameraOrd is the camera this video player is bound to
      // If the video player matches this camera, update the display (There could be more than one player with this camera)
      if (cameraOrd != null && cameraOrd.equals(currentCameraOrd))
      {
        // Resolves the camera relative to the decoder's video source, so setVideoDecoder must have
        // been called before frames arrive.
        BObject cameraObject = cameraOrd.get(videoMultistreamDecoder.getVideoSource().asObject());
        
        if (cameraObject instanceof BDevice)
        {
          BDevice deviceObject = (BDevice)cameraObject;
          
          // A faulted camera shows its fault instead of the frame
          if (deviceObject.isFault()) 
          {
            if (cameraObject instanceof BIVideoCamera)
            {
              BIVideoCamera videoCameraObject = (BIVideoCamera)cameraObject;
              videoPlayers[k].setMessage(VideoDriverLexicon.getLexString("VideoStreamBinding.cameraDeviceFault", 
                                                          videoCameraObject.getCameraDescription(), deviceObject.getFaultCause()));
              
            }
            else
            {
              videoPlayers[k].setMessage(VideoDriverLexicon.getLexString("VideoStreamBinding.cameraDeviceFault", 
                                                      deviceObject.getName(), deviceObject.getFaultCause()));
              
            }

            // Skips this player only; the remaining players bound to the same camera are still
            // checked.
            continue;
          }
        }
        
        // Otherwise - update!
        videoPlayers[k].setVideoDecoder(videoMultistreamDecoder);
        // The decoder is handed over before the frame so the player decodes with this pane's
        // multistream decoder.
        videoPlayers[k].updateVideoFrame(frame);
      }
    }
  }
  
}

////////////////////////////////////////////////////////////////
// Public Methods
//////////////////////////////////////////////////////////////// 

public BIVideoPlayer[] getVideoPlayers()
{
  return videoPlayers;
}
public static BVideoMultistreamPane getVideoMultistreamPane(BWidget widget)
{
  // Walks up the widget tree until a multistream pane is found; returns null at the root.
  if (widget == null)
    return null;
  else if (widget instanceof BVideoMultistreamPane)
    return (BVideoMultistreamPane)widget;
  else if (widget instanceof BVideoPlayer)
  {
    BVideoPlayer videoPlayer = (BVideoPlayer)widget;
    // A player shown in a view may sit outside its pane's widget tree, so the pane recorded on the
    // player wins over the parent chain.
    BVideoMultistreamPaneForView multistreamPane = videoPlayer.getMultistreamPaneForView();  // See if the video player is a descendant of the view
    
    if (multistreamPane != null) // use this one if it exists
    {
      return multistreamPane;
    }
    else
      return getVideoMultistreamPane(widget.getParentWidget());
  }
  else
    return getVideoMultistreamPane(widget.getParentWidget());
}

protected static BIVideoPlayer[] getVideoPlayers(BWidget widget)
{
  Array players = new Array(BIVideoPlayer.class);
  
  BWidget[] children = widget.getChildWidgets();
  // A null child array ends the search for this branch with no players.
  if (children == null)
    return new BIVideoPlayer[0];
  
  for (int i = 0; i < children.length; i++)
  {
    // A widget that is itself a player is taken without searching inside it, so players nested in
    // players are not collected.
    if (children[i] instanceof BIVideoPlayer)
      players.add(children[i]);
    else
      players.addAll(getVideoPlayers(children[i]));
  }
  
  return (BIVideoPlayer[])players.trim();
}

// Resets the image of every contained video player.
@Override
public void resetImage()
{
  for (int i = 0; i < videoPlayers.length; i++)
  {
    videoPlayers[i].resetImage();
  }
}

@Override
public BIcon getIcon()
{
  return icon;
}

public String getMessage()
{
  return message;
}
public void setMessage(String msg)
{
  this.message = msg;
  
  dispatchMessage(msg);
}

// Keeps the multistream decoder; the players receive it with each frame
public void setVideoDecoder(IVideoDecoder videoDecoder)
{
  // Only the multistream decoder is kept; getVideoDecoder returns that, not the decoder passed in.
  this.videoMultistreamDecoder = videoDecoder.getMultistreamDecoder();
}

public IVideoDecoder getVideoDecoder()
{
  return videoMultistreamDecoder;
}

// This pane is the manager, it will call each videoPlayers 
// updateVideoFrame method to handle this call
public void updateVideoFrame(VidFrame frame)
{
  updateNextFrame(frame);
}

public BPlaybackParams getPlaybackParams()
{
  // The same params object is reused and refreshed from the properties on each call, so callers
  // share one instance.
  playBackParams.setResolution(getResolution());
  playBackParams.setFrameRate(getFrameRate());
  playBackParams.setCompression(getCompression());
  // Stream facets are merged over the existing video facets, so keys already set persist unless
  // overridden.
  playBackParams.setVideoFacets(BFacets.make(playBackParams.getVideoFacets(), getStreamFacets() ));
  return playBackParams;
}

public Topic getReloadVideoTopic()
{
  return reloadVideo;
}

/////////////////////////
// fields
///////////////////////// 

protected String message;
protected IVideoMultistreamDecoder videoMultistreamDecoder;
protected BPlaybackParams playBackParams;
protected BIVideoPlayer[] videoPlayers;

} // end class
