// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.ui.point;

import com.tridium.ndriver.discover.BINDiscoveryHost;
import com.tridium.ndriver.ui.NLearn;

import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;

/**
 * BNPointManager is the point manager of the network driver framework: on a point device
 * extension that discovers, Discover lists the points it finds and Add makes control points with
 * its proxy extensions, filled by the leaves.
 */
public class BNPointManager
  extends BPointManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNPointManager.class);

  protected MgrModel makeModel() { return new NPointModel(this); }
  protected MgrLearn makeLearn() { return getTarget() instanceof BINDiscoveryHost ? new NLearn(this) : null; }

  protected MgrController makeController()
  {
    return new PointController(this)
    {
      public CommandArtifact doDiscover(Context cx)
        throws Exception
      {
        super.doDiscover(cx);
        if (getLearn() instanceof NLearn) ((NLearn)getLearn()).discover();
        return null;
      }
    };
  }
}
