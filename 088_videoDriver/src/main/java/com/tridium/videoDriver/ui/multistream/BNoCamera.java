package com.tridium.videoDriver.ui.multistream;

import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.dvr.BIVideoDvr;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNoCamera implements the BIVideoCamera interface as a placeholder
 * for grid slots that have no camera for display.  It has no dvr and
 * a null camera time.
 */
public class BNoCamera extends BComponent implements BIVideoCamera
{

  public static final Type TYPE = Sys.loadType(BNoCamera.class);

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public String getCameraDescription()
  {
    return "no camera";
  }

  public BIVideoDvr getDvr()
  {
    return null;
  }

  public BAbsTime getCameraTime()
  {
    // BAbsTime.NULL stands in for a time so callers get a value rather than a Java null; it is the
    // only time this placeholder ever reports.
    return BAbsTime.NULL;
  }

  public boolean equivalent( Object obj )
  {
    // Identity only: two separate placeholders are never equivalent, so each empty grid slot is
    // treated as distinct.
    return obj == this;
  }

  public String toString( Context c )
  {
    return "no camera";
  }

}
