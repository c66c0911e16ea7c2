/*
 * A struct holding two ords, one naming a video display and one naming a video system. It only
 * stores them and resolves neither.
 */
package com.tridium.ddfVideo.display;

import javax.baja.naming.BOrd;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDdfVideoDisplayChooser
  extends BStruct
{
//+ $Properties

  public BOrd    getVideoDisplayOrd()         { return (BOrd)get(videoDisplayOrd); }
  public void    setVideoDisplayOrd(BOrd b)   { set(videoDisplayOrd, b, null); }

  public BOrd    getVideoSystemOrd()         { return (BOrd)get(videoSystemOrd); }
  public void    setVideoSystemOrd(BOrd b)   { set(videoSystemOrd, b, null); }

  /**
   * Both start at BOrd.NULL, so a new chooser names nothing until each ord is assigned.
   */
  public static final Property videoDisplayOrd      = newProperty(0, BOrd.NULL, null);
  public static final Property videoSystemOrd       = newProperty(0, BOrd.NULL, null);
//- $Properties

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfVideoDisplayChooser.class);
}
