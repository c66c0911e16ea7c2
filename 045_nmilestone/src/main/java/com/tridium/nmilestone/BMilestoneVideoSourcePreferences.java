/*
 * Holds the default stream choices for Milestone video sources: resolution, frame rate,
 * compression, the stream used over Fox, and whether a timestamp is preferred. Each choice is a
 * property with a default value. The four enum properties also carry the same facets from
 * SfUtil.incl. The getters and setters only read and write these properties.
 */
package com.tridium.nmilestone;

import com.tridium.ndriver.util.SfUtil;
import com.tridium.nvideo.camera.BVideoSourcePreferences;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMilestoneVideoSourcePreferences
   extends BVideoSourcePreferences
{

  public BVideoResolutionEnum getPreferredResolution() { return (BVideoResolutionEnum)get(preferredResolution); }
  public void setPreferredResolution(BVideoResolutionEnum v) { set(preferredResolution, v, null); }

  public BVideoFrameRateEnum getPreferredFrameRate() { return (BVideoFrameRateEnum)get(preferredFrameRate); }
  public void setPreferredFrameRate(BVideoFrameRateEnum v) { set(preferredFrameRate, v, null); }

  public BVideoCompressionEnum getPreferredCompression() { return (BVideoCompressionEnum)get(preferredCompression); }
  public void setPreferredCompression(BVideoCompressionEnum v) { set(preferredCompression, v, null); }

  public BFoxVideoStreamEnum getPreferredVideoStreamFox() { return (BFoxVideoStreamEnum)get(preferredVideoStreamFox); }
  public void setPreferredVideoStreamFox(BFoxVideoStreamEnum v) { set(preferredVideoStreamFox, v, null); }

  public boolean getTimestampPreferred() { return getBoolean(timestampPreferred); }
  public void setTimestampPreferred(boolean v) { setBoolean(timestampPreferred, v, null); }

  public Type getType() { return TYPE; }


  /**
   * Defaults are high resolution, low frame rate and medium compression, and they apply to any
   * instance that has not set its own value.
   */
  public static final Property preferredResolution = newProperty(0, BVideoResolutionEnum.high, SfUtil.incl("ed.un"));
  public static final Property preferredFrameRate = newProperty(0, BVideoFrameRateEnum.low, SfUtil.incl("ed.un"));
  public static final Property preferredCompression = newProperty(0, BVideoCompressionEnum.medium, SfUtil.incl("ed.un"));
  /**
   * The Fox stream choice defaults to inherit.
   */
  public static final Property preferredVideoStreamFox = newProperty(0, BFoxVideoStreamEnum.inherit, SfUtil.incl("ed.un"));
  /**
   * Unlike the enum properties, this one has no facets and defaults to true.
   */
  public static final Property timestampPreferred = newProperty(0, true, null);


  public static final Type TYPE = Sys.loadType(BMilestoneVideoSourcePreferences.class);

}
