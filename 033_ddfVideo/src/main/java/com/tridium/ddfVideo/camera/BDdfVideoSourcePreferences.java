package com.tridium.ddfVideo.camera;

import com.tridium.ddf.DdfFacets;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;

import javax.baja.gx.BColor;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Per-camera video stream preferences, held as DDF id params. Resolution, frame rate, compression
 * and Fox stream are tagged for the device manager table as optional columns. Background color,
 * aspect ratio, timestamp and interframe timeout carry no facets, so they stay out of that table.
 * Defaults are black background, aspect ratio taken from the stream, high resolution, low frame
 * rate, medium compression, an inherited Fox stream, timestamps on, and a 10 second interframe
 * timeout.
 */
public class BDdfVideoSourcePreferences extends BDdfIdParams
{
/*-
class BDdfVideoSourcePreferences
{
  properties
  {
    preferredBackgroundColor: BColor 
      default {{ BColor.black }} 

    preferredAspectRatio: BVideoAspectRatioEnum 
      default {{ BVideoAspectRatioEnum.inherit_from_stream }} 

    preferredResolution: BVideoResolutionEnum 
      facets { DdfFacets.MGR_INCLUDE, DdfFacets.MGR_OPTIONAL_IN_TABLE } 
      default {{ BVideoResolutionEnum.high }} 

    preferredFrameRate: BVideoFrameRateEnum 
      facets { DdfFacets.MGR_INCLUDE, DdfFacets.MGR_OPTIONAL_IN_TABLE } 
      default {{ BVideoFrameRateEnum.low }} 

    preferredCompression: BVideoCompressionEnum 
      facets { DdfFacets.MGR_INCLUDE, DdfFacets.MGR_OPTIONAL_IN_TABLE } 
      default {{ BVideoCompressionEnum.medium }} 

    preferredVideoStreamFox: BFoxVideoStreamEnum 
      facets { DdfFacets.MGR_INCLUDE, DdfFacets.MGR_OPTIONAL_IN_TABLE } 
      default {{ BFoxVideoStreamEnum.inherit }} 

    timestampPreferred: boolean 
      default {{ true }} 

    interframeTimeout: BRelTime 
      default {{ BRelTime.makeSeconds(10) }} 
  }
}
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "preferredBackgroundColor"

  /**
   * Slot for the <code>preferredBackgroundColor</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#getPreferredBackgroundColor
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#setPreferredBackgroundColor
   */
  public static final Property preferredBackgroundColor = newProperty(0, BColor.black, null);
  /**
   * Get the <code>preferredBackgroundColor</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#preferredBackgroundColor
   */
  public BColor getPreferredBackgroundColor() { return (BColor)get(preferredBackgroundColor); }
  /**
   * Set the <code>preferredBackgroundColor</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#preferredBackgroundColor
   */
  public void setPreferredBackgroundColor(BColor v) { set(preferredBackgroundColor, v, null); }

  //endregion Property "preferredBackgroundColor"

  //region Property "preferredAspectRatio"

  /**
   * Slot for the <code>preferredAspectRatio</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#getPreferredAspectRatio
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#setPreferredAspectRatio
   */
  public static final Property preferredAspectRatio = newProperty(0, BVideoAspectRatioEnum.inherit_from_stream, null);
  /**
   * Get the <code>preferredAspectRatio</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#preferredAspectRatio
   */
  public BVideoAspectRatioEnum getPreferredAspectRatio() { return (BVideoAspectRatioEnum)get(preferredAspectRatio); }
  /**
   * Set the <code>preferredAspectRatio</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#preferredAspectRatio
   */
  public void setPreferredAspectRatio(BVideoAspectRatioEnum v) { set(preferredAspectRatio, v, null); }

  //endregion Property "preferredAspectRatio"

  //region Property "preferredResolution"

  /**
   * Slot for the <code>preferredResolution</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#getPreferredResolution
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#setPreferredResolution
   */
  public static final Property preferredResolution = newProperty(0, BVideoResolutionEnum.high, DdfFacets.combine(IDdfFacetConst.MGR_INCLUDE, IDdfFacetConst.MGR_OPTIONAL_IN_TABLE));
  /**
   * Get the <code>preferredResolution</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#preferredResolution
   */
  public BVideoResolutionEnum getPreferredResolution() { return (BVideoResolutionEnum)get(preferredResolution); }
  /**
   * Set the <code>preferredResolution</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#preferredResolution
   */
  public void setPreferredResolution(BVideoResolutionEnum v) { set(preferredResolution, v, null); }

  //endregion Property "preferredResolution"

  //region Property "preferredFrameRate"

