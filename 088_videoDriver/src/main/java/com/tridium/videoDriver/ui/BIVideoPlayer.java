package com.tridium.videoDriver.ui;

import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;
import com.tridium.videoDriver.videoStream.decoder.VidFrame;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * Interface to handle base serialized data for video
 */
public interface BIVideoPlayer
  extends BInterface

{

  /**
   * The method to set an alternate message on the image.
   * This can be used when validation of device information is
   * required, or when waiting for another condition to display 
   */
  public void setMessage(String message);

  /**
   * The method to provide a codec for the video player
   * @param decoder the codec that can be used in the media player
   */
  public void setVideoDecoder(IVideoDecoder decoder);

  /**
   * The method to retrieve the codec set in the video player
   * @return the codec that can be used in the media player
   */
  public IVideoDecoder getVideoDecoder();

  /**
   * Method to update the processed frame to the video player 
   * @param paintFrame the frame to be displayed in the video player
   */
  public void updateVideoFrame(VidFrame paintFrame);

  /**
   * Method to retrieve the playback parameters associated with
   * the video allowing the video player to update the BPlaybackParams in
   * the container BVideoPlayer. The parameters that can be updated are:
   * - playbackSpeed 
   * - playbackLocationSeconds (playback start time)
   * - playbackDurationSeconds
   * updating other parameters will have no effect
   * @return the playback parameters to be associated with the video player
   */
  public BPlaybackParams getPlaybackParams();

  /*
   * This method is provided to retrieve the stream parameters set in the BVideoPlayer
   */
  public BFoxVideoStreamEnum getVideoStreamFox();
  
  /**
   * This method will remove the playback image off the player panel 
   * when playback has stopped or ended 
   */
  public void resetImage();

  /**
   * Method to provide the BVideoPlayer a reference to reload the video 
   * under certain conditions which is used only in client side.
   */
  public Topic getReloadVideoTopic();
  
  /**
   * Method to return if the BVideoPlayer is in running state.
   * @return true if the player is running
   */
  public boolean isRunning();
/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIVideoPlayer.class);

}
