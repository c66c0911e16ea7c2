/*
 * Subclass of BDdfVideoCamera in which every hook returns null or false or does nothing, so the
 * camera offers no request types, preset actions, event topic, format range, decoder or display
 * preferences.
 */
package com.tridium.ddfVideo.camera;

import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.gx.BColor;
import javax.baja.sys.Action;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * Camera that supports no requests, actions or streams.
 */
public class BDdfNullVideoCamera extends BDdfVideoCamera {

  public static final Type TYPE = Sys.loadType(BDdfNullVideoCamera.class);
  /**
   * Returning this class's own TYPE makes the framework treat instances as this type rather than
   * the parent camera type.
   */
  public Type getType() { return TYPE; }

  protected Type getPanTiltReqType() { return null; }

  protected Type getZoomReqType() { return null; }

  public Type getNetworkType() { return null; }

  protected Type getMoveToPresetReqType() { return null; }

  protected Type getStorePresetReqType() { return null; }

  protected Type getFocusCtrlReqType() { return null; }

  protected Type getIrisCtrlReqType() { return null; }

  public Action getMoveToPresetAction() { return null; }

  public Action getStorePresetAction() { return null; }

  public Topic getFireVideoEventTopic() { return null; }

  /**
   * The result is null, not an empty array, so callers must check for null before looping.
   */
  public BEnum[] getSupportedEventTypeEnums() { return null; }

  /**
   * Returns false for every event, whatever the enum passed in.
   */
  public boolean isAlarmEnabled(BEnum event) { return false; }

  public BEnumRange getVideoFormatTypes() { return null; }

  protected Type getVideoStreamRequestType() { return null; }

  /**
   * Leaves the playback params and session unchanged.
   */
  public void initPlaybackParams(BPlaybackParams playbackParams, IVideoSession session) { }

  public IVideoDecoder makeVideoDecoder(BPlaybackParams playbackParams) { return null; }

  public BColor getPreferredBackgroundColor() { return null; }

  public BVideoAspectRatioEnum getPreferredAspectRatio() { return null; }

}
