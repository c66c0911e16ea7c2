/*
 * Defines the Workbench manager view for oBIX schedule exports, wiring together four
 * collaborators: a controller for discovery, a model for the export table, a learn for the
 * discovery results, and a state that keeps those results across visits.
 */
package com.tridium.obix.driver.schedule.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;

/**
 * BObixScheduleManager is used to manage obiX schedules discovered from an oBIX server.
 *
 */
public class BObixScheduleManager extends BAbstractManager {
////////////////////////////////////////////////////////////////
// BIT
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixScheduleManager.class);
////////////////////////////////////////////////////////////////
// AbstractManager
////////////////////////////////////////////////////////////////
  protected MgrController makeController() { return new ObixScheduleController(this); }
  protected MgrModel      makeModel()      { return new ObixScheduleModel(this); }
  /**
   * The learn supplies the discovery pane, whose results come from the job that
   * ObixScheduleController starts.
   */
  protected MgrLearn      makeLearn() { return new ObixScheduleLearn(this); }
  /**
   * The state object is created here and keeps the learn's roots and job between visits so a
   * finished discovery does not have to be repeated.
   */
  protected MgrState      makeState() { return new ObixScheduleState();}
}
