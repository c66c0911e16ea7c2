package com.tridium.nrio.points;

import com.tridium.nrio.messages.NrioMessageConst;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrio34PriSecPoints refreshes the enabled, non-writable
 * universal input points of an NRIO 34 module.
 */
public class BNrio34PriSecPoints extends BNrio16Points
  implements NrioMessageConst

{
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNrio34PriSecPoints.class);

  /**
   * Calls ioValueChanged() on every enabled, non-frozen,
   * read-only point with a BUiProxyExt.
   */
  @Override
  public void setDynamicPoints()
  {
    getNrioDevice().getParent();
    
    BControlPoint[] pts = getPoints();
    for (int i=0; i<pts.length; i++)
    {
      // Points held in frozen slots are skipped, so only dynamically added points are refreshed.
      if (pts[i].getPropertyInParent().isFrozen())
        continue; //  don't monitor frozen points

      BAbstractProxyExt ext = pts[i].getProxyExt();

      // Points whose proxy ext is not a BUiProxyExt, including a null ext, are passed over without
      // any action.
      if(ext instanceof BUiProxyExt)
      {
        BUiProxyExt nrioExt = (BUiProxyExt)ext;
        // Disabled exts and writable points are skipped, so only read-only inputs get a fresh
        // read.
        if (!(nrioExt.getEnabled()) || pts[i].isWritablePoint())
        {
          continue;
        }
        else
        {
          nrioExt.ioValueChanged();
        }
    }

    }
  }

}
