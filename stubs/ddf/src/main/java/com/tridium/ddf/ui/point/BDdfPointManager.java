// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.ui.point).
package com.tridium.ddf.ui.point;

import com.tridium.ddf.discover.BIDdfDiscoveryHost;
import com.tridium.ddf.ui.DdfLearn;
import com.tridium.ddf.ui.DdfMgrUtil;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.sys.BComplex;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;

/**
 * BDdfPointManager is the point manager of developer driver devices: the point columns with those
 * of the proxy extensions' included properties; Discover finds points as the point extension's
 * discovery preferences say, and Add makes control points whose proxy extensions the leaves fill.
 */
public class BDdfPointManager
  extends BPointManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfPointManager.class);

  protected MgrModel makeModel()
  {
    return new PointModel(this)
    {
      protected MgrColumn[] makeColumns()
      {
        BPointDeviceExt ext = getDeviceExt();
        if (ext == null) return super.makeColumns();
        BComplex proto = (BComplex)ext.getProxyExtType().getInstance();
        return DdfMgrUtil.append(super.makeColumns(), DdfMgrUtil.makeColumns(proto, new Property[] { BControlPoint.proxyExt }));
      }
    };
  }

  protected MgrLearn makeLearn() { return getTarget() instanceof BIDdfDiscoveryHost ? new DdfLearn(this) : null; }

  protected MgrController makeController()
  {
    return new PointController(this)
    {
      public CommandArtifact doDiscover(Context cx)
        throws Exception
      {
        super.doDiscover(cx);
        if (getLearn() instanceof DdfLearn) ((DdfLearn)getLearn()).discover();
        return null;
      }
    };
  }
}
