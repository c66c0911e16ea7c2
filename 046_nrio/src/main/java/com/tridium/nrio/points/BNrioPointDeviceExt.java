package com.tridium.nrio.points;

import com.tridium.nrio.BNrioDevice;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BNrioPointDeviceExt holds the proxy points of an IO module; setDynamicPoints
 * updates its enabled input points from the module's io status.
 */
public abstract class BNrioPointDeviceExt
  extends BPointDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioPointDeviceExt.class);

  public BNrioDevice getNrioDevice() { return (BNrioDevice)getParent(); }

  public Lexicon getLexicon() { return Lexicon.make(getType().getModule()); }

  /** Update the enabled input points from the module's io status. */
  public void setDynamicPoints()
  {
    BControlPoint[] pts = getPoints();
    for (int i = 0; i < pts.length; ++i)
    {
      BAbstractProxyExt ext = pts[i].getProxyExt();
      // Writable points are skipped because their read value is their write value and not the io
      // status. Disabled proxies keep their last value.
      if (ext instanceof BNrioProxyExt && ((BNrioProxyExt)ext).getEnabled() && !pts[i].isWritablePoint())
        ((BNrioProxyExt)ext).ioValueChanged();
    }
  }
}
