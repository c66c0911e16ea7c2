package com.tridium.videoDriver.videoStream;

import com.tridium.videoDriver.enums.BPlaybackSpeedEnum;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.baja.gx.BColor;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPlaybackParams specifies the requested properties of the video
 * to be played back.
 */
public class BPlaybackParams
  extends BStruct
{
  /*-
  class BPlaybackParams
  {
    properties
    {
      timeIndex:       BAbsTime default{BAbsTime.NULL}
      playbackType:    BPlaybackTypeEnum default{BPlaybackTypeEnum.live}
      playbackSpeed:   BPlaybackSpeedEnum default{BPlaybackSpeedEnum.x1}
      backgroundColor: BColor default{BColor.black}
      aspectRatio:     BVideoAspectRatioEnum default{BVideoAspectRatioEnum.inherit_from_stream}
      resolution:      BVideoResolutionEnum default{BVideoResolutionEnum.medium}
      frameRate:       BVideoFrameRateEnum default{BVideoFrameRateEnum.low}
      compression:     BVideoCompressionEnum default{BVideoCompressionEnum.medium}
      videoFacets:     BFacets default{BFacets.NULL}
      httpRspHeader:     BFacets default{BFacets.NULL}
      videoSourceOrd:  BOrd default{BOrd.NULL}
      videoSourceOrds: BOrdList default{BOrdList.NULL}
    }
  }
  -*/
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "timeIndex"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <tt>timeIndex</tt> property.
   */
  public static final Property timeIndex = newProperty(0, BAbsTime.NULL, null);
  
  /**
   * Get the <tt>timeIndex</tt> property.
   */
  public BAbsTime getTimeIndex() { return (BAbsTime)get(timeIndex); }
  
  /**
   * Set the <tt>timeIndex</tt> property.
   */
  public void setTimeIndex(BAbsTime p) { set(timeIndex, p, null); }

////////////////////////////////////////////////////////////////
// Property "playbackType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <tt>playbackType</tt> property.
   */
  public static final Property playbackType = newProperty(0, BPlaybackTypeEnum.live, null);
  
  /**
   * Get the <tt>playbackType</tt> property.
   */
  public BPlaybackTypeEnum getPlaybackType() { return (BPlaybackTypeEnum)get(playbackType); }
  
  /**
   * Set the <tt>playbackType</tt> property.
   */
  public void setPlaybackType(BPlaybackTypeEnum p) { set(playbackType, p, null); }

////////////////////////////////////////////////////////////////
// Property "playbackSpeed"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <tt>playbackSpeed</tt> property.
   */
  public static final Property playbackSpeed = newProperty(0, BPlaybackSpeedEnum.x1, null);
  
  /**
   * Get the <tt>playbackSpeed</tt> property.
   */
  public BPlaybackSpeedEnum getPlaybackSpeed() { return (BPlaybackSpeedEnum)get(playbackSpeed); }
  
  /**
   * Set the <tt>playbackSpeed</tt> property.
   */
  public void setPlaybackSpeed(BPlaybackSpeedEnum p) { set(playbackSpeed, p, null); }

////////////////////////////////////////////////////////////////
// Property "backgroundColor"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <tt>backgroundColor</tt> property.
   */
  public static final Property backgroundColor = newProperty(0, BColor.black, null);
  
  /**
   * Get the <tt>backgroundColor</tt> property.
   */
  public BColor getBackgroundColor() { return (BColor)get(backgroundColor); }
  
  /**
   * Set the <tt>backgroundColor</tt> property.
   */
  public void setBackgroundColor(BColor p) { set(backgroundColor, p, null); }

////////////////////////////////////////////////////////////////
// Property "aspectRatio"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <tt>aspectRatio</tt> property.
   */
  public static final Property aspectRatio = newProperty(0, BVideoAspectRatioEnum.inherit_from_stream, null);
  
  /**
   * Get the <tt>aspectRatio</tt> property.
   */
  public BVideoAspectRatioEnum getAspectRatio() { return (BVideoAspectRatioEnum)get(aspectRatio); }
  
  /**
   * Set the <tt>aspectRatio</tt> property.
   */
  public void setAspectRatio(BVideoAspectRatioEnum p) { set(aspectRatio, p, null); }

////////////////////////////////////////////////////////////////
// Property "resolution"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <tt>resolution</tt> property.
   */
  public static final Property resolution = newProperty(0, BVideoResolutionEnum.medium, null);
  
  /**
   * Get the <tt>resolution</tt> property.
   */
  public BVideoResolutionEnum getResolution() { return (BVideoResolutionEnum)get(resolution); }
  
  /**
   * Set the <tt>resolution</tt> property.
   */
  public void setResolution(BVideoResolutionEnum p) { set(resolution, p, null); }

////////////////////////////////////////////////////////////////
// Property "frameRate"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <tt>frameRate</tt> property.
   */
  public static final Property frameRate = newProperty(0, BVideoFrameRateEnum.low, null);
  
  /**
   * Get the <tt>frameRate</tt> property.
   */
  public BVideoFrameRateEnum getFrameRate() { return (BVideoFrameRateEnum)get(frameRate); }
  
  /**
   * Set the <tt>frameRate</tt> property.
   */
  public void setFrameRate(BVideoFrameRateEnum p) { set(frameRate, p, null); }

////////////////////////////////////////////////////////////////
// Property "compression"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <tt>compression</tt> property.
   */
  public static final Property compression = newProperty(0, BVideoCompressionEnum.medium, null);
  
  /**
   * Get the <tt>compression</tt> property.
   */
  public BVideoCompressionEnum getCompression() { return (BVideoCompressionEnum)get(compression); }
  
  /**
   * Set the <tt>compression</tt> property.
   */
  public void setCompression(BVideoCompressionEnum p) { set(compression, p, null); }

////////////////////////////////////////////////////////////////
// Property "videoFacets"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <tt>videoFacets</tt> property.
   */
  public static final Property videoFacets = newProperty(0, BFacets.NULL, null);
  
  /**
   * Get the <tt>videoFacets</tt> property.
   */
  public BFacets getVideoFacets() { return (BFacets)get(videoFacets); }
  
  /**
   * Set the <tt>videoFacets</tt> property.
   */
  public void setVideoFacets(BFacets p) { set(videoFacets, p, null); }

////////////////////////////////////////////////////////////////
// Property "httpRspHeader"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <tt>httpRspHeader</tt> property.
   */
  public static final Property httpRspHeader = newProperty(0, BFacets.NULL, null);
  
  /**
   * Get the <tt>httpRspHeader</tt> property.
   */
  public BFacets getHttpRspHeader() { return (BFacets)get(httpRspHeader); }
  
  /**
   * Set the <tt>httpRspHeader</tt> property.
   */
  public void setHttpRspHeader(BFacets p) { set(httpRspHeader, p, null); }

////////////////////////////////////////////////////////////////
// Property "videoSourceOrd"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <tt>videoSourceOrd</tt> property.
   */
  public static final Property videoSourceOrd = newProperty(0, BOrd.NULL, null);
  
  /**
   * Get the <tt>videoSourceOrd</tt> property.
   */
  public BOrd getVideoSourceOrd() { return (BOrd)get(videoSourceOrd); }
  
  /**
   * Set the <tt>videoSourceOrd</tt> property.
   */
  public void setVideoSourceOrd(BOrd p) { set(videoSourceOrd, p, null); }

////////////////////////////////////////////////////////////////
// Property "videoSourceOrds"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <tt>videoSourceOrds</tt> property.
   */
  public static final Property videoSourceOrds = newProperty(0, BOrdList.NULL, null);
  
  /**
   * Get the <tt>videoSourceOrds</tt> property.
   */
  public BOrdList getVideoSourceOrds() { return (BOrdList)get(videoSourceOrds); }
  
  /**
   * Set the <tt>videoSourceOrds</tt> property.
   */
  public void setVideoSourceOrds(BOrdList p) { set(videoSourceOrds, p, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * Type loaded for this struct; getType() returns it.
   */
  public static final Type TYPE = Sys.loadType(BPlaybackParams.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BPlaybackParams()
  {
  }

  /**
   * Only resolution, frame rate and facets are set; every other property keeps the default listed
   * in the slot definition.
   */
  public BPlaybackParams(BVideoResolutionEnum bVideoResolution,
                         BVideoFrameRateEnum bVideoFrameRate,
                         BFacets bFacets)
  {
    setResolution(bVideoResolution);
    setFrameRate(bVideoFrameRate);
    setVideoFacets(bFacets);    
  }

  /**
   * Sets display and quality preferences only. The time index, playback type and speed, ords and
   * headers keep their defaults.
   */
  public BPlaybackParams(BColor bColor,
                         BVideoAspectRatioEnum bVideoAspectRatio,
                         BVideoResolutionEnum bVideoResolution,
                         BVideoFrameRateEnum bVideoFrameRate,
                         BVideoCompressionEnum bVideoCompression)
  {
    setBackgroundColor(bColor);
    setAspectRatio(bVideoAspectRatio);
    setResolution(bVideoResolution);
    setFrameRate(bVideoFrameRate);
    setCompression(bVideoCompression);
  }

  /**
   * Encodes this struct as a value document into memory and returns it as a UTF-8 string.
   * decodeFromBogString reverses this. An IOException is rethrown unchecked.
   */
  public String encodeToBogString()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try
    {
      ValueDocEncoder valueDocEncoder = new ValueDocEncoder(baos);
      valueDocEncoder.encodeDocument(this);
      valueDocEncoder.flush();
      // The encoder is closed before the bytes are read so that all buffered output is included in
      // the string.
      valueDocEncoder.close();
      baos.flush();
      // UTF-8 is used here and in decodeFromBogString, so a round trip keeps non-ASCII values
      // intact.
      return new String(baos.toByteArray(), "UTF-8");
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException("Unexpected IOException while encoding BPlaybackParams to bog bytes in RAM.", e);
    }
  }

  /**
   * Replaces this struct's property values with those decoded from fromString.
   */
  public void decodeFromBogString(String fromString)
  {
    try
    {
      ByteArrayInputStream bais = new ByteArrayInputStream(fromString.getBytes("UTF-8"));
      ValueDocDecoder valueDocDecoder = new ValueDocDecoder(bais);
      // The document must contain a BPlaybackParams; any other type fails the cast.
      BPlaybackParams playbackParams = (BPlaybackParams) valueDocDecoder.decodeDocument();
      copyFrom(playbackParams);
    }
    catch (Exception e)
    {
      // Any failure, including a parse error, the wrong type, or a null fromString, is rethrown as
      // a BajaRuntimeException, and this instance is left unchanged.
      throw new BajaRuntimeException("Unexpected Exception while decoding BPlaybackParams from bog bytes in RAM.", e);
    }
  }
}
