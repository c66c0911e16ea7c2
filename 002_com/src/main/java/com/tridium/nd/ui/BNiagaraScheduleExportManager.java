/*
 * Provides the Workbench manager for schedule exports on Niagara stations by supplying its own
 * controller. The controller enables the inherited new command and replaces double-click handling
 * on the export table. A double-click hyperlinks the shell to an ord made from the export's
 * component space nav ord and its supervisor id. Nothing happens when the row has no component or
 * no shell is available.
 */
package com.tridium.nd.ui;

import javax.baja.naming.BOrd;
import javax.baja.schedule.driver.BScheduleExport;
import javax.baja.schedule.driver.ui.BScheduleExportManager;
import javax.baja.schedule.driver.ui.ScheduleExportController;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrController;

/**
 * Schedule export manager for Niagara stations.
 */
public class BNiagaraScheduleExportManager
  extends BScheduleExportManager
{

  /**
   * Return the type of this manager.
   */
  public Type getType()
  {
    return TYPE;
  }

/**
   * Create the controller for this manager.
   */
  protected MgrController makeController()
  {
    return new Controller(this);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  
  public static final Type TYPE =
    Sys.loadType(BNiagaraScheduleExportManager.class);


////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////
  
  private static class Controller
    extends ScheduleExportController
  {
    Controller(BNiagaraScheduleExportManager mgr)
    {
      super(mgr);
      this.mgr = mgr;
      // Clears every flag on the inherited new command; what each flag means is defined by the
      // base command class.
      newCommand.setFlags(0);
    }
    
    /**
     * The column and the mouse event are not consulted, so a double-click anywhere in a row
     * navigates the same way.
     */
    public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
    {

      // The row's component is assumed to be a schedule export; any other component type throws a
      // ClassCastException here.
      BScheduleExport target = (BScheduleExport)table.getComponentAt(row);
      // The shell can be null, so the check below skips navigation instead of failing.
      BWbShell shell = getManager().getWbShell();
      // hyperlink to the supervisor id within the component space
      if ((target != null) && (shell != null))
        shell.hyperlink(BOrd.make(target.getComponentSpace().getNavOrd(), target.getSupervisorId()));
    }

    private final BNiagaraScheduleExportManager mgr;
  }
}
