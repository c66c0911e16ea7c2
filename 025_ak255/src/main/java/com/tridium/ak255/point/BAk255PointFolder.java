/*
 * Point folder type for AK255 devices: a BDdfPointFolder subclass with no behaviour of its own,
 * which gives the framework its own Type through getType.
 */
package com.tridium.ak255.point;

import com.tridium.ddf.BDdfPointFolder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Identifies a container of points on an Ak255 controller.
 */
public class BAk255PointFolder
  extends BDdfPointFolder
{

  public static final Type TYPE = Sys.loadType(BAk255PointFolder.class);

/* ------------------------------------------------------------
  Constructor
  ------------------------------------------------------------ */

  public BAk255PointFolder()
  {
  }

  public Type getType()
  {
    return TYPE;
  }
}