  /**
   * Slot for the <code>preferredFrameRate</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#getPreferredFrameRate
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#setPreferredFrameRate
   */
  public static final Property preferredFrameRate = newProperty(0, BVideoFrameRateEnum.low, DdfFacets.combine(IDdfFacetConst.MGR_INCLUDE, IDdfFacetConst.MGR_OPTIONAL_IN_TABLE));
  /**
   * Get the <code>preferredFrameRate</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#preferredFrameRate
   */
  public BVideoFrameRateEnum getPreferredFrameRate() { return (BVideoFrameRateEnum)get(preferredFrameRate); }
  /**
   * Set the <code>preferredFrameRate</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#preferredFrameRate
   */
  public void setPreferredFrameRate(BVideoFrameRateEnum v) { set(preferredFrameRate, v, null); }

  //endregion Property "preferredFrameRate"

  //region Property "preferredCompression"

  /**
   * Slot for the <code>preferredCompression</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#getPreferredCompression
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#setPreferredCompression
   */
  public static final Property preferredCompression = newProperty(0, BVideoCompressionEnum.medium, DdfFacets.combine(IDdfFacetConst.MGR_INCLUDE, IDdfFacetConst.MGR_OPTIONAL_IN_TABLE));
  /**
   * Get the <code>preferredCompression</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#preferredCompression
   */
  public BVideoCompressionEnum getPreferredCompression() { return (BVideoCompressionEnum)get(preferredCompression); }
  /**
   * Set the <code>preferredCompression</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#preferredCompression
   */
  public void setPreferredCompression(BVideoCompressionEnum v) { set(preferredCompression, v, null); }

  //endregion Property "preferredCompression"

  //region Property "preferredVideoStreamFox"

  /**
   * Slot for the <code>preferredVideoStreamFox</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#getPreferredVideoStreamFox
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#setPreferredVideoStreamFox
   */
  public static final Property preferredVideoStreamFox = newProperty(0, BFoxVideoStreamEnum.inherit, DdfFacets.combine(IDdfFacetConst.MGR_INCLUDE, IDdfFacetConst.MGR_OPTIONAL_IN_TABLE));
  /**
   * Get the <code>preferredVideoStreamFox</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#preferredVideoStreamFox
   */
  public BFoxVideoStreamEnum getPreferredVideoStreamFox() { return (BFoxVideoStreamEnum)get(preferredVideoStreamFox); }
  /**
   * Set the <code>preferredVideoStreamFox</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#preferredVideoStreamFox
   */
  public void setPreferredVideoStreamFox(BFoxVideoStreamEnum v) { set(preferredVideoStreamFox, v, null); }

  //endregion Property "preferredVideoStreamFox"

  //region Property "timestampPreferred"

  /**
   * Slot for the <code>timestampPreferred</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#getTimestampPreferred
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#setTimestampPreferred
   */
  public static final Property timestampPreferred = newProperty(0, true, null);
  /**
   * Get the <code>timestampPreferred</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#timestampPreferred
   */
  public boolean getTimestampPreferred() { return getBoolean(timestampPreferred); }
  /**
   * Set the <code>timestampPreferred</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#timestampPreferred
   */
  public void setTimestampPreferred(boolean v) { setBoolean(timestampPreferred, v, null); }

  //endregion Property "timestampPreferred"

  //region Property "interframeTimeout"

  /**
   * Slot for the <code>interframeTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#getInterframeTimeout
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#setInterframeTimeout
   */
  public static final Property interframeTimeout = newProperty(0, BRelTime.makeSeconds(10), null);
  /**
   * Get the <code>interframeTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#interframeTimeout
   */
  public BRelTime getInterframeTimeout() { return (BRelTime)get(interframeTimeout); }
  /**
   * Set the <code>interframeTimeout</code> property.
   * @see com.tridium.ddfVideo.camera.BDdfVideoSourcePreferences#interframeTimeout
   */
  public void setInterframeTimeout(BRelTime v) { set(interframeTimeout, v, null); }

  //endregion Property "interframeTimeout"

  //region Type

  /**
   * Get the type information.
   */
  public Type getType() { return TYPE; }
  /**
   * The type is loaded once per class. getType must return it for the slot definitions above to
   * resolve.
   */
  public static final Type TYPE = Sys.loadType(BDdfVideoSourcePreferences.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final BDdfVideoSourcePreferences makeInheritFoxStreamPerferred()
  {
    // A fresh instance already defaults to an inherited Fox stream. The explicit set keeps this
    // factory's result fixed even if that property default later changes.
    BDdfVideoSourcePreferences p = new BDdfVideoSourcePreferences();
    p.setPreferredVideoStreamFox(BFoxVideoStreamEnum.inherit);
    return p;
  }

}
