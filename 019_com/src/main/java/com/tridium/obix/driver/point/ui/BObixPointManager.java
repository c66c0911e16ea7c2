package com.tridium.obix.driver.point.ui;

import javax.baja.driver.ui.point.BPointManager;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;

/**
 * BObixPointManager is the point manager for doing
 * imports of learned oBIX points that will be created
 * as station-side points.
 */
public class BObixPointManager extends BPointManager
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixPointManager.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  public BObixPointManager()
  {
  }

////////////////////////////////////////////////////////////////
// MgrEditor
////////////////////////////////////////////////////////////////
  
  protected MgrController makeController() { return new ObixPointController(this); }
  /**
   * The learn, model, state and controller together define how discovered oBIX items are shown and
   * imported.
   */
  protected MgrLearn makeLearn() { return new ObixPointLearn(this); }
  protected MgrModel makeModel() { return new ObixPointModel(this); }
  /**
   * State is created without the manager, unlike the other three parts.
   */
  protected MgrState makeState() { return new ObixPointState(); }

}
