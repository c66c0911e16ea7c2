package com.tridium.videoDriver.camera;

import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoMultistreamAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoMultistreamLayoutTypesEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;

import javax.baja.naming.BOrd;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

	/**
	 * The BVideoPlaybackMultistream shows a multistream of up to 16 cameras.
	 *
	 */

	public class BVideoPlaybackMultistream
		extends BVideoPlaybackChooser
	{

//////////////////////////////////////////////////////////////////
// MostRecentCameraViewed - redeclared with flag 4 set.
//////////////////////////////////////////////////////////////////


  /**
   * Slot for the <code>VideoPlaybackMultistream.mostRecentCameraViewed</code> property.
   *
   */

  public static final Property mostRecentCameraViewed =
      newProperty(4, BOrd.NULL, null);


  /**
   * Get the <code>VideoPlaybackMultistream.mostRecentCameraViewed</code> property value.
   *
   */
	  public BOrd getMostRecentCameraViewed() {
		  // This reads the subclass's own slot declared with flag 4, not the base class slot of
		  // the same name.
		  return (BOrd)get(mostRecentCameraViewed);
	  }

  /**
   * Set the <code>VideoPlaybackMultistream.mostRecentCameraViewed</code> property value.
   *
   */
	  public void setMostRecentCameraViewed(BOrd cord) {
		  set(mostRecentCameraViewed, cord,null);
	  }



//////////////////////////////////////////////////////////////////
// Slots for Multistream Components
//////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>aspectRatio</code> property.
   *
   */

  public static final Property aspectRatio =
      newProperty(0, BVideoMultistreamAspectRatioEnum.inherit_from_camera, null);

  /**
   * Get the <code>aspectRatio</code> property.
   *
   */

  public BVideoMultistreamAspectRatioEnum getAspectRatio()
  {
    return (BVideoMultistreamAspectRatioEnum)get(aspectRatio);
  }

  /**
   * Set the <code>aspectRatio</code> property.
   *
   */

  public void setAspectRatio(BVideoMultistreamAspectRatioEnum val)
  {
    set(aspectRatio, val, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>frameRate</code> property.
   * The frame rate that a multistream displays.
   *
   */

  public static final Property frameRate =
      newProperty(0, BVideoFrameRateEnum.low, null);

  /**
   * Get the <code>frameRate</code> property.
   *
   */

  public BVideoFrameRateEnum getFrameRate()
  {
    return (BVideoFrameRateEnum)get(frameRate);
  }

  /**
   * Set the <code>frameRate</code> property.
   *
   */

  public void setFrameRate(BVideoFrameRateEnum val)
  {
    set(frameRate, val, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>resolution</code> property.
   * The resolution that a multistream displays.
   *
   */

  public static final Property resolution =
      newProperty(0, BVideoResolutionEnum.low, null);

  /**
   * Get the <code>resolution</code> property.
   *
   */

  public BVideoResolutionEnum getResolution()
  {
    return (BVideoResolutionEnum)get(resolution);
  }

  /**
   * Set the <code>resolution</code> property.
   *
   */

  public void setResolution(BVideoResolutionEnum val)
  {
    set(resolution, val, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>compression</code> property.
   * The compression that a multistream uses.
   *
   */

  public static final Property compression =
      newProperty(0, BVideoCompressionEnum.low, null);

  /**
   * Get the <code>compression</code> property.
   *
   */

  public BVideoCompressionEnum getCompression()
  {
    return (BVideoCompressionEnum)get(compression);
  }

  /**
   * Set the <code>compression</code> property.
   *
   */

  public void setCompression(BVideoCompressionEnum val)
  {
    set(compression, val, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>videoStreamFox</code> property.
   * The Fox stream that a multistream uses.
   *
   */

  public static final Property videoStreamFox =
      newProperty(0, BFoxVideoStreamEnum.inherit, null);

  /**
   * Get the <code>videoStreamFox</code> property.
   *
   */

  public BFoxVideoStreamEnum getVideoStreamFox()
  {
    return (BFoxVideoStreamEnum)get(videoStreamFox);
  }

  /**
   * Set the <code>videoStreamFox</code> property.
   *
   */

  public void setVideoStreamFox(BFoxVideoStreamEnum val)
  {
    set(videoStreamFox, val, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>layout</code> property.
   *
   */

  public static final Property layout =
      newProperty(0, BVideoMultistreamLayoutTypesEnum.grid2x2, null);

  /**
   * Get the <code>layout</code> property.
   *
   */

  public BFrozenEnum getLayout()
  {
    return (BFrozenEnum)get(layout);
  }

  /**
   * Set the <code>layout</code> property.
   *
   */

  public void setLayout(BFrozenEnum e)
  {
    set(layout, e, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>hideAspectRatio</code> property.
   *
   */

  public static final Property hideAspectRatio =
      newProperty(0, false, null);

  /**
   * Get the <code>hideAspectRatio</code> property.
   *
   */

  public boolean getHideAspectRatio()
  {
    return getBoolean(hideAspectRatio);
  }

  /**
   * Set the <code>hideAspectRatio</code> property.
   *
   */

  public void setHideAspectRatio(boolean b)
  {
    setBoolean(hideAspectRatio, b, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>hideFrameRate</code> property.
   *
   */

  public static final Property hideFrameRate =
      newProperty(0, false, null);

  /**
   * Get the <code>hideFrameRate</code> property.
   *
   */

  public boolean getHideFrameRate()
  {
    return getBoolean(hideFrameRate);
  }

  /**
   * Set the <code>hideFrameRate</code> property.
   *
   */

  public void setHideFrameRate(boolean b)
  {
    setBoolean(hideFrameRate, b, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>hideResolution</code> property.
   *
   */

  public static final Property hideResolution =
      newProperty(0, false, null);

  /**
   * Get the <code>hideResolution</code> property.
   *
   */

  public boolean getHideResolution()
  {
    return getBoolean(hideResolution);
  }

  /**
   * Set the <code>hideResolution</code> property.
   *
   */

  public void setHideResolution(boolean b)
  {
    setBoolean(hideResolution, b, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>hideCompression</code> property.
   *
   */

  public static final Property hideCompression =
      newProperty(0, false, null);

  /**
   * Get the <code>hideCompression</code> property.
   *
   */

  public boolean getHideCompression()
  {
    return getBoolean(hideCompression);
  }

  /**
   * Set the <code>hideCompression</code> property.
   *
   */

  public void setHideCompression(boolean b)
  {
    setBoolean(hideCompression, b, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>hideLayout</code> property.
   *
   */

  public static final Property hideLayout =
      newProperty(0, false, null);

  /**
   * Get the <code>hideLayout</code> property.
   *
   */

  public boolean getHideLayout()
  {
    return getBoolean(hideLayout);
  }

  /**
   * Set the <code>hideLayout</code> property.
   *
   */

  public void setHideLayout(boolean b)
  {
    setBoolean(hideLayout, b, null);
  }

//////////////////////////////////////////////////////////////////
// Cameras
//////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>camera1</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera1 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera1</code> property.
   *
   */

  public BOrd getCamera1()
  {
    return (BOrd)get(camera1);
  }

  /**
   * Set the <code>camera1</code> property.
   *
   */

  public void setCamera1(BOrd ord)
  {
    set(camera1, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera2</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera2 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera2</code> property.
   *
   */

  public BOrd getCamera2()
  {
    return (BOrd)get(camera2);
  }

  /**
   * Set the <code>camera2</code> property.
   *
   */

  public void setCamera2(BOrd ord)
  {
    set(camera2, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera3</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera3 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera3</code> property.
   *
   */

  public BOrd getCamera3()
  {
    return (BOrd)get(camera3);
  }

  /**
   * Set the <code>camera3</code> property.
   *
   */

  public void setCamera3(BOrd ord)
  {
    set(camera3, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera4</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera4 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera4</code> property.
   *
   */

  public BOrd getCamera4()
  {
    return (BOrd)get(camera4);
  }

  /**
   * Set the <code>camera4</code> property.
   *
   */

  public void setCamera4(BOrd ord)
  {
    set(camera4, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera5</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera5 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera5</code> property.
   *
   */

  public BOrd getCamera5()
  {
    return (BOrd)get(camera5);
  }

  /**
   * Set the <code>camera5</code> property.
   *
   */

  public void setCamera5(BOrd ord)
  {
    set(camera5, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera6</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera6 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera6</code> property.
   *
   */

  public BOrd getCamera6()
  {
    return (BOrd)get(camera6);
  }

  /**
   * Set the <code>camera6</code> property.
   *
   */

  public void setCamera6(BOrd ord)
  {
    set(camera6, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera7</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera7 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera7</code> property.
   *
   */

  public BOrd getCamera7()
  {
    return (BOrd)get(camera7);
  }

  /**
   * Set the <code>camera7</code> property.
   *
   */

  public void setCamera7(BOrd ord)
  {
    set(camera7, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera8</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera8 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera8</code> property.
   *
   */

  public BOrd getCamera8()
  {
    return (BOrd)get(camera8);
  }

  /**
   * Set the <code>camera8</code> property.
   *
   */

  public void setCamera8(BOrd ord)
  {
    set(camera8, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera9</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera9 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera9</code> property.
   *
   */

  public BOrd getCamera9()
  {
    return (BOrd)get(camera9);
  }

  /**
   * Set the <code>camera9</code> property.
   *
   */

  public void setCamera9(BOrd ord)
  {
    set(camera9, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera10</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera10 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera10</code> property.
   *
   */

  public BOrd getCamera10()
  {
    return (BOrd)get(camera10);
  }

  /**
   * Set the <code>camera10</code> property.
   *
   */

  public void setCamera10(BOrd ord)
  {
    set(camera10, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera11</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera11 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera11</code> property.
   *
   */

  public BOrd getCamera11()
  {
    return (BOrd)get(camera11);
  }

  /**
   * Set the <code>camera11</code> property.
   *
   */

  public void setCamera11(BOrd ord)
  {
    set(camera11, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera12</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera12 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera12</code> property.
   *
   */

  public BOrd getCamera12()
  {
    return (BOrd)get(camera12);
  }

  /**
   * Set the <code>camera12</code> property.
   *
   */

  public void setCamera12(BOrd ord)
  {
    set(camera12, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera13</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera13 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera13</code> property.
   *
   */

  public BOrd getCamera13()
  {
    return (BOrd)get(camera13);
  }

  /**
   * Set the <code>camera13</code> property.
   *
   */

  public void setCamera13(BOrd ord)
  {
    set(camera13, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera14</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera14 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera14</code> property.
   *
   */

  public BOrd getCamera14()
  {
    return (BOrd)get(camera14);
  }

  /**
   * Set the <code>camera14</code> property.
   *
   */

  public void setCamera14(BOrd ord)
  {
    set(camera14, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera15</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera15 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera15</code> property.
   *
   */

  public BOrd getCamera15()
  {
    return (BOrd)get(camera15);
  }

  /**
   * Set the <code>camera15</code> property.
   *
   */

  public void setCamera15(BOrd ord)
  {
    set(camera15, ord, null);
  }


//---------------------------------------------------------------


  /**
   * Slot for the <code>camera16</code> property.
   * Cameras 1-16.
   *
   */

  public static final Property camera16 =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>camera16</code> property.
   *
   */

  public BOrd getCamera16()
  {
    return (BOrd)get(camera16);
  }

  /**
   * Set the <code>camera16</code> property.
   *
   */

  public void setCamera16(BOrd ord)
  {
    set(camera16, ord, null);
  }


//////////////////////////////////////////////////////////////////
// Overrides
//////////////////////////////////////////////////////////////////
	/**
	 * Get the <code>Type</code>.
   *
	 */
	public Type getType()  {
		return TYPE;
	}

//////////////////////////////////////////////////////////////////
// This Multistream's TYPE
//////////////////////////////////////////////////////////////////

/**
 * To get the type of this BVideoPlaybackMultistream.
 *
 */
public static final Type TYPE;

/**
 * To get the default Icon of this BVideoPlaybackMultistream.
 *
 */
private static final BIcon icon = BIcon.make("module://videoDriver/icons/surveillance.png");

/**
 * This field is null on first load, so the static block below always takes the classForName path.
 */
static Class multistreamClass;

/**
 * This mirrors the base class helper: with baja false, it returns the component type of the named
 * array class.
 */
static Class classForName(String className, boolean baja)
{
  try
  {
    Class final_clazz = Class.forName(className);
    if (!baja)
    {
      // For "[L...BVideoPlaybackMultistream;" this yields BVideoPlaybackMultistream.class.
      return final_clazz.getComponentType();
    }
    return final_clazz;
  }
  catch (ClassNotFoundException e)
  {
    // A missing class becomes an Error and aborts static initialization of this class.
    throw new NoClassDefFoundError(e.getMessage());
  }
}

/**
 * TYPE must be loaded from this class rather than inherited, or getType() would report the base
 * chooser type.
 */
static
{
  Class c;
  if (multistreamClass != null)
  {
    c = multistreamClass;
  }
  else
  {
    c = classForName("[Lcom.tridium.videoDriver.camera.BVideoPlaybackMultistream;", false);
    multistreamClass = c;
  }
  // The subclass TYPE is built from this class, so its slots include the redeclared
  // mostRecentCameraViewed and the multistream properties.
  TYPE = Sys.loadType(c);
}

public BIcon getIcon()
{
  return icon;
}

	/**
	 * RPC entry point that sets <code>mostRecentCameraViewed</code>.
   *
	 */

	public void setMostRecentViewedRpc(Object argument, Context context)
	{
		// This calls the overriding setter, so the value lands in the flag-4 slot declared here,
		// not the base class slot.
		this.setMostRecentCameraViewed((BOrd)argument);
	}

}
