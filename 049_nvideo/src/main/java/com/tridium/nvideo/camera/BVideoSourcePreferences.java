/*
 * Holds one video source's display and streaming preferences as a struct of properties with
 * defaults, each read and written through its own getter and setter. BVideoCamera keeps one in its
 * videoPreferences property and reads it for background color, aspect ratio, resolution, frame
 * rate, compression, the fox stream choice, the timestamp preference and the interframe timeout.
 * The fox stream choice starts at inherit, so by default the camera defers to its DVR and then to
 * the video network.
 */
package com.tridium.nvideo.camera;

import com.tridium.ndriver.util.SfUtil;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;

import javax.baja.gx.BColor;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVideoSourcePreferences extends BStruct
{


public BVideoSourcePreferences() {}

/**
 * Sets only the aspect ratio. Every other property keeps its declared default, for example black
 * background, high resolution and a 10 second timeout.
 */
public BVideoSourcePreferences(BVideoAspectRatioEnum type) { setPreferredAspectRatio(type); }


/**********************************************************************************
* Properties
**********************************************************************************/
//region Properties

/** Color to display behind video. */
public static final Property preferredBackgroundColor = newProperty(0, BColor.black, null);
public BColor getPreferredBackgroundColor() { return (BColor)get(preferredBackgroundColor); }
public void setPreferredBackgroundColor(BColor b) { set(preferredBackgroundColor, b, null); }

/** Aspect ratio for the video frame. */
public static final Property preferredAspectRatio = newProperty(0, BVideoAspectRatioEnum.standard_def, null);
public BVideoAspectRatioEnum getPreferredAspectRatio() { return (BVideoAspectRatioEnum)get(preferredAspectRatio); }
public void setPreferredAspectRatio(BVideoAspectRatioEnum b) { set(preferredAspectRatio, b, null); }

/** Requested resolution for the video frame. */
public static final Property preferredResolution = newProperty(0, BVideoResolutionEnum.high, SfUtil.incl("ed.un"));
public BVideoResolutionEnum getPreferredResolution() { return (BVideoResolutionEnum)get(preferredResolution); }
public void setPreferredResolution(BVideoResolutionEnum b) { set(preferredResolution, b, null); }

/** Preferred frame rate for the video frame. */
public static final Property preferredFrameRate = newProperty(0, BVideoFrameRateEnum.low, SfUtil.incl("ed.un"));
public BVideoFrameRateEnum getPreferredFrameRate() { return (BVideoFrameRateEnum)get(preferredFrameRate); }
public void setPreferredFrameRate(BVideoFrameRateEnum b) { set(preferredFrameRate, b, null); }

/** Preferred compression setting for the video frame. */
public static final Property preferredCompression = newProperty(0, BVideoCompressionEnum.medium, SfUtil.incl("ed.un"));
public BVideoCompressionEnum getPreferredCompression() { return (BVideoCompressionEnum)get(preferredCompression); }
public void setPreferredCompression(BVideoCompressionEnum b) { set(preferredCompression, b, null); }

/**
 * BVideoCamera.isFoxVideoStreamPreferred maps yes to true and no to false. Inherit asks the DVR,
 * and the DVR's own inherit goes on to the video network. Any other value throws
 * IllegalStateException.
 */
public static final Property preferredVideoStreamFox = newProperty(0, BFoxVideoStreamEnum.inherit, SfUtil.incl("ed.un"));
public BFoxVideoStreamEnum getPreferredVideoStreamFox() { return (BFoxVideoStreamEnum)get(preferredVideoStreamFox); }
public void setPreferredVideoStreamFox(BFoxVideoStreamEnum b) { set(preferredVideoStreamFox, b, null); }

/**
 * Whether timestamps are preferred for this source.
 */
public static final Property timestampPreferred = newProperty(0, true, null);
/**
 * Returned unchanged by BVideoCamera.isTimestampPreferred.
 */
public boolean getTimestampPreferred() { return getBoolean(timestampPreferred); }
public void setTimestampPreferred(boolean b) { setBoolean(timestampPreferred, b, null); }

/**
 * Time the stream waits between frames before timing out.
 */
public static final Property interframeTimeout = newProperty(0, BRelTime.makeSeconds(10), null);
/**
 * BVideoCamera.getInterframeTimeout returns this value only while the camera is up. While it is
 * down it uses one second instead, so a 10 second setting gives 10 seconds up and 1 second down.
 */
public BRelTime getInterframeTimeout() { return (BRelTime)get(interframeTimeout); }
public void setInterframeTimeout(BRelTime b) { set(interframeTimeout, b, null); }
//endregion

/**********************************************************************************
* Class Members
**********************************************************************************/
//region Class Members
public static final Type TYPE = Sys.loadType(BVideoSourcePreferences.class);
//endregion

/**********************************************************************************
* BComponent/BObject overrides
**********************************************************************************/
//region BComponent/BObject overrides


/**
* Return the runtime type info.
*/
public Type getType() { return TYPE; }
//endregion

}
