package com.tridium.videoDriver.display;

import javax.baja.naming.BOrd;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 Holds the ords of a video display and of a video system.
 */
public class BVideoDisplayChooser
  extends BStruct
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Property "videoDisplayOrd"
////////////////////////////////////////////////////////////////

  /**
   * The ord path of the video display.
   */
  public static final Property videoDisplayOrd = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code videoDisplayOrd} property.
   * The ord path of the video display.
   *
   * @see com.tridium.videoDriver.display.BVideoDisplayChooser#videoDisplayOrd
   */
  public BOrd getVideoDisplayOrd()
  {
    // The property defaults to BOrd.NULL, so a chooser that has never been set returns the null
    // ord and not a Java null. Callers should check for the null ord before resolving it.
    return (BOrd) get(videoDisplayOrd);
  }

  /**
   * Set the {@code videoDisplayOrd} property.
   * The ord path of the video display.
   *
   * @see com.tridium.videoDriver.display.BVideoDisplayChooser#videoDisplayOrd
   */
  public void setVideoDisplayOrd(BOrd v)
  {
    set(videoDisplayOrd, v, null);
  }

  ////////////////////////////////////////////////////////////////
// Property "videoSystemOrd"
////////////////////////////////////////////////////////////////

  /**
   * The ord path of the video system.
   */
  public static final Property videoSystemOrd = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code videoSystemOrd} property.
   * The ord path of the video system.
   *
   * @see com.tridium.videoDriver.display.BVideoDisplayChooser#videoSystemOrd
   */
  public BOrd getVideoSystemOrd()
  {
    // Defaults to BOrd.NULL like the display ord. The two ords are set apart, and nothing here
    // keeps them consistent with each other.
    return (BOrd) get(videoSystemOrd);
  }

  /**
   * Set the {@code videoSystemOrd} property.
   * The ord path of the video system.
   *
   * @see com.tridium.videoDriver.display.BVideoDisplayChooser#videoSystemOrd
   */
  public void setVideoSystemOrd(BOrd v)
  {
    set(videoSystemOrd, v, null);
  }

  //region Type

  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * The Type must stay registered with Sys.loadType, since property slots and getType depend on it
   * for this struct.
   */
  public static final Type TYPE = Sys.loadType(BVideoDisplayChooser.class);

  /*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/

}
