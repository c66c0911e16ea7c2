package com.tridium.ak255;

import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * AK255 Alarm Folder.
 *
 */
public class BAk255AlarmFolder 
  extends BFolder
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /**
   * Returns this object's instance of Type.
   */
  public Type getType() { return TYPE; }

  /**
   * Returns the static Type singleton.
   */
  public static final Type TYPE = Sys.loadType(BAk255AlarmFolder.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BAk255Device getDevice()
  {
    // Returns the nearest BAk255Device ancestor, or null when the folder is not under one.
    BComplex complex = getParent();
    for( ; complex != null; complex=complex.getParent() )
    {
      if (complex instanceof BAk255Device)
      {
        return (BAk255Device)complex;
      }
    }
    return null;
  }

  public BAk255Network getNetwork()
  {
    BAk255Network network = null;

    // Any failure, including having no device ancestor, gives null instead of an exception.
    try{
      network = (BAk255Network) getDevice().getNetwork();
    }
    catch (Exception e)
    {
      network = null;
    }
    return network;
  }

}
